/*
 * Fills one popup-menu item holder with its label, the ic_action_exit drawable and
 * LogoutItemAction as the callback. ToolsSectionBuilder hands this object to section.item.
 */
package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.R
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

object LogoutItemBuilder : Function1<MaterialPopupMenuBuilder.ItemHolder, Unit> {
    private fun configureItem(item: MaterialPopupMenuBuilder.ItemHolder) {
        item.label = "登出"
        item.icon = R.drawable.ic_action_exit
        item.callback = LogoutItemAction
    }

    override fun invoke(item: MaterialPopupMenuBuilder.ItemHolder) {
        configureItem(item)
    }
}
