package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.R
import d.c.a.a.b_2

/**
 * User list item: label, user icon, then UserListItemAction as its action.
 */
object UserListItemBuilder : Function1<b_2.b_3, Unit> {
    private fun configureItem(item: b_2.b_3) {
        item.a("使用者名單")
        item.a(R.drawable.user_icon)
        item.a(UserListItemAction)
    }

    override fun invoke(item: b_2.b_3) {
        configureItem(item)
    }
}
