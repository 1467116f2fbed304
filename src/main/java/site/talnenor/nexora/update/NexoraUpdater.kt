/*
 * Checks a remote JSON manifest for a newer build of this app, downloads the APK into the cache
 * with resume and retries, and installs it through the system PackageInstaller. checkForUpdate
 * yields a NexoraUpdateInfo, which downloadAndVerify (or cachedVerifiedApk) turns into a file
 * whose size, SHA-256, package name, version code and signing certificate all match. launchInstall
 * then commits that file, or saves a pending flag in shared preferences if the user must first
 * allow unknown sources. resumePendingInstallIfAllowed picks the flag up later.
 * handleInstallStatusIntent turns the installer's callback into a user message.
 */
package site.talnenor.nexora.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import site.talnenor.nexora.MainActivity

/**
 * Holds only a Context; all download state lives in files under cacheDir/updates, so separate
 * instances share the same partial and final APKs.
 */
class NexoraUpdater(private val context: Context) {

    companion object {
        /**
         * Number of passes through the download loop, each one resuming from whatever
         * verifiedPartial already holds.
         */
        private const val MAX_DOWNLOAD_ATTEMPTS = 4
        /**
         * Base back-off, multiplied by the attempt number, so waits are 1.5 s, 3 s and 4.5 s
         * between the four attempts.
         */
        private const val RETRY_DELAY_MS = 1_500L

        /**
         * Lives in the companion, so it serialises downloads across every NexoraUpdater instance
         * in the process; otherwise two callers could write the same cache files at once.
         */
        private val downloadMutex = Mutex()

        val UPDATE_MANIFEST_URL: String
            get() = "https://updates-host.example/downloads/nexora-android.json"

        private const val APK_MIME = "application/vnd.android.package-archive"
        private const val INSTALL_PREFS = "nexora-update-install"
        private const val KEY_PENDING_INSTALL = "pending_install"
        /**
         * Handed to UpdateManifestPolicy.validate together with the manifest URL, which decides
         * whether the APK URL is acceptable.
         */
        private const val ALLOWED_APK_PREFIX = "https://updates-host.example/downloads/"
        /**
         * Hex SHA-256 of a signing certificate; verifyPackageIdentity accepts an APK only if one
         * of its signer hashes equals this string exactly, so it must stay lowercase like the
         * output of the hex formatter.
         */
        const val RELEASE_CERT_SHA256 = "c130f9474e4969a3183ac8adc8a438dc52ce84d37e5677c1e240ff88dd8ccc07"
        /**
         * Action set on the install callback intent; handleInstallStatusIntent ignores any intent
         * without it.
         */
        const val ACTION_INSTALL_STATUS = "site.talnenor.nexora.action.UPDATE_INSTALL_STATUS"
    }

    /**
     * Marks a failure of the package-identity check after the bytes already matched the hash; the
     * retry loop rethrows it at once instead of downloading again.
     */
    private class UpdateArtifactVerificationException(
        message: String,
        cause: Throwable
    ) : IllegalStateException(message, cause)

    /**
     * Returns whatever UpdateManifestPolicy.validate returns for the parsed manifest; a non-200
     * reply, bad JSON or a missing field throws rather than returning null.
     */
    suspend fun checkForUpdate(): NexoraUpdateInfo? = withContext(Dispatchers.IO) {
        val url = URL(UPDATE_MANIFEST_URL)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
        }

        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                error("Update manifest HTTP ${conn.responseCode}")
            }

            val raw = conn.inputStream.bufferedReader().use { it.readText() }
            val o = JSONObject(raw)
            // The expected hash is lowercased so it compares equal to the lowercase hex that
            // sha256() produces.
            UpdateManifestPolicy.validate(
                context.packageName,
                41,
                o.getString("packageName"),
                o.getInt("versionCode"),
                o.getString("versionName"),
                o.getString("url"),
                o.getString("sha256").lowercase(Locale.ROOT),
                o.getLong("sizeBytes"),
                ALLOWED_APK_PREFIX
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns the final APK file only after size, SHA-256 and package identity checks pass,
     * reporting progress both to onProgress and to NexoraUpdateProgressBus; it throws after
     * MAX_DOWNLOAD_ATTEMPTS failures.
     */
    suspend fun downloadAndVerify(
        info: NexoraUpdateInfo,
        onProgress: (UpdateDownloadProgress) -> Unit = {}
    ): File =
        downloadMutex.withLock {
            withContext(Dispatchers.IO) {
                val dir = File(context.cacheDir, "updates")
                dir.mkdirs()

                val partial = File(dir, "nexora-update.apk.partial")
                val verifiedPartial = File(dir, "nexora-update.partial.apk")
                val partialMeta = File(dir, "nexora-update.partial.meta")
                val final = File(dir, "nexora-update.apk")
                // The meta file ties a resumable partial download to one specific release.
                val expectedMeta = "${info.versionCode}|${info.sha256}|${info.sizeBytes}"
                // Only verifiedPartial is resumed; a file left under this other name is always
                // discarded.
                partial.delete()
                // A partial whose meta text differs, for example "42|abc…|1000" against an
                // expected "43|def…|1200", belongs to another release and cannot be appended to.
                if (verifiedPartial.isFile) {
                    val oldMeta = runCatching { partialMeta.readText(Charsets.UTF_8) }.getOrNull()
                    if (oldMeta != expectedMeta) {
                        verifiedPartial.delete()
                        partialMeta.delete()
                    }
                } else {
                    partialMeta.delete()
                }

                // Fast path: an earlier, fully verified final APK is reused without any network
                // traffic; a final file that fails any check is deleted so the rename later can
                // succeed.
                if (final.isFile && final.length() == info.sizeBytes) {
                    val existingHash = sha256(final)
                    if (existingHash == info.sha256) {
                        try {
                            verifyPackageIdentity(final, info.versionCode)
                            publishProgress(
                                onProgress,
                                UpdateDownloadProgress(info.sizeBytes, info.sizeBytes),
                            )
                            return@withContext final
                        } catch (e: Throwable) {
                            final.delete()
                        }
                    } else {
                        final.delete()
                    }
                } else if (final.exists()) {
                    final.delete()
                }

                // A partial larger than the expected size can never hash correctly, so it is
                // dropped before any Range request is built from its length.
                if (verifiedPartial.length() > info.sizeBytes) {
                    verifiedPartial.delete()
                    partialMeta.delete()
                }

                // Resets the shared progress bus to the expected total before the first attempt,
                // so observers do not see stale values from a previous download.
                NexoraUpdateProgressBus.reset(info.sizeBytes)
                var lastError: Throwable? = null
                for (attempt in 0 until MAX_DOWNLOAD_ATTEMPTS) {
                    try {
                        // A partial that is already complete from an earlier run is hashed first;
                        // a correct one skips the network and a wrong one is deleted so the
                        // download restarts from zero.
                        if (verifiedPartial.isFile && verifiedPartial.length() == info.sizeBytes) {
                            if (sha256(verifiedPartial) == info.sha256) {
                                publishProgress(
                                    onProgress,
                                    UpdateDownloadProgress(info.sizeBytes, info.sizeBytes),
                                )
                            } else {
                                verifiedPartial.delete()
                                partialMeta.delete()
                            }
                        }

                        if (!verifiedPartial.isFile || verifiedPartial.length() < info.sizeBytes) {
                            // Meta is written before the first byte, so a later run can tell which
                            // release the partial belongs to.
                            if (!partialMeta.isFile) {
                                partialMeta.writeText(expectedMeta, Charsets.UTF_8)
                            }
                            downloadOrResume(info, verifiedPartial) { progress ->
                                publishProgress(onProgress, progress)
                            }
                        }
                        // Reaching the expected length is not enough on its own; the full-file
                        // hash must also match before package parsing.
                        if (verifiedPartial.length() == info.sizeBytes) {
                            if (sha256(verifiedPartial) != info.sha256) throw IllegalStateException("Проверка SHA-256 не пройдена")
                        } else {
                            throw IllegalStateException(
                                "Загрузка прервана: ${verifiedPartial.length()} из ${info.sizeBytes} байт"
                            )
                        }
                        try {
                            verifyPackageIdentity(verifiedPartial, info.versionCode)
                        } catch (e: Throwable) {
                            throw UpdateArtifactVerificationException(
                                e.message ?: e.javaClass.simpleName,
                                e,
                            )
                        }

                        // The rename keeps an APK at the final path only when it has passed every
                        // check, which is what the fast path and cachedVerifiedApk rely on.
                        if (!verifiedPartial.renameTo(final)) {
                            throw IllegalStateException("Не удалось подготовить APK к установке")
                        }
                        partialMeta.delete()
                        publishProgress(onProgress, UpdateDownloadProgress(info.sizeBytes, info.sizeBytes))
                        return@withContext final
                    } catch (e: Throwable) {
                        lastError = e
                        // Identity failures escape the loop immediately; no retry and no file
                        // cleanup happens for them.
                        if (e is UpdateArtifactVerificationException) throw e
                        // Discards the partial when it is already full size or when the message
                        // names SHA-256, package or APK (the Russian messages above contain these
                        // tokens); other errors such as a dropped connection keep the bytes for
                        // the next Range resume.
                        val shouldRestartVerifiedArtifact = verifiedPartial.length() >= info.sizeBytes ||
                                e.message?.let { msg ->
                                    listOf("SHA-256", "package", "APK").any { msg.contains(it, ignoreCase = true) }
                                } == true
                        if (shouldRestartVerifiedArtifact) {
                            verifiedPartial.delete()
                            partialMeta.delete()
                        }
                        // No delay after the last attempt, so the final error is thrown straight
                        // away.
                        if (attempt + 1 < MAX_DOWNLOAD_ATTEMPTS) {
                            delay(RETRY_DELAY_MS * (attempt + 1L))
                        }
                    }
                }
                // lastError is set on every caught failure, so the fallback error only applies if
                // the loop never ran.
                throw lastError ?: error("Не удалось скачать обновление")
            }
        }

    /**
     * Single fan-out point, so the bus and the caller's callback always receive the same sequence
     * of progress values.
     */
    private fun publishProgress(
        onProgress: (UpdateDownloadProgress) -> Unit,
        progress: UpdateDownloadProgress,
    ) {
        NexoraUpdateProgressBus.publish(progress)
        onProgress(progress)
    }

    /**
     * Appends to partial when the server honours a Range request, otherwise rewrites it from the
     * start; it throws unless partial ends up exactly info.sizeBytes long.
     */
    private fun downloadOrResume(
        info: NexoraUpdateInfo,
        partial: File,
        onProgress: (UpdateDownloadProgress) -> Unit
    ) {
        var written = 0L
        // The existing length becomes the Range start; for example, 3 000 000 bytes on disk gives
        // "bytes=3000000-".
        var existing = if (partial.isFile) partial.length() else 0L
        if (existing < 0L || existing > info.sizeBytes) {
            partial.delete()
            existing = 0L
        }

        val conn = (URL(info.apkUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            requestMethod = "GET"
            instanceFollowRedirects = true
            setRequestProperty("Accept", APK_MIME)
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "NEXORA-Android/0.1.0-alpha39-fastconnect1")
            if (existing > 0L) {
                setRequestProperty("Range", "bytes=$existing-")
            }
        }

        try {
            val code = conn.responseCode
            // A resume is trusted only for a 206 reply; a 200 to a Range request means the whole
            // body is coming, so the file is deleted and written from zero.
            val append = existing > 0L && code == HttpURLConnection.HTTP_PARTIAL
            if (existing > 0L && code == HttpURLConnection.HTTP_OK) {
                partial.delete()
            } else if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                written = existing
            } else {
                error("APK HTTP $code")
            }
            if (append) {
                val range = conn.getHeaderField("Content-Range").orEmpty()
                // The Content-Range must start at the offset asked for, for example "bytes
                // 3000000-9999999/10000000"; any other start would splice bytes at the wrong
                // place.
                if (!range.startsWith("bytes $written-")) {
                    throw IllegalStateException("Некорректный ответ сервера при докачке")
                }
            }
            // Reports the starting point first, so a resumed download shows its existing share
            // before new data arrives.
            onProgress(UpdateDownloadProgress(written, info.sizeBytes))
            FileOutputStream(partial, append).buffered().use { out ->
                conn.inputStream.use { input ->
                    val buffer = ByteArray(256 * 1024)
                    var lastReportedPercent = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (read == 0) continue
                        out.write(buffer, 0, read)
                        written += read.toLong()
                        // Stops as soon as the body exceeds the manifest size instead of filling
                        // the disk with unexpected data.
                        if (written > info.sizeBytes) {
                            throw IllegalStateException("Сервер прислал больше данных, чем ожидалось")
                        }
                        val progress = UpdateDownloadProgress(written, info.sizeBytes)
                        // Reports only when the percent value changes, which limits callbacks to
                        // about one per percent whatever the buffer size.
                        if (progress.percent != lastReportedPercent) {
                            lastReportedPercent = progress.percent
                            onProgress(progress)
                        }
                    }
                    out.flush()
                }
            }

            // A stream that ends early, such as 4 000 000 of 10 000 000 bytes, counts as a failed
            // attempt; the bytes written stay on disk for resuming.
            if (written != info.sizeBytes) {
                throw IllegalStateException(
                    "Соединение оборвалось на $written из ${info.sizeBytes} байт"
                )
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Streams the file through SHA-256 and renders each byte as two lowercase hex digits, giving a
     * 64-character string comparable to the manifest hash.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns the final APK only if it still matches size, hash and package identity; any mismatch
     * deletes it and returns null.
     */
    suspend fun cachedVerifiedApk(info: NexoraUpdateInfo): File? = withContext(Dispatchers.IO) {
        val cached = File(File(context.cacheDir, "updates"), "nexora-update.apk")
        if (!cached.isFile || cached.length() != info.sizeBytes) return@withContext null
        if (sha256(cached) != info.sha256) {
            cached.delete()
            return@withContext null
        }
        // The return inside onFailure leaves the whole withContext block, so a failing identity
        // check yields null rather than the file.
        runCatching { verifyPackageIdentity(cached, info.versionCode) }
            .onFailure {
                cached.delete()
                return@withContext null
            }
        cached
    }

    /**
     * Either commits the APK right away or, without permission to install packages, remembers the
     * request and opens the system setting for this app.
     */
    suspend fun launchInstall(apk: File): InstallLaunchResult {
        require(apk.isFile && apk.length() > 0L) { "Update APK is missing" }

        // The pending flag is saved before the settings screen opens, so
        // resumePendingInstallIfAllowed can finish the install when the user comes back.
        if (!canInstallPackages()) {
            rememberPendingInstall(apk)
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return InstallLaunchResult.PERMISSION_REQUIRED
        }

        // The flag is cleared before committing, so a later resume does not start a second session
        // for the same request.
        clearPendingInstall()
        commitPackageInstallerSession(apk)
        return InstallLaunchResult.STARTED
    }

    /**
     * Returns null when nothing is pending or the cached APK is gone, PERMISSION_REQUIRED while
     * the permission is still missing (keeping the flag), and STARTED once a session is committed.
     */
    suspend fun resumePendingInstallIfAllowed(): InstallLaunchResult? {
        val prefs = installPrefs()
        if (!prefs.getBoolean(KEY_PENDING_INSTALL, false)) return null

        val apk = File(File(context.cacheDir, "updates"), "nexora-update.apk")
        if (!apk.isFile || apk.length() <= 0L) {
            clearPendingInstall()
            return null
        }

        if (!canInstallPackages()) return InstallLaunchResult.PERMISSION_REQUIRED

        clearPendingInstall()
        commitPackageInstallerSession(apk)
        return InstallLaunchResult.STARTED
    }

    /**
     * Reflects the per-app unknown-sources permission that launchInstall and the resume path both
     * check.
     */
    fun canInstallPackages(): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /**
     * Returns a message for the UI, or null when the intent is not an install callback or the
     * confirmation screen was launched; a missing status extra counts as failure.
     */
    fun handleInstallStatusIntent(intent: Intent): String? {
        if (intent.action != ACTION_INSTALL_STATUS) return null
        when (
            intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
            )
        ) {
            // The installer needs the user to confirm, and supplies the screen for that as a
            // nested intent that has to be started from here.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                if (confirmation != null) {
                    context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return null
                }
                return "Android запросил подтверждение установки, но не передал системный экран."
            }

            PackageInstaller.STATUS_SUCCESS -> return "Обновление NEXORA установлено."
            else -> return "Android не установил обновление. Повторите позже или обратитесь в поддержку."
        }
    }

    /**
     * Streams the APK into a new installer session as "base.apk" and commits it with a
     * PendingIntent that routes the result back to MainActivity.
     */
    private suspend fun commitPackageInstallerSession(apk: File) {
        withContext(Dispatchers.IO) {
            val packageInstaller = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )
            params.setAppPackageName(context.packageName)
            params.setSize(apk.length())
            params.setInstallReason(PackageManager.INSTALL_REASON_USER)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android S and later this keeps the system confirmation step even where the
                // installer could skip it.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
            }
            // From here on, any failure abandons the session, so no half-written session is left
            // open.
            val sessionId = packageInstaller.createSession(params)
            try {
                packageInstaller.openSession(sessionId).use { session ->
                    session.openWrite("base.apk", 0L, apk.length()).use { output ->
                        apk.inputStream().buffered().use { input ->
                            input.copyTo(output, bufferSize = 256 * 1024)
                        }
                        // Flushes the written APK to storage before the session is committed.
                        session.fsync(output)
                    }
                    val callback = Intent(context, MainActivity::class.java)
                        .setAction(ACTION_INSTALL_STATUS)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                    // On S and later the PendingIntent must be mutable, because the installer adds
                    // the status extras to the callback intent.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            PendingIntent.FLAG_MUTABLE
                        } else {
                            0
                        }
                    // Using the session id as request code gives each session its own
                    // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite another session's
                    // callback.
                    val pending = PendingIntent.getActivity(context, sessionId, callback, flags)
                    session.commit(pending.intentSender)
                }
            } catch (error: Throwable) {
                runCatching { packageInstaller.abandonSession(sessionId) }
                throw error
            }
        }
    }

    /**
     * The resume path always reads the fixed path cacheDir/updates/nexora-update.apk, so only a
     * file with that name may be recorded as pending.
     */
    private fun rememberPendingInstall(apk: File) {
        require(apk.name == "nexora-update.apk") { "Unexpected pending APK path" }
        installPrefs().edit().putBoolean(KEY_PENDING_INSTALL, true).apply()
    }

    private fun clearPendingInstall() {
        installPrefs().edit().remove(KEY_PENDING_INSTALL).apply()
    }

    private fun installPrefs(): SharedPreferences =
        context.getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE)

    /**
     * Throws unless the archive parses, carries this app's package name and the expected version
     * code, and has a signer whose certificate SHA-256 equals RELEASE_CERT_SHA256.
     */
    private fun verifyPackageIdentity(apk: File, expectedVersionCode: Int) {
        val pm = context.packageManager
        val info = pm.getPackageArchiveInfo(
            apk.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES
        ) ?: error("Android cannot parse update APK")

        require(info.packageName == context.packageName) { "Update package name mismatch" }
        // longVersionCode is truncated to Int before comparing, matching the Int versionCode in
        // NexoraUpdateInfo.
        require(info.longVersionCode.toInt() == expectedVersionCode) {
            "Update version mismatch"
        }

        // Fall back to the legacy signatures when the signing info is absent or empty.
        val signers = info.signingInfo?.let { signing ->
            if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
        }?.takeIf { it.isNotEmpty() } ?: run {
            @Suppress("DEPRECATION")
            pm.getPackageArchiveInfo(
                apk.absolutePath,
                PackageManager.GET_SIGNATURES
            )?.signatures
        } ?: emptyArray<Signature>()

        require(signers.isNotEmpty()) { "Update signature missing" }
        // Each signer is hashed over its encoded certificate bytes and rendered as lowercase hex,
        // the same format as RELEASE_CERT_SHA256.
        val certHashes = signers.map { signature ->
            val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            digest.joinToString("") { "%02x".format(it) }
        }
        val trustedByRelease = RELEASE_CERT_SHA256 in certHashes
        require(trustedByRelease) { "Update certificate mismatch" }
    }
}
