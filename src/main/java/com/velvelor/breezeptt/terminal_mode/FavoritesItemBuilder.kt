package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.R
import d.c.a.a.b_2

/**
 * Favorites item: label, favorites icon, then FavoritesItemAction as its action.
 */
object FavoritesItemBuilder : Function1<b_2.b_3, Unit> {
    private fun configureItem(item: b_2.b_3) {
        item.a("我的最愛")
        item.a(R.drawable.favorites)
        item.a(FavoritesItemAction)
    }

    override fun invoke(item: b_2.b_3) {
        configureItem(item)
    }
}
