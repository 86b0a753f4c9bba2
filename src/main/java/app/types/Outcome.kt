/*
 * Generic marker interface with no members, extended by Valued and Deferred.
 */
package app.types

interface Outcome<R>
