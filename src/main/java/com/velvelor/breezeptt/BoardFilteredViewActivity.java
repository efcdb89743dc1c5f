/*
 * Sets up a board screen filtered either by a topic title or by an author, both read from the
 * launching intent. The toolbar title shows the board name from BoardCoverCache, and the subtitle
 * states which filter applies. Orientation is applied at creation and again on every resume.
 */
package com.velvelor.breezeptt;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.boards.BoardCoverCache;
import com.velvelor.breezeptt.UI.SwipeFinishActivity;

public class BoardFilteredViewActivity extends SwipeFinishActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnsiTextUtils.applyOrientation(this);
        setContentView(R.layout.activity_board_filtered_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String board = getIntent().getStringExtra("board");
        String title = getIntent().getStringExtra("title");
        String author = getIntent().getStringExtra("author");
        setTitle(BoardCoverCache.getBoardName(board));
        // A non-null title selects the same-topic label and the author is used only otherwise, so
        // an intent carrying both shows the topic filter.
        if (title != null)
            toolbar.setSubtitle("同主題: " + title);
        else
            toolbar.setSubtitle("同作者: " + author);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        // The up arrow closes this screen and returns to whatever launched it.
        if (id == android.R.id.home) {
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
}
