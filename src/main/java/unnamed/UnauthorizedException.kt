package unnamed

/**
 * The server rejected the token (HTTP 401). The message falls back to a fixed text when none is
 * passed.
 */
class UnauthorizedException(message: String = "Unauthorized") : Exception(message)
