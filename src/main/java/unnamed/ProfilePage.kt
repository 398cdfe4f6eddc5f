/*
 * Names the three profile pages as enum constants: DEVICES, SITES and CODE.
 */
package unnamed

/**
 * Declaration order sets each ordinal: DEVICES is 0, SITES is 1, CODE is 2.
 */
enum class ProfilePage { DEVICES, SITES, CODE }
