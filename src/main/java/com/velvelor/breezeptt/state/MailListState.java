package com.velvelor.breezeptt.state;

import android.text.TextUtils;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.model.MailItem;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The mail list. Mails are fetched page by page into one list that persists between fetches
 * (the instance is canonical), newest first unless built with oldestFirst.
 */
public class MailListState extends State {

    /**
     * Decoded mail row. Groups: 1 number or ★, 2 flag (+ unread, r/R replied, M/m/S/=/~/! marks, space
     * read), 3 date M/DD, 4 sender, 5 "R:" for a reply or "◇"/"□" for an original, 6 subject.
     * Example: ">    12 +   1/02 alice        □ hello" (the article-row layout, which
     * ARTICLE_LINE_PATTERN also reads).
     */
    public static Pattern mailRowPattern = Pattern.compile(
            "^[●>\\s]\\s*(\\d+|★)\\s+([+rRmMsS=~!\\s])\\s*(\\d{1,2}/\\d{1,2})\\s+(\\S+)\\s+(R:|◇|□)\\s*(.*?)\\s*$");

    /**
     * "(N/M)" on row 0: N mails kept of a capacity of M.
     */
    private static final Pattern CAPACITY_PATTERN = Pattern.compile("\\((\\d+)/(\\d+)\\)");

    boolean oldestFirst;
    ArrayList<MailItem> items = new ArrayList<>();
    int loadedCount = 0;
    int totalCount = 0;
    boolean fetching = false;
    boolean waitingJump = false;
    boolean waitingPage = false;
    int fetchLimit = 0;
    int fetchedCount = 0;

    public MailListState(boolean oldestFirst) {
        this.oldestFirst = oldestFirst;
        pushable = true;
        listMode = true;
        articleMode = true;
    }

    /**
     * Row 0 starts "【郵件選單】" and the cursor is at column 0 or 1.
     */
    public static State recognize(Terminal t) {
        if (t.getLine(0).startsWith("【郵件選單】") && t.getCursorCol() <= 1) {
            return State.canonicalize(new MailListState(false));
        }
        return null;
    }

    public void parseCapacity() {
        Matcher matcher = CAPACITY_PATTERN.matcher(Terminal.getInstance().getLine(0));
        if (matcher.find()) {
            loadedCount = Integer.parseInt(matcher.group(1));
            totalCount = Integer.parseInt(matcher.group(2));
        }
    }

    public int getLoadedCount() {
        return loadedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public ArrayList<MailItem> getItems() {
        return items;
    }

    /**
     * Fetches pageSize more mails after those already in getItems(); reload starts over from the
     * newest (or oldest) mail.
     */
    public void startFetch(int pageSize, boolean reload) {
        if (reload) {
            items.clear();
        }
        fetchLimit = pageSize;
        fetchedCount = 0;
        fetching = true;
        waitingPage = false;
        if (parseScreen().isEmpty()) {
            fetching = false;
            Terminal.getInstance().notifyPttEvent(EventType.MAIL_EMPTY, null);
            return;
        }
        if (items.isEmpty() && !isAtStart()) {
            // The first page starts at the newest mail ("$") or at mail 1.
            waitingJump = true;
            Terminal.getInstance().resetLineUpdates();
            if (oldestFirst) {
                PttActions.goToItem(1);
            } else {
                PttActions.sendEnd();
            }
            return;
        }
        appendScreen();
    }

    public void fetchNext() {
        if (!fetching) {
            return;
        }
        Logger.logVerbose("MAIL", "fetchNext");
        waitingPage = true;
        Terminal.getInstance().resetLineUpdates();
        if (oldestFirst) {
            PttActions.nextPage();
        } else {
            PttActions.previousPage();
        }
    }

    @Override
    public void onTerminalChange() {
        if (!fetching || Terminal.getInstance().getCursorCol() > 1) {
            return;
        }
        if (waitingJump) {
            if (!isAtStart()) {
                return;
            }
            waitingJump = false;
        } else if (waitingPage) {
            // A new page redraws the list rows.
            boolean redrawn = false;
            for (int row = 3; row <= 22; row++) {
                if (Terminal.getInstance().getLineUpdatedCols(row) > 0) {
                    redrawn = true;
                }
            }
            if (!redrawn) {
                return;
            }
            waitingPage = false;
        } else {
            return;
        }
        appendScreen();
    }

    @Override
    public void onStateResume() {
        super.onStateResume();
        fetching = false;
        waitingJump = false;
        waitingPage = false;
    }

    /**
     * Newest first: the cursor is on the lowest mail row. Oldest first: row 3 holds mail 1.
     */
    private boolean isAtStart() {
        ArrayList<MailItem> screen = parseScreen();
        if (screen.isEmpty()) {
            return false;
        }
        if (oldestFirst) {
            return screen.get(0).id == 1;
        }
        int lastRow = -1;
        for (int row = 22; row >= 3 && lastRow == -1; row--) {
            if (mailRowPattern.matcher(Terminal.getInstance().getLine(row)).find()) {
                lastRow = row;
            }
        }
        return Terminal.getInstance().getCursorRow() == lastRow;
    }

    /**
     * Appends the mails on screen beyond the last one kept, then completes or asks for the next
     * page.
     */
    private void appendScreen() {
        ArrayList<MailItem> screen = parseScreen();
        int added = 0;
        for (MailItem mail : screen) {
            if (items.isEmpty() || (oldestFirst ? mail.id > items.get(items.size() - 1).id
                    : mail.id < items.get(items.size() - 1).id)) {
                items.add(mail);
                added++;
                fetchedCount++;
            }
        }
        Logger.logVerbose("MAIL", "mails added: " + added + " total: " + items.size());
        if (fetchedCount >= fetchLimit || reachedEnd()) {
            fetching = false;
            Terminal.getInstance().notifyPttEvent(EventType.LIST_FETCHED_COMPLETED, items);
        } else if (added > 0) {
            Terminal.getInstance().notifyPttEvent(EventType.LIST_FETCHED_NEED_NEXT_PAGE, items);
        } else {
            fetchNext();
        }
    }

    private boolean reachedEnd() {
        if (items.isEmpty()) {
            return true;
        }
        int lastId = items.get(items.size() - 1).id;
        if (oldestFirst) {
            return lastId >= loadedCount && loadedCount > 0
                    || TextUtils.isEmpty(Terminal.getInstance().getLine(22).trim());
        }
        return lastId <= 1;
    }

    /**
     * Mail rows 3 to 22 in fetch order: bottom up when newest first. Starred rows have no number
     * and are left out.
     */
    private ArrayList<MailItem> parseScreen() {
        ArrayList<MailItem> list = new ArrayList<>();
        for (int i = 3; i <= 22; i++) {
            int row = oldestFirst ? i : 25 - i;
            Matcher matcher = mailRowPattern.matcher(Terminal.getInstance().getLine(row));
            if (!matcher.find() || matcher.group(1).equals("★")) {
                continue;
            }
            MailItem mail = new MailItem();
            mail.id = Integer.parseInt(matcher.group(1));
            String flag = matcher.group(2);
            mail.isUnRead = flag.equals("+");
            mail.hasReplied = flag.equalsIgnoreCase("r");
            mail.date = matcher.group(3);
            mail.author = matcher.group(4);
            mail.isReply = matcher.group(5).equals("R:");
            mail.subject = matcher.group(6);
            list.add(mail);
        }
        return list;
    }

    @Override
    public void onNextState(State nextState) {
        if (nextState instanceof ArticleViewState && ((ArticleViewState) nextState).getLabel().equalsIgnoreCase("#MAIL#")) {
            PttActions.selectMail(((ArticleViewState) nextState).getArticleNumber());
        } else if (nextState instanceof MailRecipientState) {
            PttActions.sendCtrlP();
        } else if (nextState instanceof MailReadState) {
            PttActions.goBack();
        } else {
            super.onNextState(nextState);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MailListState && ((MailListState) o).oldestFirst == oldestFirst;
    }

    @Override
    public String toString() {
        return "MailListState";
    }
}
