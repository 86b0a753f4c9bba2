/*
 * Marker interface extending Outcome with the same type parameter, adding no members.
 */
package app.types

interface Valued<V>:Outcome<V>
