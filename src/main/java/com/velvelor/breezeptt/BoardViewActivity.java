/*
 * Hosts the board screen's layout, records a visit to the board in Realm when created, and lets a
 * fragment take over the back button. A fragment registers a BackPressHandler, and onBackPressed
 * asks it first, falling back to the default only when it returns false or none is set. Screen
 * orientation is applied on creation and again on every resume.
 */
package com.velvelor.breezeptt;

import android.os.Bundle;
import android.view.MenuItem;

import com.velvelor.breezeptt.UI.SwipeFinishActivity;
import com.velvelor.breezeptt.model.BoardVisitedRecord;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Calendar;

public class BoardViewActivity extends SwipeFinishActivity {
    BackPressHandler backPressHandler;
    public void setBackPressHandler(BackPressHandler backPressHandler) {
        this.backPressHandler = backPressHandler;
    }
    @Override
    public void onBackPressed() {
        if (backPressHandler != null && backPressHandler.handleBackPress())
            return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnsiTextUtils.applyOrientation(this);

        Logger.logVerbose("BBS", "BoardViewActivity task id=" + getTaskId());

        setContentView(R.layout.activity_board_view);
        Logger.logVerbose("ACTIVITY", "BoardViewActivity onCreate, savedInstanceState=" + savedInstanceState);


        // Final so the transaction callback can read it.
        final String board = getIntent().getStringExtra("board");
        Realm realm = Realm.getDefaultInstance();
        // records the visit time of this board for the current host and user
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                // A record matches on host and case-insensitive board name, with userid either the
                // current user or empty. findFirst takes one match, so an existing record only
                // gets its time updated and keeps its stored name and userid.
                RealmQuery boardQuery = realm.where(BoardVisitedRecord.class);
                boardQuery.equalTo("pttHost", AppPreferences.getInstance().getPttType());
                boardQuery.equalTo("boardName", board, Case.INSENSITIVE);
                boardQuery.beginGroup();
                boardQuery.equalTo("userid", Terminal.getInstance().getUserId());
                boardQuery.or();
                boardQuery.equalTo("userid", "");
                boardQuery.endGroup();
                BoardVisitedRecord boardRecord = (BoardVisitedRecord)boardQuery.findFirst();

                if (boardRecord == null) {
                    // A new record is created inside the transaction and stamped with the current
                    // epoch time in milliseconds.
                    boardRecord = realm.createObject(BoardVisitedRecord.class);
                    boardRecord.setPttHost(AppPreferences.getInstance().getPttType());
                    boardRecord.setBoardName(board);
                    boardRecord.setUserid(Terminal.getInstance().getUserId());
                    boardRecord.setDateTime(Calendar.getInstance().getTimeInMillis());
                } else {
                    boardRecord.setDateTime(Calendar.getInstance().getTimeInMillis());
                }
            }
        });
        // executeTransaction runs synchronously on this thread, so the instance can be closed
        // right after it.
        realm.close();
        AnsiTextUtils.loadTypeface(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logVerbose("ACTIVITY", "BoardViewActivity onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The settings item is reported as handled without doing anything, and the home button
        // finishes the activity.
        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnsiTextUtils.applyOrientation(this);
    }

    /**
     * Returning true means the press was consumed and the activity must not handle it.
     */
    public interface BackPressHandler {
        public boolean handleBackPress();
    }
}
