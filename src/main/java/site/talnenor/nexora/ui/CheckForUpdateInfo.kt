/*
 * Passes the update check straight to the updater; a null result is returned unchanged.
 */
package site.talnenor.nexora.ui

import site.talnenor.nexora.update.NexoraUpdateInfo
import site.talnenor.nexora.update.NexoraUpdater

internal suspend fun checkForUpdateInfo(updater: NexoraUpdater): NexoraUpdateInfo? {
    return updater.checkForUpdate()
}
