/*
 * Shows a performance snapshot as one row per line of its text form, and each tap copies that line
 * to the clipboard. The rows are computed once in init and never refreshed. So the scroll methods
 * do nothing, and clear() only shows a toast instead of removing data.
 */
package app.debug

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.ClipboardUtils
import app.common.ToastHelper
import debugpanel.R
import debugmodel.DebugEntity.PerformanceEntity

internal class PerformanceTabView(mContext: Context, performance: PerformanceEntity) :
    DebugTabView(mContext) {

    init {
        val recycler = RecyclerView(context)
        addView(recycler, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Strip the prefix, all spaces and the first line break, then show one line per row
        val performanceList = performance.toString()
            .replace("Performance => ", "")
            .replace(" ", "")
            .replaceFirst("\n", "")
            .split("\n")
        // For instance, "Performance => ", a line break, "fps: 60", a line break and "mem: 12 MB"
        // become rows "fps:60" and "mem:12MB". Spaces inside values are removed too, and an empty
        // string yields a single empty row.
        val adapter = PerformanceAdapter(performanceList)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter
    }

    override fun scrollToBottom() {
    }

    override fun clear() {
        // Data comes from a snapshot taken at construction, so there is nothing this view can
        // empty; the user gets a toast instead.
        ToastHelper.showToast(context, "无法清除数据")
    }

    override fun scrollToTop() {

    }

    private inner class PerformanceAdapter(var items: List<String>) :
        RecyclerView.Adapter<PerformanceAdapter.PerformanceViewHolder>() {

        fun copyLog(tab: PerformanceTabView, log: String, v: View?) {
            ClipboardUtils.copyToClipboard(tab.context, log)
        }

        override fun onBindViewHolder(holder: PerformanceViewHolder, position: Int) {
            val item = items[position]
            holder.textView.text = item
            // Every row uses the same fixed text color, the same value as LogLevel.INFO.
            holder.textView.setTextColor(Color.parseColor("#6467f0"))
            holder.itemView.setOnClickListener { v: View? ->
                copyLog(
                    this@PerformanceTabView,
                    item,
                    v
                )
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): PerformanceViewHolder {
            val itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_perf_log_item, parent, false)
            return PerformanceViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class PerformanceViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.tv_log)
        }
    }
}
