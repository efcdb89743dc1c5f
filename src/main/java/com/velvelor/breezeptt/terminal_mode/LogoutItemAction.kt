/*
 * Popup-menu callback for the LogoutItemBuilder item. Each invocation queues a ConnectCheckCommand
 * in the TERMINAL group and then starts queue processing right away.
 */
package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.command.CommandQueue
import com.velvelor.breezeptt.command.ConnectCheckCommand
import com.velvelor.breezeptt.command.PttCommand

object LogoutItemAction : Function0<Unit> {
    private fun runAction() {
        CommandQueue.getInstance().enqueueInGroup(ConnectCheckCommand(), PttCommand.CommandGroup.TERMINAL)
        CommandQueue.getInstance().process()
    }

    override fun invoke() {
        runAction()
    }
}
