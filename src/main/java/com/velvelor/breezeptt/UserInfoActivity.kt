/*
 * Shows one user's profile, fetched through the shared command queue and drawn into two text
 * views. onCreate reads the required user id, and onResume queues a UserInfoCommand in the
 * USER_INFO group, starts the queue and attaches a listener. That listener either shows an error
 * dialog that closes the screen, or fills the labelled detail view and the name card view.
 * onDestroy aborts the same group, so the command group onResume enqueues is cleaned up with the
 * activity.
 */
package com.velvelor.breezeptt

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.velvelor.breezeptt.base.PermissionAwareActivity
import com.velvelor.breezeptt.ansi.AnsiTextUtils
import com.velvelor.breezeptt.ansi.ColorUtils
import com.velvelor.breezeptt.command.CommandQueue
import com.velvelor.breezeptt.command.PttCommand
import com.velvelor.breezeptt.command.UserInfoCommand

class UserInfoActivity : PermissionAwareActivity() {
    /**
     * Set in onCreate and read in onResume; onCreate always runs first, so the command never sees
     * an unset id.
     */
    private var userId: String = ""
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Keeps the name card at the same 82-column width that onCompleted applies, after rotation
        // or other configuration changes.
        AnsiTextUtils.applyColumnSize(findViewById<TextView>(ViewIds.txtNameCard), 82)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnsiTextUtils.applyOrientation(this)
        setContentView(R.layout.activity_user_info)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))

        // The !! makes a missing "userId" extra throw NullPointerException, so callers must always
        // supply it.
        userId = intent.getStringExtra("userId")!!
        title = "$userId 用戶資訊"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the commands onResume put in the USER_INFO group.
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.USER_INFO)
    }

    override fun onResume() {
        super.onResume()
        AnsiTextUtils.applyOrientation(this)

        // onResume runs every time the screen returns to the foreground, so each return queues and
        // runs a fresh lookup.
        val command: PttCommand = UserInfoCommand(userId)
        CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.USER_INFO)
        CommandQueue.getInstance().process()
        command.setListener(object : PttCommand.CommandListener() {
            override fun onError(errorCode: PttCommand.ErrorCode?, message: String?) {
                AlertDialog.Builder(this@UserInfoActivity)
                    .setMessage("找不到這個ID")
                    .setPositiveButton("OK", null)
                    .setOnDismissListener(object : DialogInterface.OnDismissListener {
                        // Any dismissal, whether by OK or otherwise, closes the screen.
                        override fun onDismiss(di: DialogInterface?) {
                            finish()
                        }
                    })
                    .create().show()
            }

            override fun onCompleted(result: Any?) {
                // Assumes UserInfoCommand always completes with a UserProfile. Any other result
                // throws ClassCastException.
                val profile: UserInfoCommand.UserProfile = result as UserInfoCommand.UserProfile
                // Each label is HTML-rendered bold text, with a <br> before it except the first,
                // followed by the field value appended as plain text.
                val builder = SpannableStringBuilder()
                builder.append(AnsiTextUtils.fromHtmlCompat("<b>ＩＤ暱稱:</b>  ")).append(profile.nickname)
                    .append(AnsiTextUtils.fromHtmlCompat("<br><b>經濟狀況:</b>  ")).append(profile.economyStatus)
                    .append(AnsiTextUtils.fromHtmlCompat("<br><b>登入次數:</b>  ")).append(profile.loginCount)
                    .append(AnsiTextUtils.fromHtmlCompat("<br><b>有效文章:</b>  ")).append(profile.validArticles)
                    .append(AnsiTextUtils.fromHtmlCompat("<br><b>目前動態:</b>  ")).append(profile.currentStatus)
                    .append(AnsiTextUtils.fromHtmlCompat("<br><b>私人信箱:</b>  ")).append(profile.privateMailbox)
                    .append(AnsiTextUtils.fromHtmlCompat("<br><b>上次上站:</b>  ")).append(profile.lastLogin)
                    .append(AnsiTextUtils.fromHtmlCompat("<br><b>上次故鄉:</b>  ")).append(profile.lastFailure)
                    .append(AnsiTextUtils.fromHtmlCompat("<br><b>五子棋:</b>  ")).append(profile.gomokuScore)
                    .append(AnsiTextUtils.fromHtmlCompat("<br><b>象棋戰績:</b>  ")).append(profile.chessRecord)
                findViewById<TextView>(ViewIds.txtInfo)!!.setText(builder)

                // The name card uses palette index 7 for text on index 0 for background, and then
                // shows the profile's already styled content.
                AnsiTextUtils.applyColumnSize(findViewById<TextView>(ViewIds.txtNameCard), 82)
                findViewById<TextView>(ViewIds.txtNameCard)!!.setTextColor(ColorUtils.getColorByIndex(7))
                findViewById<TextView>(ViewIds.txtNameCard)!!.setBackgroundColor(ColorUtils.getColorByIndex(0))
                findViewById<TextView>(ViewIds.txtNameCard)!!.setText(profile.styledContent)
            }
        })
    }

}
