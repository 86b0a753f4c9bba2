/*
 * Shows log entries as a scrolling list. Each row renders the entry content as JSON, colors its
 * text by level and tints its background for warnings and errors. The view and its inner adapter
 * read the same mutable list passed in by the caller, so clear() empties that caller-owned list
 * and then tells the adapter to redraw every row. A copy button on each row puts the raw content
 * string on the clipboard.
 */
package app.debug

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.ClipboardUtils
import com.ixmeto.debug.jsonview.JsonRecyclerView
import debugpanel.R
import debugmodel.DebugEntity.LogEntry

@SuppressLint("ViewConstructor")
internal class LogTabView(
    mContext: Context,
    private val logs: MutableList<LogEntry>
) : DebugTabView(mContext) {

    private val recycler: RecyclerView = RecyclerView(context)
    private val adapter: LogAdapter

    init {

        adapter = LogAdapter(logs)
        addView(recycler, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        (LinearLayoutManager(context).also { it.stackFromEnd = true;recycler.layoutManager = it }).also {
            recycler.adapter = adapter
        }
    }

    override fun scrollToBottom() {
        recycler.scrollToPosition(adapter.itemCount - 1)
    }

    override fun clear() {
        // This clears the caller's list itself, not a copy; the full notify is needed because no
        // per-item change events are sent.
        logs.clear()
        adapter.notifyDataSetChanged()
    }

    override fun scrollToTop() {
        recycler.scrollToPosition(0)
    }

    private inner class LogAdapter(private val logs: List<LogEntry>) :
        RecyclerView.Adapter<LogAdapter.LogViewHolder>() {

        fun copyLog(tab: LogTabView, log: LogEntry, v: View?) {
            ClipboardUtils.copyToClipboard(tab.context, log.content)
        }

        override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
            val log = logs[position]
            holder.copyButton.setOnClickListener { v: View? ->
                copyLog(
                    this@LogTabView,
                    log,
                    v
                )
            }
            holder.jsonView.loadJson(log.content, true)
            // Unknown or differently cased levels fall back to LOG; for example "Warn" does not
            // match "warn" and gets LOG colors.
            val logLevel = when (log.level) {
                "log" -> LogLevel.LOG
                "info" -> LogLevel.INFO
                "warn" -> LogLevel.WARN
                "debug" -> LogLevel.DEBUG
                "error" -> LogLevel.ERROR
                else -> LogLevel.LOG
            }
            val textColor = logLevel.color
            // Every row gets a background, including white for normal levels, so a recycled holder
            // that last showed an error row does not keep its tint.
            val logBackground = when (log.level) {
                "warn" -> LogBackground.WARN
                "error" -> LogBackground.ERROR
                else -> LogBackground.NORMAL
            }
            val backgroundColor = logBackground.color
            holder.jsonView.setTextColor(textColor)
            holder.itemView.setBackgroundColor(backgroundColor)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): LogViewHolder {
            val itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_log_tail_item, parent, false)
            return LogViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return logs.size
        }

        inner class LogViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val jsonView: JsonRecyclerView = itemView.findViewById(R.id.rv_json)
            val copyButton: ImageView = itemView.findViewById(R.id.iv_copy)
        }
    }
}
