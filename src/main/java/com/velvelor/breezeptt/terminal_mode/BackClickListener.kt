/*
 * Click listener for the shortcut strip's back button: every click calls
 * PttActions.leaveArticleView().
 */
package com.velvelor.breezeptt.terminal_mode

import android.view.View
import com.velvelor.breezeptt.terminal.PttActions

object BackClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        PttActions.leaveArticleView()
    }
}
