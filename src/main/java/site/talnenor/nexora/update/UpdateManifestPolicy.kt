/*
 * Checks the fields of an update manifest and builds NexoraUpdateInfo only when they describe a
 * newer build of the expected package.
 */
package site.talnenor.nexora.update

object UpdateManifestPolicy {
    fun validate(
        expectedPackageName: String,
        currentVersionCode: Int,
        packageName: String,
        versionCode: Int,
        versionName: String,
        apkUrl: String,
        sha256: String,
        sizeBytes: Long,
        allowedApkPrefix: String
    ): NexoraUpdateInfo? {
        // Each malformed field throws IllegalArgumentException. An older or equal version is
        // instead a normal null result.
        require(packageName == expectedPackageName) { "Unexpected update package" }
        require(versionCode > 0) { "Invalid update version" }
        require(versionName.isNotBlank()) { "Invalid update version name" }
        require(apkUrl.startsWith(allowedApkPrefix)) { "Unexpected update URL" }
        // The hash must be exactly 64 lowercase hex digits, so an uppercase digest fails.
        require(sha256.matches(Regex("^[0-9a-f]{64}$"))) { "Invalid update SHA256" }
        require(sizeBytes > 0L) { "Invalid update size" }

        // For example, with current version 42, a manifest at 42 returns null and one at 43
        // returns info.
        if (versionCode <= currentVersionCode) return null

        return NexoraUpdateInfo(
            versionCode = versionCode,
            versionName = versionName,
            apkUrl = apkUrl,
            sha256 = sha256,
            sizeBytes = sizeBytes
        )
    }
}
