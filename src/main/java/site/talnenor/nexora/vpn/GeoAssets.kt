/*
 * Sets up the routing data files in a private app directory and reports which routing profile they
 * carry. install first copies bundled geoip and geosite files in if they are missing. When there
 * is no readable cached manifest, or the check interval has passed, it then tries a server
 * refresh: fetch the manifest, validate its routing rules, download and hash-check both data files
 * into temporaries, and swap them and the manifest into place. The manifest on disk and the
 * revision and last-check preferences are the shared state, and the revision is saved only after
 * every file is swapped. The returned state is always read back from whatever manifest is on disk.
 */
package site.talnenor.nexora.vpn

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal object GeoAssets {
    fun install(context: Context): GeoAssetState {
        val targetDir = File(context.filesDir, "xray-assets")
        // A directory that cannot be created aborts install, because every later step writes into
        // it.
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw IllegalStateException("Cannot create Xray asset directory")
        }
        // Bundled copies make the directory usable offline before any server refresh succeeds.
        copyBootstrapAsset(
            context = context,
            assetName = "xray/geoip.dat",
            target = File(targetDir, "geoip.dat"),
        )
        copyBootstrapAsset(
            context = context,
            assetName = "xray/geosite.dat",
            target = File(targetDir, "geosite.dat"),
        )

        val store = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val manifestFile = File(targetDir, "server-geodata.json")
        // A manifest that is missing, empty, unparsable or lacks a routing object counts as no
        // cached profile, which forces a refresh whatever the last check time.
        val hadCachedProfile = manifestFile.isFile &&
            manifestFile.length() > 0L &&
            runCatching {
                JSONObject(manifestFile.readText(Charsets.UTF_8)).optJSONObject("routing")?.let(::parseRoutingProfile) != null
            }.getOrDefault(false)
        val now = System.currentTimeMillis()
        val lastCheckedAt = store.getLong(KEY_LAST_CHECK_MS, 0L)
        // With a cached profile and a last check at 10:00, a call at 15:59 skips the network, and
        // a call at 16:00 or later refreshes.
        if (!hadCachedProfile || now - lastCheckedAt >= CHECK_INTERVAL_MS) {
            // Refresh errors are dropped and the check time is still stamped, so a failing server
            // is retried only after the interval while a cached profile exists.
            runCatching { refreshFromServer(targetDir, store) }
            store.edit().putLong(KEY_LAST_CHECK_MS, now).apply()
        }
        val manifest = if (manifestFile.isFile && manifestFile.length() > 0L) {
            runCatching { JSONObject(manifestFile.readText(Charsets.UTF_8)) }.getOrNull()
        } else {
            null
        }
        // A manifest revision that is missing or zero falls back to the stored revision, and zero
        // there too gives null.
        val signedRevision = manifest?.optLong("revision", 0L)?.takeIf { it > 0L } ?: store.getLong(KEY_REVISION, 0L).takeIf { it > 0L }
        // A missing routing object leaves routingProfile null, so serverManaged below is false.
        val routingProfile = manifest?.optJSONObject("routing")?.let(::parseRoutingProfile)
        return GeoAssetState(
            directory = targetDir,
            revision = signedRevision,
            serverManaged = signedRevision != null && routingProfile != null,
            routingProfile = routingProfile,
        )
    }

    /**
     * Missing keys fall back to the defaults shown, and missing lists become empty.
     */
    private fun parseRoutingProfile(root: JSONObject): ServerRoutingProfile {
        return ServerRoutingProfile(
            routeOrder = root.optString("routeOrder", "block-proxy-direct"),
            directSites = root.stringList("directSites"),
            directIp = root.stringList("directIp"),
            blockSites = root.stringList("blockSites"),
            blockIp = root.stringList("blockIp"),
            proxySites = root.stringList("proxySites"),
            proxyIp = root.stringList("proxyIp"),
            domainStrategy = root.optString("domainStrategy", "IPIfNonMatch"),
        )
    }

    /**
     * Entries are trimmed, blank ones are dropped and duplicates are removed keeping first order,
     * so ["a", " a ", ""] becomes ["a"].
     */
    private fun JSONObject.stringList(key: String): List<String> {
        val array = optJSONArray(key) ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                array.optString(index).trim().takeIf { it.isNotEmpty() }?.let(::add)
            }
        }.distinct()
    }

    private fun refreshFromServer(targetDir: File, store: SharedPreferences) {
        val manifest = JSONObject(httpGetText(MANIFEST_URL, timeoutMs = 12_000))
        val revision = manifest.getLong("revision")
        val currentRevision = store.getLong(KEY_REVISION, 0L)
        // An equal or older revision leaves every file and preference as it is.
        if (revision <= currentRevision) {
            return
        }

        val routing = manifest.getJSONObject("routing")
        // A failed check throws IllegalStateException before any download starts, so the live
        // files stay untouched.
        check(routing.optString("routeOrder") == "block-proxy-direct") {
            "unsupported Smart-RU route order"
        }
        val directSites = routing.stringList("directSites").toSet()
        val directIps = routing.stringList("directIp").toSet()
        val blockSites = routing.stringList("blockSites").toSet()
        val proxySites = routing.stringList("proxySites").toSet()
        val proxyIps = routing.stringList("proxyIp").toSet()
        // The manifest must keep the torrent tag direct and include each listed direct and proxy
        // tag, or it is rejected.
        check("geosite:torrent" in directSites) { "torrent must be DIRECT" }
        check("geosite:torrent" !in blockSites) { "torrent cannot be BLOCK" }
        check(
            "geosite:category-ru" in directSites &&
                "geoip:ru" in directIps &&
                "geosite:banned-ru" in proxySites &&
                "geosite:category-geoblock-ru" in proxySites &&
                "geoip:blocked-ru" in proxyIps
        )

        val geoip = manifest.getJSONObject("geoip")
        val geosite = manifest.getJSONObject("geosite")
        // Downloads go to separate temporaries so the live files change only after both have
        // passed verification.
        val tempGeoip = File(targetDir, "geoip.dat.download")
        val tempGeosite = File(targetDir, "geosite.dat.download")
        downloadVerified(
            url = geoip.getString("url"),
            expectedSha256 = geoip.getString("sha256"),
            expectedSize = geoip.optLong("sizeBytes", -1L),
            target = tempGeoip,
        )
        downloadVerified(
            url = geosite.getString("url"),
            expectedSha256 = geosite.getString("sha256"),
            expectedSize = geosite.optLong("sizeBytes", -1L),
            target = tempGeosite,
        )
        replaceAtomically(tempGeoip, File(targetDir, "geoip.dat"))
        replaceAtomically(tempGeosite, File(targetDir, "geosite.dat"))

        // The manifest is replaced after both data files, and the revision is stored last, so a
        // refresh that fails earlier keeps the old revision and can accept the same manifest
        // again.
        val manifestTmp = File(targetDir, "server-geodata.json.tmp")
        manifestTmp.writeText(manifest.toString(), Charsets.UTF_8)
        replaceAtomically(manifestTmp, File(targetDir, "server-geodata.json"))
        store.edit().putLong(KEY_REVISION, revision).apply()
    }

    private fun httpGetText(url: String, timeoutMs: Int): String {
        val connection = (URL(url).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "NEXORA-Geodata/1")
            // Any non-200 status throws, and the finally block still disconnects.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("geodata manifest HTTP ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun downloadVerified(url: String, expectedSha256: String, expectedSize: Long, target: File) {
        // A leftover partial download is removed so the new bytes never follow old ones.
        if (target.exists()) target.delete()
        val connection = (URL(url).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 45_000
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            connection.setRequestProperty("User-Agent", "NEXORA-Geodata/1")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("geodata download HTTP ${connection.responseCode}")
            }
            connection.inputStream.use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                    // Syncing forces the bytes to storage before the file is measured, hashed and
                    // renamed into place.
                    output.fd.sync()
                }
            }
        } finally {
            connection.disconnect()
        }

        check(target.length() > 0L) { "downloaded geodata is empty" }
        // A missing sizeBytes gives -1, which skips the size check, but the hash check below
        // always runs.
        if (expectedSize > 0L) check(target.length() == expectedSize) { "geodata size mismatch" }
        check(sha256(target).equals(expectedSha256, ignoreCase = true)) { "geodata SHA-256 mismatch" }
    }

    /**
     * The current target is first moved to a .previous backup, then the source is renamed over it,
     * and on failure the backup is restored so the target is not left missing.
     */
    private fun replaceAtomically(source: File, target: File) {
        val backup = File(target.parentFile, "${target.name}.previous")
        if (backup.exists()) backup.delete()
        if (target.exists() && !target.renameTo(backup)) {
            throw IllegalStateException("Cannot stage previous geodata")
        }
        if (!source.renameTo(target)) {
            // Restore the previous file so the target is never left missing.
            if (backup.exists()) backup.renameTo(target)
            throw IllegalStateException("Cannot activate downloaded geodata")
        }
        // The backup is kept only while the swap is in progress.
        if (backup.exists()) backup.delete()
    }

    private fun copyBootstrapAsset(
        context: Context,
        assetName: String,
        target: File,
    ) {
        // An existing non-empty file is kept, so a server-downloaded file is never overwritten by
        // the bundled copy.
        if (target.isFile && target.length() > 0L) return
        val temporary = File(target.parentFile, "${target.name}.tmp")
        context.assets.open(assetName).use { input ->
            FileOutputStream(temporary).use { output ->
                input.copyTo(output)
                output.fd.sync()
            }
        }
        // An empty copy throws before the swap, so a valid target is never replaced by an empty
        // file.
        check(temporary.length() > 0L) { "Bundled Xray asset is empty" }
        replaceAtomically(temporary, target)
    }

    /**
     * The file is hashed in buffer-sized chunks, so large data files are never held in memory
     * whole.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in total, and the caller
        // compares it ignoring case.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private const val PREFS = "nexora-geodata"
    private const val MANIFEST_URL = "https://geodata-provider.example/routing/geodata.json"
    private const val KEY_REVISION = "revision"
    private const val KEY_LAST_CHECK_MS = "last_check_ms"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, or six hours.
     */
    private const val CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L
}
