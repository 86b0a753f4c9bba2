package xe

/**
 * One shared zero-length array is returned for every empty collection.
 */
internal val EMPTY = arrayOfNulls<Any>(0)

fun Collection<*>.collectionToArray(): Array<Any?> {
  val size = size
  if (size == 0) return EMPTY

  val iterator = iterator()
  // Some collections may change their size on iteration
  // Thus we can't fully trust `size` but have to deal with dynamically resizing arrays
  if (!iterator.hasNext()) {
    return EMPTY
  }
  var result = arrayOfNulls<Any?>(size)
  var i = 0
  while (true) {
    result[i++] = iterator.next()
    if (i >= result.size) {
      // The array is exactly full and no items remain, so it is returned without a copy.
      if (!iterator.hasNext()) return result
      // grow array by 50%
      var newSize = (i * 3 + 1) ushr 1
      // Growth overflowed Int when i*3 wrapped, so clamp to the largest allowed size. For example,
      // i = 1000 grows to 1500.
      if (newSize <= i) {
        if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
        newSize = Int.MAX_VALUE - 2
      }
      result = result.copyOf(newSize)
    } else if (!iterator.hasNext()) {
      // The collection yielded fewer items than size reported, so trim to the count actually read.
      return result.copyOf(i)
    }
  }
}

@Suppress("UNCHECKED_CAST")
fun <T> Collection<*>.collectionToArray(array: Array<T>): Array<T?> {
  var result = array as Array<T?>
  val size = size
  if (size == 0) {
    if (result.isNotEmpty()) {
      // A null after the last element marks the end when the caller's array is returned.
      result[0] = null
    }
    return result
  }

  val iterator = iterator()
  // Some collections may change their size on iteration
  // Thus we can't fully trust `size` but have to deal with dynamically resizing arrays
  if (!iterator.hasNext()) {
    if (result.isNotEmpty()) {
      result[0] = null
    }
    return result
  }

  // Reuse the caller's array when it fits; otherwise allocate one with the same component type.
  result = if (size <= result.size) result else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<T?>
  var i = 0
  while (true) {
    result[i++] = iterator.next() as T?
    if (i >= result.size) {
      if (!iterator.hasNext()) return result
      // grow array by 50%
      var newSize = (i * 3 + 1) ushr 1
      if (newSize <= i) {
        if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
        newSize = Int.MAX_VALUE - 2
      }
      result = result.copyOf(newSize)
    } else if (!iterator.hasNext()) {
      // A newly allocated or grown array is trimmed. The caller's own array is kept and
      // null-terminated.
      if (result !== array) return result.copyOf(i)
      result[i] = null // null-terminate
      return result
    }
  }
}
