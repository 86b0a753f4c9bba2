/*
 * Names the two update sources that select a check endpoint.
 */
package app.dialog

enum class UpdateSource {
    MELONS,
    GRAPE
}
