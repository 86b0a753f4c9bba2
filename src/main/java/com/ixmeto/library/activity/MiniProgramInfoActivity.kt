/*
 * Shows the details of one offline module, passed in as a JSON string in an intent extra, as a
 * sectioned list. The companion's open puts that JSON in the extra and starts the screen. initData
 * then decodes it into a ModuleInfo and joins the items from five builders, in a fixed order, into
 * one flat list of ListItem. InfoAdapter turns each item's ItemType code into a layout and holder,
 * and clicking a row copies its text through copyToClipboard. The basic-info header has a
 * switch-version button that opens an online page and observes its result. The manifest rows come
 * from a file on disk, read by readManifestLines and readStreamText.
 */
package com.ixmeto.library.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import com.blankj.utilcode.util.AppUtils
import com.ixmeto.offlinemodule.ModuleInfo
import com.ixmeto.offlinemodule.internal.utilities.listFiles
import com.ixmeto.offlinemodule.internal.utilities.manifestFile
import com.ixmeto.offlinemodule.internal.utilities.offlineLibraryVersion
import app.common.ClipboardUtils
import app.common.JsonUtils
import app.common.Logger2
import app.common.PreferenceStore
import binding.ListBinding
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import mode.OfflineMode
import res.R
import launcher.ActivityLauncher as ResultLauncher
import launcher.WebData
import task.LoadTask
import appconfig.AppConfig

/**
 * Open so a subclass can override readStreamText. The screen setup is split across the
 * BaseActivity hooks getLayoutView, initView, initData and initListener, plus onCreate.
 */
open class MiniProgramInfoActivity : BaseActivity() {

    /**
     * Entry point for other code; the JSON is stored under the same extra key that initData reads
     * back.
     */
    companion object Navigator {

        /**
         * Returns a task for the started screen's result, or null when the context cannot receive
         * results.
         */
        fun open(context: Context, infoJson: String): LoadTask<WebData>? {
            Logger2.debug("MiniProgramInfoActivity infoJson:" + infoJson)
            val intent = Intent(context, MiniProgramInfoActivity::class.java)
            intent.putExtra("key_mini_app_module_info", infoJson)
            // A non-Activity context, such as an application context, cannot start an activity
            // without NEW_TASK, and it cannot get a result either. So this branch starts the
            // screen without a result and returns null.
            if (context !is Activity) {
                Logger2.debug("MiniProgramInfoActivity navigate context !is Activity")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return null
            }
            // With an Activity, the start goes through the launcher with request code 999, and the
            // caller gets back its LoadTask to observe.
            return ResultLauncher(context).startForResult(intent, 999)
        }
    }

    /**
     * Lazy, so getLayoutView, onCreate and initData all use the same inflated binding, created on
     * first access.
     */
    val binding: ListBinding by lazy {
        ListBinding.inflate(layoutInflater)
    }

    override fun getLayoutView(): View {
        return binding.root
    }

    override fun initView() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.toolbar.setToolbarColor(AppConfig.toolbarColor)
        binding.toolbar.setRefreshButtonVisibility(View.GONE)
        binding.toolbar.setTitle("模块详情")
        binding.toolbar.setOnClickBackListener {
            finish()
        }
    }


    /**
     * A missing extra falls back to an empty string before decoding. The order of the addAll calls
     * below is the top-to-bottom order of the sections on screen.
     */
    override fun initData() {
        val infoJson = intent.getStringExtra("key_mini_app_module_info") ?: ""
        val info: ModuleInfo = JsonUtils.fromJson<ModuleInfo>(
            infoJson, ModuleInfoToken().type
        )

        val moduleBeanList: ArrayList<ListItem> = arrayListOf()
        //基础信息
        moduleBeanList.addAll(buildBasicItems(info))
        // 资源
        moduleBeanList.addAll(buildResourceItems(info))
        // 在线
        moduleBeanList.addAll(buildOnlineUrlItems(info))

        // 离线包
        moduleBeanList.addAll(buildZipItems(info))

        // manifest列表
        moduleBeanList.addAll(buildLocalManifestItems(info))

        // A single adapter holds every section; the headers and the rows are just different view
        // types in the same list.
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = InfoAdapter(moduleBeanList)
    }

    /**
     * Builds the title row and one label row per manifest field. The first row is TOP, the last
     * BOTTOM and the rest CENTER, so the backgrounds join into one card. A null mppManifest gives
     * empty strings rather than skipped rows.
     */
    fun buildBasicItems(info: ModuleInfo):ArrayList<ListItem> {
        // 基础信息
        val moduleBeanList: ArrayList<ListItem> = arrayListOf()
        // The header's extra view is inflated once here and kept in the TitleBean; the adapter
        // moves it into whichever title holder binds it.
        val headOprView = LayoutInflater.from(this).inflate(R.layout.mini_program_info_switch_version,null,false).apply {
            findViewById<AppCompatTextView>(R.id.tv_mini_program_info_switch_version).text = "切换版本"
            setOnClickListener {
                onSwitchVersionClick(this@MiniProgramInfoActivity, info, it)
            }
        }
        moduleBeanList.add(TitleBean(R.drawable.ic_mini_program_info_basic, "基础信息", headOprView))
        moduleBeanList.add(LabelBean("ID", info.mppManifest?.moduleId?:"", BgPosition.TOP))
        moduleBeanList.add(LabelBean("MD5", info.mppManifest?.md5?:"",  BgPosition.CENTER))
        moduleBeanList.add(LabelBean("环境名称", info.mppManifest?.env?:"", BgPosition.CENTER))
        moduleBeanList.add(LabelBean("当前版本", info.mppManifest?.version?:"", BgPosition.CENTER))
        moduleBeanList.add(LabelBean("入口地址", info.mppManifest?.entryUrl?:"", BgPosition.CENTER))
        moduleBeanList.add(LabelBean("下载地址", info.mppManifest?.downloadPath?:"", BgPosition.CENTER))
        // A null strategy counts as 0. So null or 0 shows "强更" and any other value, such as 1,
        // shows "静默".
        moduleBeanList.add(LabelBean("更新策略", if ((info.mppManifest?.upgradeStrategy?:0)==0) "强更" else "静默", BgPosition.CENTER))
        moduleBeanList.add(LabelBean("是否内置", if (info.mppManifest?.builtIn==true) "是" else "否", BgPosition.CENTER))
        moduleBeanList.add(LabelBean("更新日志", info.mppManifest?.changelog?:"", BgPosition.CENTER))
        // A fixed text, not read from the module.
        moduleBeanList.add(LabelBean("容器版本", "1.1.0 + 3.5.43", BgPosition.CENTER))
        moduleBeanList.add(LabelBean("离线包插件",
            offlineLibraryVersion(this), BgPosition.BOTTOM))

        return moduleBeanList
    }

    /**
     * One ResBean per map entry, with the key shown as the network side and the value as the local
     * side. A null map leaves only the title row.
     */
    fun buildResourceItems(info: ModuleInfo): ArrayList<ListItem> {
        val moduleBeanList: ArrayList<ListItem> = arrayListOf()
        // The header carries a green bold "● 使用中" marker, built in code rather than inflated.
        moduleBeanList.add(TitleBean(R.drawable.ic_mini_program_info_res, "资源映射", TextView(this).apply {
            text = "● 使用中"
            setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
            setTextColor(Color.parseColor("#05B983"))
        }))
        info.activeResourceMap?.forEach { entry ->
            moduleBeanList.add(ResBean(entry.key, entry.value))
        }
        return moduleBeanList
    }

    /**
     * One IconContentBean per URL in inactiveResourceUrl, under a header with a grey "● 未匹配"
     * marker. A null list yields only the title.
     */
    fun buildOnlineUrlItems(info: ModuleInfo): ArrayList<ListItem> {
        val moduleBeanList: ArrayList<ListItem> = arrayListOf()
        moduleBeanList.add(TitleBean(R.drawable.ic_mini_program_info_online, "在线地址", TextView(this).apply {
            text = "● 未匹配"
            setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
            setTextColor(Color.parseColor("#A29EB6"))
        }))
        info.inactiveResourceUrl?.forEach { entry ->
            moduleBeanList.add(IconContentBean(entry))
        }
        return moduleBeanList
    }

    /**
     * Lists the files reported by listFiles as content rows with TOP, CENTER and BOTTOM
     * backgrounds.
     */
    fun buildZipItems(info: ModuleInfo) : ArrayList<ListItem> {
        val moduleBeanList: ArrayList<ListItem> = arrayListOf()
        moduleBeanList.add(TitleBean(R.drawable.ic_mini_program_info_local, "本地 Zip 资源相对路径"))
        val zipList = info.mppManifest?.listFiles()
        // Index 0 is checked first, so a one-file list gets a single TOP row and no BOTTOM row.
        // With three files the positions are TOP, CENTER, BOTTOM.
        zipList?.forEachIndexed { index, str ->
            if (index == 0) {
                moduleBeanList.add(ContentBean(str, BgPosition.TOP))
            } else if (index == zipList.size - 1) {
                moduleBeanList.add(ContentBean(str, BgPosition.BOTTOM))
            } else {
                moduleBeanList.add(ContentBean(str, BgPosition.CENTER))
            }
        }
        return moduleBeanList
    }

    /**
     * Shows the module's local manifest file line by line, with the same TOP, CENTER and BOTTOM
     * rule as the zip rows.
     */
    fun buildLocalManifestItems(info: ModuleInfo): ArrayList<ListItem> {
        val moduleBeanList: ArrayList<ListItem> = arrayListOf()
        moduleBeanList.add(TitleBean(R.drawable.ic_mini_program_info_local, "本地 mpp.manifest"))
        // readStreamText ends every line with a newline, so the split leaves an empty last
        // element. For "a\nb\n" the rows are "a" TOP, "b" CENTER and "" BOTTOM. An empty file
        // gives one empty TOP row.
        val manifestArray = readManifestLines(info.mppManifest?.manifestFile())
        manifestArray.forEachIndexed { index, str ->
            when (index) {
                0 -> moduleBeanList.add(ContentBean(str, BgPosition.TOP))
                manifestArray.size - 1 -> moduleBeanList.add(ContentBean(str, BgPosition.BOTTOM))
                else -> moduleBeanList.add(ContentBean(str, BgPosition.CENTER))
            }
        }

        return moduleBeanList
    }

    /**
     * Builds the version-switch page URL from a stored base URL and opens it online in the
     * mini-program container.
     */
    private fun onSwitchVersionClick(context: MiniProgramInfoActivity, info: ModuleInfo, view: View) {
        // The stored base URL wins; the literal default applies only when the preference returns
        // null.
        val qtWebUrl = PreferenceStore.getValue("grape_setting", "qt_web_url") ?: "https://settings.example/grape-setting#/"
        // Plain concatenation with no encoding. The base URL must therefore end where "home" can
        // be appended directly, and an empty moduleId leaves the parameter with no value.
        val url = "$qtWebUrl" + "home?appId=" + AppUtils.getAppPackageName() + "&appVersion=" + AppUtils.getAppVersionName() + "&moduleId=" + (info.mppManifest?.moduleId?:"")
        val switchTask = MiniProgramActivity.navigate(
            context,
            url = url,
            offlineMode = OfflineMode.ONLINE,
            cacheEnable = true,
            isForbiddenStorage = true
        )
        // navigate may return null, in which case no callback is registered.
        switchTask?.observe(SwitchVersionCallback(context))

    }


    /**
     * Where a row sits within its card, which decides its background drawable and which side gets
     * the extra padding.
     */
    enum class BgPosition{
        TOP, CENTER, BOTTOM
    }

    /**
     * Common type for every row. type() supplies the view-type code that the adapter switches on.
     */
    interface ListItem {
        fun type(): ItemType
    }

    /**
     * Section header. The optional view is shown after the icon and the title, for example the
     * switch-version button or a status marker.
     */
    inner class TitleBean(
        val iconRes: Int,
        val title: String,
        val view: View? = null
    ): ListItem{
        override fun type(): ItemType {
            return ItemType.TITLE
        }
    }

    /**
     * A key/value row. Tapping the value copies content.
     */
    inner class LabelBean(
        val label: String,
        val content: String,
        val bgType: BgPosition
    ): ListItem{
        override fun type(): ItemType {
            return ItemType.LABEL
        }
    }

    /**
     * One resource mapping. The network and local texts can each be copied separately.
     */
    inner class ResBean(
        val resNet: String,
        val resLocal: String
    ): ListItem{
        override fun type(): ItemType {
            return ItemType.RES
        }
    }

    /**
     * A single line of text with a card position, used for the zip paths and the manifest lines.
     */
    inner class ContentBean(
        val content: String,
        val bgType: BgPosition
    ): ListItem{
        override fun type(): ItemType {
            return ItemType.CONTENT
        }
    }

    /**
     * A URL row whose background alternates by adapter position, not by card position.
     */
    inner class IconContentBean(
        val content: String
    ): ListItem{
        override fun type(): ItemType {
            return ItemType.ICON_CONTENT
        }
    }

    /**
     * The codes must stay distinct. getItemViewType returns them and onCreateViewHolder matches on
     * them.
     */
    enum class ItemType(val code: Int){
        TITLE(0), LABEL(1), RES(2), CONTENT(3), ICON_CONTENT(4)
    }

    /**
     * Binds the mixed ListItem list. Each holder type casts its item to the matching bean, so the
     * view type and the bean class must agree at every position.
     */
    inner class InfoAdapter(
        val list: ArrayList<ListItem>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        override fun getItemCount(): Int {
            return list.size
        }

        override fun getItemViewType(position: Int): Int {
            return list[position].type().code
        }

        /**
         * Each code inflates its own layout. An unknown code falls through to the title layout
         * below.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == ItemType.TITLE.code) {
                val view = LayoutInflater.from(this@MiniProgramInfoActivity)
                    .inflate(R.layout.mini_program_info_title_item, parent, false)
                return TitleViewHolder(view)
            } else if(viewType == ItemType.LABEL.code) {
                val view = LayoutInflater.from(this@MiniProgramInfoActivity)
                    .inflate(R.layout.mini_program_info_label_item, parent, false)
                return LabelViewHolder(view)
            } else if(viewType == ItemType.RES.code) {
                val view = LayoutInflater.from(this@MiniProgramInfoActivity)
                    .inflate(R.layout.mini_program_info_res_item, parent, false)
                return ResViewHolder(view)
            } else if(viewType == ItemType.CONTENT.code){
                val view = LayoutInflater.from(this@MiniProgramInfoActivity)
                    .inflate(R.layout.mini_program_info_content_item, parent, false)
                return ContentViewHolder(view)
            } else if (viewType == ItemType.ICON_CONTENT.code) {
                val view = LayoutInflater.from(this@MiniProgramInfoActivity)
                    .inflate(R.layout.mini_program_info_icon_content_item, parent, false)
                return IconContentViewHolder(view)
            }
            val view = LayoutInflater.from(this@MiniProgramInfoActivity)
                .inflate(R.layout.mini_program_info_title_item, parent, false)
            return TitleViewHolder(view)
        }

        /**
         * Holders are recycled, so every branch resets its text, click listener, background and
         * padding instead of relying on the earlier state.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TitleViewHolder) {
                val titleItem = list[position] as TitleBean
                holder.icon.setImageResource(titleItem.iconRes)
                holder.titleView.text = titleItem.title
                // The container is cleared and rebuilt on every bind, so a recycled holder cannot
                // keep the previous header's extra view.
                holder.container.removeAllViews()
                holder.container.addView(holder.icon)
                holder.container.addView(holder.titleView)
                if (titleItem.view != null) {
                    // The same header view may still sit in another title holder's container, and
                    // a view can have only one parent. It is removed there before being added
                    // here; the cast assumes that parent is such a LinearLayout.
                    if (titleItem.view.parent != null) {
                        (titleItem.view.parent as LinearLayout).removeView(titleItem.view)
                    }
                    holder.container.addView(titleItem.view)
                }
            } else if (holder is LabelViewHolder) {
                val labelBean = list[position] as LabelBean
                holder.labelView.text = labelBean.label
                holder.contentView.text = labelBean.content
                holder.contentView.setOnClickListener {
                    // 拷贝
                    copyLabelContent(this@MiniProgramInfoActivity, labelBean, it)
                }

                // holder.padding is the layout's original top padding, captured when the holder
                // was created. So repeated binds never compound. With an original of 8px, TOP gets
                // 24 top and 8 bottom, CENTER 8 and 8, and BOTTOM 8 top and 24 bottom.
                when(labelBean.bgType) {
                    BgPosition.TOP->{
                        holder.labelContainer.setBackgroundResource(R.drawable.bg_mini_program_info_top)
                        holder.labelContainer.setPadding(holder.labelContainer.paddingLeft,
                            holder.padding*3,
                            holder.labelContainer.paddingRight,
                            holder.padding
                        )
                    }
                    BgPosition.CENTER->{
                        holder.labelContainer.setBackgroundResource(R.drawable.bg_mini_program_info_center)
                        holder.labelContainer.setPadding(holder.labelContainer.paddingLeft, holder.padding, holder.labelContainer.paddingRight, holder.padding)
                    }
                    BgPosition.BOTTOM->{
                        holder.labelContainer.setBackgroundResource(R.drawable.bg_mini_program_info_bottom)
                        holder.labelContainer.setPadding(holder.labelContainer.paddingLeft,
                            holder.padding,
                            holder.labelContainer.paddingRight,
                            holder.padding*3
                        )
                    }
                }
            } else if (holder is ResViewHolder) {
                val resBean = list[position] as ResBean
                holder.netView.text = resBean.resNet
                holder.localView.text = resBean.resLocal
                holder.netView.setOnClickListener {
                    // 拷贝
                    copyResNet(this@MiniProgramInfoActivity, resBean, it)
                }
                holder.localView.setOnClickListener {
                    copyResLocal(this@MiniProgramInfoActivity, resBean, it)
                }
            } else if (holder is ContentViewHolder) {
                val content = list[position] as ContentBean
                holder.contentClickView.text = content.content
                holder.contentClickView.setOnClickListener {
                    copyContentItem(this@MiniProgramInfoActivity, content, it)
                }
                // The same card rule as the label rows, but the background and padding go on the
                // whole item view.
                when(content.bgType) {
                    BgPosition.TOP->{
                        holder.itemView.setBackgroundResource(R.drawable.bg_mini_program_info_top)
                        holder.itemView.setPadding(holder.itemView.paddingLeft,
                            holder.padding*3,
                            holder.itemView.paddingRight,
                            holder.padding
                        )
                    }
                    BgPosition.CENTER->{
                        holder.itemView.setBackgroundResource(R.drawable.bg_mini_program_info_center)
                        holder.itemView.setPadding(holder.itemView.paddingLeft, holder.padding, holder.itemView.paddingRight, holder.padding)
                    }
                    BgPosition.BOTTOM->{
                        holder.itemView.setBackgroundResource(R.drawable.bg_mini_program_info_bottom)
                        holder.itemView.setPadding(holder.itemView.paddingLeft,
                            holder.padding,
                            holder.itemView.paddingRight,
                            holder.padding*3
                        )
                    }
                }
            } else if (holder is IconContentViewHolder) {
                val content = (list[position] as IconContentBean).content
                holder.iconContentView.text = content
                holder.iconContentView.setOnClickListener {
                    copyIconContent(this@MiniProgramInfoActivity, content, it)
                }
                // position is the index in the whole list, so striping continues across sections.
                // A URL at overall position 14 gets the even drawable whatever its index in its
                // own section.
                if (position % 2 == 0) {
                    holder.itemView.setBackgroundResource(R.drawable.bg_mini_program_info_item_even)
                } else {
                    holder.itemView.setBackgroundResource(R.drawable.bg_mini_program_info_item_odd)
                }
            }
        }

        inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val icon: AppCompatImageView = itemView.findViewById(R.id.iv_mini_program_info_icon)
            val titleView: AppCompatTextView = itemView.findViewById(R.id.tv_mini_program_info_title)
            val container: LinearLayout = itemView.findViewById(R.id.ll_mini_program_info_container)
        }

        inner class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val labelView: AppCompatTextView = itemView.findViewById(R.id.tv_mini_program_info_label)
            val contentView: AppCompatTextView = itemView.findViewById(R.id.tv_mini_program_info_content)
            val labelContainer: LinearLayoutCompat = itemView.findViewById(R.id.ll_mini_program_info_label_container)
            /**
             * Read once at construction, before any bind changes the padding. It is the base unit
             * for the card padding.
             */
            val padding = labelContainer.paddingTop

        }

        inner class ResViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val netView: AppCompatTextView = itemView.findViewById(R.id.tv_mini_program_info_net)
            val localView: AppCompatTextView = itemView.findViewById(R.id.tv_mini_program_info_local)

        }

        inner class ContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val contentClickView: AppCompatTextView = itemView.findViewById(R.id.tv_mini_program_info_content_click)
            /**
             * Same idea as the label holder, taken from the item view, which is where the content
             * rows apply their padding.
             */
            val padding = itemView.paddingTop
        }

        inner class IconContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val iconContentView: AppCompatTextView = itemView.findViewById(R.id.tv_mini_program_info_icon_content)
        }

        /**
         * Each copy helper sends one field to the activity's clipboard method; the view argument
         * is not read.
         */
        private fun copyLabelContent(context: MiniProgramInfoActivity, data: LabelBean, view: View) {
            context.copyToClipboard(data.content)
        }
        private fun copyResNet(context: MiniProgramInfoActivity, data: ResBean, view: View) {
            context.copyToClipboard(data.resNet)
        }
        private fun copyResLocal(context: MiniProgramInfoActivity, data: ResBean, view: View) {
            context.copyToClipboard(data.resLocal)
        }
        private fun copyContentItem(context: MiniProgramInfoActivity, data: ContentBean, view: View) {
            context.copyToClipboard(data.content)
        }
        private fun copyIconContent(context: MiniProgramInfoActivity, data: String, view: View) {
            context.copyToClipboard(data)
        }
    }


    /**
     * Single clipboard path for every row type in the adapter.
     */
    fun copyToClipboard(content: String) {
        ClipboardUtils.copyToClipboard(this, content)
    }

    /**
     * Nothing to register here; the listeners are set in onCreate and per row in the adapter.
     */
    override fun initListener() {

    }

    override fun useFixedStatusBarColor(): Boolean = false

    /**
     * 读取manifest内容
     */
    fun readManifestLines(manifest: File?): Array<String> {
        // A null file, such as when there is no manifest, gives an empty array and so only the
        // section title.
        if (manifest == null) {
            return arrayOf()
        }
        var fileInputStream: FileInputStream? = null
        try {
            fileInputStream = FileInputStream(manifest)
            val data = readStreamText(fileInputStream)
            // Kotlin's Regex.split with limit 0 keeps trailing empty strings, so the final newline
            // produces one empty last element.
            return Regex("\n").split(data, 0).toTypedArray()
        } catch (e: IOException) {
            // A read failure is only printed, and the method falls through to return an empty
            // array.
            e.printStackTrace()
        } finally {
            // Closed in finally, whether the read succeeds or fails.
            fileInputStream?.close()
        }
        return arrayOf()
    }

    /**
     * 读取输入流
     */
    open fun readStreamText(inputStream: InputStream): String {
        var streamReader: InputStreamReader? = null
        try {
            // Decodes as UTF-8 whatever the file's own encoding.
            streamReader = InputStreamReader(inputStream, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        val reader = BufferedReader(streamReader)
        val sb = StringBuffer("")
        var str: String?
        try {
            // readLine strips "\n", "\r\n" or "\r". Appending "\n" after each line normalises the
            // endings, so "a\r\nb" becomes "a\nb\n".
            while (reader.readLine().also { str = it } != null) {
                sb.append(str)
                sb.append("\n")
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // An empty stream returns an empty string; otherwise the text always ends with a newline.
        return sb.toString()
    }
}

/**
 * Opens an online page for a url in the mini-program container. The container keeps no cache or
 * storage switches of its own, so those two are taken and not used.
 */
private fun MiniProgramActivity.Companion.navigate(
    context: Context,
    url: String,
    offlineMode: OfflineMode,
    cacheEnable: Boolean,
    isForbiddenStorage: Boolean
) = navigate(context, url, offlineMode = offlineMode)
