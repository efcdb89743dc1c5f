/*
 * Shows a home-screen card of recently read articles and threads, backed by a live Realm query of
 * ArticleReadRecord rows. refresh() reads the displayCount setting, re-runs the query for the
 * current host and user, and updates the empty state. The card holder's bind() then gives those
 * results to one ArticleAdapter, which shows at most displayCount rows. Each row opens either a
 * thread flow or an article view, and in edit mode it also offers a per-row delete. The holder
 * adds a delete-all button behind a confirmation dialog and an edit-mode toggle. The fields
 * readRecords, editMode, cardHolder and articleAdapter are shared by the card and its inner
 * classes, so bind() shows whatever the last refresh() produced.
 */
package com.velvelor.breezeptt.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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

import com.velvelor.breezeptt.ArticleHistoryActivity;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.articleView.ThreadFlowActivity;
import com.velvelor.breezeptt.boards.BoardCoverCache;
import com.velvelor.breezeptt.home.card.CardSetting;
import com.velvelor.breezeptt.home.card.HomeCard;
import com.velvelor.breezeptt.home.card.SettingType;
import com.velvelor.breezeptt.model.ArticleReadRecord;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.terminal.Terminal;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecentArticleCard extends HomeCard {
    public static String RECENT_ARTICLE_KEY = "recentArticle";
    HomeFragment homeFragment;
    ArrayList<CardSetting> options;
    public RealmResults<ArticleReadRecord> readRecords;
    /**
     * Maximum number of rows the adapter shows. It starts at 5 and is replaced in refresh() by the
     * displayCount setting, but only when that setting parses as an integer.
     */
    int displayCount = 5;
    ArticleAdapter articleAdapter;
    /**
     * Realm that owns readRecords. It is held open so the live results stay usable, and it is
     * closed only when refresh() replaces it.
     */
    private Realm openRealm;
    /**
     * Stays null until createViewHolder() runs; before that, updateEmptyState() returns without
     * doing anything.
     */
    RecentArticleCardHolder cardHolder = null;
    /**
     * Read by every ArticleViewHolder.bind() to decide whether the row's remove button shows. It
     * changes only through setEditMode().
     */
    boolean editMode = false;

    @Override
    public CardType getType() {
        return CardType.CARD_RECENTARTICLES;
    }

    @Override
    public String getKey() {
        return RECENT_ARTICLE_KEY;
    }

    @Override
    public void onSettingsDismissed() {
        // Dismissing the settings asks the home fragment to remove this card item.
        homeFragment.removeCardItem(this);
    }

    /**
     * Switches between two states based on the current size of readRecords: the list with its edit
     * and delete-all buttons, or the empty text. When the list empties, edit mode is also turned
     * off, which restores the plain edit icon, so a record added later does not appear under a
     * tinted icon.
     */
    private void updateEmptyState() {
        if (cardHolder == null)
            return;
        if (readRecords.size() > 0) {
            cardHolder.editButton.setVisibility(View.VISIBLE);
            cardHolder.deleteAllButton.setVisibility(View.VISIBLE);
            cardHolder.monitorList.setVisibility(View.VISIBLE);
            cardHolder.emptyText.setVisibility(View.GONE);
        } else {
            cardHolder.setEditMode(false);
            cardHolder.editButton.setVisibility(View.GONE);
            cardHolder.deleteAllButton.setVisibility(View.GONE);
            cardHolder.monitorList.setVisibility(View.GONE);
            cardHolder.emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refresh() {
        String displayCountSetting = getSettingValue(homeFragment.getContext(), "displayCount");
        // A missing or non-numeric setting throws NumberFormatException, and displayCount keeps
        // its previous value. On the first run that means the default of 5; a setting of "7" gives
        // 7.
        try {
            displayCount = Integer.parseInt(displayCountSetting);
        } catch (NumberFormatException e1) {
        }
        // Refresh records of the current host, for the current user or no user
        Realm realm = Realm.getDefaultInstance();
        // The new instance is obtained before the old one is closed, so the thread's Realm stays
        // open across the swap and this card holds only one instance at a time.
        if (openRealm != null) {
            openRealm.close();
        }
        openRealm = realm;
        RealmQuery<ArticleReadRecord> query = realm.where(ArticleReadRecord.class);
        query.equalTo("pttHost", AppPreferences.getInstance().getPttType());
        // The host test applies to every row. The grouped OR then accepts rows of the logged-in
        // user or rows with an empty userid; without the group, the OR would also take in the host
        // condition.
        query.beginGroup();
        query.equalTo("userid", Terminal.getInstance().getUserId());
        query.or();
        query.equalTo("userid", "");
        query.endGroup();
        // Sorted newest read first, so the adapter's first displayCount positions are the most
        // recently read records.
        query.sort("readTime", Sort.DESCENDING);
        // findAll() returns live results tied to openRealm, so rows deleted later drop out of
        // readRecords without a new query. The delete handlers rely on this when they recheck the
        // size.
        readRecords = query.findAll();
        updateEmptyState();
    }

    @Override
    public RecentArticleCardHolder createViewHolder(Activity activity, ViewGroup parent) {
        View v = activity.getLayoutInflater().inflate(R.layout.card_recentarticles, parent, false);
        bindSettingsButton(activity, v);
        // Kept so refresh(), the row listeners and the drag calls all reach the same holder.
        cardHolder = new RecentArticleCardHolder(v);
        return cardHolder;
    }

    @Override
    public List<CardSetting> getSettings() {
        // Built once and then reused. The single option lets the user pick 1 to 9 rows, default
        // "5", stored under the displayCount key that refresh() reads.
        if (options == null) {
            options = new ArrayList<>();
            options.add(new CardSetting("顯示數量", "displayCount", SettingType.OPTION_LIST, "5", new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9"}, new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9"}, true));
        }
        return options;
    }

    @Override
    public String getTitle() {
        return "最近閱讀";
    }

    public RecentArticleCard(HomeFragment f) {
        homeFragment = f;
    }

    /**
     * One row of the list. bind() fills the title, time and detail texts and wires the click,
     * long-click and remove handlers for one record.
     */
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

            // A long press on a row passes the card's holder to startDrag(), so the whole card is
            // dragged, not the row.
            itemView.setOnLongClickListener(v -> {
                homeFragment.startDrag(cardHolder);
                return true;
            });
        }

        /**
         * Picks a label by calendar day. The same year and day-of-year as now gives "今天 " plus the
         * time, and the day before gives "昨天 " plus the time. Another day this year gives weekday,
         * month and day, and older dates add the year. Moving a clone of now back one day keeps
         * the check correct across years: viewed on Jan 1, yesterdayCal is Dec 31 of the prior
         * year, so a record read that day matches on both year and day.
         */
        public String formatTime(long millis) {
            Calendar targetCal = Calendar.getInstance();
            targetCal.setTimeInMillis(millis);
            Calendar nowCal = Calendar.getInstance();
            Calendar yesterdayCal = (Calendar) nowCal.clone();
            yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
            if (nowCal.get(Calendar.YEAR) == targetCal.get(Calendar.YEAR)
                    && nowCal.get(Calendar.DAY_OF_YEAR) == targetCal.get(Calendar.DAY_OF_YEAR)) {
                return "今天 " + DateFormat.format("h:mm aa", targetCal);
            } else if (yesterdayCal.get(Calendar.YEAR) == targetCal.get(Calendar.YEAR)
                    && yesterdayCal.get(Calendar.DAY_OF_YEAR) == targetCal.get(Calendar.DAY_OF_YEAR)) {
                return "昨天 " + DateFormat.format("h:mm aa", targetCal);
            } else if (nowCal.get(Calendar.YEAR)
                    == targetCal.get(Calendar.YEAR)) {
                return DateFormat.format("EEEE, MMMM d, h:mm aa", targetCal)
                        .toString();
            } else {
                return DateFormat.format("MMMM dd yyyy, h:mm aa", targetCal)
                        .toString();
            }
        }

        public ArticleViewHolder(TextView itemView) {
            super(itemView);
        }

        /**
         * Builds the title from a bold coloured label, the bracketed board tag and the subject.
         * Thread records get a green 討論串 label, a read/total article count, and open
         * ThreadFlowActivity. Other records get a label chosen by action ("post" yellow, "push"
         * amber), an author line, and open ArticleViewActivity. Any other action leaves the label
         * empty, so only the tag and subject show.
         */
        public void bind(final ArticleReadRecord record) {
            SpannableStringBuilder boardSpan = AnsiTextUtils.makeBracketedTag(BoardCoverCache.getBoardName(record.getBoardName()));
            SpannableStringBuilder out = new SpannableStringBuilder();
            if (record.isThreadArtile()) {
                out = new SpannableStringBuilder("討論串");
                out.setSpan(new ForegroundColorSpan(Color.parseColor("#C5E1A5")), 0, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new StyleSpan(Typeface.BOLD), 0, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The thread label has no trailing space, so spaces are added around the tag here;
                // the post and push labels already end with one.
                out.append(" ").append(boardSpan).append(" ").append(record.getSubject());
                subtextView.setText(formatTime(record.getReadTime()));
                dateView.setText("已讀 " +
                        record.getReadArticleCount() + " 篇 / 共 " + record.getTotalArticleCount() + " 篇");
            } else {
                if ("post".equals(record.getAction())) {
                    out = new SpannableStringBuilder("發表 ");
                    out.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFF176")), 0, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    out.setSpan(new StyleSpan(Typeface.BOLD), 0, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if ("push".equals(record.getAction())) {
                    out = new SpannableStringBuilder("推文 ");
                    out.setSpan(new ForegroundColorSpan(Color.parseColor("#FFC107")), 0, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    out.setSpan(new StyleSpan(Typeface.BOLD), 0, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                out.append(boardSpan).append(" " + record.getSubject());
                subtextView.setText(formatTime(record.getReadTime()));
                dateView.setText("作者:" + record.getAuthor());
            }
            titleView.setText(out);
            // The click listener is set again on every bind because recycled holders move between
            // records.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FirebaseEvents.logUseRecentArticleCard();
                    if (record.isThreadArtile()) {
                        // Thread views receive the board and subject under boardName and
                        // threadTitle. Article views instead receive board, AID, title and author.
                        Intent i = new Intent(homeFragment.getActivity(), ThreadFlowActivity.class);
                        i.putExtra("boardName", record.getBoardName());
                        i.putExtra("threadTitle", record.getSubject());
                        homeFragment.getActivity().startActivity(i);
                    } else {
                        Intent i = new Intent(homeFragment.getActivity(), ArticleViewActivity.class);
                        i.putExtra("board", record.getBoardName());
                        i.putExtra("AID", record.getAID());
                        i.putExtra("title", record.getSubject());
                        i.putExtra("author", record.getAuthor());
                        homeFragment.getActivity().startActivity(i);
                    }
                }
            });

            // Both the visibility and the listener are set on every bind, since a recycled holder
            // may still carry the other mode's state.
            if (editMode) {
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses its own Realm instance for the write and closes it once the
                        // transaction finishes.
                        Realm db = Realm.getDefaultInstance();
                        db.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // The position is read first and then used to animate this row
                                // out. updateEmptyState() then switches to the empty text if this
                                // was the last record.
                                int pos = getAdapterPosition();
                                record.deleteFromRealm();
                                articleAdapter.notifyItemRemoved(pos);
                                updateEmptyState();
                            }
                        });
                        db.close();
                    }
                });
            } else {
                removeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wraps the records list (replaced on each card bind) and shows only its first displayCount items.
     */
    public class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder> {

        List<ArticleReadRecord> records;

        public ArticleAdapter(List<ArticleReadRecord> items) {
            records = items;
        }

        @Override
        public void onBindViewHolder(final ArticleViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case ARTICLE_ENTRY:
                    holder.bind(records.get(position));
                    break;
            }

        }

        @Override
        public int getItemCount() {
            // Caps the row count at displayCount. For example, 12 records with displayCount 5 show
            // 5 rows, while 3 records show all 3.
            if (records.size() <= displayCount) {
                return records.size();
            } else {
                return displayCount;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return ARTICLE_ENTRY;
        }

        @Override
        public ArticleViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
            switch (viewType) {
                case ARTICLE_ENTRY:
                    // Article rows inflate home_recent_articleitem, whose view ids the
                    // ArticleViewHolder(View) constructor looks up.
                    View v1 = homeFragment.getActivity().getLayoutInflater()
                            .inflate(R.layout.home_recent_articleitem, parent, false);
                    ArticleViewHolder vh = new ArticleViewHolder(v1);
                    return vh;

                case LOAD_ALL_ENTRY:
                    TextView t2 =
                            (TextView) homeFragment.getActivity().getLayoutInflater()
                                    .inflate(R.layout.all_article_history_item, parent, false);
                    ArticleViewHolder vh2 = new ArticleViewHolder(t2);
                    return vh2;
            }
            return null;
        }

        private final static int ARTICLE_ENTRY = 1;
        private final static int LOAD_ALL_ENTRY = 2;
    }

    /**
     * Holder for the card itself. The title opens the full reading history, the edit button
     * toggles per-row delete, delete-all clears the queried records after confirmation, and the
     * drag handle or a long press starts a reorder drag.
     */
    public class RecentArticleCardHolder extends CardViewHolder {
        TextView titleView;
        RecyclerView monitorList;
        ImageView deleteAllButton;
        ImageView editButton;
        ImageView dragHandle;
        TextView emptyText;

        public RecentArticleCardHolder(View itemView) {
            super(itemView);
            monitorList = (RecyclerView) itemView.findViewById(R.id.monitorArticles);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
            editButton = (ImageView) itemView.findViewById(R.id.imgEdit);
            deleteAllButton = (ImageView) itemView.findViewById(R.id.imgDeleteAll);
            emptyText = (TextView) itemView.findViewById(R.id.emptyText);

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter is notified in full so every visible row rebinds and shows or
                    // hides its remove button. The null check covers taps made before the card's
                    // first bind.
                    setEditMode(!editMode);
                    if (articleAdapter != null) {
                        articleAdapter.notifyDataSetChanged();
                    }
                }
            });

            dragHandle = itemView.findViewById(R.id.drag_handler);

            // Turns off nested scrolling, so the list does not pass nested scroll events to its
            // parent.
            monitorList.setNestedScrollingEnabled(false);

            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getActivity() returns null when the fragment is detached, so nothing is
                    // started in that case.
                    if (homeFragment != null && homeFragment.getActivity() != null) {
                        Intent i = new Intent(homeFragment.getActivity(), ArticleHistoryActivity.class);
                        homeFragment.getActivity().startActivity(i);
                    }
                }
            });

            deleteAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(homeFragment.getActivity())
                            .setMessage("確定要刪除所有的閱讀紀錄嗎?")
                            .setTitle("警告")
                            .setPositiveButton("確定刪除", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Realm db = Realm.getDefaultInstance();
                                    db.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            // The count is taken before deleting because
                                            // readRecords is live and is empty afterwards. With 8
                                            // records and displayCount 5 it is 5, the number of
                                            // rows on screen, and those 5 positions are animated
                                            // out.
                                            int itemCount = articleAdapter.getItemCount();
                                            readRecords.deleteAllFromRealm();
                                            // Leaves edit mode and restores the plain edit icon
                                            // before the rows are removed.
                                            setEditMode(false);
                                            articleAdapter.notifyItemRangeRemoved(0, itemCount);
                                            updateEmptyState();
                                        }
                                    });
                                    db.close();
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
                homeFragment.startDrag(cardHolder);
                return true;
            });
        }

        /**
         * Stores the requested mode and redraws the edit icon. When on, it tints the current
         * drawable light blue; when off, it loads a fresh action_edit drawable so no tint carries
         * over. Any request is forced to off while readRecords is empty.
         */
        private void setEditMode(boolean enabled) {
            editMode = enabled;
            // Edit mode is meaningless without any records
            if (readRecords.size() == 0) {
                editMode = false;
            }
            if (editMode) {
                Drawable d = editButton.getDrawable();
                if (d != null) {
                    // DrawableCompat.wrap returns a drawable that honours setTint on older
                    // platform versions as well.
                    Drawable wrapDrawable = DrawableCompat.wrap(d);
                    DrawableCompat.setTint(wrapDrawable, Color.parseColor("#29B6F6"));
                    editButton.setImageDrawable(wrapDrawable);
                }
            } else {
                Drawable d = ContextCompat.getDrawable(PTTApplication.getInstance(), R.drawable.action_edit);
                editButton.setImageDrawable(d);
            }
        }

        /**
         * The drag handle starts a drag on finger down. The adapter is created once; every bind
         * hands it the readRecords of the latest refresh() and notifies.
         */
        @Override
        public void bind(HomeCard card) {
            super.bind(card);
            dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        homeFragment.startDrag(RecentArticleCardHolder.this);
                        return true;
                    }
                    return false;
                }
            });
            if (articleAdapter == null) {
                articleAdapter = new ArticleAdapter(readRecords);
                // Vertical list with one record per row.
                monitorList.setLayoutManager(new LinearLayoutManager(homeFragment.getContext(), RecyclerView.VERTICAL, false));
                monitorList.setAdapter(articleAdapter);
            }
            articleAdapter.records = readRecords;
            articleAdapter.notifyDataSetChanged();
        }
    }

}
