/*
 * Lists deployment targets, each paired with its default base URL.
 */
package unnamed

enum class Environment(
    val defaultBaseUrl: String) {
    LOCAL("http://local.nimbra.example:8000"),
    DEV("https://dev.nimbra.example"),
    PRODUCTION("https://nimbra.example"),
}
