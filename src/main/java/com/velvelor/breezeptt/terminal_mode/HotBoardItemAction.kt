/*
 * Popup-menu callback for the HotBoardItemBuilder item. Each invocation queues a new BackCommand
 * in the TERMINAL group and then starts queue processing right away.
 */
package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.command.BackCommand
import com.velvelor.breezeptt.command.CommandQueue
import com.velvelor.breezeptt.command.PttCommand

object HotBoardItemAction : Function0<Unit> {
    private fun runAction() {
        val command = BackCommand()
        CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.TERMINAL)
        CommandQueue.getInstance().process()
    }

    override fun invoke() {
        runAction()
    }
}
