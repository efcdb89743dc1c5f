/*
 * Popup-menu callback for the FavoritesItemBuilder item. Each invocation queues a new LeaveCommand
 * in the TERMINAL group and then starts queue processing right away.
 */
package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.command.CommandQueue
import com.velvelor.breezeptt.command.LeaveCommand
import com.velvelor.breezeptt.command.PttCommand

object FavoritesItemAction : Function0<Unit> {
    private fun runAction() {
        val command = LeaveCommand()
        CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.TERMINAL)
        CommandQueue.getInstance().process()
    }

    override fun invoke() {
        runAction()
    }
}
