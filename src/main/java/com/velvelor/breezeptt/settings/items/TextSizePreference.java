/*
 * Dialog-backed preference whose value is a float text size read from its persisted store, with 17
 * sp as the fallback. Its summary shows that size, and TextSizeDialog refreshes it on close.
 */
package com.velvelor.breezeptt.settings.items;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class TextSizePreference extends DialogPreference {

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default value is read as a string, not a float.
        return a.getString(index);
    }

    public float getTextSize() {
        return getPersistedFloat(17.0f);
    }

    public TextSizePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {super(context, attrs, defStyleAttr, defStyleRes);}
    public TextSizePreference(Context context, AttributeSet attrs, int defStyleAttr) {super(context, attrs, defStyleAttr);}
    public TextSizePreference(Context context, AttributeSet attrs) {super(context, attrs);}
    public TextSizePreference(Context context) {super(context);}

    @Override
    public CharSequence getSummary() {
        // Exact float comparison with 17.0f. Any other size is shown truncated to whole sp, so
        // 21.9 displays as "21 sp".
        if (getTextSize() == 17.0f)
            return "預設:17.0 sp";
        else
            return (int)getTextSize()+" sp";
    }
}
