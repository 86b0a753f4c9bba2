/*
 * Checks that ListUtils.toList gives a fixed-size list backed by the array: a set shows in the
 * array and add throws.
 */
package app.util2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ListUtilsTest {

    @Test
    fun listWritesThroughToTheArrayAndKeepsItsSize() {
        val array = arrayOf("a", "b")
        val list = ListUtils.toList(array)
        list[0] = "c"
        assertEquals("c", array[0])
        assertThrows(UnsupportedOperationException::class.java) { list.add("d") }
    }
}
