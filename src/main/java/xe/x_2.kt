/*
 * Declares x_2 as an empty singleton object with no members.
 */
package xe

object x_2
