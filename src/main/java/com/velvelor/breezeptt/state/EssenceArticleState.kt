/*
 * Recognizes an essence article screen by the fixed texts checked on rows 0, 1 and 23, and keeps
 * the rest of row 1 after its first four characters, trimmed, as the sequence that equality
 * compares.
 */
package com.velvelor.breezeptt.state

import com.velvelor.breezeptt.terminal.Terminal

class EssenceArticleState(private val sequence: String) : State() {
  override fun equals(other: Any?): Boolean {
    return other is EssenceArticleState && sequence == other.sequence
  }

  companion object {

    @JvmStatic fun recognize(terminal: Terminal): State? {
      val firstLine = terminal.getLine(0)
      val secondLine = terminal.getLine(1)
      if (firstLine.startsWith("【精華文章")) {
        if (secondLine.startsWith("我在哪？")) {
          if (terminal.getLine(23).contains("請按任意鍵繼續")) {
            return EssenceArticleState(secondLine.substring(4).trim())
          }
        }
      }
      return null
    }
  }
}
