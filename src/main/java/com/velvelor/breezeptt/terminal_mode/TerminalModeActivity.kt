/*
 * Runs the terminal screen. onCreate wires a TerminalTextView to a TerminalModeController, a
 * gesture detector and a listener on the shared Terminal singleton. After that, text, connection
 * and state events keep the view in step: single-cell changes are patched in place, and anything
 * else redraws rows 0 to 23 through AnsiTextUtils. Each text change also rebuilds the
 * shortcut-button strip, but only when the controller's list differs by action. Orientation
 * decides which button strip and scroll view are visible and whether scaling is allowed, and a
 * global layout listener infers whether the keyboard is showing. A ReplyWaitCommand is queued to
 * reconnect when the terminal is disconnected at onStart or drops while the activity is started.
 */
package com.velvelor.breezeptt.terminal_mode

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.button.MaterialButton
import com.nex3z.flowlayout.FlowLayout
import com.velvelor.breezeptt.PTTApplication
import com.velvelor.breezeptt.R
import com.velvelor.breezeptt.UI.LinkTouchMovementMethod
import com.velvelor.breezeptt.ViewIds
import com.velvelor.breezeptt.analytics.FirebaseEvents
import com.velvelor.breezeptt.ansi.AnsiTextUtils
import com.velvelor.breezeptt.ansi.Logger
import com.velvelor.breezeptt.command.CommandQueue
import com.velvelor.breezeptt.command.PttCommand
import com.velvelor.breezeptt.command.ReplyWaitCommand
import com.velvelor.breezeptt.state.ArticleEditState
import com.velvelor.breezeptt.state.ArticleViewState
import com.velvelor.breezeptt.state.BoardArticlesListState
import com.velvelor.breezeptt.state.DisconnectedState
import com.velvelor.breezeptt.state.MainMenuState
import com.velvelor.breezeptt.state.State
import com.velvelor.breezeptt.terminal.EventType
import com.velvelor.breezeptt.terminal.PttActions
import com.velvelor.breezeptt.terminal.Terminal
import com.velvelor.breezeptt.terminal.TextSelection
import com.velvelor.breezeptt.terminal_mode.smartbtn.ShortcutButton
import com.github.zawadz88.materialpopupmenu.popupMenu
import kotlin.math.abs

/**
 * Declared open. onCreate reports to analytics whether the running instance is a
 * TerminalModeStandaloneActivity.
 */
open class TerminalModeActivity : AppCompatActivity() {
    /**
     * Holds the list last drawn into the button strip. updateSmartButtons compares new lists
     * against it to skip rebuilding, and onConfigurationChanged clears it to force a redraw.
     */
    private var smartButtonItems: ArrayList<ShortcutButton> = ArrayList<ShortcutButton>()
    /**
     * Inner text view of the FlexTerminalView, assigned in onCreate. It is null before then, which
     * is why most uses go through ?.
     */
    var terminalView: TerminalTextView? = null
        private set
    /**
     * True only between onStart and onStop. A disconnect event queues a reconnect only while this
     * is true.
     */
    private var started = false
    /**
     * Set by showKeyboard, hideKeyboard and the layout listener. It chooses the keyboard menu icon
     * and which branch the show/hide menu item takes.
     */
    private var keyboardVisible = false
    /**
     * Tracks whether the view is at scale 1.3 rather than 1. registerLayoutListener resets it to
     * false together with the scale.
     */
    private var zoomed = false
    /**
     * Kept so that each re-registration removes the previous listener first; otherwise every
     * configuration change would add another one.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Shared with the view as its applicationKeys and passed to ActionRunner for shortcut clicks.
     */
    val controller: TerminalModeController = TerminalModeController()
    private val gestureListener: GestureListener = GestureListener()
    private val terminalListener: TerminalStateListener = TerminalStateListener()

    fun isStarted(): Boolean {
        return this.started
    }

    /**
     * True when the Terminal's current PTT state is ArticleEditState. Together with
     * getWaitingForInput, it decides whether the view's cursor is synced after a text change.
     */
    public fun getInEditor(): Boolean {
        return Terminal.getInstance().getPttState() is ArticleEditState
    }

    /**
     * Looks only at the text on the cursor row. Example with 80 columns: span is 79, so a cursor
     * at column 79 gives false straight away; a cursor at column 10 on a line whose remaining text
     * is all blanks gives true.
     */
    public fun getWaitingForInput(): Boolean {
        val terminal = Terminal.getInstance()
        val strCursorLine = terminal.getLineString(terminal.getCursorRow())
        val col = terminal.getCursorCol()
        val span = terminal.getColumns() - 1
        if (col >= span) {
            return false
        }
        // Nothing but blanks after the cursor means the board is waiting for typed input
        return strCursorLine.substring(terminal.getCursorCol()).trim().isEmpty()
    }

    /**
     * Setup order matters here. Queued commands are aborted first, the theme is set before the
     * layout is inflated, and the terminal listener is added before the first draw. After that,
     * state-dependent input is sent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.logVerbose("BBS", "TerminalModeActivity task id=$taskId")
        super.onCreate(savedInstanceState)
        FirebaseEvents.logEnterBbs(this is TerminalModeStandaloneActivity)
        // Aborts every queued command in all groups before this screen sets itself up.
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.ALL)
        // The theme must be applied before setContentView so the inflated layout picks it up.
        setTheme(R.style.TerminalModeTheme)
        this.setContentView(R.layout.activity_terminal_mode)
        // Only the inner text view is stored. The FlexTerminalView itself is looked up again by id
        // wherever scale, fit or fullscreen changes.
        this.terminalView = findViewById<FlexTerminalView>(ViewIds.flexTerminalView)!!.getTerminalTextView()
        terminalView?.setTextIsSelectable(true)
        terminalView?.setMovementMethod(LinkTouchMovementMethod.getInstance())
        terminalView?.setRawInputType(1)
        // Tapping a URL suspends the controller. onStart resumes it when the activity comes back.
        terminalView?.setUrlListener(object : TerminalTextView.UrlClickListener {
            override fun onUrlClick() {
                controller.suspend()
            }
        })
        // The BottomAppBar acts as the support action bar, so the options menu inflated in
        // onCreateOptionsMenu appears there.
        this.setSupportActionBar(findViewById<BottomAppBar>(ViewIds.bottomBar))
        this.applyOrientationLayout()
        // This placeholder stays on screen only while the state is DisconnectedState; otherwise
        // the screen render at the end of onCreate replaces it.
        showStatusMessage("連線中 ...")
        this.registerLayoutListener()
        // Removed again in onDestroy.
        Terminal.getInstance().addListener(terminalListener)
        val detector = GestureDetector(this, gestureListener)
        terminalView?.applicationKeys = controller
        // All touches go to the gesture detector, and its return value decides whether the touch
        // is consumed. Taps, double taps, flings and scrolls are handled in GestureListener.
        terminalView?.setOnTouchListener(
            object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    return detector.onTouchEvent(event)
                }
            })
        // On click, the current text is handed to controller.appendText when it is a
        // SpannableStringBuilder, and the orientation layout is re-applied in every case.
        terminalView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (terminalView!!.getText() is SpannableStringBuilder) {
                    controller.appendText(terminalView!!.getText() as SpannableStringBuilder)
                }
                applyOrientationLayout()
            }
        })
        val terminal = Terminal.getInstance()
        // One key is sent depending on the state already showing: "0" in an article view, "$" in a
        // board's article list, and nothing otherwise.
        if (terminal.getPttState() is ArticleViewState) {
            PttActions.sendInput("0")
        } else {
            if ((Terminal.getInstance()).getPttState() is BoardArticlesListState) {
                PttActions.sendInput("$")
            }
        }
        // Maps controller callbacks onto the view and keyboard: visibility shows or hides the
        // keyboard, onDismiss pastes from the clipboard, focus toggles touch cursor movement,
        // dismissible toggles cursor visibility, and enabled changes are ignored.
        controller.setListener(object : TerminalModeController.Listener {
            override fun onSmartButtonsChanged(smartButtonItems: List<ShortcutButton>) {
                updateSmartButtons(smartButtonItems)
            }

            override fun onVisibilityChanged(visible: Boolean) {
                if (visible) {
                    showKeyboard()
                } else {
                    hideKeyboard()
                }
            }

            override fun onInputTypeChanged(inputType: InputType) {
                terminalView?.setTextInputType(inputType)
            }

            override fun onDismiss() {
                terminalView?.pasteFromClipboard()
            }

            override fun onFocusChanged(enabled: Boolean) {
                terminalView?.setEnableTouchCursorMove(enabled)
            }

            override fun onDismissibleChanged(dismissible: Boolean) {
                terminalView?.setCursorVisible(dismissible)
            }

            override fun onEnabledChanged(enabled: Boolean) {
            }
        })
        // smartButtonItems starts empty, so a non-empty controller list is drawn here. An empty
        // list compares equal and the strip is left as inflated.
        this.updateSmartButtons(controller.getSmartButtons())
        // When disconnected, the "connecting" message stays up and onStart queues the reconnect;
        // otherwise the current screen is drawn at once.
        val terminal2 = Terminal.getInstance()
        if (terminal2.getPttState() !is DisconnectedState) {
            terminalView?.setText(AnsiTextUtils.buildSpannedRange(Terminal.getInstance(), 0, 23))
        }
    }

    /**
     * Called from onCreate and onConfigurationChanged. Each call resets the zoom to scale 1 and
     * replaces any earlier layout listener.
     */
    private fun registerLayoutListener() {
        findViewById<FlexTerminalView>(ViewIds.flexTerminalView)!!.scale = 1f
        this.zoomed = false
        val viewGroup = terminalView?.getParent() as ViewGroup
        layoutListener?.let { viewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(it) }
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val rect = Rect()
                    viewGroup.getWindowVisibleDisplayFrame(rect)
                    val height = viewGroup.getRootView().getHeight()
                    // d is the root-view height hidden below the visible frame. Example: root
                    // height 2000 with visible bottom at 1100 gives d = 900, which is over 300, so
                    // the keyboard counts as visible. A visible bottom of 1950 gives 50, so it
                    // counts as hidden.
                    val d = (height - rect.bottom).toDouble()
                    // More than 15% of the screen covered is taken as the soft keyboard being shown
                    if (d > height.toDouble() * 0.15) {
                        setKeyboardVisible(true)
                    } else {
                        setKeyboardVisible(false)
                    }
                    // Runs on every global layout pass, so the visibility of the orientation views
                    // is reasserted each time.
                    applyOrientationLayout()
                }
            }
        layoutListener = listener
        viewGroup.getViewTreeObserver().addOnGlobalLayoutListener(listener)
    }

    /**
     * Queues a ReplyWaitCommand in the TERMINAL group and processes the queue at once. It is used
     * from onStart when the terminal is disconnected, and on a disconnect event while the activity
     * is started.
     */
    private fun postSessionAction() {
        val command = ReplyWaitCommand()
        CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.TERMINAL)
        CommandQueue.getInstance().process()
    }

    /**
     * The orientation-2 branch shows the smartButtons strip and scrollViewLandscape, hides their
     * portrait counterparts and turns scaling off. Any other orientation does the reverse, turns
     * scaling on and clears the system UI flags. Because each visibility is set outright, repeated
     * calls are harmless.
     */
    private fun applyOrientationLayout() {
        val orientation = getResources().getConfiguration().orientation
        if (orientation == 2) {
            val viewTmp = findViewById<FlowLayout>(ViewIds.smartButtons)
            viewTmp!!.setVisibility(View.VISIBLE)
            val viewTmpPortrait = findViewById<FlowLayout>(ViewIds.smartButtonsPortrait)
            viewTmpPortrait!!.setVisibility(View.GONE)
            val viewTmpLandscape = findViewById<ScrollView>(ViewIds.scrollViewLandscape)
            viewTmpLandscape!!.setVisibility(View.VISIBLE)
            val viewTmpPortrait1 = findViewById<ScrollView>(ViewIds.scrollView)
            viewTmpPortrait1!!.setVisibility(View.GONE)
            // scalingEnabled also decides whether the zoom menu item is visible in
            // onPrepareOptionsMenu.
            findViewById<FlexTerminalView>(ViewIds.flexTerminalView)!!.scalingEnabled = false
            terminalView?.setSystemUiVisibility(1285)
        } else {

            val viewTmp = findViewById<FlowLayout>(ViewIds.smartButtons)
            viewTmp!!.setVisibility(View.GONE)
            val viewTmpPortrait = findViewById<FlowLayout>(ViewIds.smartButtonsPortrait)
            viewTmpPortrait!!.setVisibility(View.VISIBLE)

            val viewTmpLandscape = findViewById<ScrollView>(ViewIds.scrollViewLandscape)
            viewTmpLandscape!!.setVisibility(View.GONE)
            val viewTmpPortrait1 = findViewById<ScrollView>(ViewIds.scrollView)
            viewTmpPortrait1!!.setVisibility(View.VISIBLE)

            findViewById<FlexTerminalView>(ViewIds.flexTerminalView)!!.scalingEnabled = true
            terminalView?.setSystemUiVisibility(0)
        }
    }

    /**
     * Handles the change in place, in this order: fix view visibility, re-register the layout
     * listener (which resets zoom), fit the view, redraw the buttons and refresh the menu.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        this.applyOrientationLayout()
        this.registerLayoutListener()
        val view = findViewById<FlexTerminalView>(ViewIds.flexTerminalView)
        view?.fitToScreen()
        // Without clearing, an unchanged action list would be skipped and the newly visible strip
        // for this orientation would stay unfilled.
        this.smartButtonItems.clear()
        this.updateSmartButtons(controller.getSmartButtons())
        this.invalidateOptionsMenu()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
    }

    public override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        getMenuInflater().inflate(R.menu.terminal_mode_bottommenu, menu)
        return true
    }

    /**
     * Icons follow keyboardVisible and zoomed. The zoom item is shown only while scaling is
     * enabled, and the fullscreen item is always hidden.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (this.keyboardVisible == true) {
            menu?.findItem(R.id.show_hide_keyboard)?.setIcon(R.drawable.ic_keyboard_hide_black_24dp)
        } else {
            menu?.findItem(R.id.show_hide_keyboard)?.setIcon(R.drawable.ic_keyboard_black_24dp)
        }
        if (this.zoomed == true) {
            menu?.findItem(R.id.zoom_in_out)?.setIcon(R.drawable.ic_zoom_out)
        } else {
            menu?.findItem(R.id.zoom_in_out)?.setIcon(R.drawable.ic_zoom_in)
        }
        menu?.findItem(R.id.zoom_in_out)?.setVisible(findViewById<FlexTerminalView>(ViewIds.flexTerminalView)!!.scalingEnabled)
        menu?.findItem(R.id.fullscreen)?.setVisible(false)
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The help, fullscreen and launch_shortcut branches fall through to super after acting. The
     * other handled items return true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item?.getItemId()) {
            R.id.help -> {
                this.showHelpDialog()
            }
            R.id.action_keyboard -> {
                // Shows the virtual keyboard sheet with a callback that re-applies the orientation
                // layout.
                VirtualKeyboardFragment(object : Runnable {
                    override fun run() {
                        applyOrientationLayout()
                    }
                }).show(supportFragmentManager, "action key")
                return true
            }
            R.id.fullscreen -> {
                findViewById<CoordinatorLayout>(ViewIds.bottom)!!.setVisibility(View.GONE)
                findViewById<FlexTerminalView>(ViewIds.flexTerminalView)!!.setFullScreen(true)
                findViewById<FlexTerminalView>(ViewIds.flexTerminalView)!!.fitToScreen()
            }
            R.id.launch_shortcut -> {
                // The popup is built by MainMenuBuilder, whose tools section holds the six launch
                // items. Dismissing it re-applies the orientation layout.
                val helper = popupMenu(MainMenuBuilder)
                val anchor = findViewById<View>(ViewIds.launchAnchor)
                helper.show(this, anchor!!)
                helper.setOnDismissListener { applyOrientationLayout() }
            }
            R.id.show_hide_keyboard -> {
                if (this.keyboardVisible == false) {
                    this.showKeyboard()
                } else {
                    this.hideKeyboard()
                    this.invalidateOptionsMenu()
                }
                return true
            }
            R.id.zoom_in_out -> {
                // Toggles between scale 1 and 1.3, flips the flag afterwards and invalidates the
                // menu so the zoom icon swaps.
                if (this.zoomed == true) {
                    findViewById<FlexTerminalView>(ViewIds.flexTerminalView)!!.setViewScale(1f)
                } else {
                    findViewById<FlexTerminalView>(ViewIds.flexTerminalView)!!.setViewScale(1.3f)
                }
                this.zoomed = !this.zoomed
                this.invalidateOptionsMenu()
                return true
            }

            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the help dialog from an HTML string. API 24 and later use the fromHtml overload that
     * takes flags; older versions use the single-argument form.
     */
    fun showHelpDialog() {
        val str =
            "<font color=\'#5ED3FF\'>點擊PTT畫面一下</font>: <small>右方向鍵/進入項目</small><br><font color=\'#5ED3FF\'>點擊PTT畫面兩下</font>: <small>Enter</small><br><font color=\'#5ED3FF\'>上下滑動</font>:  <small>方向鍵上下移動</small><br><font color=\'#5ED3FF\'>由右至左快速滑動</font>:   <small>左方向鍵/退回</small><br><br><font color=\'#5ED3FF\'>兩指縮放</font>:   <small>放大畫面（不適用全螢幕模式)</small><br><font color=\'#5ED3FF\'>兩指移動</font>:   <small>放大之後平移畫面</small><br><font color=\'#5ED3FF\'>螢幕橫放</font>:   <small>全螢幕模式</small><br>"
        val spanned: Spanned
        if (24 <= Build.VERSION.SDK_INT) {
            spanned = Html.fromHtml(str, 0)
        } else {
            spanned = Html.fromHtml(str)
        }
        AlertDialog.Builder(this).setTitle("操作說明").setMessage(spanned).setPositiveButton("OK", null).show()
    }

    /**
     * Turns app notifications on, marks the activity started and resumes the controller, which
     * pairs with the suspend on a URL click. If the terminal is disconnected, a reconnect is
     * queued.
     */
    override fun onStart() {
        super.onStart()
        PTTApplication.getInstance().setNotifyEnabled(true)
        this.applyOrientationLayout()
        this.started = true
        this.controller.resume()
        val terminal = Terminal.getInstance()
        if (terminal.getPttState() is DisconnectedState) {
            postSessionAction()
        }
    }

    /**
     * After this, disconnect events only show the status message and no longer queue a reconnect.
     */
    override fun onStop() {
        super.onStop()
        this.started = false
        PTTApplication.getInstance().setNotifyEnabled(false)
    }

    /**
     * Terminal is a process-wide singleton, so the listener added in onCreate has to be removed
     * here, or it would keep calling into this activity.
     */
    public override fun onDestroy() {
        super.onDestroy()
        Terminal.getInstance().removeListener(this.terminalListener)
    }

    private fun hideKeyboard() {
        val inputMethodManager = getSystemService("input_method") as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(terminalView?.getWindowToken(), 0)
        this.keyboardVisible = false
    }

    /**
     * Focus is taken first, then restartInput makes the input method re-read the view's current
     * input type before the soft keyboard is shown.
     */
    private fun showKeyboard() {
        terminalView?.requestFocus()
        val inputMethodManager = getSystemService("input_method") as InputMethodManager
        inputMethodManager.restartInput(terminalView)
        inputMethodManager.showSoftInput(terminalView, 2)
        this.keyboardVisible = true
    }

    /**
     * Compares size first, then each action by index. Labels, icons and sizes are ignored, so two
     * lists with the same actions in the same order count as equal even if their labels differ.
     */
    fun areButtonListsEqual(list1: List<ShortcutButton>, list2: List<ShortcutButton>): Boolean {
        if (list1.size != list2.size) {
            return false
        }
        var i: Int = 0
        val size = list1.size
        while (i < size) {
            if (list2[i].getAction() != list1[i].getAction()) {
                return false
            }
            i++
        }
        return true
    }

    /**
     * Rebuilds the strip from scratch: a back button first, an APP button when the controller is
     * active, then one button per item. The incoming list is copied into smartButtonItems as the
     * base for the next comparison.
     */
    fun updateSmartButtons(smartButtonItems: List<ShortcutButton>) {
        val list2 = smartButtonItems
        val list1 = this.smartButtonItems
        if (areButtonListsEqual(list1, list2)) {
            return
        }
        this.smartButtonItems = ArrayList<ShortcutButton>(smartButtonItems)
        val orientation = getResources().getConfiguration().orientation
        // This local shadows the terminalView field. It holds the button FlowLayout for the
        // current orientation.
        val terminalView = findViewById<FlowLayout>(if (orientation == 2) ViewIds.smartButtons else ViewIds.smartButtonsPortrait)!!
        terminalView.removeAllViews()
        val backBtn = MaterialButton(this)
        backBtn.setText("←")
        backBtn.setTextColor(-256)
        backBtn.setOnClickListener(BackClickListener)
        terminalView.addView(backBtn)
        // The APP button appears only while controller.isActive(). It gets a shorter label in
        // landscape, and clicking it applies the controller's context to this activity.
        if (this.controller.isActive()) {
            val activeBtn = MaterialButton(this)
            activeBtn.setText((if (orientation == 2) "APP" else "APP Mode"))
            activeBtn.setTextColor(-256)
            activeBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    controller.applyContext(this@TerminalModeActivity)
                }
            })
            terminalView.addView(activeBtn)
        }
        for (item in this.smartButtonItems) {
            val shortcutBtn = MaterialButton(this)
            shortcutBtn.setSupportAllCaps(false)
            shortcutBtn.setText(item.getLabel())
            // In landscape, buttons drop their icon, use the short label at size 12, and a nonzero
            // getHeight() value, converted from dp, becomes the button's width.
            if (orientation == 2) {
                shortcutBtn.setIcon(null)
                shortcutBtn.setText(item.getShortLabel())
                shortcutBtn.setTextSize(1, 12.0f)
                if (item.getHeight() != 0.0f) {
                    shortcutBtn.setLayoutParams(
                        ViewGroup.LayoutParams(
                            AnsiTextUtils.dpToPx(item.getHeight()),
                            -2
                        )
                    )
                }
            } else {
                // In portrait, buttons use the full label at size 16. A nonzero getPriority() is
                // used as the icon resource at 18 dp, and a nonzero getWidth() sets the width.
                shortcutBtn.setTextSize(1, 16.0f)
                if (item.getPriority() != 0) {
                    shortcutBtn.setIconResource(item.getPriority())
                    shortcutBtn.setIconSize(AnsiTextUtils.dpToPx(18.0f))
                }
                if (item.getWidth() != 0.0f) {
                    shortcutBtn.setLayoutParams(
                        ViewGroup.LayoutParams(
                            AnsiTextUtils.dpToPx(item.getWidth()),
                            -2
                        )
                    )
                }
            }
            // Each click hands the item's action to ActionRunner along with the controller and
            // this activity.
            shortcutBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    ActionRunner.runAction(
                        controller,
                        item.getAction(),
                        this@TerminalModeActivity
                    )
                }
            })
            terminalView.addView(shortcutBtn)
        }
    }

    /**
     * Fills rows 0 to rows-2 with columns-1 spaces each, then writes the message, indented three
     * spaces, on the next line. With 24 rows and 80 columns, that is 23 lines of 79 spaces and the
     * message on row 24.
     */
    fun showStatusMessage(msg: String) {
        val builder = SpannableStringBuilder()
        val terminal = Terminal.getInstance()
        val lastRow = terminal.getRows() - 2
        // Fill the screen with blank lines so the message ends up at the bottom
        for (row in 0..lastRow) {
            val lastCol = Terminal.getInstance().getColumns() - 2
            for (col in 0..lastCol) {
                builder.append(" ")
            }
            builder.append("\n")
        }
        builder.append("   ").append(msg).append("\n")
        terminalView?.setText(builder)
    }

    /**
     * Only records the flag. It neither shows nor hides the keyboard.
     */
    fun setKeyboardVisible(visible: Boolean) {
        this.keyboardVisible = visible
    }

    companion object {}

    /**
     * A double tap sends controller.sendEnter2 and a confirmed single tap calls
     * controller.refresh. Flings and scrolls are handled below.
     */
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            controller.sendEnter2()
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            controller.refresh()
            return true
        }

        /**
         * A vertical speed over 1500 is consumed with no action. Otherwise a horizontal travel of
         * more than 30 dp (in pixels) at a speed over 1000 cancels input when leftward and
         * finishes it when rightward. Example: x moving from 500 to 300 at velocityX -2000 calls
         * cancelInput. The method returns false only when e1 is null.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            Logger.logVerbose("fling", "v.x=$velocityX  v.y=$velocityY")
            val slop = AnsiTextUtils.dpToPx(30.0f)
            if (abs(velocityY) > 1500) {
                return true
            }
            if (e1 != null && e2 != null) {
                if (e1.getX() - e2.getX() > slop && abs(velocityX) > 1000) {
                    controller.cancelInput()
                } else {
                    if (e2.getX() - e1.getX() > slop && abs(velocityX) > 1000) {
                        controller.finishInput()
                    }
                }
                return true
            }
            return false
        }

        /**
         * Logs each scroll. Single-finger scrolls pass distanceY to controller.setTextSize, while
         * multi-finger scrolls do nothing here. Every scroll is reported as consumed.
         */
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val str = "TMode"
            val message = StringBuilder()
            message.append("onScroll e1action= ")
            message.append(if (e1 != null) e1.getAction() else null)
            message.append(" e2action =")
            message.append(if (e2 != null) e2.getPointerCount() else null)
            message.append("  distanceX=")
            message.append(distanceX)
            message.append(" distanceY=")
            message.append(distanceY)
            Logger.logInfo(str, message.toString())
            if (e2 != null && e2.getPointerCount() == 1) {
                controller.setTextSize(distanceY)
            }
            return true
        }
    }

    /**
     * Bridges Terminal callbacks to the view and the controller. onEvent redraws, onPostEvent lets
     * the controller process the new text, and state callbacks update the controller and the
     * buttons.
     */
    inner class TerminalStateListener : Terminal.Listener() {
        override fun onPostEvent(event: EventType?, payload: Any?) {
            if (event == EventType.TERMINAL_TEXT_CHANGE) {
                controller.processTerminal()
            }
        }

        override fun onNotified() {
            controller.restoreDefaultState()
            updateSmartButtons(controller.getSmartButtons())
        }

        /**
         * For a text change, a one-cell change (mode 1, cursor not in column 0) copies the
         * character left of the cursor into the text at cursorOffset-1. Example: cursor at column
         * 5 copies line[4..5] into position offset-1. A cellCount of -1 with mode 1 copies the
         * character under the cursor into offset..offset+1. Anything else re-renders rows 0 to 23.
         */
        override fun onEvent(event: EventType?, payload: Any?) {
            if (event == EventType.TERMINAL_TEXT_CHANGE) {
                val selection = payload!! as TextSelection
                val cellCount = selection.cellCount()
                // Single-cell changes at the cursor are patched in place instead of redrawing the screen
                if (cellCount == 1 && selection.mode == 1 && Terminal.getInstance().getCursorCol() != 0) {
                    val aString = Terminal.getInstance().getLineString(Terminal.getInstance().getCursorRow())
                    val substring1 = aString.substring(
                        Terminal.getInstance().getCursorCol() - 1,
                        Terminal.getInstance().getCursorCol()
                    )
                    val builder = terminalView?.getText()!! as SpannableStringBuilder
                    val cursorOffset = Terminal.getInstance().getCursorOffset()
                    builder.replace(cursorOffset - 1, cursorOffset, substring1)
                } else if (cellCount == -1 && selection.mode == 1) {
                    val aString2 = Terminal.getInstance().getLineString(Terminal.getInstance().getCursorRow())
                    val substring2 = aString2.substring(
                        Terminal.getInstance().getCursorCol(),
                        Terminal.getInstance().getCursorCol() + 1
                    )

                    val builder2 = terminalView?.getText()!! as SpannableStringBuilder
                    val cursorOffset2 = Terminal.getInstance().getCursorOffset()
                    builder2.replace(cursorOffset2, cursorOffset2 + 1, substring2)
                } else {
                    val builder = AnsiTextUtils.buildSpannedRange(Terminal.getInstance(), 0, 23)
                    terminalView?.setText(builder)
                }

                // The cursor is synced only while the controller is enabled and the screen is
                // either waiting for input or in the editor, and only when the text is a
                // SpannableStringBuilder.
                if (controller.isEnabled() && (getWaitingForInput() || getInEditor())) {
                    val logStr = StringBuilder()
                    logStr.append("updateSelectionByTerminalCursor isWaitForInput=")
                    logStr.append(getWaitingForInput())
                    logStr.append("  isInEditor=")
                    logStr.append(getInEditor())
                    Logger.logVerbose("AAAAA", logStr.toString())

                    if (terminalView!!.getText() is SpannableStringBuilder) {
                        terminalView?.syncCursorPosition()
                    }
                }
                // Runs after every text change, but the action comparison makes it a no-op when
                // the buttons are unchanged.
                updateSmartButtons(controller.getSmartButtons())
            } else if (event == EventType.CONNECTION_DISCONNECTED) {
                showStatusMessage("連線已中斷，重新連線中")
                if (isStarted()) {
                    postSessionAction()
                }
            } else if (event == EventType.PTTSTATE_INNERSTATE_CHANGE) {
                val terminal = Terminal.getInstance()
                controller.updateState(terminal.getPttState())
            } else if (event == EventType.WATERBALL_COMING) {
                updateSmartButtons(controller.getSmartButtons())
            }
        }

        /**
         * Buttons are refreshed on every state change. On reaching MainMenuState while logging in,
         * the login info is saved first and then cleared.
         */
        override fun onPttStateChanged(state: State?) {
            updateSmartButtons(controller.getSmartButtons())
            if (state is MainMenuState && (Terminal.getInstance()).isLoggingIn()) {
                val terminal = Terminal.getInstance()
                terminal.saveLoginInfo()
                val terminal2 = Terminal.getInstance()
                terminal2.clearLoginInfo()
            }
        }

        /**
         * Passes the cleared state to the controller and expects it to be non-null.
         */
        override fun onPttStateCleared(state: State?) {
            controller.updateState(state!!)
        }
    }
}
