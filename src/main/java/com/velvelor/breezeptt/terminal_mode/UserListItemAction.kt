/*
 * Popup-menu callback for the UserListItemBuilder item. Each invocation queues a MultiStateCommand
 * wrapping a LeisureChatState in the TERMINAL group, then starts queue processing right away.
 */
package com.velvelor.breezeptt.terminal_mode

import com.velvelor.breezeptt.command.CommandQueue
import com.velvelor.breezeptt.command.MultiStateCommand
import com.velvelor.breezeptt.command.PttCommand
import com.velvelor.breezeptt.state.LeisureChatState

object UserListItemAction : Function0<Unit> {
    private fun runAction() {
        CommandQueue.getInstance().enqueueInGroup(
            MultiStateCommand(LeisureChatState()),
            PttCommand.CommandGroup.TERMINAL
        )
        CommandQueue.getInstance().process()
    }

    override fun invoke() {
        runAction()
    }
}
