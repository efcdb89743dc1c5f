package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.R
import d.c.a.a.b_2

/**
 * Hot boards item: label, hot icon, then HotBoardItemAction as its action.
 */
object HotBoardItemBuilder : Function1<b_2.b_3, Unit> {
    private fun configureItem(item: b_2.b_3) {
        item.a("熱門看板")
        item.a(R.drawable.hot)
        item.a(HotBoardItemAction)
    }

    override fun invoke(item: b_2.b_3) {
        configureItem(item)
    }
}
