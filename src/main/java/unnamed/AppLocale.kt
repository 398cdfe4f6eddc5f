package unnamed

/**
 * Languages of the UI; code is the language tag stored locally and sent to the server.
 */
enum class AppLocale(val code: String) { EN("en"), RU("ru") }
