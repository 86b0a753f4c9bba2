/*
 * Shows log entries in a RecyclerView, taken either from Logger2's own entries or from system logs
 * read through Logger2. Typing in the text field refilters whichever source the switch selects and
 * jumps to the last entry. Toggling the switch clears the text and reloads the other source in
 * full. LogAdapter holds the displayed list, which is replaced as a whole on each change; it trims
 * long messages and colors rows by level. open starts the screen for a result from an Activity, or
 * as a new task from any other Context.
 */
package com.ixmeto.library.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import app.common.ClipboardUtils
import app.common.LogEntry
import app.common.LogLevel
import app.common.Logger2
import webinit.R
import binding.EditorBinding
import launcher.ActivityLauncher
import launcher.WebData
import task.LoadTask
import appconfig.AppConfig

open class LogActivity : BaseActivity() {

    /**
     * Inflated on first access and then reused by every later reference.
     */
    private val binding by lazy { EditorBinding.inflate(layoutInflater) }
    override fun getLayoutView(): View {
        return binding.root
    }

    override fun initView() {
        binding.recyclerView
    }

    override fun initListener() {

    }

    override fun initData() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.toolbar.setToolbarColor(AppConfig.toolbarColor)
        binding.toolbar.setRefreshButtonVisibility(View.GONE)
        binding.toolbar.setTitle("原生日志")
        binding.toolbar.setOnClickBackListener { finish() }
        val adapter = LogAdapter(Logger2.getLogs())
        val layout = LinearLayoutManager(this)
        // Anchors items to the bottom, so the last entries fill the screen first.
        layout.stackFromEnd = true
        binding.recyclerView.setLayoutManager(layout)
        binding.recyclerView.setAdapter(adapter)
        binding.etLog.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Reads the switch on every edit, so the filter applies to whichever source is
                // selected at that moment.
                val filter = if (binding.switchView.isChecked()) {
                    Logger2.readSystemLogs(s.toString())
                } else {
                    Logger2.getLogs(s.toString())
                }
                adapter.setItems(filter)
                // Jumps to the last entry of the list that was just set.
                layout.scrollToPositionWithOffset(adapter.itemCount - 1, Integer.MIN_VALUE);
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
            // Set before the listener below is attached, so this call does not reload the list.
            binding.switchView.setChecked(false);
        binding.switchView.setOnCheckedChangeListener{ buttonView, isChecked ->
            binding.etLog.setText("");
            // Clearing the text above has already run afterTextChanged with an empty filter; this
            // line loads the full list of the newly chosen source.
            val systemLogs = if (isChecked) Logger2.readSystemLogs() else Logger2.getLogs();
            // itemCount here still reflects the list that afterTextChanged set during setText.
            layout.scrollToPositionWithOffset(adapter.itemCount - 1, Integer.MIN_VALUE);
            adapter.setItems(systemLogs);
        }
        // Jumps to the top of the list.
        binding.backButton.setOnClickListener { binding.recyclerView.scrollToPosition(0) }
        // Stops any running scroll and jumps to the last entry; no entries are removed.
        binding.clearButton.setOnClickListener {
            binding.recyclerView.stopScroll()
            layout.scrollToPositionWithOffset(adapter.itemCount - 1, Integer.MIN_VALUE)
        }
    }

    private inner class LogAdapter(private var items: List<LogEntry>) :
        RecyclerView.Adapter<LogAdapter.LogViewHolder>() {

        /**
         * Swaps in the whole new list and redraws every row, since no diff against the old list is
         * computed.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun setItems(items: List<LogEntry>) {
            this.items = items
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: LogAdapter.LogViewHolder, i: Int) {
            val logEntry = items[i]
            // Messages over 500 characters are cut to their first 500 plus ten dots; for example,
            // a 620-character message shows its first 500 characters followed by "..........".
            if (logEntry.message.length > 500) {
                holder.logText.text =
                    logEntry.time + ":" + logEntry.message.substring(0, 500) + ".........."
            } else {
                holder.logText.text = logEntry.time + ":" + logEntry.message
            }
            // Used as an expression without an else branch, so these four cases must cover every
            // LogLevel value.
            val colorRes = when (logEntry.level) {
                LogLevel.D -> Color.parseColor("#343B54")
                LogLevel.I -> Color.parseColor("#00007F")
                LogLevel.W -> Color.parseColor("#C7AB1A")
                LogLevel.E -> Color.parseColor("#7F0000")
            }
            holder.logText.setTextColor(colorRes)
            holder.itemRoot.setOnClickListener {
                // Copies the full message, not the truncated text shown in the row.
                ClipboardUtils.copyToClipboard(applicationContext, logEntry.message)
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): LogViewHolder {
            // Passes the parent for layout params with attachToRoot false, since the RecyclerView
            // attaches rows itself.
            val view = LayoutInflater.from(this@LogActivity)
                .inflate(R.layout.item_log_item, viewGroup, false)
            return LogViewHolder(view)
        }

        override fun getItemCount() = items.size

        inner class LogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val itemRoot = itemView;
            val logText: TextView = itemView.findViewById(R.id.tv_log)
        }
    }

    override fun useFixedStatusBarColor(): Boolean = false

    companion object {
        /**
         * From an Activity, starts for a result with request code 999 and returns the launcher's
         * task; from any other Context, returns null.
         */
        fun open(context: Context): LoadTask<WebData>? {
            val intent = Intent(context, LogActivity::class.java)
            return if (context is Activity) {
                ActivityLauncher(context).startForResult(intent, 999)
            } else {
                Logger2.warn("LogActivity navigate context !is Activity")
                // A non-Activity Context can start an activity only with this flag set.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                null;
            }
        }
    }
}
