/*
 * Shows the PTT mailbox as a scrolling list and sends mailbox work through the shared
 * CommandQueue, enqueuing each command in the MAIL group. onCreate binds the views and calls
 * fetchMail, which enqueues a PagedListCommand; its partial and completed callbacks hand its list
 * to MailAdapter and notify the RecyclerView of the growth. Binding rows near the tail of that
 * list asks for the next page, and the fetching flag keeps a second fetch from starting while one
 * is running. A long press stores the row's holder for the context menu, and bus events for opened
 * mail, refresh and login update or reload the list.
 */
package com.velvelor.breezeptt.mail;

import butterknife.ButterKnife;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.UI.CatchExceptionLinearLayoutManager;
import com.velvelor.breezeptt.UserInfoActivity;
import com.velvelor.breezeptt.base.PermissionAwareActivity;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.ansi.ToastUtil;
import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.IdleCommand;
import com.velvelor.breezeptt.command.MultiStateCommand;
import com.velvelor.breezeptt.command.PagedListCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.SendGotoLineCommand;
import com.velvelor.breezeptt.flags.FeatureFlags;
import com.velvelor.breezeptt.event.ArticleOpenEvent;
import com.velvelor.breezeptt.event.LoginEvent;
import com.velvelor.breezeptt.event.RefreshEvent;
import com.velvelor.breezeptt.model.MailItem;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.state.MailListState;
import com.velvelor.breezeptt.state.MailReadState;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeActivity;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MailListActivity extends PermissionAwareActivity {

    RecyclerView recyclerView;
    MailAdapter adapter;

    Toolbar toolbar;

    ProgressBar loadingIcon;

    FloatingActionButton fab;

    SwipeRefreshLayout swipeContainer;

    TextView emptyText;

    /**
     * When true, getItem reads the list back to front and the paging trigger in onBindViewHolder
     * checks the top positions instead of the bottom ones.
     */
    boolean newestFirst = false;

    /**
     * Set by onPause so that onResume re-enters the mailbox state only after a real pause, not on
     * the first resume that follows onCreate.
     */
    boolean paused = false;
    /**
     * Guards fetchMail so only one page command is in flight; it is cleared by the command's
     * onAborted and at the end of onCompleted.
     */
    boolean fetching = false;

    /**
     * Holder of the last long-pressed row; the context menu handlers resolve it to a MailItem
     * through getSelectedItem.
     */
    MailViewHolder selectedHolder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnsiTextUtils.applyOrientation(this);
        setContentView(R.layout.activity_mail_list);
        // Fills recyclerView, toolbar, loadingIcon, fab, swipeContainer and emptyText through
        // MailListActivity_ViewBinding; every later line that touches those fields depends on this
        // running first.
        ButterKnife.bind(this);

        // Read before the adapter is created, because getItem and onBindViewHolder consult it from
        // the first bind onward.
        newestFirst = AppPreferences.getInstance().isReverseArticleList();
        FirebaseEvents.logViewMail();

        setSupportActionBar(toolbar);
        // Non-null here because setSupportActionBar has just installed the toolbar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("PTT信箱");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        adapter = new MailAdapter();
        recyclerView.setAdapter(adapter);
        CatchExceptionLinearLayoutManager layoutManager = new CatchExceptionLinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false);
        recyclerView.setLayoutManager(layoutManager);
        // Lets the long-click listener in MailViewHolder open the menu that onCreateContextMenu
        // builds.
        registerForContextMenu(recyclerView);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                composeMail();
            }
        });

        fab.setVisibility(View.VISIBLE);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh sends an idle command first and then reloads the list from
                // scratch.
                fetchMail(true, true);
            }
        });
        swipeContainer.setColorSchemeResources(R.color.accentColor,
                R.color.mainBGColor);
        // The first load reloads from scratch without a leading idle command.
        fetchMail(false, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_maillist, menu);
        return true;
    }

    /**
     * Enqueues a SendGotoLineCommand for the mail id. Once it completes, this shows a toast,
     * reloads the whole list with a leading idle command, and logs the deletion.
     */
    private void deleteMail(int mailId) {
        SendGotoLineCommand cmd = new SendGotoLineCommand(mailId);
        cmd.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object data) {
                ToastUtil.show(MailListActivity.this,
                        "信件已刪除",
                        Toast.LENGTH_SHORT);
                fetchMail(true, true);
                FirebaseEvents.logDeleteMail();
            }
        });
        CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.MAIL);
        CommandQueue.getInstance().process();
    }

    /**
     * Returns null when no row was long-pressed or the holder is no longer bound (position -1,
     * RecyclerView.NO_POSITION). Otherwise it maps the position through getItem, so reversed order
     * is respected.
     */
    private MailItem getSelectedItem() {
        if (selectedHolder == null) {
            return null;
        }

        if (selectedHolder.getAdapterPosition() == -1) {
            return null;
        }

        return adapter.getItem(selectedHolder.getAdapterPosition());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        MailItem selectedItem = getSelectedItem();
        if (selectedItem == null) {
            return false;
        }

        // These ids match the ones passed to menu.add in onCreateContextMenu: 0 deletes the mail
        // and 1 opens the sender's info.
        final int DELETE_ID = 0;
        final int USER_INFO_ID = 1;
        if (item.getItemId() == DELETE_ID) {
            deleteMail(selectedItem.id);
            return true;
        } else if (item.getItemId() == USER_INFO_ID
                && selectedHolder != null) {
            // The author string goes through AnsiTextUtils.stripParenthesisOrEmpty before it
            // becomes the userId extra for UserInfoActivity.
            Intent intent = new Intent(this, UserInfoActivity.class);
            intent.putExtra("userId",
                    AnsiTextUtils.stripParenthesisOrEmpty(
                            AnsiTextUtils.stripParenthesisOrEmpty(selectedItem.author)));
            startActivity(intent);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MailItem selectedItem = getSelectedItem();
        if (selectedItem != null) {
            // Sender info is left out when no item is selected or the author is one of these three
            // fixed names. The delete entry below is added in every case.
            if (!selectedItem.author.equals("[備.忘.錄]")
                    && !selectedItem.author.equals("Ptt賭場")
                    && !selectedItem.author.equals("Ptt經濟部")) {
                menu.add(0, 1, 0, "寄件者資訊");
            }
        }
        menu.add(0, 0, 0, "刪除信件");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home and Up both close this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.newMail) {
            composeMail();
            return true;
        } else if (id == R.id.action_switchBBSMode) {
            Intent intent = new Intent(this, TerminalModeActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the compose screen through an implicit intent action only when
     * FeatureFlags.isEnabled() is true. Otherwise it shows a toast saying the account is not
     * verified and cannot send mail; the duration argument 1 equals Toast.LENGTH_LONG.
     */
    private void composeMail() {
        if (!FeatureFlags.isEnabled()) {
            ToastUtil.show(MailListActivity.this,
                    "帳號尚未認證通過，無法發信", 1);
        } else {
            Intent intent = new Intent("com.velvelor.breezeptt.action.NEW_MAIL");
            startActivity(intent);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag tells onResume to restore the mailbox state, and aborting the MAIL group drops
        // its queued commands while the screen is not in front.
        paused = true;
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.MAIL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnsiTextUtils.applyOrientation(this);
        // Only after a pause: re-enqueues a MultiStateCommand built from MailListState(false) and
        // MailReadState. The list itself is not refetched here, so rows keep what the last fetch
        // delivered.
        if (paused) {
            paused = false;
            CommandQueue.getInstance().enqueueInGroup(
                    new MultiStateCommand(new MailListState(false), new MailReadState()),
                    PttCommand.CommandGroup.MAIL);
            CommandQueue.getInstance().process();
        }
    }

    /**
     * Adapter over the list handed back by the page command. setItems stores the given reference
     * rather than copying it, so the rows always reflect whatever that list object holds.
     */
    class MailAdapter extends RecyclerView.Adapter<MailViewHolder> {
        List<MailItem> items = new ArrayList<>();

        public void setItems(List<MailItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Empties the current list object in place; because setItems keeps the caller's list, this
         * clears that same object.
         */
        public void clearItems() {
            items.clear();
        }

        public List<MailItem> getItems() {
            return items;
        }

        @Override
        public MailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.mail_item,
                    parent,
                    false);
            MailViewHolder holder = new MailViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(final MailViewHolder holder, int position) {
            holder.bind(getItem(position));
            // Paging trigger, with fetchMail dropping the call while a fetch runs or once the last
            // item has id 1. In normal order, with 40 items, binding positions 30 to 39 asks for
            // more. In reversed order, positions 0 to 10 ask, and these map to the list's tail.
            if ((!newestFirst && position >= items.size() - 10)
                    || (newestFirst && position <= 10)) {
                fetchMail(false, false);
            }
        }

        /**
         * In reversed mode, position 0 reads the last element. With 40 items, position 0 returns
         * items[39] and position 39 returns items[0].
         */
        public MailItem getItem(int position) {
            if (newestFirst) {
                return items.get(items.size() - 1 - position);
            }
            return items.get(position);
        }
    }

    private class MailViewHolder extends RecyclerView.ViewHolder {

        public MailViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.mailIcon);
            author = itemView.findViewById(R.id.txtAuthor);
            subject = itemView.findViewById(R.id.txtSubject);
            date = itemView.findViewById(R.id.txtDate);
        }

        public ImageView icon;
        public TextView author, subject, date;

        /**
         * Unread mail gets bold author, subject and date, white author and subject text, and the
         * unread icon; read mail gets grey text and the read icon. Fresh SpannableStrings are
         * built on each bind, so a recycled view keeps no bold from an earlier row.
         */
        public void bind(MailItem mail) {
            String subjectString = mail.subject;
            if (mail.isReply) {
                subjectString = "Re: " + subjectString;
            }

            SpannableString authorString = new SpannableString(mail.author);
            // The "Re: " prefix is added before trim, so only whitespace at the outer ends of the
            // combined subject is removed.
            SpannableString subjectS = new SpannableString(subjectString.trim());
            SpannableString dateString = new SpannableString(mail.date);

            if (mail.isUnRead) {
                authorString.setSpan(new StyleSpan(Typeface.BOLD), 0, authorString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                subjectS.setSpan(new StyleSpan(Typeface.BOLD), 0, subjectS.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                dateString.setSpan(new StyleSpan(Typeface.BOLD), 0, dateString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                author.setTextColor(Color.parseColor("#FFFFFF"));
                subject.setTextColor(Color.parseColor("#FFFFFF"));
                icon.setImageResource(R.drawable.ic_action_mail);
            } else {
                author.setTextColor(Color.parseColor("#AAAAAA"));
                subject.setTextColor(Color.parseColor("#AAAAAA"));
                icon.setImageResource(R.drawable.ic_action_mail_read);
            }
            author.setText(authorString);
            subject.setText(subjectS);
            date.setText(dateString);
            // Opens ArticleViewActivity with the board extra "#MAIL#". onEvent(ArticleOpenEvent)
            // checks for this same marker when it marks a mail as read.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MailListActivity.this, ArticleViewActivity.class);
                    intent.putExtra("board", "#MAIL#");
                    intent.putExtra("articleID", mail.id);
                    intent.putExtra("title", mail.isReply ? "Re: " + mail.subject : mail.subject);
                    intent.putExtra("author", mail.author);
                    startActivity(intent);
                }
            });
            // Stores this holder before showing the menu, so getSelectedItem and both menu
            // callbacks resolve the long-pressed row.
            itemView.setOnLongClickListener(view -> {
                selectedHolder = MailViewHolder.this;
                view.showContextMenu();
                return true;
            });
        }
    }

    /**
     * Loads mail through a PagedListCommand built with 40 and the reload flag. reload=true clears
     * the list and starts over, reload=false extends the current list, and sendIdle puts an
     * IdleCommand ahead of the page command. Calls made while fetching is set return at once.
     */
    public void fetchMail(boolean sendIdle, final boolean reload) {
        if (fetching) {
            Logger.logVerbose("MAIL", "isFetching, ignore ");
            return;
        }

        // A non-reload call stops once the list's last item has id 1, which is treated as
        // everything having been fetched; an empty list always proceeds.
        if (!reload && adapter.getItems().size() > 0 &&
                (adapter.getItems().get(adapter.getItems().size() - 1).id == 1)) {
            Logger.logVerbose("MAIL", "already fetch all, no need to fetch");
            return;
        }

        // Clearing and notifying first leaves originSize at 0 in the callbacks, so the whole new
        // list is reported as inserted.
        if (reload) {
            adapter.clearItems();
            adapter.notifyDataSetChanged();
        }

        fetching = true;
        // Pending work in the ARTICLE and MAIL groups is aborted before the new commands are
        // enqueued in MAIL.
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.ARTICLE);
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.MAIL);

        if (sendIdle) {
            CommandQueue.getInstance().enqueueInGroup(new IdleCommand(), PttCommand.CommandGroup.MAIL);
        }
        final PagedListCommand pageListCommand = new PagedListCommand(40,
                reload);
        pageListCommand.setListener(new PttCommand.CommandListener() {

            @Override
            public void onAborted(String reason) {
                fetching = false;
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onPartial(Object data) {
                // Each partial result replaces the list and reports only the growth as inserted.
                // In normal order the range starts at the old size: going from 40 to 80 items
                // inserts 40 rows at position 40. In reversed order the new tail elements map to
                // the top positions, so the range starts at 0, and a reload then scrolls to
                // position newSize - 1.
                loadingIcon.setVisibility(View.GONE);
                int originSize = adapter.getItemCount();
                List<MailItem> items = (List<MailItem>) data;

                adapter.setItems(items);

                int newSize = adapter.getItemCount();
                if (newestFirst) {
                    adapter.notifyItemRangeInserted(0, newSize - originSize);
                    if (reload) {
                        recyclerView.scrollToPosition(newSize - 1);
                    }
                } else {
                    adapter.notifyItemRangeInserted(originSize, newSize - originSize);
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onCompleted(Object data) {

                loadingIcon.setVisibility(View.GONE);

                int originSize = adapter.getItemCount();
                List<MailItem> items = (List<MailItem>) data;

                adapter.setItems(items);

                int newSize = adapter.getItemCount();
                // An empty result shows emptyText and forces a full redraw, since a zero-count
                // range insert below would report no change.
                if (newSize == 0) {
                    adapter.notifyDataSetChanged();
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }

                if (newestFirst) {
                    adapter.notifyItemRangeInserted(0, newSize - originSize);
                    if (reload) {
                        recyclerView.scrollToPosition(newSize - 1);
                    }
                } else {
                    adapter.notifyItemRangeInserted(originSize, newSize - originSize);
                }

                // Stops the pull-to-refresh spinner, and fetching is cleared only after the list
                // and views are updated.
                if (swipeContainer != null) {
                    swipeContainer.setRefreshing(false);
                }
                fetching = false;
                if (reload) {
                    // On reload, the title shows the command's shown and total counts, for example
                    // "PTT信箱 (40/120篇)".
                    getSupportActionBar().setTitle("PTT信箱 (" + pageListCommand.getShownCount() + "/" + pageListCommand.getTotalCount() + "篇)");
                }
            }
        });
        CommandQueue.getInstance().enqueueInGroup(pageListCommand, PttCommand.CommandGroup.MAIL);
        CommandQueue.getInstance().process();
    }

    @Subscribe
    public void onEvent(ArticleOpenEvent event) {
        // Reacts only to mailbox opens, matching "#MAIL#" without regard to case. It marks the
        // first mail with the opened id as read and redraws every row.
        if (event.board.equalsIgnoreCase("#MAIL#")) {
            for (MailItem i : adapter.getItems()) {
                if (i.id == event.articleId) {
                    i.isUnRead = false;
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Subscribe
    public void onEvent(RefreshEvent e) {
        // Reloads from scratch without a leading idle command.
        fetchMail(false, true);
    }

    @Subscribe
    public void onEvent(LoginEvent e) {
        // Reloads with a leading idle command when the event's user matches the terminal's current
        // user, ignoring case, or when forceRefresh is set.
        if (e.userId.equalsIgnoreCase(Terminal.getInstance().getUserId()) || e.forceRefresh) {
            fetchMail(true, true);
        }
    }
}
