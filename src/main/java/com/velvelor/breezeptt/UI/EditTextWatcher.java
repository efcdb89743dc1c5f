/*
 * Adapts Android's TextWatcher to a single callback that reports which EditText changed and its
 * full new text. Only onTextChanged forwards anything; the before and after hooks do nothing.
 */
package com.velvelor.breezeptt.UI;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextWatcher implements TextWatcher {

    private final EditText editText;

    private final TextInputListener callback;

    public interface TextInputListener {
        void onTextValueChanged(EditText editText, String value);
    }

    public EditTextWatcher(EditText editText, TextInputListener callback) {
        this.editText = editText;
        this.callback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // The whole current text is sent rather than the changed range, so the listener needs no
        // state of its own.
        callback.onTextValueChanged(editText, charSequence.toString());
    }

    @Override
    public void afterTextChanged(Editable editable) {}
}
