package xe

import java.util.NoSuchElementException

/**
 * Walks the array from index 0 to size without copying it.
 */
internal class ArrayIterator<T>(private val array: Array<T>) :
  Iterator<T> {
  private var index = 0

  override fun hasNext(): Boolean {
    return index < array.size
  }

  override fun next(): T {
    try {
      return array[index++]
    } catch (e: ArrayIndexOutOfBoundsException) {
      // step back so the iterator stays at the end
      index--
      throw NoSuchElementException(e.message)
    }
  }
}
