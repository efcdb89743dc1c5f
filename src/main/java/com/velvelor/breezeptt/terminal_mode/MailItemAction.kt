/*
 * Popup-menu callback for the MailItemBuilder item. Each invocation queues a MultiStateCommand
 * built from MailListState(false) and MailReadState in the TERMINAL group, then starts queue
 * processing right away.
 */
package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.command.CommandQueue
import com.velvelor.breezeptt.command.MultiStateCommand
import com.velvelor.breezeptt.command.PttCommand
import com.velvelor.breezeptt.state.MailListState
import com.velvelor.breezeptt.state.MailReadState

object MailItemAction : Function0<Unit> {
    private fun runAction() {
        CommandQueue.getInstance().enqueueInGroup(
            MultiStateCommand(MailListState(false), MailReadState()),
            PttCommand.CommandGroup.TERMINAL
        )
        CommandQueue.getInstance().process()
    }

    override fun invoke() {
        runAction()
    }
}
