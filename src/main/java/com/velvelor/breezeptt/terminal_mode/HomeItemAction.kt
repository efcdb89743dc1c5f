/*
 * Popup-menu callback for the HomeItemBuilder item. Each invocation queues a new IdleCommand in
 * the TERMINAL group and then starts queue processing right away.
 */
package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.command.CommandQueue
import com.velvelor.breezeptt.command.IdleCommand
import com.velvelor.breezeptt.command.PttCommand

object HomeItemAction : Function0<Unit> {
    private fun runAction() {
        val command = IdleCommand()
        CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.TERMINAL)
        CommandQueue.getInstance().process()
    }

    override fun invoke() {
        runAction()
    }
}
