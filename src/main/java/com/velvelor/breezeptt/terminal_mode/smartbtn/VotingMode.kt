/*
 * Supplies the buttons for a voting screen. On every terminal update a new list is pushed to the
 * controller, without calling the base handler. When votingState.wantsComment is set, only Yes and
 * No are offered. Otherwise there are four fixed keys, plus one button per lettered option read
 * from the screen.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn

import com.velvelor.breezeptt.state.VoteAgainState
import com.velvelor.breezeptt.terminal.Terminal
import com.velvelor.breezeptt.terminal_mode.TerminalModeController
import java.util.regex.Pattern

class VotingMode(private val votingState: VoteAgainState, tmodeManager: TerminalModeController) : ShortcutHandlerBase(votingState, tmodeManager) {

    override fun onTerminalUpdate(terminal: Terminal) {
        tmodeManager!!.notifySmartButtons(getButtons())
    }

    override fun getButtons(): List<ShortcutButton> {
            val smartBtns = ArrayList<ShortcutButton>()

            // Returning early keeps the fixed keys and screen options out of the Yes/No prompt.
            if (votingState.wantsComment) {
                smartBtns.add(ShortcutButton("Yes", "Yes", "key:y\r\n"))
                smartBtns.add(ShortcutButton("No", "No", "key:n\r\n"))
                return smartBtns
            }

            smartBtns.add(ShortcutButton("取消投票", "取消", "key:0\r\n"))
            smartBtns.add(ShortcutButton("完成投票", "完成", "key:1\r\n"))
            smartBtns.add(ShortcutButton("上一頁", "上頁", "key:<\r\n"))
            smartBtns.add(ShortcutButton("下一頁", "下頁", "key:>\r\n"))

            // Screen options are appended after the four fixed keys, so they follow them in the
            // list.
            addSmartKeys(smartBtns)

            return smartBtns
        }

    // Matches option lines such as "A) ..." or "b) ..."
    fun addSmartKeys(smartBtns: ArrayList<ShortcutButton>) {
        val pattern = Pattern.compile("([A-Z|a-z])\\)\\s*(.*)")

        // Only rows 4 through 19 inclusive are scanned, and lines outside that range are never
        // turned into buttons.
        for (i in 4..19) {
            val matcher = pattern.matcher(Terminal.getInstance().getLine(i))
            if (matcher.find()) {
                val title = matcher.group().trimEnd()
                val description = matcher.group(1)
                // The button sends the option letter itself, followed by CR LF.
                val command = "key:" + matcher.group(1) + "\r\n"
                smartBtns.add(ShortcutButton(title, description, command))
            }
        }
    }
}
