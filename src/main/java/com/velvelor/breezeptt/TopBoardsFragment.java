/*
 * Shows the top boards list and keeps it in step with the remote terminal. The adapter reads
 * straight from the shared TopBoardManager list, so callbacks only replace that list and call
 * notifyDataSetChanged. Terminal work goes through the CommandQueue in the TOPBOARDS group.
 * onResume loads the list the first time, or refreshes new-article flags from the current screen.
 * Favorite toggles from each row enqueue add or remove commands, and onPause aborts the whole
 * group.
 */
package com.velvelor.breezeptt;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.UI.CatchExceptionLinearLayoutManager;
import com.velvelor.breezeptt.UI.DividerDecoration;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.command.BackCommand;
import com.velvelor.breezeptt.command.BoardListAction;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.DeleteFavoriteAction;
import com.velvelor.breezeptt.command.FavoriteBoardCommand;
import com.velvelor.breezeptt.command.LeaveCommand;
import com.velvelor.breezeptt.command.ListNavigationCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.model.FavoriteBoardManager;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.model.TopBoardManager;
import com.velvelor.breezeptt.state.TopBoardsState;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.ArrayList;
import java.util.List;

public class TopBoardsFragment extends Fragment {
    RecyclerView recyclerView;
    TopBoardsAdapter adapter;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new TopBoardsAdapter();
        recyclerView.setAdapter(adapter);
    }


    /**
     * Shared by every row the adapter creates. Each handler enqueues terminal commands and changes
     * the board's favorite flag only when the last command completes. It then redraws and tells
     * FavoriteBoardManager that favorites changed.
     */
    private BoardViewHolder.FavoriteListener boardListener = new BoardViewHolder.FavoriteListener() {
        @Override
        public void onAddToFavorites(final PTTBoard board) {
            FirebaseEvents.logAddFavoriteInTop(board.getName());
            PttCommand command = new FavoriteBoardCommand(board.getName());
            CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.TOPBOARDS);
            CommandQueue.getInstance().process();
            command.setListener(new PttCommand.CommandListener() {
                @Override
                public void onCompleted(Object result) {
                    board.setFavorite(true);
                    adapter.notifyDataSetChanged();
                    FavoriteBoardManager.getInst().notifyFavotiteChange();
                }
            });
        }

        @Override
        public void onRemoveFromFavorites(final PTTBoard board) {
            FirebaseEvents.logRemoveFavoriteInTop(board.getName());
            // The delete needs the board's id in the favorites list, so that list is read again
            // first if it changed. A board still missing from it afterwards is left untouched.
            syncFavoritesThen(new Runnable() {
                @Override
                public void run() {
                    PTTBoard favBoard = FavoriteBoardManager.getInst().getFavoriteBoard(board.getName());
                    if (favBoard == null)
                        return;

                    PttCommand commandLeave = new LeaveCommand();
                    PttCommand commandDelete = new DeleteFavoriteAction(favBoard.getId(), board.getName());
                    // Both commands are queued before process, so the leave runs ahead of the
                    // delete.
                    CommandQueue.getInstance().enqueueInGroup(commandLeave, PttCommand.CommandGroup.TOPBOARDS);
                    CommandQueue.getInstance().enqueueInGroup(commandDelete, PttCommand.CommandGroup.TOPBOARDS);
                    CommandQueue.getInstance().process();
                    commandDelete.setListener(new PttCommand.CommandListener() {
                        @Override
                        public void onCompleted(Object result) {
                            board.setFavorite(false);
                            adapter.notifyDataSetChanged();
                            FavoriteBoardManager.getInst().notifyFavotiteChange();
                        }
                    });
                }
            });
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.topboardlist, null);
        recyclerView = (RecyclerView)v.findViewById(R.id.listView);

        CatchExceptionLinearLayoutManager llm = new CatchExceptionLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), Color.BLACK));

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logVerbose("CON", "TopBoardsFragment onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logVerbose("CON", "TopBoardsFragment onStop");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed())  {
            onResume();
        }
    }

    /**
     * Set by onPause and cleared by the next onResume that finds the list loaded; that onResume
     * then forces one extra redraw.
     */
    boolean paused = false;

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        Logger.logVerbose("CON", "TopBoardsFragment onPause");
        // Aborts the TOPBOARDS command group, cancelling this page's pending terminal work while
        // paused; the next visible onResume queues new commands.
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.TOPBOARDS);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logVerbose("CON", "TopBoardsFragment onResume");

        // Hidden pages do nothing here; setUserVisibleHint runs this again once the page is shown.
        if (!getUserVisibleHint())
            return;

        Logger.logVerbose("conn", "TopBoardFragment onResume getUserVisibleHint");

        // The first visit loads the list; later visits only go back to the list screen and refresh
        // the new-article flags.
        if (!TopBoardManager.getInst().isLoadCompleted()) {
            loadTopBoards();
        } else {
            PttCommand command = new BackCommand();
            CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.TOPBOARDS);
            command.setListener(new PttCommand.CommandListener() {
                @Override
                public void onCompleted(Object result) {
                    // Parses boards only if the terminal is on the top boards screen after going
                    // back; any other state, or a null parse, leaves the list unchanged. Each
                    // parsed board updates the new flag in both the top boards manager and the
                    // favorites manager.
                    if (Terminal.getInstance().getPttState() instanceof TopBoardsState) {
                        List<PTTBoard> newList = ((TopBoardsState)Terminal.getInstance().getPttState()).parseScreenBoards();
                        if (newList == null)
                            return;

                        for (PTTBoard board : newList) {
                            TopBoardManager.getInst().updateBoardNewFlag(board);
                            FavoriteBoardManager.getInst().updateBoardNewFlag(board);
                        }

                        adapter.notifyDataSetChanged();
                    }
                }
            });
            CommandQueue.getInstance().process();

            if (paused) {
                adapter.notifyDataSetChanged();
                paused = false;
            }
        }
    }

    /**
     * Runs the action at once when favorites have not changed. Otherwise it leaves the current
     * screen, reads the favorites list again, stores a copy in FavoriteBoardManager and marks it
     * complete. Only then does it run the action, from the completion callback, so callers' later
     * steps run asynchronously in that case.
     */
    private void syncFavoritesThen(final Runnable runnable) {
        if (!FavoriteBoardManager.getInst().isFavoriteChanged()) {
            runnable.run();
        } else {
            PttCommand commandLeave = new LeaveCommand();
            PttCommand commandSync = new ListNavigationCommand();
            CommandQueue.getInstance().enqueueInGroup(commandLeave, PttCommand.CommandGroup.TOPBOARDS);
            CommandQueue.getInstance().enqueueInGroup(commandSync, PttCommand.CommandGroup.TOPBOARDS);
            CommandQueue.getInstance().process();
            commandSync.setListener(new PttCommand.CommandListener() {
                @Override
                public void onCompleted(Object result) {
                    ArrayList<PTTBoard> tmp = (ArrayList<PTTBoard>) result;
                    // clone gives the manager its own list object, while the board objects inside
                    // stay shared with the command's result.
                    FavoriteBoardManager.getInst().setBoardList((ArrayList<PTTBoard>) tmp.clone());
                    FavoriteBoardManager.getInst().setBoardsComplete();

                    runnable.run();
                }
            });
        }
    }

    /**
     * Goes back, then runs the list command. Its listener is set before the commands are queued,
     * so both partial and final results reach it.
     */
    private void loadTopBoards() {
        PttCommand commandBack = new BackCommand();
        PttCommand commandLoad = new BoardListAction();
        commandLoad.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object result) {
                int count = TopBoardManager.getInst().getBoardList().size();
                // The completed result is stored with true as the last argument, and partial
                // results below with false. Either way the whole list is replaced and redrawn, so
                // rows appear while the list is still arriving.
                TopBoardManager.getInst().setBoardList((ArrayList<PTTBoard>) result, true);
                int count2 = TopBoardManager.getInst().getBoardList().size();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onPartial(Object result) {
                int count = TopBoardManager.getInst().getBoardList().size();
                TopBoardManager.getInst().setBoardList((ArrayList<PTTBoard>) result, false);
                int count2 = TopBoardManager.getInst().getBoardList().size();
                adapter.notifyDataSetChanged();
            }
        });
        CommandQueue.getInstance().enqueueInGroup(commandBack, PttCommand.CommandGroup.TOPBOARDS);
        CommandQueue.getInstance().enqueueInGroup(commandLoad, PttCommand.CommandGroup.TOPBOARDS);
        CommandQueue.getInstance().process();
    }

    /**
     * Holds no data of its own: the count and the rows come from TopBoardManager at each call, so
     * setBoardList followed by notifyDataSetChanged is enough to refresh.
     */
    class TopBoardsAdapter extends RecyclerView.Adapter<BoardViewHolder> {

        public TopBoardsAdapter() {
        }

        @Override
        public void onBindViewHolder(final BoardViewHolder holder, int position) {
            PTTBoard board = (PTTBoard) TopBoardManager.getInst().getBoardList().get(position);
            holder.bind(getActivity(), board);
        }

        @Override
        public int getItemCount() {
            return TopBoardManager.getInst().getBoardList().size();
        }

        @Override
        public BoardViewHolder onCreateViewHolder(final ViewGroup parent, int p2) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.favorite_item, parent, false);
            // Rows use the TOPBOARDS list type, which keeps the favorite icon visible and makes
            // taps log top boards usage; all rows share the fragment's boardListener.
            BoardViewHolder holder = new BoardViewHolder(v, BoardViewHolder.BoardListType.TOPBOARDS);
            holder.setListener(boardListener);
            return holder;
        }
    }
}
