/*
 * Fills one popup-menu item holder with its label, the home drawable and HomeItemAction as the
 * callback. ToolsSectionBuilder hands this object to section.item.
 */
package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.R
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

object HomeItemBuilder : Function1<MaterialPopupMenuBuilder.ItemHolder, Unit> {
    private fun configureItem(item: MaterialPopupMenuBuilder.ItemHolder) {
        item.label = "主選單"
        item.icon = R.drawable.home
        item.callback = HomeItemAction
    }

    override fun invoke(item: MaterialPopupMenuBuilder.ItemHolder) {
        configureItem(item)
    }
}
