/*
 * Runs the action strip below a thread post. bind reads the host's ArticleState to choose between
 * a loading spinner and the button row, sets the show-all button's label and visibility, and
 * installs click handlers that forward to a ThreadBottomActionListener. It also tints the monitor
 * icon by whether comments are loaded. The show-all handler reads the state at tap time, so one
 * button both expands and collapses comments. The push button is hidden in the constructor and in
 * both branches of setLoadingState.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.material.button.MaterialButton;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.articleView.ThreadFlowActivity;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.ThreadActionItem;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;

public class ThreadBottomActionViewHolder extends BaseViewHolder {

    Button showAllPushButton;
    Button pushButton;
    MaterialButton monitorButton;
    Button replyButton;
    Button shareButton;
    public ProgressBar loadingIcon;
    FrameLayout pushPanel;
    public interface ThreadBottomActionListener {
        void onShowAll();
        void onCollapse();
        void onPush();
        void onShare();
        void onStartMonitor();
        void onStopMonitor();
        void onReply();
    }

    ThreadBottomActionListener listener;
    public ThreadBottomActionViewHolder(View itemView) {
        super(itemView);
        showAllPushButton = (Button)itemView.findViewById(R.id.btnShowAllPush);
        pushButton = (Button)itemView.findViewById(R.id.btnPush);
        loadingIcon = (ProgressBar)itemView.findViewById(R.id.loading_icon);
        shareButton = (Button)itemView.findViewById(R.id.btnShare);
        pushPanel = (FrameLayout)itemView.findViewById(R.id.showPushPanel);
        monitorButton = (MaterialButton)itemView.findViewById(R.id.btnMonitor);
        replyButton = (Button)itemView.findViewById(R.id.btnReply);
        pushButton.setVisibility(View.GONE);
    }

    public static ThreadBottomActionViewHolder create(Activity activity, ViewGroup parent) {
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        View inflatedView = layoutInflater.inflate(R.layout.thread_item_bottom_action, parent, false);
        return new ThreadBottomActionViewHolder(inflatedView);
    }

    public void setListener(ThreadBottomActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void bind(ArticleCounter item, int position) {
        // The item must be a ThreadActionItem; its host supplies the state, isAllShown and
        // isCommentsLoaded.
        final ThreadActionItem threadAction = (ThreadActionItem)item;
        ThreadFlowActivity.ArticleState state = threadAction.host.state;
        // The body-only and folded-comment states get the same show-all label with a down-arrow
        // icon, and the panel is shown.
        if (state == ThreadFlowActivity.ArticleState.BODY || state == ThreadFlowActivity.ArticleState.FULL_FOLDED_COMMENTS) {
            showAllPushButton.setText("顯示所有推文");
            showAllPushButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_arrow_down, 0, 0, 0);
            setLoadingState(false);
            pushPanel.setVisibility(View.VISIBLE);
        } else if (state == ThreadFlowActivity.ArticleState.FULL) {
            // In FULL the push panel is hidden, but the action buttons are still restored from the
            // loading state.
            pushPanel.setVisibility(View.GONE);
            setLoadingState(false);
        } else if (state == ThreadFlowActivity.ArticleState.LOADING_ALL_COMMENTS || state == ThreadFlowActivity.ArticleState.COMMMENTS_UPDATING) {
            // While comments load or update, only the spinner shows and bind stops here. The
            // show-all visibility, click handlers and monitor tint keep whatever an earlier bind
            // set.
            setLoadingState(true);
            return;
        }
        // This runs after setLoadingState(false), which has just made the show-all button visible,
        // so it decides the button's final visibility. States matched by none of the branches
        // above reach here with their other visibilities unchanged.
        if (threadAction.host.isAllShown()) {
            showAllPushButton.setVisibility(View.GONE);
        } else {
            showAllPushButton.setVisibility(View.VISIBLE);
        }

        showAllPushButton.setOnClickListener(view -> {
            if (listener == null) {
                return;
            }
            // The state is read again when tapped rather than captured at bind: BODY and
            // FULL_FOLDED_COMMENTS ask to show all, FULL asks to collapse, and any other state
            // does nothing.
            ThreadFlowActivity.ArticleState currentState = threadAction.host.state;
            if (currentState == ThreadFlowActivity.ArticleState.BODY) {
                listener.onShowAll();
            } else if (currentState == ThreadFlowActivity.ArticleState.FULL) {
                listener.onCollapse();
            } else if (currentState == ThreadFlowActivity.ArticleState.FULL_FOLDED_COMMENTS) {
                listener.onShowAll();
            }

        });
        pushButton.setOnClickListener(v -> {
            if (listener == null) {
                return;
            }
            listener.onPush();
        });
        shareButton.setOnClickListener(v -> {
            if (listener == null) {
                return;
            }
            listener.onShare();
        });
        monitorButton.setOnClickListener(view -> {
            if (listener == null) {
                return;
            }
            // Checked at tap time: loaded comments start monitoring, otherwise monitoring stops.
            // The same check below picks the icon tint, the highlight color when loaded and white
            // when not.
            if (threadAction.host.isCommentsLoaded()) {
                listener.onStartMonitor();
            } else {
                listener.onStopMonitor();
            }
        });
        replyButton.setOnClickListener(view -> {
            if (listener == null) {
                return;
            }
            listener.onReply();
        });

        if (threadAction.host.isCommentsLoaded()) {
            monitorButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#64B5F6")));
        } else {
            monitorButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        }
    }

    /**
     * Switches between the spinner and the row of show-all, share, monitor and reply buttons; the
     * push button stays hidden either way. bind calls it with false before adjusting the show-all
     * visibility, and it is public, so other code can call it too.
     */
    public void setLoadingState(boolean loading) {
        if (loading) {
            showAllPushButton.setVisibility(View.GONE);
            loadingIcon.setVisibility(View.VISIBLE);
            pushButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            monitorButton.setVisibility(View.GONE);
            replyButton.setVisibility(View.GONE);
        } else {
            showAllPushButton.setVisibility(View.VISIBLE);
            pushButton.setVisibility(View.GONE);
            loadingIcon.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
            monitorButton.setVisibility(View.VISIBLE);
            replyButton.setVisibility(View.VISIBLE);
        }
    }
}
