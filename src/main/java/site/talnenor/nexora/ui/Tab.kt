/*
 * Defines the app's navigation destinations, each pairing a Russian on-screen label with an icon
 * from AiIcons; reordering entries changes their ordinals and the order entries are listed in.
 */
package site.talnenor.nexora.ui

import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    HOME("Главная", AiIcons.home),
    SERVERS("Серверы", AiIcons.servers),
    DEVICES("Устройства", AiIcons.devices),
    TRAFFIC("Трафик", AiIcons.traffic),
    MORE("Ещё", AiIcons.more),
    ROUTING("Маршрутизация", AiIcons.routing),
    EXCEPTIONS("Исключения", AiIcons.exceptions),
    APPS("Приложения", AiIcons.apps),
    PLANS("Тарифы", AiIcons.plans),
    SUPPORT("Поддержка", AiIcons.support),
    ACCOUNT("Аккаунт", AiIcons.account),
    SETTINGS("Настройки", AiIcons.settings),
}
