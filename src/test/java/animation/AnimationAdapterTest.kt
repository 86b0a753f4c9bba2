/*
 * Checks two adapters that wrap a RecyclerView adapter and animate rows when they are bound. A
 * fixed three-row adapter is shown in a list measured 200 by 1000, so every row fits and binds on
 * the first layout. The test then changes row 0, lays the list out again and reads the row's alpha
 * or translationY.
 */
package animation

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnimationAdapterTest {

    /**
     * Three rows, each a plain View 100 pixels high, so their count and their height are known in
     * advance.
     */
    private class Rows : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(View(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100)
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

        override fun getItemCount() = 3
    }

    private fun show(adapter: AnimationAdapter): RecyclerView {
        val context = RuntimeEnvironment.getApplication()
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        // With no item animator, a changed row rebinds in place, so only the wrapping adapter
        // moves alpha or translation.
        list.itemAnimator = null
        list.adapter = adapter
        layOut(list)
        return list
    }

    private fun layOut(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 200, 1000)
    }

    @Test
    fun newRowsFadeInAndRowsShownBeforeAreNotAnimatedAgain() {
        val adapter = AlphaAdapter(Rows())
        val list = show(adapter)
        assertEquals(3, list.childCount)
        (0 until 3).forEach { assertEquals(0f, list.getChildAt(it).alpha) }

        // Row 0 has already been shown, so its rebind leaves it fully visible at alpha 1, while
        // untouched row 1 stays at 0.
        adapter.notifyItemChanged(0)
        layOut(list)
        assertEquals(1f, list.getChildAt(0).alpha)
        assertEquals(0f, list.getChildAt(1).alpha)
    }

    @Test
    fun rowsSlideUpFromTheirOwnHeightEachTimeWhenAllBindsAnimate() {
        val adapter = SlideInAdapter(Rows()).apply { onlyAnimateNew = false }
        val list = show(adapter)
        // With onlyAnimateNew off, the rebind animates again and starts the slide at the row's own
        // height, the 100 pixels set in Rows.
        adapter.notifyItemChanged(0)
        layOut(list)
        assertEquals(100f, list.getChildAt(0).translationY)
    }
}
