/*
 * Navigates to one board essence directory and collects its listing page by page. execute builds
 * the target state and starts navigation, and fetching begins either at once or when a
 * PTTSTATE_CHANGE reports that target. Each LIST_FETCHED_UPDATED page is appended to items,
 * reported as partial progress and followed by a request for the next page, until
 * LIST_FETCHED_COMPLETED appends the last page and finishes with the whole list.
 */
package com.velvelor.breezeptt.command

import com.velvelor.breezeptt.model.EssenceItem
import com.velvelor.breezeptt.state.BoardEssenseState
import com.velvelor.breezeptt.state.State
import com.velvelor.breezeptt.terminal.EventType
import com.velvelor.breezeptt.terminal.Terminal

class BoardEssenceTask internal constructor(private val boardName: String, private val sequence: MutableList<Int>, private val itemSubject: String) : PttCommand() {

  lateinit var targetBoardEssenceState: BoardEssenseState

  private var items: ArrayList<EssenceItem> = ArrayList()

  private fun fetchWhenReady() {
    if (!Terminal.getInstance().pttState.equals(targetBoardEssenceState)) {
      fail(ErrorCode.WRONG_PTT_STATE, "cannot fetch board essence")
      return
    }
    (Terminal.getInstance().pttState as BoardEssenseState).startFetch()
 }

  override fun onEvent(event: EventType, data: Any?) {

    if (event === EventType.PTTSTATE_CHANGE) {
      if ((data as State).equals(targetBoardEssenceState)) {
        fetchWhenReady()
      }
    } else if (event === EventType.LIST_FETCHED_UPDATED) {
      items.addAll(data as ArrayList<EssenceItem>)
      // Checked before paging on, because requestNextPage sends its key to whatever screen the
      // terminal shows now.
      if (!Terminal.getInstance().pttState.equals(targetBoardEssenceState)) {
        fail(ErrorCode.WRONG_PTT_STATE, "cannot fetch board essence")
        return
      }
      (Terminal.getInstance().pttState as BoardEssenseState).requestNextPage()
      notifyPartial(items)
    } else if (event === EventType.LIST_FETCHED_COMPLETED) {
      items.addAll(data as ArrayList<EssenceItem>)
      finish(items)
    }
    super.onEvent(event, data)
  }

  override fun execute(inParam: Any?) {
    targetBoardEssenceState = BoardEssenseState(boardName, sequence, itemSubject)
    if (startNavigateToState(targetBoardEssenceState)) {
      fetchWhenReady()
    }
  }
}
