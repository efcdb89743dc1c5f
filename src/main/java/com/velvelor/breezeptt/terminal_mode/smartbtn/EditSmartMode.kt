/*
 * Turns the user's selection in the local edit text into arrow-key input, so that the remote
 * editor's cursor follows the tap. onTextChanged passes the selection start to updateSelection,
 * which turns both the terminal cursor offset and the selection offset into line/column pairs and
 * sends up or down arrows to reach the selected line. The column is fixed by
 * moveCursorHorizontally, but only once the terminal cursor row equals selectionLine. Until then
 * needsRedraw stays set, and onTerminalUpdate retries the column move after each screen update.
 * The line/column fields are the state these calls share.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn

import android.text.Selection
import android.text.Spannable
import android.text.SpannableStringBuilder
import com.google.common.collect.Lists
import com.velvelor.breezeptt.Big5Encoder
import com.velvelor.breezeptt.ansi.Logger
import com.velvelor.breezeptt.state.ArticleEditState
import com.velvelor.breezeptt.terminal.PttActions
import com.velvelor.breezeptt.terminal.Terminal
import com.velvelor.breezeptt.terminal_mode.InputType
import com.velvelor.breezeptt.terminal_mode.TerminalModeController

class EditSmartMode(editState: ArticleEditState, tmodeManager: TerminalModeController) : ShortcutHandlerBase(editState, tmodeManager) {
    /**
     * Built once in init, so getButtons returns the same five-button list every time.
     */
    private val smartBtns: ArrayList<ShortcutButton>
    private var selectionLine = 0
    private var selectionColumn = 0
    private var cursorLine = 0
    private var cursorColumn = 0
    /**
     * Set after vertical arrows are sent; cleared only when moveCursorHorizontally finds the
     * cursor on the target line.
     */
    private var needsRedraw = false

    init {
        smartBtns = Lists.newArrayList()
        smartBtns.add(ShortcutButton("檔案處理", "檔案處理", "key:\u0018"))
        smartBtns.add(ShortcutButton("切換ANSI色彩", "ANSI", "key:\u0016"))
        smartBtns.add(ShortcutButton("插入顏色", "插入顏色", "key:\u0003"))
        smartBtns.add(ShortcutButton("說明", "說明", "key:\u001A"))
        smartBtns.add(ShortcutButton("不存檔離開", "離開", "key:\u0011"))
        setReversed(false)
    }

    override fun isReplyMode(): Boolean = true

    override fun sendEnterKey() {}
    override fun onTerminalUpdate(terminal: Terminal) {
        super.onTerminalUpdate(terminal)

        // Without a pending line move, screen updates send no keys.
        if (!needsRedraw) {
            return
        }

        moveCursorHorizontally()
    }

    override fun getInputMode(): InputType = InputType.FULL

    override fun getButtons(): List<ShortcutButton> {
            return smartBtns
        }

    override fun isTmodeSwitchable(): Boolean = true

    override fun onHide() {
        super.onHide()
        tmodeManager!!.notifyFocus(false)
        tmodeManager.notifyDismissible(false)
    }

    override fun onShow() {
        super.onShow()
        tmodeManager!!.notifyFocus(true)
        tmodeManager.notifyDismissible(true)
    }

    override fun onTextChanged(text: SpannableStringBuilder) {
        var cursorOffset = Terminal.getInstance().cursorOffset
        val textLen = text.length

        if (cursorOffset >= textLen) {
            cursorOffset = textLen
        }

        val selectionStart = Selection.getSelectionStart(text)

        // A negative start means no selection; a start at or past the end also sends nothing.
        if (selectionStart < 0 || selectionStart >= textLen) {
            return
        }

        updateSelection(text, selectionStart)
    }

    private fun updateSelection(spannable: Spannable, selectionStart: Int) {
        val cursorOffset = Terminal.getInstance().cursorOffset
        // Raw offsets are compared, so an unchanged position sends no keys.
        if (cursorOffset == selectionStart) {
            return
        }

        var lastLineNumChars = 0
        var lastSelLineNumChars = 0
        val line = spannable.split("\n")
        val n = line.size
        for (i in 0 until n) {
            val charCount = line[i].trim().length
            // Columns are clamped to the trimmed length of the line
            if (cursorOffset >= lastLineNumChars && cursorOffset < lastLineNumChars + line[i].length + 1) {
                cursorLine = i
                cursorColumn = cursorOffset - lastLineNumChars
                if (cursorColumn > charCount) {
                    cursorColumn = charCount
                }
            }
            if (selectionStart >= lastSelLineNumChars && selectionStart < lastSelLineNumChars + line[i].length + 1) {
                selectionLine = i
                selectionColumn = selectionStart - lastSelLineNumChars
                if (selectionColumn > charCount) {
                    selectionColumn = charCount
                }
            }
            lastLineNumChars += line[i].length + 1
            lastSelLineNumChars += line[i].length + 1
        }

        // Move to the selected line; the column is adjusted on the next terminal update
        if (selectionLine != cursorLine) {
            if (selectionLine > cursorLine) {
                for (i in 0..selectionLine - cursorLine - 1) {
                    Logger.logVerbose("AAAAA", "keyDown")
                    PttActions.sendInput(Terminal.arrowDown)
                }
            } else {
                for (i in 0..cursorLine - selectionLine - 1) {
                    Logger.logVerbose("AAAAA", "keynUp")
                    PttActions.sendInput(Terminal.arrowUp)
                }
            }
            // The terminal has not redrawn yet, so the column move is left to the next
            // onTerminalUpdate.
            needsRedraw = true
        }

        // Adjust the column; only takes effect once the cursor is on the selected line
        if (selectionColumn != cursorColumn) {
            // If the terminal row does not yet match selectionLine, this call returns without
            // sending anything.
            moveCursorHorizontally()
        }
    }

    /**
     * Compares the editor line index directly with the terminal cursor row and sends left or right
     * arrows only when they are equal. It returns the arrows it sent as one string, which the
     * callers here ignore.
     */
    private fun moveCursorHorizontally(): String {
        val targetLine = selectionLine
        val currentLine = Terminal.getInstance().cursorRow
        var buffer = ""
        if (targetLine != currentLine) {
            return buffer
        }

        // Selection is in the same line, move cursor and wait for next draw
        needsRedraw = false
        var curLine = Terminal.getInstance().getLineString(Terminal.getInstance().cursorRow)
        curLine = curLine.substring(0, Terminal.getInstance().cursorCol)
        // The current column is the Big5-encoded size of the text left of the cursor, so a
        // double-byte character counts as two. For example, selectionColumn 5 against size 3 sends
        // two right arrows.
        val lastSelLineNumChars = Big5Encoder.encode(curLine).size

        if (selectionColumn> lastSelLineNumChars) {
            for (i in 0..selectionColumn - lastSelLineNumChars - 1) {
                Logger.logVerbose("AAAAA", "keyRight")
                buffer += Terminal.arrowRight
                PttActions.sendInput(Terminal.arrowRight)
            }
        } else if (selectionColumn < lastSelLineNumChars) {
            for (i in 0..lastSelLineNumChars-selectionColumn - 1) {
                Logger.logVerbose("AAAAA", "keyLeft")
                buffer += Terminal.arrowLeft
                PttActions.sendInput(Terminal.arrowLeft)
            }
        }
        return buffer
    }
}
