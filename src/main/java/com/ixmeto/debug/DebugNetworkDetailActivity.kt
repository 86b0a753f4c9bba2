/*
 * Shows one recorded network call as a scrolling list. navigate serializes a
 * DebugEntity.NetworkInfo to JSON and passes it as the "key_network_info" extra, and initData
 * parses it back and flattens it into DetailItem rows: a General block of four labeled fields,
 * then one title row and one content row for each header, payload and response section.
 * DetailAdapter maps each row's ItemType value to a layout and view holder. It also picks a
 * background and padding from the row's BackgroundPosition, so rows in the same group look like
 * one card. Label rows show JSON content as a tree and other text as plain text, and each row has
 * a copy button.
 */
package com.ixmeto.debug

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import app.common.ClipboardUtils
import app.common.JsonUtils
import app.common.Logger2
import debugmodel.DebugEntity
import task.LoadTask
import launcher.WebData
import launcher.ActivityLauncher as WebDataLoader
import appconfig.AppConfig
import databinding.ActivityDebugNetworkDetailBinding
import com.ixmeto.debug.jsonview.JsonRecyclerView
import com.google.gson.reflect.TypeToken

class DebugNetworkDetailActivity : BaseActivity() {

    /**
     * Inflated on first access, so getLayoutView, the toolbar setup in onCreate and the list in
     * initData all share this one binding instance.
     */
    private val binding by lazy { ActivityDebugNetworkDetailBinding.inflate(layoutInflater) }

    override fun getLayoutView(): View {
        return binding.root
    }

    override fun initView() {

    }

    override fun initData() {
        // The extra holds the JSON that navigate writes under the same key, so the key string must
        // stay identical in both places.
        val json = intent.getStringExtra("key_network_info") ?: ""
        // The anonymous TypeToken subclass keeps the generic NetworkInfo type at runtime, so the
        // JSON parser knows the target class.
        val type = object : TypeToken<DebugEntity.NetworkInfo>() {}.getType()
        val info = JsonUtils.fromJson<DebugEntity.NetworkInfo>(json, type)
        Logger2.debug(Logger2.getClassName(this) + " initData info:" + info)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        // The order of the addAll calls fixes the display order. General adds 5 items and each of
        // the four sections adds 2, so the list holds 5 + 4 * 2 = 13 rows.
        val items = ArrayList<DetailItem>()
        items.addAll(buildGeneralItems(info))
        items.addAll(buildSection("Request Header", info.requestHeader))
        items.addAll(buildSection("Request Payload", info.requestPayload))
        items.addAll(buildSection("Response Header", info.responseHeader))
        items.addAll(buildSection("Response", info.response))
        val adapter = DetailAdapter(items)
        binding.recyclerView.adapter = adapter
    }

    override fun initListener() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The refresh button is hidden because the content comes only from the intent extra, and
        // back simply finishes the activity.
        binding.toolbar.setToolbarColor(AppConfig.toolbarColor)
        binding.toolbar.setRefreshButtonVisibility(View.GONE)
        binding.toolbar.setTitle("接口详情")
        binding.toolbar.setOnClickBackListener {
            finish()
        }
    }

    /**
     * The positions TOP, CENTER, CENTER, BOTTOM make the four rows look like one card: only the
     * first row gets the top-edge background and the last gets the bottom-edge one.
     */
    private fun buildGeneralItems(info: DebugEntity.NetworkInfo): ArrayList<DetailItem> {
        val items = ArrayList<DetailItem>()
        items.add(TitleBean("General"))
        items.add(LabelBean("URL", info.url, BackgroundPosition.TOP))
        items.add(LabelBean("Method", info.method, BackgroundPosition.CENTER))
        items.add(LabelBean("Status", info.status, BackgroundPosition.CENTER))
        items.add(LabelBean("StartTime", info.startTime, BackgroundPosition.BOTTOM))
        return items
    }

    /**
     * 构建数据块
     */
    private fun buildSection(title: String, content: String): ArrayList<DetailItem> {
        // The content row is the only row under its title, so it uses ALL and gets the single-card
        // background with padding 45 on both top and bottom.
        val items = ArrayList<DetailItem>()
        val labelItem = LabelBean("Content", content, BackgroundPosition.ALL)
        items.add(TitleBean(title))
        items.add(labelItem)
        return items
    }

    /**
     * Where a label row sits in its group. onBindViewHolder reads this to choose the drawable and
     * padding.
     */
    private enum class BackgroundPosition {
        TOP, CENTER, BOTTOM, ALL
    }

    /**
     * value is returned as the RecyclerView view type and compared in onCreateViewHolder, so the
     * two values must stay distinct.
     */
    private enum class ItemType(val value: Int) {
        TITLE(0), LABEL(1)
    }

    private inner class LabelBean(val label: String, val content: String, val bgType: BackgroundPosition) :
        DetailItem {
        override fun type(): ItemType {
            return ItemType.LABEL
        }
    }

    private inner class TitleBean(val title: String) : DetailItem {
        override fun type(): ItemType {
            return ItemType.TITLE
        }
    }

    /**
     * onBindViewHolder casts rows according to their holder type, so each class's type() must
     * return the ItemType that matches its own class, or the cast fails.
     */
    private interface DetailItem {
        fun type(): ItemType
    }

    private inner class DetailAdapter(private val list: ArrayList<DetailItem>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon = itemView.findViewById<AppCompatImageView>(R.id.iv_mini_program_info_icon)
            val titleView = itemView.findViewById<AppCompatTextView>(R.id.tv_mini_program_info_title)
            val container = itemView.findViewById<LinearLayout>(R.id.mini_program_info_container)

            init {
                // Title rows have no icon, so it is hidden once when the holder is created rather
                // than on every bind.
                icon.visibility = View.GONE
            }
        }

        private inner class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val labelView = itemView.findViewById<AppCompatTextView>(R.id.tv_mini_program_info_label)
            val contentView = itemView.findViewById<AppCompatTextView>(R.id.mini_program_info_content)
            val jsonView = itemView.findViewById<JsonRecyclerView>(R.id.mini_program_info_content_json)
            val jsonScroll = itemView.findViewById<HorizontalScrollView>(R.id.mini_program_info_content_json_container)
            val labelContainer = itemView.findViewById<LinearLayoutCompat>(R.id.mini_program_info_label_container)
            val copyButton = itemView.findViewById<ImageView>(R.id.iv_mini_program_info_copy)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun getItemViewType(position: Int): Int {
            val item = list[position]
            return item.type().value
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TitleViewHolder) {
                val item = list[position] as TitleBean
                holder.titleView.text = item.title
                // Empties the container and puts back only the title view, so anything else the
                // layout placed in the container is dropped on every bind.
                holder.container.removeAllViews()
                holder.container.addView(holder.titleView)
            } else if (holder is LabelViewHolder) {
                val labelBean = list[position] as LabelBean
                holder.labelView.text = labelBean.label
                // JsonUtils.run brings the isJson extension into scope. Both visibilities are set
                // on every bind because a recycled holder may last have shown the other kind of
                // content.
                if (JsonUtils.run { labelBean.content.isJson() }) {
                    holder.contentView.visibility = View.GONE
                    holder.jsonScroll.visibility = View.VISIBLE
                    holder.jsonView.loadJson(labelBean.content, false)
                } else {
                    holder.contentView.visibility = View.VISIBLE
                    holder.jsonScroll.visibility = View.GONE
                    holder.contentView.text = labelBean.content
                }
                // The listener is replaced on each bind, so the button copies this row's raw
                // content string, not the rendered JSON tree.
                holder.copyButton.setOnClickListener {
                    copyToClipboard(labelBean.content)
                }
                // Padding is in raw pixels. TOP uses 45 above and 15 below, CENTER uses 15 on both
                // sides, and BOTTOM uses 15 above and 45 below. In the General card that gives 45
                // at the outer edges and 15 + 15 = 30 between adjacent rows, while ALL uses 45 on
                // both sides.
                when (labelBean.bgType) {
                    BackgroundPosition.ALL -> {
                        holder.labelContainer.setBackgroundResource(R.drawable.bg_network_all)
                        holder.labelContainer.setPadding(30, 45, 30, 45)
                    }

                    BackgroundPosition.TOP -> {
                        holder.labelContainer.setBackgroundResource(R.drawable.bg_network_top)
                        holder.labelContainer.setPadding(30, 45, 30, 15)
                    }

                    BackgroundPosition.CENTER -> {
                        holder.labelContainer.setBackgroundResource(R.drawable.bg_network_center)
                        holder.labelContainer.setPadding(30, 15, 30, 15)
                    }

                    BackgroundPosition.BOTTOM -> {
                        holder.labelContainer.setBackgroundResource(R.drawable.bg_network_bottom)
                        holder.labelContainer.setPadding(30, 15, 30, 45)
                    }

                }
            }
        }

        /**
         * getItemViewType only produces the TITLE and LABEL values. Any other view type falls back
         * to the title layout instead of failing.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View
            if (viewType == ItemType.TITLE.value) {
                view = LayoutInflater.from(this@DebugNetworkDetailActivity).inflate(
                    R.layout.debug_network_title_item,
                    parent,
                    false
                )
                return TitleViewHolder(view)
            } else if (viewType == ItemType.LABEL.value) {
                view = LayoutInflater.from(this@DebugNetworkDetailActivity).inflate(
                    R.layout.debug_network_label_item,
                    parent,
                    false
                )
                return LabelViewHolder(view)
            }
            view = LayoutInflater.from(this@DebugNetworkDetailActivity).inflate(
                R.layout.debug_network_title_item,
                parent,
                false
            )
            return TitleViewHolder(view)
        }
    }

    fun copyToClipboard(content: String) {
        ClipboardUtils.copyToClipboard(applicationContext, content)
    }

    override fun useFixedStatusBarColor(): Boolean {
        return false
    }

    companion object {
        /**
         * Returns null when the context is not an Activity. For an Activity, it returns whatever
         * WebDataLoader.startForResult gives back, using request code 999.
         */
        fun navigate(context: Context, network: DebugEntity.NetworkInfo): LoadTask<WebData>? {
            Logger2.verbose("DebugNetworkDetailActivity network detail:" + network)
            val intent = Intent(context, DebugNetworkDetailActivity::class.java)
            val json = JsonUtils.toJson(network)
            intent.putExtra("key_network_info", json)

            if (context !is Activity) {
                Logger2.verbose("DebugNetworkDetailActivity navigate context !is Activity")
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // context that is not an Activity, such as the application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return null
            }

            return WebDataLoader(context).startForResult(intent, 999)
        }
    }
}
