package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.R
import d.c.a.a.b_2

/**
 * Mailbox item: label, mail icon, then MailItemAction as its action.
 */
object MailItemBuilder : Function1<b_2.b_3, Unit> {
    private fun configureItem(item: b_2.b_3) {
        item.a("信箱")
        item.a(R.drawable.action_mail)
        item.a(MailItemAction)
    }

    override fun invoke(item: b_2.b_3) {
        configureItem(item)
    }
}
