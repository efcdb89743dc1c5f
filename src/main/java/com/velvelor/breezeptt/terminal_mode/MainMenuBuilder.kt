package com.velvelor.breezeptt.terminal_mode

import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

/**
 * Passed to popupMenu to fill the launch menu; it adds only the tools section.
 */
object MainMenuBuilder : Function1<MaterialPopupMenuBuilder, Unit> {
    private fun configureMenu(menu: MaterialPopupMenuBuilder) {
        menu.section(ToolsSectionBuilder)
    }

    override fun invoke(menu: MaterialPopupMenuBuilder) {
        configureMenu(menu)
    }
}
