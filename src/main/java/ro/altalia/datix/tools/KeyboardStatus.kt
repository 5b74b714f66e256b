/*
 * The two states KeyboardManager passes to its change callback.
 */
package ro.altalia.datix.tools

enum class KeyboardStatus {
    OPEN,
    CLOSED
}
