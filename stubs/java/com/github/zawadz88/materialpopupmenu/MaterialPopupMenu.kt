// Stand-in for MaterialPopupMenu (com.github.zawadz88.materialpopupmenu.MaterialPopupMenu): shows
// its sections' items in a ListPopupWindow under the anchor and runs the callback of the item
// picked.
package com.github.zawadz88.materialpopupmenu

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat

class MaterialPopupMenu internal constructor(private val sections: List<Section>) {

    internal class Section(val title: String?, val items: List<Item>)

    internal class Item(val label: String?, val icon: Int, val callback: () -> Unit, val dismissOnSelect: Boolean)

    private var popupWindow: ListPopupWindow? = null
    private var dismissListener: (() -> Unit)? = null

    fun show(context: Context, anchor: View) {
        // One row per section title (not clickable) and per item, in order.
        val rows = ArrayList<Any>()
        for (section in sections) {
            section.title?.let { rows.add(it) }
            rows.addAll(section.items)
        }
        val density = context.resources.displayMetrics.density
        val adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(position: Int) = rows[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun isEnabled(position: Int) = rows[position] is Item
            override fun areAllItemsEnabled() = false
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = TextView(context)
                val pad = (16 * density).toInt()
                view.setPadding(pad, pad / 2, pad, pad / 2)
                view.minHeight = (48 * density).toInt()
                view.gravity = android.view.Gravity.CENTER_VERTICAL
                val row = rows[position]
                if (row is Item) {
                    view.text = row.label
                    if (row.icon != 0) {
                        view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                ContextCompat.getDrawable(context, row.icon), null, null, null)
                        view.compoundDrawablePadding = pad
                    }
                } else {
                    view.text = row as String
                    view.alpha = 0.6f
                }
                return view
            }
        }
        val popup = ListPopupWindow(context)
        popup.anchorView = anchor
        popup.setAdapter(adapter)
        popup.isModal = true
        var width = 0
        for (i in 0 until adapter.count) {
            val row = adapter.getView(i, null, null)
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            width = maxOf(width, row.measuredWidth)
        }
        popup.setContentWidth(width)
        popup.setOnItemClickListener { _, _, position, _ ->
            val item = rows[position] as Item
            item.callback()
            if (item.dismissOnSelect) {
                popup.dismiss()
            }
        }
        popup.setOnDismissListener {
            popupWindow = null
            dismissListener?.invoke()
        }
        popupWindow = popup
        popup.show()
    }

    fun dismiss() {
        popupWindow?.dismiss()
    }

    fun setOnDismissListener(listener: (() -> Unit)?) {
        dismissListener = listener
    }
}
