/*
 * Builds styled display text from a tag and a body string. format returns a SpannableStringBuilder
 * whose first part is a star, the tag and a space, coloured yellow, followed by the text in white,
 * with both parts enlarged 1.5 times.
 */
package com.velvelor.breezeptt.event;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

public class StarredTitle {
    public StarredTitle(String tag, String text) {
        this.tag = tag;
        this.text = text;
    }

    String tag;
    String text;

    public SpannableStringBuilder format() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("★" + tag + " ");
        // The prefix range is tag.length() + 2 characters: one for the star and one for the
        // trailing space. For example, tag "AB" gives the range 0 to 4, covering "★AB ".
        builder.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, tag.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(1.5f), 0, tag.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(text);
        // The text range starts where the prefix ended, so tag "AB" with text "hi" styles 4 to 6.
        builder.setSpan(new ForegroundColorSpan(Color.WHITE), tag.length() + 2, tag.length() + 2 + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(1.5f), tag.length() + 2, tag.length() + 2 + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
