/*
 * Parses the text once into a tree of Node values, then flattens the expanded part of that tree
 * into rows, the list the RecyclerView counts and binds. Tapping a row flips its node's expanded
 * flag and rebuilds rows from the root, so the tree holds the state and rows is derived from it.
 * Both setTextColor and each fold redraw every row.
 */
package adapter

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * Shows a JSON text as a tree, one row per value, indented by depth; tapping an object's or an
 * array's row folds or unfolds it. Text that is no JSON object or array shows as one row. In a
 * list (inView) the tree starts folded below its top level, so each entry stays short.
 */
class JsonViewerAdapter(jsonStr: String, inView: Boolean) :
    RecyclerView.Adapter<JsonViewerAdapter.RowHolder>() {

    /**
     * label already carries the quoted key prefix and either the value's JSON text or the child
     * count; expanded only matters for nodes that have children.
     */
    class Node(val depth: Int, val label: String, val children: List<Node>, var expanded: Boolean)

    private val root: Node
    private var rows: List<Node> = emptyList()
    private var textColor = Color.parseColor("#191919")

    init {
        val element = try {
            JsonParser.parseString(jsonStr)
        } catch (e: Exception) {
            null
        }
        // A parse failure and scalar JSON such as 42 both land in the else branch, which shows the
        // raw input as one row with no children.
        root = if (element != null && (element.isJsonObject || element.isJsonArray)) {
            node(0, "", element, inView)
        } else {
            Node(0, jsonStr, emptyList(), false)
        }
        rows = visibleRows()
    }

    /**
     * Builds the subtree recursively. Object keys and array indexes both become quoted prefixes,
     * so the second array item reads "1": and the root, whose key is empty, gets none. Leaves
     * return early with the element's JSON text.
     */
    private fun node(depth: Int, key: String, element: JsonElement, inView: Boolean): Node {
        val prefix = if (key.isEmpty()) "" else "\"$key\": "
        val children = when {
            element.isJsonObject -> element.asJsonObject.entrySet().map { node(depth + 1, it.key, it.value, inView) }
            element.isJsonArray -> element.asJsonArray.mapIndexed { i, e -> node(depth + 1, i.toString(), e, inView) }
            else -> return Node(depth, prefix + element.toString(), emptyList(), false)
        }
        // An object with three keys reads {3}.
        val brackets = if (element.isJsonObject) "{${children.size}}" else "[${children.size}]"
        // When inView is set, only the depth-0 container starts expanded.
        return Node(depth, prefix + brackets, children, !inView || depth == 0)
    }

    /**
     * Walks the tree in preorder. A folded node is listed but its descendants are skipped, so a
     * position in rows matches the on-screen order.
     */
    private fun visibleRows(): List<Node> {
        val list = ArrayList<Node>()
        fun walk(node: Node) {
            list.add(node)
            if (node.expanded) node.children.forEach { walk(it) }
        }
        walk(root)
        return list
    }

    fun setTextColor(color: Int) {
        textColor = color
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(TextView(parent.context))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val node = rows[position]
        val view = holder.itemView as TextView
        // An empty {} or [] has no children, so it gets no mark and tapping it does nothing.
        val mark = if (node.children.isEmpty()) "" else if (node.expanded) "- " else "+ "
        view.text = mark + node.label
        view.setTextColor(textColor)
        // Indents 24 pixels per level, so depth 2 starts 48 pixels in.
        view.setPadding(node.depth * 24, 2, 0, 2)
        view.setOnClickListener {
            if (node.children.isNotEmpty()) {
                node.expanded = !node.expanded
                rows = visibleRows()
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount() = rows.size

    class RowHolder(view: TextView) : RecyclerView.ViewHolder(view)
}
