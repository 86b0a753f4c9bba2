/*
 * Fills a bottom-sheet view with the module id and a horizontal list of debug actions. Tapping an
 * action runs it with the module id, module info and activity and then calls the listener; the
 * close text calls the listener too. The listener must be set through setPanelOperateListener
 * before either tap, or reading the lateinit property throws.
 */
package debugtool

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.webinit.R
import com.ixmeto.offlinemodule.ModuleInfo
import devmenu.DevMenuAction as BaseFunType
import android.view.View

/**
 * 功能面板
 */
@SuppressLint("ViewConstructor")
class FunPanelView(
    private val activity: Activity,
    private val moduleId: String?,
    private val moduleInfo: ModuleInfo?,
    private val funTypes: List<BaseFunType>
) : RelativeLayout(activity) {

    lateinit var listener: () -> Unit

    init {
        inflate(activity, R.layout.layout_fun_panel, this)
        initViews()
    }

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        // Only a null id shows the fallback text.
        findViewById<TextView>(R.id.tv_module_id).text = "模块ID：" + (moduleId ?: "无")
        findViewById<TextView>(R.id.tv_close).setOnClickListener {
            listener.invoke()
        }
        initRecyclerView()
    }

    fun setPanelOperateListener(listener: () -> Unit) {
        this.listener = listener
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.rv_fun_list).apply {
            // Horizontal, so the actions sit side by side in one scrolling row.
            layoutManager = LinearLayoutManager(activity).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            adapter = FunAdapter(funTypes)
        }
    }

    /**
     * Inner so that item clicks can reach the panel's moduleId, moduleInfo, activity and listener.
     */
    inner class FunAdapter(private val funTypes: List<BaseFunType>) :
        RecyclerView.Adapter<FunAdapter.FunViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FunViewHolder {
            val normalView = LayoutInflater
                .from(context)
                .inflate(R.layout.layout_fun_item, parent, false)

            return FunViewHolder(normalView)
        }

        override fun getItemCount(): Int = funTypes.size

        /**
         * The name and icon come from the action at this position.
         */
        override fun onBindViewHolder(holder: FunViewHolder, position: Int) {
            val info = funTypes[position]

            holder.nameView.text = info.name()
            holder.iconView.setImageResource(info.iconId)
            // The action runs first; the listener then closes the panel, so every tap both
            // executes and dismisses.
            holder.view.setOnClickListener {
                info.execute(moduleId, moduleInfo, activity)
                listener.invoke()
            }
        }

        inner class FunViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val view: View = itemView
            val iconView: ImageView = itemView.findViewById(R.id.iv_fun_item_icon)
            val nameView: TextView = itemView.findViewById(R.id.tv_fun_item_name)
        }
    }
}
