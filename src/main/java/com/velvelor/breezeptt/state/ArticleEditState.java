/*
 * Tracks the article editor and pulls the article text, with its colors, out of it page by page.
 * onTerminalChange reports line-number changes and drives fetching. If the prompt check fails,
 * startFetch first sends Ctrl-V, waits for the prompt, and then collects the first screen. Each
 * collectArticle call turns the visible rows into text plus cell attributes, builds a spannable
 * and asks for the next page with Ctrl-B, until a row holding only "~" is seen. The per-page
 * buffers are cleared after every call, so each event carries one page.
 */
package com.velvelor.breezeptt.state;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.velvelor.breezeptt.terminal.Cell;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.Logger;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleEditState extends State {
    /**
     * This starts at 1, so no line-change event fires until the status line shows another number.
     */
    int lastEditLine = 1;
    String articleBuffer = "";
    ArrayList<Cell> cellBuffer = new ArrayList<>();
    boolean finished2 = false;
    boolean fetching = false;
    boolean switchingAnsiMode = false;
    ArticleViewState.SpanState convertContext = new ArticleViewState.SpanState(cellBuffer);
    /**
     * Holds the raw text of the second-to-last row of the previous page. Row 0 of the next page is
     * skipped when it matches, so an overlapping line is not added twice.
     */
    String previousLastLine = "";

    public static State recognize(Terminal t) {
        String statusLine = t.getLine(23);
        if(statusLine.startsWith(" 編輯文章")) {
            return new ArticleEditState();
        }
        return null;
    }

    public ArticleEditState() {
        super();
        this.pushable = false;
        this.listMode = false;
        this.articleMode = false;
    }

    @Override
    public void onStateResume() {
        super.onStateResume();
        updateLineNumber();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ArticleEditState);
    }

    @Override
    public void onTerminalChange() {
        updateLineNumber();
        Logger.logVerbose("EDT", "onTerminalChange isFetching=" + fetching + " switchingANSIMode=" + switchingAnsiMode + " cursor=" + Terminal.getInstance().getCursorRow() + " , " + Terminal.getInstance().getCursorCol());
        if(switchingAnsiMode) {
            // waiting until the edit prompt shows up in the status line
            if(isEditPrompt()) {
                switchingAnsiMode = false;
                startFetch();
            }
            return;
        }

        if(fetching) {
            // Pages are collected only while the cursor sits at row 0, column 0; other redraws are
            // ignored.
            if(Terminal.getInstance().getCursorCol() == 0 && Terminal.getInstance().getCursorRow() == 0) {
                collectArticle(Terminal.getInstance(), false);
            }
        }

    }

    public void updateLineNumber() {
        Terminal t = Terminal.getInstance();
        String statusLine = t.getLine(Terminal.getInstance().getRows() - 1);
        // current line number as shown at the end of the editor status line
        final Pattern pattern = Pattern.compile("(\\d*):\\s*\\d*\\s*$");
        Matcher matcher = pattern.matcher(statusLine);
        if(matcher.find()) {
            int lineNum = Integer.parseInt(matcher.group(1));
            if(lineNum != lastEditLine) {
                Terminal.getInstance().notifyPttEvent(EventType.EDIT_LINE_CHANGE, lineNum);
                lastEditLine = lineNum;
            }
        }
    }

    public boolean isEditPrompt() {
        String statusLine = Terminal.getInstance().getLineString(Terminal.getInstance().getRows() - 1);
        return (statusLine.charAt(65) == 'A');
    }

    public void startFetch() {
        if(fetching) {
            // already in fetching mode
            return;
        }
        if(!isEditPrompt()) {
            // not in edit prompt yet, toggle the ANSI mode first. onTerminalChange (terminal thread)
            // clears this flag and calls startFetch again once the prompt appears: set before Ctrl-V.
            switchingAnsiMode = true;
            PttActions.sendCtrlV();
            return;
        }
        fetching = true;
        collectArticle(Terminal.getInstance(), false);
    }

    public SpannableStringBuilder collectArticle(Terminal terminal, boolean last) {
        // Returns null when called neither during a fetch nor as the final call.
        if (!fetching && !last) return null;


        for (int i = 0; i <= terminal.getRows() - 2; i++) {
            String line = terminal.getLineString(i);
            String origLine = terminal.getLine(i);
            // try to ignore lines that we have reached before
            if(i != 0 || TextUtils.isEmpty(previousLastLine) || !origLine.equals(previousLastLine)) {
                int col = 0;
                boolean foundFirstByte = false;
                while(col < line.length()) {
                    // Columns without an attribute cell are skipped. The others are cloned before
                    // setOffset and copyFrom change them.
                    Cell cellAttr = terminal.getCellAttrRaw(i, col);
                    if(cellAttr != null) {
                        cellAttr = cellAttr.clone();
                    } else {
                        col += 1;
                        continue;
                    }
                    int displayWidth = terminal.getDisplayWidth(i, col);
                    // Each cell's offset is the length of the text collected so far plus the
                    // display width the terminal reports at this column.
                    cellAttr.setOffset(articleBuffer.length() + displayWidth);

                    char ch = line.charAt(col);
                    // A char in 0x81–0xFE that does not follow a lead byte is taken as a lead
                    // byte. The char after it is its trail byte and clears the flag.
                    if(foundFirstByte) {
                        // this is 2nd byte of DBCS
                        foundFirstByte = false;
                    } else if(ch >= 0x81 && ch <= 0xfe) {
                        foundFirstByte = true;
                    }

                    // The bounds check keeps col + 1 inside the line.
                    if(col < line.length() - 1 && foundFirstByte) {
                        // 1st byte of DBCS: take over the attributes of the 2nd byte's cell
                        if(!cellAttr.equals(terminal.getCellAttrRaw(i, col + 1))) {
                            cellAttr.copyFrom(terminal.getCellAttrRaw(i, col + 1).clone());
                        }
                    }
                    cellBuffer.add(cellAttr);
                    col ++;
                }

                // A row of only "~" marks the end: its text is not appended and no further rows
                // are read.
                if(origLine.trim().equals("~")) {
                    finished2 = true;
                    break;
                } else {
                    // The text comes from getLine with trailing whitespace stripped, while the
                    // cells above come from getLineString.
                    String trimmedNewline = Terminal.getInstance().getLine(i).replaceAll("\\s+$", "");
                    articleBuffer += trimmedNewline + "\n";
                }
            }
        }


        terminal.resetLineUpdates();
        // The spannable is built before the buffers are cleared below, so it holds this page only.
        SpannableStringBuilder ssb = ArticleViewState.buildSpannable(articleBuffer, convertContext);

        // article end detection
        if(!last) {
            if (!finished2) {
                // Asks for another page; its content arrives through onTerminalChange.
                PttActions.sendCtrlB();
                Terminal.getInstance().notifyPttEvent(EventType.EDIT_ARTICLE_CONTENT_UPDATED, ssb);
            } else {

                fetching = false;

                Terminal.getInstance().notifyPttEvent(EventType.EDIT_ARTICLE_CONTENT_COMPLETED, ssb);
            }
        }

        // Recorded after the page is read, for the row-0 duplicate check on the next call.
        previousLastLine = terminal.getLine(terminal.getRows() - 2);


        articleBuffer = "";
        convertContext.backgroundStart = 0;
        convertContext.foregroundStart = 0;
        convertContext.cells.clear();

        return ssb;
    }

    @Override
    public void onNextState(State next) {
        if (!(next instanceof ArticleEditState)) {
            // Leaving for a different state sends a single control character to the editor.
            PttActions.sendInput("\u0018");
        }
    }
}
