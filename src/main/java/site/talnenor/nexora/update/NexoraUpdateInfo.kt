/*
 * Immutable description of an available update: version, APK URL, expected SHA-256 hash and size.
 */
package site.talnenor.nexora.update

data class NexoraUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long
)
