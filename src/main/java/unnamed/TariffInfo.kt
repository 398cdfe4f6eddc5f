package unnamed

import kotlinx.serialization.Serializable

/**
 * The account's plan from GET /api/tariff; dates are ISO-8601 texts and
 * may be absent, as may [description].
 */
@Serializable
data class TariffInfo(
    val type: String,
    val active: Boolean,
    val endAt: String? = null,
    val lockAt: String? = null,
    val description: String? = null,
    val label: String,
)
