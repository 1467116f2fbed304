/*
 * Turns a thrown error into a Russian message for display. Device-limit and device-link phrases
 * are checked first. Next, a message that is not an ApiError and starts with a known server prefix
 * is passed through. Everything else gets a generic text chosen by the ApiError status code.
 */
package site.talnenor.nexora.account

fun userFacingError(error: Throwable): String {
    // Newlines become spaces so a passed-through message stays on one line; matching uses the
    // lowercased copy, while raw keeps its original case for display.
    val raw = error.message.orEmpty().replace("\n", " ").trim()
    val message = raw.lowercase()
    val statusCode = (error as? ApiError)?.statusCode
    if (
        message.contains("лимит устройств") ||
        message.contains("device limit reached")
    ) {
        return "Достигнут лимит устройств в тарифе."
    }
    if (message.contains("device already registered")) {
        return "Это физическое устройство уже привязано к другому активному слоту."
    }
    if (
        message.contains("device is already linked") ||
        message.contains("this android phone is already linked")
    ) {
        return "Это устройство уже привязано к другому телефону или планшету."
    }
    val serverPrefixes = listOf(
        "выберите устройство nexora",
        "это устройство неактивно",
        "этот слот не подходит текущему android-устройству",
        "это устройство уже привязано",
        "выбранное устройство",
        "привязка устройства не подтверждена",
        "профиль android",
        "android не предоставил идентификатор устройства"
    )
    // ApiError instances are excluded here, so their text is never shown verbatim; a matching
    // message is cut to its first 220 characters.
    if (error !is ApiError && serverPrefixes.any { prefix -> message.startsWith(prefix) }) {
        return raw.take(220)
    }
    // A non-ApiError has a null statusCode and falls to the else branch; for example, 503 matches
    // 500..599 and 418 gets the else text.
    return when (statusCode) {
        400, 422 -> "Сервер не принял запрос. Проверьте введённые данные."
        401 -> "Сессия истекла. Войдите в NEXORA снова."
        403 -> "Для этого действия сейчас нет доступа."
        404 -> "Данные больше не найдены. Обновите экран и повторите."
        409 -> "Действие конфликтует с текущим состоянием аккаунта. Обновите данные."
        429 -> "Слишком много запросов. Повторите немного позже."
        in 500..599 -> "Сервис NEXORA временно недоступен. Повторите позже."
        else -> "Не удалось выполнить действие. Проверьте интернет и повторите."
    }
}
