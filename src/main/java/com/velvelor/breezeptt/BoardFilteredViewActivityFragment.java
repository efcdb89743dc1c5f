/*
 * Shows the articles of one board filtered by title or by author, and pages further results into a
 * RecyclerView as the user scrolls. On each start, loadArticles queues three commands in the
 * BOARDFILTERED group: enter the board, search, then read the article list. The list command's
 * listener fills the adapter. When a row near the bottom is bound, the adapter calls
 * loadMoreArticles, which uses the loadingMore and reachedEnd flags so only one page request runs
 * at a time. Stopping the screen aborts the group, and tapping a row opens the article screen with
 * this screen's search criteria.
 */
package com.velvelor.breezeptt;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.UI.CatchExceptionLinearLayoutManager;
import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.EnterBoardCommand;
import com.velvelor.breezeptt.command.GetArticlesListCommand;
import com.velvelor.breezeptt.command.GetMoreArticlesCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.SearchArticlesCommand;
import com.velvelor.breezeptt.debug.DebugLogActivity;
import com.velvelor.breezeptt.model.SearchCriteria;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.ColorUtils;
import com.velvelor.breezeptt.ansi.Logger;

import java.util.ArrayList;
import java.util.List;

public class BoardFilteredViewActivityFragment extends Fragment {

    /**
     * Search parameters read once from the launching intent in onActivityCreated. Wherever the
     * criteria are built, title takes precedence over author when both are set.
     */
    String board;
    boolean latestFirst;
    String author;
    String title;
    RecyclerView recyclerView;
    ArticleAdapter adapter;
    String selectedTitle;

    ProgressBar loadingIcon;

    /**
     * Criteria of the latest full load. Each loadArticles call rebuilds them, and they are passed
     * along when an article is opened, so the article screen gets the same filter.
     */
    SearchCriteria searchCriteria;
    /**
     * Set when the fragment pauses in onPause, so the next onResume reruns the search. It is
     * cleared at the end of every onResume.
     */
    boolean reloadOnResume = false;

    /**
     * Paging guards. loadingMore blocks overlapping page requests until the command completes or
     * aborts. reachedEnd, taken from the last page command, stops further requests until
     * loadArticles resets it.
     */
    boolean loadingMore = false;
    boolean reachedEnd = false;

    public BoardFilteredViewActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_board_filtered_view, container, false);
    }

    // reads the search parameters from the intent and sets up the article list
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        board = getActivity().getIntent().getStringExtra("board");
        getActivity().getIntent().getStringExtra("pushCount");
        author = getActivity().getIntent().getStringExtra("author");
        title = getActivity().getIntent().getStringExtra("title");
        // A given title is trimmed of whitespace and then passed through
        // AnsiTextUtils.trimLastChar before it becomes the search key.
        if (title != null)
            title = AnsiTextUtils.trimLastChar(title.trim());
        // latestFirst defaults to true when the caller did not set the extra.
        latestFirst = getActivity().getIntent().getBooleanExtra("latestFirst", true);
        getActivity().getIntent().getBooleanExtra("useKeywordInTitle", false);

        // Both views are looked up through the activity, so they must be in the activity's view
        // hierarchy once this fragment's layout is attached.
        loadingIcon = getActivity().findViewById(R.id.loading_icon);
        recyclerView = getActivity().findViewById(R.id.listView);
        CatchExceptionLinearLayoutManager layoutManager = new CatchExceptionLinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with an empty list, so the screen shows no rows until the
        // article-list command completes.
        adapter = new ArticleAdapter(new ArrayList<ArticleInfo>());
        recyclerView.setAdapter(adapter);

        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called on this fragment.
        setHasOptionsMenu(true);

    }

    // search is repeated on the next resume
    @Override
    public void onPause() {
        super.onPause();
        reloadOnResume = true;
    }

    // resume: repeats the search if the fragment was paused
    @Override
    public void onResume() {
        super.onResume();
        Logger.logVerbose("CMD", "[ACTIVITY] board filtered onResume");
        if (reloadOnResume) {
            // Only the search is sent again here, with the extra true flag. The board is not
            // entered again, no list is fetched, and no listener is attached to this command.
            SearchCriteria sc = new SearchCriteria();
            if (title != null)
                sc.addSearch(SearchCriteria.SearchItem.TITLE, title);
            else
                sc.addSearch(SearchCriteria.SearchItem.AUTHOR, author);

            PttCommand searchCommand = new SearchArticlesCommand(board, sc, latestFirst, true);
            CommandQueue.getInstance().enqueueInGroup(searchCommand, PttCommand.CommandGroup.BOARDFILTERED);
            CommandQueue.getInstance().process();
        }
        reloadOnResume = false;
    }

    // start: loads the filtered articles
    @Override
    public void onStart() {

        super.onStart();

        Logger.logVerbose("CMD", "[ACTIVITY] board filtered onStart");

        // This runs on every start, and onStop aborts the group, so each start rebuilds the
        // whole command sequence.
        loadArticles();
    }

    // stop: aborts the pending commands of this screen
    @Override
    public void onStop() {
        super.onStop();
        Logger.logVerbose("CMD", "[ACTIVITY] board filtered onStop");
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARDFILTERED);
    }

    /**
     * Resets paging, rebuilds the criteria and queues the enter, search and list commands in that
     * order. The spinner is shown after queuing and is hidden only by the list command's
     * completion.
     */
    private void loadArticles() {
        reachedEnd = false;
        searchCriteria = new SearchCriteria();
        if (title != null)
            searchCriteria.addSearch(SearchCriteria.SearchItem.TITLE, title);
        else
            searchCriteria.addSearch(SearchCriteria.SearchItem.AUTHOR, author);

        EnterBoardCommand enterBoardCommand = new EnterBoardCommand(board);
        PttCommand searchCommand = new SearchArticlesCommand(board, searchCriteria, latestFirst);
        // A failed search shows a message dialog. Any way of closing it, including the OK button
        // whose handler does nothing, fires the dismiss listener, which finishes the activity.
        searchCommand.setListener(new PttCommand.CommandListener() {
            @Override
            public void onError(PttCommand.ErrorCode error, String desc) {
                Logger.logDebug("SEA", "search command file: desc=" + desc);
                // The dialog is posted with runOnUiThread because dialogs must be built and shown
                // on the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getActivity())
                                .setMessage("沒有文章")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        getActivity().finish();
                                    }
                                })
                                .show();
                    }
                });
            }
        });


        // The list command holds its own result. Its listener reads getArticles and replaces the
        // adapter's list rather than appending to it.
        final GetArticlesListCommand articlesCommand = new GetArticlesListCommand(board, true);
        articlesCommand.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object result) {
                loadingIcon.setVisibility(View.GONE);
                adapter.setArticles(articlesCommand.getArticles());
                adapter.notifyDataSetChanged();
            }
        });

        // Aborting first clears whatever this group still has queued, so a restart does not leave
        // an older sequence ahead of the new one.
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARDFILTERED);
        CommandQueue.getInstance().enqueueInGroup(enterBoardCommand, PttCommand.CommandGroup.BOARDFILTERED);
        CommandQueue.getInstance().enqueueInGroup(searchCommand, PttCommand.CommandGroup.BOARDFILTERED);
        CommandQueue.getInstance().enqueueInGroup(articlesCommand, PttCommand.CommandGroup.BOARDFILTERED);
        CommandQueue.getInstance().process();

        loadingIcon.setVisibility(View.VISIBLE);
    }


    /**
     * Requests one page at a time. The call is ignored while a request is pending or after the
     * last page has reported the end, and onBindViewHolder calls it as the list nears its bottom.
     */
    public void loadMoreArticles() {

        if (!loadingMore && !reachedEnd) {

            Log.e("PTT", "[CMD] getMoreArticles ");

            loadingMore = true;

            final GetMoreArticlesCommand getMoreArticlesCommand = new GetMoreArticlesCommand(board, 100);
            // onAborted only clears loadingMore so a later bind can retry. onCompleted swaps in
            // the command's list, records whether the end was reached, and then allows the next
            // request.
            getMoreArticlesCommand.setListener(new PttCommand.CommandListener() {
                @Override
                public void onAborted(String reason) {
                    Logger.logVerbose("CMD", " board filtered onCancel");
                    loadingMore = false;
                }

                @Override
                public void onCompleted(Object result) {
                    Log.e("PTT", "[CMD] getMoreArticlesList onComplete ");
                    // After this the adapter shows exactly the command's list, not the old rows
                    // plus one page.
                    adapter.setArticles(getMoreArticlesCommand.getArticles());
                    adapter.notifyDataSetChanged();

                    reachedEnd = getMoreArticlesCommand.isReachedEnd();
                    loadingMore = false;
                }
            });

            CommandQueue.getInstance().enqueueInGroup(getMoreArticlesCommand, PttCommand.CommandGroup.BOARDFILTERED);
            CommandQueue.getInstance().process();

        } else {
            Logger.logDebug("CMD", "board filtered, toGetMoreArticles=" + loadingMore + " alreadyReachEnd=" + reachedEnd);
        }
    }

    // menu item selection: opens the debug log
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.debug_log) {
            startActivity(new Intent(getActivity(), DebugLogActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // hides the debug log menu item
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(R.id.debug_log) != null)
            menu.findItem(R.id.debug_log).setVisible(false);
        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Adapter over a list it does not copy. setArticles swaps the reference, and each caller
     * follows a swap with notifyDataSetChanged.
     */
    class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder> {
        private List<ArticleInfo> articles;

        public ArticleAdapter(List<ArticleInfo> articles) {
            this.articles = articles;
        }

        public void setArticles(List<ArticleInfo> articles) {
            this.articles = articles;
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }

        public ArticleInfo getArticle(int index) {
            return articles.get(index);
        }

        @Override
        public void onBindViewHolder(ArticleViewHolder holder, int position) {
            final ArticleInfo item = articles.get(position);

            // Placeholder rows get blank text and a disabled row view, and skip the rest of
            // binding. The enable on the next step restores a recycled holder when it is reused
            // for a real article.
            if (item.isEmptyContent()) {
                holder.titleView.setText("   ");
                holder.dateView.setText("  ");
                holder.pushCountView.setText(" ");
                holder.subtextView.setText("  ");
                holder.itemView.setEnabled(false);
                return;
            }
            holder.itemView.setEnabled(true);

            // Push count, its color and the index-and-author line are wrapped together, so an
            // exception here is logged and the rest of the row still binds.
            try {
                holder.pushCountView.setText(item.pushCount);
                ColorUtils.setRateColor(holder.pushCountView, item.pushCount);
                holder.subtextView.setText(String.valueOf(item.index) + "  " + item.author);
            } catch (Exception e) {
                Log.e("PTT", "item.ID valueof exception.", e);
            }

            String title;
            // Replies get an "R: " prefix in the list, while the click handler sends "Re: "
            // instead.
            if (item.hasArrow)
                title = "R: " + item.content;
            else
                title = item.content;

            // Both suffix branches append " 新推文", four characters counting the leading space, and
            // style exactly title.length() to title.length() + 4 as small superscript. For a
            // 10-character title the spans cover indices 10 to 14.
            if (item.hasPush) {
                SpannableStringBuilder titleBuilder = new SpannableStringBuilder(title + " 新推文");
                titleBuilder.setSpan(new RelativeSizeSpan(0.5f), title.length(), title.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#7A9CC3")), title.length(), title.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleBuilder.setSpan(new SuperscriptSpan(), title.length(), title.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.titleView.setText(titleBuilder);
            } else if (item.previousHasNewPush){
                SpannableStringBuilder titleBuilder = new SpannableStringBuilder(title + " 新推文");
                titleBuilder.setSpan(new RelativeSizeSpan(0.5f), title.length(), title.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#00000000")), title.length(), title.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleBuilder.setSpan(new SuperscriptSpan(), title.length(), title.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.titleView.setText(titleBuilder);
            } else {
                holder.titleView.setText(title);
            }

            holder.dateView.setText(item.title);  // date is stored in title

            // Deleted rows stay in the list but draw their push count and title disabled, and the
            // click handler ignores them as well.
            if (item.isDeleted()) {  // deleted article
                holder.pushCountView.setEnabled(false);
                holder.titleView.setEnabled(false);
            } else {
                holder.pushCountView.setEnabled(true);
                holder.titleView.setEnabled(true);
            }

            if (item.isRead) {
                holder.titleView.setTextColor(Color.WHITE);
            } else {
                holder.titleView.setTextColor(Color.GRAY);
            }

            // Paging trigger: with at least 20 rows, binding any of the last 10 asks for more.
            // With 30 rows, positions 20 to 29 trigger it, while a 19-row list never pages.
            // Repeated triggers are absorbed by the loadingMore guard.
            if (articles.size() >= 20 && position >= articles.size() - 10) {
                loadMoreArticles();
            }
        }

        @Override
        public ArticleViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
            View itemView = getActivity().getLayoutInflater()
                    .inflate(R.layout.article_item, parent, false);
            return new ArticleViewHolder(itemView);
        }

    }

    /**
     * Holds the four text views of an article row and owns the row's click handling, which reads
     * the article through the outer adapter field.
     */
    class ArticleViewHolder extends RecyclerView.ViewHolder {
        public TextView pushCountView;
        public TextView titleView;
        public TextView dateView;
        public TextView subtextView;

        public ArticleViewHolder(View view) {
            super(view);
            this.pushCountView = (TextView) view.findViewById(R.id.push_count);
            this.titleView = (TextView) view.findViewById(R.id.article_title);
            this.subtextView = (TextView) view.findViewById(R.id.subtext);
            this.dateView = (TextView) view.findViewById(R.id.date);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so the article matches the row's current
                    // place in the adapter.
                    int i = getAdapterPosition();
                    ArticleInfo item = adapter.getArticle(i);
                    if (item.isEmptyContent())
                        return;

                    if (item.isDeleted())
                        return;

                    // The article screen gets the board, this screen's criteria, the article
                    // index, the title with "Re: " for replies, the author, the push flag, the
                    // negation of isRead under hasRead, and the date text kept in item.title.
                    Intent intent = new Intent(getActivity(), ArticleViewActivity.class);
                    intent.putExtra("board", board);
                    intent.putExtra("searchCriteria", searchCriteria);
                    intent.putExtra("articleID", item.index);
                    if (item.hasArrow)
                        intent.putExtra("title", "Re: " + item.content);
                    else
                        intent.putExtra("title", item.content);
                    intent.putExtra("author", item.author);
                    intent.putExtra("hasNewPush", item.hasPush);

                    intent.putExtra("hasRead", !item.isRead);

                    intent.putExtra("date", item.title);
                    selectedTitle = item.content;
                    // The row is then marked with isRead false and redrawn, so it binds with the
                    // gray title color afterwards.
                    item.isRead = false;
                    adapter.notifyDataSetChanged();

                    getActivity().startActivity(intent);
                }
            });
        }

    }
}
