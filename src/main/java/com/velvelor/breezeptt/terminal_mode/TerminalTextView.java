/*
 * Shows the terminal screen as a text view and turns hardware keys, soft-keyboard input and
 * clipboard pastes into bytes sent through PttActions. Text is Big5-encoded after newlines become
 * carriage returns, and the input connection clears its buffer after each send so nothing builds
 * up locally. Arrow and Enter keys try applicationKeys first and fall back to normalKeys when it
 * returns false. setText turns URLs into Custom Tab links, and onSelectionChanged with
 * syncCursorPosition holds a visible caret at the Terminal's cursor offset.
 */
package com.velvelor.breezeptt.terminal_mode;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.BaseMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.browser.customtabs.CustomTabsIntent;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TerminalTextView extends AppCompatTextView {
    /**
     * Virtual-keyboard map used to tell printing keys apart and to turn a key code plus meta state
     * into a character.
     */
    public final static KeyCharacterMap keyCharMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);

    /**
     * Each method returns whether it handled the key; onKeyDown falls back to another handler on
     * false.
     */
    public interface ArrowKeyHandler {
        boolean moveUp();

        boolean moveDown();

        boolean moveLeft();

        boolean moveRight();

        boolean sendEnter();
    }

    public interface UrlClickListener {
        void onUrlClick();
    }

    UrlClickListener urlListener;

    /**
     * When true, a collapsed selection set by touch stays where it is instead of snapping back to
     * the terminal cursor.
     */
    boolean touchCursorEnabled = false;
    /**
     * Set by syncCursorPosition and cleared at the end of onSelectionChanged, so the selection
     * change caused by a sync is not synced again.
     */
    boolean cursorSyncPending = false;

    /**
     * Input connection handed to the IME; false marks it as not a full editor, and text it
     * receives is sent out through PttActions rather than kept in the view.
     */
    private class TerminalInputConnection extends BaseInputConnection {

        public TerminalInputConnection(View view) {
            super(view, false);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Clearing after the send keeps the IME buffer empty for the next commit.
            PttActions.sendBytes(Big5Encoder.encode(text.toString().replace("\n", "\r")));
            getEditable().clear();
            return true;
        }

        @Override
        public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
            return super.commitContent(inputContentInfo, flags, opts);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // One backspace byte is sent whatever the two lengths are, before the base class
            // updates its own buffer.
            PttActions.sendBytes(new byte[] { 0x08 });
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int s, int e) {
            return super.deleteSurroundingTextInCodePoints(s,e);
        }

        @Override
        public boolean finishComposingText() {
            String sendString = getEditable().toString();
            // With nothing composed the base behaviour runs and nothing is sent; otherwise the
            // composed text is sent and cleared like a commit.
            if (sendString.isEmpty()) {
                return super.finishComposingText();
            }
            PttActions.sendBytes(Big5Encoder.encode(sendString.replace("\n", "\r")));
            getEditable().clear();
            return true;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            return super.setComposingText(text, newCursorPosition);
        }
    }

    static Method softInputMethod = null;
    /**
     * Looks up setShowSoftInputOnFocus by reflection once, caches it in softInputMethod and calls
     * it on the given view; any exception is swallowed, leaving the view's setting as it was.
     */
    public static void setSoftInputOnFocus(final TextView textView, boolean newValue) {
        try {
            if (softInputMethod == null) { //Keep static reference to method
                softInputMethod = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                softInputMethod.setAccessible(true);
            }
            softInputMethod.invoke(textView, newValue);
        }
        catch (Exception e) {}
    }

    public TerminalTextView(Context context) {
        super(context);
        initTerminal();
    }

    public TerminalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTerminal();
    }

    public TerminalTextView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initTerminal();
    }

    private void initTerminal() {
        // Focusable in touch mode so key events and IME input reach this view; the caret is hidden
        // and focus does not raise the soft keyboard.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setCursorVisible(false);

        setSoftInputOnFocus(this, false);
    }

    /**
     * Sends each clipboard item separately as Big5 bytes. Returns true whenever a primary clip
     * exists, even one with no items, and false otherwise so the default paste can run.
     */
    public boolean pasteFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();

        if (clip != null) {
            for (int i=0; i < clip.getItemCount(); i++) {
                CharSequence text = clip.getItemAt(i).coerceToText(getContext());

                if (text instanceof Spanned) {
                    text = ((Spanned) text).toString();
                }
                PttActions.sendBytes(Big5Encoder.encode(text.toString().replace("\n", "\r")));
            }

            return true;
        }

        return false;
    }

    /**
     * Marks a sync as pending, then moves the collapsed selection to the terminal's cursor offset;
     * SelectionHelper limits an offset at or past the end to the last character, and nothing moves
     * unless the text is a SpannableStringBuilder.
     */
    public void syncCursorPosition() {
        cursorSyncPending = true;
        if (getText() instanceof SpannableStringBuilder) {
            SelectionHelper.INSTANCE.moveCursor((SpannableStringBuilder) getText(), Terminal.getInstance().getCursorOffset());
        }
    }

    @Override
    protected boolean getDefaultEditable() {
        // The text counts as editable only while the caret is shown.
        return isCursorVisible();
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        return new BaseMovementMethod();
    }

    @Override
    public boolean getFreezesText() {
        return true;
    }

    @Override
    public CharSequence getText() {
        return super.getText();
    }

    /**
     * Picks the keyboard type requested in onCreateInputConnection; FULL until setTextInputType
     * changes it.
     */
    private InputType textInputType = InputType.FULL;

    /**
     * Tried first for arrows and Enter; each method passes this handler to
     * TerminalTextViewDefaults, and a false result sends the normalKeys sequence instead.
     */
    ArrowKeyHandler applicationKeys = new ArrowKeyHandler() {
        @Override
        public boolean moveUp() {
            return TerminalTextViewDefaults.moveUp(this);
        }

        @Override
        public boolean moveDown() {
            return TerminalTextViewDefaults.moveDown(this);
        }

        @Override
        public boolean moveLeft() {
            return TerminalTextViewDefaults.moveLeft(this);
        }

        @Override
        public boolean moveRight() {
            return TerminalTextViewDefaults.moveRight(this);
        }

        @Override
        public boolean sendEnter() {
            return TerminalTextViewDefaults.sendEnter(this);
        }
    };

    /**
     * Fallback that always reports success after sending the Terminal arrow sequence, or CR LF for
     * Enter.
     */
    private ArrowKeyHandler normalKeys = new ArrowKeyHandler() {
        @Override
        public boolean moveUp() {
            PttActions.sendInputAndTrack(Terminal.arrowUp);
            return true;
        }

        @Override
        public boolean moveDown() {
            PttActions.sendInputAndTrack(Terminal.arrowDown);
            return true;
        }

        @Override
        public boolean moveLeft() {
            PttActions.sendInputAndTrack(Terminal.arrowLeft);
            return true;
        }

        @Override
        public boolean moveRight() {
            PttActions.sendInputAndTrack(Terminal.arrowRight);
            return true;
        }

        @Override
        public boolean sendEnter() {
            PttActions.sendInputAndTrack("\r\n");
            return true;
        }
    };


    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Keeps the IME from covering the screen with its own extracted text field.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;

        // ENGLISH asks for a visible-password field without suggestions, NUMBER for a numeric
        // keyboard, and any other type for plain text without suggestions.
        if (textInputType == InputType.ENGLISH) {
            outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT |
                    EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                    EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        else if (textInputType == InputType.NUMBER) {
            outAttrs.inputType = EditorInfo.TYPE_CLASS_NUMBER;
        }
        else {
            outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT |
                    EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }

        return new TerminalInputConnection(this);
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Reports an editor so an IME will connect even though this is a text view.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (!applicationKeys.sendEnter()) {
                normalKeys.sendEnter();
            }
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DEL) {
            PttActions.sendBytes(new byte[] { 0x08 });
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (!applicationKeys.moveUp()) {
                normalKeys.moveUp();
            }
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (!applicationKeys.moveDown()) {
                normalKeys.moveDown();
            }
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (!applicationKeys.moveLeft()) {
                normalKeys.moveLeft();
            }
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (!applicationKeys.moveRight()) {
                normalKeys.moveRight();
            }
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
            // Page keys go through sendInput, unlike arrows, which use sendInputAndTrack.
            PttActions.sendInput(Terminal.pageDown);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
            PttActions.sendInput(Terminal.pageUp);
            return true;
        }
        else if (event.hasModifiers(KeyEvent.META_CTRL_LEFT_ON) || event.hasModifiers(KeyEvent.META_CTRL_RIGHT_ON)) {
            if (keyCode >= KeyEvent.KEYCODE_A  && keyCode <= KeyEvent.KEYCODE_Z) {
                // Maps A..Z to 1..26, e.g. Ctrl+C gives 2 + 1 = 3.
                int code = (keyCode-KeyEvent.KEYCODE_A)+1;
                PttActions.sendBytes(new byte[] { (byte) code });
                return true;
            }
        }
        else if (keyCharMap.isPrintingKey(keyCode) || keyCode == KeyEvent.KEYCODE_SPACE) {
            // The mapped character is cast to a byte, so only its low 8 bits are sent.
            PttActions.sendBytes(new byte[] { (byte) keyCharMap.get(keyCode, event.getMetaState()) });
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // Multiple-key events that carry a character string send it Big5-encoded; events without
        // one get the default handling.
        if (event.getCharacters() == null) {
            return super.onKeyMultiple(keyCode, repeatCount, event);
        }
        PttActions.sendBytes(Big5Encoder.encode(event.getCharacters().toString().replace("\n", "\r")));
        return true;
    }

    /**
     * A width spec of 0 is UNSPECIFIED with size 0, while the height spec passes through
     * unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is measured unconstrained
        super.onMeasure(0, heightMeasureSpec);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        if (selStart == -1 || selEnd == -1) {
            return;
        }

        Logger.logVerbose("TMode", "onSelectionChanged selStart" + selStart + " selEnd=" + selEnd);

        if (!isCursorVisible()) {
            return;
        }

        // if cursor position is selected then lock it to the actual cursor position
        if (selStart == selEnd && !cursorSyncPending && !touchCursorEnabled) {
            if (cursorSyncPending) {
                return;
            }

            if (touchCursorEnabled) {
                return;
            }

            // Example: a tap leaves the caret at offset 10 while the terminal cursor is at 42 in
            // 2000 characters, so the caret moves back to 42; a cursor offset at or beyond the
            // text length is left alone.
            int cursorPos = Terminal.getInstance().getCursorOffset();
            if (cursorPos != selStart && cursorPos < getText().length()) {
                syncCursorPosition();
            }
        }

        // Clearing here lets the next selection change be checked again after a sync.
        cursorSyncPending = false;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Paste goes to the terminal as bytes; the default paste runs only when there is no
        // primary clip.
        if (id == android.R.id.paste) {
            if (pasteFromClipboard()) {
                return true;
            }
        }

        return super.onTextContextMenuItem(id);
    }

    public void setEnableTouchCursorMove(boolean value) {
        touchCursorEnabled = value;
    }

    /**
     * Adds a URLSpan to the passed builder for each urlPattern match, then stores the builder as
     * an editable buffer so the selection can be moved.
     */
    public void setText(SpannableStringBuilder text) {
        String textString = text.toString();

        Pattern urlPattern = AnsiTextUtils.urlPattern;
        Matcher matcher = urlPattern.matcher(textString);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String matchStr = textString.substring(start, end);

            URLSpan urlSpan = new URLSpan(matchStr) {
                @Override
                public void onClick(View view) {
                    // setUrlListener must have been called before a link is clicked, because the
                    // listener is called directly here; the link then opens in a Custom Tab with a
                    // primary-colour toolbar.
                    urlListener.onUrlClick();

                    CustomTabsIntent.Builder customTabsIntent;
                    customTabsIntent = new CustomTabsIntent.Builder();
                    customTabsIntent.setToolbarColor(getContext().getResources().getColor(R.color.primaryColor));
                    CustomTabsIntent customTabs = customTabsIntent.build();
                    customTabs.launchUrl(getContext(), Uri.parse(matchStr));
                }
            };
            text.setSpan(urlSpan, start + 0, end + 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        super.setText(text, BufferType.EDITABLE);
    }

    public void setTextInputType(InputType type) {
        textInputType = type;
    }

    public void setUrlListener(UrlClickListener listener) {
        this.urlListener = listener;
    }
}
