/*
 * Home card that lists the followed articles stored in Realm. refresh runs the query into
 * monitorItems. The card holder's bind creates ArticleAdapter once, and the adapter reads
 * monitorItems by position. The inner classes share monitorItems, editMode, cardHolder and
 * articleAdapter. Single and bulk deletes run in Realm transactions, notify the adapter with the
 * positions removed, and then updateEmptyState switches between the list and the empty text.
 */
package com.velvelor.breezeptt.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.MonitorArticleActivity;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.articleView.ThreadFlowActivity;
import com.velvelor.breezeptt.boards.BoardCoverCache;
import com.velvelor.breezeptt.home.card.HomeCard;
import com.velvelor.breezeptt.model.MonitorArticleItem;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.terminal.Terminal;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * Home card listing the followed articles of the current host, newest first. A row opens its
 * article, its thread line opens the thread; edit mode removes single rows, and the title opens
 * the full followed-articles screen.
 */
public class MonitorArticleCard extends HomeCard {
    /**
     * Same value that getKey returns as the card's identity.
     */
    public static String cardId = "monitorArticle";
    HomeFragment homeFragment;
    /**
     * Live query results. They stay null until refresh runs, and getItemCount reports 0 until
     * then.
     */
    public RealmResults<MonitorArticleItem> monitorItems;
    ArticleAdapter articleAdapter;
    /**
     * Null until createViewHolder runs; updateEmptyState does nothing while it is null.
     */
    MonitorArticleCardHolder cardHolder = null;
    /**
     * Read by every row bind to show or hide its remove button. It is written through setEditMode,
     * which keeps it false for an empty list.
     */
    boolean editMode = false;
    /**
     * Realm instance that backs monitorItems. It stays open until the next refresh replaces it.
     */
    private Realm monitorRealm = null;

    public MonitorArticleCard(HomeFragment f) {
        homeFragment = f;
    }

    @Override
    public CardType getType() {
        return CardType.CARD_MONITORARTICLES;
    }

    @Override
    public String getKey() {
        return cardId;
    }

    @Override
    public String getTitle() {
        return "追蹤文章";
    }

    /**
     * Needs monitorItems to be set, so call it only after refresh has run.
     */
    private void updateEmptyState() {
        if (cardHolder == null)
            return;
        if (monitorItems.size() > 0) {
            cardHolder.editButton.setVisibility(View.VISIBLE);
            cardHolder.deleteAllButton.setVisibility(View.VISIBLE);
            cardHolder.monitorList.setVisibility(View.VISIBLE);
            cardHolder.emptyText.setVisibility(View.GONE);
        } else {
            // An empty list leaves edit mode, so the edit icon loses its tint before the buttons
            // are hidden.
            cardHolder.setEditMode(false);
            cardHolder.editButton.setVisibility(View.GONE);
            cardHolder.deleteAllButton.setVisibility(View.GONE);
            cardHolder.monitorList.setVisibility(View.GONE);
            cardHolder.emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refresh() {
        // Followed articles of the current host, for the current user or no user
        Realm previousRealm = monitorRealm;
        monitorRealm = Realm.getDefaultInstance();
        RealmQuery<MonitorArticleItem> query = monitorRealm.where(MonitorArticleItem.class);
        query.equalTo("pttHost", AppPreferences.getInstance().getPttType());
        // The group makes the filter pttHost AND (userid = current user OR userid = ""), so items
        // saved with an empty user id show for every user on that host.
        query.beginGroup();
        query.equalTo("userid", Terminal.getInstance().getUserId());
        query.or();
        query.equalTo("userid", "");
        query.endGroup();
        // The most recently followed items come first.
        query.sort("startMonitorTime", Sort.DESCENDING);
        monitorItems = query.findAll();
        // Closing the old Realm happens after the reassignment, so the adapter never reads results
        // from a closed instance.
        if (previousRealm != null)
            previousRealm.close();
        updateEmptyState();
    }

    @Override
    public MonitorArticleCardHolder createViewHolder(Activity activity, ViewGroup parent) {
        View v = activity.getLayoutInflater().inflate(R.layout.card_recentarticles, parent, false);
        bindSettingsButton(activity, v);
        cardHolder = new MonitorArticleCardHolder(v);
        return cardHolder;
    }

    class ArticleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtextView;
        private TextView dateView;
        private ImageView removeButton;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.article_title);
            subtextView = (TextView) itemView.findViewById(R.id.subtext);
            dateView = (TextView) itemView.findViewById(R.id.date);
            removeButton = itemView.findViewById(R.id.imgRemove);

            // Long-pressing any row drags the whole card, not the row.
            itemView.setOnLongClickListener(v -> {
                homeFragment.startDrag(cardHolder);
                return true;
            });
        }

        public void bind(final MonitorArticleItem item) {
            // The title is the board name from BoardCoverCache in bracketed tag style, then a
            // space and the subject.
            SpannableStringBuilder titleStr = AnsiTextUtils.makeBracketedTag(BoardCoverCache.getBoardName(item.getBoardName()))
                    .append(new SpannableStringBuilder(" " + item.getSubject()));
            titleView.setText(titleStr);
            // Items with an update get a "推 " prefix before the author, for example "推 作者:abc".
            subtextView.setText((item.hasUpdate() ? "推 " : "") + "作者:" + item.getAuthor());

            // The thread line shows only when the thread holds more than this article.
            if (item.getTotalThreadArticleCount() > 1) {
                dateView.setVisibility(View.VISIBLE);
                // With 3 unread articles the line reads "討論串 3未讀" in orange; with none it is plain
                // grey "討論串".
                if (item.getUnreadThreadArticleCount() > 0) {
                    dateView.setText("討論串 " + item.getUnreadThreadArticleCount() + "未讀");
                    dateView.setTextColor(Color.parseColor("#f2a602"));
                } else {
                    dateView.setText("討論串");
                    dateView.setTextColor(Color.GRAY);
                }
                dateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FirebaseEvents.logEnterFollowThreadInHome();
                        String threadTitle = item.getSubject();
                        // "Re: " is 4 characters long, so "Re: Hello" becomes "Hello", and the
                        // thread screen gets the base title.
                        if (threadTitle.startsWith("Re: "))
                            threadTitle = threadTitle.substring(4);
                        Intent i = new Intent(homeFragment.getActivity(), ThreadFlowActivity.class);
                        i.putExtra("boardName", item.getBoardName());
                        i.putExtra("threadTitle", threadTitle);
                        homeFragment.getActivity().startActivity(i);
                    }
                });
            } else {
                dateView.setVisibility(View.GONE);
                // Holders are recycled, so the listener has to be cleared; otherwise a
                // single-article row would keep an earlier item's thread click.
                dateView.setOnClickListener(null);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FirebaseEvents.logEnterFollowArticleInHome();
                    Intent i = new Intent(homeFragment.getActivity(), ArticleViewActivity.class);
                    i.putExtra("board", item.getBoardName());
                    i.putExtra("AID", item.getAID());
                    i.putExtra("title", item.getSubject());
                    i.putExtra("author", item.getAuthor());
                    homeFragment.getActivity().startActivity(i);
                }
            });

            // Depends on the shared editMode flag; the edit button calls notifyDataSetChanged so
            // that every row rebinds to the new mode.
            if (editMode) {
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FirebaseEvents.logDeleteFollowedInHome();
                        Realm db = Realm.getDefaultInstance();
                        try {
                            db.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    // The position is read before the item is deleted, so
                                    // notifyItemRemoved gets the row as it was before the delete.
                                    int pos = getAdapterPosition();
                                    item.deleteFromRealm();
                                    articleAdapter.notifyItemRemoved(pos);
                                    updateEmptyState();
                                }
                            });
                        } finally {
                            // Closed in finally, so the instance opened above is released even if
                            // the transaction throws.
                            db.close();
                        }
                    }
                });
            } else {
                removeButton.setVisibility(View.GONE);
            }
        }
    }

    public class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder> {

        @Override
        public void onBindViewHolder(final ArticleViewHolder holder, int position) {
            holder.bind(monitorItems.get(position));
        }

        @Override
        public int getItemCount() {
            // Returns 0 before the first refresh, so the list can be bound before any query has
            // run.
            return monitorItems == null ? 0 : monitorItems.size();
        }

        @Override
        public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = homeFragment.getActivity().getLayoutInflater()
                    .inflate(R.layout.home_recent_articleitem, parent, false);
            return new ArticleViewHolder(v);
        }
    }

    public class MonitorArticleCardHolder extends CardViewHolder {
        TextView titleView;
        RecyclerView monitorList;
        ImageView deleteAllButton;
        ImageView editButton;
        ImageView dragHandle;
        TextView emptyText;

        public MonitorArticleCardHolder(View itemView) {
            super(itemView);
            monitorList = (RecyclerView) itemView.findViewById(R.id.monitorArticles);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
            editButton = (ImageView) itemView.findViewById(R.id.imgEdit);
            deleteAllButton = (ImageView) itemView.findViewById(R.id.imgDeleteAll);
            emptyText = (TextView) itemView.findViewById(R.id.emptyText);
            dragHandle = itemView.findViewById(R.id.drag_handler);

            titleView.setText(getTitle());
            emptyText.setText("目前沒有追蹤文章");
            // Nested scrolling is disabled so that the card's list moves with the outer home list.
            monitorList.setNestedScrollingEnabled(false);

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the mode; setEditMode will not turn it on for an empty list. The
                    // adapter refresh then shows or hides every remove button.
                    setEditMode(!editMode);
                    if (articleAdapter != null) {
                        articleAdapter.notifyDataSetChanged();
                    }
                }
            });

            // Tapping the title opens the full followed-articles screen.
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked because the fragment may no longer have an activity when the title
                    // is tapped.
                    if (homeFragment != null && homeFragment.getActivity() != null) {
                        Intent i = new Intent(homeFragment.getActivity(), MonitorArticleActivity.class);
                        homeFragment.getActivity().startActivity(i);
                    }
                }
            });

            deleteAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the positive button deletes; "取消" just closes the dialog.
                    new AlertDialog.Builder(homeFragment.getActivity())
                            .setMessage("確定要刪除所有的追蹤項目嗎?")
                            .setTitle("警告")
                            .setPositiveButton("確定刪除", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    FirebaseEvents.logDeleteAllFollowedInHome();
                                    Realm db = Realm.getDefaultInstance();
                                    try {
                                        db.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                // The count is taken before deleting, because the
                                                // live results, and so getItemCount, drop to 0
                                                // afterwards. With 5 rows, positions 0 to 4 are
                                                // reported removed.
                                                int itemCount = articleAdapter.getItemCount();
                                                monitorItems.deleteAllFromRealm();
                                                // Leaves edit mode so the edit icon loses its tint
                                                // once nothing is left to remove.
                                                setEditMode(false);
                                                articleAdapter.notifyItemRangeRemoved(0, itemCount);
                                                updateEmptyState();
                                            }
                                        });
                                    } finally {
                                        db.close();
                                    }
                                }
                            })
                            .setNegativeButton("取消", null).show();
                }
            });

            // A long press anywhere on the card starts a drag of the whole card, as a long press
            // on a row does.
            itemView.setOnLongClickListener(v -> {
                homeFragment.startDrag(cardHolder);
                return true;
            });
        }

        private void setEditMode(boolean enabled) {
            // Example: enabled true with 0 items still gives editMode false.
            editMode = enabled && monitorItems.size() > 0;
            if (editMode) {
                Drawable d = editButton.getDrawable();
                if (d != null) {
                    // The icon is wrapped and tinted in edit mode. Leaving it loads the original
                    // drawable from resources again, because the tinted wrapper has replaced it.
                    Drawable wrapDrawable = DrawableCompat.wrap(d);
                    DrawableCompat.setTint(wrapDrawable, Color.parseColor("#29B6F6"));
                    editButton.setImageDrawable(wrapDrawable);
                }
            } else {
                editButton.setImageDrawable(ContextCompat.getDrawable(PTTApplication.getInstance(), R.drawable.action_edit));
            }
        }

        @Override
        public void bind(HomeCard card) {
            super.bind(card);
            // The drag handle starts the drag as soon as it is pressed, with no long press needed.
            dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        homeFragment.startDrag(MonitorArticleCardHolder.this);
                        return true;
                    }
                    return false;
                }
            });
            // The adapter and layout manager are created only on the first bind; later binds just
            // notify the adapter.
            if (articleAdapter == null) {
                articleAdapter = new ArticleAdapter();
                monitorList.setLayoutManager(new LinearLayoutManager(homeFragment.getContext(), RecyclerView.VERTICAL, false));
                monitorList.setAdapter(articleAdapter);
            }
            // Each bind refreshes every row, so the list shows the current monitorItems after a
            // refresh.
            articleAdapter.notifyDataSetChanged();
        }
    }
}
