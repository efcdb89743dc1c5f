/*
 * Renders one chunk of an article either as a prerendered bitmap or as text whose size is derived
 * from the screen width. For styled chunks, a tap opens a popup at the touch point, and its two
 * buttons report save or restore for that chunk to an AnsiGraphListener. Opening and dismissing
 * the popup toggle the chunk's highlight and call onPopupClosed. The static lastDismissTime is
 * shared by every holder of this class, so a dismissal in any row suppresses taps on all graph
 * rows for half a second.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.UI.LinkTouchMovementMethod;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.TextChunkItem;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;

public class AnsiGraphViewHolder extends BaseViewHolder {
    /**
     * Elapsed-realtime milliseconds of the last popup dismissal. The dismiss listener writes it
     * and the tap handler reads it; it starts at 0.
     */
    static long lastDismissTime;
    ImageView imageView;
    TextView textView;
    /**
     * Set when a popup is created and set back to null by the dismiss listener, so it is non-null
     * while this holder's popup is showing.
     */
    PopupWindow popupWindow;

    /**
     * Must be set through setListener before the first styled tap. The tap handler and the dismiss
     * listener call it without a null check, while the popup buttons do check for null.
     */
    AnsiGraphListener listener;
    public interface AnsiGraphListener {
        void onSave(TextChunkItem textChunkItem);
        void onRestore(TextChunkItem textChunkItem);
        void onPopupClosed();
    }
    public AnsiGraphViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView)itemView.findViewById(R.id.imgAnsi);
        textView = (TextView)itemView.findViewById(R.id.txtAnsi);
        AnsiTextUtils.applyArticleStyle(textView, false);
        textView.setTextIsSelectable(true);
        textView.setMovementMethod(LinkTouchMovementMethod.getInstance());
    }

    public static AnsiGraphViewHolder create(Activity activity, ViewGroup parent) {
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        View inflatedView = layoutInflater.inflate(R.layout.ansi_graph_item, parent, false);
        return new AnsiGraphViewHolder(inflatedView);
    }

    public void setListener(AnsiGraphListener listener) {
        this.listener = listener;
    }
    @Override
    public void bind(ArticleCounter item, final int position) {
        // Items of any other type leave the row as it was last bound.
        if (!(item instanceof TextChunkItem)) {
            return;
        }
        final TextChunkItem textChunk = (TextChunkItem)item;
        if (textChunk.styled) {
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            imageView.setImageBitmap(textChunk.image);
            // The handler is replaced on every bind, so it always refers to the chunk bound last.
            imageView.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // The handler returns true for every action, including ACTION_DOWN.
                            // That keeps the view receiving the whole gesture, which is what lets
                            // ACTION_UP arrive here.
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                // A tap while the popup is still open is swallowed instead of
                                // opening a second popup.
                                if (popupWindow != null) {
                                    return true;
                                }
                                // Ignore the tap that just dismissed the previous popup
                                if (SystemClock.elapsedRealtime() - lastDismissTime <= 500) {
                                    return true;
                                }
                                // The chunk is marked highlighted before the listener is called,
                                // so anything the listener triggers sees the selected state, and
                                // bind then draws the selection background.
                                textChunk.setHighlighted(true);
                                listener.onPopupClosed();
                                LayoutInflater inflater = LayoutInflater.from(imageView.getContext());
                                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.ansi_popup_window, null);
                                popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                popupWindow.setAnimationStyle(R.style.AnsiPopupWindow);
                                popupWindow.setTouchable(true);
                                // Outside touches dismiss the popup, which runs the dismiss
                                // listener below.
                                popupWindow.setOutsideTouchable(true);
                                popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        // Returning false lets touches inside the popup reach its
                                        // buttons as usual.
                                        return false;
                                    }
                                });
                                // Raw coordinates are screen-relative, so with TOP|START gravity
                                // the popup's top-left corner lands at the finger.
                                popupWindow.showAtLocation(view, Gravity.TOP | Gravity.START, (int)motionEvent.getRawX(), (int)motionEvent.getRawY());
                                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                    public void onDismiss() {
                                        // Runs on every dismissal path, whether from an outside
                                        // touch or from a button's dismiss call. It reopens the
                                        // way for the next tap and undoes the highlight set when
                                        // the popup opened.
                                        popupWindow = null;
                                        lastDismissTime = SystemClock.elapsedRealtime();
                                        textChunk.setHighlighted(false);
                                        listener.onPopupClosed();
                                    }
                                });
                                bindPopupButtons(layout, textChunk);
                            }
                            return true;
                        }
                    }
            );
            int padding = AnsiTextUtils.dpToPx(2.0F);
            // 2 dp on the sides. The top gets 2 dp only on the first chunk of a run, and the bottom only
            // on the last; otherwise they get 0.
            imageView.setPadding(padding, textChunk.isFirst ? padding: 0, padding, textChunk.isLast ? padding : 0);
            // The highlight is read back on each bind, so the selection background follows the
            // chunk rather than the recycled view.
            if (textChunk.isHighlighted()) {
                imageView.setBackgroundResource(R.drawable.ansi_item_selectbg);
            } else {
                imageView.setBackground(null);
            }
        } else {
            textView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            textView.setText(textChunk.text);
            // Fit maxBytes half-width columns into the usable screen width
            float characterWidth = AnsiTextUtils.getScreenWidth(itemView.getContext()) - (float)Math.ceil(AnsiTextUtils.dpToPx(16.0F));
            // Example: on a 1080 px screen where 16 dp is 48 px and maxBytes is 80, (1080 - 48) /
            // 80 = 12.9, which floors to 12 and doubles to a 24 px text size. maxBytes must be
            // positive for the size to be finite.
            characterWidth = (float)Math.floor(characterWidth / (float)textChunk.maxBytes) * 2;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, characterWidth);
        }
    }
    /**
     * Wires both popup buttons. Each one reports to the listener if one is set, then dismisses the
     * popup, which in turn clears popupWindow, stamps lastDismissTime and removes the highlight.
     */
    private void bindPopupButtons(LinearLayout layout, TextChunkItem textChunk) {
        View save = layout.findViewById(R.id.save_image);
        View restore = layout.findViewById(R.id.restore_text);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSave(textChunk);
                }
                popupWindow.dismiss();
            }
        });
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onRestore(textChunk);
                }
                popupWindow.dismiss();
            }
        });
    }
}
