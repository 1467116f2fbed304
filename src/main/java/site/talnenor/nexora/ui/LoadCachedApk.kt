/*
 * Looks up an already downloaded, verified APK for this update through the updater.
 */
package site.talnenor.nexora.ui

import java.io.File

import site.talnenor.nexora.update.NexoraUpdateInfo
import site.talnenor.nexora.update.NexoraUpdater

/**
 * A null result from the updater reaches the caller unchanged.
 */
internal suspend fun loadCachedApk(updater: NexoraUpdater, info: NexoraUpdateInfo): File? {
    return updater.cachedVerifiedApk(info)
}
