/*
 * Marker interface joining Outcome and Function, with no members of its own.
 */
package app.types

interface Deferred<R> : Outcome<R>, Function<R>
