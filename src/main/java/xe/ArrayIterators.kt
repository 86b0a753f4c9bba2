/*
 * Lets any array hand out an ArrayIterator over its elements in index order.
 */
package xe

internal fun <T> Array<T>.iterator(): Iterator<T> {
  return ArrayIterator(this)
}
