/*
 * Shows the user's favorite boards in a RecyclerView whose rows come straight from the list held
 * by the FavoriteBoardManager singleton. onCreateView sets up the RecyclerView, and
 * onActivityCreated then attaches the adapter and an ItemTouchHelper; onResume depends on that
 * adapter. onResume either reloads the whole list through the CommandQueue FAVORITE group or only
 * refreshes new-post flags from the terminal, and onPause aborts that group. In edit mode a handle
 * starts a drag and a button removes a row. Each finished drag or removal changes the shared list
 * locally and queues a USER_DATA command whose positions are the 1-based forms of the adapter
 * positions.
 */
package com.velvelor.breezeptt;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.velvelor.breezeptt.UI.CatchExceptionLinearLayoutManager;
import com.velvelor.breezeptt.UI.DividerDecoration;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.command.ChangeFavoriteOrderCommand;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.DeleteFavoriteAction;
import com.velvelor.breezeptt.command.LeaveCommand;
import com.velvelor.breezeptt.command.ListNavigationCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.model.FavoriteBoardManager;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.model.TopBoardManager;
import com.velvelor.breezeptt.state.FavoriteState;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoriteFragment extends Fragment {

    /**
     * Set on every pause and cleared after the next resume that does not reload, so rows are
     * redrawn once after returning.
     */
    boolean needsRefresh = false;
    /**
     * onBindViewHolder reads this to decide whether to wire the reorder and remove controls.
     */
    boolean editMode = false;

    FavoriteAdapter adapter;

    RecyclerView recyclerView;

    /**
     * The reorder handle's touch listener uses this helper to start drags.
     */
    ItemTouchHelper itemTouchHelper;

    /**
     * The remove button calls onSwiped on this callback directly.
     */
    FavoriteTouchCallback touchCallback;

    /**
     * Queues a leave and then a list navigation in the FAVORITE group and starts the queue. The
     * listener replaces the manager's list with each partial or final result.
     */
    private void loadFavorites() {
        LeaveCommand leaveCommand = new LeaveCommand();
        PttCommand listCmd = new ListNavigationCommand();
        CommandQueue.getInstance().enqueueInGroup(leaveCommand, PttCommand.CommandGroup.FAVORITE);
        CommandQueue.getInstance().enqueueInGroup(listCmd, PttCommand.CommandGroup.FAVORITE);
        CommandQueue.getInstance().process();

        listCmd.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object param) {
                ArrayList<PTTBoard> boardList = (ArrayList<PTTBoard>)param;
                // ArrayList.clone makes a shallow copy, so the adapter's swaps and removals change
                // the manager's list and not the list object the command passed in.
                FavoriteBoardManager.getInst().setBoardList((ArrayList<PTTBoard>) boardList.clone());
                // Only a completed result marks the list complete; partial results just redraw the
                // rows.
                FavoriteBoardManager.getInst().setBoardsComplete();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onPartial(Object param) {
                ArrayList<PTTBoard> boardList = (ArrayList<PTTBoard>)param;
                FavoriteBoardManager.getInst().setBoardList((ArrayList<PTTBoard>) boardList.clone());
                adapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favoritelist, null);

        recyclerView = (RecyclerView)view.findViewById(R.id.favoriteRecyclerView);
        // The layout manager is set here, but the adapter is attached only in onActivityCreated.
        CatchExceptionLinearLayoutManager linearLayoutManager = new CatchExceptionLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Logger.logVerbose("ACTIVITY", "FavoritesFragment onDestroyView");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.logVerbose("ACTIVITY", "FavoritesFragment onActivityCreated savedInstanceState=" + savedInstanceState);

        // Runs after onCreateView, so recyclerView is already set.
        adapter = new FavoriteAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), Color.BLACK));

        // The callback gets the adapter as its listener, so drag moves and dismissals change the
        // manager's list through the adapter.
        touchCallback = new FavoriteTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logVerbose("CON", "FavoritesFragment onPause");
        needsRefresh = true;
        // Aborts the queued load and leave commands of this fragment. Reorder and delete commands
        // are in USER_DATA and are not affected.
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.FAVORITE);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logVerbose("ACTIVITY", "FavoritesFragment onResume");

        // A list changed elsewhere needs a full reload; otherwise only the new-post flags are
        // refreshed.
        if (FavoriteBoardManager.getInst().isFavoriteChanged()) {
            // board list changed outside
            loadFavorites();
        }
        else {
            LeaveCommand leaveCommand = new LeaveCommand();
            CommandQueue.getInstance().enqueueInGroup(leaveCommand, PttCommand.CommandGroup.FAVORITE);
            // After the leave command completes, the boards are read from the terminal only if the
            // terminal is in FavoriteState; otherwise nothing is updated.
            leaveCommand.setListener(new PttCommand.CommandListener() {
                @Override
                public void onCompleted(Object param) {
                    if (Terminal.getInstance().getPttState() instanceof FavoriteState) {
                        List<PTTBoard> boardList= ((FavoriteState)Terminal.getInstance().getPttState()).readBoards();
                        if (boardList == null) return;

                        for (PTTBoard b : boardList) {
                            // Both managers get the flag, so the favorite and top board lists stay
                            // consistent.
                            FavoriteBoardManager.getInst().updateBoardNewFlag(b);
                            TopBoardManager.getInst().updateBoardNewFlag(b);
                        }

                        adapter.notifyDataSetChanged();

                    }
                }
            });
            CommandQueue.getInstance().process();

            // Only this branch clears the flag; when the list is reloaded, needsRefresh stays set
            // until a later resume.
            if (needsRefresh) {
                adapter.notifyDataSetChanged();
                needsRefresh = false;
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible re-runs the resume logic, but only when isResumed() is true.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    public class FavoriteTouchCallback extends ItemTouchHelper.Callback {

        /**
         * onMove records dragFromPosition on the first move of a gesture and updates
         * dragToPosition on every move. clearView then sends one command for the net move. For
         * example, moves 2→3, 3→4 and 4→5 give from 2 and to 5, which becomes
         * ChangeFavoriteOrderCommand(3, 6).
         */
        int dragFromPosition = RecyclerView.NO_POSITION;
        int dragToPosition = RecyclerView.NO_POSITION;

        private final FavoriteItemTouchListener listener;

        public FavoriteTouchCallback(FavoriteItemTouchListener listener) {
            this.listener = listener;
        }


        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // check dragFrom or dragTo is valid
            Logger.logVerbose("FAV", "clearView");
            // Nothing is sent when a position was never recorded or when the item was dragged back
            // to where it started.
            if (dragFromPosition != RecyclerView.NO_POSITION &&
                dragToPosition != RecyclerView.NO_POSITION) {
                if (dragFromPosition != dragToPosition) {
                    applyMoveChange(dragFromPosition, dragToPosition);
                }
            }
            // Both positions are reset after each gesture, so the next drag starts fresh.
            dragToPosition = RecyclerView.NO_POSITION;
            dragFromPosition = RecyclerView.NO_POSITION;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Long-press dragging is off, so drags start only from the reorder handle that
            // onBindViewHolder wires in edit mode.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            // Swiping is enabled whatever editMode is, and getMovementFlags always gives swipe
            // flags, so a swipe deletes a row even outside edit mode.
            return true;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcViewHolder, RecyclerView.ViewHolder targetViewHolder) {

            Logger.logVerbose("FAV", "onMove");

            final int fromPos = srcViewHolder.getAdapterPosition();
            final int toPos = targetViewHolder.getAdapterPosition();

            // Positions can be NO_POSITION while the adapter is changing; such moves are refused
            // and are not recorded.
            if (fromPos != RecyclerView.NO_POSITION && toPos != RecyclerView.NO_POSITION) {
                if (dragFromPosition == RecyclerView.NO_POSITION) {
                    dragFromPosition = fromPos;
                }
                dragToPosition = toPos;
                return listener.onItemMove(fromPos, toPos);
            }

            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int pos = viewHolder.getAdapterPosition();
            // drag up/down, swipe start/end
            int drag_flags = 3;
            // 3 is UP|DOWN (1|2) and 48 is START|END (16|32) in ItemTouchHelper's flag values.
            int swipe_flags = 48;
            return ItemTouchHelper.Callback.makeMovementFlags(drag_flags, swipe_flags);
        }

        public void applyMoveChange(final int from, final int to) {
            Logger.logVerbose("FAV", "applyMoveChange");
            // Adapter positions are 0-based and the command takes 1-based numbers, so a drag from
            // 0 to 2 sends (1, 3).
            PttCommand cmd = new ChangeFavoriteOrderCommand(from +1, to + 1);
            CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.USER_DATA);
            CommandQueue.getInstance().process();
        }
        public void applyRemoveChange(final int dragId) {
            Logger.logVerbose("FAV", "applyRemoveChange id=" + dragId);
            // Reads the board before onItemDismiss removes it from the list, which is why onSwiped
            // calls this first.
            PTTBoard fav = adapter.getBoard(dragId);
            PttCommand cmd = new DeleteFavoriteAction(dragId+1, fav.getName());
            CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.USER_DATA);
            CommandQueue.getInstance().process();
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Notify the adapter of the dismissal
            viewHolder.getAdapterPosition();
            // Deleting before dismissing matters: if the row were removed first, the same position
            // would name the next board.
            applyRemoveChange(viewHolder.getAdapterPosition());
            listener.onItemDismiss(viewHolder.getAdapterPosition());
        }
    }

    public interface FavoriteItemTouchListener {
        /**
         * Returns true when the move was applied; onMove passes this back to ItemTouchHelper.
         */
        boolean onItemMove(int fromPosition, int toPosition);
        void onItemDismiss(int position);
    }


    /**
     * Rebinds all rows so the edit controls appear or disappear. The analytics event is logged
     * only when entering edit mode.
     */
    public void setEditMode(boolean edit) {
        editMode = edit;
        RecyclerView.Adapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (edit) {
            FirebaseEvents.logEditFavorite();
        }
    }
    public boolean isEditMode() {
        return editMode;
    }

    class FavoriteAdapter extends RecyclerView.Adapter<BoardViewHolder> implements FavoriteItemTouchListener{

        @Override
        public BoardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            BoardViewHolder vh = null;
            // The types match getItemViewType. Types 1, 2 and 5 share the favorite_item layout and
            // differ only in the holder's list type. An unknown type returns null.
            switch (viewType) {
                case 1:
                    view = FavoriteFragment.this.getActivity().getLayoutInflater().inflate(R.layout.favorite_item, parent, false);
                    vh = new BoardViewHolder(view, BoardViewHolder.BoardListType.FAVORITE);
                    break;
                case 2:
                    view = FavoriteFragment.this.getActivity().getLayoutInflater().inflate(R.layout.favorite_item, parent, false);
                    vh = new BoardViewHolder(view, 2);
                    break;
                case 3:
                    view = FavoriteFragment.this.getActivity().getLayoutInflater().inflate(R.layout.favorite_separator, parent, false);
                    vh = new BoardViewHolder(view, viewType);
                    break;
                case 4:
                    view = FavoriteFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_edit_fav_hint, parent, false);
                    vh = new BoardViewHolder(view, viewType);
                    break;
                case 5:
                    view = FavoriteFragment.this.getActivity().getLayoutInflater().inflate(R.layout.favorite_item, parent, false);
                    vh = new BoardViewHolder(view, 5);
                    break;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(final BoardViewHolder holder, int position) {
            // Binding reads the board at this position straight from the shared manager list.
            final PTTBoard board = FavoriteBoardManager.getInst().getBoardList().get(position);
            holder.bind(FavoriteFragment.this.getActivity(), board, editMode);
            if (editMode) {
                // The controls are wired only when the bound layout has both images.
                if (holder.reorderImage != null && holder.removeImage != null) {
                    holder.reorderImage.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                // Starting the drag on ACTION_DOWN makes the handle respond at
                                // once, since long-press drag is off.
                                itemTouchHelper.startDrag(holder);
                                return true;
                            }
                            return false;
                        }
                    });
                    holder.removeImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The remove button takes the swipe path with direction 0, so it sends
                            // the same delete command and removes the row the same way.
                            touchCallback.onSwiped(holder, 0);
                        }
                    });
                }

            }
            // A folder row opens FavoriteFolderActivity with a one-node path named by the board's
            // description.
            if (getItemViewType(position) == 2) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(FavoriteFragment.this.getActivity(), FavoriteFolderActivity.class);
                        ArrayList<PttActions.FavoriteFolder> list = new ArrayList<>();
                        PttActions.FavoriteFolder fav = new PttActions.FavoriteFolder();
                        fav.name = board.getDescription();
                        fav.id = board.getId();
                        list.add(fav);
                        intent.putExtra("FavFolderNodes", (ArrayList<PttActions.FavoriteFolder>)list);
                        FavoriteFragment.this.getActivity().startActivity(intent);
                        FirebaseEvents.logEnterFavoriteFolder();
                    }
                });
            }
            else if (getItemViewType(position) == 5) {
                // A category row names the node by the board's name and also passes the
                // description as a separate extra.
                holder.itemView.setOnClickListener(view -> {
                    Intent intent = new Intent(FavoriteFragment.this.getActivity(), FavoriteFolderActivity.class);
                    ArrayList<PttActions.FavoriteFolder> list = new ArrayList<>();
                    PttActions.FavoriteFolder fav = new PttActions.FavoriteFolder();
                    fav.name = board.getName();
                    fav.id = board.getId();
                    list.add(fav);
                    intent.putExtra("FavFolderNodes", (ArrayList<PttActions.FavoriteFolder>)list);
                    intent.putExtra("description", board.getDescription());
                    FavoriteFragment.this.getActivity().startActivity(intent);
                    FirebaseEvents.logEnterFavoriteFolder();
                });
            }
        }

        @Override
        public int getItemCount() {
            return FavoriteBoardManager.getInst().getBoardList().size();
        }


        public PTTBoard getBoard(int position) {
            return FavoriteBoardManager.getInst().getBoardList().get(position);
        }

        @Override
        public int getItemViewType(int position) {
            // The checks run in order: folder first, then a name starting with six dashes as a
            // separator, then category, and otherwise a board, so type 0 is never returned.
            PTTBoard item = getBoard(position);
            int type = 0;

            if (item.isFolder()) {
                type = 2;
            }
            else if (item.getName().startsWith("------")) {
                type = 3;
            }
            else if (item.isCategory()) {
                type = 5;
            }
            else {
                type = 1;
            }
            return type;
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Moves the item through adjacent swaps. Moving from 1 to 4 swaps (1,2), (2,3) and
            // (3,4), so the item ends at 4 and the items that were at 2 to 4 each move up one
            // place.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(FavoriteBoardManager.getInst().getBoardList(), i, i+1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(FavoriteBoardManager.getInst().getBoardList(), i, i-1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onItemDismiss(int position) {
            // After removal, every board at or after the removed position gets the id index+1.
            // With five boards and position 1 removed, the boards now at 1, 2 and 3 get ids 2, 3
            // and 4, and the board at 0 keeps its id.
            FavoriteBoardManager.getInst().getBoardList().remove(position);
            for (int i = position+1;i <= FavoriteBoardManager.getInst().getBoardList().size();i++) {
                // Reorder id
                FavoriteBoardManager.getInst().getBoardList().get(i - 1).setId(i);
            }

            notifyItemRemoved(position);
        }
    }

}
