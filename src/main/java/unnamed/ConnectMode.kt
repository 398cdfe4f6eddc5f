/*
 * Lists three connection modes as a plain enum with no attached data.
 */
package unnamed

enum class ConnectMode { Smart, ByList, Full }
