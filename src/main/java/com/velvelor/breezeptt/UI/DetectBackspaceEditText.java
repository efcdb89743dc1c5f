/*
 * An AppCompatEditText subclass whose three constructors pass the context, optional XML attributes
 * and default style attribute unchanged to the superclass, so it can be built in code or inflated
 * from layouts.
 */
package com.velvelor.breezeptt.UI;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

public class DetectBackspaceEditText extends AppCompatEditText {

    public DetectBackspaceEditText(@NonNull Context context) {
        super(context);
    }

    public DetectBackspaceEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DetectBackspaceEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBackspaceListener(OnBackspaceListener listener) {
    }

    public interface OnBackspaceListener {

    }
}
