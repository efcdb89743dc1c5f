/*
 * Turns colon-separated action strings from the terminal-mode controller into effects: queued
 * terminal commands, a login, typed text, or a done notice for the controller's listener. A login
 * either sends the saved credentials right away or opens a dialog. In that dialog, two text
 * watchers keep the login button enabled only while both fields hold text. The button click and
 * the keyboard's send action both go through performLogin, which records the entered values,
 * closes the dialog and sends each value after a pause.
 */
package com.velvelor.breezeptt.terminal_mode

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velvelor.breezeptt.R
import com.velvelor.breezeptt.command.BackCommand
import com.velvelor.breezeptt.command.CommandQueue
import com.velvelor.breezeptt.command.LeaveCommand
import com.velvelor.breezeptt.command.PttCommand
import com.velvelor.breezeptt.storage.AppPreferences
import com.velvelor.breezeptt.terminal.PttActions
import com.velvelor.breezeptt.terminal.Terminal
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ActionRunner {

    /**
     * The action's first field picks the branch and its second field is the argument, e.g.
     * "key:abc" splits into ["key", "abc"] and types "abc". Because the string is split on every
     * colon, "key:a:b" types only "a".
     */
    fun runAction(manager: TerminalModeController, action: String, context: Context) {
        var colon = action.split(":")
        if (colon.size < 1) return
        when (colon[0]) {
            // execute command
            "launch" -> {
                // Each known target enqueues one command in the TERMINAL group and then calls
                // process(), so the queue runs without waiting for another trigger.
                when (colon[1]) {
                    "top" -> {
                        val backCmd = BackCommand()
                        CommandQueue.getInstance().enqueueInGroup(backCmd, PttCommand.CommandGroup.TERMINAL)
                        CommandQueue.getInstance().process()
                    }
                    "favorite" -> {
                        val leaveCmd = LeaveCommand()
                        CommandQueue.getInstance().enqueueInGroup(leaveCmd, PttCommand.CommandGroup.TERMINAL)
                        CommandQueue.getInstance().process()
                    }
                    else -> {

                    }
                }
            }

            // login behavior
            "login" -> {
                // The stored credentials are used only when the argument exactly matches the saved
                // username. An empty argument or a different name falls through to the dialog.
                if (colon[1].isNotEmpty() && colon[1] == AppPreferences.getInstance().username) {
                    // saved user: send the stored credentials without asking
                    GlobalScope.launch {
                        PttActions.sendUsername()

                        // hard-coded 300ms delay between username and password
                        delay(300)

                        PttActions.sendPassword()
                    }
                    // Returning here keeps the dialog from opening on top of the automatic login.
                    return
                }
                showLoginDialog(context)
            }

            // input key
            "key" -> {
                manager.inputText(colon[1])
            }

            "paste" -> {
                manager.notifyListenerDone()
            }

            else -> {

            }
        }
    }

    // show login dialog
    fun showLoginDialog(context: Context) {
        // The views are looked up after show() because the dialog's layout is inflated only once
        // it is shown.
        val dialog = AlertDialog.Builder(context)
            .setView(R.layout.login_dialog)
            .setTitle("請輸入ID 與密碼")
            .show()
        // Touches outside the dialog won't dismiss it, so the user must log in or cancel another
        // way.
        dialog.setCanceledOnTouchOutside(false)

        val usernameTextView = dialog.findViewById<EditText>(R.id.editUsername)!!
        val passwordTextView = dialog.findViewById<EditText>(R.id.editPassword)!!
        val checkSavePassword = dialog.findViewById<CheckBox>(R.id.checkSavePassword)!!
        val button = dialog.findViewById<Button>(R.id.btnLogin)!!

        checkSavePassword.isChecked = AppPreferences.getInstance().shouldSavePassword()

        // The button starts disabled. The watchers added next enable it once both fields are
        // filled.
        button.isEnabled = false

        // The watchers are registered before the fields are filled below, so the restored text
        // already triggers them. With a saved username and password, the button starts enabled.
        usernameTextView.addTextChangedListener(UsernameWatcher(passwordTextView, button))
        passwordTextView.addTextChangedListener(PasswordWatcher(usernameTextView, button))
        passwordTextView.setOnEditorActionListener(PasswordEditorActionListener(usernameTextView, passwordTextView, checkSavePassword, dialog))

        // restore saved username, and password if it was saved
        val username = AppPreferences.getInstance().username
        usernameTextView.setText(username)
        if (AppPreferences.getInstance().shouldSavePassword()) {
            val password = AppPreferences.getInstance().password
            passwordTextView.setText(password)
        }

        button.setOnClickListener(LoginButtonClickListener(usernameTextView, passwordTextView, checkSavePassword, dialog))
    }

    // login: update prefs, pass info to terminal and send
    private fun performLogin(usernameTextView: EditText, passwordTextView: EditText, checkSavePassword: CheckBox, dialog: AlertDialog) {
        val username = usernameTextView.text.toString()
        val password = passwordTextView.text.toString()
        val checked = checkSavePassword.isChecked
        // The password is handed to the terminal on every login, but only the save-password choice
        // is written to the preferences here.
        Terminal.getInstance().setLoginInfo(username, password)
        AppPreferences.getInstance().setShouldSavePassword(checked) // whether to save password

        // The dialog is dismissed before the input is sent, so its views are not read again after
        // this point.
        dialog.dismiss()


        GlobalScope.launch {
            // Each value ends in a carriage return and line feed to submit it as a line. The
            // password follows 300 ms later, as in the automatic login.
            PttActions.sendInput("$username\r\n")

            delay(300)

            PttActions.sendInput("$password\r\n")
        }
    }

    /**
     * whether login button can be enabled.
     */
    private class UsernameWatcher(val passwordTextView: EditText, val button: Button) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        /**
         * Re-checked on every edit, e.g. "abc" here with an empty password field leaves the button
         * disabled.
         */
        override fun afterTextChanged(editable: Editable) {
            button.isEnabled = !TextUtils.isEmpty(editable.toString()) && !TextUtils.isEmpty(
                passwordTextView.text.toString()
            )
        }
    }

    private class PasswordWatcher(val usernameTextView: EditText, val button: Button) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        /**
         * Mirror of UsernameWatcher: the button is enabled only while this field and the username
         * field are both non-empty.
         */
        override fun afterTextChanged(editable: Editable) {
            button.isEnabled = !TextUtils.isEmpty(editable.toString()) && !TextUtils.isEmpty(
                usernameTextView.text.toString()
            )
        }
    }

    private class PasswordEditorActionListener(val usernameTextView: EditText, val passwordTextView: EditText, val checkSavePassword: CheckBox, val dialog: AlertDialog) : TextView.OnEditorActionListener {
        override fun onEditorAction(textView: TextView?, actionID: Int, keyEvent_nullable: KeyEvent?): Boolean {
            // Only the IME send action logs in. Other editor actions are ignored, and this check
            // does not look at whether the button is enabled.
            if (actionID == EditorInfo.IME_ACTION_SEND) {
                performLogin(usernameTextView, passwordTextView, checkSavePassword, dialog)
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs after the login.
            return false
        }
    }

    private class LoginButtonClickListener(val usernameTextView: EditText, val passwordTextView: EditText, val checkSavePassword: CheckBox, val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Same path as the keyboard send action. This one is reachable only while the watchers
            // keep the button enabled.
            performLogin(usernameTextView, passwordTextView, checkSavePassword, dialog)
        }
    }
}
