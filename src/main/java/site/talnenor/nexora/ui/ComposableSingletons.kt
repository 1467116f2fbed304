/*
 * Keeps fixed pieces of interface content (labels, hints, icons and button contents) as composable
 * lambdas held in properties of one object. Each lambda is created once and handed by reference to
 * the slots of screens that take composable content. The receiver type of each property decides
 * which slots it can fill: RowScope for row-style content, ColumnScope for column content,
 * LazyItemScope for lazy list items, and none for plain slots. The lambdas hold no state. The only
 * link between them is that diagnosticsHeader draws diagnosticsIcon.
 */
package site.talnenor.nexora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import site.talnenor.nexora.ui.theme.NexoraIce
import site.talnenor.nexora.ui.theme.NexoraMuted

// Static composable contents shared by the app screens.
object ComposableSingletons {
  internal val emailLabel: @Composable () -> Unit = @Composable {
    Text(text = "E-mail")
  }

  internal val emailIcon: @Composable () -> Unit = @Composable {
    // A null contentDescription makes accessibility services skip this icon. The tint overrides
    // the default content color.
    Icon(
      imageVector = AiIcons.mail,
      contentDescription = null,
      tint = NexoraIce
    )
  }

  internal val passwordLabel: @Composable () -> Unit = @Composable {
    Text(text = "Пароль")
  }

  internal val passwordIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = AiIcons.lock,
      contentDescription = null,
      tint = NexoraIce
    )
  }

  internal val repeatPasswordLabel: @Composable () -> Unit = @Composable {
    Text(text = "Повторите пароль")
  }

  /**
   * This is identical to passwordIcon but is a separate value, so either one can change without
   * affecting the other.
   */
  internal val repeatPasswordIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = AiIcons.lock,
      contentDescription = null,
      tint = NexoraIce
    )
  }

  internal val linkCodeLabel: @Composable () -> Unit = @Composable {
    Text(text = "Код привязки из Telegram — необязательно")
  }

  /**
   * This is a no-receiver slot like the labels. The Text wraps long copy onto several lines.
   */
  internal val linkCodeHint: @Composable () -> Unit = @Composable {
    Text(text =
        "Если доступ уже был создан через Telegram, вставьте код из бота — e-mail прикрепится к тому же аккаунту."
    )
  }

  /**
   * The RowScope receiver lets this be passed where content is typed RowScope.() -> Unit.
   * Material3 button content slots use that type.
   */
  internal val forgotPasswordText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Забыли пароль?")
  }

  internal val resendConfirmationText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отправить письмо подтверждения ещё раз")
  }

  /**
   * Used as column content, it stacks a 36 dp icon above small text with 2 sp letter spacing.
   */
  internal val aiCoreBadge: @Composable ColumnScope.() -> Unit = @Composable {
    Icon(
      imageVector = AiIcons.exceptions,
      contentDescription = null,
      modifier = Modifier.size(36.dp),
      tint = NexoraIce
    )
    Text(
      text = "AI CORE",
      color = NexoraIce,
      fontSize = 12.sp,
      letterSpacing = 2.sp
    )
  }

  /**
   * The LazyItemScope receiver lets this be passed directly as the content of a single lazy list
   * item. It adds 24 dp of empty space there.
   */
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(modifier = Modifier.height(24.dp))
  }

  /**
   * NexoraMuted sets only the text color. Font size and weight come from the surrounding text
   * style.
   */
  internal val noDevicesText: @Composable ColumnScope.() -> Unit = @Composable {
    Text(text = "Активных устройств пока нет.", color = NexoraMuted)
  }

  internal val deviceNameLabel: @Composable () -> Unit = @Composable {
    Text(text = "Название устройства")
  }

  internal val createDeviceText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Создать устройство")
  }

  internal val copyKeyText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Скопировать ключ")
  }

  internal val shareProfileText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Поделиться профилем")
  }

  /**
   * This shows the same text as deviceNameLabel but is kept as its own value, so the two can
   * differ later.
   */
  internal val renameDeviceNameLabel: @Composable () -> Unit = @Composable {
    Text(text = "Название устройства")
  }

  internal val saveText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Сохранить")
  }

  internal val renameCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена")
  }

  internal val renameText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Переименовать")
  }

  internal val revokeText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отозвать")
  }

  /**
   * This reads the same as revokeText but is a separate lambda.
   */
  internal val confirmRevokeText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отозвать")
  }

  internal val revokeCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена")
  }

  internal val revokeDialogTitle: @Composable () -> Unit = @Composable {
    Text(text = "Отозвать устройство?")
  }

  internal val revokeDialogText: @Composable () -> Unit = @Composable {
    Text(text =
        "Доступ этого устройства будет отключён. Если это текущее устройство, LUMERA также отключит VPN и попросит выбрать слот заново."
    )
  }

  /**
   * The three children sit side by side because the receiver is RowScope. The order is an 18 dp
   * icon, an 8 dp gap, then the text. With no tint, the icon takes the current content color.
   */
  internal val refreshPlansContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
      imageVector = AiIcons.refresh,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Обновить тарифы и статус")
  }

  internal val promoCodeLabel: @Composable () -> Unit = @Composable {
    Text(text = "Промокод")
  }

  internal val applyPromoCodeText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Применить промокод")
  }

  /**
   * This has the same layout as refreshPlansContent but with a larger 21 dp icon and a 10 dp gap.
   */
  internal val telegramSupportContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
      imageVector = AiIcons.support,
      contentDescription = null,
      modifier = Modifier.size(21.dp)
    )
    Spacer(modifier = Modifier.width(10.dp))
    Text(text = "Написать в Telegram")
  }

  /**
   * This is typed ColumnScope so that it can be passed as the content of AiCoreInstrument in
   * diagnosticsHeader.
   */
  internal val diagnosticsIcon: @Composable ColumnScope.() -> Unit = @Composable {
    Icon(
      imageVector = AiIcons.exceptions,
      contentDescription = null,
      modifier = Modifier.size(34.dp),
      tint = NexoraIce
    )
  }

  /**
   * The column fills the available width and centers its three children with 12 dp between them.
   */
  internal val diagnosticsHeader: @Composable () -> Unit = @Composable {
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // The header reads diagnosticsIcon only when it composes, which is after the object has
      // finished initializing. Because of that, the order in which the two properties are declared
      // does not matter.
      AiCoreInstrument(
        modifier = Modifier.width(190.dp),
        content = ComposableSingletons.diagnosticsIcon
      )
      Text(text = "Конфиденциальная диагностика", color = NexoraIce, fontWeight =
          FontWeight.SemiBold)
      // The smaller 12 sp muted text marks this as secondary to the title above it.
      Text(
        text = "Отчёт не содержит e-mail, токены, ссылки подписки, ID устройств или внешний IP.",
        color = NexoraMuted,
        fontSize = 12.sp
      )
    }
  }

  internal val noPaymentsText: @Composable ColumnScope.() -> Unit = @Composable {
    Text(text = "Платежей и применённых промокодов пока нет.", color = NexoraMuted)
  }

  internal val siteLabel: @Composable () -> Unit = @Composable {
    Text(text = "Сайт или домен")
  }

  /**
   * This hint names both bare domains and full URLs as accepted input.
   */
  internal val siteHint: @Composable () -> Unit = @Composable {
    Text(text = "Можно вставить example.com или https://example.com/page")
  }

  internal val alwaysDirectText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Всегда напрямую")
  }

  /**
   * This pairs with alwaysDirectText as the two routing choices for a site.
   */
  internal val viaVpnText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Через LUMERA")
  }

  internal val deleteSiteText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Удалить")
  }

  /**
   * This matches deleteSiteText but stays a separate value.
   */
  internal val deleteAppText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Удалить")
  }

  internal val findAppLabel: @Composable () -> Unit = @Composable {
    Text(text = "Найти приложение")
  }

  internal val resetExceptionsText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Сбросить мои исключения")
  }
}
