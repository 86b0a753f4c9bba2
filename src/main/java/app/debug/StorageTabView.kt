/*
 * Shows key/value storage entries grouped into cookie, localStorage and session tabs. A tab bar
 * sits above a list whose first row is a Key/Value label. Selecting a tab filters the caller's
 * list by each entry's tab field and swaps a new list into the adapter. The cookie list is built
 * up front, since TabBarView adds its listener only after its tabs and no callback fills the
 * initial tab. Tapping a row copies its value, and clear() only shows a toast.
 */
package app.debug

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.ClipboardUtils
import app.common.ToastHelper
import debugpanel.R
import debugmodel.DebugEntity.StorageEntity

internal class StorageTabView : DebugTabView {
    private val storages: MutableList<StorageEntity>
    private val recycler: RecyclerView
    private val adapter: StorageAdapter

    constructor(mContext: Context, storages: MutableList<StorageEntity>) : super(mContext) {
        this.storages = storages
        recycler = RecyclerView(context)
        // Starts with an empty list and receives real rows through setItems, which replaces the
        // list and redraws all rows.
        adapter = StorageAdapter(ArrayList())
        // Vertical orientation stacks the tab bar, added first, above the list, added second.
        orientation = VERTICAL
        val tabCookies = arrayListOf(getHeaderEntity())
        tabCookies.addAll(storages
            .filter { e: StorageEntity ->
                e.tab == "cookie"
            })
        adapter.setItems(tabCookies)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter

        // tab layout
        val tabList: MutableList<String> = arrayListOf("cookie", "localStorage", "session")
        // Filtering reads this.storages at selection time, so entries added to the shared list
        // later appear the next time a different tab is selected. Reselecting the current tab does
        // nothing, because TabBarView ignores reselection.
        val tabView = TabBarView(context, tabList) { tab: String ->
            // update storage list
            val items = this.storages
                .filter { e: StorageEntity ->
                    e.tab == tab
                }.toMutableList()
            // The header takes the selected tab's name. Tab names must equal entity tab values
            // exactly, so an entry tagged "Cookie" never shows.
            items.add(0, StorageEntity(tab, "Key", "Value"))

            // update adapter
            adapter.setItems(items)
        }
        addView(tabView)
        addView(recycler)
    }

    private fun getHeaderEntity(): StorageEntity {
        return StorageEntity("cookie", "Key", "Value")
    }

    override fun scrollToBottom() {
        recycler.scrollToPosition(adapter.itemCount - 1)
    }

    override fun clear() {
        ToastHelper.showToast(context, "无法清除数据")
    }

    override fun scrollToTop() {
        recycler.scrollToPosition(0)
    }

    private inner class StorageAdapter(items: List<StorageEntity>) :
        RecyclerView.Adapter<StorageAdapter.StorageViewHolder>() {
        private var items: List<StorageEntity>

        fun setItems(items: MutableList<StorageEntity>) {
            this.items = items
            this.notifyDataSetChanged()
        }

        fun copyItemValue(tab: StorageTabView, item: StorageEntity, v: View?) {
            ClipboardUtils.copyToClipboard(tab.context, item.value)
        }

        init {
            this.items = items
        }

        override fun onBindViewHolder(holder: StorageViewHolder, position: Int) {
            val item = items[position]
            holder.keyView.text = item.key
            holder.valueView.text = item.value
            holder.itemView.setOnClickListener { v: View? ->
                copyItemValue(
                    this@StorageTabView,
                    item,
                    v
                )
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): StorageViewHolder {
            val itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_storage_kv_item, parent, false)
            return StorageViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class StorageViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val keyView: TextView = itemView.findViewById(R.id.tv_key)
            val valueView: TextView = itemView.findViewById(R.id.tv_value)
        }
    }
}
