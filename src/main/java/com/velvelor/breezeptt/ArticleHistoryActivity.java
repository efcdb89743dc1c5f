/*
 * Lists the articles and threads the user has read, newest first, from a live Realm query, and
 * lets the user open a record, delete one, or delete all of them. onCreate opens one Realm
 * instance that the query, both delete transactions and onDestroy share, so the results stay valid
 * only until onDestroy closes it. HistoryAdapter reads those same auto-updating RealmResults, so
 * after a deletion only a notify call is needed. refreshMenuState then re-syncs the menu icons,
 * edit mode and the empty-text view. Edit mode is a flag read in HistoryViewHolder.bind, so
 * toggling it needs the rows to be rebound before the remove buttons show or hide.
 */
package com.velvelor.breezeptt;

import butterknife.ButterKnife;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.velvelor.breezeptt.base.PermissionAwareActivity;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.articleView.ThreadFlowActivity;
import com.velvelor.breezeptt.boards.BoardCoverCache;
import com.velvelor.breezeptt.model.ArticleReadRecord;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.terminal.Terminal;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Calendar;
import java.util.List;

public class ArticleHistoryActivity extends PermissionAwareActivity {

    RecyclerView recyclerView;

    Toolbar toolbar;
    TextView txtEmpty;
    /**
     * These are live query results: deletions made through Realm shrink the list in place, and
     * getItemCount reports that size.
     */
    public RealmResults<ArticleReadRecord> records = null;
    HistoryAdapter adapter;
    private Realm realm;

    /**
     * Stays null until onCreateOptionsMenu runs, and both refreshMenuState and setEditMode skip
     * their menu work while it is null.
     */
    Menu menu;
    boolean editMode = false;

    /**
     * Brings the menu and the list's visibility in line with the item count. With no records, edit
     * and clear-all are disabled and dimmed to alpha 125 of 255, edit mode is switched off, and
     * the empty text replaces the list. Because of the early return, none of this happens before
     * the menu exists.
     */
    private void refreshMenuState() {
        if(menu == null)
            return;

        if(adapter.getItemCount() == 0) {
            menu.findItem(R.id.edit).setEnabled(false);
            // mutate gives this icon its own drawable state, so the alpha change does not reach
            // other drawables loaded from the same resource.
            menu.findItem(R.id.edit).getIcon().mutate().setAlpha(125);
            menu.findItem(R.id.clear_all).setEnabled(false);
            menu.findItem(R.id.clear_all).getIcon().mutate().setAlpha(125);
            setEditMode(false);
            txtEmpty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            menu.findItem(R.id.edit).setEnabled(true);
            menu.findItem(R.id.edit).getIcon().mutate().setAlpha(255);
            menu.findItem(R.id.clear_all).setEnabled(true);
            menu.findItem(R.id.clear_all).getIcon().mutate().setAlpha(255);
            txtEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnsiTextUtils.applyOrientation(this);
        setContentView(R.layout.activity_article_history);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        setTitle("閱讀文章記錄");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        realm = Realm.getDefaultInstance();
        RealmQuery q = realm.where(ArticleReadRecord.class);
        // Keeps only records for the current PTT host type whose user id is either the logged-in
        // user's or empty. The group makes the or apply to the two user-id tests only, not to the
        // host test.
        q.equalTo("pttHost", AppPreferences.getInstance().getPttType()).beginGroup().equalTo("userid", Terminal.getInstance().getUserId()).or().equalTo("userid","").endGroup();
        // Descending read time puts the most recently read record at position 0.
        q.sort("readTime", Sort.DESCENDING);
        records = q.findAll();

        adapter = new HistoryAdapter(records);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_articlehistory, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            // setEditMode only flips the flag and the icon tint, so notifyDataSetChanged rebinds
            // every row to show or hide its remove button.
            setEditMode(!editMode);
            adapter.notifyDataSetChanged();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.clear_all) {
            new AlertDialog.Builder(ArticleHistoryActivity.this)
                    .setMessage("確定要刪除所有的閱讀紀錄嗎?")
                    .setTitle("警告")
                    .setPositiveButton("確定刪除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    // The count is taken before deleting because getItemCount
                                    // reads these same results, which are empty afterwards. With
                                    // five records, this notifies the removal of rows 0 to 4.
                                    int count = adapter.getItemCount();
                                    records.deleteAllFromRealm();
                                    setEditMode(false);
                                    adapter.notifyItemRangeRemoved(0, count);
                                    refreshMenuState();
                                }
                            });
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to be shown, which is the first point where the menu
        // exists and the icons and empty view can be synced.
        refreshMenuState();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnsiTextUtils.applyOrientation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After the close, records and any ArticleReadRecord still held by a row can no longer be
        // read.
        if (realm != null)
            realm.close();
    }

    /**
     * Tints the edit icon light blue while editing and clears the tint otherwise. It does not
     * rebind any rows, so callers refresh the adapter when the remove buttons must change.
     */
    private void setEditMode(boolean isEdit) {
        editMode = isEdit;
        if(editMode) {
            if(menu != null)
                menu.findItem(R.id.edit).getIcon().setColorFilter(Color.parseColor("#29B6F6"), PorterDuff.Mode.SRC_ATOP);
        } else {
            if(menu != null)
                menu.findItem(R.id.edit).getIcon().clearColorFilter();
        }
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText, subtitleText, dateText;
        private ImageView removeButton;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.article_title);
            subtitleText = itemView.findViewById(R.id.subtext);
            dateText = itemView.findViewById(R.id.date);
            removeButton = itemView.findViewById(R.id.imgRemove);
        }

        /**
         * Picks a label by how recent the time is. The same calendar day gives 今天 plus the time,
         * the previous day gives 昨天, earlier in the same year gives weekday, month and day, and
         * anything older also shows the year. Yesterday is found by stepping one day back from
         * now, so on the first day of a year it matches the last day of the previous year, with
         * the year checked too.
         */
        public String formatReadTime(long timeInMillis) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeInMillis);
            Calendar now = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            if(now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
                return "今天 " + DateFormat.format("h:mm aa", cal);
            }
            if(yesterday.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {

                return "昨天 " + DateFormat.format("h:mm aa", cal);
            }
            if(now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                return DateFormat.format("EEEE, MMMM d, h:mm aa", cal).toString();
            }
            return DateFormat.format("MMMM dd yyyy, h:mm aa", cal).toString();
        }

        /**
         * Fills one row from a record and sets both click listeners again on every bind. A
         * recycled holder would otherwise keep the listeners for the record it last showed.
         */
        public void bind(ArticleReadRecord rec) {
            SpannableStringBuilder bracketedBoard = AnsiTextUtils.makeBracketedTag(BoardCoverCache.getBoardName(rec.getBoardName()));
            SpannableStringBuilder sb;
            // Thread records get a bold green 討論串 tag, and dateText shows reading progress, such
            // as 已讀 3 篇 / 共 10 篇. Other records show the author in dateText instead.
            if(rec.isThreadArtile()) {
                sb = new SpannableStringBuilder("討論串");
                sb.setSpan(new ForegroundColorSpan(Color.parseColor("#C5E1A5")), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(" ").append(bracketedBoard).append(" ").append(rec.getSubject());
                subtitleText.setText(formatReadTime(rec.getReadTime()));
                dateText.setText("已讀 " + rec.getReadArticleCount() + " 篇 / 共 " + rec.getTotalArticleCount() + " 篇");
            } else {
                // Only the actions post and push get a colored bold prefix. Any other action, null
                // included, gets an empty prefix before the board tag.
                if("post".equals(rec.getAction())) {
                    sb = new SpannableStringBuilder("發表 ");
                    sb.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFF176")), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if("push".equals(rec.getAction())) {
                    sb = new SpannableStringBuilder("推文 ");
                    sb.setSpan(new ForegroundColorSpan(Color.parseColor("#FFC107")), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    sb = new SpannableStringBuilder("");
                }
                sb.append(bracketedBoard).append(" " + rec.getSubject());
                subtitleText.setText(formatReadTime(rec.getReadTime()));
                dateText.setText("作者:" + rec.getAuthor());
            }
            titleText.setText(sb);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseEvents.logUseRecentArticleCard();

                    // Thread records open the thread flow, keyed by board and subject. Single
                    // articles open the article view with board, AID, title and author, and the
                    // two targets use different extra names for the board.
                    if(rec.isThreadArtile()) {
                        Intent it = new Intent(ArticleHistoryActivity.this, ThreadFlowActivity.class);
                        it.putExtra("boardName", rec.getBoardName());
                        it.putExtra("threadTitle", rec.getSubject());
                        startActivity(it);
                    } else {
                        Intent it = new Intent(ArticleHistoryActivity.this, ArticleViewActivity.class);
                        it.putExtra("board", rec.getBoardName());
                        it.putExtra("AID", rec.getAID());
                        it.putExtra("title", rec.getSubject());
                        it.putExtra("author", rec.getAuthor());
                        startActivity(it);
                    }
                }
            });

            // The remove button is visible only in edit mode. Its listener is reset on each bind,
            // so it deletes the record this holder currently shows.
            if(editMode) {
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // The position is read before the record is deleted, so the
                                // removal notice targets the row that record occupied. If the list
                                // just became empty, refreshMenuState then leaves edit mode and
                                // shows the empty text.
                                final int idx = getAdapterPosition();
                                rec.deleteFromRealm();
                                adapter.notifyItemRemoved(idx);
                                refreshMenuState();
                            }
                        });
                    }
                });
            } else {
                removeButton.setVisibility(View.GONE);
            }
        }
    }

    public class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
        List<ArticleReadRecord> records;

        public HistoryAdapter(List<ArticleReadRecord> records) {
            this.records = records;
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.home_recent_articleitem, parent, false);
            return new HistoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder holder, int position) {
            // getItemViewType always returns 1, so every position goes through the bind case.
            switch (getItemViewType(position)) {
                case 1:
                    ((HistoryViewHolder)holder).bind(records.get(position));
                    break;
                default:
                    break;
            }

        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getItemCount() {
            // Because records is the live RealmResults, this size already reflects deletions by
            // the time the notify calls run.
            return records.size();
        }
    }
}
