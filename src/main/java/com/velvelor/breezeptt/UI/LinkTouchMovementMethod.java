/*
 * A shared movement method that makes ClickableSpan regions in a TextView respond to touch. A
 * press selects the span's text and a release runs its onClick. Touches outside spans fall back to
 * the standard scrolling of Touch.
 */
package com.velvelor.breezeptt.UI;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class LinkTouchMovementMethod extends LinkMovementMethod {
    private static LinkTouchMovementMethod instance;

    public static LinkTouchMovementMethod getInstance() {
        if(instance == null) {
            instance = new LinkTouchMovementMethod();
        }
        return instance;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {}

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the view-relative touch point into layout coordinates: with x 50, left
            // padding 10 and scrollX 30, the layout x is 50-10+30 = 70.
            x-= widget.getTotalPaddingLeft();
            y-= widget.getTotalPaddingTop();

            x+= widget.getScrollX();
            y+= widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Finds only the spans that cover the touched character offset; when several overlap,
            // the first one returned is used.
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

            if(links.length != 0) {
                if(action == MotionEvent.ACTION_UP) {
                    links[0].onClick(widget);
                }
                else if(action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                }
                return true;
            }
        }

        return Touch.onTouchEvent(widget, buffer, event);
    }

    @Override
    public boolean canSelectArbitrarily() {
        return true;
    }

    @Override
    public void onTakeFocus(TextView view, Spannable text, int direction) {
        if ((direction & (View.FOCUS_FORWARD | View.FOCUS_DOWN)) != 0) {
            if (view.getLayout() == null) {
                // This shouldn't be null, but do something sane if it is.
                Selection.setSelection(text, text.length());
            }
        } else {
            Selection.setSelection(text, text.length());
        }
    }



}
