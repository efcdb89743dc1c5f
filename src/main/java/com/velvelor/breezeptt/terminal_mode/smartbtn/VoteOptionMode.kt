/*
 * Builds one button per numbered option found on terminal rows 0 to 21, reading the screen again
 * on every getButtons call.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn

import com.velvelor.breezeptt.state.VoteNumberState
import com.velvelor.breezeptt.terminal.Terminal
import com.velvelor.breezeptt.terminal_mode.TerminalModeController
import java.util.regex.Pattern

class VoteOptionMode(voteSelectBoxState: VoteNumberState, tmodeManager: TerminalModeController) : ShortcutHandlerBase(voteSelectBoxState, tmodeManager) {
    override fun getButtons(): List<ShortcutButton> {
            val smartBtns = ArrayList<ShortcutButton>()
            // Group 1 is the parenthesised number, group 2 the bare digits, and group 3 the rest
            // of the line. Because the pattern is \d*, "()" also matches, with an empty number.
            val pattern = Pattern.compile("(\\((\\d*)\\))\\s*(.*)")

            for (i in 0..21) {
                val matcher = pattern.matcher(Terminal.getInstance().getLine(i))
                if (matcher.find()) {
                    // The title runs from the opening parenthesis to the line end, with trailing
                    // spaces trimmed.
                    val title = matcher.group().trimEnd()
                    val description = matcher.group(1)
                    // Sends the number without its parentheses, followed by CR LF.
                    val command = "key:" + matcher.group(2) + "\r\n"
                    smartBtns.add(ShortcutButton(title, description, command))
                }
            }

            return smartBtns
        }
}
