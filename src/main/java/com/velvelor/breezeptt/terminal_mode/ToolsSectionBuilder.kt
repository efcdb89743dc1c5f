package com.velvelor.breezeptt.terminal_mode

import d.c.a.a.b_2

/**
 * Items appear in the menu in the order they are added here.
 */
object ToolsSectionBuilder : Function1<b_2.c_2, Unit> {
    private fun configureItems(section: b_2.c_2) {
        section.a(HomeItemBuilder)
        section.a(FavoritesItemBuilder)
        section.a(HotBoardItemBuilder)
        section.a(MailItemBuilder)
        section.a(UserListItemBuilder)
        section.a(LogoutItemBuilder)
    }

    override fun invoke(section: b_2.c_2) {
        configureItems(section)
    }
}
