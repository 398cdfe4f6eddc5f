/*
 * Exception for a reached device limit, with a default message when none is passed.
 */
package unnamed

class DeviceLimitException(message: String = "Device limit reached") : Exception(message)
