/*
 * Keeps the current app locale in Compose state, so composables that read it recompose when it
 * changes, and maps it to a string table. Call initAppLocale first; before that, setAppLocale
 * changes the locale but does not persist it.
 */
package unnamed

import androidx.compose.runtime.mutableStateOf
import java.util.Locale

private val currentAppLocaleState = mutableStateOf(AppLocale.EN)
private var persistLocale: (String) -> Unit = {}

val currentAppLocale: AppLocale
    get() = currentAppLocaleState.value

private fun setCurrentAppLocale(locale: AppLocale) {
    currentAppLocaleState.value = locale
}

fun setAppLocale(locale: AppLocale) {
    setCurrentAppLocale(locale)
    persistLocale(locale.code)
}

fun initAppLocale(savedCode: String?, onPersist: (String) -> Unit) {
    persistLocale = onPersist
    if (savedCode != null) {
        val saved = AppLocale.entries.firstOrNull { it.code == savedCode }
        if (saved != null) {
            setCurrentAppLocale(saved)
            return
        }
    }
    // Reached when no saved code matches, for example "xx": use the device language, else English.
    val byDefault = AppLocale.entries.firstOrNull { it.code == Locale.getDefault().language }
    setCurrentAppLocale(byDefault ?: AppLocale.EN)
}

fun strings(): AppStrings = when (currentAppLocale) {
    AppLocale.RU -> RuStrings
    else -> EnStrings
}
