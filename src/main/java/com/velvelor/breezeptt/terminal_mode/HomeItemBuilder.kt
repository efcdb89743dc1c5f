package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.R
import d.c.a.a.b_2

/**
 * Main menu item: label, home icon, then HomeItemAction as its action.
 */
object HomeItemBuilder : Function1<b_2.b_3, Unit> {
    private fun configureItem(item: b_2.b_3) {
        item.a("主選單")
        item.a(R.drawable.home)
        item.a(HomeItemAction)
    }

    override fun invoke(item: b_2.b_3) {
        configureItem(item)
    }
}
