/*
 * Debug screen with one button that flips the stored pttType preference between "ptt" and "ptt2"
 * on each tap.
 */
package com.velvelor.breezeptt.debug

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.velvelor.breezeptt.R
import com.velvelor.breezeptt.ViewIds
import com.velvelor.breezeptt.settings.AppPreferences

class DebugActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_debug)

        this.setSupportActionBar(
            findViewById<Toolbar>(ViewIds.toolbar)
        )

        val btnSwitchPTT = findViewById<View>(R.id.btnSwithPTT) as Button
        btnSwitchPTT.setOnClickListener(PttToggleListener)
    }

    /**
     * A stateless singleton listener that reads the preferences instance on every click, so it
     * never holds a stale value.
     */
    private object PttToggleListener : View.OnClickListener {
        override fun onClick(v: View?) {
            val prefs = AppPreferences.getInstance()
            // Any stored value other than "ptt" becomes "ptt", so two taps starting from "ptt"
            // bring it back to "ptt".
            if (prefs.pttType == "ptt") {
                prefs.pttType = "ptt2"
            } else {
                prefs.pttType = "ptt"
            }
        }
    }
}
