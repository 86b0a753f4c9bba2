/*
 * Builds a debug overlay that shows one of four tab views at a time, fed from the logs,
 * performance, network and storage data of a DebugEntity. A horizontal RecyclerView lists the
 * DebugTab values, and tapping one calls showTab. showTab swaps the matching view into the content
 * frame and rebinds the clear, top and bottom buttons to it. The close button only calls the
 * supplied dismissListener, so removing the panel is left to the caller.
 */
package app.debug

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.ScreenUtils
import app.debugkit.R
import debugmodel.DebugEntity

class DebugPanel(context: Context, debugEntity: DebugEntity, dismissListener: () -> Unit) :
    RelativeLayout(context) {

    /**
     * Tab view now in the content frame. It is set by showTab, which init calls before any toolbar
     * button can be tapped.
     */
    private lateinit var curLayout: DebugTabView

    private val logLayout: LogTabView

    private val performanceLayout: PerformanceTabView

    private  val networkLayout:NetworkTabView

    private val storageLayout:StorageTabView


    init {
        inflate(context, R.layout.layout_debug_panel, this)

        // Each tab view is built once and reused, so switching tabs keeps its contents rather than
        // rebuilding them from the entity.
        logLayout = LogTabView(context, debugEntity.logs)
        performanceLayout = PerformanceTabView(context, debugEntity.performance)
        networkLayout = NetworkTabView(context, debugEntity.networks)
        storageLayout = StorageTabView(context ,debugEntity.storages)

        val tabs = DebugTab.values()
        val tabView = findViewById<RecyclerView>(R.id.rv_debug_tabs)
        val layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }
        tabView.layoutManager = layoutManager
        tabView.adapter = TabAdapter(tabs).apply {
            setListener {
                showTab(it)
            }
        }

        // Must come after the four tab views are assigned, because showTab reads them and sets
        // curLayout.
        showTab(DebugTab.LOG)

        val closeView = findViewById<TextView>(R.id.tv_debug_close)
        closeView.setOnClickListener {
            dismissListener()
        }
    }

    private fun showTab(item: DebugTab) {
        val tabLayout = findViewById<FrameLayout>(R.id.fl_debug_content)
        // Clearing first keeps one tab view in the frame. Without it, showing the same tab twice
        // would add a view that already has a parent, which addView rejects.
        tabLayout.removeAllViews()

        curLayout = when (item) {
            DebugTab.LOG -> logLayout
            DebugTab.PERFORMANCE -> performanceLayout
            DebugTab.NETWORK -> networkLayout
            DebugTab.STORAGE -> storageLayout
        }
        // The tab view fills the frame.
        tabLayout.addView(curLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The three toolbar listeners are replaced on every switch and call through curLayout, so
        // they act on the tab just shown.
        findViewById<TextView>(R.id.tv_debug_clear).setOnClickListener {
            curLayout.clear()
        }
        findViewById<TextView>(R.id.tv_debug_top).setOnClickListener {
            curLayout.scrollToTop()
        }
        findViewById<TextView>(R.id.tv_debug_bottom).setOnClickListener {
            curLayout.scrollToBottom()
        }
    }

    /**
     * Declaration order is the order of the tab strip, since init passes values() to the adapter;
     * text is each tab's label.
     */
    enum class DebugTab(val text: String) {
        LOG("日志"),
        PERFORMANCE("性能"),
        NETWORK("网络"),
        STORAGE("存储");
    }

    inner class TabAdapter(private val list: Array<DebugTab>) :
        RecyclerView.Adapter<TabAdapter.TabViewHolder>() {

        /**
         * Must be set through setListener before any tab is clicked; init does this as soon as it
         * creates the adapter.
         */
        private lateinit var listener: (DebugTab) -> Unit

        fun setListener(listener: (DebugTab) -> Unit) {
            this.listener = listener
        }

        inner class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView as TextView
        }

        override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
            val bean = list[position]
            holder.titleView.text = bean.text

            holder.titleView.setOnClickListener {
                listener(bean)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
            val layout = LayoutInflater.from(context).inflate(R.layout.item_debug_panel_tab, parent, false)
            // tabs share the screen width equally
            val layoutParam = ViewGroup.LayoutParams(ScreenUtils.getScreenWidthPx(context) / itemCount, ViewGroup.LayoutParams.MATCH_PARENT)
            layout.layoutParams = layoutParam
            return TabViewHolder(layout)
        }

        override fun getItemCount(): Int {
            return list.size
        }

    }

}
