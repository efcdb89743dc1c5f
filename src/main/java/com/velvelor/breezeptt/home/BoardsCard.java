/*
 * Home-screen card that shows a horizontal strip of boards, folders and categories. Subclasses
 * fill the shared boards list and can react through onBoardBound and onTitleClick.
 * createViewHolder inflates the card and keeps the holder in cardHolder, which showLoading and
 * hideLoading then use, so those two do nothing until the view exists. Each bind of the holder
 * creates the adapter once, then gives it a copy of boards with separators removed and redraws.
 * Tapping an item opens the folder view for folders and categories, or the board view otherwise.
 * Long-pressing an item or the card, or touching the drag handle, asks the home fragment to start
 * a drag.
 */
package com.velvelor.breezeptt.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.AppRequestBuilder;
import com.velvelor.breezeptt.BoardViewActivity;
import com.velvelor.breezeptt.FavoriteFolderActivity;
import com.velvelor.breezeptt.GlideHelper;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.boards.BoardCoverCache;
import com.velvelor.breezeptt.home.card.HomeCard;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.terminal.PttActions;

import java.io.File;
import java.util.ArrayList;

public abstract class BoardsCard extends HomeCard {
    /**
     * Shown in the title text each time the holder binds.
     */
    String title;
    /**
     * Filled by subclasses. The adapter never shows this list directly but a copy taken at each
     * bind, so changes appear only after the holder binds again.
     */
    protected ArrayList<PTTBoard> boards = new ArrayList<>();
    HomeFragment homeFragment;
    /**
     * Set only by createViewHolder and null before that, which is why the loading helpers check
     * it. Item long-presses also drag this holder, whatever item was pressed.
     */
    BoardsCardHolder cardHolder;

    public BoardsCard(HomeFragment homeFragment, String title) {
        this.homeFragment = homeFragment;
        this.title = title;
    }

    protected void hideLoading() {
        if (cardHolder == null) return;
        cardHolder.loadingView.setVisibility(View.GONE);
    }

    protected void showLoading() {
        if (cardHolder == null) return;
        cardHolder.loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public BoardsCardHolder createViewHolder(Activity activity, ViewGroup parent) {
        View view = activity.getLayoutInflater().inflate(R.layout.card_boards, parent, false);

        cardHolder = new BoardsCardHolder(view);
        return cardHolder;
    }

    /**
     * Holder for one board tile in the horizontal strip.
     */
    class BoardViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView nameText;
        private View root;

        public BoardViewHolder(View view) {
            super(view);
            root = view;
            nameText = view.findViewById(R.id.boardName);
            thumbnail = view.findViewById(R.id.boardThumbnail);

            // A long press on any tile drags the whole card, not the tile.
            view.setOnLongClickListener(v -> {
                homeFragment.startDrag(cardHolder);
                return true;
            });
        }

        /**
         * Called by the adapter for every position. It resets the label, click listener, thumbnail
         * and enabled look each time, so a recycled holder keeps nothing from the previous board.
         */
        public void bind(PTTBoard board) {

            // Folders are labelled by their description. Boards use the display name
            // BoardCoverCache returns for the board name.
            if (board.isFolder()) {
                nameText.setText(board.getDescription());
            } else {
                nameText.setText(BoardCoverCache.getBoardName(board.getName()));
            }

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the TopBoardCard and FavoritesCard subclasses log a usage event; other
                    // cards log nothing here.
                    if (BoardsCard.this instanceof TopBoardCard) {
                        FirebaseEvents.logUseTopBoardsCard();
                    } else if (BoardsCard.this instanceof FavoritesCard) {
                        FirebaseEvents.logUseFavoriteCard();
                    }
                    if (board.isCategory() || board.isFolder()) {
                        // open the favorite folder view for a folder or category
                        Intent intent = new Intent(homeFragment.getActivity(), FavoriteFolderActivity.class);

                        // The folder activity gets a path list of one node under "FavFolderNodes".
                        // A category node uses the board name and a folder node uses the
                        // description, and both carry the board's id.
                        ArrayList<PttActions.FavoriteFolder> nodes = new ArrayList<>();
                        PttActions.FavoriteFolder node = new PttActions.FavoriteFolder();
                        if (board.isCategory()) {
                            node.name = board.getName();
                        } else {
                            node.name = board.getDescription();
                        }

                        node.id = board.getId();
                        nodes.add(node);
                        intent.putExtra("FavFolderNodes", nodes);

                        // Only categories pass their description as a separate extra.
                        if (board.isCategory()) {
                            intent.putExtra("description", board.getDescription());
                        }
                        homeFragment.getActivity().startActivity(intent);
                    } else {
                        // open the board view
                        Intent intent = new Intent(homeFragment.getActivity(), BoardViewActivity.class);
                        // The board view is opened by board name alone.
                        intent.putExtra("board", board.getName());
                        homeFragment.getActivity().startActivity(intent);
                    }
                }
            });

            // Without an activity no image request is built. The click listener above is already set, so
            // the item stays clickable.
            if (homeFragment.getActivity() == null) {
                return;
            }

            // Thumbnail source, in order: a cached cover file loaded through Glide, then a bundled
            // asset bitmap, then the default cover drawable.
            File cache = BoardCoverCache.getCachedCoverFile(board.getName());
            if (cache != null) {
                AppRequestBuilder<Drawable> request = GlideHelper.getRequests(homeFragment.getActivity())
                    .loadFromFile(cache);
                // The Glide signature is keyed on the file's last-modified time. A rewritten cover
                // file therefore gets a new cache key instead of reusing the earlier cached image.
                request.applyRequestOptions(new com.bumptech.glide.signature.ObjectKey(Long.toString(cache.lastModified())));
                request.into(thumbnail);
            } else {
                Bitmap bitmap = BoardCoverCache.loadAssetCover(board.getName());
                if (bitmap != null) {
                    thumbnail.setImageBitmap(bitmap);
                } else {
                    thumbnail.setImageDrawable(PTTApplication.getInstance().getResources().getDrawable(R.drawable.default_boadcover));
                }
            }

            // Disabled boards ignore taps and are drawn at half opacity. Both properties are set
            // in every case because holders are recycled across boards.
            if (board.isEnabled()) {
                root.setEnabled(true);
                root.setAlpha(1f);
            } else {
                root.setEnabled(false);
                root.setAlpha(0.5f);
            }
        }
    }

    /**
     * Adapter over its own filtered copy of the card's boards.
     */
    public class BoardAdapter extends RecyclerView.Adapter<BoardViewHolder> {
        ArrayList<PTTBoard> boards;

        /**
         * Entries are collected first and removed afterwards, because removing inside a for-each
         * loop over the same ArrayList throws ConcurrentModificationException. Each collected
         * entry is removed by equality.
         */
        private void removeSeparators() {
            ArrayList<PTTBoard> removedBoards = new ArrayList<PTTBoard>();
            for (PTTBoard board : boards) {
                if (board.isSeparator()) {
                    removedBoards.add(board);
                }
            }

            for (PTTBoard removedBoard : removedBoards) {
                boards.remove(removedBoard);
            }
        }

        public void setBoards(ArrayList<PTTBoard> b) {
            // ArrayList.clone is a shallow copy. Removing separators therefore leaves the card's
            // boards list intact, while the PTTBoard objects themselves are shared.
            boards = (ArrayList<PTTBoard>) b.clone();
            removeSeparators();
        }

        @Override
        public int getItemCount() {
            // Before setBoards is first called, the adapter reports no items.
            return boards == null ? 0 : boards.size();
        }

        @Override
        public void onBindViewHolder(BoardViewHolder holder, int position) {
            Logger.logVerbose("HOME", "board onBindViewHolder");
            holder.bind(boards.get(position));
            // The subclass hook receives the size of the filtered list, so separators are not
            // counted. For example, 5 boards with 1 separator report size 4.
            onBoardBound(boards.get(position), position, boards.size());
        }

        @Override
        public BoardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Logger.logVerbose("HOME", "board onCreateViewHolder");
            // Needs the fragment to be attached, because it inflates with the activity's inflater.
            View view = homeFragment.getActivity().getLayoutInflater().inflate(R.layout.board_item, parent, false);
            return new BoardViewHolder(view);
        }
    }

    /**
     * No-op by default; subclasses override it to react when a tile is bound.
     */
    public void onBoardBound(PTTBoard board, int position, int size) {
    }

    /**
     * No-op by default; called when the card title is tapped.
     */
    public void onTitleClick() {
    }

    /**
     * Card-level holder: title, horizontal board list, drag handle and loading overlay.
     */
    public class BoardsCardHolder extends CardViewHolder {
        TextView titleText;
        RecyclerView boardList;
        BoardAdapter adapter;
        ImageView dragHandle;
        RelativeLayout loadingView;

        public BoardsCardHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.txtTitle);
            boardList = itemView.findViewById(R.id.recentBoards);
            dragHandle = itemView.findViewById(R.id.drag_handler);
            loadingView = itemView.findViewById(R.id.progressLoading);
            boardList.setNestedScrollingEnabled(false);

            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoardsCard.this.onTitleClick();
                }
            });

            // A long press anywhere on the card starts the same drag as the handle.
            itemView.setOnLongClickListener(v -> {
                BoardsCard.this.homeFragment.startDrag(BoardsCard.this.cardHolder);
                return true;
            });
        }

        @Override
        public void bind(HomeCard card) {
            super.bind(card);

            titleText.setText(title);

            // ACTION_DOWN on the handle starts the drag at once and consumes the touch. Other
            // actions return false so they pass through.
            dragHandle.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        homeFragment.startDrag(BoardsCardHolder.this);
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            if (card instanceof BoardsCard) {
                BoardsCard boardsCard = (BoardsCard) card;
                // The adapter and its horizontal layout manager are created only on the first bind
                // of this holder; later binds reuse them.
                if (adapter == null) {
                    adapter = new BoardAdapter();

                    boardList.setLayoutManager(new LinearLayoutManager(homeFragment.getContext(), LinearLayoutManager.HORIZONTAL, false));
                    boardList.setAdapter(adapter);
                }

                // Every bind takes a fresh copy of the current boards and redraws all tiles.
                adapter.setBoards(boards);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
