/*
 * Navigates to a board essence directory and completes once it is reached: directly from execute
 * when startNavigateToState returns true, or on the PTTSTATE_CHANGE that reports an equal state.
 * Reaching an article view on the way resets the target and reports progress step 1, and a
 * LIST_ITEM_NO_RESPONSE event fails the task with ITEM_NO_RESPONSE.
 */
package com.velvelor.breezeptt.command

import com.velvelor.breezeptt.state.ArticleViewState
import com.velvelor.breezeptt.state.BoardEssenseState
import com.velvelor.breezeptt.state.State
import com.velvelor.breezeptt.terminal.EventType
import com.velvelor.breezeptt.terminal.Terminal

class EssenceSearchTask internal constructor(private val boardName: String, private val sequence: MutableList<Int>, subject: String) : PttCommand() {

  private var itemSubject = subject
  private var state: State? = null
  init {
     // Only a non-empty subject is trimmed, so " 12 " becomes "12" while the empty subject is left
     // as it is.
     if (itemSubject.isNotEmpty()) {
       itemSubject = itemSubject.trim()
       // a subject of only whitespace becomes a row of spaces
       if (itemSubject.length == 0) itemSubject = "                                          "
     }
  }

  override fun onEvent(event: EventType, data: Any?) {
    if (event === EventType.PTTSTATE_CHANGE) {
      if ((data as State).equals(state)) {

        val atEssence = Terminal.getInstance().pttState is BoardEssenseState
        complete()
        return
      } else if (data is ArticleViewState) {
        resetTarget()
        notifyProgress(1, data)
      }
    } else if (event === EventType.LIST_ITEM_NO_RESPONSE) {
      fail(ErrorCode.ITEM_NO_RESPONSE, null)
      clearLastActioned()
    }
    super.onEvent(event, data)
  }

  override fun execute(inParam: Any?) {
    state = BoardEssenseState(boardName, sequence, itemSubject)
    if (startNavigateToState(state!!)) {
      complete()
    }
  }

  companion object
}
