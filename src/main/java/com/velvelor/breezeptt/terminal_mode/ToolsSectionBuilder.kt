/*
 * Adds six items to a popup-menu section, in the order Home, Favorites, HotBoard, Mail, UserList,
 * Logout, each through its ItemHolder builder object. MainMenuBuilder passes this object to
 * menu.section for the launch menu.
 */
package com.velvelor.breezeptt.terminal_mode

import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

object ToolsSectionBuilder : Function1<MaterialPopupMenuBuilder.SectionHolder, Unit> {
    private fun configureItems(section: MaterialPopupMenuBuilder.SectionHolder) {
        section.item(HomeItemBuilder)
        section.item(FavoritesItemBuilder)
        section.item(HotBoardItemBuilder)
        section.item(MailItemBuilder)
        section.item(UserListItemBuilder)
        section.item(LogoutItemBuilder)
    }

    override fun invoke(section: MaterialPopupMenuBuilder.SectionHolder) {
        configureItems(section)
    }
}
