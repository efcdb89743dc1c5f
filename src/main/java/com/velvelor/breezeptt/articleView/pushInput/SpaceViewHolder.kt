/*
 * Acts as an empty spacer row whose height comes from a CountItem's count. create inflates the
 * spacer layout against the parent without attaching it, so the view gets layout params that bind
 * can later resize. A count of 100 gives a row 100 pixels tall, because layout params heights are
 * in pixels.
 */
package com.velvelor.breezeptt.articleView.pushInput

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.velvelor.breezeptt.R
import com.velvelor.breezeptt.articleView.holder.ArticleCounter
import com.velvelor.breezeptt.articleView.items.CountItem
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder

class SpaceViewHolder(itemView: View) : BaseViewHolder(itemView) {

    override fun bind(item: ArticleCounter?, position: Int) {
        super.bind(item, position)
        // Only CountItem items may be bound here. Any other item throws ClassCastException.
        val countItem = item as CountItem
        // The params are assigned back rather than only mutated, because setLayoutParams requests
        // a new layout and a mutation alone would not.
        val params = itemView.layoutParams
        params.height = countItem.count
        itemView.layoutParams = params
    }

    companion object {
        fun create(activity: Activity, parent: ViewGroup): SpaceViewHolder {
            val view = activity.layoutInflater.inflate(R.layout.item_space_layout, parent, false)
            return SpaceViewHolder(view)
        }
    }
}
