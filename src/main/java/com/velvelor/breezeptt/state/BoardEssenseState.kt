/*
 * Models a board's essence directory screen, identified by its board name and a list of item
 * numbers giving the path down from the top level. recognize builds such a state from the screen,
 * extending the previous state's path when a newly selected item was entered, while onNextState
 * moves toward a deeper target by selecting the next item on the path and otherwise leaves.
 * Fetching runs through startFetch, onTerminalChange, parseItems and requestNextPage, which share
 * the fetch flags. startFetch first returns to page one if needed, then parseItems reads rows 2 to
 * 21 and reports each full page as LIST_FETCHED_UPDATED. A blank row, or the cursor resting at row
 * 21 after a page request, reports LIST_FETCHED_COMPLETED.
 */
package com.velvelor.breezeptt.state

import com.velvelor.breezeptt.Big5Encoder
import com.velvelor.breezeptt.ansi.Logger
import com.velvelor.breezeptt.model.EssenceItem
import com.velvelor.breezeptt.terminal.EventType
import com.velvelor.breezeptt.terminal.PttActions
import com.velvelor.breezeptt.terminal.Terminal
import java.util.regex.Pattern

class BoardEssenseState : State, Labeled {

  private val boardName: String
  val sequence: MutableList<Int>
  val title: String

  private var fetchRequested: Boolean = false
  private var fetchStarted: Boolean = false
  private var fetchDone: Boolean = false
  private var awaitingPage: Boolean = false
  private var lastTitle: String
  /**
   * Set only by the no-argument constructor, which recognize uses when no board name is known.
   * Such a state ignores terminal changes and fetch requests and goes back on any transition.
   */
  private var placeholder: Boolean

  override fun getLabel(): String = boardName

  constructor(currentBoardName: String, sequence: MutableList<Int>, title: String) : super() {
    pushable = true
    this.sequence = sequence
    boardName = currentBoardName
    this.title = title
    lastTitle = ""
    listMode = false
    articleMode = false
    placeholder = false
  }

  constructor() : this("", ArrayList(), "") {
    placeholder = true
  }

  /**
   * Compares the placeholder flag, the board name and the path element by element, but not the
   * title. For example, paths [1,3] and [1,3] match, while [1,3] and [1] differ in size.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is BoardEssenseState) {
      return false
    }

    if (placeholder != other.placeholder) {
      return false
    }

    return if (boardName != other.boardName) {
      false
    } else if (sequence.size != other.sequence.size) {
      false
    } else {
      var i = 0
      val n = sequence.size
      while (i < n) {
        if (sequence[i].toInt() != other.sequence[i].toInt()) {
          return false
        }
        i++
      }
      true
    }
  }

  private val isPageOne: Boolean
    get() {
      // Columns 2 to 5 of row 2 hold the first listed item's number, so "   1" counts as page one
      // and "  21" does not.
      val hdr = Terminal.getInstance().getLineString(2).substring(2, 6).trim()
      // a non-numeric header counts as page one
      var result = true
      try {
        result = hdr.toInt() == 1
      } catch (e: NumberFormatException) {
      }

      return result
    }

  private val isCursorAtTop: Boolean
    get() = Terminal.getInstance().cursorCol <= 1

  private val isAbsorbing: Boolean
    get() = Terminal.getInstance().getLine(2).contains("精華區》尚在吸取天地間的日月精華中..")

  fun resetSelection() {
    Terminal.getInstance().getLine(0)
    Terminal.getInstance().resetSelectMode()
  }

  override fun onStateResume() {
    super.onStateResume()
    resetSelection()
  }

  override fun onTerminalChange() {
    if (placeholder) {
      return
    }
    // Once startFetch has typed a jump to item 1, wait until row 2 shows item 1 and then start the
    // fetch again.
    if (awaitingPage) {
      if (isPageOne) {
        awaitingPage = false
        startFetch()
      }
      return
    }
    val lastLine = Terminal.getInstance().getLine(23)
    if (lastLine.startsWith("新位置 (可輸入多層數字):")) {
      // answer the position prompt with the last selected title
      Terminal.getInstance().sendCommand(lastTitle)
      return
    }
    if (Terminal.getInstance().selectMode === Terminal.SelectMode.SELECT_CONFORMED) {
      // no response for essence
      if (Terminal.getInstance().cursorCol <= 1) {
        Terminal.getInstance().notifyPttEvent(EventType.LIST_ITEM_NO_RESPONSE, null)
        Terminal.getInstance().resetSelectMode()
        return
      }
    }
    if (fetchRequested) {
      // After a page request, the cursor resting at the left of row 21 is taken as the end of the
      // list and reported with an empty list. Setting fetchDone makes the parseItems call below
      // return without reading.
      if (isCursorAtTop && Terminal.getInstance().cursorRow == 21) {
        fetchRequested = false
        fetchStarted = false
        fetchDone = true
        Terminal.getInstance().notifyPttEvent(EventType.LIST_FETCHED_COMPLETED, mutableListOf<EssenceItem>())
      }
    }
    parseItems()
  }

  fun requestNextPage() {
    Logger.logVerbose("ESSENCE", "fetchNext")
    Terminal.getInstance().resetLineUpdates()
    fetchRequested = true
    PttActions.nextPageSpace()
  }

  fun startFetch() {
    Logger.logVerbose("ESSENCE", "startFetch")
    if (placeholder) {
      return
    }
    if (fetchStarted) {
      return
    }
    // While row 2 shows the header text checked by isAbsorbing, the fetch ends at once with an
    // empty list.
    if (isAbsorbing) {
      Terminal.getInstance().notifyPttEvent(EventType.LIST_FETCHED_COMPLETED, mutableListOf<EssenceItem>())
      return
    }
    // Typing 1 and Enter jumps to item 1, and onTerminalChange restarts the fetch once page one
    // shows.
    if (!isPageOne) {
      awaitingPage = true
      PttActions.sendInput("1\r")
      return
    }
    fetchStarted = true
    fetchRequested = false
    fetchDone = false
    parseItems()
  }

  override fun toString(): String {
    val seq = if (sequence.size > 0) "z-" + sequence.joinToString("-") else "z"
    return "BoardEssenceState " + getLabel() + " " + seq
  }

  fun parseItems(): ArrayList<EssenceItem> {
    val result = ArrayList<EssenceItem>()
    // Rows are read only between startFetch and the end of the list, and only while the cursor is
    // at the left edge.
    if (!fetchStarted || fetchDone) {
      return result
    }
    if (!isCursorAtTop) {
      return result
    }
    fetchRequested = false
    var row = 2
    val maxRow = 21
    while (row <= maxRow) {
      val line = Terminal.getInstance().getLineString(row)
      if (line.trim().isEmpty()) {
        fetchDone = true
        break
      }
      var n: Int
      // Each row is fixed-width: columns 2 to 5 hold the item number, 8 to 54 the subject, and the
      // rest the author with an optional bracketed tag. A non-numeric number column stops parsing
      // and returns the rows read so far without sending any event.
      val seq = line.substring(2, 6).trim()
      try {
        n = seq.toInt()
      } catch (e: NumberFormatException) {
        return result
      }

      val subject = Big5Encoder.decode(line.substring(8, 55))
      val matcher = itemPattern.matcher(line.substring(55).trim())
      var author = ""
      var info = ""
      if (matcher.find()) {
        author = matcher.group(1)?.let { Big5Encoder.decode(it) } ?: ""
        info = matcher.group(2) ?: ""
      }
      result.add(EssenceItem(n, subject, author, info))
      row++
    }
    // A page with no blank row among rows 2 to 21 (20 items) goes out as an update. A blank row
    // ends the list and clears fetchStarted.
    if (!fetchDone) {
      Terminal.getInstance().notifyPttEvent(EventType.LIST_FETCHED_UPDATED, result)
      return result
    } else {
      fetchStarted = false
      Terminal.getInstance().notifyPttEvent(EventType.LIST_FETCHED_COMPLETED, result)
    }

    return result
  }

  override fun onNextState(target: State?) {
    if (placeholder) {
      PttActions.goBack()
      return
    }

    val refSequence : MutableList<Int>
    val refTitle : String
   if (!(target is BoardEssenseState || (target is ArticleViewState && target.essenceSequence != null))) {
     PttActions.leaveArticleView()
   } else {
     if (target is BoardEssenseState) {
        refSequence = target.sequence
        refTitle = target.title
      } else {
        refSequence = (target as ArticleViewState).essenceSequence
        refTitle = ""
      }

      // select the next item when the target lies below this directory
      if (refSequence.size > sequence.size) {
        var follows = true
        for (i in 0..sequence.size - 1) {
          if (sequence[i].toInt() != refSequence[i].toInt()) {
            follows = false
            break
          }
        }
        if (follows) {
          // For example, at path [2] with target [2,5,1], item 5 is selected next.
          val seq = refSequence.get(sequence.size)
          lastTitle = refTitle
          PttActions.sendSelectItem(seq, lastTitle)
          return
        }
      }

      PttActions.leaveArticleView()
    }
  }

  companion object {

    /**
     * Group 1 is a first token that starts with neither whitespace nor '[', and group 2 is an
     * optional bracketed token. For example, "abc [x]" gives "abc" and "[x]".
     */
    private val itemPattern : Pattern = Pattern.compile("([^\\s\\[]\\S*)?\\s*(\\[\\S+\\])?")


    @JvmStatic fun recognize(terminal: Terminal): State? {
      var firstLine = terminal.getLine(0)
      var line23 = terminal.getLine(23)
      val atTop = terminal.cursorCol <= 1 // at top can be 0
      val lastActioned = line23.startsWith("新位置 (可輸入多層數字):")
      if (firstLine.startsWith("【精華文章") && (atTop || lastActioned)) {
        val boardName = State.currentBoardName()
        if (boardName != null) {
          // continue from the sequence of the current essence state; going back, the one under the
          // state being left (that state is popped only once this screen is recognised)
          val last = if (PttActions.isBackPressed()) State.previousState() else State.currentState()
          val seq = mutableListOf<Int>()
          val title : String
          if (last is BoardEssenseState ) {
            seq.addAll(last.sequence)
            title = last.title
          } else {
            title = ""
          }

          var end = firstLine.indexOf("看板《")
          if (end == -1) {
              end = firstLine.length
          }
          // The directory title lies between column 6 and the board marker, or runs to the end of
          // the line when there is no marker.
          var posTitle = firstLine.substring(6, end).trim()

          if (Terminal.getInstance().enteringId != null && posTitle.startsWith(Terminal.getInstance().enteringIdInput)) {
            // entered a new level: append the selected item number
            if (title.isEmpty() || title != posTitle) {
              seq.add(Terminal.getInstance().enteringId)
            }
          }

          return BoardEssenseState(boardName, seq, posTitle)
        }
        return BoardEssenseState()
      }

      return null
    }
  }
}
