package site.talnenor.nexora.ui

import androidx.compose.runtime.Composer
import site.talnenor.nexora.account.AccountIdentity
import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.AccountSnapshot
import site.talnenor.nexora.update.UpdateDownloadProgress

// Holds the captured arguments and forwards them to renderNexoraApp when invoked.
public class NexoraAppContentLambda(
    val primaryText: String,
    val downloadProgress: UpdateDownloadProgress,
    val secondaryText: String,
    val onPrimaryAction: () -> Unit,
    val identity: AccountIdentity,
    val onSecondaryAction: () -> Unit,
    val primaryFlag: Boolean,
    val session: AccountSession,
    val snapshot: AccountSnapshot,
    val firstItems: List<*>,
    val secondItems: List<*>,
    val onTertiaryAction: () -> Unit,
    val tertiaryText: String,
    val secondaryFlag: Boolean,
    val onFinalAction: () -> Unit,
) : (Composer, Int) -> Unit {

    /**
     * Arguments follow renderNexoraApp's parameter order. Several share a type (three strings,
     * four callbacks, two lists, two flags), so swapping neighbours still compiles. Composer and
     * changed go last, as Compose expects for composable calls.
     */
    override fun invoke(composer: Composer, changed: Int) = renderNexoraApp(
        primaryText,
        downloadProgress,
        secondaryText,
        onPrimaryAction,
        identity,
        onSecondaryAction,
        primaryFlag,
        session,
        snapshot,
        firstItems,
        secondItems,
        onTertiaryAction,
        tertiaryText,
        secondaryFlag,
        onFinalAction,
        composer,
        changed,
    )
}
