/*
 * A RecyclerView that shows a JSON string through JsonViewerAdapter, laid out by a vertical
 * LinearLayoutManager set at construction.
 */
package com.ixmeto.debug.jsonview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.JsonViewerAdapter

class JsonRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RecyclerView(context, attrs, defStyle) {
    init {
        layoutManager = LinearLayoutManager(context)
    }

    /**
     * Casts the current adapter, so loadJson must have run first; otherwise the cast fails.
     */
    fun setTextColor(color: Int) {
        (adapter as JsonViewerAdapter).setTextColor(color)
    }

    fun loadJson(jsonStr: String, inView: Boolean) {
        val jsonAdapter = JsonViewerAdapter(jsonStr, inView)
        adapter = jsonAdapter
    }
}
