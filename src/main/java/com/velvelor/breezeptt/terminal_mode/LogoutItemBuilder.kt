package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.R
import d.c.a.a.b_2

/**
 * Logout item: label, exit icon, then LogoutItemAction as its action.
 */
object LogoutItemBuilder : Function1<b_2.b_3, Unit> {
    private fun configureItem(item: b_2.b_3) {
        item.a("登出")
        item.a(R.drawable.ic_action_exit)
        item.a(LogoutItemAction)
    }

    override fun invoke(item: b_2.b_3) {
        configureItem(item)
    }
}
