package app.soldedex.android

/**
 * Always -1, meaning no slot index is held.
 */
internal suspend fun noSlotIndex(): Int = -1
