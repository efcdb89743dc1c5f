/*
 * Shows the boards of one favorites folder on the PTT terminal and lets the user open nested
 * folders. The folder path arrives as the "FavFolderNodes" intent extra, and loadFavorites queues
 * a CheckListCommand for that path and a ListNavigationCommand in the FAVORITE group. The
 * navigation result replaces the boards list that FavoriteAdapter renders. Opening a subfolder
 * starts another instance of this activity with the path extended by one node. Coming back to the
 * screen (onPause, then onResume) re-runs the check and copies new-article flags into this list
 * and the shared board managers, and closing the top-level instance queues a LeaveCommand.
 */
package com.velvelor.breezeptt;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.UI.CatchExceptionLinearLayoutManager;
import com.velvelor.breezeptt.UI.DividerDecoration;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.base.PermissionAwareActivity;
import com.velvelor.breezeptt.command.CheckListCommand;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.LeaveCommand;
import com.velvelor.breezeptt.command.ListNavigationCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.model.FavoriteBoardManager;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.model.TopBoardManager;
import com.velvelor.breezeptt.state.FavoriteFolderState;
import com.velvelor.breezeptt.terminal.PttActions.FavoriteFolder;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoriteFolderActivity extends PermissionAwareActivity {

    /**
     * Path from the favorites root to the folder shown here; the last entry names this screen and
     * a size of 1 means top level.
     */
    ArrayList<FavoriteFolder> folderNodes;
    private String description;

    /**
     * Rows bound by the adapter; loadFavorites replaces the whole list reference, while
     * updateBoard, onItemMove and onItemDismiss change it in place.
     */
    ArrayList<PTTBoard> boards = new ArrayList<>();

    RecyclerView recyclerView;
    FavoriteAdapter adapter;

    /**
     * Set by onPause so that the next onResume refreshes the new-article flags; the first onResume
     * after onCreate finds it false and skips the refresh.
     */
    boolean needsRefresh = false;

    /**
     * Assumes folderNodes is non-empty; an empty path would throw IndexOutOfBoundsException here.
     */
    private String currentFolderTitle() {
        return folderNodes.get(folderNodes.size() - 1).name;
    }

    private void loadFavorites() {
        final CheckListCommand checkListCommand = new CheckListCommand(folderNodes);

        // Both commands go into the FAVORITE group, check list first, and process() starts the
        // queue.
        final PttCommand command = new ListNavigationCommand();
        CommandQueue.getInstance().enqueueInGroup(checkListCommand, PttCommand.CommandGroup.FAVORITE);
        CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.FAVORITE);
        CommandQueue.getInstance().process();
        command.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object data) {

                // Each callback carries the whole list so far, not only new rows, so the insert
                // range is the growth since the last callback; for example, 20 rows before and 35
                // now notifies 15 rows inserted at position 20. The clone gives the adapter its
                // own list, separate from the one the command passed in.
                ArrayList<PTTBoard> newBoards = (ArrayList<PTTBoard>) data;
                int preSize = boards.size();
                boards = (ArrayList<PTTBoard>) newBoards.clone();
                int newSize = boards.size();
                adapter.notifyItemRangeInserted(preSize, newSize - preSize);
            }

            @Override
            public void onPartial(Object data) {
                // Handled exactly like onCompleted, so partial pages appear as they arrive.
                ArrayList<PTTBoard> newBoards = (ArrayList<PTTBoard>) data;
                int preSize = boards.size();
                boards = (ArrayList<PTTBoard>) newBoards.clone();
                int newSize = boards.size();
                adapter.notifyItemRangeInserted(preSize, newSize - preSize);
            }
        });
    }

    /**
     * Copies only the new-article flag onto the first row whose name matches ignoring case; if no
     * row matches, nothing changes, and the caller must refresh the adapter.
     */
    public void updateBoard(PTTBoard newBoard) {
        for (PTTBoard board : boards) {
            if (board.getName().equalsIgnoreCase(newBoard.getName())) {
                board.setHasNewArticles(newBoard.isHasNewArticles());
                break;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnsiTextUtils.applyOrientation(this);
        // The "description" extra is optional and is set only for categories by the click handler
        // below.
        folderNodes =  getIntent().getParcelableArrayListExtra("FavFolderNodes");
        description = getIntent().getStringExtra("description");
        setContentView(R.layout.activity_favorite_folder);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The title is the last node's name, which the click handler takes from the board
        // description for folders and from the board name for categories.
        getSupportActionBar().setTitle(currentFolderTitle());

        if (!TextUtils.isEmpty(description)){
            getSupportActionBar().setSubtitle(description);
        }

        recyclerView = findViewById(R.id.favoriteRecyclerView);
        CatchExceptionLinearLayoutManager  mLayoutManager = new CatchExceptionLinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new FavoriteAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new DividerDecoration(this, Color.BLACK));
        // Runs after the adapter is attached, because the command callbacks notify it.
        loadFavorites();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the instance at the root path queues LeaveCommand; closing a nested folder queues
        // nothing.
        if (folderNodes.size() == 1) {  // top-level folder
            LeaveCommand leaveCommand = new LeaveCommand();
            CommandQueue.getInstance().enqueueInGroup(leaveCommand, PttCommand.CommandGroup.FAVORITE);
            CommandQueue.getInstance().process();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to previous activity (if there is any)
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, including starting a subfolder activity, marks this screen for a refresh when
        // it comes back.
        needsRefresh = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnsiTextUtils.applyOrientation(this);

        if (needsRefresh) {
            // Cleared before queueing, so a later resume queues another refresh only after another
            // pause.
            needsRefresh = false;

            PttCommand checkListCommand = new CheckListCommand(folderNodes);
            // Queued without a group, unlike the commands in loadFavorites.
            CommandQueue.getInstance().enqueue(checkListCommand);
            checkListCommand.setListener(new PttCommand.CommandListener() {
                @Override
                public void onCompleted(Object data) {


                    // The flags are read from the terminal's current state rather than from the
                    // callback data; if the state is not a FavoriteFolderState, nothing changes.
                    if (Terminal.getInstance().getPttState() instanceof FavoriteFolderState) {
                        List<PTTBoard> boardList = ((FavoriteFolderState) Terminal.getInstance().getPttState()).getBoards();
                        if (boardList == null) return; // todo: may need to handle if this is null
                        for (PTTBoard board : boardList) {
                            // update activity data first
                            updateBoard(board);
                            // activity data is copied from others' data structure, so also update those data
                            FavoriteBoardManager.getInst().updateBoardNewFlag(board);
                            TopBoardManager.getInst().updateBoardNewFlag(board);
                        }
                        // A full refresh is used because a flag may change on any row.
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            CommandQueue.getInstance().process();
        }
    }

    /**
     * Adapter over the enclosing activity's boards field; it also receives drag and swipe
     * callbacks through FavoriteFragment.FavoriteItemTouchListener.
     */
    class FavoriteAdapter extends RecyclerView.Adapter<BoardViewHolder> implements FavoriteFragment.FavoriteItemTouchListener {

        public FavoriteAdapter() {}

        @Override
        public int getItemCount() {
            return boards.size();
        }


        public PTTBoard getBoard(final int position) {
            return boards.get(position);
        }

        @Override
        public BoardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            BoardViewHolder holder = null;
            // Types come from getItemViewType: 2 folder and 5 category get the favorite row with
            // their type, 1 plain board gets the same row as a FAVORITE list item, and 3 uses the
            // separator layout. Any other type would return null, but getItemViewType returns only
            // these four.
            switch (viewType) {
                case 2:
                case 5:
                    v = getLayoutInflater().inflate(R.layout.favorite_item, parent, false);
                    holder = new BoardViewHolder(v, viewType); break;
                case 1: {
                    v = getLayoutInflater().inflate(R.layout.favorite_item, parent, false);
                    holder = new BoardViewHolder(v, BoardViewHolder.BoardListType.FAVORITE);
                    break;
                }
                case 3:
                    v = getLayoutInflater().inflate(R.layout.favorite_separator,parent,false);
                    holder = new BoardViewHolder(v, viewType);
                    break;
            }

            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            PTTBoard b = getBoard(position);
            // Checks run in this order, so a folder whose name starts with six dashes is still
            // type 2, and the separator test comes before the category flag.
            if (b.isFolder()) return 2;
            if (b.getName().startsWith("------")) return 3;
            if (b.isCategory()) return 5;

            return 1;
        }

        @Override
        public void onBindViewHolder(final BoardViewHolder holder, final int position) {
            final PTTBoard board = boards.get(position);
            holder.bind(FavoriteFolderActivity.this, board);

            // Only folders and categories get a click listener here; plain boards and separators
            // get none.
            if (getItemViewType(position) == 2 || getItemViewType(position) == 5) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(FavoriteFolderActivity.this, FavoriteFolderActivity.class);
                        // The path is cloned so adding the child node leaves this activity's
                        // folderNodes unchanged; the new activity receives the parent path plus
                        // one node.
                        ArrayList<FavoriteFolder> nodes = (ArrayList<FavoriteFolder>) folderNodes.clone();
                        FavoriteFolder folder = new FavoriteFolder();
                        if (getItemViewType(position) == 5) {
                            // a category uses its name as title and its description as subtitle
                            folder.name = board.getName();
                            i.putExtra("description", board.getDescription());
                        } else {
                            // For a folder the description becomes the child's title, and no
                            // subtitle is passed.
                            folder.name = board.getDescription();
                        }
                        folder.id = board.getId();
                        nodes.add(folder);
                        i.putExtra("FavFolderNodes", nodes);
                        startActivity(i);

                        FirebaseEvents.logEnterFavoriteFolder();
                    }
                });
            }
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Moves the item by swapping neighbours one step at a time, which shifts the rows in
            // between; for example, moving 2 to 5 swaps (2,3), (3,4), (4,5), so the rows that were
            // at 3 to 5 move up by one. Only the local list changes; no command is queued here.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(boards, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(boards, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onItemDismiss(int position) {
            // Removes the row from this activity's list only; no command is queued.
            boards.remove(position);
            notifyItemRemoved(position);
        }
    }
}
