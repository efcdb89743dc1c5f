/*
 * Fills one popup-menu item holder with its label, the hot drawable and HotBoardItemAction as the
 * callback. ToolsSectionBuilder hands this object to section.item.
 */
package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.R
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

object HotBoardItemBuilder : Function1<MaterialPopupMenuBuilder.ItemHolder, Unit> {
    private fun configureItem(item: MaterialPopupMenuBuilder.ItemHolder) {
        item.label = "熱門看板"
        item.icon = R.drawable.hot
        item.callback = HotBoardItemAction
    }

    override fun invoke(item: MaterialPopupMenuBuilder.ItemHolder) {
        configureItem(item)
    }
}
