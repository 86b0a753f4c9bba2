/*
 * Valued holder that is also a no-argument function, and it declares get.
 */
package app.types

interface Resolvable<V> : Valued<V>, () -> V {
    fun get(): V
}
