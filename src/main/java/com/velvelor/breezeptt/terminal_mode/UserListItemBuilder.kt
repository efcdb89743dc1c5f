/*
 * Fills one popup-menu item holder with its label, the user_icon drawable and UserListItemAction
 * as the callback. ToolsSectionBuilder hands this object to section.item.
 */
package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.R
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

object UserListItemBuilder : Function1<MaterialPopupMenuBuilder.ItemHolder, Unit> {
    private fun configureItem(item: MaterialPopupMenuBuilder.ItemHolder) {
        item.label = "使用者名單"
        item.icon = R.drawable.user_icon
        item.callback = UserListItemAction
    }

    override fun invoke(item: MaterialPopupMenuBuilder.ItemHolder) {
        configureItem(item)
    }
}
