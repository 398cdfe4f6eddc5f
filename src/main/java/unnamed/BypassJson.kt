package unnamed

import kotlinx.serialization.json.Json

/**
 * Json for bodies read by the bypass client, which has no content negotiation of its own;
 * unknown keys are ignored.
 */
internal val bypassJson = Json {
    ignoreUnknownKeys = true
    // isLenient also accepts unquoted keys and unquoted string values.
    isLenient = true
}
