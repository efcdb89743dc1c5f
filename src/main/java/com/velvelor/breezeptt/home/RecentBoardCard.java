/*
 * Shows a home-screen card of recently visited boards as a horizontal strip of cover tiles, backed
 * by a live Realm query of BoardVisitedRecord rows. refresh() re-runs that query for the current
 * host and user and updates the holder's visibility. The holder's bind() passes the results to one
 * BoardAdapter. Each tile opens its board, and delete-all clears the queried records after a
 * confirmation dialog. boardRecords, boardHolder and openRealm are shared by the card and its
 * inner classes, and boardRecords is null until the first refresh().
 */
package com.velvelor.breezeptt.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.velvelor.breezeptt.AppRequestBuilder;
import com.velvelor.breezeptt.BoardViewActivity;
import com.velvelor.breezeptt.GlideHelper;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.boards.BoardCoverCache;
import com.velvelor.breezeptt.home.card.HomeCard;
import com.velvelor.breezeptt.model.BoardVisitedRecord;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.terminal.Terminal;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.List;

public class RecentBoardCard extends HomeCard {
    public static String RECENT_BOARD_KEY = "recentBoard";
    HomeFragment homeFragment;
    /**
     * Null until refresh() runs. After that it holds live results kept open by openRealm, ordered
     * newest visit first.
     */
    public RealmResults<BoardVisitedRecord> boardRecords = null;
    RecentBoardCardHolder boardHolder;
    /**
     * Realm that owns boardRecords; it is closed and replaced on every refresh().
     */
    private Realm openRealm;


    @Override
    public CardType getType() {
        return CardType.CARD_RECENTBOARDS;
    }

    @Override
    public String getKey() {
        return RECENT_BOARD_KEY;
    }

    @Override
    public void refresh() {
        // Visited boards of the current host, for the current user or no user
        Realm realm = Realm.getDefaultInstance();
        // The new instance is obtained before the old one is closed, so the results are backed by
        // an open Realm throughout the swap.
        if (openRealm != null) {
            openRealm.close();
        }
        openRealm = realm;
        RealmQuery<BoardVisitedRecord> query = realm.where(BoardVisitedRecord.class);
        query.equalTo("pttHost", AppPreferences.getInstance().getPttType());
        // The host test applies to all rows. The grouped OR then matches the logged-in user's rows
        // or rows whose userid is empty.
        query.beginGroup();
        query.equalTo("userid", Terminal.getInstance().getUserId());
        query.or();
        query.equalTo("userid", "");
        query.endGroup();
        // Most recent visit first, so the strip starts with the board opened last.
        query.sort("dateTime", Sort.DESCENDING);
        boardRecords = query.findAll();
        // Skipped before createViewHolder() has run, since no views exist yet.
        if (boardHolder != null) {
            boardHolder.updateVisibility();
        }
    }

    @Override
    public RecentBoardCard.RecentBoardCardHolder createViewHolder(Activity activity, ViewGroup parent) {
        View v = activity.getLayoutInflater().inflate(R.layout.card_boards, parent, false);
        boardHolder = new RecentBoardCard.RecentBoardCardHolder(v);
        return boardHolder;
    }

    @Override
    public String getTitle() {
        return "最近拜訪看板";
    }

    public RecentBoardCard(HomeFragment f) {
        homeFragment = f;
    }

    /**
     * One cover tile showing a board name and thumbnail; clicking it opens BoardViewActivity for
     * that board.
     */
    class BoardViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView thumbnail;
        private View itemView;

        public BoardViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.boardName);
            thumbnail = (ImageView) itemView.findViewById(R.id.boardThumbnail);

            // A long press on any tile passes the card's holder to startDrag(), so the whole card
            // is dragged.
            itemView.setOnLongClickListener(v -> {
                homeFragment.startDrag(boardHolder);
                return true;
            });
        }

        /**
         * The thumbnail comes from the first source available: a cached cover file loaded through
         * Glide, then a bundled asset cover, then the default cover drawable.
         */
        public void bind(final BoardVisitedRecord record) {
            nameView.setText(BoardCoverCache.getBoardName(record.getBoardName()));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FirebaseEvents.logUseRecentBoardCard();
                    Intent i = new Intent(homeFragment.getActivity(), BoardViewActivity.class);
                    i.putExtra("board", record.getBoardName());
                    homeFragment.getActivity().startActivity(i);
                }
            });
            File cachedCoverFile = BoardCoverCache.getCachedCoverFile(record.getBoardName());
            if (cachedCoverFile != null) {
                // The file's modification time keys the cache so a replaced cover gets reloaded
                AppRequestBuilder<Drawable> builder = GlideHelper.getRequests(homeFragment.getActivity()).loadFromFile(cachedCoverFile);
                builder.applyRequestOptions(new ObjectKey(Long.toString(cachedCoverFile.lastModified())));
                builder.into(thumbnail);
            } else {
                Bitmap bitmap = BoardCoverCache.loadAssetCover(record.getBoardName());
                if (bitmap != null) {
                    thumbnail.setImageBitmap(bitmap);
                } else {
                    thumbnail.setImageDrawable(PTTApplication.getInstance().getResources().getDrawable(R.drawable.default_boadcover));
                }
            }
        }
    }

    /**
     * Created without records; setRecords() supplies them on each holder bind.
     */
    public class BoardAdapter extends RecyclerView.Adapter<BoardViewHolder> {

        List<BoardVisitedRecord> records;

        public BoardAdapter() {

        }

        public void setRecords(List<BoardVisitedRecord> boardRecords) {
            records = boardRecords;
        }

        @Override
        public int getItemCount() {
            // Reports zero while no records have been set, so the list can have this adapter
            // attached before any results are handed over.
            return records == null ? 0 : records.size();
        }

        @Override
        public void onBindViewHolder(final BoardViewHolder holder, int position) {
            holder.bind(records.get(position));
        }

        @Override
        public BoardViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
            View v1 = homeFragment.getActivity().getLayoutInflater()
                    .inflate(R.layout.board_item, parent, false);
            BoardViewHolder vh = new BoardViewHolder(v1);
            return vh;
        }
    }

    /**
     * Holder for the card: the title, the horizontal board list, the delete-all button, the empty
     * text and the drag handle.
     */
    public class RecentBoardCardHolder extends CardViewHolder {
        TextView titleView;
        RecyclerView boardList;
        ImageView deleteAllButton;
        BoardAdapter adapter;
        ImageView dragHandle;
        TextView emptyText;

        public RecentBoardCardHolder(View itemView) {
            super(itemView);
            boardList = (RecyclerView) itemView.findViewById(R.id.recentBoards);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
            dragHandle = (ImageView) itemView.findViewById(R.id.drag_handler);
            deleteAllButton = (ImageView) itemView.findViewById(R.id.imgDeleteAll);
            emptyText = (TextView) itemView.findViewById(R.id.emptyText);

            // Turns off nested scrolling, so the strip does not pass nested scroll events to its
            // parent.
            boardList.setNestedScrollingEnabled(false);

            titleView.setText(RecentBoardCard.this.getTitle());

            deleteAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(homeFragment.getActivity())
                            .setMessage("確定要刪除所有的拜訪看板紀錄嗎?")
                            .setTitle("警告")
                            .setPositiveButton("確定刪除", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Realm deleteRealm = Realm.getDefaultInstance();
                                    deleteRealm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            // Counted before the delete because the live
                                            // boardRecords is empty afterwards. With 6 visited
                                            // boards, positions 0 to 5 are notified as removed.
                                            int itemCount = adapter.getItemCount();
                                            boardRecords.deleteAllFromRealm();
                                            adapter.notifyItemRangeRemoved(0, itemCount);
                                            updateVisibility();
                                        }
                                    });
                                    deleteRealm.close();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }).show();
                }
            });

            itemView.setOnLongClickListener(v -> {
                homeFragment.startDrag(boardHolder);
                return true;
            });
        }

        /**
         * Shows either the list or the empty text. With no records, delete-all is set to INVISIBLE
         * rather than GONE, so it keeps its layout space.
         */
        private void updateVisibility() {
            if (boardRecords.size() > 0) {
                emptyText.setVisibility(View.GONE);
                boardList.setVisibility(View.VISIBLE);
                deleteAllButton.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.VISIBLE);
                boardList.setVisibility(View.GONE);
                deleteAllButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void bind(HomeCard card) {
            super.bind(card);
            dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        homeFragment.startDrag(RecentBoardCardHolder.this);
                        return true;
                    }
                    return false;
                }
            });
            // Only a RecentBoardCard supplies records. The adapter and horizontal layout manager
            // are set up once, then given the latest boardRecords on every bind.
            if (card instanceof RecentBoardCard) {
                RecentBoardCard boardCard = (RecentBoardCard) card;
                if (adapter == null) {
                    adapter = new BoardAdapter();
                    boardList.setLayoutManager(new LinearLayoutManager(homeFragment.getContext(), RecyclerView.HORIZONTAL, false));
                    boardList.setAdapter(adapter);
                }
                adapter.setRecords(boardCard.boardRecords);
                adapter.notifyDataSetChanged();
                // Rechecks the empty state against the records just handed to the adapter.
                updateVisibility();
            }
        }
    }

}
