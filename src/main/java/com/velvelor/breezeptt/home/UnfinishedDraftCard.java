/*
 * Non-movable home card that lists stored drafts and puts a "new mail" row on top when the
 * terminal reports unread mail. Drafts match the current host type and either the terminal's user
 * id or an empty user id. refresh runs this query sorted by update time and keeps its Realm open
 * in openRealm, so the live results stay readable; the next refresh closes the previous Realm. The
 * adapter reads drafts and hasNewMail directly and shifts draft positions down by one when the
 * mail row is shown. While shown, the card listens on the EventBus, where FlagHolder events update
 * hasNewMail. Whenever both drafts and mail are empty, the home fragment's updateDayCard is
 * called. Tapping a draft launches the editor action for its type, and the close button deletes it
 * after confirmation.
 */
package com.velvelor.breezeptt.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.boards.BoardCoverCache;
import com.velvelor.breezeptt.event.FlagHolder;
import com.velvelor.breezeptt.home.card.HomeCard;
import com.velvelor.breezeptt.mail.MailListActivity;
import com.velvelor.breezeptt.model.Draft;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UnfinishedDraftCard extends HomeCard {
    /**
     * Key returned by getKey.
     */
    public static String cardName = "notification";
    DraftSectionHolder cardHolder;
    DraftAdapter adapter;
    /**
     * Null until refresh runs. getItemCount reads it, so refresh must run before the list asks for
     * its size.
     */
    RealmResults<Draft> drafts = null;
    /**
     * The Realm behind drafts. RealmResults can only be read while their Realm stays open, so this
     * one is closed only when refresh replaces it.
     */
    private Realm openRealm;
    /**
     * When true, adapter row 0 is the mail row and every draft sits one row lower.
     */
    boolean hasNewMail = false;
    HomeFragment homeFragment;
    /**
     * Created without a Looper argument, so posted work runs on the thread that constructed the
     * card.
     */
    Handler handler = new Handler();

    public UnfinishedDraftCard(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    /**
     * Reports true at once if the terminal has new mail. Otherwise it counts matching drafts with
     * a short-lived Realm that is closed before returning.
     */
    public static boolean hasDrafts() {
        boolean hasNewMail = Terminal.getInstance().hasNewMail();

        if (hasNewMail)
            return true;

        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Draft> draftRealmQuery = realm.where(Draft.class);

        // Filter: pttHost equals the preference's host type AND (userid equals the terminal's user
        // id OR userid equals ""). refresh uses the same filter.
        draftRealmQuery.equalTo("pttHost", AppPreferences.getInstance().getPttType())
            .beginGroup()
            .equalTo("userid", Terminal.getInstance().getUserId())
            .or()
            .equalTo("userid", "")
            .endGroup();

        long rowcount = draftRealmQuery
            .count();
        realm.close();
        // A count of zero or less means there is nothing to show.
        if (rowcount <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public String getKey() {
        return cardName;
    }

    @Override
    public void onShow() {
        super.onShow();
        // Registration is tied to onShow/onHide pairs. greenrobot EventBus throws if the same
        // subscriber registers twice without unregistering.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onHide() {
        super.onHide();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void refresh() {
        Logger.logVerbose("NOTFICIATION", "runQuery");
        Realm realm = Realm.getDefaultInstance();
        // The new instance is obtained first. The old one is then closed because the drafts it
        // backed are replaced below; without closing, each refresh would leave another Realm open.
        if (openRealm != null) {
            openRealm.close();
        }
        openRealm = realm;
        RealmQuery<Draft> draftRealmQuery = realm.where(Draft.class);

        draftRealmQuery.equalTo("pttHost", AppPreferences.getInstance().getPttType())
            .beginGroup()
            .equalTo("userid", Terminal.getInstance().getUserId())
            .or()
            .equalTo("userid", "")
            .endGroup();

        // Realm sorts ascending by default, so the oldest update time comes first.
        draftRealmQuery.sort("updateTime");
        drafts = draftRealmQuery
            .findAll();

        // Read before notifying the adapter so the item count includes or drops the mail row
        // consistently.
        hasNewMail = Terminal.getInstance().hasNewMail();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // With no drafts and no mail, the call is posted through the handler instead of made
        // directly, so updateDayCard runs after refresh returns.
        if (drafts.size() == 0 && !hasNewMail) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    homeFragment.updateDayCard();
                }
            });
        }
    }

    /**
     * A FlagHolder's enabled flag becomes the new-mail state. UI updates go to the activity's UI
     * thread because greenrobot delivers on the posting thread by default. This requires the
     * fragment to be attached.
     */
    @Subscribe
    public void onEvent(FlagHolder event) {
        Logger.logVerbose("NOTFICIATION", "newMailEvent hasNewMail=" + event.getEnabled());
        hasNewMail = event.getEnabled();
        homeFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                homeFragment.updateDayCard();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public CardType getType() {
        return CardType.CARD_UNFINISH_DRAFT;
    }

    /**
     * Deletes the draft by ID inside a transaction on a fresh Realm, then updates the list.
     */
    private void deleteDraft(final Draft draft) {
        Realm realmInstance = Realm.getDefaultInstance();
        realmInstance.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery<Draft> realmQuery = realm.where(Draft.class)
                    .equalTo("ID", draft.realmGet$ID());
                RealmResults<Draft> deletedmodels = realmQuery.findAll();
                // The index is taken before deletion. Afterwards the draft object is invalid and
                // the live drafts results no longer hold it.
                int index = drafts.indexOf(draft);
                if (deletedmodels != null && deletedmodels.size() > 0) {
                    deletedmodels.deleteAllFromRealm();

                    // drafts is live, so it already reflects the deletion here. If it became empty
                    // with no mail, the home fragment is told and no row animation is sent.
                    if (drafts.size() == 0 && !hasNewMail) {
                        homeFragment.updateDayCard();
                        return;
                    }
                    // Example: with the mail row shown, a draft at index 2 is adapter row 3.
                    if (index >= 0) {
                        // With new mail, row 0 is the mail row, so the draft row sits one lower.
                        adapter.notifyItemRemoved(index + (hasNewMail ? 1 : 0));
                    } else {
                        // If the draft was not found in drafts, the whole list is redrawn instead.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // Closed only after executeTransaction returns, so the deletion has finished.
        realmInstance.close();
    }

    @Override
    public DraftSectionHolder createViewHolder(Activity activity, ViewGroup parent) {
        View view = activity.getLayoutInflater().inflate(R.layout.card_notification, parent, false);
        cardHolder = new DraftSectionHolder(view);
        return cardHolder;
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    /**
     * The draft is deleted only from the positive button; the negative button just dismisses the
     * dialog.
     */
    private void confirmDelete(Draft draft) {
        new androidx.appcompat.app.AlertDialog.Builder(homeFragment.getActivity()).setTitle("刪除草稿")
            .setMessage("是否要刪除這份草稿[無法復原]?")
            .setPositiveButton("刪除", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteDraft(draft);
                }
            })
            .setNegativeButton("取消", null).create().show();
    }


    /**
     * One row of the card, bound either as the mail row or as a draft.
     */
    class DraftViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private ImageView closeButton;
        private ImageView icon;

        public DraftViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.txtItem);
            closeButton = view.findViewById(R.id.btnClose);
            icon = view.findViewById(R.id.imgIcon);
        }

        /**
         * The mail row has no close button, and tapping it opens the mail list.
         */
        public void bindNewMail() {
            textView.setText("你有新信件");
            textView.setTextColor(0xffffffff);
            closeButton.setVisibility(View.GONE);
            icon.setImageResource(R.drawable.action_mail);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(homeFragment.getActivity(), MailListActivity.class);
                    homeFragment.getActivity().startActivity(intent);
                }
            });
        }

        /**
         * Builds "prefix [board] title" for article drafts, or "prefix TO:receiver title" for mail
         * drafts, with the title coloured #FFF59D.
         */
        public void bindDraft(Draft draft, int position) {
            closeButton.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.action_draft);

            SpannableStringBuilder boardName = AnsiTextUtils.makeBracketedTag(BoardCoverCache.getBoardName(draft.realmGet$board()));
            // A type matching none of these branches sets no text, so the row keeps whatever text
            // the view had before.
            if (draft.realmGet$type().equals("new_article")) {

                SpannableStringBuilder pttTitle = new SpannableStringBuilder(draft.realmGet$title());
                ForegroundColorSpan captionColor = new ForegroundColorSpan(Color.parseColor("#FFF59D"));
                pttTitle.setSpan(captionColor, 0, pttTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                SpannableStringBuilder string = new SpannableStringBuilder("待發文 ")
                    .append(boardName)
                    .append(" ")
                    .append(pttTitle);
                textView.setText(string);
            } else if (draft.realmGet$type().equals("reply_article")) {

                SpannableStringBuilder pttTitle = new SpannableStringBuilder(draft.realmGet$title());
                ForegroundColorSpan captionColor = new ForegroundColorSpan(Color.parseColor("#FFF59D"));
                pttTitle.setSpan(captionColor, 0, pttTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                SpannableStringBuilder string = new SpannableStringBuilder("待回文 ")
                    .append(boardName)
                    .append(" ")
                    .append(pttTitle);
                textView.setText(string);
            } else if (draft.realmGet$type().equals("new_mail") ||
                draft.realmGet$type().equals("reply_mail") ||
                draft.realmGet$type().equals("reply_mail_from_article")) {

                SpannableStringBuilder pttTitle = new SpannableStringBuilder(draft.realmGet$title());
                SpannableStringBuilder pttReceiver;
                // An empty receiver drops the "TO:" part entirely. Otherwise the span starts at 3
                // so only the receiver is white; for example, "TO:abc" colours characters 3 to 6.
                if (TextUtils.isEmpty(draft.realmGet$receiver())) {
                    pttReceiver = new SpannableStringBuilder("");
                } else {
                    pttReceiver = new SpannableStringBuilder("TO:" + draft.realmGet$receiver());
                    pttReceiver.setSpan(new ForegroundColorSpan(0xffffffff), 3, pttReceiver.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // new_mail gets one prefix, and both reply mail types share the other.
                String prefix = draft.realmGet$type().equals("new_mail") ? "待發信 " : "待回信 ";

                ForegroundColorSpan captionColor = new ForegroundColorSpan(Color.parseColor("#FFF59D"));
                pttTitle.setSpan(captionColor, 0, pttTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                SpannableStringBuilder string = new SpannableStringBuilder(prefix)
                    .append(pttReceiver)
                    .append(" ")
                    .append(pttTitle);
                textView.setText(string);

            } else if (draft.realmGet$type().equals("edit_article")) {

                SpannableStringBuilder pttTitle = new SpannableStringBuilder(draft.realmGet$title());
                ForegroundColorSpan captionColor = new ForegroundColorSpan(Color.parseColor("#FFF59D"));
                pttTitle.setSpan(captionColor, 0, pttTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                SpannableStringBuilder string = new SpannableStringBuilder("待編輯 ")
                    .append(boardName)
                    .append(" ")
                    .append(pttTitle);
                textView.setText(string);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    // Each draft type maps to an action. reply_article and reply_mail_from_article
                    // both use REPLY_ARTICLE, told apart by the replyOption extra (board or
                    // author). The editor receives the draft through FromDraftID.
                    if (draft.realmGet$type().equals("reply_article")) {
                        intent = new Intent("com.velvelor.breezeptt.action.REPLY_ARTICLE");
                        intent.putExtra("replyOption", PttActions.ReplyType.REPLY_BOARD);
                    } else if (draft.realmGet$type().equals("new_article")) {
                        intent = new Intent("com.velvelor.breezeptt.action.NEW_ARTICLE");
                    } else if (draft.realmGet$type().equals("new_mail")) {
                        intent = new Intent("com.velvelor.breezeptt.action.NEW_MAIL");
                    } else if (draft.realmGet$type().equals("reply_mail")) {
                        intent = new Intent("com.velvelor.breezeptt.action.REPLY_MAIL");
                    } else if (draft.realmGet$type().equals("edit_article")) {
                        intent = new Intent("com.velvelor.breezeptt.action.EDIT_ARTICLE");
                    } else if (draft.realmGet$type().equals("reply_mail_from_article")) {
                        intent = new Intent("com.velvelor.breezeptt.action.REPLY_ARTICLE");
                        intent.putExtra("replyOption", PttActions.ReplyType.REPLY_AUTHOR);
                    }
                    FirebaseEvents.logUseDraftFromHome(draft.realmGet$type());
                    intent.putExtra("FromDraftID", draft.realmGet$ID());

                    homeFragment.getActivity().startActivity(intent);

                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A draft deleted since binding is no longer valid, so the tap is ignored.
                    if (!draft.isValid()) {
                        return;
                    }
                    confirmDelete(draft);
                }
            });
        }
    }

    /**
     * Reads the card's drafts and hasNewMail directly instead of holding its own copy.
     */
    public class DraftAdapter extends RecyclerView.Adapter<DraftViewHolder> {
        @Override
        public void onBindViewHolder(DraftViewHolder holder, int position) {
            // Example: with mail shown, position 0 is the mail row and position 1 binds drafts[0].
            // Without mail, position 1 binds drafts[1].
            if (getItemViewType(position) == 1) {
                holder.bindNewMail();
            } else {
                if (hasNewMail) {
                    holder.bindDraft(drafts.get(position - 1), position);
                } else {
                    holder.bindDraft(drafts.get(position), position);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // View type 1 means the mail row, which exists only at position 0 while hasNewMail is
            // true. Type 2 means a draft row.
            if (hasNewMail && position == 0) {
                return 1;
            }
            return 2;
        }

        @Override
        public int getItemCount() {
            // Drafts plus one when the mail row is shown; for example, 3 drafts with mail gives 4
            // rows.
            return drafts.size() + (hasNewMail ? 1 : 0);
        }

        @Override
        public DraftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both view types use the same layout; only the binding differs.
            View view = homeFragment.getActivity().getLayoutInflater().inflate(R.layout.notification_item, parent, false);
            return new DraftViewHolder(view);
        }
    }

    public class DraftSectionHolder extends CardViewHolder {
        RecyclerView draftList;

        public DraftSectionHolder(View itemView) {
            super(itemView);
            draftList = itemView.findViewById(R.id.drafts);
            draftList.setNestedScrollingEnabled(false);
        }

        @Override
        public void bind(HomeCard card) {
            // The first bind creates the adapter and its vertical layout manager. Later binds only
            // redraw from the current drafts and mail flag.
            if (adapter == null) {
                adapter = new DraftAdapter();

                draftList.setLayoutManager(new LinearLayoutManager(homeFragment.getContext(), LinearLayoutManager.VERTICAL, false));
                draftList.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
