/*
 * Recognizes the screen showing one user's ID and nickname, which ends with a press-any-key
 * prompt, and leaves it by pressing a key before the next state. recognize returns null for any
 * other screen. Two such states are equal when their user IDs match.
 */
package com.velvelor.breezeptt.state

import com.velvelor.breezeptt.terminal.PttActions
import com.velvelor.breezeptt.terminal.Terminal

class OnlineUser constructor(
    val userId: String
) : State() {
    init { listMode = false; articleMode = false; pushable = false }
    companion object {
        @JvmStatic fun recognize(terminal: Terminal): State? {
            val secondLine = terminal.getLine(1)
            val lastLine = terminal.getLine(23)
            if (secondLine.contains("《ＩＤ暱稱》")) {
                if (lastLine.contains(" ▄▄▄▄▄▄▄▄▄▄▄▄▄▄▄ 請按任意鍵繼續 ▄▄▄▄▄▄▄▄▄▄▄▄▄▄▄")) {
                    val endIndex = secondLine.indexOf("(")
                    // The ID is the text from index 6 up to one character before the first "(",
                    // trimmed.
                    val userid = secondLine.substring(6, endIndex - 1).trim()
                    return OnlineUser(userid)
                }
            }

            return null
        }
    }

    override fun onNextState(state: State?) {
        PttActions.pressAnyKey()
    }

    override fun equals(other: Any?): Boolean {
        return if (other is OnlineUser) {
            other.userId == this.userId
        } else {
            false
        }
    }
}
