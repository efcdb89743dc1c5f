/*
 * Shows a board article or a mail and keeps it up to date through the shared CommandQueue, with
 * every terminal command queued in the ARTICLE group (the MAIL group for mail deletion). onCreate
 * turns the extras into an ArticleIdentifier, and loadArticle queues enter, fetch and exit
 * commands. BodyFetchCallback feeds each content update into items through appendContent or
 * applyPmoreFrame, and on completion creates the push composer, resolves the AID and asks for the
 * push state. ArticleAdapter.rebuild flattens the header, items and trailing rows into rows, and
 * every change must pass through refreshList to show. Live mode, push timers and permission
 * re-checks run on handler, and onStop aborts the ARTICLE group and removes those tasks.
 */
package com.velvelor.breezeptt.articleView;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.velvelor.breezeptt.Edit.ReplyLauncher;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.UI.CatchExceptionLinearLayoutManager;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.ArticleIdCodec;
import com.velvelor.breezeptt.ansi.ImageViewerHelper;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.ansi.ToastUtil;
import com.velvelor.breezeptt.articleView.forward.ForwardArticleDialog;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.ArticleStateItem;
import com.velvelor.breezeptt.articleView.items.AuthorDateItem;
import com.velvelor.breezeptt.articleView.items.CommentItem;
import com.velvelor.breezeptt.articleView.items.CountItem;
import com.velvelor.breezeptt.articleView.items.ListenerItem;
import com.velvelor.breezeptt.articleView.items.MoreItem;
import com.velvelor.breezeptt.articleView.items.PageInfoItem;
import com.velvelor.breezeptt.articleView.items.PlaceholderItem;
import com.velvelor.breezeptt.articleView.items.PushInput;
import com.velvelor.breezeptt.articleView.items.SettingsItem;
import com.velvelor.breezeptt.articleView.items.TextChunkItem;
import com.velvelor.breezeptt.articleView.items.TextItem;
import com.velvelor.breezeptt.articleView.pushInput.ActionBarViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.AnsiGraphViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.ArticleActionBarViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.ArticleImageViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.PushCommentViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.ThreadNavBarViewHolder;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;
import com.velvelor.breezeptt.base.PermissionAwareActivity;
import com.velvelor.breezeptt.command.ArticleInfoCommand;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.DeleteArticleAction;
import com.velvelor.breezeptt.command.EnterArticleCommand;
import com.velvelor.breezeptt.command.ExitTerminalCommand;
import com.velvelor.breezeptt.command.FetchArticleContentCommand;
import com.velvelor.breezeptt.command.LiveArticleCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.ReplyWaitAction;
import com.velvelor.breezeptt.command.SendGotoLineCommand;
import com.velvelor.breezeptt.event.ArticleOpenEvent;
import com.velvelor.breezeptt.event.ConnectionInfo;
import com.velvelor.breezeptt.event.RefreshEvent;
import com.velvelor.breezeptt.model.AIDItem;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.model.MonitorArticleItem;
import com.velvelor.breezeptt.model.SearchCriteria;
import com.velvelor.breezeptt.pmore.PmoreEntry;
import com.velvelor.breezeptt.pmore.PmorePlayer;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.storage.ArticleStore;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import org.greenrobot.eventbus.EventBus;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads one article or one mail: the header (author, time, title), the body with its ANSI colours,
 * links, images and pmore animation, and the pushes; then the push composer and the action bar
 * (thread view, live mode, follow, reply). Mails ("#MAIL#" board) get the mail reply/delete bar
 * instead.
 *
 * <p>Extras: "board"; one of "articleID" (with optional "searchCriteria" and
 * "matchingRequirement" with "title"/"author"/"date" to check it), "AID", "essenceSequence"
 * ("1-2-3"), or an article URL as the intent data; "title", "author", "date" as known so far;
 * "hasRead" + "hasNewPush" (jump to the pushes); "fromTerminal" (stay in the terminal article
 * afterwards, no terminal button); "threadArticleCount"/"threadUnreadCount" (thread nav bar).
 *
 * <p>Results: RESULT_CANCELED with extra "articleID" when the article is gone (deleted here or
 * found deleted); RESULT_RELOAD_LIST (100) when the number no longer points at the article the
 * list showed, so the list reloads and reopens it.
 */
public class ArticleViewActivity extends PermissionAwareActivity {

    /**
     * The two codes tell apart saving an ANSI image and downloading a photo.
     */
    private static final int RC_WRITE_STORAGE_FOR_SAVE_IMAGE = 1;
    private static final int RC_WRITE_STORAGE_FOR_DOWNLOAD = 1001;
    /**
     * Set only in onOpenError for ERROR_NOT_MATCH_REQUIREMENT; 100 stays apart from RESULT_OK (-1)
     * and RESULT_CANCELED (0), the latter being the code the deleted-article paths return together
     * with "articleID".
     */
    public static final int RESULT_RELOAD_LIST = 100;

    String boardName;
    /**
     * 0 when the "articleID" extra is missing; it is still passed on in results, analytics, the
     * mail commands and the edit intent.
     */
    int articleNumber;
    /**
     * Kept without a leading '#'. It comes from the extra, a parsed link, the fetcher's AIDItem or
     * ArticleInfoCommand; while it is empty, follow, unfollow, the read record and the code and
     * edit menu items stay off.
     */
    String aid;
    String articleUrl;
    String title;
    String author;
    String date;
    SearchCriteria searchCriteria;
    /**
     * Also decides whether ExitTerminalCommand is queued after the fetch and live reloads, so that
     * from the terminal the article stays open there.
     */
    boolean fromTerminal;
    boolean isMail;
    /**
     * True only when an "essenceSequence" extra was given; such articles get no composer, no
     * action bar and no edit or delete items.
     */
    boolean isEssence;
    boolean hasRead;
    boolean hasNewPush;
    int threadArticleCount;
    int threadUnreadCount;
    /**
     * Built once in onCreate and shared by every command this activity queues; its AID and URL are
     * filled in later, when they become known.
     */
    ArticleIdentifier identifier;

    Toolbar toolbar;
    RecyclerView articleRecycler;
    ProgressBar loadingBar;
    TextView messageView;
    ArticleAdapter adapter;
    PushFooter pushFooter;
    /**
     * Created while the activity is constructed on the main thread, so livePoll, timeoutTask and
     * permissionTask all run on the main thread and can touch views.
     */
    Handler handler = new Handler();

    /** Body and comment items, in screen order. */
    final List<ArticleCounter> items = new ArrayList<>();
    /**
     * Stays null unless "threadArticleCount" is positive and a title was given, in which case
     * rebuild places it above the header.
     */
    PageInfoItem pageInfoItem;
    AuthorDateItem authorDateItem;
    PushInput pushInput;
    ArticleStateItem stateItem;
    /**
     * Non-null only while the page-by-page question is pending; rebuild inserts it right after
     * each MoreItem, and either answer sets it back to null.
     */
    ListenerItem confirmItem;
    CountItem spaceItem;
    PmorePlayer pmorePlayer;
    /** Row of the mail reply/delete bar (view type 16). */
    final ArticleCounter mailActionItem = new ArticleCounter() {
        // count() doubles as the view type through getItemViewType, so this row gets whatever
        // holder BaseViewHolder.create makes for 16.
        @Override
        public int count() {
            return 16;
        }
    };

    /**
     * True once the whole body has arrived; rebuild, the menu and reloadComments check it, and a
     * refresh resets it to false.
     */
    boolean loaded = false;
    boolean deleted = false;
    boolean monitored = false;
    boolean live = false;
    boolean typing = false;
    boolean paused = false;
    /**
     * Set by forceFinish so that the next finish() skips shouldFinish; the dialogs' leave and stop
     * buttons rely on this.
     */
    boolean finishAllowed = false;
    boolean showAllImages = false;
    boolean imageLimitReached = false;
    /**
     * Counts body images seen by trackImages; push images are added in appendContent and are not
     * counted.
     */
    int imageCount = 0;
    int pushIndex = 0;
    /**
     * -1 until a PlaceholderItem marks the end of the body. Comments appended before that stay
     * unnumbered, and those after it get 1, 2, 3 from pushIndex.
     */
    int openedIndex = -1;
    SettingsItem firstImage = null;
    long startTime;
    /**
     * Null until the body completes. The action bar that switches live mode is added to rows only
     * once loaded is true, which is after this is set.
     */
    RefreshScheduler refreshScheduler;
    /**
     * The last ReplyInfo received; timeoutTask applies it again on each tick, so it must stay set
     * while a countdown runs.
     */
    ReplyWaitAction.ReplyInfo pushResult;
    /**
     * The ANSI image that waits for the storage permission; only one is kept, so a second save
     * request before the answer replaces it.
     */
    TextChunkItem pendingSaveImage = null;

    /** Called with the items a reload appended (possibly none). */
    interface CommentsReloadListener {
        void onReloaded(List<ArticleCounter> newItems);
    }

    /**
     * The progress bar under the list, shown while pushes are reloaded.
     */
    class PushFooter {
        final ProgressBar progress;

        PushFooter(ProgressBar progress) {
            this.progress = progress;
        }

        void showProgress() {
            progress.setVisibility(View.VISIBLE);
        }

        void hideProgress() {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Each run appends any new pushes and hands only the CommentItems among them to the scheduler:
     * onNewPush when there are some, onNoUpdate when there are none or the reload failed. It then
     * redraws, scrolls to the end, and through updateLiveStatus posts the next run.
     */
    final Runnable livePoll = new Runnable() {
        @Override
        public void run() {
            // Returning without posting ends the chain. setLive, onResume and onPushFinished start
            // it again through updateLiveStatus.
            if (!live || paused || typing || isFinishing()) {
                return;
            }
            reloadComments(list -> {
                List<CommentItem> pushes = new ArrayList<>();
                for (ArticleCounter item : list) {
                    if (item instanceof CommentItem) {
                        pushes.add((CommentItem) item);
                    }
                }
                if (pushes.size() > 0) {
                    refreshScheduler.onNewPush(pushes);
                } else {
                    refreshScheduler.onNoUpdate();
                }
                updateCommentViews();
                updateLiveStatus();
            });
        }
    };

    /**
     * applyPushStatus posts this again one second later while the saved timer has time left, so
     * the composer is redrawn once a second until the time runs out.
     */
    final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && pushResult != null) {
                applyPushStatus(pushResult);
            }
        }
    };

    /**
     * Runs 121 s after a "時間太近" block; it is skipped when the activity is paused or finishing, and
     * in that case nothing posts it again.
     */
    final Runnable permissionTask = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && !paused) {
                loadPushes();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied here and again in onResume, so an orientation setting changed elsewhere takes
        // effect when the user comes back.
        AnsiTextUtils.applyOrientation(this);
        // Compared with the clock in BodyFetchCallback.onCompleted to log how long the article
        // took to load.
        startTime = SystemClock.elapsedRealtime();
        setContentView(R.layout.activity_article_view);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        articleRecycler = (RecyclerView) findViewById(R.id.listView);
        loadingBar = (ProgressBar) findViewById(R.id.loading_icon);
        messageView = (TextView) findViewById(R.id.txtMessage);
        pushFooter = new PushFooter((ProgressBar) findViewById(R.id.pushProgress));
        // The footer spinner shows only while reloadComments waits for the live command.
        pushFooter.hideProgress();

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        articleRecycler.setLayoutManager(new CatchExceptionLinearLayoutManager(this));
        // No item animator, so the frequent whole-list notifyDataSetChanged calls redraw without
        // item animations.
        articleRecycler.setItemAnimator(null);

        Intent intent = getIntent();
        boardName = intent.getStringExtra("board");
        articleNumber = intent.getIntExtra("articleID", 0);
        aid = intent.getStringExtra("AID");
        title = intent.getStringExtra("title");
        author = intent.getStringExtra("author");
        date = intent.getStringExtra("date");
        searchCriteria = (SearchCriteria) intent.getParcelableExtra("searchCriteria");
        fromTerminal = intent.getBooleanExtra("fromTerminal", false);
        hasRead = intent.getBooleanExtra("hasRead", false);
        hasNewPush = intent.getBooleanExtra("hasNewPush", false);
        threadArticleCount = intent.getIntExtra("threadArticleCount", 0);
        threadUnreadCount = intent.getIntExtra("threadUnreadCount", 0);
        String essenceSequence = intent.getStringExtra("essenceSequence");

        // AIDs typed or linked with their leading '#' are kept without it, as the board list does.
        if (aid != null && aid.startsWith("#")) {
            aid = aid.substring(1);
        }
        // A link is parsed before anything else. On success it overwrites the board and the AID;
        // on failure the dialog cannot be cancelled and onCreate returns before the identifier and
        // the adapter exist, so OK (forceFinish) is the only way on.
        if (intent.getData() != null && !parseArticleUrl(intent.getData())) {
            new AlertDialog.Builder(this)
                    .setMessage("無法開啟此文章連結")
                    .setPositiveButton("OK", (d, i) -> forceFinish())
                    .setCancelable(false)
                    .show();
            return;
        }
        // Without a board nothing can be addressed, so the activity closes; forceFinish is used
        // because finish() alone could be held back by shouldFinish.
        if (boardName == null) {
            forceFinish();
            return;
        }
        isMail = "#MAIL#".equals(boardName);

        // The first usable source wins: the essence path, then the AID, then the list number. For
        // example "1-2-3" becomes [1, 2, 3]; each part must be a decimal integer, since
        // Integer.parseInt throws otherwise.
        if (!TextUtils.isEmpty(essenceSequence)) {
            List<Integer> sequence = new ArrayList<>();
            for (String s : essenceSequence.split("-")) {
                sequence.add(Integer.parseInt(s));
            }
            identifier = new ArticleIdentifier(boardName, sequence);
            isEssence = true;
        } else if (!TextUtils.isEmpty(aid)) {
            identifier = new ArticleIdentifier(boardName, aid);
        } else {
            // With "matchingRequirement", the author, title and date known from the list row are
            // attached, so the article found under this number is checked against them.
            identifier = new ArticleIdentifier(boardName, searchCriteria, articleNumber);
            if (intent.getBooleanExtra("matchingRequirement", false)) {
                identifier.setMatchingRequirement(
                        new ArticleIdentifier.MatchingRequirement(author, title, date));
            }
        }

        if (title != null) {
            toolbar.setTitle(title);
            // The title is also handed to PttActions.setLastTarget.
            PttActions.setLastTarget(title);
        }
        if (threadArticleCount > 0 && title != null) {
            pageInfoItem = new PageInfoItem(threadTitle(), threadUnreadCount, threadArticleCount);
        }
        authorDateItem = new AuthorDateItem(author, date, title, !fromTerminal);
        stateItem = new ArticleStateItem(identifier, false, false);
        // An 80 dp blank row that rebuild always adds last, keeping the final content clear of the
        // screen's bottom edge.
        spaceItem = new CountItem(AnsiTextUtils.dpToPx(80));

        adapter = new ArticleAdapter();
        articleRecycler.setAdapter(adapter);

        // Loading starts before the 6 s check below is posted; that check reads the spinner that
        // loadArticle makes visible.
        loadArticle();

        // Only logs a timeout. Loading continues if the spinner is still up after 6 s.
        loadingBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingBar.getVisibility() == View.VISIBLE) {
                    FirebaseEvents.logViewArticleTimeout(boardName, articleNumber);
                }
            }
        }, 6000);
    }

    /**
     * Article links end in ".../<board>/<file>.html"; the board and the AID decoded from the file
     * name replace the extras.
     */
    private boolean parseArticleUrl(Uri uri) {
        // articleUrl keeps the link exactly as given; showArticleCode shows it and copies it in
        // place of "#"+aid.
        AIDItem item = ArticleIdCodec.parseItemUrl(uri.toString());
        if (item == null || item.getAID() == null) {
            return false;
        }
        boardName = item.getBoardName();
        aid = item.getAID();
        articleUrl = uri.toString();
        return true;
    }

    /**
     * Strips one leading "Re: ": "Re: Foo" gives "Foo", but "Re: Re: Foo" gives "Re: Foo". A null
     * title gives "".
     */
    private String threadTitle() {
        String t = title == null ? "" : title;
        return t.startsWith("Re: ") ? t.substring(4) : t;
    }

    /**
     * Compares the author after AnsiTextUtils.stripParenthesis and trimming with the logged-in
     * user id, ignoring case; it is false when either value is null.
     */
    private boolean isOwnArticle() {
        String userId = Terminal.getInstance().getUserId();
        return author != null && userId != null
                && AnsiTextUtils.stripParenthesis(author).trim().equalsIgnoreCase(userId);
    }

    /**
     * Queues entering the article, fetching all of it and leaving the terminal, in the ARTICLE
     * group. From the terminal the article stays open there afterwards.
     */
    void loadArticle() {
        loadingBar.setVisibility(View.VISIBLE);
        PttCommand enterCommand = new EnterArticleCommand(identifier);
        FetchArticleContentCommand fetcher = new FetchArticleContentCommand(identifier,
                FetchArticleContentCommand.FetchMode.FETCH_ALL);

        // Only the enter step's errors are handled here; they end in onOpenError, the same place
        // the fetch's errors go.
        enterCommand.setListener(new PttCommand.CommandListener() {
            @Override
            public void onError(PttCommand.ErrorCode errorCode, String errorMessage) {
                onOpenError(errorCode);
            }
        });
        // Queue order matters: enter, then fetch, then (outside the terminal) exit, all in ARTICLE
        // so that a single abortGroup drops them together.
        CommandQueue.getInstance().enqueueInGroup(enterCommand, PttCommand.CommandGroup.ARTICLE);
        queueFetch(fetcher);
    }

    /** Queues fetcher with its BodyFetchCallback, then leaves the terminal unless opened from it. */
    private void queueFetch(FetchArticleContentCommand fetcher) {
        // Each fetch gets its own BodyFetchCallback, so a callback can tell from its own fetcher
        // whether it was aborted.
        fetcher.setListener(new BodyFetchCallback(fetcher));
        CommandQueue.getInstance().enqueueInGroup(fetcher, PttCommand.CommandGroup.ARTICLE);
        if (!fromTerminal) {
            CommandQueue.getInstance().enqueueInGroup(new ExitTerminalCommand(), PttCommand.CommandGroup.ARTICLE);
        }
        // process() is called after every enqueue here, and the other queueing methods do the
        // same.
        CommandQueue.getInstance().process();
    }

    private void onOpenError(PttCommand.ErrorCode errorCode) {
        // A late error after the user has left changes nothing.
        if (isFinishing()) {
            return;
        }
        loadingBar.setVisibility(View.GONE);
        if (errorCode == PttCommand.ErrorCode.ARTICLE_EMPTY) {
            // Replaces the content with the deleted notice and returns RESULT_CANCELED, instead of
            // showing an error.
            markDeleted();
        } else if (errorCode == PttCommand.ErrorCode.NO_SUCH_BOARD) {
            new AlertDialog.Builder(this)
                    .setMessage("看板不存在或是隱板中")
                    .setPositiveButton("OK", (d, i) -> forceFinish())
                    .show();
        } else if (errorCode == PttCommand.ErrorCode.ERROR_NOT_MATCH_REQUIREMENT) {
            // The list moved under this number; the board list reloads and reopens the article.
            ToastUtil.show(this, "文章列表已更新", Toast.LENGTH_SHORT);
            setResult(RESULT_RELOAD_LIST);
            forceFinish();
        } else {
            // Any other error leaves the activity open with the spinner hidden, so the refresh
            // menu item can try again.
            showMessage("文章讀取失敗", 3000);
        }
    }

    /**
     * Shows the deleted notice and tells the board list which row is gone.
     */
    private void markDeleted() {
        // With deleted set, rebuild leaves out the composer and bars, and onPrepareOptionsMenu
        // hides the code, share, edit and delete items.
        deleted = true;
        items.clear();
        items.add(new TextItem(new SpannableStringBuilder("\n<本文已被刪除>\n")));
        Intent data = new Intent();
        // articleNumber may be 0 when the article was opened by AID or link.
        data.putExtra("articleID", articleNumber);
        setResult(RESULT_CANCELED, data);
        refreshList();
        invalidateOptionsMenu();
    }

    /**
     * Receives the article content, partial and final.
     */
    class BodyFetchCallback extends PttCommand.CommandListener {
        /**
         * Read for the header fields, the AID, the quoted URL and whether this particular fetch
         * was aborted.
         */
        final FetchArticleContentCommand fetcher;

        BodyFetchCallback(FetchArticleContentCommand fetcher) {
            this.fetcher = fetcher;
        }

        /**
         * 1: the pages look alike (a page-by-page animation); the article is read again from its
         * first page, each page a frame.
         */
        @Override
        public void onProgress(int what, Object object) {
            if (what != 1) {
                return;
            }
            // Aborts everything in ARTICLE, including this fetch, then queues a fresh full fetch
            // with continueNavigation(true) that reads each page as a frame. The enter step is not
            // queued again. The aborted fetcher's later partial updates are dropped by the
            // isAborted check in onPartial.
            CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.ARTICLE);
            items.clear();
            pmorePlayer = null;
            FetchArticleContentCommand pages = new FetchArticleContentCommand(identifier,
                    FetchArticleContentCommand.FetchMode.FETCH_ALL);
            pages.continueNavigation(true);
            queueFetch(pages);
        }

        @Override
        public void onPartial(Object partial) {
            // Partial updates always arrive as ArticleViewState.ContentUpdate; a different type
            // would fail this cast.
            ArticleViewState.ContentUpdate contentUpdate = (ArticleViewState.ContentUpdate) partial;
            // Partial updates flagged ready carry no content to append; an aborted read's are stale.
            if (contentUpdate.ready || fetcher.isAborted()) {
                return;
            }
            updateHeader(fetcher);
            // A null frameText or "PRE_PMORE" means ordinary body text; any other value is an
            // animation frame for applyPmoreFrame.
            if (contentUpdate.frameText == null || contentUpdate.frameText.equals("PRE_PMORE")) {
                appendContent(contentUpdate);
            } else {
                applyPmoreFrame(contentUpdate);
            }
            // The spinner goes as soon as the first partial update is shown, before the article is
            // complete.
            loadingBar.setVisibility(View.GONE);
            refreshList();
        }

        @Override
        public void onCompleted(Object output) {
            if (isFinishing()) {
                return;
            }
            ArticleViewState.ContentUpdate contentUpdate = (ArticleViewState.ContentUpdate) output;
            updateHeader(fetcher);
            appendContent(contentUpdate);
            // The fetcher's values win over the extras when present. Both are then stored on the
            // shared identifier, so later push, delete and live commands use them.
            if (fetcher.getAIDItem() != null) {
                aid = fetcher.getAIDItem().getAID();
            }
            if (fetcher.getQuotedText() != null) {
                articleUrl = fetcher.getQuotedText();
            }
            identifier.setAID(aid);
            identifier.setArticleURL(articleUrl);

            loaded = true;
            loadingBar.setVisibility(View.GONE);
            // Built from the date known at this point and used for every later live-poll delay.
            refreshScheduler = RefreshScheduler.create(date);
            // The player is marked ready only after the full body has arrived; offerPageByPage
            // then sets up the question, and refreshList below shows it.
            if (pmorePlayer != null) {
                pmorePlayer.setReady(true);
                offerPageByPage();
            }
            // Essence articles are read-only copies: no pushes, follow or reply.
            if (!isMail && !isEssence) {
                pushInput = new PushInput(identifier, title, author, date);
                pushInput.setContentKind(PttCommand.CommandGroup.ARTICLE);
                pushInput.setListener(new PostCallback(ArticleViewActivity.this));
                // Without an AID, ArticleInfoCommand is queued first and onArticleIdKnown runs
                // when it completes; loadPushes is queued in either case.
                if (TextUtils.isEmpty(aid)) {
                    fetchArticleId();
                } else {
                    onArticleIdKnown();
                }
                // Queues the ReplyWaitAction whose ReplyInfo applyPushStatus passes to the
                // composer just created.
                loadPushes();
            }
            refreshList();
            invalidateOptionsMenu();

            // The elapsed time counts from onCreate, so it includes a pmore reload or a refresh
            // when one happened.
            FirebaseEvents.logViewArticle(boardName, articleNumber, SystemClock.elapsedRealtime() - startTime);
            EventBus.getDefault().post(new ArticleOpenEvent(boardName, articleNumber, title));

            // A read article with new pushes opens at its end, where the new pushes are.
            if (hasRead && hasNewPush) {
                // The last row is the bottom space, so this lands below the newest pushes.
                articleRecycler.scrollToPosition(adapter.getItemCount() - 1);
                showMessage("跳至最新推文", 3000);
            }
        }

        @Override
        public void onError(PttCommand.ErrorCode code, String errorDesc) {
            onOpenError(code);
        }

        @Override
        public void onAborted(String reason) {
            // An aborted fetch hides the spinner and adds nothing.
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only non-null fetcher values replace the known ones, so header data from the extras survives
     * updates that lack it. The header item's fields are copied on every call.
     */
    private void updateHeader(FetchArticleContentCommand fetcher) {
        if (fetcher.getAuthor() != null) {
            author = fetcher.getAuthor();
        }
        if (fetcher.getDate() != null) {
            date = fetcher.getDate();
        }
        if (fetcher.getTitle() != null) {
            title = fetcher.getTitle();
            toolbar.setTitle(title);
        }
        authorDateItem.author = author;
        authorDateItem.date = date;
        authorDateItem.title = title;
    }

    /**
     * Only completion is handled; until it arrives aid stays empty, so follow and the read record
     * stay off.
     */
    private void fetchArticleId() {
        PttCommand cmd = new ArticleInfoCommand(identifier);
        cmd.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object output) {
                ArticleInfoCommand.Result result = (ArticleInfoCommand.Result) output;
                aid = result.aid;
                articleUrl = result.articleUrl;
                identifier.setAID(aid);
                identifier.setArticleURL(articleUrl);
                onArticleIdKnown();
            }
        });
        CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.ARTICLE);
        CommandQueue.getInstance().process();
    }

    /**
     * Records the read and looks up the follow record, both keyed by the AID.
     */
    private void onArticleIdKnown() {
        // Both the read record and the follow lookup are keyed by the AID, so nothing happens
        // without it.
        if (TextUtils.isEmpty(aid)) {
            return;
        }
        // The record is written with the header values known at completion and the kind "read".
        ArticleStore.recordArticleRead(boardName, aid, title, author, date, "read");
        checkMonitored();
    }

    /**
     * Sets monitored from whether a follow record exists for this AID, and clears that record's
     * update flag.
     */
    private void checkMonitored() {
        // The query matches the PTT host, the board and the AID, together with a userid equal to
        // the current user or empty. The first match has its update flag cleared inside the same
        // transaction, and monitored and the action bar state are set there too.
        Realm db = Realm.getDefaultInstance();
        db.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery<MonitorArticleItem> on = realm.where(MonitorArticleItem.class);
                on.equalTo("pttHost", AppPreferences.getInstance().getPttType());
                on.equalTo("boardName", boardName);
                on.equalTo("AID", aid);
                on.beginGroup();
                on.equalTo("userid", Terminal.getInstance().getUserId());
                on.or();
                on.equalTo("userid", "");
                on.endGroup();

                MonitorArticleItem item = on.findFirst();
                if (item != null) {
                    item.setHasUpdate(false);
                }
                monitored = item != null;
                stateItem.setExpanded(monitored);
            }
        });
        // The instance is closed after the transaction; the matched item is not used after this
        // point.
        db.close();
        refreshList();
    }

    /**
     * Follows the article. Only user-initiated follows are logged; a push follows automatically
     * when the auto-follow setting is on (DelayedRefresh).
     */
    void addToMonitor(boolean isPush) {
        // Without an AID there is no record to key on, so nothing is logged or stored.
        if (TextUtils.isEmpty(aid)) {
            return;
        }
        // Logging comes before the monitored check, so a user follow on an article already
        // followed is still logged.
        if (!isPush) {
            FirebaseEvents.logFollowArticle();
        }
        if (monitored) {
            return;
        }
        ArticleStore.monitorArticle(boardName, aid, AnsiTextUtils.stripParenthesis(author), date, title);
        monitored = true;
        stateItem.setExpanded(true);
        refreshList();
        // isPush selects the message: true shows the auto-follow text, false the plain "added"
        // text.
        Snackbar.make(articleRecycler, isPush ? "推文文章自動追蹤中" : "已加入追蹤文章", Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Clears the record and the local state at once; no check is made that a record existed.
     */
    void stopMonitoring() {
        if (TextUtils.isEmpty(aid)) {
            return;
        }
        FirebaseEvents.logUnfollowArticle();
        ArticleStore.unmonitorArticle(boardName, aid);
        monitored = false;
        stateItem.setExpanded(false);
        refreshList();
        Snackbar.make(articleRecycler, "已取消追蹤", Snackbar.LENGTH_SHORT).show();
    }

    private void loadPushes() {
        PttCommand cmd = new ReplyWaitAction(identifier);
        cmd.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object output) {
                if (isFinishing()) {
                    return;
                }
                // Saved so that timeoutTask can apply the same ReplyInfo again on each tick.
                pushResult = (ReplyWaitAction.ReplyInfo) output;
                applyPushStatus(pushResult);
            }
        });
        CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.ARTICLE);
        CommandQueue.getInstance().process();
    }

    /**
     * Applies the server's push state to the composer. With a timer it re-checks every second
     * while time remains, and asks the server again once it runs out. "時間太近" schedules a new
     * permission check after 121 s.
     */
    void applyPushStatus(ReplyWaitAction.ReplyInfo replyInfo) {
        // Mails, essence articles and bodies that have not finished have no composer, so the state
        // is dropped.
        if (pushInput == null) {
            return;
        }
        pushInput.setSender(replyInfo);
        refreshList();

        // While remainingMillis() is zero or more, one tick is posted a second later; once it is
        // negative, a new ReplyWaitAction is queued instead. removeCallbacks first keeps at most
        // one tick pending.
        if (replyInfo.hasTimer) {
            handler.removeCallbacks(timeoutTask);
            if (replyInfo.remainingMillis() >= 0L) {
                handler.postDelayed(timeoutTask, 1000L);
            } else {
                loadPushes();
            }
            return;
        }
        // The permission check is replaced rather than stacked: 121 * 1000 ms = 121 s after the
        // last block of this kind.
        if (replyInfo.blocked && "時間太近".equals(replyInfo.message)) {
            handler.removeCallbacks(permissionTask);
            handler.postDelayed(permissionTask, 121 * 1000L);
        }
    }

    /**
     * Reads the pushes added below the last item through the live command and appends them.
     */
    void reloadComments(final CommentsReloadListener listener) {
        // The live command anchors on the last push or text item it was given.
        List<ArticleCounter> anchors = new ArrayList<>();
        for (ArticleCounter item : items) {
            if (item instanceof CommentItem || item instanceof TextItem) {
                anchors.add(item);
            }
        }
        // The listener is called even when nothing can be reloaded, with an empty list, so
        // livePoll still reschedules through its callback.
        if (!loaded || deleted || anchors.isEmpty()) {
            listener.onReloaded(new ArrayList<ArticleCounter>());
            return;
        }
        pushFooter.showProgress();
        // The anchors list is built fresh from items on each call, so it reflects every push
        // appended by earlier reloads.
        LiveArticleCommand cmd = new LiveArticleCommand(identifier, anchors);
        cmd.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object output) {
                pushFooter.hideProgress();
                // The live command's output is taken to be a list of items; it is wrapped in a
                // ContentUpdate with no frameText, so appendContent treats it as ordinary text and
                // comments and keeps numbering from pushIndex.
                List<ArticleCounter> newItems = (List<ArticleCounter>) output;
                ArticleViewState.ContentUpdate update = new ArticleViewState.ContentUpdate();
                update.items.addAll(newItems);
                appendContent(update);
                listener.onReloaded(newItems);
            }

            @Override
            public void onError(PttCommand.ErrorCode code, String errorDesc) {
                pushFooter.hideProgress();
                listener.onReloaded(new ArrayList<ArticleCounter>());
            }
        });
        CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.ARTICLE);
        // As in queueFetch, the terminal is left afterwards unless the activity was opened from
        // it.
        if (!fromTerminal) {
            CommandQueue.getInstance().enqueueInGroup(new ExitTerminalCommand(), PttCommand.CommandGroup.ARTICLE);
        }
        CommandQueue.getInstance().process();
    }

    void updateCommentViews() {
        refreshList();
        if (live) {
            // Only live mode follows the newest pushes to the end; otherwise the scroll position
            // is kept.
            articleRecycler.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Shows the live flag on the action bar and, while live and not typing, schedules the next
     * poll after the scheduler's current delay.
     */
    void updateLiveStatus() {
        stateItem.setMarked(live);
        // Removing before posting keeps at most one poll pending, however often this is called.
        handler.removeCallbacks(livePoll);
        if (live && !typing && !paused && refreshScheduler != null) {
            handler.postDelayed(livePoll, refreshScheduler.getRefreshDelay());
        }
        // notifyDataSetChanged without rebuild: stateItem is already one of the rows, so only its
        // display changes.
        adapter.notifyDataSetChanged();
    }

    private void setLive(boolean on) {
        live = on;
        if (on) {
            FirebaseEvents.logSwitchLivemode(boardName);
            // The scheduler's poll timing is reset before the first scheduled poll.
            refreshScheduler.resetPollTime();
            showMessage("即時更新推文中", 2000);
        }
        updateLiveStatus();
    }

    /**
     * Typing pauses live polling until the push is finished.
     */
    void onStartTyping() {
        typing = true;
        // Only the pending poll is removed; a reload already in flight still completes, and
        // livePoll's next run returns early while typing is set.
        handler.removeCallbacks(livePoll);
    }

    void onPushFinished() {
        typing = false;
        updateLiveStatus();
    }

    void showAlert(String message) {
        // A dialog built while the activity is finishing could not be shown on a window that is
        // going away.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create().show();
    }

    /**
     * Adds one content update. Text is linkified and split into blocks; comments are linkified,
     * numbered once the end of the body is known, and followed by an image row when they hold an
     * image URL. A PlaceholderItem marks where the body ends.
     */
    void appendContent(ArticleViewState.ContentUpdate update) {
        for (final ArticleCounter item : update.items) {
            if (item instanceof TextItem) {
                TextItem textItem = (TextItem) item;
                if (TextUtils.isEmpty(textItem.text)) {
                    continue;
                }
                // "PRE_PMORE" text keeps its font span over the whole text and is added as one
                // item, without block splitting or image tracking.
                if ("PRE_PMORE".equals(update.frameText)) {
                    AnsiTextUtils.applyFontSpan(textItem.text, 0, textItem.text.length());
                    AnsiTextUtils.linkifyArticle(this, textItem.text);
                    items.add(item);
                    continue;
                }
                AnsiTextUtils.linkifyArticle(this, textItem.text);
                ArrayList<ArticleCounter> blocks = new ArrayList<>();
                // Other text is split into blocks, which may include image rows; the images are
                // counted, trailing empty lines are trimmed, and the blocks are appended in order.
                AnsiTextUtils.splitIntoBlocks(this, blocks, textItem.text);
                trackImages(blocks);
                ArticleUtils.trimTrailingNewlines(blocks);
                items.addAll(blocks);
            } else if (item instanceof CommentItem) {
                CommentItem comment = (CommentItem) item;
                if (comment.comment.pushContentSpannable != null) {
                    AnsiTextUtils.linkifyArticle(this, comment.comment.pushContentSpannable);
                }
                // Example: a placeholder followed by three comments gives levels 1, 2 and 3; a
                // later reload with two more gives 4 and 5. A refresh resets pushIndex to 0.
                if (openedIndex != -1) {
                    pushIndex++;
                    comment.level = pushIndex;
                }
                items.add(item);
                String imageUrl = comment.comment.pushContentSpannable == null ? null
                        : AnsiTextUtils.findImageUrl(comment.comment.pushContentSpannable.toString());
                // The image row goes right after its comment. dirty marks it as a push image, and
                // it starts locked when "show all" was already chosen.
                if (imageUrl != null) {
                    SettingsItem settingsItem = new SettingsItem(imageUrl);
                    settingsItem.dirty = true;
                    if (showAllImages) {
                        settingsItem.locked = true;
                    }
                    items.add(settingsItem);
                }
            } else if (item instanceof PlaceholderItem) {
                // end of the article body
                openedIndex = items.size() - 1;
            }
        }
        // Runs once per update, after all of its items have been appended.
        ArticleUtils.trimTextItems(items);
    }

    /**
     * Builds the pmore player from frame updates, as the thread reader does.
     */
    void applyPmoreFrame(ArticleViewState.ContentUpdate update) {
        // A frame starting with "START_FRAME" creates a new player with its first entry and adds a
        // MoreItem. A frame arriving with no player creates one without an entry. Any other frame
        // extends the current player and moves its index.
        if (update.frameText == null) {
            return;
        }
        if (update.frameText.startsWith("START_FRAME")) {
            pmorePlayer = new PmorePlayer(update.content);
            pmorePlayer.setCurrentIndex(update.pageNumber);
            // substring(12) skips "START_FRAME" and the separator after it.
            PmoreEntry pe = new PmoreEntry(update.frameText.substring(12), update.content, pmorePlayer.getMaxLines());
            pmorePlayer.addEntry(pe);
            // A new MoreItem is added each time a new player is created; onProgress and the
            // refresh clear items and reset pmorePlayer together.
            items.add(new MoreItem(pmorePlayer));
            FirebaseEvents.logPlayPmoreMovie();
        } else if (pmorePlayer == null) {
            pmorePlayer = new PmorePlayer(update.content);
            pmorePlayer.setCurrentIndex(update.pageNumber);
            items.add(new MoreItem(pmorePlayer));
        } else {
            pmorePlayer.addEntry(new PmoreEntry(update.frameText, update.content));
            pmorePlayer.setCurrentIndex(update.pageNumber);
        }
    }

    /**
     * An animation with page-by-page frames asks once whether to play it page by page.
     */
    private void offerPageByPage() {
        // Any single page-by-page entry is enough; a paused player counts as already answered.
        boolean pageByPage = false;
        for (int i = 0; i < pmorePlayer.getEntryCount(); i++) {
            if (pmorePlayer.getEntry(i).isPageByPage()) {
                pageByPage = true;
                break;
            }
        }
        if (!pageByPage || pmorePlayer.isPaused()) {
            return;
        }
        // Only prepares the question row; the caller's refreshList shows it. Accepting pauses the
        // player, and either answer removes the row.
        confirmItem = new ListenerItem();
        confirmItem.listener = new ListenerItem.Callback2() {
            @Override
            public void onSelect() {
                pmorePlayer.setPaused(true);
                FirebaseEvents.logEnablePageByPageAnimation();
                confirmItem = null;
                refreshList();
            }

            @Override
            public void onCancel() {
                confirmItem = null;
                refreshList();
            }
        };
    }

    /**
     * Counts body images. The second image sets the limit flag and marks the first one for the
     * "show all" button.
     */
    private void trackImages(List<ArticleCounter> blocks) {
        // Example: one update with images A, B and C. A becomes firstImage with count 1; B makes
        // the count 2, sets the limit and marks A; C makes it 3. Later updates are then skipped
        // unless "show all" was chosen, in which case their images are also enabled from creation.
        if (imageLimitReached && !showAllImages) {
            return;
        }
        for (ArticleCounter item : blocks) {
            if (item instanceof SettingsItem) {
                if (showAllImages) {
                    ((SettingsItem) item).enabledAtCreate = true;
                }
                if (firstImage == null) {
                    firstImage = (SettingsItem) item;
                }
                imageCount++;
                if (imageCount >= 2) {
                    imageLimitReached = true;
                    firstImage.pendingUpdate = true;
                }
            }
        }
    }

    final void refreshList() {
        // Rows are rebuilt from items before the notify, so every change to items or to the extra
        // rows must go through here to appear on screen.
        if (adapter != null) {
            adapter.rebuild();
            adapter.notifyDataSetChanged();
        }
    }

    private void showMessage(String message, long hideDelayMillis) {
        // Fades in over 800 ms and out over 600 ms after hideDelayMillis; the view stays VISIBLE
        // at alpha 0 afterwards.
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
        messageView.setAlpha(0f);
        messageView.animate().alpha(1f).setDuration(800);
        articleRecycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageView.animate().alpha(0f).setDuration(600);
            }
        }, hideDelayMillis);
    }

    private void openThread() {
        FirebaseEvents.logSwitchToThreadMode(boardName, threadTitle());
        // The thread view gets the board and the title without "Re: ", so replies and the original
        // fall into the same thread.
        Intent intent = new Intent(this, ThreadFlowActivity.class);
        intent.putExtra("boardName", boardName);
        intent.putExtra("threadTitle", threadTitle());
        startActivity(intent);
    }

    /**
     * A board reply (the editor offers mailing the author too) or a reply mailed to the author
     * only.
     */
    private void showReplyOptions() {
        final String[] labels = {"回文", "回信給作者"};
        new AlertDialog.Builder(this)
                .setItems(labels, (dialog, which) -> {
                    PttActions.ReplyType type = PttActions.ReplyType.REPLY_BOARD;
                    // Index 1 of labels is the mail-to-author choice; anything else replies on the
                    // board.
                    if (which == 1) {
                        type = PttActions.ReplyType.REPLY_AUTHOR;
                        FirebaseEvents.logReplyToAuthor(boardName);
                    }
                    ReplyLauncher.startReply(this, identifier, author, type, PttCommand.CommandGroup.ARTICLE);
                })
                .show();
    }

    private void replyMail() {
        Intent intent = new Intent("com.velvelor.breezeptt.action.REPLY_MAIL");
        intent.putExtra("board", boardName);
        intent.putExtra("mailID", articleNumber);
        // The receiver is the author after stripParenthesis; "mailID" is the number this mail was
        // opened with.
        intent.putExtra("mailReceiverID", AnsiTextUtils.stripParenthesis(author));
        intent.putExtra("originTitle", title);
        startActivity(intent);
    }

    private void deleteMail() {
        new AlertDialog.Builder(this)
                .setMessage("確定要刪除這封信?")
                .setPositiveButton("刪除", (d, i) -> {
                    // Goes through the MAIL group rather than ARTICLE, so onStop's abort does not
                    // cancel it. Only completion is handled.
                    SendGotoLineCommand cmd = new SendGotoLineCommand(articleNumber);
                    cmd.setListener(new PttCommand.CommandListener() {
                        @Override
                        public void onCompleted(Object data) {
                            ToastUtil.show(ArticleViewActivity.this, "信件已刪除", Toast.LENGTH_SHORT);
                            FirebaseEvents.logDeleteMail();
                            EventBus.getDefault().post(new RefreshEvent(articleNumber));
                            Intent result = new Intent();
                            result.putExtra("articleID", articleNumber);
                            setResult(RESULT_CANCELED, result);
                            // forceFinish, because the composer check in shouldFinish must not
                            // keep a deleted mail open.
                            forceFinish();
                        }
                    });
                    CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.MAIL);
                    CommandQueue.getInstance().process();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void deleteArticle() {
        new AlertDialog.Builder(this)
                .setMessage("確定要刪除這篇文章?")
                .setPositiveButton("刪除", (d, i) -> {
                    // A null title is passed as "".
                    DeleteArticleAction cmd = new DeleteArticleAction(identifier, title == null ? "" : title, author);
                    cmd.setListener(new PttCommand.CommandListener() {
                        @Override
                        public void onCompleted(Object data) {
                            onArticleDeleted();
                        }

                        @Override
                        public void onError(PttCommand.ErrorCode code, String errorDesc) {
                            // NO_ITEMS: the article was already gone.
                            if (code == PttCommand.ErrorCode.NO_ITEMS) {
                                onArticleDeleted();
                            } else {
                                showAlert("刪除失敗");
                            }
                        }
                    });
                    CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.ARTICLE);
                    // The exit is queued even when opened from the terminal, unlike queueFetch.
                    CommandQueue.getInstance().enqueueInGroup(new ExitTerminalCommand(), PttCommand.CommandGroup.ARTICLE);
                    CommandQueue.getInstance().process();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Tells the board lists (ConnectionInfo carries board, number and title) and the opener which
     * row is gone.
     */
    private void onArticleDeleted() {
        FirebaseEvents.logDeleteArticle(boardName);
        // Listeners elsewhere receive board, number and title in ConnectionInfo; the opener
        // receives the number through the result.
        EventBus.getDefault().post(new ConnectionInfo(boardName, articleNumber, title));
        ToastUtil.show(this, "文章已刪除", Toast.LENGTH_SHORT);
        Intent result = new Intent();
        result.putExtra("articleID", articleNumber);
        setResult(RESULT_CANCELED, result);
        forceFinish();
    }

    private void editArticle() {
        Intent intent = new Intent("com.velvelor.breezeptt.action.EDIT_ARTICLE");
        intent.putExtra("board", boardName);
        intent.putExtra("articleID", articleNumber);
        intent.putExtra("AID", aid);
        // Passes the same number, AID and search criteria used to open this article, so the editor
        // can find it again.
        intent.putExtra("searchCriteria", searchCriteria);
        intent.putExtra("author", author);
        intent.putExtra("originTitle", title);
        startActivity(intent);
    }

    private void showArticleCode() {
        // The dialog always shows "#" and the AID; the copy button copies the URL when one is
        // known and "#"+aid otherwise.
        String message = "文章代碼: #" + (aid == null ? "" : aid)
                + (TextUtils.isEmpty(articleUrl) ? "" : "\n網址: " + articleUrl);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("複製", (d, i) -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    String text = TextUtils.isEmpty(articleUrl) ? "#" + aid : articleUrl;
                    clipboard.setPrimaryClip(ClipData.newPlainText("label", text));
                })
                .setNegativeButton("關閉", null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_article_view, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Share and code need a loaded board article that is not deleted and has an AID; edit and
        // delete also need a non-essence article whose author is the logged-in user.
        boolean hasCode = loaded && !deleted && !isMail && !TextUtils.isEmpty(aid);
        boolean own = hasCode && !isEssence && isOwnArticle();
        menu.findItem(R.id.action_edit).setVisible(own);
        menu.findItem(R.id.action_delete).setVisible(own);
        menu.findItem(R.id.action_share).setVisible(hasCode);
        menu.findItem(R.id.action_aid).setVisible(hasCode);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Goes through the overridden finish(), so unsent or sending pushes still raise the
            // leave dialog.
            finish();
            return true;
        } else if (id == R.id.changeTextSize) {
            ArticleUtils.showTextSizeDialog(this, new ArticleUtils.TextSizeListener() {
                @Override
                public void onTextSizeChanged(float textSize) {
                    TextItem.setTextSize(textSize);
                    adapter.notifyDataSetChanged();
                }
            });
            return true;
        } else if (id == R.id.action_refresh) {
            // Everything queued in ARTICLE is dropped before the content state is reset and
            // reloaded, so no late update from the old read can append to the new items.
            CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.ARTICLE);
            items.clear();
            pmorePlayer = null;
            confirmItem = null;
            openedIndex = -1;
            pushIndex = 0;
            loaded = false;
            refreshList();
            loadArticle();
            return true;
        } else if (id == R.id.action_share) {
            ForwardArticleDialog.showForwardOptions(this, identifier, title);
            return true;
        } else if (id == R.id.action_aid) {
            showArticleCode();
            return true;
        } else if (id == R.id.action_jump_end) {
            FirebaseEvents.logJumpToEnd();
            articleRecycler.scrollToPosition(adapter.getItemCount() - 1);
            return true;
        } else if (id == R.id.action_edit) {
            editArticle();
            return true;
        } else if (id == R.id.action_delete) {
            deleteArticle();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Without forceFinish, finish() only proceeds when shouldFinish allows it; when it does
        // not, a dialog is shown instead.
        if (finishAllowed || shouldFinish()) {
            super.finish();
        }
    }

    public void forceFinish() {
        // The flag is never cleared, since the activity is on its way out.
        finishAllowed = true;
        finish();
    }

    /**
     * Blocks leaving while a push is being sent or typed, as the thread reader does.
     */
    @Override
    public boolean shouldFinish() {
        // Mails, essence articles and bodies that have not finished have no composer, so leaving
        // is always allowed then.
        if (pushInput == null) {
            return true;
        }
        // Pushes still sending are checked before typed but unsent ones, so only one dialog
        // appears.
        if (pushInput.countSending() > 0) {
            new AlertDialog.Builder(this)
                    .setMessage("推文發送中, 要停止發送嗎?")
                    .setPositiveButton("停止", (di, i) -> forceFinish())
                    .setNegativeButton("繼續發送", (di, i) -> {})
                    .create().show();
            return false;
        }
        if (pushInput.countFilledEntries() > 0) {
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
            // Rows are rebuilt after a configuration change that the activity handles itself.
            refreshList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Stops the poll chain; onResume restarts it only while live is on.
        handler.removeCallbacks(livePoll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnsiTextUtils.applyOrientation(this);
        paused = false;
        float newSize = AppPreferences.getInstance().getContentTextSize();
        // A text size changed elsewhere while this screen was hidden is applied on return.
        if (TextItem.getTextSize() != newSize && adapter != null) {
            TextItem.setTextSize(newSize);
            adapter.notifyDataSetChanged();
        }
        if (live) {
            updateLiveStatus();
        }
    }

    /**
     * Dropping the ARTICLE group stops any fetch or push in flight; the timers go with it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The push timer and the permission re-check are removed too; nothing in onStart or
        // onResume posts them again.
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.ARTICLE);
        handler.removeCallbacks(livePoll);
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(permissionTask);
    }

    @Override
    protected View getSnackbarAnchor() {
        return articleRecycler;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled request arrives with no results and counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The request codes route the answer: 1 is the ANSI image save started from
        // AnsiGraphViewHolder, 1001 the photo download whose task ImageViewerHelper holds.
        if (requestCode == RC_WRITE_STORAGE_FOR_SAVE_IMAGE) {
            if (granted) {
                if (pendingSaveImage != null) {
                    // pendingSaveImage is used once and then cleared.
                    saveImage(pendingSaveImage);
                    pendingSaveImage = null;
                }
                return;
            }
            ToastUtil.show(this, "儲存ANSI圖檔需要打開寫入儲存空間的權限", Toast.LENGTH_SHORT);
        } else if (requestCode == RC_WRITE_STORAGE_FOR_DOWNLOAD) {
            if (granted) {
                ImageViewerHelper.INSTANCE.runPendingTask();
                return;
            }
            ToastUtil.show(this, "下載照片需要打開寫入儲存空間的權限", Toast.LENGTH_LONG);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void saveImage(TextChunkItem item) {
        // Saves from the current items, with the title passed along to
        // ArticleUtils.saveImagesAsPng.
        boolean success = ArticleUtils.saveImagesAsPng(items, item, title);
        ToastUtil.show(this, success ? "圖檔已儲存於下載資料夾" : "儲存失敗", Toast.LENGTH_SHORT);
    }

    /**
     * Rows: thread nav bar, header, body and comments (with the page-by-page question after the
     * animation), then the push composer and the action bar for articles or the mail bar for
     * mails, and bottom space. A deleted article shows only the header and the notice.
     */
    class ArticleAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * The flattened list that positions and view types refer to; it changes only in rebuild.
         */
        final List<ArticleCounter> rows = new ArrayList<>();

        /**
         * Order: thread bar, header, items (with the question after each MoreItem), then, once
         * loaded and not deleted, the mail bar or the composer and action bar, and the bottom
         * space last.
         */
        void rebuild() {
            rows.clear();
            if (pageInfoItem != null) {
                rows.add(pageInfoItem);
            }
            rows.add(authorDateItem);
            for (ArticleCounter item : items) {
                rows.add(item);
                if (item instanceof MoreItem && confirmItem != null) {
                    rows.add(confirmItem);
                }
            }
            if (loaded && !deleted) {
                if (isMail) {
                    rows.add(mailActionItem);
                } else if (!isEssence) {
                    if (pushInput != null) {
                        rows.add(pushInput);
                    }
                    rows.add(stateItem);
                }
            }
            rows.add(spaceItem);
        }

        ArticleCounter getItem(int position) {
            return rows.get(position);
        }

        void notifyPushFailed() {
            if (pushInput != null) {
                // Drops the composer's sending state so it can be used again.
                pushInput.clearSending();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Each item's count() is its view type.
            return getItem(position).count();
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return BaseViewHolder.create(ArticleViewActivity.this, parent, viewType);
        }

        @Override
        public void onBindViewHolder(final BaseViewHolder holder, int position) {
            final ArticleCounter item = getItem(position);
            // Listeners are set again on every bind, so a recycled holder always calls back into
            // this activity's current state.
            holder.bind(item, position);

            if (holder instanceof ThreadNavBarViewHolder) {
                ((ThreadNavBarViewHolder) holder).setListener(() -> openThread());
            } else if (holder instanceof ArticleActionBarViewHolder) {
                ((ArticleActionBarViewHolder) holder).setListener(new ArticleActionBarViewHolder.ActionBarListener() {
                    @Override
                    public void onThreadView() {
                        openThread();
                    }

                    @Override
                    public void onLiveToggled(boolean isChecked) {
                        setLive(isChecked);
                    }

                    @Override
                    public void onStartMonitor() {
                        addToMonitor(false);
                    }

                    @Override
                    public void onStopMonitor() {
                        stopMonitoring();
                    }

                    @Override
                    public void onReply() {
                        showReplyOptions();
                    }
                });
            } else if (holder instanceof ActionBarViewHolder) {
                ((ActionBarViewHolder) holder).setCallback(new ActionBarViewHolder.ActionListener() {
                    @Override
                    public void onReply() {
                        replyMail();
                    }

                    @Override
                    public void onDelete() {
                        deleteMail();
                    }
                });
            } else if (holder instanceof PushCommentViewHolder) {
                ((PushCommentViewHolder) holder).setListener(new PushCommentViewHolder.OnPushClickListener() {
                    // Marks every push by the tapped push's author, and the tapped one itself.
                    @Override
                    public void onPushClick(CommentItem comment) {
                        for (ArticleCounter i : items) {
                            if (i instanceof CommentItem) {
                                CommentItem c = (CommentItem) i;
                                c.hidden = c.comment.author.equals(comment.comment.author);
                                // The tapped item is matched by identity, not by content.
                                c.sent = c == comment;
                            }
                        }
                        notifyDataSetChanged();
                    }
                });
            } else if (holder instanceof ArticleImageViewHolder) {
                ((ArticleImageViewHolder) holder).setListener(new ArticleImageViewHolder.PhotoListener() {
                    @Override
                    public void onShowPhoto() {
                    }

                    // Images from pushes (dirty) get locked instead of enabled.
                    @Override
                    public void onShowAllPhotos() {
                        showAllImages = true;
                        for (ArticleCounter i : items) {
                            if (i instanceof SettingsItem) {
                                SettingsItem settingsItem = (SettingsItem) i;
                                if (!settingsItem.dirty) {
                                    settingsItem.pendingUpdate = false;
                                    settingsItem.enabledAtCreate = true;
                                } else {
                                    settingsItem.locked = true;
                                }
                            }
                        }
                        notifyDataSetChanged();
                    }

                    @Override
                    public List<String> getPhotoUrls() {
                        // Returns the URLs of every image row, body and push images alike, in
                        // screen order.
                        ArrayList<String> urls = new ArrayList<>();
                        for (ArticleCounter i : items) {
                            if (i instanceof SettingsItem) {
                                urls.add(((SettingsItem) i).text);
                            }
                        }
                        return urls;
                    }
                });
            } else if (holder instanceof AnsiGraphViewHolder) {
                ((AnsiGraphViewHolder) holder).setListener(new AnsiGraphViewHolder.AnsiGraphListener() {
                    @Override
                    public void onSave(TextChunkItem textChunkItem) {
                        // Without the write permission the item is kept and the save resumes in
                        // onRequestPermissionsResult under code 1.
                        if (ContextCompat.checkSelfPermission(ArticleViewActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            pendingSaveImage = textChunkItem;
                            ActivityCompat.requestPermissions(ArticleViewActivity.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    RC_WRITE_STORAGE_FOR_SAVE_IMAGE);
                        } else {
                            saveImage(textChunkItem);
                        }
                    }

                    @Override
                    public void onRestore(TextChunkItem textChunkItem) {
                        ArticleUtils.convertImagesToText(items, textChunkItem);
                        // Images are turned back into text inside items, so rows must be rebuilt
                        // and not just redrawn.
                        refreshList();
                    }

                    @Override
                    public void onPopupClosed() {
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
