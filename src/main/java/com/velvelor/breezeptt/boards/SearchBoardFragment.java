/*
 * Shows the boards that match a search keyword. It drives the shared CommandQueue in the CATEGORY
 * command group and fills a RecyclerView from the command callbacks. search() stores the keyword
 * and calls searchBoards. That method aborts pending CATEGORY commands and enters the all-boards
 * state. It then queues a name search, for plain ASCII keywords only, whose sorted names fill the
 * top part of the list. It also always queues a show/list pair whose boards are appended below.
 * While rows are bound near the end of the list, loadMoreBoards asks for further pages, guarded by
 * the isLoadingMore and isEndOfResults flags. Adding and removing favorites goes through the same
 * queue.
 */
package com.velvelor.breezeptt.boards;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.BoardViewHolder;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.command.BoardListCommand;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.DeleteFavoriteAction;
import com.velvelor.breezeptt.command.FavoriteBoardCommand;
import com.velvelor.breezeptt.command.LeaveCommand;
import com.velvelor.breezeptt.command.ListNavigationCommand;
import com.velvelor.breezeptt.command.MultiStateCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.SearchBoardCommand;
import com.velvelor.breezeptt.command.ShowBoardCommand;
import com.velvelor.breezeptt.model.FavoriteBoardManager;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.state.AllBoardsState;
import com.velvelor.breezeptt.state.SearchBoardKeywordListState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchBoardFragment extends Fragment {
    /**
     * Set only by search(); searchBoards passes it to the matcher and the commands as is, so it
     * must be non-null by then.
     */
    String keyword;
    BoardAdapter adapter;
    RecyclerView resultList;
    ProgressBar loadingIcon;
    TextView emptyResultText;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; here it
     * only delays and cancels showLoadingRunnable.
     */
    Handler handler = new Handler();
    /**
     * Posted by showLoading and cancelled by showResults, so the spinner replaces the list only
     * when no result arrives within the delay.
     */
    Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            loadingIcon.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
        }
    };

    // for loadmore
    boolean hasLoadedMore = false;
    /**
     * Set from BoardListCommand.isReachedEnd after each page and reset by every new search; while
     * true, loadMoreBoards returns at once.
     */
    boolean isEndOfResults = false;
    /**
     * onBindViewHolder can call loadMoreBoards for several rows in a row, so this flag keeps a
     * second page from being queued while one is pending.
     */
    boolean isLoadingMore = false;

    /**
     * With ^, $ and find(), this accepts only whole strings of ASCII letters, digits, '-' and '_',
     * including the empty string: "abc_1" matches, while "abc 1" or any CJK text does not.
     */
    static Pattern boardNamePattern = Pattern.compile("^[a-zA-Z0-9\\-_]*$");

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public SearchBoardFragment() {
    }

    /**
     * Every row holder gets this one listener in onBindViewHolder, so both callbacks receive the
     * board of the tapped row.
     */
    private BoardViewHolder.FavoriteListener boardActionListener = new BoardViewHolder.FavoriteListener() {
        @Override
        public void onAddToFavorites(final PTTBoard board) {
            FirebaseEvents.logAddFavoriteInTop(board.getName());

            // Because it is in the CATEGORY group, this command is among those a later
            // searchBoards call aborts.
            PttCommand cmd = new FavoriteBoardCommand(board.getName());
            CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.CATEGORY);
            CommandQueue.getInstance().process();
            cmd.setListener(new PttCommand.CommandListener() {

                @Override
                public void onCompleted(Object obj) {
                    // The row is starred and FavoriteBoardManager is notified only on completion,
                    // so an aborted or failed command leaves the row as it was.
                    board.setFavorite(true);
                    adapter.notifyDataSetChanged();
                    FavoriteBoardManager.getInst().notifyFavotiteChange();
                }
            });
        }

        @Override
        public void onRemoveFromFavorites(final PTTBoard board) {
            FirebaseEvents.logRemoveFavoriteInTop(board.getName());

            // The delete needs the board's id from the favorite list, so that list is first
            // reloaded when it is marked as changed.
            syncFavoritesThen(new Runnable() {
                @Override
                public void run() {
                    final PTTBoard favBoard = FavoriteBoardManager.getInst().getFavoriteBoard(board.getName());
                    // A board missing from the favorite list queues nothing, and the row keeps its
                    // current state.
                    if (favBoard == null) {
                        return;
                    }
                    // Both commands go into the same group in this order, so the delete runs after
                    // the leave.
                    PttCommand leave = new LeaveCommand();
                    PttCommand cmd = new DeleteFavoriteAction(favBoard.getId(), board.getName());
                    CommandQueue.getInstance().enqueueInGroup(leave, PttCommand.CommandGroup.CATEGORY);
                    CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.CATEGORY);
                    CommandQueue.getInstance().process();
                    cmd.setListener(new PttCommand.CommandListener() {

                        @Override
                        public void onCompleted(Object obj) {
                            board.setFavorite(false);
                            adapter.notifyDataSetChanged();
                            FavoriteBoardManager.getInst().notifyFavotiteChange();
                        }
                    });
                }
            });
        }
    };

    /**
     * Appends the next keyword-list page: a show command followed by a list command. This uses
     * false and 40 where the first page in searchBoards uses true and 20. Boards go through
     * addBoards, so names already in the top list update those rows instead of adding new ones.
     */
    private void loadMoreBoards() {
        if (isLoadingMore || isEndOfResults) {
            return;
        }
        Logger.logVerbose("SEARCHBOARD", "getMoreKeywordBoards");
        isLoadingMore = true;
        ShowBoardCommand showCmd = new ShowBoardCommand(keyword);
        BoardListCommand listCmd = new BoardListCommand(false, new SearchBoardKeywordListState(keyword), 40);
        CommandQueue.getInstance().enqueueInGroup(showCmd, PttCommand.CommandGroup.CATEGORY);
        CommandQueue.getInstance().enqueueInGroup(listCmd, PttCommand.CommandGroup.CATEGORY);
        CommandQueue.getInstance().process();
        listCmd.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object obj) {
                showResults();
                // Once a page has arrived, onResume re-enters the keyword list state.
                hasLoadedMore = true;
                isLoadingMore = false;
                // The shallow clone gives the adapter its own list container; the PTTBoard objects
                // are still shared with the command's result.
                final ArrayList<PTTBoard> boards = (ArrayList<PTTBoard>)((ArrayList)obj).clone();
                adapter.addBoards(boards);
                adapter.notifyDataSetChanged();
                // Read after the rows are added, so the next bind near the end decides whether
                // another page is requested.
                isEndOfResults = listCmd.isReachedEnd();
            }

            @Override
            public void onAborted(String reason) {
                super.onAborted(reason);
                // Only the in-flight flag is cleared on abort, so the next bind near the end
                // retries the same page.
                isLoadingMore = false;
            }
        });
    }

    /**
     * The null checks let this run before onActivityCreated has found the views, or when a view is
     * absent from the layout.
     */
    private void showResults() {
        handler.removeCallbacks(showLoadingRunnable);
        if (resultList != null) {
            resultList.setVisibility(View.VISIBLE);
        }

        if (loadingIcon != null) {
            loadingIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The empty-result text is hidden at once, but the spinner waits 500 ms; removing the callback
     * first keeps at most one post pending.
     */
    private void showLoading() {
        if (emptyResultText != null) {
            emptyResultText.setVisibility(View.GONE);
        }
        handler.removeCallbacks(showLoadingRunnable);
        handler.postDelayed(showLoadingRunnable, 500L);
    }

    /**
     * Runs the full search chain. Every follow-up command is queued only from the all-boards
     * command's onCompleted, so nothing keyword-specific runs if that step is aborted.
     */
    private void searchBoards() {
        FirebaseEvents.logSearchBoard();

        // Clearing this lets loadMoreBoards fetch pages for the new keyword after an earlier
        // search reached the end.
        isEndOfResults = false;
        showLoading();
        // Abort all remaining keyword commands (if any).
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.CATEGORY);
        PttCommand allBoardCmd = new MultiStateCommand(new AllBoardsState());
        CommandQueue.getInstance().enqueueInGroup(allBoardCmd, PttCommand.CommandGroup.CATEGORY);
        CommandQueue.getInstance().process();

        allBoardCmd.setListener(new PttCommand.CommandListener() {
            @Override
            public void onAborted(String reason) {
                super.onAborted(reason);
                // Hides the spinner so an aborted search does not leave it spinning.
                showResults();
            }

            @Override
            public void onCompleted(Object obj) {
                // Matching a null keyword throws NullPointerException, which is why search() must
                // have set it first.
                Matcher m = boardNamePattern.matcher(keyword);
                // The adapter is null when onActivityCreated returned early or has not run yet.
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                }
                // For "Gossiping" the name search is queued; for a keyword in Chinese characters
                // only the show/list pair below runs.
                if (m.find()) {
                    PttCommand fuzzyCmd = new SearchBoardCommand(keyword);
                    // No process() call follows here. It is queued ahead of the show/list pair and
                    // started by the process() call below, so its results can fill the top list
                    // before the list page arrives.
                    CommandQueue.getInstance().enqueueInGroup(fuzzyCmd, PttCommand.CommandGroup.CATEGORY);

                    fuzzyCmd.setListener(new PttCommand.CommandListener() {
                        @Override
                        public void onCompleted(Object obj) {
                            showResults();
                            // The result is plain board names. Collections.sort uses String order,
                            // which is case-sensitive: ["abc", "ABC"] becomes ["ABC", "abc"].
                            ArrayList<String> boards = (ArrayList<String>) ((ArrayList<String>) obj).clone();

                            Collections.sort(boards);
                            ArrayList<PTTBoard> searchResults = new ArrayList<>();
                            for (String b : boards) {
                                // Only names come back, so each name fills both the name and the
                                // description of a new PTTBoard.
                                PTTBoard board = new PTTBoard();
                                board.setName(b);
                                board.setDescription(b);
                                searchResults.add(board);
                            }

                            // This replaces the top list even when it is empty. With no names the
                            // views are left alone, and the list callback decides whether to show
                            // the empty text.
                            adapter.setBoards(searchResults);
                            if (boards.size() != 0) {
                                emptyResultText.setVisibility(View.GONE);
                                resultList.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

                ShowBoardCommand showCmd = new ShowBoardCommand(keyword);
                // First page of the keyword list: true and 20 rows, whereas later pages from
                // loadMoreBoards use false and 40.
                BoardListCommand listCmd = new BoardListCommand(true, new SearchBoardKeywordListState(keyword), 20);
                CommandQueue.getInstance().enqueueInGroup(showCmd, PttCommand.CommandGroup.CATEGORY);
                CommandQueue.getInstance().enqueueInGroup(listCmd, PttCommand.CommandGroup.CATEGORY);
                CommandQueue.getInstance().process();
                showCmd.setListener(new PttCommand.CommandListener() {
                    @Override
                    public void onError(PttCommand.ErrorCode errorCode, String reason) {
                        // An error on the show step means no list pages will follow, so
                        // hasLoadedMore is cleared and onResume will not re-enter the list state.
                        showResults();
                        hasLoadedMore = false;
                        // If no exact match, put empty result view
                        if (adapter.getItemCount() == 0) {
                            emptyResultText.setVisibility(View.VISIBLE);
                            resultList.setVisibility(View.GONE);
                        }
                    }
                });
                listCmd.setListener(new PttCommand.CommandListener() {
                    @Override
                    public void onCompleted(Object obj) {
                        showResults();
                        hasLoadedMore = true;
                        // addBoards merges names already in the top list, ignoring case, into
                        // those rows, so the count below covers both lists.
                        ArrayList<PTTBoard> boards = (ArrayList<PTTBoard>)((ArrayList)obj).clone();
                        adapter.addBoards(boards);
                        if (adapter.getItemCount() == 0) {
                            emptyResultText.setVisibility(View.VISIBLE);
                            resultList.setVisibility(View.GONE);
                        } else {
                            emptyResultText.setVisibility(View.GONE);
                            resultList.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                        // loadMoreBoards reads this to decide whether more pages exist.
                        isEndOfResults = listCmd.isReachedEnd();
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasLoadedMore) {
            PttCommand ptdCmd = new MultiStateCommand(new SearchBoardKeywordListState(keyword));
            CommandQueue.getInstance().enqueueInGroup(ptdCmd, PttCommand.CommandGroup.CATEGORY);
            CommandQueue.getInstance().process();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The keyword is stored before searchBoards runs because every callback reads the field, not a
     * parameter.
     */
    public void search(String keyword) {
        this.keyword = keyword;
        searchBoards();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_result, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null)
            return;

        resultList = (RecyclerView)getActivity().findViewById(R.id.resultList);
        if (resultList == null)
            return;

        resultList.setLayoutManager(new LinearLayoutManager(getActivity()));

        emptyResultText = (TextView) getActivity().findViewById(R.id.txtEmptyResult);
        // Sets the message shown when both result lists are empty.
        emptyResultText.setText("無符合的板名");

        adapter = new BoardAdapter();
        resultList.setAdapter(adapter);

        loadingIcon = (ProgressBar) getActivity().findViewById(R.id.loading_icon);

        // Hide keyboard when scroll
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the start of a user drag hides the keyboard; flings and settling scrolls do
                // not.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    View v = SearchBoardFragment.this.getActivity().getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager)SearchBoardFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        });
    }

    /**
     * Runs action at once when favorites are unchanged. Otherwise it leaves, reloads the favorite
     * list, and stores a copy in FavoriteBoardManager. It marks the list complete and only then
     * runs action, so if that command never completes, action never runs.
     */
    private void syncFavoritesThen(final Runnable action) {
        if (!FavoriteBoardManager.getInst().isFavoriteChanged()) {
            action.run();
        } else {
            final PttCommand leave = new LeaveCommand();
            final PttCommand boardListCmd = new ListNavigationCommand();
            CommandQueue.getInstance().enqueueInGroup(leave, PttCommand.CommandGroup.CATEGORY);
            CommandQueue.getInstance().enqueueInGroup(boardListCmd, PttCommand.CommandGroup.CATEGORY);
            CommandQueue.getInstance().process();
            boardListCmd.setListener(new PttCommand.CommandListener() {
                @Override
                public void onCompleted(Object obj) {
                    ArrayList<PTTBoard> boards = (ArrayList<PTTBoard>) obj;
                    FavoriteBoardManager.getInst().setBoardList((ArrayList<PTTBoard>) boards.clone());
                    FavoriteBoardManager.getInst().setBoardsComplete();
                    action.run();
                }
            });
        }
    }

    /**
     * Rows come from two lists: position p < boards.size() maps to boards[p], and every later
     * position maps to searchResults. For example, with 3 top rows, position 4 is
     * searchResults[1].
     */
    class BoardAdapter extends RecyclerView.Adapter<BoardViewHolder> {

        ArrayList<PTTBoard> boards;
        ArrayList<PTTBoard> searchResults;

        public BoardAdapter() {
        this.boards = new ArrayList<>();
        this.searchResults = new ArrayList<>();
        }

        /**
         * A new board whose name equals a top-list name, ignoring case, is not appended. That
         * top-list row copies its data through syncFromOther, so a name-only row gains the details
         * the list command returned.
         */
        public void addBoards(ArrayList<PTTBoard> newBoards) {
            for (PTTBoard b : newBoards) {
                boolean duplicate = false;
                for (PTTBoard b2 : boards) {
                    if (b.getName().equalsIgnoreCase(b2.getName())) {
                        duplicate = true;
                        b2.syncFromOther(b);
                        break;
                    }
                }
                if (!duplicate) {
                    searchResults.add(b);
                }
            }
        }

        @Override
        public int getItemCount() {
            return boards.size() + searchResults.size();
        }

        public void clear() {
            boards.clear();
            searchResults.clear();
        }

        /**
         * The caller's list is kept by reference, with no copy.
         */
        public void setBoards(ArrayList<PTTBoard> boards) {
            this.boards = boards;
        }

        public PTTBoard getBoard(int index) {
            if (index < boards.size())
                return boards.get(index);
            return searchResults.get(index - boards.size());
        }

        /**
         * Uses the activity's inflater, so the fragment must be attached when rows are created.
         */
        @Override
        public BoardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View itemLayoutView = SearchBoardFragment.this.getActivity().getLayoutInflater().inflate(R.layout.favorite_item, parent, false);
            // create ViewHolder
            BoardViewHolder viewHolder = new BoardViewHolder(itemLayoutView, BoardViewHolder.BoardListType.SEARCHRESULT);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BoardViewHolder holder, int position) {
            PTTBoard b = getBoard(position);
            holder.bind(SearchBoardFragment.this.getActivity(), b);
            holder.setListener(boardActionListener);
            // Counts the searchResults rows left after this position. With 2 top rows and 30
            // appended rows, position 25 gives 30 - 23 = 7 < 10, which requests a page. With no
            // appended rows, every top-list position also triggers a request.
            if (searchResults.size() - (position - boards.size()) < 10) {
                loadMoreBoards();
            }
        }
    }
}
