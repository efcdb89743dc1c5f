/*
 * Fills one popup-menu item holder with its label, the favorites drawable and FavoritesItemAction
 * as the callback. ToolsSectionBuilder hands this object to section.item.
 */
package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.R
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

object FavoritesItemBuilder : Function1<MaterialPopupMenuBuilder.ItemHolder, Unit> {
    private fun configureItem(item: MaterialPopupMenuBuilder.ItemHolder) {
        item.label = "我的最愛"
        item.icon = R.drawable.favorites
        item.callback = FavoritesItemAction
    }

    override fun invoke(item: MaterialPopupMenuBuilder.ItemHolder) {
        configureItem(item)
    }
}
