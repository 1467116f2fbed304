/*
 * Builds the MORE screen from a fixed list of less used tabs, drawing one full-width AiAction per
 * entry in list order. Each entry keeps its target tab as a name string. MoreScreen turns that
 * name back into a Tab with valueOf. Tapping a row writes that Tab into the shared MutableState,
 * which switches the shown tab.
 */
package site.talnenor.nexora.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * destination must be exactly the name of a Tab constant, since Tab.valueOf throws for any other
 * string.
 */
private data class MoreDestination(
    val label: String,
    val detail: String,
    val destination: String,
    val symbol: String
)

/**
 * The less used tabs, after MORE in Tab; destination is the Tab's name.
 */
private val moreDestinations = listOf(
    MoreDestination(Tab.ROUTING.label, "Политика Smart-RU и её ревизия", Tab.ROUTING.name, "⇄"),
    MoreDestination(Tab.EXCEPTIONS.label, "Сайты напрямую или через VPN", Tab.EXCEPTIONS.name, "≠"),
    MoreDestination(Tab.APPS.label, "Приложения в обход VPN", Tab.APPS.name, "▦"),
    MoreDestination(Tab.PLANS.label, "Тарифы, оплата и промокоды", Tab.PLANS.name, "₽"),
    MoreDestination(Tab.SUPPORT.label, "Telegram и диагностика", Tab.SUPPORT.name, "?"),
    MoreDestination(Tab.ACCOUNT.label, "Профиль, Telegram и выход", Tab.ACCOUNT.name, "@"),
    MoreDestination(Tab.SETTINGS.label, "Обновление приложения", Tab.SETTINGS.name, "↻"),
)

/** The MORE tab: one action per less used tab. */
@Composable
internal fun MoreScreen(tab: MutableState<Tab>) = moreDestinations.forEach { entry ->
    val target = Tab.valueOf(entry.destination)
    /**
     * The subtitle puts the symbol before the detail with two spaces, giving for example "₽
     * Тарифы, оплата и промокоды", while the icon comes from the resolved Tab.
     */
    AiAction(entry.label, { tab.value = target }, Modifier.fillMaxWidth(), subtitle = "${entry.symbol}  ${entry.detail}", icon = target.icon)
}
