/*
 * Bundles account, update, payment and promo state with user callbacks into a value callable with
 * a Composer and an Int change mask, so the app screen can be passed around and rendered later.
 */
package site.talnenor.nexora.ui

import androidx.compose.runtime.Composer
import site.talnenor.nexora.account.AccountIdentity
import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.AccountSnapshot
import site.talnenor.nexora.update.UpdateDownloadProgress

// Holds the captured arguments and forwards them to renderNexoraApp when invoked.
public class NexoraAppContentLambda(
    val telegramLinkCode: String,
    val downloadProgress: UpdateDownloadProgress,
    val updateStatus: String,
    val onCopyTelegramLinkCode: () -> Unit,
    val identity: AccountIdentity,
    val onResendConfirmation: () -> Unit,
    val accountBusy: Boolean,
    val session: AccountSession,
    val snapshot: AccountSnapshot,
    val payments: List<*>,
    val promos: List<*>,
    val onCheckUpdate: () -> Unit,
    val versionText: String,
    val updateBusy: Boolean,
    val onSignOut: () -> Unit,
) : (Composer, Int) -> Unit {

    /**
     * Arguments go to renderNexoraApp by position, so their order must match its parameter list;
     * the composer and change mask are passed through untouched after the captured values.
     */
    override fun invoke(composer: Composer, changed: Int) = renderNexoraApp(
        telegramLinkCode,
        downloadProgress,
        updateStatus,
        onCopyTelegramLinkCode,
        identity,
        onResendConfirmation,
        accountBusy,
        session,
        snapshot,
        payments,
        promos,
        onCheckUpdate,
        versionText,
        updateBusy,
        onSignOut,
        composer,
        changed,
    )
}
