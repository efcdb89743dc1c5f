package com.velvelor.breezeptt.terminal_mode

import d.c.a.a.b_2

/**
 * Passed to c_2.a to fill the launch menu; it adds only the tools section.
 */
object MainMenuBuilder : Function1<b_2, Unit> {
    private fun configureMenu(menu: b_2) {
        menu.a(ToolsSectionBuilder)
    }

    override fun invoke(menu: b_2) {
        configureMenu(menu)
    }
}
