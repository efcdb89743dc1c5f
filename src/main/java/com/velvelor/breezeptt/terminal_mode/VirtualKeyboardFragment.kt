/*
 * Shows a bottom-sheet keyboard of letter and symbol keys that sends input to the terminal.
 * onCreateView wires every direct child of the layout to handleKeyPress. handleKeyPress maps the
 * button id to a key string through translateKey and passes it to PttActions.sendInput. isShifted
 * and isCtrlLocked are the only modifier state: translateKey reads both, and toggleShift also
 * relabels the letter buttons. onViewCreated opens the sheet fully once it is laid out.
 */
package com.velvelor.breezeptt.terminal_mode

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.velvelor.breezeptt.R
import com.velvelor.breezeptt.terminal.PttActions

/**
 * Each key press sends its text and closes the sheet. Shift and Ctrl only toggle and leave it
 * open. runnableOnDismiss runs on every dismissal; a sheet the framework re-creates (it needs the
 * no-argument constructor) has none.
 */
class VirtualKeyboardFragment(private val runnableOnDismiss: Runnable = Runnable {}) : BottomSheetDialogFragment() {

    private var isShifted = false
    // While set, letters become control codes. It stays set in this instance until Ctrl is pressed
    // again, even after a key is sent.
    private var isCtrlLocked = false
    // Root of the layout, set in onCreateView. toggleShift casts each of its direct children to
    // Button, so every child must be one.
    lateinit var viewGroup: ViewGroup
    lateinit var shiftBtn: MaterialButton
    lateinit var ctrlBtn: MaterialButton

    // Flips Shift, tints its button black when on and transparent when off, and relabels only
    // one-character letter buttons. For example, "a" becomes "A" and back, while "=" is left
    // alone.
    private fun toggleShift() {
        isShifted = !isShifted
        if (isShifted) {
            shiftBtn.setBackgroundTintList(ContextCompat.getColorStateList(context!!, R.color.common_black))
        } else {
            shiftBtn.setBackgroundTintList(ContextCompat.getColorStateList(context!!, R.color.transparentColor))
        }
        for (i in 0..viewGroup.childCount-1) {
            val button = viewGroup.getChildAt(i) as Button
            if(button.text.length == 1 && Character.isLetter(button.text[0])) {
                val keystr = if (isShifted) button.text.toString().toUpperCase() else button.text.toString().toLowerCase()
                button.setText(keystr)
            }
        }
    }

    private fun translateKey(key: String): String {
        if (isCtrlLocked) {
            // Ctrl + letter maps to the control codes 0x01..0x1A
            when (key) {
                "a" -> return "\u0001"
                "b" -> return "\u0002"
                "c" -> return "\u0003"
                "d" -> return "\u0004"
                "e" -> return "\u0005"
                "f" -> return "\u0006"
                "g" -> return "\u0007"
                "h" -> return "\u0008"
                "i" -> return "\u0009"
                "j" -> return "\u000A"
                "k" -> return "\u000B"
                "l" -> return "\u000C"
                "m" -> return "\u000D"
                "n" -> return "\u000E"
                "o" -> return "\u000F"
                "p" -> return "\u0010"
                "q" -> return "\u0011"
                "r" -> return "\u0012"
                "s" -> return "\u0013"
                "t" -> return "\u0014"
                "u" -> return "\u0015"
                "v" -> return "\u0016"
                "w" -> return "\u0017"
                "x" -> return "\u0018"
                "y" -> return "\u0019"
                "z" -> return "\u001A"
            }
        }
        // Uppercasing leaves symbols and digits unchanged, so Shift only affects letters here.
        if (isShifted) {
            return key.toUpperCase()
        } else {
            return key
        }
    }


    // Shift and Ctrl return early, so only they skip the dismiss below. An id not listed gives
    // null, which sends nothing.
    private fun handleKeyPress(view: View) {
        val button = view as Button
        val pressedKey = when (button.id) {
            R.id.keyA -> translateKey("a")
            R.id.keyB -> translateKey("b")
            R.id.keyC -> translateKey("c")
            R.id.keyD -> translateKey("d")
            R.id.keyE -> translateKey("e")
            R.id.keyF -> translateKey("f")
            R.id.keyG -> translateKey("g")
            R.id.keyH -> translateKey("h")
            R.id.keyI -> translateKey("i")
            R.id.keyJ -> translateKey("j")
            R.id.keyK -> translateKey("k")
            R.id.keyL -> translateKey("l")
            R.id.keyM -> translateKey("m")
            R.id.keyN -> translateKey("n")
            R.id.keyO -> translateKey("o")
            R.id.keyP -> translateKey("p")
            R.id.keyQ -> translateKey("q")
            R.id.keyR -> translateKey("r")
            R.id.keyS -> translateKey("s")
            R.id.keyT -> translateKey("t")
            R.id.keyU -> translateKey("u")
            R.id.keyV -> translateKey("v")
            R.id.keyW -> translateKey("w")
            R.id.keyX -> translateKey("x")
            R.id.keyY -> translateKey("y")
            R.id.keyZ -> translateKey("z")
            R.id.keyEqual -> translateKey("=")
            R.id.keySmaller -> translateKey("<")
            R.id.keyLarger -> translateKey(">")
            R.id.keySharp -> translateKey("#")
            R.id.keyDollar -> translateKey("$")
            R.id.keyLeftBracket -> translateKey("[")
            R.id.keyRightBracket -> translateKey("]")
            R.id.keyBackSlash -> translateKey("\\")
            R.id.keySlash -> translateKey("/")
            R.id.keyZero -> translateKey("0")
            // toggleShift needs shiftBtn and viewGroup, which onCreateView sets before any click
            // can arrive.
            R.id.keyShift -> {
                toggleShift()
                return
            }
            R.id.keyCtrl -> {
                isCtrlLocked = !isCtrlLocked
                if (isCtrlLocked) {
                    ctrlBtn.setBackgroundTintList(ContextCompat.getColorStateList(context!!, R.color.common_black))
                } else {
                    ctrlBtn.setBackgroundTintList(ContextCompat.getColorStateList(context!!, R.color.transparentColor))
                }
                return
            }
            else -> null
        }

        // Dismissal below happens whether or not anything was sent.
        if (pressedKey != null) {
            PttActions.sendInput(pressedKey)
        }
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The base dismissal runs first, then the caller's runnable.
        super.onDismiss(dialog)
        runnableOnDismiss.run()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated without attaching to the container, and the listener goes on
        // every direct child, including Shift and Ctrl.
        val rootView = inflater.inflate(R.layout.action_keyboard, container, false) as ViewGroup
        viewGroup = rootView
        for (i in 0..rootView.childCount-1) {
            val button = rootView.getChildAt(i)
            button.setOnClickListener { v -> handleKeyPress(v) }
        }
        // The !! requires the layout to contain both the keyShift and keyCtrl ids.
        shiftBtn = rootView.findViewById(R.id.keyShift)!!
        ctrlBtn = rootView.findViewById(R.id.keyCtrl)!!
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener waits for the first layout so the dialog's sheet view exists. It then
        // removes itself, so the body runs once.
        view.getViewTreeObserver().addOnGlobalLayoutListener( object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Below API 16 only the older removeGlobalOnLayoutListener name is available.
                if (Build.VERSION.SDK_INT < 16) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this)
                } else {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                }
                val bottomSheetDialog = dialog as BottomSheetDialog?
                val bottomSheet = bottomSheetDialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
                val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
                // The sheet opens fully expanded, and a peek height of 0 leaves no partly shown
                // collapsed state.
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                bottomSheetBehavior.peekHeight = 0
            }
        })
    }
}
