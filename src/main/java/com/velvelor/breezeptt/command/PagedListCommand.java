/*
 * Loads the mail list a page at a time. execute navigates to the mail list, and fetchPage runs
 * only once. fetchPage reads the list's capacity, records the loaded and total counts behind
 * getShownCount and getTotalCount, and starts a fetch of pageSize entries. Each need-next-page
 * event hands a clone of the items so far out as a partial result and requests the next page. The
 * completed event finishes with a clone, and an empty mailbox finishes with an empty list.
 */
package com.velvelor.breezeptt.command;

import java.util.ArrayList;

import com.velvelor.breezeptt.state.MailListState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * Fetches pageSize more entries of the mail list; reload starts again from the top instead of
 * continuing after the entries already fetched.
 */
public class PagedListCommand extends PttCommand {
    int pageSize;
    int pageCount = 0;
    int itemCount = 0;

    MailListState pageState;
    boolean reload;

    public PagedListCommand(int pageSize, boolean reload) {
        this.pageSize = pageSize;
        this.reload = reload;
    }

    boolean started = false;

    MailListState startState = new MailListState(false);

    private void fetchPage() {
        if(started)
            return;
        started = true;
        final State state = Terminal.getInstance().getPttState();
        if(state instanceof MailListState) {
            pageState = (MailListState)state;
            pageState.parseCapacity();
            // Both counts are read before startFetch, so they describe the list as it stood before
            // this fetch began.
            pageCount = pageState.getLoadedCount();
            itemCount = pageState.getTotalCount();
            pageState.startFetch(pageSize, reload);
        }
    }
    @Override
    public void onEvent(EventType event, Object data) {
        if (event == EventType.PTTSTATE_CHANGE) {
            if(data.equals(startState)){
                fetchPage();
            }
            super.onEvent(event, data);
        } else if (event == EventType.LIST_FETCHED_NEED_NEXT_PAGE) {
            notifyPartial(pageState.getItems().clone());
            pageState.fetchNext();
        } else if (event == EventType.LIST_FETCHED_COMPLETED) {
            finish(pageState.getItems().clone());
        } else if (event == EventType.MAIL_EMPTY) {
            // empty list
            finish(new ArrayList<>());
            resetTarget();
        } else {
            super.onEvent(event, data);
        }
    }

    @Override
    public void execute(Object data) {
        if (startNavigateToState(startState)) {
            fetchPage();
        }
    }

    public int getShownCount() {
        return pageCount;
    }

    public int getTotalCount() {
        return itemCount;
    }
}
