/*
 * Shows one push comment as a row in the article list and reacts to taps on it. The constructor
 * caches the row's views, and bind fills them from a CommentItem: a mask when the item is
 * selected, a coloured glyph for the push type, the author with a marker for the original poster,
 * the comment text, and a time line made of an optional IP, an optional floor tag and the date.
 * Taps mark the item as sent and report it to the listener set by setListener; long taps do the
 * same and then open a menu to view the user or copy text.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.UI.LinkTouchMovementMethod;
import com.velvelor.breezeptt.UserInfoActivity;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.articleView.items.CommentItem;
import com.velvelor.breezeptt.articleView.items.TextItem;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;

public class PushCommentViewHolder extends BaseViewHolder {

    TextView statusView;
    TextView authorView;
    TextView timeView;
    TextView commentView;
    View maskView;

    /**
     * May stay null; taps still mark the item as sent even when nobody is told.
     */
    OnPushClickListener listener;

    public static PushCommentViewHolder create(Activity activity, ViewGroup parent) {
        View view = activity.getLayoutInflater().inflate(R.layout.push_comment_item, parent, false);
        return new PushCommentViewHolder(view);
    }

    public interface OnPushClickListener {
        void onPushClick(CommentItem comment);
    }

    public PushCommentViewHolder(View itemView) {
        super(itemView);

        statusView = (TextView) itemView.findViewById(R.id.txtPushStatus);
        authorView = (TextView)  itemView.findViewById(R.id.txtPushAuthor);
        timeView = (TextView)  itemView.findViewById(R.id.txtPushTime);
        commentView = (TextView) itemView.findViewById(R.id.txtPushComment);
        maskView = itemView.findViewById(R.id.push_item_mask);

        // Set once here because holders are reused across binds; it lets the spans in the comment
        // text receive touches.
        commentView.setMovementMethod(LinkTouchMovementMethod.getInstance());
    }

    public void setListener(OnPushClickListener listener) {
        this.listener = listener;
    }


    @Override
    public void bind(final ArticleCounter obj, int modelPosition) {

        // Any other item type returns early and leaves the views as the previous bind left them.
        if (!(obj instanceof CommentItem))
            return;

        CommentItem rawObj = (CommentItem)obj;

        if (rawObj.selected) {
            Logger.logVerbose("ART","hasBottomMask");
            maskView.setVisibility(View.VISIBLE);
        } else {
            maskView.setVisibility(View.GONE);
        }

        // Each branch sets both colour and text, so a recycled row does not keep the previous
        // comment's glyph; the unknown type shows a blank space.
        switch (rawObj.comment.pushType)
        {
            case PUSHTYPE_PUSH:
                statusView.setTextColor(Color.GREEN);
                statusView.setText("\u63a8");
                break;
            case PUSHTYPE_BOO:
                statusView.setTextColor(Color.RED);
                statusView.setText("\u5653");
                break;
            case PUSHTYPE_ARROW:
                statusView.setTextColor(Color.WHITE);
                statusView.setText("\u2192");
                break;
            case PUSHTYPE_UNKNOWN:
                statusView.setTextColor(Color.WHITE);
                statusView.setText(" ");
                break;
        }


        authorView.setTextColor(Color.WHITE);
        SpannableStringBuilder builder = new SpannableStringBuilder(rawObj.comment.author);
        // The original poster gets a blue name with a suffix marker. The copy menu reads this
        // view's text without that marker.
        if (rawObj.comment.isOriginAuthor) {
            authorView.setTextColor(Color.parseColor("#64B5F6"));
            builder.append(" (作者)");
        } else {
            authorView.setTextColor(Color.WHITE);
        }
        authorView.setText(builder);

        commentView.setText(rawObj.comment.pushContentSpannable);
        // The size is read on every bind, so a changed text size shows up as rows are rebound.
        commentView.setTextSize(TextItem.getTextSize());

        // Builds the time line as optional IP, optional floor tag, then date. An IP of 7
        // characters gets its grey colour and 0.8 size from 0 to 8, end exclusive, which covers
        // the trailing space at index 7; level 3 then adds a bold grey "3F " before the date.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        if (!TextUtils.isEmpty(rawObj.comment.ipAddress)) {
            spannableStringBuilder.append(rawObj.comment.ipAddress + " ");
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#555555")), 0, rawObj.comment.ipAddress.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.8f), 0, rawObj.comment.ipAddress.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Level 0 means no floor tag is shown.
        if (rawObj.level != 0) {
            SpannableStringBuilder levelTag = new SpannableStringBuilder();
            levelTag.append(Integer.toString(rawObj.level) + "F ");
            levelTag.setSpan(new ForegroundColorSpan(Color.parseColor("#616161")), 0, levelTag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            levelTag.setSpan(new StyleSpan(Typeface.BOLD), 0, levelTag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(levelTag);
        }

        // Because the earlier spans are EXCLUSIVE_EXCLUSIVE, the date appended after them takes
        // none of their colour, size or bold.
        spannableStringBuilder.append(rawObj.comment.date);
        timeView.setText(spannableStringBuilder);

        // Sent wins over hidden, and the null background clears whatever a recycled row carried.
        if (rawObj.sent)
           itemView.setBackgroundResource(R.drawable.push_item_selectbg);
        else if (rawObj.hidden)
            itemView.setBackgroundResource(R.drawable.push_item_focusauthorbg);
        else
            itemView.setBackground(null);



       // Listeners are made on each bind so they capture the item bound now, not one from before
       // the holder was recycled. Setting sent changes the model only; the selected background
       // appears at the next bind.
       View.OnClickListener clickListener = new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               rawObj.sent = true;
               if (listener != null) {
                   listener.onPushClick(rawObj);
               }
           }
       };

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                rawObj.sent = true;
                if (listener != null) {
                    listener.onPushClick(rawObj);
                }

                showCopyMenu(view);
                // Returning true consumes the long press so the click listener does not also fire.
                return true;
            }
        };

        itemView.setOnClickListener(clickListener);
        itemView.setOnLongClickListener(longClickListener);

        // The text views get the same listeners so taps on them act like taps on the row; the
        // comment view in particular handles its own touches through its movement method.
        commentView.setOnClickListener(clickListener);
        authorView.setOnClickListener(clickListener);
        timeView.setOnClickListener(clickListener);

        commentView.setOnLongClickListener(longClickListener);
        authorView.setOnLongClickListener(longClickListener);
        timeView.setOnLongClickListener(longClickListener);

    }


    /**
     * Menu index 0 opens user info, 1 copies the comment text and 2 copies the author id. Both
     * read the views, so they take what is currently displayed, less the " (作者)" marker.
     */
    private void showCopyMenu(final View view)
    {
        final String labels[] = {
                "ID資訊",
                "複製推文內容",
                "複製ID"

        };

        ArrayAdapter<String> aaMenuList = new ArrayAdapter<>(view.getContext() , android.R.layout.simple_list_item_1 , labels);

         new AlertDialog.Builder(view.getContext())
            .setAdapter(aaMenuList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == 0) {

                        Intent intent = new Intent(view.getContext(), UserInfoActivity.class);
                        intent.putExtra("userId", authorView.getText().toString().replace(" (作者)", ""));
                        view.getContext().startActivity(intent);

                    } else {
                        String pushContent = "";
                        if (which == 1) {
                            // Copies the displayed text as a plain string, so colours and links
                            // carried by spans are not kept.
                            pushContent = commentView.getText().toString();
                        } else if (which == 2) {
                            pushContent = authorView.getText().toString().replace(" (作者)", "");
                        }
                        // The clipboard service is taken from the application, not from the view's
                        // context.
                        ClipboardManager clipboard = (ClipboardManager) PTTApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", pushContent);
                        clipboard.setPrimaryClip(clip);

                    }
                }
            }).show();

    }


}
