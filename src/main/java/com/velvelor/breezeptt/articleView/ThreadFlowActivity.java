/*
 * Shows every article of one board thread as a single scrolling list, and loads each article over
 * the terminal command queue only when its header row is bound. loadThread queues entering the
 * board, a search and a list fetch in the THREAD command group; the list result becomes one
 * ArticleEntry per article, each starting with a ThreadItem row. ArticleAdapter flattens the
 * entries' rows into adapter positions by summing each entry's getItemCount, so any change in an
 * entry's state or items shifts every later position. Binding an unopened header calls
 * fetchArticle, whose BodyFetchCallback appends body and comment rows and sets the entry's
 * ArticleState. Realm records keep thread read progress and followed articles, and push status is
 * polled per entry with Handler timers that onStop cancels along with the queued THREAD commands.
 */
package com.velvelor.breezeptt.articleView;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.velvelor.breezeptt.ArticleInfo;
import com.velvelor.breezeptt.Edit.ReplyLauncher;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.UI.CatchExceptionLinearLayoutManager;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.ImageViewerHelper;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.ansi.ToastUtil;
import com.velvelor.breezeptt.articleView.forward.ForwardArticleDialog;
import com.velvelor.breezeptt.articleView.items.AdItem;
import com.velvelor.breezeptt.articleView.items.CommentItem;
import com.velvelor.breezeptt.articleView.items.EmptyItem;
import com.velvelor.breezeptt.articleView.items.FooterItem;
import com.velvelor.breezeptt.articleView.items.MoreItem;
import com.velvelor.breezeptt.articleView.items.NativeAdItem;
import com.velvelor.breezeptt.articleView.items.PlaceholderItem;
import com.velvelor.breezeptt.articleView.items.PushInput;
import com.velvelor.breezeptt.articleView.items.SettingsItem;
import com.velvelor.breezeptt.articleView.items.TextChunkItem;
import com.velvelor.breezeptt.articleView.items.TextItem;
import com.velvelor.breezeptt.articleView.items.ThreadActionItem;
import com.velvelor.breezeptt.articleView.items.ThreadItem;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.pushInput.AnsiGraphViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.ArticleImageViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.NativeAdViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.PushCommentViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.ThreadBottomActionViewHolder;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;
import com.velvelor.breezeptt.base.PermissionAwareActivity;
import com.velvelor.breezeptt.command.ArticleInfoCommand;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.EnterArticleCommand;
import com.velvelor.breezeptt.command.EnterBoardCommand;
import com.velvelor.breezeptt.command.ExitTerminalCommand;
import com.velvelor.breezeptt.command.FetchArticleContentCommand;
import com.velvelor.breezeptt.command.GetArticlesListCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.ReplyWaitAction;
import com.velvelor.breezeptt.command.SearchArticlesCommand;
import com.velvelor.breezeptt.dialog.SelectArticleFragment;
import com.velvelor.breezeptt.event.SubjectReadEvent;
import com.velvelor.breezeptt.model.AIDItem;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.model.ArticleReadRecord;
import com.velvelor.breezeptt.model.MonitorArticleItem;
import com.velvelor.breezeptt.model.SearchCriteria;
import com.velvelor.breezeptt.pmore.PmoreEntry;
import com.velvelor.breezeptt.pmore.PmorePlayer;
import com.velvelor.breezeptt.serverside.RemoteConfigManager;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import org.greenrobot.eventbus.EventBus;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds the thread's state for the whole screen: the articles list is shared by reference with
 * ArticleAdapter, and the image counters, the showAllImages flag and the comment-fetch flags are
 * kept per activity, not per article.
 */
public class ThreadFlowActivity extends PermissionAwareActivity {

    /**
     * Request code for the storage permission asked before saving an ANSI picture;
     * onRequestPermissionsResult replays the save held in pendingSaveImage and pendingSaveArticle
     * when it is granted.
     */
    private static final int RC_WRITE_STORAGE_FOR_SAVE_IMAGE = 1;
    /**
     * Request code for the storage permission used by photo downloads; on grant the task waiting
     * in ImageViewerHelper is run.
     */
    private static final int RC_WRITE_STORAGE_FOR_DOWNLOAD = 1001;

    public ThreadFlowActivity() {}
    String boardName;
    String threadTitle;
    RecyclerView articleList;
    TextView firstArticleView;
    TextView nextArticleView;
    TextView lastArticleView;
    Button pageButton;
    ProgressBar loadingBar;
    SearchCriteria searchCriteria;
    TextView messageView;
    /**
     * Author and date of the thread's first article, taken from the intent; when both are present
     * loadThread runs a thread search instead of a plain title search.
     */
    String firstAuthor = null;
    String firstDate = null;
    /**
     * One entry per article in list order; the adapter holds this same list, so entries added here
     * show up after the next notify.
     */
    ArrayList<ArticleEntry> articles = new ArrayList<>();
    /**
     * Set by the first onLoadComplete call so the loading bar is hidden and the load time is
     * logged only once.
     */
    boolean loadReported = false;
    Button messageButton;
    /**
     * Cached unread and push totals; notifyPushStats posts a SubjectReadEvent only when a recount
     * differs from these.
     */
    int unreadCount = 0;
    int pushCount = 0;
    /**
     * Elapsed-realtime stamp taken in onCreate; onLoadComplete logs the difference as the thread
     * load time.
     */
    long startTime = 0;
    /**
     * Article count from the list result; shown as the denominator of the page indicator and
     * written into the read record's AID.
     */
    int articleCount = 0;
    /**
     * Runs the per-entry push timers (TimeoutRunnable and PermissionCheckRunnable) on the main
     * thread.
     */
    Handler handler = new Handler();
    /**
     * Image tracking is shared by all articles: once two images have been seen in total,
     * imageLimitReached is set and firstImage, the first one found, is flagged for an update.
     */
    boolean imageLimitReached = false;
    int imageCount = 0;
    SettingsItem firstImage = null;
    /**
     * Opens the article picker as a fresh dialog: any dialog still tagged "dialog" is removed in
     * the same transaction, and the new one starts at the article that owns the first visible row.
     * Picking an article scrolls so that its first row sits at the top.
     */
    private void showJumpDialog() {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) fm.remove(prev);
        fm.addToBackStack((String) null);

        SelectArticleFragment dialog = new SelectArticleFragment();
        dialog.setItems(articles);
        int pos = ((LinearLayoutManager) articleList.getLayoutManager()).findFirstVisibleItemPosition();
        dialog.setScrollPosition(adapter.articleIndexOf(pos));
        dialog.setListener((entry, index) -> {
            ((LinearLayoutManager) articleList.getLayoutManager())
                .scrollToPositionWithOffset(adapter.positionOfIndex(index), 0);
        });
        dialog.show(fm, "dialog");
    }
    /**
     * Stores thread read progress in one Realm transaction. The thread record is found by host,
     * board, subject and an AID starting with "#THREAD#", for the current user or a blank user; it
     * is created if missing, and its AID becomes "#THREAD#<offset>#<articleCount>", e.g.
     * "#THREAD#3#10" for offset 3 of 10 articles. A followed article whose subject is the title or
     * "Re: " plus the title then gets unread = articles.size() - offset (10 - 3 = 7) and total =
     * articles.size().
     */
    private void saveReadRecord(final int offsetOfUnreadStart) {
        final Realm db = Realm.getDefaultInstance();
        db.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery<ArticleReadRecord> query = realm.where(ArticleReadRecord.class);

                query.equalTo("pttHost", AppPreferences.getInstance().getPttType());
                query.equalTo("boardName", boardName);
                query.equalTo("subject", threadTitle);
                // Thread records share the ArticleReadRecord table with single articles; the AID
                // prefix tells them apart.
                query.beginsWith("AID", "#THREAD#");
                // The user id group matches either the logged-in user or the empty id, so records
                // saved without a user still count.
                query.beginGroup();
                query.equalTo("userid", Terminal.getInstance().getUserId());
                query.or();
                query.equalTo("userid", "");
                query.endGroup();

                ArticleReadRecord record = query.findFirst();

                if (record == null) {
                    record = realm.createObject(ArticleReadRecord.class);
                    record.setBoardName(boardName);
                    record.setAID("#THREAD#" + offsetOfUnreadStart + "#" + articleCount);
                    record.setAuthor("");
                    record.setDateTime("");
                    record.setSubject(threadTitle);

                    record.setUserid(Terminal.getInstance().getUserId());
                    record.setReadTime(Calendar.getInstance().getTimeInMillis());
                    record.setPttHost(AppPreferences.getInstance().getPttType());
                } else {
                    record.setAID("#THREAD#" + offsetOfUnreadStart + "#" + articleCount);
                    record.setReadTime(Calendar.getInstance().getTimeInMillis());
                }
                RealmQuery<MonitorArticleItem> on = realm.where(MonitorArticleItem.class);
                on.equalTo("pttHost", AppPreferences.getInstance().getPttType());
                on.equalTo("boardName", boardName);
                on.beginGroup();
                on.equalTo("subject", threadTitle);
                on.or();
                on.equalTo("subject", "Re: " + threadTitle);
                on.endGroup();
                on.beginGroup();
                on.equalTo("userid", Terminal.getInstance().getUserId());
                on.or();
                on.equalTo("userid", "");
                on.endGroup();

                MonitorArticleItem item = on.findFirst();

                if (item != null) {
                    item.setUnreadThreadArticleCount(articles.size() - offsetOfUnreadStart);
                    item.setTotalThreadArticleCount(articles.size());
                }
            }
        });
        // executeTransaction runs synchronously, so the instance from getDefaultInstance can be
        // closed as soon as it returns.
        db.close();
    }

    ArticleAdapter adapter;
    boolean isFetchingArticle;

    /**
     * Positions come from summing every entry's row count, so a change in one entry moves all
     * later rows; a full notifyDataSetChanged rebinds the list instead of tracking exact ranges.
     */
    final void refreshList() {
        adapter.notifyDataSetChanged();
        refreshAdapter();
    }

    /**
     * Fades the jump button out over 400 ms and sets it GONE only when the animation ends, so it
     * stays clickable while fading. Nothing happens if it is not visible.
     */
    private void hideMessageButton() {
        if (messageButton.getVisibility() == View.VISIBLE) {
            messageButton.animate().alpha(0f).setDuration(400).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    messageButton.setVisibility(View.GONE);

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

                @Override
                public void onAnimationStart(Animator animator) {

                }
            });
        }
    }

    /**
     * Recounts entries whose read flag is false and entries with pushes. The event carries the
     * thread title, whether nothing is unread, and the push count, and it is posted only when
     * either total changes.
     */
    private void notifyPushStats() {
        int unreadCount = 0;
        int pushCount = 0;
        for (ArticleEntry entry: articles) {
            if (!entry.read) {
                unreadCount++;
            }
            if (entry.hasPush) {
                pushCount++;
            }
        }

        if (unreadCount != this.unreadCount || pushCount != this.pushCount) {
            this.unreadCount = unreadCount;
            this.pushCount = pushCount;
            EventBus.getDefault().post(new
                    SubjectReadEvent(threadTitle,
                            this.unreadCount == 0,
                            this.pushCount));
        }
    }
    /**
     * Returns early when the button is already showing, so the scroll listener can call this on
     * every scroll without restarting the fade or swapping the click handler. The plain message
     * view is hidden because both share the same spot.
     */
    private void showMessageButton(final String text, final Runnable onClick) {
        if (messageButton.getVisibility() == View.VISIBLE) {
            return;
        }
        messageView.setVisibility(View.GONE);
        messageButton.setVisibility(View.VISIBLE);
        messageButton.setText(text);
        messageButton.setAlpha(0f);
        // Clears the listener that hideMessageButton left on the view's animator; without this the
        // fade-in would end by setting the button GONE.
        messageButton.animate().alpha(1f).setDuration(400).setListener(null);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClick.run();
            }
        });
    }
    /**
     * Adapter position of the first unread article, computed once the list loads; it stays -1
     * until then.
     */
    int scrollPosition = -1;

    /**
     * Offers a button that jumps past the article shown at the bottom of the screen. The target is
     * that article's start plus its row count, which is the first row of the next article: an
     * article at row 40 with 25 rows gives 40 + 25 - 1 + 1 = 65.
     */
    private void scrollToArticleEnd() {
        showMessageButton("到文章結尾處", new Runnable() {
            @Override
            public void run() {
                final int position = ((LinearLayoutManager) articleList.getLayoutManager()).findLastVisibleItemPosition();
                final int ai = adapter.articleIndexOf(position);

                articleList.scrollToPosition(adapter.positionOfArticle(ai) + articles.get(ai).getItemCount() - 1 + 1);
            }
        });
    }
    /**
     * Set by forceFinish so finish() skips the unsent-push checks.
     */
    boolean finishAllowed = false;
    @Override
    public void finish() {
        if (finishAllowed || shouldFinish()) {
            super.finish();
        }
    }
    @Override
    public boolean shouldFinish() {
        boolean pushing = false;
        boolean bodyChanged = false;
        for (ArticleEntry entry : articles) {
            if (entry.loader == null) {
                continue;
            }
            if (entry.loader.countSending() > 0) {
                pushing = true;
            }
            if (entry.loader.countFilledEntries() > 0) {
                bodyChanged = true;
            }
        }
        if (pushing) {
            new AlertDialog.Builder(this)
                    .setMessage("推文發送中, 要停止發送嗎?")
                    .setPositiveButton("停止", (di, i) -> forceFinish())
                    .setNegativeButton("繼續發送", (di, i) -> {})
                    .create().show();
            return false;
        }
        if (bodyChanged) {
            new AlertDialog.Builder(this)
                    .setMessage("推文尚未發送, 確定要離開?")
                    .setPositiveButton("離開", (di, i) -> forceFinish())
                    .setNegativeButton("繼續編輯", (di, i) -> {})
                    .create().show();
            return false;
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adapter != null) {
            refreshList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnsiTextUtils.applyOrientation(this);
        // Starting point for the load time that onLoadComplete reports.
        startTime = SystemClock.elapsedRealtime();
        setContentView(R.layout.thread_flow);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView txtTitle = (TextView)findViewById(R.id.txtTitle);

        articleList = (RecyclerView) findViewById(R.id.listView);
        loadingBar = (ProgressBar) findViewById(R.id.loading_icon);
        firstArticleView = (TextView) findViewById(R.id.firstArticle);
        nextArticleView = (TextView) findViewById(R.id.nextArticle);
        lastArticleView = (TextView) findViewById(R.id.lastArticle);
        pageButton = (Button)findViewById(R.id.articleButton);
        FloatingActionButton newPostButton = (FloatingActionButton)findViewById(R.id.thread_fab);

        messageView = (TextView)findViewById(R.id.txtMessage);
        messageButton = (Button)findViewById(R.id.txtMessageButton);
        CatchExceptionLinearLayoutManager llm = new CatchExceptionLinearLayoutManager(this);

        articleList.setLayoutManager(llm);
        // Item animations are off, so the ranges removed when comments fold disappear at once and
        // full rebinds do not animate.
        articleList.setHasFixedSize(true);
        articleList.setItemAnimator(null);

        // Stays hidden until showPageIndicator first sets its text.
        pageButton.setVisibility(View.GONE);

        setSupportActionBar(toolbar);


        // Jumps to the article whose threadIndex is 1; positionOfArticleId returns 0 when none
        // matches, which is the top of the list.
        firstArticleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LinearLayoutManager) articleList.getLayoutManager()).scrollToPositionWithOffset(adapter.positionOfArticleId(1), 0);
            }
        });

        nextArticleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // currentPage is 1-based, so currentPage + 1 past the article count means already
                // at the last one. The next article's list index is currentPage itself.
                int targetId = currentPage + 1;
                // With 5 articles on page 5, targetId 6 exceeds the size and nothing happens; on
                // page 3 it scrolls to the first row of list index 3.
                if (targetId > articles.size()) {
                    return;
                }
                ((LinearLayoutManager) articleList.getLayoutManager()).scrollToPositionWithOffset(adapter.positionOfIndex(currentPage), 0);
            }
        });

        // Scrolls to the first row of the last entry, found again through its threadIndex.
        lastArticleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LinearLayoutManager) articleList.getLayoutManager()).scrollToPositionWithOffset(adapter.positionOfArticleId(articles.get(articles.size() - 1).threadIndex), 0);
            }
        });

        articleList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Index of the article last shown in the page indicator; folding and the indicator
            // update run only when the top article changes.
            int lastIndex = -1;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

                // findFirstVisibleItemPosition returns -1 on an empty list, and articleIndexOf
                // returns -1 for that and for the extra row after the last article, so those
                // scrolls are ignored.
                final int position = llm.findFirstVisibleItemPosition();
                final int ai = adapter.articleIndexOf(position);

                if (ai == -1) {
                    return;
                }
                ArticleEntry entry = adapter.getArticles().get(ai);

                // Floors are numbered 1, 2, 3... in list order when the entries are built, so
                // floor - 1 is the entry's index in articles.
                int index = entry.floor - 1;

                if (lastIndex != index) {
                    showPageIndicator(index + 1);
                    lastIndex = index;

                    // fold the comments of fully expanded articles above the current one
                    for (int i = index - 1; i >= 0; i-- ) {
                        ArticleEntry closing = articles.get(i);

                        // Only articles above the top one that show all their comments are folded;
                        // the loop walks upward, so positionOfArticle(i) is read before any change
                        // to the articles above i.
                        if (closing.state == ArticleState.FULL) {

                            int oldIndex = adapter.positionOfArticle(i);

                            // The row count is taken before and after the state change, because
                            // folding to FULL_FOLDED_COMMENTS only trims rows when the body end is
                            // known and more than openedIndex + 10 items exist.
                            int oldItemCount = closing.getItemCount();
                            closing.state = ArticleState.FULL_FOLDED_COMMENTS;
                            int newItemCount = closing.getItemCount();
                            if (newItemCount != oldItemCount) {
                                // The last row still shown after folding is marked selected when
                                // it is a comment, so it shows where the fold cut the list.
                                ArticleCounter divider = closing.items.get(closing.getLastVisibleIndex());

                                if (divider instanceof CommentItem) {
                                    ((CommentItem) divider).selected = true;
                                }
                            }

                            if (oldItemCount != newItemCount) {
                                // The folded rows are the comments right after the last one still
                                // shown; the loader, footer and spacer rows stay. Example: article at
                                // row 40 going from 60 to 25 rows, last shown item 21, removes 35
                                // rows starting at row 62.
                                adapter.notifyItemRangeRemoved(oldIndex + closing.getLastVisibleIndex() + 1, oldItemCount - newItemCount);
                            }
                        }

                    }
                }
                // The hint to jump to the article end depends on the last visible row; a -1 result
                // means that row is the extra trailing row or the list is empty.
                int npos = llm.findLastVisibleItemPosition();

                final int ai2 = adapter.articleIndexOf(npos);
                if (ai2 == -1) {
                    hideMessageButton();
                    return;
                }
                boolean shouldShowHint;

                // The hint shows only while the top and bottom rows belong to the same article and
                // the bottom row is more than 12 rows past the body end. Example: article at row
                // 100 with openedIndex 20 gives a threshold of 132, so a last visible row of 140
                // shows the button, unless that row is a native ad or the action footer.
                if (adapter.getArticles().get(ai2) == entry) {
                    int range = adapter.positionOfArticle(ai2) + entry.getOpenedIndex();
                    ArticleCounter counter = adapter.getItem(npos);
                    range += 12;
                    shouldShowHint = npos > range
                            && !(counter instanceof NativeAdItem)
                            && !(counter instanceof ThreadActionItem);
                } else {
                    shouldShowHint = false;
                }

                if (shouldShowHint) {
                    scrollToArticleEnd();
                } else {
                    hideMessageButton();
                }
                // Next and last are greyed and disabled on the final article, and first is greyed
                // on the first one.
                if (index == articles.size() - 1) {
                    nextArticleView.setEnabled(false);
                    nextArticleView.setTextColor(Color.parseColor("#999999"));

                    lastArticleView.setEnabled(false);
                    lastArticleView.setTextColor(Color.parseColor("#999999"));
                } else {
                    nextArticleView.setEnabled(true);
                    nextArticleView.setTextColor(Color.WHITE);

                    lastArticleView.setEnabled(true);
                    lastArticleView.setTextColor(Color.WHITE);
                }
                if (index == 0) {
                    firstArticleView.setEnabled(false);
                    firstArticleView.setTextColor(Color.parseColor("#999999"));
                } else {
                    firstArticleView.setEnabled(true);
                    firstArticleView.setTextColor(Color.WHITE);
                }

            }
        });
        pageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showJumpDialog();
            }
        });

        // The title is displayed and recorded as the last target before loadThread changes
        // threadTitle with trimLastChar.
        boardName = getIntent().getStringExtra("boardName");
        threadTitle = getIntent().getStringExtra("threadTitle");

        firstAuthor = getIntent().getStringExtra("firstAuthor");
        firstDate = getIntent().getStringExtra("firstDate");
        PttActions.setLastTarget(threadTitle);


        txtTitle.setText(threadTitle);
        toolbar.setTitle(threadTitle);

        // The adapter reads this same list, so entries added later in the list callback appear
        // after refreshList.
        adapter = new ArticleAdapter(articles);
        articleList.setAdapter(adapter);
        articleList.setVisibility(View.VISIBLE);

        loadThread();

        // Six seconds after start, a still-visible loading bar means neither the list nor any
        // article has finished; the timeout is logged but the loading goes on.
        loadingBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingBar.getVisibility() == View.VISIBLE) {
                    FirebaseEvents.logThreadViewTimeout(boardName, threadTitle);
                }
            }
        }, 6000);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_thread_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The chosen size is stored in the static TextItem size and every row is rebound.
        if (id == R.id.changeTextSize) {
            ArticleUtils.showTextSizeDialog(this, new ArticleUtils.TextSizeListener() {

                @Override
                public void onTextSizeChanged(float textSize) {
                    adapter.setTextSize(textSize);
                }
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Read by PermissionCheckRunnable, which skips its push-status reload while the activity is
     * paused.
     */
    boolean paused = false;
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }
    /**
     * Each request code has the same flow: on grant, run the action that was waiting; on denial, a
     * shorter message if the system would still show a rationale, otherwise a longer one telling
     * the user to enable storage in the app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                       String[] permissions,
                                       int[] grantResults) {
        if (requestCode == RC_WRITE_STORAGE_FOR_SAVE_IMAGE) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // The pending pair is cleared after the save so a later grant cannot repeat it.
                if (pendingSaveImage != null && pendingSaveArticle != null) {
                    saveImage(pendingSaveArticle.items, pendingSaveImage, pendingSaveArticle.subject);
                    pendingSaveImage = null;
                    pendingSaveArticle = null;
                }

                return;
            }
            // shouldShowRequestPermissionRationale returns false after the user has chosen not to
            // be asked again, which is when the settings hint is shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ToastUtil.show(this, "儲存ANSI圖檔需要打開寫入儲存空間的權限", Toast.LENGTH_SHORT);
            } else {
                ToastUtil.show(this, "請到應用程式設定裡打開儲存權限來啟用儲存圖檔功能", Toast.LENGTH_LONG);
            }
        } else if (requestCode == RC_WRITE_STORAGE_FOR_DOWNLOAD) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                ImageViewerHelper.INSTANCE.runPendingTask();
                return;
            }
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ToastUtil.show(this, "下載照片需要打開寫入儲存空間的權限", Toast.LENGTH_LONG);
            } else {
                ToastUtil.show(this, "請到應用程式設定裡打開儲存權限來啟用下載照片功能", Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnsiTextUtils.applyOrientation(this);
        paused = false;

        // The content text size may have changed in preferences while another screen was on top;
        // rows are rebound only if the static TextItem size differs from the stored one.
        float oldSize = TextItem.getTextSize();
        float newSize = AppPreferences.getInstance().getContentTextSize();

        if (oldSize != newSize) {
            TextItem.setTextSize(newSize);
            adapter.notifyDataSetChanged();
            refreshAdapter();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops every queued command of the THREAD group, including pending article fetches and
        // push checks, and then stops each entry's push timers so nothing polls while the screen
        // is not visible.
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.THREAD);
        for (ArticleEntry entry : articles) {
            entry.cancelPermissionTask();
            entry.cancelTimeoutTask();
        }
    }

    @Override
    protected View getSnackbarAnchor() {
        return articleList;
    }
    /**
     * Sets the flag first so the overridden finish() bypasses shouldFinish.
     */
    public void forceFinish() {
        finishAllowed = true;
        finish();
    }

    /**
     * Called on the first streamed or finished article content and for deleted articles; only the
     * first call hides the loading bar and logs the elapsed time with the article count.
     */
    public void onLoadComplete() {
        if (loadReported == false) {
            loadingBar.setVisibility(View.GONE);
            articleList.setVisibility(View.VISIBLE);
            FirebaseEvents.logViewSubjectThreadItem(boardName, threadTitle, SystemClock.elapsedRealtime() - startTime, articles.size());
        }
        loadReported = true;
    }

    /**
     * Queues, in this order, entering the board, a cache-bypassing search and the article list,
     * all in the THREAD group, and then starts the queue. Only the list listener builds entries;
     * the search listener does nothing.
     */
    public void loadThread() {
        PttCommand enterBoardCommand = new EnterBoardCommand(boardName);
        CommandQueue.getInstance().enqueueInGroup(enterBoardCommand, PttCommand.CommandGroup.THREAD);
        enterBoardCommand.setListener(new PttCommand.CommandListener() {
            @Override
            public void onError(PttCommand.ErrorCode errorCode, String errorMessage) {
                // A missing or hidden board shows a dialog whose OK button finishes the screen; no
                // loaders exist yet, so shouldFinish lets it close.
                if (errorCode == PttCommand.ErrorCode.NO_SUCH_BOARD) {
                    new AlertDialog.Builder(ThreadFlowActivity.this)
                            .setMessage("看板不存在或是隱板中")
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialoga, int id) {
                                            finish();
                                        }})
                            .show();
                }
            }
        });

        // The value stored back in threadTitle drives the search and every later Realm query,
        // while the toolbar keeps the text set earlier.
        threadTitle = AnsiTextUtils.trimLastChar(threadTitle);
        searchCriteria = new SearchCriteria();
        // A thread search needs both the first author and first date; if either extra is missing
        // the search matches by title only.
        if (firstAuthor != null && firstDate != null) {
            searchCriteria.setThreadSearch(threadTitle, firstAuthor , firstDate );
        } else {
            searchCriteria.addSearch(SearchCriteria.SearchItem.TITLE, threadTitle);
        }
        SearchArticlesCommand searchCommand = new SearchArticlesCommand(boardName, searchCriteria, false);
        searchCommand.setIgnoreCache();

        PttCommand listCommand = new GetArticlesListCommand(boardName, 500, true);

        CommandQueue.getInstance().enqueueInGroup(searchCommand, PttCommand.CommandGroup.THREAD);
        CommandQueue.getInstance().enqueueInGroup(listCommand, PttCommand.CommandGroup.THREAD);

        searchCommand.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object output) {
            }
        });

        listCommand.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object output) {

                // Builds one entry per listed article, with floors numbered from 1 in list order.
                // Each entry starts with its ThreadItem header row, which triggers the article
                // fetch when bound.
                List<ArticleInfo> infos = (List<ArticleInfo>)output;
                showPageIndicator(1);
                unreadCount = 0;
                pushCount = 0;

                int readCount = 0;
                int floor = 0;
                int firstUnread = -1;
                int index = 0;

                for (ArticleInfo info : infos) {
                    ArticleEntry entry = new ArticleEntry();
                    entry.threadIndex = info.index;
                    floor++;
                    entry.floor = floor;
                    entry.date = info.title;
                    entry.ipAddress = info.pushCount;
                    entry.author = info.author;
                    // Articles flagged with an arrow get a "Re: " prefix on their subject.
                    entry.subject = info.hasArrow ? "Re: " + info.content : info.content;
                    // The read flag is the inverse of info.isRead; unreadCount and readCount are
                    // counted from the entry flag, and firstUnread records the first entry whose
                    // flag is false.
                    entry.read = !info.isRead;
                    entry.hasPush = info.hasPush;
                    // When this flag is set, BodyFetchCallback leaves aid unchanged instead of
                    // taking it from the fetcher.
                    entry.aidFixed = info.isMarked;
                    if ( !entry.read) {
                        unreadCount++;
                    } else {
                        readCount++;
                    }
                    if (entry.hasPush) {
                        pushCount++;
                    }
                    if (info.isRead && firstUnread == -1) {
                        firstUnread = index;
                    }
                    entry.addItem(new ThreadItem(entry));

                    articles.add(entry);
                    index++;
                }
                articleCount = articles.size();

                // The read record is saved before the empty check, so even an empty result updates
                // it with count 0.
                saveReadRecord(readCount);

                if (articleCount == 0) {
                    finish();
                    return;
                }
                // Only the last article's footer is enabled after the list loads.
                articles.get(articles.size() - 1).showFooter();
                Logger.logVerbose("THD", "adapter.notifyDataSetChanged");

                // With nothing unread the scroll target falls back to the last article.
                if (firstUnread == -1) {
                    firstUnread = infos.size() - 1;
                }

                RemoteConfigManager.getInstance().getThreadNativeAdPos();

                Logger.logVerbose("THD", "to scroll : " + firstUnread);
                // The target's threadIndex is turned back into an adapter position; when
                // firstUnread is out of range, threadIndex 0 is looked up, which resolves to
                // position 0 unless an entry has that index.
                int threadIndex = firstUnread < articles.size() ? articles.get(firstUnread).threadIndex : 0;

                scrollPosition = adapter.positionOfArticleId(threadIndex);

                refreshList();
                refreshAdapter();

                // Position 0 is already the top, so scrolling and the "jumped to last read
                // article" message happen only for a later article.
                if (scrollPosition > 0) {
                    scrollToPosition(scrollPosition);
                }
                loadingBar.setVisibility(View.GONE);
                articleList.setVisibility(View.VISIBLE);
            }
        });
        CommandQueue.getInstance().process();
    }

    /**
     * Asks the terminal for the article's AID and URL when the body fetch returned none, stores
     * them on the entry and its identifier, and then checks whether the article is followed.
     */
    private void fetchArticleId(final ArticleEntry entry) {
        PttCommand cmd = new ArticleInfoCommand(entry.identifier);
        cmd.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object output) {
                ArticleInfoCommand.Result result = (ArticleInfoCommand.Result) output;
                new AIDItem(boardName, result.aid);
                entry.aid = result.aid;
                entry.articleUrl = result.articleUrl;
                entry.identifier.setAID(entry.aid);
                entry.identifier.setArticleURL(entry.articleUrl);
                markMonitored(entry);
            }
        });
        CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.THREAD);
        CommandQueue.getInstance().process();
    }

    /**
     * 1-based number of the article at the top of the screen, as shown in the page indicator; the
     * next button uses it directly as the 0-based index of the following article.
     */
    int currentPage = 1;

    /**
     * Shows "i / articleCount", e.g. "3 / 12", and makes the page button visible.
     */
    private void showPageIndicator(int i) {
        currentPage = i;
        SpannableStringBuilder str = new SpannableStringBuilder(i + " / " + articleCount);
        pageButton.setText(str);
        pageButton.setVisibility(View.VISIBLE);
    }

    /**
     * Searches by identity, not equality; returns -1 for an entry no longer in the list.
     */
    private int indexOfArticle(ArticleEntry entry) {

        for (int i = 0; i < articles.size(); i++) {
            if (articles.get(i) == entry) {
                return i;
            }
        }
        return -1;
    }
    private void scrollToPosition(int scrollPosition) {
        articleList.scrollToPosition(scrollPosition);
        // The message is only worth showing when there is more than one article to have jumped
        // across.
        if (articles.size() > 1) {
            showMessage("跳至上次閱讀之文章", 3000);
        }
    }

    /**
     * Queues a ReplyWaitAction for the article and hands its ReplyInfo to applyPushStatus; the
     * result is kept in pushResult so TimeoutRunnable can apply it again without another query.
     */
    private void loadPushes(final ArticleEntry entry) {

        PttCommand cmd = new ReplyWaitAction(entry.identifier);
        cmd.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object output) {
                if (isFinishing()) {
                    return;
                }
                entry.pushResult = ((ReplyWaitAction.ReplyInfo)output);
                applyPushStatus(entry, entry.pushResult);
            }
        });
        CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.THREAD);
        CommandQueue.getInstance().process();
    }

    /**
     * Looks up a followed-article record by host, board, AID and user (current or blank). When
     * found, its update flag is cleared and the entry is marked with commentsLoaded = true, the
     * flag that addToMonitor checks to skip adding it again; when not found the flag is cleared.
     */
    private void markMonitored(final ArticleEntry entry) {
        Realm db = Realm.getDefaultInstance();
        db.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery<MonitorArticleItem> on = realm.where(MonitorArticleItem.class);

                on.equalTo("pttHost", AppPreferences.getInstance().getPttType());
                on.equalTo("boardName", boardName);
                on.equalTo("AID", entry.aid);
                on.beginGroup();
                on.equalTo("userid", Terminal.getInstance().getUserId());
                on.or();
                on.equalTo("userid", "");
                on.endGroup();

                MonitorArticleItem item = on.findFirst();

                if (item != null) {
                    item.setHasUpdate(false);

                    entry.setCommentsLoaded(true);
                    int index = indexOfArticle(entry);
                    if (index != -1) {
                        // loaderOffset gives the push input's row inside the entry, so adding the
                        // entry's start position gives its adapter position.
                        updateItem(adapter.positionOfArticle(index) + entry.loaderOffset());
                    }
                    refreshList();
                } else {
                    entry.setCommentsLoaded(false);
                }
            }
        });
        db.close();
    }

    /**
     * Reached from the footer's onStartMonitor callback. It needs an AID, deletes the matching
     * followed-article record if one exists, clears commentsLoaded and shows an "unfollowed"
     * snackbar.
     */
    private void stopMonitoring(final ArticleEntry entry) {
        if (entry.aid == null) {
            return;
        }
        FirebaseEvents.logUnfollowArticle();

        Realm db = Realm.getDefaultInstance();
        db.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery<MonitorArticleItem> on = realm.where(MonitorArticleItem.class);

                on.equalTo("pttHost", AppPreferences.getInstance().getPttType());
                on.equalTo("boardName", boardName);
                on.equalTo("AID", entry.aid);
                on.beginGroup();
                on.equalTo("userid", Terminal.getInstance().getUserId());
                on.or();
                on.equalTo("userid", "");
                on.endGroup();

                MonitorArticleItem item = on.findFirst();
                if (item != null) {
                    item.deleteFromRealm();
                }
                entry.setCommentsLoaded(false);
                updateItem(indexOfItem(entry.footer));
                refreshList();
                Snackbar.make(articleList, "已取消追蹤", Snackbar.LENGTH_SHORT).show();
            }
        });
        db.close();
    }


    /**
     * Handles frame updates for animated articles. A "START_FRAME" update creates a player, adds
     * its first frame and a MoreItem row; an update arriving before any start frame creates a
     * player without a row; later updates append frames and move the current index.
     */
    public void applyPmoreFrame(final ArticleEntry entry, final ArticleViewState.ContentUpdate update) {
        if (update.frameText == null) {
            return;
        }
        if (update.frameText.startsWith("START_FRAME")) {
            Logger.logVerbose("PMORE", "update start_frame");
            entry.pmoreFrame = new PmorePlayer(update.content);
            entry.pmoreFrame.setCurrentIndex(update.pageNumber);

            // "START_FRAME" is 11 characters, so substring(12) drops that marker and the one
            // character after it.
            PmoreEntry pe = new PmoreEntry(update.frameText.substring(12), update.content, entry.pmoreFrame.getMaxLines());
            entry.pmoreFrame.addEntry(pe);
            entry.addItem(new MoreItem(entry.pmoreFrame));
            FirebaseEvents.logPlayPmoreMovie();
        } else if (entry.pmoreFrame == null) {
            entry.pmoreFrame = new PmorePlayer(update.content);
            entry.pmoreFrame.setCurrentIndex(update.pageNumber);
        } else {
            PmoreEntry pe = new PmoreEntry(update.frameText, update.content);
            if (entry.pmoreFrame != null) {
                entry.pmoreFrame.addEntry(pe);
                entry.pmoreFrame.setCurrentIndex(update.pageNumber);
            }
        }
    }

    /**
     * Fades the text in over 800 ms and out over 600 ms after hideDelayMillis; the view stays
     * VISIBLE at alpha 0 until showMessageButton hides it.
     */
    private void showMessage(String message, long hideDelayMillis) {
        messageView.setVisibility(View.VISIBLE);
        messageButton.setVisibility(View.GONE);
        messageView.setText(message);
        messageView.setAlpha(0f);
        messageView.animate().alpha(1f).setDuration(800);
        articleList.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageView.animate().alpha(0f).setDuration(600);
            }
        }, hideDelayMillis);
    }

    /**
     * Starts loading an article's body when its header row is first bound. Setting OPENING first
     * keeps the next bind from queuing a second fetch, since onBindViewHolder fetches only
     * UNOPENED entries. The identifier needs searchCriteria from loadThread, and startLoader
     * creates the push input from the list's subject, author and date.
     */
    private void fetchArticle(final ArticleEntry entry, final int position, FetchArticleContentCommand.FetchMode mode) {
        Logger.logVerbose("THD", "fetch article cmd , ID= " + entry.threadIndex + " pos=" + position);
        entry.pushIndex = 0;
        entry.state = ArticleState.OPENING;
        updateItem(indexOfItem(entry.items.get(0)));
        entry.identifier = new ArticleIdentifier(boardName, searchCriteria, entry.threadIndex);
        entry.startLoader();
        entry.loader.setListener(new PushInput.PushCallback() {
            @Override
            public void onSend() {
            }

            // A failed push clears the sending state, rebinds and shows a "push failed" alert.
            @Override
            public void onRetry() {
                entry.loader.clearSending();
                refreshList();
                showAlert("推文失敗");
            }

            // Cancelling clears the sending state and reloads every comment with loadMonitor true,
            // which also reloads push status and follows the article automatically.
            @Override
            public void onCancel() {
                entry.loader.clearSending();
                fetchAllComments(entry, true);
            }
        });

        // Enter, fetch and exit are queued one after another in the THREAD group so the terminal
        // leaves the article after reading it.
        PttCommand openWithAidCommand = new EnterArticleCommand(entry.identifier);
        FetchArticleContentCommand fetcher = new FetchArticleContentCommand(entry.identifier, mode);
        PttCommand exitCommand = new ExitTerminalCommand();

        openWithAidCommand.setListener(new PttCommand.CommandListener() {
            @Override
            public void onError(PttCommand.ErrorCode errorCode, String errorMessage) {
                // A deleted article becomes DELETED with a single "article deleted" text row after
                // its header; that state has no push input or footer rows, so getItemCount counts
                // only items and the spacer.
                if (errorCode == PttCommand.ErrorCode.ARTICLE_EMPTY) {
                    Logger.logVerbose("THD", "article is deleted= " + entry.threadIndex + " pos=" + position);
                    entry.state = ArticleState.DELETED;
                    entry.read = true;
                    entry.hasPush = false;
                    entry.addItem(new TextItem(new SpannableStringBuilder("\n<本文已被刪除>\n")));
                    onLoadComplete();
                    resetRange(indexOfItem(entry.items.get(1)), 1);
                    refreshList();
                    Logger.logVerbose("THD", "adapter.notifyDataSetChanged");
                }
            }
        });
        fetcher.setListener(new BodyFetchCallback(entry, fetcher, position));
        CommandQueue.getInstance().enqueueInGroup(openWithAidCommand, PttCommand.CommandGroup.THREAD);
        CommandQueue.getInstance().enqueueInGroup(fetcher, PttCommand.CommandGroup.THREAD);
        CommandQueue.getInstance().enqueueInGroup(exitCommand, PttCommand.CommandGroup.THREAD);
        CommandQueue.getInstance().process();
    }

    private void resetRange(int scrollPosition, int length) {
    }

    /**
     * Reached from the footer's onStopMonitor callback with isPush false, and from the auto-follow
     * after a comment reload with isPush true. The follow event is logged only for manual follows,
     * and an entry already marked commentsLoaded returns before touching Realm.
     */
    private void addToMonitor(final ArticleEntry entry, final boolean isPush) {
        if (entry.aid == null) {
            return;
        }
        if (!isPush) {
            FirebaseEvents.logFollowArticle();
        }
        if (entry.isCommentsLoaded()) {
            return;
        }

        Realm db = Realm.getDefaultInstance();
        db.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery<MonitorArticleItem> on = realm.where(MonitorArticleItem.class);

                on.equalTo("pttHost", AppPreferences.getInstance().getPttType());
                on.equalTo("boardName", boardName);
                on.equalTo("AID", entry.aid);
                on.beginGroup();
                on.equalTo("userid", Terminal.getInstance().getUserId());
                on.or();
                on.equalTo("userid", "");
                on.endGroup();

                // A new record copies the entry's AID, author without parentheses, date and
                // subject; an existing one only has its start time reset.
                MonitorArticleItem item = on.findFirst();
                if (item == null) {
                    item = realm.createObject(MonitorArticleItem.class);
                    item.setBoardName(boardName);
                    item.setAID(entry.aid);
                    item.setAuthor(AnsiTextUtils.stripParenthesis(entry.author));
                    item.setDateTime(entry.date);
                    item.setSubject(entry.subject);
                    item.setHasUpdate(false);
                    item.setUserid(Terminal.getInstance().getUserId());
                    item.setStartMonitorTime(Calendar.getInstance().getTimeInMillis());

                    item.setPttHost(AppPreferences.getInstance().getPttType());
                } else {
                    item.setStartMonitorTime(Calendar.getInstance().getTimeInMillis());
                    Logger.logVerbose("MONITOR", "article already monitor");
                }
                entry.setCommentsLoaded(true);

                updateItem(indexOfItem(entry.footer));
                refreshList();
                // The snackbar reads "following this pushed article automatically" for automatic
                // follows and "added to followed articles" otherwise.
                if (isPush) {
                    Snackbar.make(articleList, "推文文章自動追蹤中", Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(articleList, "已加入追蹤文章", Snackbar.LENGTH_SHORT).show();
                }

            }
        });
        db.close();
    }
    /**
     * Feeds the latest reply status to the push input and rebinds. While a countdown is running,
     * TimeoutRunnable is posted every second and reapplies the same status; once remainingMillis
     * goes negative, the status is queried again and the tick stops. A "too soon" block schedules
     * a fresh check after 121000 ms.
     */
    void applyPushStatus(ArticleEntry entry, ReplyWaitAction.ReplyInfo replyInfo) {
        entry.loader.setSender(replyInfo);

        refreshList();

        if (replyInfo.hasTimer) {
            if (replyInfo.remainingMillis() >= 0L) {
                entry.postUpdateTimeout(1000L);
            } else {
                loadPushes(entry);
                handler.removeCallbacks(entry.timeoutTaskRef());
                entry.cancelTimeoutTask();
            }
            return;
        }
        if (replyInfo.blocked && "時間太近".equals(replyInfo.message)) {
            entry.postPermissionCheck(121 * 1000L);
        }
    }

    /**
     * Turns one streamed update into rows of the entry. Text is linkified and, unless it belongs
     * to the frame before an animation, split into blocks that may include image rows. Comments
     * are numbered once the body end is known and get an extra image row when their text holds an
     * image URL. A PlaceholderItem adds no row and only marks the body end.
     */
    public void appendContent(ArticleEntry entry, ArticleViewState.ContentUpdate update) {
       for (final ArticleCounter item : update.items) {
            if (item instanceof TextItem) {
                TextItem textItem = (TextItem) item;

                if (TextUtils.isEmpty(textItem.text) == false) {
                    // Text before an animated frame stays one item with the font span applied over
                    // its whole length, instead of being split into blocks.
                    if ("PRE_PMORE".equals(update.frameText)) {
                        AnsiTextUtils.applyFontSpan(textItem.text, 0, textItem.text.length());
                        AnsiTextUtils.linkifyArticle(this, textItem.text);
                        entry.addItem(item);
                        resetRange(indexOfItem(item), 1);
                        continue;
                    }

                    AnsiTextUtils.linkifyArticle(this, textItem.text);

                    ArrayList<ArticleCounter> items = new ArrayList<>();
                    AnsiTextUtils.splitIntoBlocks(this, items, textItem.text);

                    // Image rows from the split are counted toward the shared image limit before
                    // they are added.
                    trackImages(items);
                    ArticleUtils.trimTrailingNewlines(items);
                    entry.addItems(items);

                    if (items.size() > 0) {
                        resetRange(indexOfItem(items.get(0)), items.size());
                    }

                }
            } else if (item instanceof CommentItem) {
                CommentItem itemComment = (CommentItem) item;

                if (itemComment.comment.pushContentSpannable != null) {
                    AnsiTextUtils.linkifyArticle(this,
                                             itemComment.comment.pushContentSpannable);
                }

                // openedIndex stays -1 until the body end placeholder arrives; from then on
                // comments get levels 1, 2, 3... from pushIndex, which fetchArticle and
                // fetchAllComments reset to 0.
                if (entry.openedIndex != -1) {
                    entry.pushIndex ++;
                    itemComment.level = entry.pushIndex;
                }

                entry.addItem(item);
                resetRange(indexOfItem(item), 1);

                String imageUrl = itemComment.comment.pushContentSpannable == null ? null
                        : AnsiTextUtils.findImageUrl(itemComment.comment.pushContentSpannable.toString());

                if (imageUrl != null) {

                    SettingsItem settingsItem = new SettingsItem(imageUrl);
                    // Comment images are marked dirty; updateFirstImage and onShowAllPhotos treat
                    // dirty images differently from body images.
                    settingsItem.dirty = true;

                    if (showAllImages) {
                        settingsItem.locked = true;
                    }
                    entry.addItem(settingsItem);
                    resetRange(indexOfItem(settingsItem), 1);
                }

            } else if (item instanceof PlaceholderItem) {
                // end of the article body
                entry.setOpenedIndex(entry.items.size() - 1);
            }

        }

        // Runs over all the entry's rows, not just the ones added by this update.
        ArticleUtils.trimTextItems(entry.items);
    }

    /**
     * Counts image rows across every article. After the limit is reached, later images are ignored
     * unless show-all is on, in which case each new image is enabled at creation. Example: an
     * image in the first article makes the count 1, an image in the second makes it 2 and flags
     * firstImage for an update.
     */
    private void trackImages(List<ArticleCounter> items) {
        if (imageLimitReached && !showAllImages) {
            return;
        }
        for (ArticleCounter item : items) {
            if (item instanceof SettingsItem) {
                if (showAllImages) {
                    ((SettingsItem)item).enabledAtCreate = true;
                    updateItem(indexOfItem(item));
                }
                if (firstImage == null) {
                    firstImage = (SettingsItem) item;
                }
                imageCount++;

                if (imageCount >= 2) {
                    imageLimitReached = true;
                    firstImage.pendingUpdate = true;
                    updateItem(indexOfItem(firstImage));
                }
            }
        }
    }

    /**
     * Linear identity search over every adapter position; each getItem call walks the articles
     * too, so the cost grows with rows times articles. Returns -1 for a row not currently counted,
     * such as a folded comment.
     */
    private int indexOfItem(ArticleCounter item) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) == item) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Runs only after the article body has loaded. If any image row in the entry is neither
     * enabled at creation nor a comment image, it returns; otherwise it clears the pending update
     * flag on the first image found in the thread and rebinds.
     */
    private void updateFirstImage(ArticleEntry entry) {

        if (!entry.loaded )
            return;
        for (ArticleCounter item : entry.items) {
            if (item instanceof SettingsItem) {
                SettingsItem settingsItem = (SettingsItem) item;

                if (!settingsItem.enabledAtCreate && !settingsItem.dirty) {
                    return;
                }
            }
        }
        if (firstImage != null) {
            firstImage.pendingUpdate = false;
            updateItem(indexOfItem(firstImage));
            refreshList();
        }
    }

    /**
     * Reloads the article with every comment through enter, full fetch and exit commands. The
     * first partial result empties the entry down to its header row, so the body and comments are
     * rebuilt from the stream instead of being appended twice. With loadMonitor set, completion
     * also reloads push status and follows the article after one second.
     */
    private void fetchAllComments(final ArticleEntry entry, final boolean loadMonitor) {
        Logger.logVerbose("THD", "fetchAllPushComments , ID= " + entry.threadIndex);
        // Saved before the state change so onPartial can tell when the rebuilt rows outgrow the
        // old list.
        savedCommentCount = entry.getItemCount();
        entry.state = ArticleState.LOADING_ALL_COMMENTS;
        entry.pushIndex = 0;
        updateItem(indexOfItem(entry.items.get(0)));

        PttCommand openWithAidCommand = new EnterArticleCommand(entry.identifier);

        PttCommand listener = new FetchArticleContentCommand(
                entry.identifier, FetchArticleContentCommand.FetchMode.FETCH_ALL);
        PttCommand exitCommand = new ExitTerminalCommand();

        openWithAidCommand.setListener(new PttCommand.CommandListener() {
            @Override
            public void onError(PttCommand.ErrorCode errorCode, String errorMessage) {
                if (errorCode == PttCommand.ErrorCode.ARTICLE_EMPTY) {
                    Logger.logVerbose("THD", "article is deleted= " + entry.threadIndex);
                    // A deletion found during the reload clears everything but the header before
                    // adding the deleted notice.
                    entry.keepFirstItem();
                    entry.state = ArticleState.DELETED;
                    entry.read = true;
                    entry.hasPush = false;
                    entry.addItem(new TextItem(new SpannableStringBuilder("\n<本文已被刪除>\n")));
                    onLoadComplete();
                    updateItem(indexOfItem(entry.items.get(0)));
                    refreshList();
                    Logger.logVerbose("THD", "adapter.notifyDataSetChanged()");
                }
            }
        });

        // Activity-wide flag, reset for each reload, that lets only the first partial result clear
        // the entry.
        fetchingComments = false;
        listener.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object output) {
                ArticleViewState.ContentUpdate contentUpdate = (ArticleViewState.ContentUpdate)output;

                entry.state = ArticleState.FULL;
                appendContent(entry, contentUpdate);
                refreshList();

                if (loadMonitor) {
                    loadPushes(entry);
                    articleList.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ArticleUtils.runIfEnabled(ThreadFlowActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    addToMonitor(entry, true);
                                }
                            });
                        }
                    }, 1000);
                }
                Logger.logVerbose("THD", "adapter.notifyDataSetChanged()");
            }

            @Override
            public void onPartial(Object output) {
                // Only the first partial clears the rows; later partials keep appending.
                if (fetchingComments == false) {
                    savedCommentCount = entry.getItemCount();
                    entry.keepFirstItem();
                }
                entry.state = ArticleState.COMMMENTS_UPDATING;
                fetchingComments = true;
                appendContent(entry, (ArticleViewState.ContentUpdate)output);
                int itemCount = entry.getItemCount();
                // Rebinds only after the rebuilt entry passes its old size: with 45 rows saved, an
                // update reaching 20 rows is not shown, and one reaching 46 is.
                if (itemCount > savedCommentCount) {
                    refreshList();
                }
            }
        });
        CommandQueue.getInstance().enqueueInGroup(openWithAidCommand, PttCommand.CommandGroup.THREAD);
        CommandQueue.getInstance().enqueueInGroup(listener, PttCommand.CommandGroup.THREAD);
        CommandQueue.getInstance().enqueueInGroup(exitCommand, PttCommand.CommandGroup.THREAD);
        CommandQueue.getInstance().process();
    }

    /**
     * Skipped while finishing so no dialog is attached to a closing window.
     */
    private void showAlert(String message) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(ThreadFlowActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create().show();
    }

    /**
     * Hold the picture and its article while the storage permission dialog is open;
     * onRequestPermissionsResult uses and clears them.
     */
    TextChunkItem pendingSaveImage = null;
    ArticleEntry pendingSaveArticle = null;
    /**
     * Writes the article's pictures as PNG through ArticleUtils and reports success ("saved in the
     * downloads folder") or failure with a toast.
     */
    private void saveImage(List<ArticleCounter> items, TextChunkItem item, String title) {
        boolean success = ArticleUtils.saveImagesAsPng(items, item, title);

        if (success) {
            ToastUtil.show(this, "圖檔已儲存於下載資料夾", Toast.LENGTH_SHORT);
        } else {
            ToastUtil.show(this, "儲存失敗", Toast.LENGTH_SHORT);
        }
    }

    private void updateItem(int position) {
    }
    private void refreshAdapter() {
    }

    /**
     * Set by the first "show all photos" tap and never cleared; after that every new image is
     * enabled and comment images are locked.
     */
    private boolean showAllImages = false;
    boolean fetchingComments;
    /**
     * Entry row count saved by fetchAllComments before the rows are cleared; onPartial waits for
     * the list to grow past it.
     */
    int savedCommentCount;

    /**
     * Load states of one article. fetchArticle moves UNOPENED to OPENING; streamed content makes
     * it BODY; completion makes it FULL or FULL_FOLDED_COMMENTS; an abort returns it to UNOPENED;
     * an empty article becomes DELETED. A full comment reload runs LOADING_ALL_COMMENTS, then
     * COMMMENTS_UPDATING, then FULL, and scrolling or collapse can fold FULL back to
     * FULL_FOLDED_COMMENTS.
     */
    public enum ArticleState {
        UNOPENED,
        BODY,
        FULL,
        OPENING,
        DELETED,
        LOADING_ALL_COMMENTS,
        COMMMENTS_UPDATING,
        FULL_FOLDED_COMMENTS
    }

    /**
     * Maps flat adapter positions onto the entries by walking them and summing row counts, and
     * adds one trailing row after the last article when there is any row at all. Row objects are
     * the entries' own items plus their push input, footer, spacer and optional info item.
     */
    class ArticleAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private List<ArticleEntry> articles;
        /**
         * Returned by getItem for any position past the articles, including the trailing extra
         * row.
         */
        FooterItem emptyItem = new FooterItem();
        public ArticleAdapter(List<ArticleEntry> articles) {
            this.articles = articles;
            setHasStableIds(true);
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is whatever the row's count() returns; BaseViewHolder.create receives
            // it as viewType.
            return getItem(position).count();
        }

        /**
         * Binds a row and wires its listeners to the owning entry each time, since holders are
         * reused across articles. The trailing extra row has no entry and is just bound.
         */
        @Override
        public void onBindViewHolder(final BaseViewHolder holder, final int position) {
            final ArticleCounter item = getItem(position);
            final int index = articleIndexOf(position);

            if (index == -1) {
                holder.bind(item, position);
                return;
            }

            final ArticleEntry entry = articles.get(index);

            holder.bind(item, position);

            // Binding an unopened article's header is what starts its fetch, so articles load as
            // they scroll near the screen.
            if (item instanceof ThreadItem) {
                entry.adapterPosition = position;
                if (((ThreadItem) item).host.state == ArticleState.UNOPENED) {
                    ThreadFlowActivity.this.fetchArticle(entry, position, FetchArticleContentCommand.FetchMode.FETCH_BODY);
                }
            }
            if (holder instanceof ThreadBottomActionViewHolder) {
                ThreadBottomActionViewHolder bottomActionViewHolder = (ThreadBottomActionViewHolder) holder;

                bottomActionViewHolder.setListener(new ThreadBottomActionViewHolder.ThreadBottomActionListener() {
                    @Override
                    public void onReply() {
                        ReplyLauncher.startReply(ThreadFlowActivity.this, entry.identifier, entry.author,
                                PttActions.ReplyType.REPLY_BOARD, PttCommand.CommandGroup.THREAD);

                    }

                    // Folds the comments the same way the scroll listener does; when the article
                    // is already folded, the counts match and the removed range is empty.
                    @Override
                    public void onCollapse() {
                        int oldItemCount = entry.getItemCount();
                        entry.state = ArticleState.FULL_FOLDED_COMMENTS;
                        int newItemCount = entry.getItemCount();
                        if (newItemCount != oldItemCount) {
                            ArticleCounter divider = entry.items.get(entry.getLastVisibleIndex());

                            if (divider instanceof CommentItem) {
                                ((CommentItem) divider).selected = true;
                            }
                        }
                        // The folded comments follow the last one still shown, inside this article.
                        int removedStart = adapter.positionOfArticle(indexOfArticle(entry)) + entry.getLastVisibleIndex() + 1;
                        adapter.notifyItemRangeRemoved(removedStart, oldItemCount - newItemCount);
                        Logger.logVerbose("THD", "adapter.notifyItemRangeRemoved start=" + removedStart +
                                " length=" + (oldItemCount - newItemCount));
                    }

                    @Override
                    public void onStopMonitor() {
                        addToMonitor(entry, false);
                    }

                    @Override
                    public void onStartMonitor() {
                        stopMonitoring(entry);
                    }

                    @Override
                    public void onShare() {
                        if (entry.aid == null) {
                            return;
                        }
                        ForwardArticleDialog.showForwardOptions(ThreadFlowActivity.this, entry.identifier, entry.subject);
                    }

                    @Override
                    public void onPush() {

                    }

                    @Override
                    public void onShowAll() {
                        if (entry.state == ArticleState.BODY) {
                            fetchAllComments(entry, false);
                        } else if (entry.state == ArticleState.FULL_FOLDED_COMMENTS) {
                            entry.state = ArticleState.FULL;
                            for (ArticleCounter item : entry.items) {
                                if (item instanceof CommentItem) {
                                    ((CommentItem) item).selected = false;
                                }
                            }
                            refreshList();
                            Logger.logVerbose("THD", "adapter.notifyDataSetChanged()");
                        }
                    }

                });

            } else if (holder instanceof PushCommentViewHolder) {
                PushCommentViewHolder commentViewHolder = (PushCommentViewHolder) holder;
                commentViewHolder.setListener(new PushCommentViewHolder.OnPushClickListener() {
                    // Marks every comment by the tapped comment's author as hidden and the others
                    // as shown, and flags only the tapped comment as sent; the rows are refreshed
                    // for each item the loop visits.
                    @Override
                    public void onPushClick(CommentItem comment) {
                        for (ArticleCounter item : entry.items) {
                            if (item instanceof CommentItem) {
                                CommentItem c = (CommentItem) item;

                                if (c.comment.author.equals(comment.comment.author)) {
                                    c.hidden = true;
                                } else {
                                    c.hidden = false;
                                }

                                if (item == comment) {
                                    c.sent = true;
                                } else {
                                    c.sent = false;
                                }
                            }
                            updateItem(indexOfItem(item));
                            refreshList();
                        }
                    }
                });
            } else if (holder instanceof ArticleImageViewHolder) {
                ArticleImageViewHolder viewHolder = (ArticleImageViewHolder) holder;
                viewHolder.setListener(new ArticleImageViewHolder.PhotoListener() {
                    @Override
                    public List<String> getPhotoUrls() {
                        ArrayList<String> urls = new ArrayList<>();

                        for (ArticleCounter item : entry.items) {
                            if (item instanceof SettingsItem) {
                                urls.add(((SettingsItem) item).text);
                            }
                        }
                        return urls;
                    }

                    @Override
                    public void onShowAllPhotos() {
                        showAllImages = true;

                        for (ArticleCounter item : entry.items) {
                            if (item instanceof SettingsItem) {
                                SettingsItem settingsItem = (SettingsItem) item;

                                if (!settingsItem.dirty) {
                                    settingsItem.pendingUpdate = false;
                                    settingsItem.enabledAtCreate = true;
                                } else {
                                    settingsItem.locked = true;
                                }
                                updateItem(indexOfItem(item));
                            }
                        }
                        refreshList();
                        
                    }

                    @Override
                    public void onShowPhoto() {
                        updateFirstImage(entry);
                    }
                });
            } else if (holder instanceof AnsiGraphViewHolder) {
                AnsiGraphViewHolder viewHolder = (AnsiGraphViewHolder) holder;
                viewHolder.setListener(new AnsiGraphViewHolder.AnsiGraphListener() {
                    @Override
                    public void onPopupClosed() {
                        updateItem(indexOfItem(item));
                        refreshList();
                    }

                    @Override
                    public void onSave(TextChunkItem item) {
                        if (ContextCompat.checkSelfPermission(ThreadFlowActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(ThreadFlowActivity.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    RC_WRITE_STORAGE_FOR_SAVE_IMAGE);
                            pendingSaveImage = item;
                            pendingSaveArticle = entry;
                        } else {
                            saveImage(entry.items, item, entry.subject);
                        }
                    }
                    @Override
                    public void onRestore(TextChunkItem item) {
                        // Turns the article's pictures back into text rows through ArticleUtils
                        // and rebinds.
                        ArticleUtils.convertImagesToText(entry.items, item);
                        updateItem(indexOfItem(item));
                        refreshList();
                    }
                });
            }
        }

        /**
         * The id comes from the row object's hashCode, so with stable ids a row keeps its id as it
         * moves when rows above it fold or grow.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        /**
         * Example: two entries with 4 and 33 rows give 37 + 1 = 38, and position 37 is the extra
         * row; with no rows at all the count stays 0.
         */
        @Override
        public int getItemCount() {
            int total = 0;
            for (ArticleEntry a : articles) {
                total += a.getItemCount();
            }
            return total > 0 ? total + 1 : total;
        }
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = BaseViewHolder.create(ThreadFlowActivity.this, parent, viewType);
            // Native ad holders get an empty payload object before binding.
            if (holder instanceof NativeAdViewHolder) {
                NativeAdViewHolder adViewHolder = (NativeAdViewHolder) holder;

                final NativeAdViewHolder.AdPayload payload = new NativeAdViewHolder.AdPayload() {
                };
                adViewHolder.setPayload(payload);
            }

            return holder;
        }

        public List<ArticleEntry> getArticles() {
            return articles;
        }

        /**
         * Example with entries of 4 and 33 rows: position 10 falls in the second entry at its
         * local row 6; positions past all entries return emptyItem.
         */
        public ArticleCounter getItem(int position) {
            int count = 0;
            for (ArticleEntry entry : articles) {
                if (position >= count && position < count + entry.getItemCount()) {
                    return entry.getItemAt(position - count);
                }
                count += entry.getItemCount();
            }
            return emptyItem;
        }

        /**
         * Sums the row counts of the entries before index; an index past the end gives the total
         * of all rows.
         */
        public int positionOfArticle(int index) {
            int count = 0;
            for (int i = 0; i < ThreadFlowActivity.this.articles.size() && i < index; i++) {
                count += ThreadFlowActivity.this.articles.get(i).getItemCount();
            }
            return count;
        }

        /**
         * A negative position, such as -1 from an empty layout, matches no entry and also returns
         * -1.
         */
        public int articleIndexOf(int position) {
            int count = 0;
            for (int i = 0; i < ThreadFlowActivity.this.articles.size(); i++) {
                ArticleEntry entry = ThreadFlowActivity.this.articles.get(i);
                if (position >= count && position < count + entry.getItemCount()) {
                    return i;
                }
                count += entry.getItemCount();
            }
            return -1;
        }
        /**
         * Falls back to position 0 when no entry has that threadIndex.
         */
        public int positionOfArticleId(int id) {
            int count = 0;
            for (ArticleEntry entry : articles) {
                if (entry.threadIndex == id) {
                    return count;
                }
                count += entry.getItemCount();
            }
            return 0;
        }
        /**
         * Falls back to position 0 when the index is out of range.
         */
        public int positionOfIndex(int index) {
            int count = 0;
            for (int i = 0; i < articles.size(); i++) {
                if (i == index) {
                    return count;
                }
                count += articles.get(i).getItemCount();
            }
            return 0;
        }

        /**
         * The size is static and shared by every TextItem, so all rows are rebound.
         */
        public void setTextSize(float textSize) {
            TextItem.setTextSize(textSize);
            notifyDataSetChanged();
        }
    }

    /**
     * Receives the body fetch for one article; position is the header's adapter position at fetch
     * time and is only used in logs.
     */
    class BodyFetchCallback extends PttCommand.CommandListener {
        private ArticleEntry article;
        int position;
        FetchArticleContentCommand fetcher;
        public BodyFetchCallback(ArticleEntry entry, FetchArticleContentCommand fetcher, int position) {
            this.article = entry;
            this.fetcher = fetcher;
            this.position = position;
            SystemClock.elapsedRealtime();
        }

        /**
         * Returning to UNOPENED lets the next bind of the header row fetch again.
         */
        @Override
        public void onAborted(String errorMessage) {
            article.state = ArticleState.UNOPENED;
            updateItem(indexOfItem(article.items.get(0)));

            isFetchingArticle = false;
        }
        /**
         * Fills the entry from the finished fetch: header fields come from the fetcher, the AID is
         * kept when the list marked it, and a missing AID triggers a separate lookup before the
         * followed check. Then content is appended, the state is chosen, the read record is saved
         * with the number of read entries, and push status is loaded.
         */
        @Override
        public void onCompleted(Object output) {
            isFetchingArticle = false;
            Logger.logVerbose("THD", "article onCompleteOnUIThread  , ID= " + article.threadIndex + " pos=" + position);

            ArticleViewState.ContentUpdate contentUpdate = (ArticleViewState.ContentUpdate)output;

            article.loaded = true;
            article.read = true;
            article.hasPush = false;
            article.pushSummary = fetcher.getTitle();
            article.author = fetcher.getAuthor();
            article.date = fetcher.getDate();

            if (!article.aidFixed) {
                article.aid = fetcher.getAIDItem() == null ? null : fetcher.getAIDItem().getAID();
            }
            article.articleUrl = fetcher.getQuotedText();

            article.identifier.setAID(article.aid);
            article.identifier.setArticleURL(article.articleUrl);
            if (TextUtils.isEmpty(article.aid)) {
                fetchArticleId(article);
            } else {
                markMonitored(article);
            }
            // Hands the updated identifier to the push input created by startLoader in
            // fetchArticle.
            article.bindIdentifier();

            appendContent(article, contentUpdate);
            updateFirstImage(article);

            // A finished fetch is FULL when it fetched everything or when all rows fit within
            // openedIndex + 10; e.g. with openedIndex 29, 35 rows is FULL and 60 rows is folded to
            // 39. An unfinished fetch stays BODY.
            if (fetcher.isCompleted()) {
                if (fetcher.getFetchMode() == FetchArticleContentCommand.FetchMode.FETCH_ALL || article.isAllShown()) {
                    article.state = ArticleState.FULL;
                } else {
                    article.state = ArticleState.FULL_FOLDED_COMMENTS;
                }
            } else {
                article.state = ArticleState.BODY;
            }

            updateItem(indexOfItem(article.items.get(0)));
            // In the two partial states the last row shown is marked selected when it is a
            // comment, marking where the list stops.
            if (article.state == ArticleState.BODY || article.state == ArticleState.FULL_FOLDED_COMMENTS) {
                ArticleCounter divider = article.items.get(article.getLastVisibleIndex());

                if (divider instanceof CommentItem) {
                    ((CommentItem) divider).selected = true;
                    updateItem(indexOfItem(divider));
                }
            }
            if (article.pmoreFrame != null) {
                article.pmoreFrame.setReady(true);
            }

            refreshList();
            onLoadComplete();

            refreshStats();

            // Example: 10 articles of which 4 are marked read save "#THREAD#4#10" and set the
            // followed thread's unread count to 6.
            int readCount = 0;
            for (ArticleEntry entry : articles) {
                if (entry.read) {
                    readCount++;
                }
            }
            saveReadRecord(readCount);
            loadPushes(article);
        }

        /**
         * Streamed body content: updates marked ready are ignored, animation frames go to
         * applyPmoreFrame, and everything else, including text before an animation, is appended.
         * The first content hides the loading bar through onLoadComplete.
         */
        @Override
        public void onPartial(Object partial) {

            ArticleViewState.ContentUpdate contentUpdate = (ArticleViewState.ContentUpdate)partial;

            if (contentUpdate.ready) {
                Logger.logVerbose("THD", "onUpdate notifyHasControlCode, ID= " + article.threadIndex + " pos=" + position);

                return;
            }

            Logger.logVerbose("THD", "article onUpdate  , ID= " + article.threadIndex + " pos=" + position);
            article.state = ArticleState.BODY;
            updateItem(indexOfItem(article.items.get(0)));
            article.author = fetcher.getAuthor();
            article.date = fetcher.getDate();

            if (contentUpdate.frameText == null || contentUpdate.frameText.equals("PRE_PMORE") ) {
                appendContent(article, contentUpdate);
            } else {
                applyPmoreFrame(article, contentUpdate);
            }
            article.read = true;
            article.hasPush = false;
            onLoadComplete();
            refreshStats();
        }
        void refreshStats() {
            notifyPushStats();
        }
    }

    /**
     * One article of the thread. items holds its header and content rows; getItemCount and
     * getItemAt add rows that are not in items. Once opened (any state except UNOPENED, DELETED
     * and OPENING) the layout is content rows, push input, footer, spacer, then the info item if
     * hasHeader; otherwise it is content rows, spacer and the optional info item.
     */
    public class ArticleEntry {
        public int threadIndex;
        public int floor;
        public String author;
        public String date;
        public String ipAddress;
        public int adapterPosition;
        public String subject;
        public String pushSummary;
        public String aid;
        public String articleUrl;
        public boolean aidFixed;
        public ArticleIdentifier identifier;
        public ReplyWaitAction.ReplyInfo pushResult;
        public boolean read;
        public boolean hasPush;
        public PushInput loader;
        public AdItem infoItem;
        PmorePlayer pmoreFrame;
        private TimeoutRunnable timeoutTask;
        private PermissionCheckRunnable permissionTask;
        public boolean hasHeader = false;
        public boolean loaded = false;
        public ArticleState state = ArticleState.UNOPENED;
        int pushIndex = 0;
        EmptyItem spacer = new EmptyItem();

        /**
         * Keeps only the first row, the header, so a reload can rebuild the body; an empty list
         * stays empty.
         */
        final void keepFirstItem() {
            ArticleCounter item = null;
            if (items.size() > 0) {
                item = items.get(0);
            }
            items.clear();
            if (item != null) {
                items.add(item);
            }
        }

        /**
         * Row of the push input within this entry: three rows from the end, or four when the info
         * item follows. Example: 33 rows without header puts it at 30.
         */
        private int loaderOffset() {
            int count = getItemCount();
            if (hasHeader) {
                return count - 4;
            }
            return count - 3;
        }

        /**
         * One runnable is created lazily and reused so removeCallbacks matches the instance that
         * was posted.
         */
        private PermissionCheckRunnable permissionTaskRef() {
            if (permissionTask == null) {
                permissionTask = new PermissionCheckRunnable(this);
            }
            return permissionTask;
        }

        private TimeoutRunnable timeoutTaskRef() {
            if (timeoutTask == null) {
                timeoutTask = new TimeoutRunnable(this);
            }
            return timeoutTask;
        }

        /**
         * True only when the body end is known and the state shows a limited number of rows.
         */
        private boolean isPartiallyShown() {
            return (state == ArticleState.LOADING_ALL_COMMENTS ||
                    state == ArticleState.FULL_FOLDED_COMMENTS ||
                    state == ArticleState.BODY) && openedIndex != -1;
        }

        /**
         * Removes any pending run and drops the reference so the next post creates a new runnable.
         */
        private void cancelPermissionTask() {
            if (permissionTask != null) {
                handler.removeCallbacks(permissionTask);
                Logger.logVerbose("PUSH", "stopScheduledCheckPushPermissoin");
                permissionTask = null;
            }
        }

        private void cancelTimeoutTask() {
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
                Logger.logVerbose("PUSH", "stopScheduledUpdateTimeout");
                timeoutTask = null;
            }
        }

        public void bindIdentifier() {
            loader.setArticleId(identifier);
        }

        public int getOpenedIndex() {
            return openedIndex;
        }

        /**
         * Example: BODY with openedIndex 29, 60 rows and no header gives min(39, 60) + 2 + 1 = 42;
         * DELETED with 2 rows gives 2 + 1 = 3.
         */
        public int getItemCount() {
            int count = 0;

            if (state == ArticleState.UNOPENED ||
                    state == ArticleState.DELETED ||
                    state == ArticleState.OPENING) {
                count += items.size();
            } else {
                // visible items, push input and footer
                count += (isPartiallyShown() ?
                                ((openedIndex + 10 < items.size()? openedIndex + 10: items.size())) :
                                         items.size()) + 1 + 1;
            }
            if (hasHeader) {
                // info item
                count += 1;
            }
            count+= 1; // spacer
            return count;
        }

        boolean commentsLoaded = false;

        public boolean isCommentsLoaded() {
            return commentsLoaded;
        }

        /**
         * With openedIndex still -1, this is true only for 9 rows or fewer.
         */
        public boolean isAllShown() {
            return items.size() <= openedIndex + 10;
        }
        /**
         * Enables the footer and, when the info item is present, hides it; called only for the
         * last article after the list loads.
         */
        public void showFooter() {
            if (hasHeader) {
                infoItem.setVisible(false);
                footer.setEnabled(true);
            } else {
                footer.setEnabled(true);
            }
        }
        /**
         * Removing before posting leaves at most one pending tick per entry.
         */
        private void postUpdateTimeout(long delayMillis) {
            Logger.logVerbose("PUSH", "postDelayed UpdateTimoutRunnable " + delayMillis);
            handler.removeCallbacks(timeoutTaskRef());
            handler.postDelayed(timeoutTaskRef(),
                    delayMillis);
        }

        /**
         * Same single-pending rule for the delayed push permission check.
         */
        private void postPermissionCheck(long delayMillis) {
            Logger.logVerbose("PUSH", "postDelayed CheckPushPermissionRunnable " + delayMillis);
            handler.removeCallbacks(permissionTaskRef());
            handler.postDelayed(permissionTaskRef(),
                    delayMillis);
        }

        /**
         * Matches the visible content rows counted by getItemCount: with openedIndex 29 and 60
         * rows in BODY, index 38 is the last one shown.
         */
        public int getLastVisibleIndex() {
            if (state == ArticleState.UNOPENED ||
                    state == ArticleState.DELETED) {
                return items.size() - 1;
            } else {
                return isPartiallyShown() ?
                        ((openedIndex + 10 < items.size()? openedIndex + 10: items.size())) - 1:
                        items.size() - 1;
            }
        }
        public ThreadActionItem footer = new ThreadActionItem(this);
        private List<ArticleCounter> items = new ArrayList<>();
        private int openedIndex = -1;

        public void addItems(List<ArticleCounter> items) {
            this.items.addAll(items);
        }

        public void startLoader() {
            loader = new PushInput(identifier, subject, author, date);
            loader.setContentKind(PttCommand.CommandGroup.THREAD);
        }

        public void addItem(ArticleCounter item) {
            items.add(item);
        }

        public void setOpenedIndex(int openedIndex) {
            this.openedIndex = openedIndex;
        }

        /**
         * The extra rows are matched from the end first, so position must be below getItemCount;
         * loader and footer are returned only once the article is open, and anything else indexes
         * items directly.
         */
        private ArticleCounter getItemAt(int position) {
            final int itemCount = getItemCount();
            boolean hasOther = state != ArticleState.UNOPENED &&
                    state != ArticleState.DELETED &&
                    state != ArticleState.OPENING;
            if (hasHeader) {
                if (position == itemCount - 1) {
                    return infoItem;
                } else if (position == itemCount - 2) {
                    return spacer;
                } else if (hasOther && position == itemCount - 3) {
                    return footer;
                } else if (hasOther && position == itemCount - 4) {
                    return loader;
                }
            } else {
                if (position == itemCount - 1) {
                    return spacer;
                }
                if (hasOther && position == itemCount - 2) {
                    return footer;
                }
                if (hasOther && position == itemCount - 3) {
                    return loader;
                }
            }
            return items.get(position);
        }

        public void setCommentsLoaded(boolean commentsLoaded) {
            this.commentsLoaded = commentsLoaded;
        }
    }

    /**
     * Delayed recheck after a "too soon" block; it reloads push status unless the activity is
     * finishing or paused, and a skipped run is not posted again here.
     */
    class PermissionCheckRunnable implements Runnable {
        ArticleEntry article;
        public PermissionCheckRunnable(ArticleEntry article) {
            this.article = article;
        }
        @Override
        public void run() {
            if (!isFinishing()) {
                if (!paused) {
                    loadPushes(article);
                }
            }
        }
    }

    /**
     * One-second countdown tick that reapplies the stored status; applyPushStatus posts it again
     * until the remaining time goes negative.
     */
    class TimeoutRunnable implements Runnable {
        ArticleEntry article;
        public TimeoutRunnable(ArticleEntry article) {
            this.article = article;
        }
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            applyPushStatus(article, article.pushResult);
        }
    }

}
