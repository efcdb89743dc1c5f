/*
 * Shows one board's article list, either as a flat list of articles or grouped into subjects, and
 * keeps it in step with a remote terminal session. Every load follows the same pattern: stale
 * command groups are aborted, an enter-board or search command is queued ahead of a list command
 * in the shared CommandQueue, and process() is called. Listeners on the queued commands then fill
 * the adapters and clear the loading state. A bottom sheet builds a SearchCriteria of up to three
 * items that reroutes every later fetch. The board cover arrives as styled text and is drawn into
 * a bitmap. EventBus events and activity results patch rows in place or mark the data stale so
 * that onResume reloads it.
 */
package com.velvelor.breezeptt;

import butterknife.ButterKnife;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.velvelor.breezeptt.UI.CatchExceptionLinearLayoutManager;
import com.velvelor.breezeptt.UI.SwipeFinishActivity;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.ColorUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.ansi.NavDrawerHelper;
import com.velvelor.breezeptt.ansi.ToastUtil;
import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.articleView.ThreadFlowActivity;
import com.velvelor.breezeptt.base.PttBaseFragment;
import com.velvelor.breezeptt.beauty.BeautyGalleryActivity;
import com.velvelor.breezeptt.boardEssence.BoardEssenceActivity;
import com.velvelor.breezeptt.boards.BoardCoverCache;
import com.velvelor.breezeptt.command.BoardCoverCommand;
import com.velvelor.breezeptt.command.BoardCoverCommand2;
import com.velvelor.breezeptt.command.BoardEnterAction;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.EnterBoardCommand;
import com.velvelor.breezeptt.command.FavoriteBoardCommand;
import com.velvelor.breezeptt.command.GetArticlesListCommand;
import com.velvelor.breezeptt.command.GetMoreArticlesCommand;
import com.velvelor.breezeptt.command.MarkAllReadCommand;
import com.velvelor.breezeptt.command.PageCountCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.SearchArticlesCommand;
import com.velvelor.breezeptt.command.SubjectListCommand;
import com.velvelor.breezeptt.event.ArticleRef;
import com.velvelor.breezeptt.event.ArticleTarget;
import com.velvelor.breezeptt.event.ConnectionInfo;
import com.velvelor.breezeptt.event.SubjectReadEvent;
import com.velvelor.breezeptt.model.SearchCriteria;
import com.velvelor.breezeptt.model.SubjectItem;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeActivity;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Lifecycle order matters here. onCreateView binds the views, onActivityCreated reads preferences
 * and builds both adapters, and onResume starts the first load, so no fetch runs before the
 * adapters exist.
 */
public class BoardViewActivityFragment extends PttBaseFragment {
    /**
     * Request codes are matched in onActivityResult. RESULT_RELOAD_LIST is a custom result code
     * from the article screen that sets reloadOnResume, so the list is rebuilt around the article
     * that was open.
     */
    private static final int REQUEST_CODE_NEW_ARTICLE = 1;
    private static final int REQUEST_CODE_OPEN_ARTICLE = 2;
    private static final int REQUEST_CODE_VIEW_THREAD = 3;
    private static final int RESULT_RELOAD_LIST = 100;

    /**
     * Set by openArticle to the content of the article just opened. onBindViewHolder gives every
     * row with the same content the highlight colours, so all articles of that thread stand out.
     */
    String selectedTitle = "";
    @BindView(R.id.swipeContainer)SwipeRefreshLayout swipeRefresh;
    SearchCriteria searchCriteria = null;
    /**
     * Created when the fragment is constructed, so it posts to the thread that built the fragment.
     * It carries the delayed loadingTimeout and the 6-second timeout logs.
     */
    Handler handler = new Handler();
    /**
     * Only used in subject mode. It holds the next index reported by the last subject or
     * page-count command and is passed to PageCountCommand so paging resumes where the previous
     * page stopped.
     */
    int lastArticleCount = 0;
    ArticleAdapter articleAdapter;
    /**
     * Read from preferences in onActivityCreated. When true, both adapters map position 0 to the
     * last list element, newest entries sit at the bottom, and insertions from paging are reported
     * at position 0.
     */
    boolean reverseMode = false;
    String boardName;
    Toolbar toolbar;
    ProgressBar loadingIcon;
    CoordinatorLayout rootLayout;
    String topLabel="";
    boolean coverEnabled = false;
    /**
     * Cleared by hideBoardSection while a search is active. The reverse-mode scroll listener then
     * keeps the reverse board section hidden instead of fading it back in.
     */
    boolean boardSectionShown = true;
    boolean userScrolled = false;
    /**
     * Set by hideLoading when a fetch finishes and cleared by scheduleLoadingIndicator and by the
     * stale-data events. onResume does a full reload when it is false and only a light re-entry
     * when it is true.
     */
    boolean dataLoaded = false;
    /**
     * True only after loadingTimeout has actually fired. It tells hideLoading that the adapter was
     * detached and must be reattached.
     */
    boolean loadingShown = false;

    /**
     * Posted 500 ms after a fetch starts. If hideLoading runs first the callback is removed and
     * the spinner never appears. If it fires, the list adapter is detached so stale rows are not
     * shown under the spinner, and hideLoading later reattaches the adapter for the current mode.
     */
    Runnable loadingTimeout = new Runnable() {
        @Override
        public void run() {
            loadingShown = true;
            loadingIcon.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(null);
        }
    };

    /**
     * Chooses which criterion the free-text box adds when the search button is pressed. The three
     * search buttons set it. While it is still NONE, pressing search adds nothing, but applySearch
     * still refetches.
     */
    enum  SearchType{
        SEARCH_TYPE_NONE,
        SEARCH_TYPE_PUSHCOUNT,
        SEARCH_TYPE_TITLE,
        SEARCH_TYPE_AUTHOR
    }

    SearchType searchType=  SearchType.SEARCH_TYPE_NONE;
    @BindView(R.id.listView) RecyclerView recyclerView ;
    @BindView(R.id.appbarLayhout) AppBarLayout appBar;
    @BindView(R.id.board_cover) ImageView boardCover;
    boolean coverShown = false;
    boolean coverAvailable = false;
    /**
     * Per-thread counters keyed by article content. fetchArticles clears it and recordThreadStats
     * refills it, and openArticle reads it to pass thread totals to the article screen.
     */
    HashMap<String, ThreadStats> threadStats = new HashMap<>();
    /**
     * True while animated cover frames are arriving. It picks between the play and pause icon and
     * decides whether the play button aborts the cover group or starts a new fetch.
     */
    boolean coverPlaying = false;
    @BindView(R.id.boardCoverInReverse) ImageView boardCoverReverse;
    @BindView(R.id.headerBgForReverse) View headerBgReverse;
    @BindView(R.id.cover_full_session) ViewGroup coverFullSession;
    @BindView(R.id.board_coverFull) ImageView coverFullImage;
    @BindView(R.id.imgPlay) ImageView playButton;
    @BindView(R.id.txtBtnDesc) TextView playLabel;
    @BindView(R.id.drawerLayout) DrawerLayout drawerLayout;
    @BindView(R.id.fab) FloatingActionButton mFAB;
    @BindView(R.id.bottom_sheet) NestedScrollView bottomSheet;
    private BottomSheetBehavior bottomSheetBehavior;
    @BindView(R.id.txtSearchCriteria) TextView txtSearchCriteria;
    @BindView(R.id.btnSearchPush) Button btnSearchPush;
    @BindView(R.id.btnSearchTitle) Button btnSearchTitle;
    @BindView(R.id.btnSearchAuthor) Button btnSearchAuthor;
    @BindView(R.id.boardSection) ConstraintLayout boardSection;
    @BindView(R.id.reverseBoardSection) ConstraintLayout reverseBoardSection;
    @BindView(R.id.editSearchValue) EditText editSearchValue;
    @BindView(R.id.btnSearch) Button btnSearch;
    @BindView(R.id.btnClose) ImageView btnClose;
    @BindView(R.id.txtBoardDesc) TextView txtBoardDesc;
    @BindView(R.id.txtBoardDescReverse) TextView txtBoardDescReverse;
    @BindView(R.id.chip_push_10) Chip chipPush10;
    @BindView(R.id.chip_push_30) Chip chipPush30;
    @BindView(R.id.chip_push_50) Chip chipPush50;
    @BindView(R.id.chip_push_100) Chip chipPush100;
    @BindView(R.id.imgSearchIcon) ImageView searchICon;

    /**
     * Static, so the value is shared by every instance of this fragment. It is reset to false in
     * onActivityCreated and updated by the bottom-sheet callback and updateSearchUi.
     */
    public static boolean bottomSheetExpanded;
    boolean coverCached = false;
    SpannableStringBuilder coverContent = null;
    boolean paused = false;
    /**
     * Set from GetMoreArticlesCommand.isReachedEnd and reset at the start of each full fetch.
     * Together with loadingMore it stops loadMoreArticles from queuing more paging commands.
     */
    boolean reachedEnd = false;
    boolean loadingMore=false;
    /**
     * pendingItem is the article opened with a result request, kept so a reload result can
     * relaunch it. relaunchItem is the article that fetchArticles searches for in the new list
     * before reopening it.
     */
    ArticleInfo pendingItem = null;
    ArticleInfo relaunchItem = null;
    @BindView(R.id.imageMode) ImageView imgNativeMode;
    @BindView(R.id.imageModeReverse) ImageView imgNativeModeReverse;


    @BindView(R.id.BoardActionBar) View actionBarView;
    /**
     * Static, so a new instance starts with whatever mode the previous one left. onResume
     * overwrites it from preferences on the first load, and fetchArticles forces it to false.
     */
    public static boolean subjectMode;
    SubjectAdapter subjectAdapter;
    /**
     * Subjects keyed by title, replaced each time a subject or page-count command completes.
     * SubjectReadEvent and ArticleTarget use it to find the row to update.
     */
    HashMap<String,SubjectItem> subjectMap;
    /**
     * Stays null until the options menu is created, and is set back to null on the board where the
     * switch is removed. Every use is therefore guarded by a null check.
     */
    SwitchCompat modeSwitch = null;
    boolean fromTerminal = false;
    boolean reloadOnResume = false;
    /**
     * Pixel top of the tapped row, captured by refreshWithLaunchItem before the list is cleared.
     * fetchArticles passes it to scrollToPositionWithOffset so the relaunched row reappears at the
     * same height, then resets it to 0.
     */
    private int relaunchOffset = 0;

    /**
     * Opens the search sheet fully and hides the button. The sheet's state callback and
     * updateSearchUi bring the button back when the sheet closes.
     */
    View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FirebaseEvents.logStartSearchArticles(boardName);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            mFAB.hide();
        }
    };

    /**
     * Refetches only when a search was active, using the fetch that matches the current mode. The
     * UI reset that follows always runs, so closing an already empty search still collapses the
     * sheet. Swipe refresh is re-enabled only in normal mode because reverse mode turns it off for
     * good in onActivityCreated.
     */
    private void resetSearch() {
        if (searchCriteria != null) {
            searchCriteria = null;
            if(subjectMode) {
                fetchBoardData();
            } else {
                fetchLatestArticles();
            }
        }
        updateSearchUi();
        showBoardSection();
        mFAB.show();
        if (!reverseMode) {  // turn on refresh after resetting search.
            swipeRefresh.setEnabled(true);
        }
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Counts rows in whichever adapter matches the current mode. The reverse-mode scroll listener
     * uses it for its abort threshold.
     */
    private int getItemCount(){
        if( subjectMode) {
            return subjectAdapter.getItemCount();
        }
        return articleAdapter.getItemCount();
    }

    /**
     * contextHolder is set by the long-click listener. An adapter position of -1 means the holder
     * no longer maps to a row, for example after the list was replaced, so null is returned
     * instead of reading a wrong article.
     */
    private ArticleInfo getLongPressedArticle(){
        ArticleViewHolder holder = contextHolder;
        if( holder == null) {
            return null;
        }
        if( holder.getAdapterPosition() == -1) {
            return null;
        }
        return articleAdapter.getArticleAt(contextHolder.getAdapterPosition());
    }

    /**
     * Called from onResume when data is already loaded. Instead of refetching, it re-enters the
     * board (or reruns the search) to put the terminal back into the list. In article mode it then
     * patches the one row under the terminal cursor.
     */
    private void reloadSearchOrBoard() {
        if (searchCriteria == null) {
            final EnterBoardCommand enterCommand = new EnterBoardCommand(boardName);
            CommandQueue.getInstance().enqueueInGroup( enterCommand,
                    PttCommand.CommandGroup.BOARD );
            if(!subjectMode) {
                enterCommand.setListener(new PttCommand.CommandListener() {
                    @Override
                    public void onCompleted(Object response) {
                        if( Terminal.getInstance().getPttState() instanceof BoardArticlesListState) {
                            BoardArticlesListState state = (BoardArticlesListState)Terminal.getInstance().getPttState();
                            ArrayList<ArticleInfo> items = state.getScreenArticles();
                            if( items != null && items.size() != 0) {
                                // Converts the cursor row into an index into the screen's article
                                // list. For example, 20 screen items with the cursor on row 5
                                // gives 20 + 2 - 5 = 17. Any result outside 0..size-1 leaves the
                                // list untouched.
                                int i = items.size() + 2 - Terminal.getInstance().getCursorRow();
                                if (i < 0 || i >= items.size()) {
                                    return;
                                }
                                int pos = -1;
                                // Finds the adapter row with the same article index and author. If
                                // none is found nothing changes, and the content is only rewritten
                                // and redrawn when it actually differs.
                                for ( int j =0; j< articleAdapter.getArticles().size(); j++) {
                                    ArticleInfo item = articleAdapter.getArticles().get(j);
                                    if (item.index == items.get(i).index &&
                                            item.author.equals(items.get(i).author)) {
                                        pos = j;
                                        break;
                                    }
                                }
                                if (pos == -1) {
                                    return;
                                }
                                if (!articleAdapter.getArticles().get(pos).content.equals(items.get(i).content)) {
                                    articleAdapter.getArticles().get(pos).content = items.get(i).content;
                                    articleAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                });
            }
        } else {
            SearchArticlesCommand command = new SearchArticlesCommand(boardName, searchCriteria, true);
            CommandQueue.getInstance().enqueueInGroup( command,
                    PttCommand.CommandGroup.BOARD);
        }
        CommandQueue.getInstance().process();
    }



    /**
     * Used when the cover is disabled or no cover arrives. It hides the cover image of the current
     * layout and shrinks the header to an 80 dp bar so the list gains the space.
     */
    private void collapseCoverArea() {
        if(reverseMode) {
            boardCoverReverse.setVisibility(View.GONE);
            reverseBoardSection.setLayoutParams( new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, AnsiTextUtils.dpToPx(80)));
        } else {
            boardCover.setVisibility(View.GONE);
            appBar.setLayoutParams( new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, AnsiTextUtils.dpToPx(80)));
        }
    }

    /**
     * In normal mode the app bar is also shrunk to 80 dp, because hiding the section alone would
     * leave its space reserved. In reverse mode only the floating section is hidden.
     */
    private void hideBoardSection() {
        boardSectionShown = false;
        if( reverseMode) {
            reverseBoardSection.setVisibility(View.GONE);
        } else {
            boardSection.setVisibility(View.GONE);
            appBar.setLayoutParams( new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, AnsiTextUtils.dpToPx(80)));
        }
    }



    /**
     * When an animated cover is playing, aborting the BOARD_GETCOVER group stops the frames, and
     * the listener's onAborted switches the button back to play. In every other case the cover is
     * fetched again, which restarts the animation or reloads a static cover.
     */
    private void toggleCoverPlayback() {
        FirebaseEvents.logBoardCoverRefresh();
        if (coverAvailable) {
            if (coverPlaying) {
                CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD_GETCOVER);
            } else {
                fetchCover();
            }
        } else {
            fetchCover();
        }
    }

    /**
     * Does nothing when the cover preference is off. The cover and enter-board commands share the
     * abortable BOARD_GETCOVER group so scrolling or leaving can cancel them. BoardCoverCommand2
     * goes into NOTABORTABLE, so it still runs after that group is aborted.
     */
    private void fetchCover() {
        if (!coverEnabled) {
            return;
        }
        final BoardCoverCommand coverCommand = new BoardCoverCommand(boardName);
        final EnterBoardCommand enterCommand = new EnterBoardCommand(boardName);
        coverCommand.setListener(new PttCommand.CommandListener() {

            private void applyCoverResult(Object o) {
                // Recomputed on every result, so the play button matches whether the latest cover
                // is animated. A null result means there is no cover, so the header is collapsed.
                coverAvailable = coverCommand.isAnimating();
                if (o == null) {
                    collapseCoverArea();
                } else if (o instanceof SpannableStringBuilder) {
                    SpannableStringBuilder data = (SpannableStringBuilder) o;
                    showCoverBitmap(data);
                }
                // Coming from the terminal screen, the switch-to-terminal icons stay hidden even
                // after showCoverBitmap makes them visible.
                if (fromTerminal) {
                    imgNativeMode.setVisibility(View.GONE);
                    imgNativeModeReverse.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCompleted(Object o) {
                applyCoverResult(o);
                if (coverPlaying) {
                    coverPlaying = false;
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                    playLabel.setText("播放進板動畫");
                }
            }

            @Override
            public void onPartial(Object o) {
                // Every partial result is one animation frame. The first frame switches the button
                // to its stop state, and later frames only redraw the cover.
                if (!coverPlaying) {
                    playButton.setImageResource(android.R.drawable.ic_media_pause);
                    playLabel.setText("停止播放動畫");
                }
                coverPlaying = true;
                applyCoverResult(o);
            }

            @Override
            public void onAborted(String message) {
                if (coverPlaying) {
                    coverPlaying = false;
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                    playLabel.setText("播放進板動畫");
                }
            }

        });

        CommandQueue.getInstance().enqueueInGroup( coverCommand,
                PttCommand.CommandGroup.BOARD_GETCOVER);

        CommandQueue.getInstance().enqueueInGroup( enterCommand,
                PttCommand.CommandGroup.BOARD_GETCOVER);

        CommandQueue.getInstance().enqueueInGroup( new BoardCoverCommand2(),
                PttCommand.CommandGroup.NOTABORTABLE);

        CommandQueue.getInstance().process();
    }

    /**
     * Triggered by swipe-to-refresh and the refresh menu item. The adapter is emptied and
     * reattached before fetching, so a detached adapter left by loadingTimeout is restored and old
     * rows disappear at once.
     */
    final void refreshBoard() {
        if( subjectMode == true) {
            subjectAdapter.setSubjects( new ArrayList<SubjectItem>());
            recyclerView.setAdapter(subjectAdapter);
            fetchBoardData();
        } else {
            articleAdapter.setArticles( new ArrayList<ArticleInfo>());
            recyclerView.setAdapter(articleAdapter);
            fetchLatestArticles();
        }
    }

    /**
     * Item 0 marks all articles unread and any other item marks all read. Inside the lambda, this
     * is the fragment, so the callback receives the fragment, not the dialog.
     */
    private void showReadFilterDialog(){
        new AlertDialog.Builder(getActivity())
                .setTitle(AnsiTextUtils.fromHtmlCompat("<b>設定已讀未讀記錄</b>"))
                .setItems(new String[]{"所有文章未讀","所有文章已讀 (注意:無法追蹤新推文)" },
                        (dialog, which) -> {
                            MarkAllReadCommand.MarkReadMode mode = (which==0)?MarkAllReadCommand.MarkReadMode.ALL_UNREAD:MarkAllReadCommand.MarkReadMode.ALL_READ;
                            final MarkAllReadCommand readCommand  = new MarkAllReadCommand( boardName, mode);
                            readCommand.setListener(new MarkAllReadCallback( this, readCommand));
                            CommandQueue.getInstance().enqueueInGroup( readCommand,
                                    PttCommand.CommandGroup.BOARD);
                            CommandQueue.getInstance().process();
                        }

                )
                .create().show();
    }

    /**
     * Case-insensitive match on the board name. The result forces flat-list mode in onResume,
     * hides the mode switch and keeps the gallery menu item.
     */
    private boolean isBeautyBoard() {
        String beautyBoard = "Beauty";
        if(boardName .equalsIgnoreCase(beautyBoard)) {
            return true;
        }
        return false;
    }

    /**
     * In reverse mode only the flag changes, because the scroll listener decides when the reverse
     * section fades in. In normal mode the cover is refitted so the section gets its portrait
     * height back.
     */
    private void showBoardSection() {
        boardSectionShown = true;
        if( !reverseMode) {
            boardSection.setVisibility(View.VISIBLE);
            if (coverShown)
                fitCoverToWidth(appBar);
        }
    }

    /**
     * Returns early until some cover content has been received. Otherwise the full-size cover
     * replaces both board sections, and the button shows stop, play or reload depending on whether
     * the cover is animated and currently playing.
     */
    private void showCoverFull() {
        FirebaseEvents.logBoardCoverInfoscreen();
        if( coverContent == null) {
            return;
        }
        coverFullSession.setVisibility(View.VISIBLE);
        boardSection.setVisibility(View.GONE);
        reverseBoardSection.setVisibility(View.GONE);
        coverFullImage.setImageBitmap(AnsiTextUtils.renderToBitmap(coverContent));

        fitCoverToWidth(coverFullImage);
        if (coverAvailable) {
            if (coverPlaying) {
                playButton.setImageResource(android.R.drawable.ic_media_pause);
                playLabel.setText("停止播放動畫");
            } else {
                playButton.setImageResource(android.R.drawable.ic_media_play);
                playLabel.setText("播放進板動畫");
            }
        } else {
            playButton.setImageResource(R.drawable.action_refresh);
            playLabel.setText("重新載入進板畫面");
        }
    }

    /**
     * The dialog opens an article by its ID, passing the board and the typed ID to the article
     * screen.
     */
    private void showSearchAidDialog() {
        ViewGroup aidViewGroup =  (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.search_aid_dialog, null, false);
        final EditText editText = (EditText)aidViewGroup.findViewById(R.id.editAID);
        editText.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {    }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {    }
            @Override
            public void afterTextChanged(Editable editable) {
                // Strips a leading '#'. Editing inside afterTextChanged fires the watcher again,
                // so a run of leading marks is removed one at a time until none is left, and
                // "#1Ab" is sent as "1Ab".
                if( editable.toString().startsWith("#")) {
                    editable.replace(0, 1,"");
                }
            }
        });
        new AlertDialog.Builder(getActivity())
                .setView(aidViewGroup)
                .setPositiveButton("搜尋", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(getActivity(), ArticleViewActivity.class);
                        intent.putExtra("board", boardName);
                        intent.putExtra("AID", editText.getText().toString());
                        getActivity().startActivity(intent);
                    }
                })
                .setNegativeButton("不要了", null)
                .create()
                .show();
    }

    /**
     * First page of the flat list; it always requests 20 articles.
     */
    private void fetchLatestArticles() {
        this.fetchArticles(20);
    }
    /**
     * Full load for subject mode. It aborts all three board groups so commands from the previous
     * list cannot write into the new one. It then queues either the search or a plain enter-board
     * command, followed by the subject list command. The timeout runnable only logs when the
     * spinner is still visible after 6 seconds.
     */
    private void fetchBoardData() {
        reachedEnd = false;
        scheduleLoadingIndicator();
        Logger.logVerbose("BOARD", "startFetchSubject");
        // if after 6 seconds is still loading, log the board
        handler.postDelayed(new Runnable() {
            public void run() {
                if( loadingIcon.getVisibility() == View.VISIBLE) {
                    FirebaseEvents.logEnterSubjectModeTimeout(boardName);
                }
            }
        }, 6000);

        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD);
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD_MINOR);
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD_GETCOVER);
        if (searchCriteria != null) {
            final SearchArticlesCommand searchCommand = new SearchArticlesCommand(boardName, searchCriteria, true);
            searchCommand.setListener(new PttCommand.CommandListener() {
                @Override
                public void onCompleted(Object response) {

                }
                // The search command reports which criterion produced no match. Only that
                // criterion is removed, and the criteria are dropped entirely once empty, so
                // updateSearchUi returns the sheet to its unfiltered state before the red toast is
                // shown.
                @Override
                public void onError(PttCommand.ErrorCode errorCode, String errorMessage) {
                    Logger.logVerbose("BOARD", "no searched result");
                    hideLoading();
                    SearchCriteria.CriteriaItem criteriaItem = searchCommand.getCriteriaItem();

                    if( searchCriteria != null) {
                        searchCriteria.remove(criteriaItem);

                        if( searchCriteria.isEmpty()) {
                            searchCriteria = null;
                        }
                    }
                    updateSearchUi();
                    SpannableString short_message = new SpannableString("搜尋不到結果");
                    short_message.setSpan(new ForegroundColorSpan(Color.RED), 0, short_message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ToastUtil.show(getActivity(),short_message,Toast.LENGTH_SHORT);
                }
            });
            CommandQueue.getInstance().enqueueInGroup( searchCommand,
                    PttCommand.CommandGroup.BOARD);

        } else {
            // clear the list before the new one comes in
            subjectAdapter.setSubjects( new ArrayList<SubjectItem>());
            subjectAdapter.notifyDataSetChanged();

            final EnterBoardCommand enterCommand = new EnterBoardCommand(boardName);
            enterCommand.setListener(new PttCommand.CommandListener() {
                @Override
                public void onCompleted(Object response) {
                    if( Terminal.getInstance().getPttState() instanceof BoardArticlesListState) {
                        BoardArticlesListState state = (BoardArticlesListState)Terminal.getInstance().getPttState();
                        String boardDesc = state.getBoardTitle();
                        if( reverseMode) {
                            txtBoardDescReverse.setText(boardDesc);
                        } else {
                            txtBoardDesc.setText(boardDesc);
                        }
                    }
                }

                @Override
                public void onPartial(Object data) {
                    super.onPartial(data);
                    SpannableStringBuilder content  = (SpannableStringBuilder) data;
                    // Frames received while the board announcement is being shown are not drawn as
                    // the cover. Every other partial frame is.
                    if( ! enterCommand.isAnnouncing()) {
                        showCoverBitmap(content);
                    }

                }
            });
            CommandQueue.getInstance().enqueueInGroup( enterCommand,
                    PttCommand.CommandGroup.BOARD);
        }

        SubjectListCommand getSubjectListCommand = new SubjectListCommand(boardName, true);
        getSubjectListCommand.setListener( new PttCommand.CommandListener() {
            @Override
            public void onError(PttCommand.ErrorCode errorCode, String errorMessage) {
                // NO_ITEMS shows a single placeholder row instead of the list. The app bar gets
                // its natural height back and the search button is hidden, since there is nothing
                // to filter.
                if( errorCode == PttCommand.ErrorCode.NO_ITEMS) {
                    hideLoading();
                    appBar.setLayoutParams( new CoordinatorLayout.LayoutParams( CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT));
                    recyclerView.setAdapter(new NoItemsAdapter());
                    mFAB.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCompleted(Object response) {
                Logger.logVerbose("SUB", "GetSubjectListCommand onCompleteOnUIThread");
                // The callback can arrive after the fragment has been detached, and touching views
                // then would fail, so the result is dropped.
                if( getActivity() == null) {
                    return;
                }
                if (response instanceof List) {
                    subjectAdapter.getItemCount();
                    SearchCriteria criteria = searchCriteria;
                    List<SubjectItem> items = (List<SubjectItem>)response;
                    subjectAdapter.setSubjects( items);
                    Logger.logVerbose("SUB", "itemSize=" + items.size());
                    subjectAdapter.notifyDataSetChanged();
                    // if newer at top(reverse mode), move to bottom.
                    if( reverseMode) {
                        // With newest entries at the bottom in reverse mode, the list starts
                        // scrolled to the last position.
                        recyclerView.scrollToPosition(items.size() - 1);
                    }
                    subjectMap = getSubjectListCommand.getSubjectsByTitle();
                    // The next index is kept so the following PageCountCommand continues after the
                    // subjects already loaded.
                    lastArticleCount = getSubjectListCommand.getNextIndex();
                    Logger.logVerbose("SUB", "getSubjectListCommand completed article size=" + items.size() + " lastArticleCount=" + lastArticleCount);
                    hideLoading();
                    updateSearchUi();
                }
                // Runs even when the response is not a list. It immediately requests a further 80
                // subjects, and the cover is fetched only once per fragment because
                // showCoverBitmap sets coverShown.
                loadMoreArticles( 80);
                if (!coverShown) {
                    fetchCover();
                }
            }
        });
        CommandQueue.getInstance().enqueueInGroup(getSubjectListCommand, PttCommand.CommandGroup.BOARD);
        CommandQueue.getInstance().process();
    }

    /**
     * Cover and minor commands are aborted so they do not hold up the queue. The board is entered
     * before BoardEnterAction, and the compose screen is opened only when that action completes,
     * with a request code so a successful post marks the list stale.
     */
    private void startNewPost() {
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD_GETCOVER);
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD_MINOR);
        PttCommand enterCommand = new EnterBoardCommand( boardName);
        PttCommand startPostCommand = new BoardEnterAction( boardName );
        CommandQueue.getInstance().enqueueInGroup(enterCommand, PttCommand.CommandGroup.BOARD);
        CommandQueue.getInstance().enqueueInGroup(startPostCommand, PttCommand.CommandGroup.BOARD);

        startPostCommand.setListener( new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object response) {
                Intent intent = new Intent("com.velvelor.breezeptt.action.NEW_ARTICLE");
                intent.putExtra("board", boardName);
                startActivityForResult(intent, REQUEST_CODE_NEW_ARTICLE);
            }

            @Override
            public void onError(PttCommand.ErrorCode errorCode, String errorMessage) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(errorMessage)
                        .setPositiveButton("OK",null)
                        .show();
            }

        });
        CommandQueue.getInstance().process();
    }

    /**
     * Redraws the criteria text and then sets control states. With no criteria the sheet is hidden
     * (peek height 0), the list margin is cleared and every control is enabled. With three items
     * every search control is disabled, and with a push-count item only the push controls are.
     * Controls are only disabled in that branch and are re-enabled once the criteria become empty.
     */
    private void updateSearchUi() {
        showSearchCriteria( txtSearchCriteria, searchCriteria);
        if (searchCriteria == null || searchCriteria.isEmpty()) {
            bottomSheetBehavior.setPeekHeight(0);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

            CoordinatorLayout.LayoutParams params =  (CoordinatorLayout.LayoutParams) swipeRefresh.getLayoutParams();
            params.setMargins(0,0,0,0);

            bottomSheetExpanded = false;
            mFAB.show();
            btnSearch.setEnabled(true);
            btnSearchAuthor.setEnabled(true);
            btnSearchTitle.setEnabled(true);
            btnSearchPush.setEnabled(true);
            chipPush10.setEnabled(true);
            chipPush30.setEnabled(true);
            chipPush50.setEnabled(true);
            chipPush100.setEnabled(true);
            if( modeSwitch != null) {
                modeSwitch.setEnabled(true);
            }
        } else {
            if (searchCriteria.getItems().size() == 3) {
                btnSearch.setEnabled(false);
                btnSearchAuthor.setEnabled(false);
                btnSearchTitle.setEnabled(false);
                btnSearchPush.setEnabled(false);
                chipPush10.setEnabled(false);
                chipPush30.setEnabled(false);
                chipPush50.setEnabled(false);
                chipPush100.setEnabled(false);
            }
            if (searchCriteria.hasPushItem()) {
                btnSearchPush.setEnabled(false);
                chipPush10.setEnabled(false);
                chipPush30.setEnabled(false);
                chipPush50.setEnabled(false);
                chipPush100.setEnabled(false);
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        FirebaseEvents.logLeaveBoard(boardName);
        Logger.logVerbose("ACTIVITY","BoardViewActivityFragment onDestroy");
    }

    /**
     * Aborts every board group when the screen leaves the foreground, then calls process so the
     * queue moves on to other work instead of waiting on those commands.
     */
    @Override
    public void onPause(){
        super.onPause();
        paused = true;
        Logger.logVerbose("CON", "[ACTIVITY] Board view onPause");
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD);
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD_MINOR);
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD_GETCOVER);
        CommandQueue.getInstance().process();
    }

    @Override
    public void onResume(){
        super.onResume();
        coverFullSession.setVisibility(View.GONE);
        if( paused) {
            paused = false;
        }
        Logger.logVerbose("CON", "[SUB][ACTIVITY] Board view onResume");

        Logger.logVerbose("CMD", "[ACTIVITY] toGetMoreArticles addSearch to false");
        if(reloadOnResume) {
            Logger.logVerbose("CON","resumee toReloadForLaunchItem = true");
            reloadOnResume = false;
            refreshWithLaunchItem(pendingItem);
            pendingItem = null;
        }
        else if( dataLoaded){
            reloadSearchOrBoard();
        } else {
            subjectMode = com.velvelor.breezeptt.storage.AppPreferences.getInstance().isUseSubjectMode();
            if( isBeautyBoard())
                subjectMode = false;
            setSubjectMode( subjectMode, false);
        }

        // Redraws the visible list so in-place edits made while the screen was away, such as push
        // counts from ArticleTarget, appear.
        if( subjectMode) {
            subjectAdapter.notifyDataSetChanged();
        } else {
            articleAdapter.notifyDataSetChanged();
        }
        // The search button returns only when no search is active and the sheet is collapsed.
        if(  searchCriteria ==null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            mFAB.show();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        Logger.logVerbose("CON","[ACTIVITY] Board view onStop");
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if( reverseMode) {
            fitCoverToWidth(boardCoverReverse);
        } else {
            fitCoverToWidth(appBar);
        }
        if( searchCriteria !=null) {
            hideBoardSection();
        }
    }



    /**
     * Item ids 0, 1, 2 and 3 are matched by onContextItemSelected. The same-author entry appears
     * only while fewer than three criteria exist. With no criteria it is added without looking at
     * the article; otherwise it needs a pressed article whose author is not already in an author
     * criterion.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        menu.add( 0, 0, 0,"進入討論串");
        menu.add( 0, 2, 0,"作者資訊");
        menu.add( 0, 1, 0,"同主題文章");
        if( searchCriteria==null || searchCriteria.getItems().size()<3) {
            ArticleInfo article = getLongPressedArticle();
            if (searchCriteria == null || (article != null &&!searchCriteria.containsAuthorSearch(article.author))) {
                menu.add(0, 3, 0, "同作者文章");
            }
        }
    }

    /**
     * Updates the read state of one subject after it was viewed. When the subject had new pushes,
     * previousHasNewPush keeps an invisible marker so the title keeps its width once the count
     * drops.
     */
    @Subscribe
    public void onEvent(SubjectReadEvent event){
        SubjectItem item = subjectMap.get(event.getTitle());
        if( item!= null) {
            item.isAllRead = event.isAllRead();
            if( item.hasNewPushItemCount >0) {
                item.previousHasNewPush = true;
            }
            item.hasNewPushItemCount = event.getNewPushItemCount();
            subjectAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View getSnackbarAnchor() {
        return recyclerView;
    }

    /**
     * Cancels the pending spinner and marks the data as loaded. The adapter is reattached only
     * when loadingTimeout had detached it. Swipe refresh is stopped because this is also the end
     * of a pull-to-refresh.
     */
    public void hideLoading() {
        handler.removeCallbacks( loadingTimeout );
        dataLoaded = true;
        loadingIcon.setVisibility(View.GONE);
        if( loadingShown == true) {
            loadingShown = false;
            if( subjectMode) {
                recyclerView.setAdapter(subjectAdapter);
            } else {
                recyclerView.setAdapter(articleAdapter);
            }
        }
        if( swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Wires the search sheet. A collapsed state with peek height 0 means the sheet is fully
     * hidden, so the search button comes back. An expanded state, or a collapsed state with a
     * visible peek bar, counts as expanded.
     */
    public void setupBottomSheet(){
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if( newState == BottomSheetBehavior.STATE_COLLAPSED && bottomSheetBehavior.getPeekHeight() ==0) {
                    bottomSheetExpanded = false;
                    mFAB.show();
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetExpanded = true;
                }
            }
        });

        // Each search button marks itself pressed, resets the input field, sets its hint and
        // keyboard type, records the SearchType and opens the soft keyboard on the field. The
        // push-count field accepts signed decimals.
        btnSearchPush.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnSearchPush.setPressed(true);
                btnSearchTitle.setPressed(false);
                btnSearchAuthor.setPressed(false);

                editSearchValue.setVisibility(View.VISIBLE);
                editSearchValue.requestFocus();
                btnSearch.setVisibility(View.VISIBLE);
                editSearchValue.setText("");
                editSearchValue.setHint("輸入推文數");
                editSearchValue.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL );
                searchType = SearchType.SEARCH_TYPE_PUSHCOUNT;
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editSearchValue, 0);
            }
        });
        btnSearchTitle.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnSearchPush.setPressed(false);
                btnSearchTitle.setPressed(true);
                btnSearchAuthor.setPressed(false);

                editSearchValue.setVisibility(View.VISIBLE);
                btnSearch.setVisibility(View.VISIBLE);
                editSearchValue.setHint("輸入標題");
                editSearchValue.setText("");
                editSearchValue.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
                editSearchValue.requestFocus();
                searchType = SearchType.SEARCH_TYPE_TITLE;
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editSearchValue, 0);
            }
        });
        btnSearchAuthor.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnSearchPush.setPressed(false);
                btnSearchTitle.setPressed(false);
                btnSearchAuthor.setPressed(true);

                editSearchValue.setVisibility(View.VISIBLE);
                btnSearch.setVisibility(View.VISIBLE);
                editSearchValue.setHint("輸入作者");
                editSearchValue.setText("");
                editSearchValue.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
                searchType = SearchType.SEARCH_TYPE_AUTHOR;
                editSearchValue.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editSearchValue, 0);
            }
        });
        btnSearch.setVisibility(View.GONE);
        editSearchValue.setVisibility(View.GONE);
        // Creates the criteria lazily on the first search. The analytics call comes after the item
        // is added, so logSearchAnalytics sees the new count and logs it as the first, second or
        // third criterion.
        btnSearch.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( searchCriteria == null) {
                    searchCriteria = new SearchCriteria();
                }
                String searchString = editSearchValue.getText().toString();
                switch( searchType) {
                    case SEARCH_TYPE_NONE:
                        break;
                    case SEARCH_TYPE_PUSHCOUNT:
                        searchCriteria.addSearch(SearchCriteria.SearchItem.PUSHCOUNT, searchString);
                        logSearchAnalytics(boardName, searchString, null, null);
                        break;
                    case SEARCH_TYPE_TITLE:
                        searchCriteria.addSearch(SearchCriteria.SearchItem.TITLE, searchString);
                        logSearchAnalytics(boardName, null, searchString, null);
                        break;
                    case SEARCH_TYPE_AUTHOR:
                        searchCriteria.addSearch(SearchCriteria.SearchItem.AUTHOR, searchString);
                        logSearchAnalytics(boardName, null, null, searchString);
                        break;
                }
                applySearch();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSearch();
            }
        });

        // Shared by the criteria text and the search icon. A collapsed sheet with a visible peek
        // bar expands, and an expanded sheet collapses to a 46 dp peek bar. A fully hidden sheet
        // (peek height 0) is left as it is.
        View.OnClickListener onClickSearchIcon = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if( bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED && bottomSheetBehavior.getPeekHeight() > 0) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                else
                    if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheetBehavior.setPeekHeight( AnsiTextUtils.dpToPx(46));
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
            }
        };
        // Each chip adds a push-count criterion with its fixed value.
        chipPush10.setOnClickListener( new ChipPushClickListener(10));
        chipPush30.setOnClickListener( new ChipPushClickListener(30));
        chipPush50.setOnClickListener( new ChipPushClickListener(50));
        chipPush100.setOnClickListener( new ChipPushClickListener(100));
        txtSearchCriteria.setOnClickListener( onClickSearchIcon);
        searchICon.setOnClickListener( onClickSearchIcon);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Marks the data as not loaded and restarts the 500 ms spinner delay. Removing the previous
     * callback first keeps overlapping fetches from leaving several timers posted.
     */
    public void scheduleLoadingIndicator() {
        dataLoaded = false;
        handler.removeCallbacks( loadingTimeout);
        handler.postDelayed( loadingTimeout, 500);
    }

    /**
     * Applies the criteria just added. The 46 dp peek bar and the same bottom margin on the list
     * keep the last row from sitting under the collapsed sheet. The mode switch and swipe refresh
     * are disabled while filtering, and the list is then refetched in the current mode.
     */
    void applySearch(){
        showSearchCriteria( txtSearchCriteria, searchCriteria);
        txtSearchCriteria.setVisibility(View.VISIBLE);
        editSearchValue.setText("");
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // keep the list above the collapsed search bar
        int height = 46;
        bottomSheetBehavior.setPeekHeight( AnsiTextUtils.dpToPx(height));

        CoordinatorLayout.LayoutParams params =  (CoordinatorLayout.LayoutParams) swipeRefresh.getLayoutParams();
        params.setMargins(0,0,0,AnsiTextUtils.dpToPx(height));

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        editSearchValue.setVisibility(View.GONE);
        btnSearch.setVisibility(View.GONE);
        btnSearch.requestLayout();
        mFAB.hide();
        if(modeSwitch!= null)
            modeSwitch.setEnabled(false);

        swipeRefresh.setEnabled(false);
        hideBoardSection();
        if( subjectMode==false) {
            fetchLatestArticles();
        } else {
            fetchBoardData();
        }
    }


    /**
     * Full load of the flat list, and it forces subjectMode off. All board groups are aborted and
     * the thread stats are cleared for the new list. With a search active, an enter-board command
     * is queued first only when an article is pending, followed by the search. Otherwise the board
     * is re-entered. The list command for numItems rows is queued last.
     */
    private void fetchArticles( int numItems ) {
        reachedEnd = false;
        subjectMode = false;
        Logger.logVerbose("BOARD", "startFetchIfNeeded");
        scheduleLoadingIndicator();

        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD);
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD_MINOR);
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD_GETCOVER);
        // reset the thread stats for the new list
        this.threadStats.clear();
        if (searchCriteria != null) {
            if( pendingItem != null) {
                PttCommand enterCommand = new EnterBoardCommand(boardName);
                CommandQueue.getInstance().enqueueInGroup(enterCommand, PttCommand.CommandGroup.BOARD);
            }

            final SearchArticlesCommand searchCommand = new SearchArticlesCommand(boardName, searchCriteria,true);
            searchCommand.setListener(new PttCommand.CommandListener() {
                @Override
                public void onCompleted(Object response) {
                    // When the search finishes the list is emptied, and the list command queued
                    // after it fills it with the matches.
                    articleAdapter.setArticles( new ArrayList<ArticleInfo>());
                    articleAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(PttCommand.ErrorCode errorCode, String errorMessage) {
                    // Same recovery as in subject mode: only the criterion that found nothing is
                    // removed, and an emptied criteria object becomes null.
                    Logger.logVerbose("BOARD", "no searched result");
                    hideLoading();
                    SearchCriteria.CriteriaItem criteriaItem = searchCommand.getCriteriaItem();
                    if( searchCriteria != null) {
                        searchCriteria.remove(criteriaItem);
                        if( searchCriteria.isEmpty()) {
                            searchCriteria = null;
                        }
                    }
                    updateSearchUi();
                    SpannableString short_message = new SpannableString("搜尋不到結果");
                    short_message.setSpan(new ForegroundColorSpan(Color.RED), 0, short_message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ToastUtil.show(getActivity(),short_message,Toast.LENGTH_SHORT);
                }
            });
            CommandQueue.getInstance().enqueueInGroup( searchCommand,
                    PttCommand.CommandGroup.BOARD);

        } else {
            // clear the list before the new one comes in
            articleAdapter.setArticles( new ArrayList<ArticleInfo>());
            articleAdapter.notifyDataSetChanged();
            final EnterBoardCommand enterCommand = new EnterBoardCommand(boardName);
            enterCommand.setListener(new PttCommand.CommandListener() {
                @Override
                public void onCompleted(Object response) {
                    if( Terminal.getInstance().getPttState() instanceof BoardArticlesListState) {
                        BoardArticlesListState state = (BoardArticlesListState)Terminal.getInstance().getPttState();
                        String boardDesc = state.getBoardTitle();
                        if( reverseMode) {
                            txtBoardDescReverse.setText(boardDesc);
                        } else {
                            txtBoardDesc.setText(boardDesc);
                        }
                    }
                }

                @Override
                public void onPartial(Object data) {
                    super.onPartial(data);
                    SpannableStringBuilder content  = (SpannableStringBuilder) data;
                    if( ! enterCommand.isAnnouncing()) {
                        showCoverBitmap(content);
                    }

                }
            });
            CommandQueue.getInstance().enqueueInGroup( enterCommand,
                    PttCommand.CommandGroup.BOARD);
        }
        GetArticlesListCommand command = new GetArticlesListCommand(boardName, numItems, true);
        command.setListener( new PttCommand.CommandListener() {
            @Override
            public void onError(PttCommand.ErrorCode errorCode, String errorMessage) {
                if( errorCode == PttCommand.ErrorCode.NO_ITEMS) {
                    hideLoading();
                    appBar.setLayoutParams( new CoordinatorLayout.LayoutParams( CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT));
                    recyclerView.setAdapter(new NoItemsAdapter());
                    mFAB.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCompleted(Object response) {

                final List<ArticleInfo> items;
                if( getActivity() == null) {
                    return;
                }
                if (response instanceof List) {
                    articleAdapter.getItemCount();
                    items = (List<ArticleInfo>)response;
                    Logger.logVerbose("BOARD","first fetch size="+items.size());
                    // Thread stats are recorded before the adapter gets the list, so openArticle
                    // has the counters as soon as a row can be tapped.
                    recordThreadStats( items);
                    articleAdapter.setArticles( items);
                    articleAdapter.notifyDataSetChanged();
                    if( reverseMode) {
                        recyclerView.scrollToPosition(items.size() - 1);
                    } else {
                        // During a search in normal mode the app bar is collapsed so more results
                        // fit on screen.
                        if( searchCriteria !=null) {
                            appBar.setExpanded(false);
                        }
                    }
                    updateSearchUi();
                    hideLoading();
                    // After a relaunch, the previously open article is looked up by author,
                    // content and title rather than by index, because indexes can shift. On a
                    // match the list scrolls to it at the saved offset and reopens it. Otherwise
                    // it scrolls to the last list element and a toast says the list was reloaded.
                    if( relaunchItem != null) {

                        Logger.logVerbose("RELOAD", "fetch completed with reluanchitem");
                        for(int i = 0; i < items.size(); i++) {
                            ArticleInfo item = items.get(i);
                            if (item.author.equals(relaunchItem.author) && item.content.equals(relaunchItem.content) && item.title.equals(relaunchItem.title)) {
                                Logger.logVerbose("RELOAD", "relaunch found id=" + item.index + " title= " + item.content + " author =" + item.author);
                                scrollToArticle(i, relaunchOffset);
                                relaunchOffset = 0;
                                openArticle(item);
                                relaunchItem = null;
                                return;
                            }
                        }
                        relaunchItem = null;
                        Logger.logVerbose("RELOAD", "not found relaunch item");
                        // scrollToArticle converts the index, so in reverse mode the last list
                        // element is adapter position 0.
                        scrollToArticle(items.size() -1,0);
                        ToastUtil.show(getActivity(), "列表文章ID變動, 已重新讀取列表", Toast.LENGTH_SHORT);
                    }
                }

                if (!coverShown) {
                    fetchCover();
                }
            }
        });
        CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.BOARD);
        CommandQueue.getInstance().process();
    }

    /**
     * Pages in older entries. The loadingMore and reachedEnd flags stop duplicate requests from
     * repeated binds. Minor per-row queries are aborted so paging runs first. The board or the
     * search is re-entered so the terminal is back in the list before paging. In article mode the
     * page size is the fixed 100; numItems feeds only the subject command.
     */
    public void loadMoreArticles(int numItems) {
        if(loadingMore == false && reachedEnd==false) {
            Logger.logVerbose("BOARD", "getMoreArticles");
            loadingMore = true;
            CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD_MINOR);

            if( searchCriteria == null) {
                EnterBoardCommand enterCommand = new EnterBoardCommand( boardName);
                CommandQueue.getInstance().enqueueInGroup(enterCommand, PttCommand.CommandGroup.BOARD);
            } else {
                SearchArticlesCommand searchCommand = new SearchArticlesCommand(boardName, searchCriteria,true);
                CommandQueue.getInstance().enqueueInGroup( searchCommand,
                        PttCommand.CommandGroup.BOARD);
            }
            if( subjectMode == false) {
                final GetMoreArticlesCommand moreCommand = new GetMoreArticlesCommand(boardName, 100);
                moreCommand.setListener( new PttCommand.CommandListener() {

                    @Override
                    public void onAborted(String errorMessage){
                        loadingMore = false;
                    }
                    @Override
                    public void onCompleted(Object response) {
                        int oldCount = articleAdapter.getItemCount();

                        // A result shorter than the current list is ignored, so a failed or
                        // partial page cannot shrink the list.
                        if( moreCommand.getArticles().size() < oldCount) {
                            loadingMore = false;
                            return;
                        }

                        articleAdapter.setArticles( moreCommand.getArticles());
                        recordThreadStats( moreCommand.getArticles());

                        // The command returns the whole list, so only the difference is reported
                        // as inserted. Going from 20 to 120 articles reports 100 rows at position
                        // 0 in reverse mode, because older rows appear at the top, and at position
                        // 20 otherwise.
                        int newCount = articleAdapter.getItemCount();
                        if( reverseMode)
                            articleAdapter.notifyItemRangeInserted(0, newCount - oldCount);
                        else
                            articleAdapter.notifyItemRangeInserted(oldCount, newCount - oldCount);

                        loadingMore = false;
                        reachedEnd = moreCommand.isReachedEnd();
                        Logger.logVerbose("BOARD", "[ACTIVITY] getMore total size= " + moreCommand.getArticles().size());
                    }
                });
                CommandQueue.getInstance().enqueueInGroup(moreCommand, PttCommand.CommandGroup.BOARD);
            } else {
                // Receives the current subjects, the title map and lastArticleCount, so new pages
                // merge into existing subjects rather than duplicating them.
                final PageCountCommand subjectCommand = new  PageCountCommand( boardName, numItems, subjectAdapter.getSubjects(), subjectMap, lastArticleCount );
                Logger.logVerbose("SUB","getMoreSubject current itme count="+ subjectAdapter.getSubjects().size() +" lastArticleCount_inSubjectmode="+lastArticleCount);
                subjectCommand.setListener(new PttCommand.CommandListener() {
                    @Override
                    public void onAborted(String errorMessage) {
                        loadingMore = false;
                    }

                    @Override
                    public void onCompleted(Object response) {
                        int oldCount = subjectAdapter.getItemCount();
                        List<SubjectItem> items = (List<SubjectItem>)response;
                        Logger.logVerbose("SUB", "[SUB] getMoreSubjectCommand onComplete : article size= " + items.size());
                        subjectAdapter.setSubjects(items);
                        int newCount = items.size();
                        if( reverseMode)
                            subjectAdapter.notifyItemRangeInserted(0, newCount - oldCount);
                        else
                            subjectAdapter.notifyItemRangeInserted(oldCount, newCount - oldCount);

                        subjectMap = subjectCommand.getSubjectsByTitle();
                        lastArticleCount = subjectCommand.getNextIndex();
                        Logger.logVerbose("SUB", "lastArticleCount_inSubjectmode="+lastArticleCount);
                        loadingMore = false;
                        Logger.logVerbose("CMD", "[ACTIVITY] onComplete toGetMoreArticles addSearch to false");
                    }
                });
                CommandQueue.getInstance().enqueueInGroup(subjectCommand, PttCommand.CommandGroup.BOARD);
            }
            CommandQueue.getInstance().process();
        } else {
            Logger.logVerbose("BOARD", "no need for getMoreArticles, alreadyReachEnd="+reachedEnd);
        }
    }

    /**
     * Saves the layout manager's scroll state under a key that onViewStateRestored reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("BUNDLE_RECYCLER_LAYOUT", recyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if( savedInstanceState != null) {
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable("BUNDLE_RECYCLER_LAYOUT");
            recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Inflates and binds the layout. The cast means the host activity must be a
     * SwipeFinishActivity for the drawer to attach. Pull-to-refresh reloads the current mode,
     * tapping either cover opens the full-size view, and both the play button and the action bar
     * toggle cover playback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_board_view, container, false);
        ButterKnife.bind( this, view);

        // Set up the recycler view
        recyclerView = (RecyclerView) view.findViewById(R.id.listView);
        LinearLayoutManager linearLayoutManager = new CatchExceptionLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        boardCover = (ImageView) view.findViewById(R.id.board_cover);
        boardCoverReverse = (ImageView) view.findViewById(R.id.boardCoverInReverse);
        coverFullSession = (ViewGroup) view.findViewById(R.id.cover_full_session);
        coverFullImage = (ImageView) view.findViewById(R.id.board_coverFull);
        playButton = (ImageView) view.findViewById(R.id.imgPlay);
        playLabel = (TextView) view.findViewById(R.id.txtBtnDesc);
        actionBarView = (View) view.findViewById(R.id.BoardActionBar);
        headerBgReverse = (View) view.findViewById(R.id.headerBgForReverse);
        appBar = (AppBarLayout) view.findViewById(R.id.appbarLayhout);
        drawerLayout = (DrawerLayout)view.findViewById(R.id.drawerLayout);
        ((SwipeFinishActivity)getActivity()).attachDrawer( drawerLayout);

        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        this.swipeRefresh.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshBoard();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.accentColor, R.color.mainBGColor);

        boardCover.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                showCoverFull();
            }
        });

        boardCoverReverse.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                showCoverFull();
            }
        });

        playButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                toggleCoverPlayback();
            }
        });
        actionBarView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                toggleCoverPlayback();
            }
        });
        return view;
    }

    /**
     * Picks the analytics event by how many criteria exist after the new one was added. Counts
     * other than 1, 2 or 3 log nothing.
     */
    void logSearchAnalytics( String boardName, String push, String title, String author) {
        if( searchCriteria != null) {
            if( searchCriteria.getItems().size() ==0) {
                // do nothing
            } else if( searchCriteria.getItems().size() ==1) {
                FirebaseEvents.logDoSearchArticles(boardName, push, title, author);
            } else if( searchCriteria.getItems().size() ==2) {
                FirebaseEvents.logDoSearchArticles2nd(boardName, push, title, author);
            } else if( searchCriteria.getItems().size() ==3) {
                FirebaseEvents.logDoSearchArticles3rd(boardName, push, title, author);
            }
        }
    }

    /**
     * Builds one label and value pair per criterion, with the value coloured by criterion type and
     * a space after each. A criterion of any other type gets no label and the default colour. Null
     * or empty criteria show the placeholder text instead.
     */
    private void showSearchCriteria(TextView textView, SearchCriteria criteria) {
        SpannableStringBuilder builder = new SpannableStringBuilder("");
        if( criteria != null && criteria.getItems().size() != 0) {
            for (SearchCriteria.CriteriaItem item : criteria.getItems()) {
                int color = Color.parseColor("#EF6408");
                String label;
                switch (item.searchItem) {
                    case PUSHCOUNT:
                        color = Color.parseColor("#EF6408");
                        label = "推文數=";
                        break;
                    case TITLE:
                        color = Color.parseColor("#0000DE");
                        label = "標題=";
                        break;
                    case AUTHOR:
                        color = Color.parseColor("#EF5563");
                        label = "作者= ";
                        break;
                    default:
                        label = "";
                        break;
                }
                SpannableString value = new SpannableString(item.value);
                value.setSpan(new ForegroundColorSpan(color), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(label);
                builder.append(value);
                builder.append(" ");
            }
            textView.setText(builder);
            return;
        }
        builder.append("無");
        textView.setText(builder);
    }

    /**
     * Sets up from preferences and the launching intent: cover on or off, list direction, the
     * board name from the "board" extra, and whether the screen came from the terminal. Reverse
     * mode uses a transparent app bar, shows only the reverse section and turns off
     * pull-to-refresh for the fragment's lifetime. The switch-to-terminal icon is hidden when
     * coming from the terminal.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logVerbose("ACTIVITY","BoardViewActivityFragment onActivityCreated savedInstanceState="+savedInstanceState);

        coverEnabled = AppPreferences.getInstance().isShowBoardAnnouncement();
        reverseMode  = AppPreferences.getInstance().isReverseArticleList();
        boardName = getActivity().getIntent().getStringExtra("board");
        Logger.logVerbose("BOARD","enter Board:"+boardName);
        fromTerminal = getActivity().getIntent().getBooleanExtra("fromTerminal", false);
        bottomSheetExpanded = false;
        loadingIcon = (ProgressBar) getActivity().findViewById(R.id.loading_icon);
        loadingIcon.setVisibility(View.GONE);
        rootLayout = (CoordinatorLayout) getActivity().findViewById(R.id.rootLayout);

        final CollapsingToolbarLayout col = (CollapsingToolbarLayout) getActivity().findViewById(R.id.collapsingToolbarLayout);
        if( reverseMode) {
            appBar.setBackgroundColor(Color.parseColor("#00000000"));
            appBar.setLayoutParams( new CoordinatorLayout.LayoutParams( CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT));
            reverseBoardSection.setVisibility(View.VISIBLE);
            boardSection.setVisibility(View.GONE);
            swipeRefresh.setEnabled(false);
            txtBoardDescReverse.setVisibility(View.VISIBLE);
            if( !fromTerminal) {
                imgNativeModeReverse.setVisibility(View.VISIBLE);
            }
        } else {
            headerBgReverse.setVisibility(View.GONE);
            boardCoverReverse.setVisibility(View.GONE);
            reverseBoardSection.setVisibility(View.GONE);
            boardSection.setVisibility(View.VISIBLE);
            txtBoardDesc.setVisibility(View.VISIBLE);
            if( !fromTerminal) {
                imgNativeMode.setVisibility(View.VISIBLE);
            }
        }
        AnsiTextUtils.loadTypeface(getActivity());
        topLabel = reverseMode?"置底":"置頂";
        setHasOptionsMenu(true);

        // Any touch on the list closes the full-size cover. Returning false lets the list still
        // receive the touch and scroll.
        recyclerView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if( coverFullSession.getVisibility() == View.VISIBLE) {
                    coverFullSession.setVisibility(View.GONE);
                    if( !reverseMode)
                         boardSection.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        coverFullSession.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                coverFullSession.setVisibility(View.GONE);
                if(reverseMode)
                    reverseBoardSection.setVisibility(View.VISIBLE);
                else
                    boardSection.setVisibility(View.VISIBLE);
            }
        });
        // abortSent makes the cover abort happen only once per listener. The cover group is
        // aborted once the header has scrolled well away: first visible position above 15 in
        // normal mode, or more than 30 rows above the bottom in reverse mode.
        recyclerView.addOnScrollListener( new RecyclerView.OnScrollListener() {
            boolean wasAtTop, wasAtBottom;
            boolean abortSent = false;

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                super.onScrollStateChanged( view, scrollState);
                if( scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    userScrolled = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                if( reverseMode) {
                    if( layoutManager.findFirstVisibleItemPosition() < getItemCount() - 30 && abortSent==false) {
                        Logger.logVerbose("BOARD", "scroll top visible pos=(size-30), abort GET_COVER");
                        abortSent = true;
                        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD_GETCOVER);
                    }
                } else {
                    if (layoutManager.findFirstVisibleItemPosition() > 15 && !abortSent) {
                        Logger.logVerbose("BOARD", "scroll top visible pos=10, abort GET_COVER");
                        abortSent = true;
                        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD_GETCOVER);
                    }
                }
                // Reverse mode fades the board section out when the last row is not visible and
                // back in when it is. For example, with 100 rows and 10 visible, a first visible
                // position of 85 gives 95 < 100 and fades out, while 90 gives 100 and fades in.
                // wasAtTop and wasAtBottom run each animation once per transition.
                if( reverseMode) {
                    if( boardSectionShown==false) {
                        reverseBoardSection.setVisibility(View.GONE);
                        return;
                    }
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    if ((visibleItemCount + firstVisibleItem <totalItemCount))
                    {
                        if(wasAtTop == false) {
                            appBar.setBackgroundColor(Color.parseColor("#00000000"));
                            wasAtTop = true;
                            reverseBoardSection.setAlpha(1.0f);
                            reverseBoardSection.animate().alpha(0f).setDuration(400).setListener( new Animator.AnimatorListener(){
                                @Override
                                public void onAnimationStart(Animator animation) {             }
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    reverseBoardSection.setVisibility(View.GONE);
                                }
                                @Override
                                public void onAnimationCancel(Animator animation) {             }
                                @Override
                                public void onAnimationRepeat(Animator animation
                                )
                                {                  }
                            });
                        }
                        wasAtBottom = false;
                    } else {
                        if( wasAtBottom == false) {
                            reverseBoardSection.setVisibility(View.VISIBLE);
                            wasAtBottom = true;
                            reverseBoardSection.animate().alpha(1f).setDuration(400).setListener( null);
                        }
                        wasAtTop = false;
                        appBar.setBackgroundColor(Color.parseColor("#00000000"));
                    }
                }
            }
        });

        // Both adapters exist from the start so a mode switch only swaps adapters. The static
        // subjectMode may still hold the previous instance's value here, and onResume replaces it
        // on the first load.
        articleAdapter = new ArticleAdapter(new ArrayList<ArticleInfo>());
        subjectAdapter = new SubjectAdapter(new ArrayList<SubjectItem>());
        if( subjectMode==false) {
            recyclerView.setAdapter(articleAdapter);
        }
        else {
            recyclerView.setAdapter(subjectAdapter);
        }
        FirebaseEvents.logEnterBoard( boardName);
        registerForContextMenu(this.recyclerView);

        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The toolbar shows the cached display name. The board name is added as a subtitle only
        // when that display name does not start with it.
        String boardTitle = BoardCoverCache.getBoardName(boardName);
        toolbar.setTitle( boardTitle);
        if( boardTitle.startsWith(boardName) == false)
            toolbar.setSubtitle(boardName);

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        setupBottomSheet();

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        bottomSheetBehavior.setState( BottomSheetBehavior.STATE_COLLAPSED);

        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.navigation);
        NavDrawerHelper.setup( getActivity(), drawerLayout, navigationView);
        mFAB.setOnClickListener(fabClickListener);

        // Only logs: if the spinner is still visible 6 seconds after entering, the slow entry is
        // recorded.
        handler.postDelayed(new Runnable() {
            public void run() {
                if( loadingIcon.getVisibility() == View.VISIBLE) {
                    FirebaseEvents.logEnterBoardTimeout(boardName);
                }
            }
        }, 6000);

        ( (BoardViewActivity)getActivity()).setBackPressHandler(new BoardViewActivity.BackPressHandler() {
            @Override
            public boolean handleBackPress() {
                if(bottomSheetBehavior!= null && bottomSheetBehavior.getState() !=BottomSheetBehavior.STATE_COLLAPSED) {
                    resetSearch();
                    return true;
                }
                if( searchCriteria != null) {
                    resetSearch();
                    return true;
                }
                return false;
            }
        });

        imgNativeMode.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TerminalModeActivity.class);
                startActivity(intent);
            }
        });

        imgNativeModeReverse.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TerminalModeActivity.class);
                startActivity(intent);
            }
        });
        // With the cover preference off, the header is collapsed immediately, since fetchCover
        // will return without drawing anything.
        if(!coverEnabled)
            collapseCoverArea();
    }

    @Override
    public void onOptionsMenuClosed( Menu menu) {
        super.onOptionsMenuClosed( menu);
    }

    /**
     * Groups the loaded articles by content, since rows sharing content belong to one thread. A
     * row without the reply arrow shows the thread's first article is in the list. For example,
     * three rows with the same content, one without the arrow and two with isRead set, give
     * hasFirstArticle true, articleCount 3 and unreadCount 2. Nothing is recorded while searching.
     */
    private void recordThreadStats(List<ArticleInfo> items) {
        // disabled in search mode
        if( searchCriteria != null)
            return;
        for (ArticleInfo item : items) {
            ThreadStats stats = this.threadStats.get(item.content);
            if (stats == null) {
                stats = new ThreadStats();
                this.threadStats.put(item.content, stats);
            }
            if (item.hasArrow == false) {
                stats.hasFirstArticle = true;
            }
            stats.articleCount++;
            stats.unreadCount += item.isRead ? 1 : 0;
        }
    }
    /**
     * Counters for one thread, filled by recordThreadStats and passed to the article screen by
     * openArticle.
     */
    static class ThreadStats {
        boolean hasFirstArticle;
        int articleCount;
        int unreadCount;
    }

    /**
     * Draws cover text into a bitmap. The text goes into an off-screen TextView, which is measured
     * at its natural size, laid out and read back through its drawing cache. The bitmap is shown
     * in the cover for the current layout and in the full-size view if that is open. The first
     * bitmap is also saved through BoardCoverCache on the terminal's background handler, once per
     * fragment.
     */
    private void showCoverBitmap( SpannableStringBuilder data){
        if ( getActivity() == null) {
            return;
        }
        if( coverEnabled==false) {
            return;
        }

        coverContent = data;
        Logger.logVerbose("BOARD", "appBarLayout.getMeasuredWidth()=" + appBar.getMeasuredWidth()+"px  "+AnsiTextUtils.pxToDp( appBar.getMeasuredWidth())+"dp");
        if( reverseMode) {
            fitCoverToWidth(boardCoverReverse );
        } else {
            fitCoverToWidth(appBar);
        }
        final TextView tv = new TextView(getActivity());
        AnsiTextUtils.applyArticleStyle(tv,false);
        tv.setText(data);
        // UNSPECIFIED on both axes lets the text take its natural width and height instead of
        // wrapping to the screen, so the bitmap keeps the cover's layout before FIT_CENTER scales
        // it.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(widthMeasureSpec, heightMeasureSpec);
        Logger.logVerbose("ANSI", "boardcover  tv.getMeasuredWidth= "+tv.getMeasuredWidth() + " tv.getMeasuredHeight=" + tv.getMeasuredHeight());
        tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
        tv.buildDrawingCache();
        Bitmap coverBitmap = tv.getDrawingCache();
        ImageView target = boardCover ;
        if( reverseMode) {
            target = boardCoverReverse;
        }
        target.setScaleType(ImageView.ScaleType.FIT_CENTER);
        target.setImageBitmap(coverBitmap);
        target.setBackgroundColor( Color.BLACK);
        if( coverFullSession.getVisibility() == View.VISIBLE) {
            coverFullImage.setImageBitmap(coverBitmap);
        }
        if( reverseMode) {
            imgNativeModeReverse.setVisibility(View.VISIBLE);
            txtBoardDescReverse.setVisibility(View.VISIBLE);
        } else {
            imgNativeMode.setVisibility(View.VISIBLE);
            txtBoardDesc.setVisibility(View.VISIBLE);
        }
        // if starting from bbs mode, then don't show
        if( fromTerminal) {
            imgNativeMode.setVisibility(View.GONE);
            imgNativeModeReverse.setVisibility(View.GONE);
        }
        coverShown = true;
        // cache the cover
        if (coverCached == false) {
            coverCached = true;
            Terminal.getInstance().getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    BoardCoverCache.saveCover(boardName, coverBitmap);
                }
            });
        }
    }
    /**
     * A missing holder, or one that no longer maps to a row, consumes the selection without
     * acting. Rows with empty content return false. Item 0 opens the thread, 3 lists the same
     * author's articles, 1 lists articles with the same title (oldest first) and 2 opens the
     * author's profile. Only the list entries clear contextHolder.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if( contextHolder == null) {
            return true;
        }
        if( contextHolder.getAdapterPosition() ==-1) {
            return true;
        }
        if (item.getItemId() == 0) {
            ArticleInfo articleInfo =  articleAdapter.getArticleAt(contextHolder.getAdapterPosition());
            if( articleInfo.isEmptyContent()) {
                return false;
            }
            Intent intent = new Intent(getActivity(), ThreadFlowActivity.class);
            intent.putExtra("boardName", boardName);
            intent.putExtra("threadTitle", articleInfo.content);
            startActivity(intent);
            contextHolder = null;
            return true;
        }
        else if (item.getItemId() == 3) {
            ArticleInfo articleInfo =  articleAdapter.getArticleAt(contextHolder.getAdapterPosition());
            if( articleInfo.isEmptyContent()) {
                return false;
            }
            Intent intent = new Intent(getActivity(), BoardFilteredViewActivity.class);
            intent.putExtra("board", boardName);
            intent.putExtra("author", articleInfo.author);
            startActivity(intent);
            contextHolder = null;
            return true;
        }
        else if (item.getItemId() == 1) {
            ArticleInfo articleInfo =  articleAdapter.getArticleAt(contextHolder.getAdapterPosition());
            if( articleInfo.isEmptyContent()) {
                return false;
            }
            Intent intent = new Intent(getActivity(), BoardFilteredViewActivity.class);
            intent.putExtra("board", boardName);
            intent.putExtra("title", articleInfo.content);
            intent.putExtra("latestFirst",false);
            startActivity(intent);
            contextHolder = null;
            return true;
        }
        else if( item.getItemId() == 2) {
            ArticleInfo articleInfo =  articleAdapter.getArticleAt(contextHolder.getAdapterPosition());
            if( articleInfo.isEmptyContent()) {
                return false;
            }
            Intent intent = new Intent(getActivity(), UserInfoActivity.class);
            intent.putExtra("userId", articleInfo.author);
            startActivity(intent);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu( Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks the list stale so the next onResume does a full reload instead of the light re-entry.
     */
    @Subscribe
    public void onEvent(ArticleRef event){
        Logger.logVerbose("BOARD", "onEvent ArticleRepliedEvent  articleID="+event.article);
        dataLoaded = false;
    }

    /**
     * Applies only when the event's board matches and its criteria equal the current ones, or both
     * are null. The push value is in the event's title field and the article title in its board
     * field. Subject mode raises the subject's maximum push count. Flat mode updates the first row
     * with the same index whose content the event title contains, and onResume's notify redraws
     * it.
     */
    @Subscribe
    public void onEvent(final ArticleTarget event){
        Logger.logVerbose("BOARD", "onEvent articlePushStatusChangeEvent="+event.article+" :  new Push status="+event.title +" title=" +event.board);

        SearchCriteria criteria = event.article.getSearchCriteria();
        if( boardName.equalsIgnoreCase(event.article.getBoardName()) &&
                ((criteria !=null && criteria.equals(searchCriteria)) || (criteria == null && searchCriteria==null))) {
            if( subjectMode) {
                SubjectItem item = subjectMap.get(event.board);
                if (item != null) {
                    String push = event.title;
                    int pushCount = AnsiTextUtils.parseScore(push);
                    if( pushCount > item.maxPushCount) {
                        item.maxPushCount = pushCount;
                    }
                }
            } else {
                for( ArticleInfo info: articleAdapter.getArticles()) {
                    if( info.index == event.article.getArticleNumber() && event.board.contains( info.content)) {

                        info.pushCount = event.title;
                        break;
                    }

                }
            }
        }
    }

    // The article-deleted event (posted by ArticleViewActivity): host = board, code = article
    // number, message = title.
    @Subscribe
    public void onEvent(ConnectionInfo event){
        Logger.logVerbose("BOARD", "onEvent ArticleDeleteEvent="+event.getMessage()+" "+event.getHost());
        if( event.getHost().equalsIgnoreCase(boardName) == false) {
            return;
        }
        if( searchCriteria != null || subjectMode) {
            return;
        }

        // On the PTT2 host the list is marked stale and reloads on the next resume. Elsewhere
        // the deleted row is marked in place.
        if( PTTApplication.getInstance().isPtt2Host()) {
            dataLoaded=false;
        } else {
            Iterator<ArticleInfo> iter = articleAdapter.getArticles().iterator();
            while( iter.hasNext()) {
                ArticleInfo info = iter.next();
                if( info.isDeleted() == false && info.index == event.getCode()) {
                    info.markDeleted();
                    articleAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * In portrait the board section is shown and the target's height is set to 0.6111111 of the
     * screen width; a 1080 px wide screen gives 659 px after truncation. In landscape the board
     * section is hidden instead.
     */
    private void fitCoverToWidth(View target) {
        // adjust size of cover iamge
        ViewGroup.LayoutParams imgParam  = target.getLayoutParams();
        Configuration orientation = getResources().getConfiguration();

        // adjust image seize according to the display orientation
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if( orientation.orientation == Configuration.ORIENTATION_PORTRAIT) {
            boardSection.setVisibility( View.VISIBLE);

            // force the image width to fit the current screen
            imgParam.height = (int)((float)displayMetrics.widthPixels *0.6111111f);  // image in landscape mode have width 720 and height 440

            target.setLayoutParams(imgParam);
        } else {
            hideBoardSection();
        }
    }

    /**
     * Takes an index in list order and converts it to an adapter position in reverse mode: with 50
     * articles, index 49 becomes position 0. Out-of-range indexes and subject mode do nothing.
     */
    private void scrollToArticle( int index, int offset) {
        if( subjectMode) {
            return;
        }
        if( index < 0 || index>= articleAdapter.getItemCount()) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if( reverseMode) {
            layoutManager.scrollToPositionWithOffset(articleAdapter.getItemCount() - index - 1, offset);
        } else {
            layoutManager.scrollToPositionWithOffset(index, offset);
        }
    }

    /**
     * Rows with empty content and deleted rows do not open. The reply arrow becomes a title
     * prefix, and thread counters are added only outside a search and only when the thread's first
     * article was seen. The push and read flags are cleared before leaving, so the row redraws as
     * read on return. Pinned articles go through openTopFixedArticle. Others are kept in
     * pendingItem and opened for a result so a reload result can relaunch them.
     */
    private void openArticle(ArticleInfo item){
        if (item.isEmptyContent()) {
            return;
        }
        if (item.isDeleted()) {
            return;
        }
        relaunchItem = null;
        selectedTitle = item.content;
        Intent intent = new Intent(getActivity(), ArticleViewActivity.class);
        intent.putExtra("board", boardName);
        intent.putExtra("searchCriteria", searchCriteria);
        intent.putExtra("articleID", item.index);
        intent.putExtra("title", (item.hasArrow ? "Re: " : "") + item.content);
        intent.putExtra("isForwarded", (boolean) item.isForwarded);
        intent.putExtra("author", item.author);
        intent.putExtra("hasNewPush", (boolean) item.hasPush);
        intent.putExtra("hasRead", !item.isRead);
        intent.putExtra("fromTerminal", fromTerminal);
        intent.putExtra("date", item.title);
        if( searchCriteria !=null) {
            intent.putExtra("matchingRequirement", true);
        }
        if( searchCriteria==null) {
            // check if we can get the first article in this thread, if yes,  put the info into this intent
            ThreadStats stats = this.threadStats.get(item.content);
            if (stats != null && stats.hasFirstArticle == true) {
                int articleCount = stats.articleCount;
                int unreadCount = stats.unreadCount;
                intent.putExtra("threadArticleCount", articleCount);
                intent.putExtra("threadUnreadCount", unreadCount);
                Logger.logVerbose("threadnav", "found first article ");
            } else {
                Logger.logVerbose("threadnav", "not found first article ");
            }
        }
        if( item.hasPush) {
            item.previousHasNewPush = true;
        }
        item.hasPush = false;
        item.isRead = false;
        if(item.isPinned ) {
            openTopFixedArticle(intent, item.index);
        } else {
            pendingItem = item;
            startActivityForResult(intent, REQUEST_CODE_OPEN_ARTICLE);
        }
    }

    /**
     * Re-enters the board and fetches its list to turn a pinned row's ID into the ID the article
     * screen opens. The result is maxID + (-minID) + itemID + 1; with a maximum of 500, a minimum
     * of -3 and itemID -2 that is 500 + 3 - 2 + 1 = 502. The activity is started without a result
     * request.
     */
    private void openTopFixedArticle( Intent intent, int itemID) {

        EnterBoardCommand enterCommand = new EnterBoardCommand(boardName);
        CommandQueue.getInstance().enqueueInGroup( enterCommand,
                PttCommand.CommandGroup.BOARD);

        PttCommand topFixed = new GetArticlesListCommand(boardName, true);
        topFixed.setListener( new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object response) {
                if( getActivity() == null) {
                    return;
                }
                if (response instanceof List) {
                    List<ArticleInfo> items = (List<ArticleInfo>)response;
                    Logger.logVerbose("BOARD","viewTopFixedArticle fetch size="+items.size());
                    int maxID = 0;
                    int minID = 0;
                    for (int i= 0 ; i< items.size(); i++) {
                        ArticleInfo item = items.get(i);
                        if( item.index > maxID) {
                            maxID = item.index;
                        }
                        if( item.index < minID) {
                            minID = item.index;
                        }
                    }
                    int topFixedITemCount = -minID;
                    int realItemID = maxID + topFixedITemCount + itemID +1;
                    Logger.logVerbose("BOARD", "viewTopFixedArticle maxID="+maxID+ " topFixedITemCount="+topFixedITemCount);
                    Logger.logVerbose("BOARD", "viewTopFixedArticle  ID="+itemID+ " converted to realID: "+realItemID);
                    intent.putExtra("articleID", realItemID);
                    startActivity(intent);
                }
            }

            @Override
            public void onError(PttCommand.ErrorCode errorCode, String errorMessage) {
            }

        });
        CommandQueue.getInstance().enqueueInGroup(topFixed, PttCommand.CommandGroup.BOARD);
        CommandQueue.getInstance().process();
    }

    /**
     * Pinned subjects go through the same ID conversion as pinned articles. A subject with exactly
     * one article and no uncertain count opens that article directly and is marked read first.
     * Every other subject opens the thread screen with its first author, date and unread position.
     */
    private void openSubject(SubjectItem item) {
        if(  item.isTopFixed) {
            Intent intent = new Intent(getActivity(), ArticleViewActivity.class);
            intent.putExtra("board", boardName);
            intent.putExtra("searchCriteria", searchCriteria);
            intent.putExtra("articleID", item.topFixedItemID);
            intent.putExtra("title", item.subject);
            intent.putExtra("author", item.latestAuthor);
            if( item.isTopFixed) {
                openTopFixedArticle(intent, item.topFixedItemID);
            } else {
            startActivity(intent);
            }
        } else {
            FirebaseEvents.logViewThreadCount(boardName, item.articleCount);
            if( item.articleCount ==1 && item.isUncertain == false) {   // no plus sign.
                Intent intent = new Intent(getActivity(), ArticleViewActivity.class);
                intent.putExtra("board", boardName);
                intent.putExtra("articleID", item.firstArticleID);
                intent.putExtra("title", item.subject);
                intent.putExtra("searchCriteria",searchCriteria );
                intent.putExtra("author", item.firstAuthor);
                intent.putExtra("hasNewPush", item.hasNewPushItemCount > 0);

                item.isAllRead = true;
                if( item.hasNewPushItemCount>0) {
                    item.previousHasNewPush = true;
                }
                item.hasNewPushItemCount = 0;
                startActivityForResult(intent,REQUEST_CODE_OPEN_ARTICLE );
            } else {
                Logger.logVerbose("SUB","title ="+  item.subject+ " articleCountQueried="+item.articleCountQueried+ " firstAuthor="+item.firstAuthor );
                Intent intent = new Intent( getActivity(), ThreadFlowActivity.class);

                intent.putExtra("boardName", boardName);
                intent.putExtra("threadTitle", item.subject);
                intent.putExtra("firstAuthor", item.firstAuthor);
                intent.putExtra("firstDate", item.firstDate);
                intent.putExtra("unReadArticleNumberInThread", item.unReadArticleNumberInThread);
                intent.putExtra("unReadArticleID", item.unReadArticleID);
                startActivityForResult(intent, REQUEST_CODE_VIEW_THREAD);
            }
        }
    }


    /**
     * A successful post marks the list stale. An article closed with a cancel result and data
     * marks the matching row deleted. A reload result sets reloadOnResume so onResume relaunches
     * the article. Thread results are consumed here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if( requestCode == REQUEST_CODE_NEW_ARTICLE) {
            if( resultCode == Activity.RESULT_OK) {
                dataLoaded = false;
            }
            return;
        }

        else
        if( requestCode == REQUEST_CODE_OPEN_ARTICLE) {
            if( resultCode == Activity.RESULT_CANCELED) {
                Logger.logVerbose("BOARD","onActivityReqult: article is deleted");
                if( data == null) {
                    return;
                }
                int articleID = data.getIntExtra("articleID", 0);

                for (ArticleInfo item : articleAdapter.getArticles()) {
                    if( item.isDeleted() ==false) {
                        if (item.index == articleID) {
                            Logger.logVerbose("BOARD", "onActivityReqult mark as deleted: articleid= " + articleID);
                            item.markDeleted();
                            articleAdapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
            } else if( resultCode == RESULT_RELOAD_LIST) {
                      reloadOnResume=true;
            }
        }

        else if( requestCode == REQUEST_CODE_VIEW_THREAD) {
            Logger.logVerbose("SUB", "onActivityResult VIEW_THREAD_REQUEST");
            return;
        }

        super.onActivityResult( requestCode, resultCode, data);
    }

    /**
     * Chip handler that adds a push-count criterion with the chip's fixed value, then applies the
     * search exactly as the search button does.
     */
    class ChipPushClickListener implements View.OnClickListener{
        int pushCount;
        public ChipPushClickListener(int pushCount) {
            this.pushCount = pushCount;
        }

        @Override
        public void onClick(View v) {
            if( searchCriteria == null) {
                searchCriteria = new SearchCriteria();
            }
            searchCriteria.addSearch(SearchCriteria.SearchItem.PUSHCOUNT, String.valueOf(this.pushCount));
            logSearchAnalytics(boardName, String.valueOf(this.pushCount), null,null);
            applySearch();
        }
    }


    /**
     * Writes the static mode, swaps in an emptied adapter and starts the matching full load.
     * runUpdate is true from the mode switch, which persists the choice, and false from onResume's
     * first load, which only applies the stored preference.
     */
    private void setSubjectMode(boolean subjectMode, boolean runUpdate) {
        BoardViewActivityFragment.subjectMode = subjectMode;
        FirebaseEvents.logSubjectModeUser(subjectMode);
        if( subjectMode) {
            subjectAdapter.setSubjects(new ArrayList<SubjectItem>());
            recyclerView.setAdapter(subjectAdapter);
            if(  runUpdate) {
                com.velvelor.breezeptt.storage.AppPreferences.getInstance().setUseSubjectMode(true);
            }
            mFAB.setVisibility(View.VISIBLE);
            fetchBoardData();
        } else {
            articleAdapter.setArticles( new ArrayList<ArticleInfo>());
            recyclerView.setAdapter(articleAdapter);
            if(  runUpdate) {
                com.velvelor.breezeptt.storage.AppPreferences.getInstance().setUseSubjectMode(false);
            }
            mFAB.setVisibility(View.VISIBLE);
            fetchLatestArticles();
        }
    }

    /**
     * Reloads the flat list and reopens the given article. The fetch size is the current row count
     * plus 20, capped at 1000, so 990 rows request 1000. If a row was tapped, its top offset is
     * captured before the list is cleared so fetchArticles can restore it. Subject mode does
     * nothing beyond setting relaunchItem.
     */
    public void refreshWithLaunchItem( ArticleInfo item) {
        relaunchItem = item;
        PttCommand.clearLastActioned();
        if( subjectMode == false ) {
            int newFetchLength = articleAdapter.getItemCount() + 20;
            if( newFetchLength >= 1000) {
                newFetchLength =1000;
            }
            relaunchOffset = 0;
            if(contextPosition !=-1) {
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int pos = contextPosition;
                View childToKeep =lm.findViewByPosition( pos);
                if (childToKeep != null) {
                    relaunchOffset = childToKeep.getTop();
                }
                contextPosition = -1;
            }
            Logger.logVerbose("RELOAD", "refreshWithLaunchItemAutomatically fetchSize = "+newFetchLength);
            articleAdapter.setArticles( new ArrayList<ArticleInfo>());
            recyclerView.setAdapter(articleAdapter);
            fetchArticles( newFetchLength);
        }
    }

    /**
     * Fills in one subject's article count and maximum push count. articleCountQueried makes this
     * run once per item, and onAborted clears it so a later bind retries. Four commands go into
     * BOARD_MINOR, so paging and full fetches can abort them. Registering them with the holder
     * aborts the previous query when the view is rebound to another subject.
     */
    private void queryArticleCount(SubjectViewHolder holder, final SubjectItem item, int position){
        if( item.articleCountQueried) {
            return;
        }
        Logger.logVerbose("SUB", "querySubjectArticleCount pos=" + position +" subject=" + item.subject +" previous count="+item.articleCount);

        SearchCriteria searchCriteria = new SearchCriteria();
        searchCriteria.setThreadSearch( AnsiTextUtils.trimLastChar(item.subject), item.firstAuthor, item.firstDate);
        item.articleCountQueried = true;   // make sure it will not query twice for the same item
        PttCommand enterCommand = new EnterBoardCommand(boardName);
        final SearchArticlesCommand searchArticlesCommand = new SearchArticlesCommand(boardName, searchCriteria, false);
        searchArticlesCommand.setIgnoreCache();

        PttCommand getArticlesListCommand = new GetArticlesListCommand( boardName, 500, true);
        PttCommand enterCommand2 = new EnterBoardCommand(boardName);

        CommandQueue.getInstance().enqueueInGroup( enterCommand, PttCommand.CommandGroup.BOARD_MINOR);
        CommandQueue.getInstance().enqueueInGroup( searchArticlesCommand, PttCommand.CommandGroup.BOARD_MINOR);
        CommandQueue.getInstance().enqueueInGroup( getArticlesListCommand, PttCommand.CommandGroup.BOARD_MINOR);
        CommandQueue.getInstance().enqueueInGroup( enterCommand2, PttCommand.CommandGroup.BOARD_MINOR);
        holder.replaceCommands(new PttCommand[]{enterCommand, searchArticlesCommand, getArticlesListCommand, enterCommand2});

        getArticlesListCommand.setListener( new PttCommand.CommandListener() {
            @Override
            public boolean shouldContinue(Object response) {
                // Works in shouldContinue, on the intermediate list result. The article count is
                // the number of matching rows, isAllRead is cleared when any row has isRead set,
                // and the push text "爆" counts as 100. Non-numeric push texts throw
                // NumberFormatException and are skipped.
                List<ArticleInfo> items = (List<ArticleInfo>) response;
                item.articleCount = items .size();
                item.articleCountRetrieved = true;
                for( ArticleInfo article: items) {
                    if( article.isRead == true) {
                        item.isAllRead = false;
                    }
                    try
                    {
                        int pv = "爆".equals(article.pushCount)?100:Integer.valueOf(article.pushCount);
                        if( pv > item.maxPushCount) {
                            item.maxPushCount = pv;
                        }
                    } catch (NumberFormatException e){

                    }
                }
                Logger.logVerbose("SUB", "querySubjectArticleCount completed ID=" +item.latestArticleID + " subject="+item.subject + " new count="+item.articleCount);
                // Reverse mode redraws everything, since the bound position is not kept up to date
                // under reversed indexing. Normal mode redraws only the bound position. The
                // holder's commands are cleared so a later rebind does not abort a finished query.
                if( reverseMode) {
                    subjectAdapter.notifyDataSetChanged();
                } else {
                    subjectAdapter.notifyItemChanged(position);
                }
                holder.clearCommands();
                return true;
            }

            @Override
            public void onAborted(String errorMessage) {
                item.articleCountQueried = false;   // make sure can be re-queried.
            }

            @Override
            public void onCompleted(Object response) {
            }
        });

        CommandQueue.getInstance().process();
    }

    /**
     * Row holder for subject mode. It also keeps the commands of the article-count query running
     * for the subject it shows.
     */
    class SubjectViewHolder extends RecyclerView.ViewHolder{
        public TextView pushCountView;
        public TextView titleView;
        public TextView subtextView;
        public TextView dateView;
        PttCommand commands[];

        public SubjectViewHolder( View item) {
            super(item);

            pushCountView = (TextView)item.findViewById( R.id.push_count);
            titleView = (TextView) item.findViewById(R.id.article_title);
            subtextView = (TextView)item.findViewById(R.id.subtext);
            dateView = (TextView) item.findViewById(R.id.date);
            item.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Position -1 means the holder is no longer bound to a row, so the click is
                    // ignored.
                    int pos = getAdapterPosition();
                    if( pos == -1 ) {
                        return;
                    }
                    SubjectItem subjectItem = subjectAdapter.getSubjectAt(pos);
                    openSubject(subjectItem);
                }
            });
        }

        /**
         * Aborts every command from the previous query before storing the new set, so a recycled
         * row never receives a result for another subject.
         */
        public void replaceCommands(PttCommand []newCommands) {
            // abort existing commands.
            if( commands != null) {
                for (PttCommand command : commands) {
                    CommandQueue.getInstance().abortCommand(command);
                }
            }
            commands = newCommands;
        }

        public void clearCommands() {
            commands = null;
        }
    }

    /**
     * Shows a single centred text row when the board or search returns no items.
     */
    class NoItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            TextView view = new TextView(getActivity());
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // A plain holder: the "沒有文章" row has no article behind it to open.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView view = (TextView)holder.itemView;
            view.setTextColor( Color.WHITE);
            view.setTextSize( 20);
            view.setGravity( Gravity.CENTER);
            view.setText( "沒有文章...");
        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }

    /**
     * Keeps the list by reference: setSubjects swaps the list without notifying, so callers notify
     * themselves, and PageCountCommand receives this same list through getSubjects.
     */
    class SubjectAdapter extends RecyclerView.Adapter<SubjectViewHolder>{
        private List<SubjectItem> subjects;

        public SubjectAdapter(List<SubjectItem> arrayList) {
            subjects = arrayList;
        }

        public void setSubjects(List<SubjectItem> arrayList) {
            subjects =arrayList;
        }

        @Override
        public int getItemCount() {
            return subjects.size();
        }

        public List<SubjectItem> getSubjects() {
            return subjects;
        }

        /**
         * Push count shows the label "爆" in red at 100 or more. Other values are coloured by tier:
         * 50, 30, 10, negative, or otherwise. Positive counts are printed with a small "+" when
         * uncertain, 0 is blank and -100 or lower shows "XX". Other negatives show "X" plus tens,
         * so -35 gives "X3" and -7 gives 0, which is blank.
         */
        @Override
        public void onBindViewHolder(SubjectViewHolder holder, int position) {
            SubjectItem item  = getSubjectAt(position);

            try{

                if( item.maxPushCount >= 100) {
                    holder.pushCountView.setTextColor(Color.RED);
                    holder.pushCountView.setText("爆");
                } else {

                    int textColor;
                    if( item.maxPushCount>=50) {
                        textColor = Color.parseColor("#FFFB00");   // yellow
                    } else if( item.maxPushCount>=30) {
                        textColor = Color.parseColor("#8EFA00");  // geeen
                    }  else if( item.maxPushCount>=10) {
                        textColor = Color.parseColor("#00FDFF");  //  00FDFF is blue
                    } else  if( item.maxPushCount<0){
                        textColor = Color.GRAY;
                    } else {
                        textColor = Color.WHITE;
                    }
                    holder.pushCountView.setTextColor(textColor);

                    if( item.maxPushCount > 0) {
                        if( item.isPushUncertain || item.isUncertain) {
                            // append a '+'
                            SpannableStringBuilder html = new SpannableStringBuilder(Integer.toString(item.maxPushCount));
                            html.append("+");
                            html.setSpan(new RelativeSizeSpan(0.7f), html.length()-1, html.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.pushCountView.setText(html);
                        }else {
                            holder.pushCountView.setText(Integer.toString(item.maxPushCount));
                        }
                    } else {
                        if( item.maxPushCount == 0) {
                            holder.pushCountView.setText(" ");
                        }
                        else if( item.maxPushCount <=-100) {
                            holder.pushCountView.setText("XX");
                        } else {
                            int ncount = (-item.maxPushCount / 10);
                            if (ncount > 0) {
                                holder.pushCountView.setText("X" + ncount);
                            } else {
                                holder.pushCountView.setText(" ");
                            }
                        }
                    }
                }
                // set the color of thread subject
                if(item.isAllRead) {
                    if( item.hasNewPushItemCount > 0) {
                        holder.titleView.setTextColor(Color.GRAY);
                        SpannableStringBuilder builder = new SpannableStringBuilder(item.subject+" 新推文");
                        builder.setSpan(new RelativeSizeSpan(0.5F), item.subject.length(), item.subject.length()+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#7A9CC3")), item.subject.length(), item.subject.length()+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.setSpan(new SuperscriptSpan(), item.subject.length(), item.subject.length()+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.titleView.setText(builder);
                    } else if( item.previousHasNewPush) {
                        SpannableStringBuilder builder = new SpannableStringBuilder(item.subject+" 新推文");
                        builder.setSpan(new RelativeSizeSpan(0.5F), item.subject.length(), item.subject.length()+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#00000000")), item.subject.length(), item.subject.length()+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.setSpan(new SuperscriptSpan(), item.subject.length(), item.subject.length()+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.titleView.setText(builder);
                    }
                    else{
                        holder.titleView.setTextColor(Color.GRAY);
                        holder.titleView.setText(item.subject);
                    }
                } else {
                    holder.titleView.setTextColor(Color.WHITE);
                    holder.titleView.setText(item.subject);
                }
                if( item.isTopFixed) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(topLabel+"   作者:"+item.latestAuthor);
                    holder.subtextView.setText(builder);
               } else {

                    // The prefix before the count is four characters, so the span from 4 to 4 +
                    // digits + 1 covers the count and the character after it. With 12 articles
                    // that is positions 4 to 7. Counts below 5 get no highlight.
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("文章數："+item.articleCount+(item.isUncertain?"+":"")+" 最新文章作者:"+item.latestAuthor+"");
                    int color2 = Color.rgb(255, 255, 0);
                    if (item.articleCount >= 5) {
                        spannableStringBuilder.setSpan(new ForegroundColorSpan(color2), 4, Integer.toString(item.articleCount).length() + 4 + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }

                    holder.subtextView.setText(spannableStringBuilder);
                }
            } catch( Exception e) {
                Logger.logDebug("PTT", "item.ID valueof exception." + e);
            }
            holder.dateView.setText(item.latestDate);
            // Subjects whose first article has not been seen get their real count and push maximum
            // queried when bound.
            if( item.includeFirstArticle==false && item.isTopFixed == false ) {
                queryArticleCount(holder, item, position);
            }

            // try to fetch more articles if reached the bottom
            if( subjects.size() >= 20 &&
                    (reverseMode?(position<=60):(position >= subjects.size() - 60))) {
                Logger.logVerbose("PTT","Check if fetch more:  pos="+position + " mItem.size()="+subjects.size());
                loadMoreArticles( 160);
            }
        }

        /**
         * Reverse mode maps position 0 to the last list element, so the newest subject shows at
         * the bottom.
         */
        public SubjectItem getSubjectAt(int position) {
            if( reverseMode) {
                return subjects.get(subjects.size()-1-position);
            }
            return subjects.get(position);
        }

        @Override
        public SubjectViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Create a new view.
            View v = getActivity().getLayoutInflater()
                    .inflate(R.layout.subject_item, viewGroup, false);

            return new SubjectViewHolder( v);
        }
    }

    /**
     * A tap records the adapter position so refreshWithLaunchItem can capture the row's offset,
     * then opens the article. A long press records the holder so the context menu knows which
     * article was pressed.
     */
    class ArticleViewHolder extends RecyclerView.ViewHolder{
        public TextView pushCountView;
        public TextView titleView;
        public TextView subtextView;
        public TextView dateView;
        public View separatorView;

        public ArticleViewHolder( View item) {
            super(item);

            pushCountView = (TextView)item.findViewById( R.id.push_count);
            titleView = (TextView) item.findViewById(R.id.article_title);
            subtextView = (TextView)item.findViewById(R.id.subtext);
            dateView = (TextView) item.findViewById(R.id.date);
            separatorView =(View) item.findViewById(R.id.separator);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if( pos == -1 ) {
                        return;
                    }
                    ArticleInfo article = articleAdapter.getArticleAt(pos);
                    contextPosition = pos;
                    openArticle(article);
                }
            });
            item.setOnLongClickListener( new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    contextHolder  = ArticleViewHolder.this;
                    v.showContextMenu();
                    return true;
                }
            });
        }
    }

    /**
     * Shared between the view holders and the context-menu and relaunch code. contextPosition
     * returns to -1 once refreshWithLaunchItem has used it.
     */
    private ArticleViewHolder contextHolder = null;
    private int   contextPosition = -1;

    /**
     * Flat-list adapter. Rows are read through getArticleAt so reverse mode needs no second list.
     */
    class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder>{
        private List<ArticleInfo> articles;

        public ArticleAdapter(List<ArticleInfo> arrayList) {
            articles = arrayList;
        }

        /**
         * Keeps the caller's list by reference, so edits made to its ArticleInfo objects, such as
         * push counts or deleted marks, show after the next notify.
         */
        public void setArticles(List<ArticleInfo> articles) {
            this.articles = articles;
            if( this.articles.size()>0) {
                int lastID = Integer.MAX_VALUE;
                for ( int i=0; i< this.articles.size(); i++) {

                    int articleID = this.articles.get(i).index;
                    if(  articleID>=0) {
                        if (articleID > lastID) {
                            break;
                        }
                        lastID = articleID;
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }

        public List<ArticleInfo> getArticles() {
            return articles;
        }

        /**
         * Marks the border between pinned and ordinary rows so its separator gets the stronger
         * colour. In normal mode this is the last pinned row before an ordinary one. In reverse
         * mode, where pinned rows sit at the bottom, it is the last ordinary row before a pinned
         * one.
         */
        boolean isGroupBoundary(int position) {
            boolean isSeparator = false;
            // check if it's the end of group, if yes, the color of separator is gray.
            if (reverseMode) {
                if( getArticleAt(position).isPinned == false && position+1 < getItemCount() && getArticleAt(position+1).isPinned == true) {
                    isSeparator = true;
                }
            }
            else if(  getArticleAt(position) .isPinned == true && position+1 < getItemCount() && getArticleAt(position+1).isPinned == false) {

                isSeparator = true;
            }
            return isSeparator;
        }
        /**
         * In reverse mode position 0 maps to the last element: with 50 articles, position 0 reads
         * index 49.
         */
        public ArticleInfo getArticleAt(int index) {
            if(reverseMode) {
                return articles.get(articles.size()-1-index);
            }
            return  articles.get(index);
        }

        @Override
        public ArticleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Create a new view.
            View v = getActivity().getLayoutInflater()
                    .inflate(R.layout.article_item, viewGroup, false);
            return new ArticleViewHolder( v);
        }

        @Override
        public void onBindViewHolder(ArticleViewHolder holder, int position) {
            ArticleInfo item  = getArticleAt(position);
            // Rows with empty content are blanked and disabled, so they cannot be tapped.
            // Returning early skips the paging check for those rows.
            if(item.isEmptyContent()) {
                holder.titleView.setText("   ");
                holder.dateView.setText("  ");
                holder.pushCountView.setText( " ");
                holder.subtextView.setText("  ");
                holder.itemView.setEnabled(false);
                return;
            }
            holder.itemView.setEnabled(true);
            try{
                holder.pushCountView.setText(item.pushCount);
                ColorUtils.setRateColor(holder.pushCountView, item.pushCount);
                if( item.isPinned) {
                    holder.subtextView.setText(topLabel+"   "+item.author);
                }
                else {
                    String boldPart = String.valueOf(item.index) +"  " + item.author;

                    holder.subtextView.setText(boldPart);
                }
            } catch( Exception e ) {

                Logger.logDebug("BOARD", "item.ID valueof exception." + e);
            }

            // The reply arrow becomes a short prefix on the title. The new-push marker is half
            // size and superscript and covers the four characters appended after the title.
            // previousHasNewPush keeps the same marker but transparent, so the title width does
            // not change once the pushes are read.
            String articleTitle = item.hasArrow?"R: "+item.content : item.content;
            if( item.hasPush) {
                SpannableStringBuilder builder = new SpannableStringBuilder(articleTitle+" 新推文");
                builder.setSpan(new RelativeSizeSpan(0.5F), articleTitle.length(), articleTitle.length()+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#7A9CC3")), articleTitle.length(), articleTitle.length()+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new SuperscriptSpan(), articleTitle.length(), articleTitle.length()+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.titleView.setText(builder);
            } else if (item.previousHasNewPush) {
                // keep the title width the same as with the new push mark
                SpannableStringBuilder builder = new SpannableStringBuilder(articleTitle+" 新推文");
                builder.setSpan(new RelativeSizeSpan(0.5F), articleTitle.length(), articleTitle.length()+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#00000000")), articleTitle.length(), articleTitle.length()+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new SuperscriptSpan(), articleTitle.length(), articleTitle.length()+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.titleView.setText(builder);
            }
            else{
                holder.titleView.setText(articleTitle);
            }
            holder.dateView.setText(item.title);
            // Deleted rows disable their title and push views, which lets the views' state styling
            // set them apart.
            if (item.isDeleted()) {
                holder.pushCountView.setEnabled(false);
                holder.titleView.setEnabled(false);
            } else {
                holder.pushCountView.setEnabled(true);
                holder.titleView.setEnabled(true);
            }
            // Rows from the thread last opened get the highlight colours: two shades for replies
            // and two for originals, depending on isRead. All other rows are white when isRead is
            // set and grey otherwise.
            if (item.content.equals(selectedTitle)) {
                if (item.hasArrow) {
                    if (item.isRead) {
                        holder.titleView.setTextColor(Color.YELLOW);
                    } else {
                        int color2 = Color.rgb(130, 130, 0);  // dark yellow
                        holder.titleView.setTextColor(color2);
                    }
                } else {
                    if (item.isRead) {
                        holder.titleView.setTextColor(Color.parseColor("#FF8A80"));  // pink
                    } else {
                        holder.titleView.setTextColor(Color.parseColor("#FF5252")); // red
                    }
                }
            } else {
                if (item.isRead) {
                    holder.titleView.setTextColor(Color.WHITE);
                } else {
                    holder.titleView.setTextColor(Color.GRAY);
                }
            }

            // check if it's the end of group, if yes, the color of separator is gray.
            if( isGroupBoundary(position)) {
                holder.separatorView.setBackgroundColor(Color.GRAY);
            }
            else {
                holder.separatorView.setBackgroundColor(Color.parseColor("#484848"));
            }

            // Paging waits until the user has dragged the list, so the first layout does not
            // trigger it. It then needs at least 20 articles and a row within 10 of the far end;
            // with 20 articles in normal mode, binding position 10 qualifies. Cover commands are
            // aborted first so the page request is not queued behind them.
            boolean canFetchMore = userScrolled && articles.size() >=20 && ((reverseMode == true && position <=10) ||
                                    (reverseMode ==false && position >= articles.size() -10));
            if(canFetchMore) {
                Logger.logVerbose("BOARD", "fetchmore :  pos="+position + " mItem.size()="+articles.size() + " revrse= "+reverseMode);
                CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD_GETCOVER) ;
                loadMoreArticles( 160);
            }
        }
    }

    /**
     * The switch label follows the mode, and a click persists the new mode and reloads. The board
     * isBeautyBoard matches loses the switch, and modeSwitch is nulled so updateSearchUi and
     * applySearch skip it. Every other board loses the gallery item instead.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if( getActivity() == null) {
            return;
        }
        getActivity().getMenuInflater().inflate(R.menu.menu_board_view, menu);
        MenuItem item = menu.findItem(R.id.menu_switch);
        modeSwitch = (SwitchCompat)item.getActionView();
        if(this.subjectMode )
            modeSwitch.setText("討論串");
        else
            modeSwitch.setText("一般");
        modeSwitch.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean newMode = modeSwitch.isChecked();
                if( newMode) {
                    FirebaseEvents.logEnterSubjectMode( boardName, true);
                }
                setSubjectMode(newMode, true);
                if(newMode)
                    modeSwitch.setText("討論串");
                else
                    modeSwitch.setText("一般");
            }
        });
        modeSwitch.setChecked( subjectMode);

        if( isBeautyBoard()) {
            modeSwitch.setVisibility(View.GONE);
            modeSwitch.setEnabled( false);
            menu.removeItem(R.id.menu_switch);
            modeSwitch = null;
        } else {
            menu.removeItem(R.id.action_beauty_gallery);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Cover and minor commands are aborted so the favourite request runs next. The
        // confirmation snackbar appears when the command completes.
        if (menuItem.getItemId() == R.id.action_addfavorite) {
            CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD_GETCOVER);
            CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD_MINOR);
            PttCommand favoriteBoard = new FavoriteBoardCommand( boardName);
            CommandQueue.getInstance().enqueueInGroup(favoriteBoard, PttCommand.CommandGroup.BOARD);
            CommandQueue.getInstance().process();
            favoriteBoard.setListener( new PttCommand.CommandListener() {
                @Override
                public void onCompleted(Object response) {
                    Snackbar snackBar = Snackbar.make(rootLayout,"已加入我的最愛",Snackbar.LENGTH_SHORT);
                    snackBar.show();
                }
            });
            FirebaseEvents.logAddFavoriteInBoard( boardName);
            return true;
        }
        else if ( menuItem.getItemId() == R.id.action_post) {
            startNewPost();
            return true;
        } else if (menuItem.getItemId() == R.id.action_search_AID) {
            showSearchAidDialog();
            return true;
        } else if( menuItem.getItemId() == R.id.action_refresh) {
            // Shows the pull-to-refresh spinner for a menu refresh too; hideLoading stops it when
            // the load finishes.
            if( swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }
            refreshBoard();
            return true;
        }  else  if( menuItem.getItemId() == R.id.action_essence) {
            final Intent intent = new Intent(getActivity(), BoardEssenceActivity.class);
            intent.putExtra("boardName", boardName);
            startActivity(intent);
            return true;
        } else if( menuItem.getItemId() == R.id.action_setAllReadUnRead) {
            showReadFilterDialog();
            return true;
        } else if( menuItem.getItemId() == R.id.action_switchBBSMode) {
            Intent intent = new Intent(getActivity(), TerminalModeActivity.class);
            startActivity(intent);
            return true;
        } else if( menuItem.getItemId() == R.id.action_beauty_gallery) {
            // The board screen is finished before the gallery starts, so going back from the
            // gallery does not return here.
            this.getActivity().finish();
            Intent intent = new Intent(getActivity(), BeautyGalleryActivity.class);
            intent.putExtra("boardName", boardName);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
