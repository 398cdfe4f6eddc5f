/*
 * Supplies the Russian text for every label, message and caption declared by AppStrings, as the
 * singleton RuStrings. Plain entries are fixed string properties. Entries that need runtime data
 * are functions that splice their arguments into a Russian template with Kotlin string templates.
 * Nothing here holds state or depends on call order, so any caller holding an AppStrings reference
 * can read any member at any time.
 */
package unnamed

/**
 * As a Kotlin object, this holds one instance for the process, and every member is an override, so
 * the compiler requires it to cover each abstract member of AppStrings.
 */
object RuStrings : AppStrings {

    // ── Splash / Welcome ──────────────────────────────────────────────────────
    override val welcomeTitle       = "Ваше соединение защищено."
    override val startUsing         = "Начать пользоваться"
    override val loginWithCode      = "Войти по коду"
    override val enterCodeTitle     = "Введите код"
    override val loginButton        = "Войти"
    override val back               = "Назад"
    /**
     * This label is returned in English, unlike the Russian entries around it.
     */
    override val debug              = "Debug"
    override val checkingCode       = "Проверка кода..."
    override val creatingAccount    = "Создание аккаунта..."
    override val noServersAvailable = "Нет доступных серверов"

    // ── Access code reminder ──────────────────────────────────────────────────
    override val accessCodeTitle    = "Ваш код доступа"
    /**
     * The path named inside this text, Настройки → Мой код, repeats the values of settingsButton
     * and myCode, so renaming either label leaves this sentence pointing at a screen title that no
     * longer exists.
     */
    override val accessCodeBody     = "Это единственный способ зайти с другого устройства или восстановить доступ после переустановки. Он сохранён на этом устройстве (Настройки → Мой код), но стоит сохранить его и отдельно — сфотографируйте или скопируйте сейчас."
    override val copy               = "Скопировать"
    /**
     * Both close and exit return the same word, Закрыть, so two different actions show identical
     * text.
     */
    override val close              = "Закрыть"
    override val errorTitle         = "Ошибка"
    override val ok                 = "OK"
    override val messageTitle       = "Сообщение"

    // ── Device limit dialog ───────────────────────────────────────────────────
    override val cancel             = "Отмена"
    override val deviceLimitTitle   = "Достигнут лимит устройств"
    override val deviceLimitMessage = "На вашем тарифе нет свободного места для устройств, а это устройство сейчас не активно. Оставить только это устройство?"
    override val deviceLimitConfirm = "Оставить только это устройство"

    // ── Account ───────────────────────────────────────────────────────────────
    override val logOut             = "Выйти"

    // ── MainScreen — quick access ─────────────────────────────────────────────
    override val myCode             = "Мой код"
    override val devicesButton      = "Устройства"
    override val sitesButton        = "Сайты"
    override val settingsButton     = "Настройки"
    override val exit               = "Закрыть"
    override val updatingRoutes     = "Обновление маршрутов — подождите"

    // ── MainScreen — devices ──────────────────────────────────────────────────
    override val myDevicesTitle     = "Мои устройства"
    override val loading            = "Загрузка..."
    override val noDevices          = "Устройств нет"
    override val noDeviceName       = "Без имени"
    /**
     * The leading space lets the suffix be concatenated straight onto a device name, for example
     * "Phone" + suffix gives "Phone (этот)".
     */
    override val thisDeviceSuffix   = " (этот)"
    override val notAuthorized      = "Не авторизован"

    // ── MainScreen — sites ────────────────────────────────────────────────────
    override val mySitesTitle       = "Мои сайты"
    override val noSites            = "Сайтов нет"
    override val addSiteButton      = "Добавить"
    override val deleteSite         = "Удалить"
    override val sitesModeLabel              = "Режим"
    /**
     * The white and black list terms here are reused word for word in modeByListDescription and
     * modeByListDetails, which explain them, so all three should change together.
     */
    override val sitesModeOnlyThese          = "Белый список"
    override val sitesModeAllExceptThese     = "Чёрный список"

    // ── MainScreen — settings ─────────────────────────────────────────────────
    override val settingsTitle                = "Настройки"
    override val autostartLabel               = "Автозапуск при входе в систему"
    override val openSystemVpnSettings        = "Открыть системные настройки VPN"
    /**
     * The Android option names stay in English inside the Russian guillemets, so they match the
     * English wording quoted from the system settings screen.
     */
    override val systemVpnSettingsHint        = "Там: «Always-on VPN» — Android сам держит туннель поднятым; отдельный переключатель «Block connections without VPN» — блокирует весь трафик, пока туннель не работает."
    override val profileTitle      = "Профиль"
    override val batteryOptTitle        = "Разрешите работу в фоне"
    /**
     * The \n\n places a blank line between the explanation and the instruction, and «Без
     * ограничений» names the option the user is told to pick on the next screen.
     */
    override val batteryOptBody         = "Чтобы VPN не отключался, когда экран выключен или после перезагрузки телефона, разрешите приложению работать без ограничений по энергосбережению.\n\nНа следующем экране выберите «Без ограничений»."
    override val batteryOptContinue     = "Продолжить"
    override val batteryOptNotNow       = "Не сейчас"
    override val networkSettingsButton       = "Сеть"
    override val networkSettingsTitle        = "Настройки сети"
    override val ipv6LeakProtectionLabel     = "Защита от IPv6-утечки"
    override val enabledLabel       = "Включено"
    /**
     * This has the same text as updateVerifying below, with the single ellipsis character, while
     * checkingCode and the status labels end with three separate dots.
     */
    override val checkingLabel      = "Проверка…"
    override val disabledLabel      = "Не активна"
    override val notConnectedLabel  = "Не подключено"
    override val activeServersLabel = "Используемые VPN-серверы"
    override val tariffDetailsTitle  = "О тарифе"

    override val updateDownloading  = "Скачивание обновления…"
    override val updateVerifying    = "Проверка…"
    override val updateInstalling   = "Установка…"
    override val updateInstalledRestart = "Обновлено — нажмите для перезапуска"
    override val upToDateLabel      = "У вас последняя версия"

    // ── Mode descriptions ─────────────────────────────────────────────────────
    override val modeSmart               = "Умный"
    override val modeByList              = "По списку"
    override val modeFull                = "Полный"
    override val modeSmartDescription    = "Умный режим работы сервиса. Все сайты работают по внутренним алгоритмам максимально наилучшим образом."
    override val modeByListDescription   = "Белый список — только эти сайты через VPN. Чёрный — все, кроме них."
    override val modeFullDescription     = "Весь трафик идёт через VPN, без исключений."

    // ── Mode detail sheets ────────────────────────────────────────────────────
    override val modeSmartDetails   = "Умный режим работы сервиса — все сайты обрабатываются по внутренним алгоритмам, для каждого подбирается максимально наилучший способ подключения."
    override val modeByListDetails  = "Вы сами выбираете сайты в разделе «Сайты», затем — белый или чёрный список. Белый список: через VPN идут только эти сайты, всё остальное — напрямую. Чёрный список: через VPN идёт всё, КРОМЕ этих сайтов — они напрямую, всё остальное через туннель."
    override val modeFullDetails    = "Весь трафик устройства идёт через VPN, без исключений. Максимальная защита, но может быть медленнее."

    // ── Status caption ────────────────────────────────────────────────────────
    override val captionDisconnected        = "Нажмите, чтобы подключиться."
    override val captionConnecting          = "Устанавливаем туннель…"
    /**
     * From here on, functions build text from an argument inserted verbatim, for example
     * tariffLabel("Pro") returns "Тариф: Pro".
     */
    override fun tariffLabel(label: String)         = "Тариф: $label"
    override fun tariffDetailType(type: String)           = "Тип: $type"
    /**
     * The Boolean becomes a Russian yes or no, so tariffDetailActive(true) gives "Активен: да" and
     * false gives "Активен: нет".
     */
    override fun tariffDetailActive(active: Boolean)      = "Активен: ${if (active) "да" else "нет"}"
    /**
     * The dates for this entry and tariffDetailLockAt arrive already formatted as strings and are
     * inserted unchanged, with no parsing or localisation here.
     */
    override fun tariffDetailEndAt(endAt: String)         = "Окончание: $endAt"
    override fun tariffDetailLockAt(lockAt: String)       = "Блокировка: $lockAt"
    override fun updateAvailable(version: String)                  = "Доступна версия $version"

    override fun apparentIpLabel(ip: String)              = "Ваш IP: $ip"

    override val captionConnected           = "Соединение установлено."

    // ── Main screen — connection state labels ─────────────────────────────────
    override val statusDisconnected         = "Отключено"
    override val statusConnecting           = "Подключение..."
    override val statusDisconnecting        = "Отключение..."
    override val statusSearchingServer      = "Ищем сервер..."
    override val statusNoInternet           = "Ищем интернет..."
    /**
     * The initializer continues on the next line, and the value is one string with no line break.
     */
    override val cannotConnectServerNotResponding
                                            = "Не удалось подключиться: сервер не отвечает"

    // ── Error messages ────────────────────────────────────────────────────────
    override fun failedToStart(reason: String?)                  = "Не удалось начать: $reason"
    override fun failedToLogin(reason: String?)                  = "Не удалось войти: $reason"
    override fun failedToClaimSlot(reason: String?)              = "Не удалось освободить слот: $reason"
    /**
     * The count is inserted with no plural agreement, so autoReconnectCountdown(5) gives
     * "Автоподключение через 5...".
     */
    override fun autoReconnectCountdown(seconds: Int)            = "Автоподключение через $seconds..."
    /**
     * This returns the same text as failedToLoadSites, so the two failures cannot be told apart
     * from the message alone.
     */
    override fun failedToLoadDevices(reason: String?)             = "Не удалось загрузить: $reason"
    override fun failedToLoadSites(reason: String?)              = "Не удалось загрузить: $reason"
    override fun failedToAddSite(reason: String?)                = "Не удалось добавить: $reason"
    override val serverNotResponding        = "Сервер не отвечает"
    override val cannotConnectToServer      = "Не удалось подключиться к серверу"
    override val unparseableResponse        = "Некорректный ответ сервера"
    override val unexpectedError            = "Непредвиденная ошибка"
    override fun yourCountryLabel(country: String)              = "Ваша страна: $country"
    override fun cannotUpdateReason(reason: String?)              = "Не удалось обновить: $reason"
    /**
     * With attempt 2 and max 5, this returns "(попытка 2 из 5)". Unlike thisDeviceSuffix, it has
     * no leading space.
     */
    override fun connectAttemptSuffix(attempt: Int, max: Int)  = "(попытка $attempt из $max)"

    // ── Diagnostic messages ───────────────────────────────────────────────────
    override fun statusConnected(handle: Int)  = "Подключено"
    /**
     * The return code is printed in decimal inside the brackets, for example rc = -1 gives
     * "(rc=-1)", and statusVpnFailed uses the same format.
     */
    override fun statusInterfaceFailed(rc: Int)   = "Не удалось создать интерфейс (rc=$rc)"
    override fun statusVpnFailed(rc: Int)         = "Не удалось запустить VPN (rc=$rc)"
    override fun cannotConnectReason(reason: String?) = "Не удалось подключиться: $reason"
    override fun cannotDisconnectReason(reason: String?) = "Не удалось отключиться: $reason"
    override fun cannotStartServiceReason(reason: String?)  = "Не удалось запустить службу VPN: $reason"
    /**
     * The numeric code appears in parentheses, for example serverError(503) gives "Ошибка сервера
     * (503)".
     */
    override fun serverError(code: Int) = "Ошибка сервера ($code)"

    /**
     * These three labels serve the tray menu, and trayConnect and trayDisconnect use the same
     * verbs as the connection messages above.
     */
    override val trayShowHide               = "Показать/Скрыть"
    override val trayConnect                = "Подключиться"
    override val trayDisconnect             = "Отключиться"
}
