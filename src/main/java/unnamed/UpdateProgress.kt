package unnamed

/**
 * Steps of an app update install, in the order they are reported.
 */
enum class UpdateProgress { DOWNLOADING, VERIFYING, INSTALLING }
