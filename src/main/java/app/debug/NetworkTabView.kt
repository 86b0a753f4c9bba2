/*
 * Lists captured network requests, with a label row at the top filling the URL, method, status and
 * time columns. Tapping any other row opens a detail screen for that request. The constructor may
 * insert that label row into the caller's list, and clear() leaves the list holding only a fresh
 * label row. So the list the adapter reads is shared and mutated in place. The tap handler treats
 * position 0 as the label row.
 */
package app.debug

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixmeto.debug.DebugNetworkDetailActivity
import debugpanel.R
import debugmodel.DebugEntity.NetworkInfo as NetworkEntity

internal class NetworkTabView : DebugTabView {
    private val recycler: RecyclerView
    private var adapter: NetworkAdapter
    /**
     * Caller-owned list, also read directly by the adapter, so changes made here are what the rows
     * show after a notify.
     */
    private val networks: MutableList<NetworkEntity>

    constructor(mContext: Context, networks: MutableList<NetworkEntity>) : super(mContext) {
        this.networks = networks
        recycler = RecyclerView(context)
        addView(recycler, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // A header row has an empty name; add one unless the list already ends with it
        val lastEntity = networks.lastOrNull()
        // An empty list gives a null last entity, which fails the true check, so a header is
        // inserted and the list becomes a single label row.
        if (lastEntity?.name?.isEmpty() != true) {
            networks.add(0, getHeaderEntity())
        }
        adapter = NetworkAdapter(networks)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter
    }

    /**
     * Builds the label row; its text sits in the same fields the adapter binds for real requests.
     */
    private fun getHeaderEntity(): NetworkEntity {
        return NetworkEntity("", "Name", "Method", "", "Statue", "", "", "", "Time", "", "")
    }

    override fun scrollToBottom() {
        recycler.scrollToPosition(adapter.itemCount - 1)
    }

    override fun clear() {
        networks.clear()
        // Re-adding the label row keeps position 0 a header, which the tap handler relies on.
        networks.add(getHeaderEntity())
        adapter.notifyDataSetChanged()
    }

    override fun scrollToTop() {
        recycler.scrollToPosition(0)
    }

    private inner class NetworkAdapter(private val networks: List<NetworkEntity>) :
        RecyclerView.Adapter<NetworkAdapter.NetworkViewHolder>() {

        fun openNetworkDetail(index: Int, tab: NetworkTabView, item: NetworkEntity, v: View?) {
            // Taps on the header at index 0 are ignored; navigate may return null, in which case
            // nothing is started.
            if (index == 0) return
            DebugNetworkDetailActivity.navigate(tab.context, item)
                ?.execute()
        }

        override fun onBindViewHolder(holder: NetworkViewHolder, position: Int) {
            val item = networks[position]
            holder.urlView.text = item.url
            holder.methodView.text = item.method
            holder.statusView.text = item.status
            holder.timeView.text = item.time
            holder.itemView.setOnClickListener { v: View? ->
                openNetworkDetail(
                    position,
                    this@NetworkTabView,
                    item,
                    v
                )
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): NetworkViewHolder {
            val itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_network_work_item, parent, false)
            return NetworkViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return networks.size
        }

        inner class NetworkViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val urlView: TextView = itemView.findViewById(R.id.tv_network_url)
            val methodView: TextView = itemView.findViewById(R.id.tv_network_method)
            val statusView: TextView = itemView.findViewById(R.id.tv_network_status)
            val timeView: TextView = itemView.findViewById(R.id.tv_network_time)

        }
    }
}
