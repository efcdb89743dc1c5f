/*
 * Turns the terminal screens of a BBS article into styled text blocks and push-comment items, and
 * reports them as terminal events. recognize builds the state when the status row shows the
 * article pager or the animation prompt. onTerminalChange waits until that row is fully drawn,
 * then runs parseTopFrame, which reads page by page from the top, or buildBottomContent, which
 * reads only the final screen. parseTopFrame picks new rows from the status row's line range, adds
 * text to pendingText with colors in cellStyles and comments to pendingItems, and emitContent
 * flushes them. Each unfinished page ends by requesting the next.
 */
package com.velvelor.breezeptt.state;

import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.UI.TwoToneTextSpan;
import com.velvelor.breezeptt.articleView.items.CommentItem;
import com.velvelor.breezeptt.articleView.items.PlaceholderItem;
import com.velvelor.breezeptt.articleView.items.TextItem;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.model.AIDItem;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.model.PushComment;
import com.velvelor.breezeptt.model.SearchCriteria;
import com.velvelor.breezeptt.terminal.Cell;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.ArticleIdCodec;
import com.velvelor.breezeptt.ansi.ColorUtils;
import com.velvelor.breezeptt.ansi.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * equals decides whether a requested article is this view, so onNextState can stay where it is
 * instead of sending navigation keys.
 */
public class ArticleViewState extends State implements Labeled {
    /**
     * Shared by all instances. It is sized rows-1 by screen width at first allocation in
     * onStateReady, which onStateStart calls, and must exist before parseTopFrame compares screens.
     */
    static char[][] screenSnapshot;
    /**
     * Matches one push-comment row: a leading marker such as 推, 噓 or →, the author up to
     * whitespace, a colon and a space, the content, then an IPv4 address or one whitespace
     * character, then a month/day hour:minute stamp or one whitespace character. Callers read
     * group 1 as the author, 2 as the content, 3 as the address and 4 as the date. A row without
     * the last two fields still matches when at least three whitespace characters end it.
     */
    public static Pattern PUSH_PATTERN = Pattern.compile("^[→|推|噓]\\s*(\\S+)\\s*:\\s(.+)(\\s|\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s(\\s|[0-9]{1,2}\\/[0-9]{2}\\s[0-9]{2}:[0-9]{2})\\s*$");
    /**
     * Used for the PTT2 host. The author runs up to the first colon, and the content may be
     * followed by a "推" or a space before the address.
     */
    public static Pattern PUSH_PATTERN_ALT = Pattern.compile("^[→|推|噓]\\s*([^:]+):(.+)[推|\\s](\\s|\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s*(\\s|[0-9]{1,2}\\/[0-9]{2}\\s[0-9]{2}:[0-9]{2})\\s*$");

    static {
        Pattern.compile("\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\\b\\s?$");
    }

    /**
     * Parses the pager status row. Group 1 is the page, group 2 the optional page total, group 3
     * the percent read, and groups 4 and 5 the first and last article lines on screen.
     * parseTopFrame and buildBottomContent need groups 4 and 5 to tell which screen rows are new.
     */
    private static Pattern PAGE_INDICATOR_PATTERN = Pattern.compile("\\s*瀏覽\\s*第\\s*(\\d+)\\/?(\\d*)\\s*頁\\s*\\(\\s*(\\d+)%\\)\\s*目前顯示:\\s*第\\s*(\\d+)~(\\d+)\\s*行");
    /**
     * Has the same prefix as PAGE_INDICATOR_PATTERN, but the per-reader notice replaces the line
     * range; parseTopFrame takes only the percent in group 3 from it.
     */
    private static Pattern PAGE_END_PATTERN = Pattern.compile("\\s*瀏覽\\s*第\\s*(\\d+)\\/?(\\d*)\\s*頁\\s*\\(\\s*(\\d+)%\\)\\s*▲此頁內容會依閱讀者不同,原文未必有您的資料");
    /**
     * Covers only the page and percent part, so getProgressPercent and isFirstPage work whatever
     * follows on the row.
     */
    private static Pattern PAGE_PROGRESS_PATTERN = Pattern.compile("\\s*瀏覽\\s*第\\s*(\\d+)\\/?(\\d*)\\s*頁\\s*\\(\\s*(\\d+)%\\)");
    /**
     * Matches a whole trimmed row made of caret, L, an optional colon-enclosed part and E; in
     * pager mode it marks the final frame marker.
     */
    private static Pattern FRAME_END_PATTERN = Pattern.compile("^\\^L(:.*:)?E\\s*$");

    /**
     * Set from the article URL line after the body and cleared by a 轉錄者 line; null until one of
     * them is read.
     */
    private AIDItem articleAid;
    /**
     * Latches once the reply-destination prompt is reported, so the event fires once per prompt;
     * onTerminalChange clears it when the prompt row changes.
     */
    boolean replyOptionShown;
    /**
     * Text collected since the last emit. Every offset in cellStyles counts from its start, so
     * clearSpanState clears the text and the cells together.
     */
    private String pendingText = "";
    /**
     * Article number. equals and hasAidOnly treat 0 as no number.
     */
    private int articleId;
    private String board;
    private String aid = "";
    private String title;
    private String author;
    private String dateText;
    private String articleUrl;
    /**
     * Author id from the header, cut before the nickname in parentheses; comments whose author
     * matches it, ignoring case, are flagged.
     */
    private String originAuthor;
    /**
     * True when the status row offered to play a text animation; onStateStart then enters pager
     * mode.
     */
    private boolean isAnimation;
    /**
     * Cell attributes for pendingText in offset order. spanState holds this same list, so clearing
     * one clears the other.
     */
    ArrayList<Cell> cellStyles = new ArrayList<Cell>();
    /**
     * Every non-empty text block emitted since startFetchMode last cleared it.
     */
    List<SpannableStringBuilder> spannableTexts = new ArrayList<SpannableStringBuilder>();
    SearchCriteria searchCriteria = null;
    /**
     * Running color state across emits. clearSpanState resets its start offsets but keeps its
     * colors, so a color still open at the end of one block carries on into the next.
     */
    SpanState spanState = new SpanState(cellStyles);

    boolean started = false;
    /**
     * Terminal byte counter at start, used to log the article's size in kilobytes when the fetch
     * finishes.
     */
    long startBytes=0;
    /**
     * Set by setTerminalHeight; onStateStop and onNextState then restore a 24-row window.
     */
    boolean heightChanged = false;
    /**
     * True while a top-down fetch runs; parseTopFrame returns at once when it is false.
     */
    private boolean fetching;
    /**
     * Menu index path to an article opened from the board essence list. A non-null path makes
     * equals and onNextState take the essence route.
     */
    private List<Integer> essenceSequence;
    /**
     * Chosen in emitContent from a frame's line count. When true, the next-page event carries the
     * line after the last one shown.
     */
    boolean fetchNextPageByLine = false;
    boolean cannotReplyShown = false;
    /**
     * While true, rows that start with a caret are read as frame markers and are not shown.
     */
    private boolean pagerMode = false;
    /**
     * Keeps the PRE_PMORE frame to a single push.
     */
    private boolean startFrameSent = false;
    /**
     * Set when an animation starts. The next fully drawn screen sends ARTICLE_READY_TO_LOAD
     * instead of being parsed.
     */
    private boolean waitingReset = false;

    private Terminal terminal;
    /**
     * Set once the end of the body is seen, by a -- row or an edit line; after that, rows are
     * checked for the metadata lines.
     */
    boolean atEnd = false;
    /**
     * Last article line number shown on the previous page, taken from group 5; the first new
     * screen row is derived from it.
     */
    private int lastLine;
    /**
     * True once the metadata part has begun. It changes the frame split from 24 lines at a blank
     * row to 40 lines, and it is copied into each update.
     */
    boolean metadataSeen = false;

    private boolean fetchCompleted;
    /**
     * Lines added since the last frame push; parseTopFrame compares it with 24, 40 and 60 to split
     * long text into frames.
     */
    int pageLineCount = 0;
    boolean backgroundSeen = false;
    /**
     * Raw rows as last parsed, indexed by screen row; the control-code path searches them for the
     * new screen's first row.
     */
    String[] previousRows = new String[24];
    /**
     * Marker row of the pager frame being collected. It is pushed as the frame text when the next
     * marker or the end arrives.
     */
    String startFrame = null;
    boolean frameEndSeen = false;
    /**
     * Set when a row scores 200 or more in AnsiTextUtils.scoreBoard; while it is set, the 60-line
     * split is off.
     */
    boolean hasOverflow = false;
    /**
     * Holds the full screen saved when a page's range ends above the last content row before 100
     * percent, so the next page can skip the rows it repeats.
     */
    ArrayList<String> duplicateLines = new ArrayList<String>();
    /**
     * Rows kept by the previous buildBottomContent run, compared against the next bottom screen.
     */
    ArrayList<String> lastPageLines = new ArrayList<String>();
    boolean duplicatePending = false;
    /**
     * Comment items waiting to follow the pending text; emitContent appends them to an update and
     * then empties this list.
     */
    List<ArticleCounter> pendingItems = new ArrayList<ArticleCounter>();
    /**
     * Once a status row without a line range has been seen, every later page uses the overlap
     * search on previousRows.
     */
    boolean controlCodeSeen = false;
    boolean animationShown = false;
    /**
     * Counts pages whose screen scores 1000 or more against the snapshot; five of them trigger the
     * animation suggestion.
     */
    int similarPageCount = 0;
    /**
     * Set by startFetch. Each page then becomes its own frame, and the 24- and 40-line splits, the
     * animation check and the window-height choice are skipped.
     */
    boolean fromTop = false;
    /**
     * Running total of parsed comments, sent as pushTotal.
     */
    int pushCount = 0;
    /**
     * Makes the line-count-based height choice in emitContent happen at most once.
     */
    boolean frameHandled = false;
    /**
     * Set while waiting for the 0 key to bring back page 1; until isFirstPage holds,
     * onTerminalChange parses nothing.
     */
    boolean waitingFirstPage = false;

    /**
     * Prefers the author parsed from the header. Otherwise it reads the id after 作者 on screen row
     * 0, and returns an empty string when the label is missing.
     */
    private String getAuthorName() {
        if (!TextUtils.isEmpty(originAuthor)) {
            return originAuthor;
        }

        Terminal t = Terminal.getInstance();
        //解析 第1行 作者
        String line = t.getLine(0);
        Pattern pattern = Pattern.compile("作者\\s*(\\S*)");
        Matcher matcher = pattern.matcher(line);
        String author = "";
        if (matcher.find()) {
            author= matcher.group(1);
        }
        return author;
    }

    /**
     * Decides how parseTopFrame keeps text. NOMRAL splits comments out, QUOTE keeps only non-empty
     * body lines prefixed with ': ', and REPOST and EDIT keep plain trimmed rows.
     */
    FetchMode fetchMode = FetchMode.NOMRAL;
    private boolean waitingBottom = false;
    ArticleIdentifier identifier;

    /**
     * Window height last requested by setTerminalHeight; it starts at 24.
     */
    int terminalHeight = 24;

    /**
     * Payload of ARTICLE_CONTENT_UPDATED and ARTICLE_CONTENT_COMPLETED: the text block, the items
     * in display order, the frame marker, progress and the comment total.
     */
    public static class ContentUpdate {
        public SpannableStringBuilder content;
        public boolean ready;
        public List<ArticleCounter> items = new ArrayList<ArticleCounter>();
        public boolean metadataSeen;
        public String frameText;
        /**
         * Parsed from the string passed to emitContent, which parseTopFrame takes from the percent
         * group; it stays 0 when that string is not a number.
         */
        public int pageNumber;
        public int pushTotal;
    }

    /**
     * Carries the current colors, and the offsets where the current foreground and background runs
     * began, between calls to buildSpannable, which updates it in place.
     */
    public static class SpanState {
        public int foreground;
        public int background;
        public int foregroundStart = 0;
        public int backgroundStart = 0;
        public ArrayList<Cell> cells;
        public boolean colorFlag = false;

        public SpanState( ArrayList<Cell> cells) {
            this.cells = cells;
            this.foregroundStart = 0;
            this.backgroundStart = 0;
            // Foreground 7 and background 0 are the defaults; buildSpannable creates no span for
            // runs in these colors unless bright is on.
            foreground = 7;
            background = 0;
            colorFlag = false;
        }

        //优化，不重新New SapnableStringBuilder
        public void  clear() {
            // Drops the cells and restarts both runs at offset 0 but keeps the current colors,
            // unlike a new instance.
            backgroundStart = 0;
            foregroundStart = 0;
            cells.clear();
        }

        /**
         * ArrayList.clone copies the list but not the Cell objects in it, so the copy shares its
         * cells with this state.
         */
        @Override
        public SpanState clone() {
            ArrayList<Cell> cp = (ArrayList<Cell>)this.cells.clone();
            SpanState state = new SpanState(cp);
            state.foreground = this.foreground;
            state.background = this.background;
            state.foregroundStart = this.foregroundStart;
            state.backgroundStart = this.backgroundStart;
            state.colorFlag = this.colorFlag;
            return state;
        }
    }

    public enum FetchMode {
        NOMRAL,
        QUOTE,
        REPOST,
        EDIT
    }

    /**
     * Builds items from the article's final screen. It needs the status row's line range, trims
     * rows repeated from the previous run, groups plain rows into one TextItem and each push row
     * into a CommentItem, and at 100 percent drops trailing blank text before sending
     * ARTICLE_BOTTOM_CONTENT_UPDATED.
     */
    private void buildBottomContent() {
        if (!waitingBottom) {
            return;
        }
        List<ArticleCounter> items = new ArrayList<ArticleCounter>() ;
        int rowBegin=0, rowEnd;
        ArrayList<Cell> cells = new ArrayList<Cell>();
        SpanState ss= new SpanState(cells);
        Terminal t = terminal;
        int terminalHeight = t.getRowCount();
        String line = t.getLine(terminalHeight-1);
        Matcher matcher = PAGE_INDICATOR_PATTERN.matcher(line);
        String pageNumber ="";

        // The groups exist only after a match; without the line range there is nothing to place.
        if (!matcher.find()) {
            return;
        }
        pageNumber = matcher.group(1);
        String beginStr = matcher.group(4);
        String endStr = matcher.group(5);
        int rows_begin = Integer.valueOf(beginStr);
        int rows_end = Integer.valueOf(endStr);
        Logger.logVerbose("ART", "line "+rows_begin+" to "+rows_end);
        // The last content row sits just above the status row, so with 24 rows rowEnd starts at
        // 22.
        rowEnd = Terminal.getInstance().getRows()-2;
        Logger.logVerbose("ART", "final rowBegin= " + rowBegin+" rowEnd="+rowEnd);

        //去重复页面, 加速
        int i,k;
        boolean same=false;
        //如果不是第一次读取
        if (lastPageLines.size()>0) {
            // Searching upward, the lowest screen row that equals a saved non-blank line anchors a
            // run, and the rows above it are compared backward in pairs until the saved list or
            // the screen top is passed. A complete run ends the kept range just above it: a run of
            // three rows ending at row 10 gives rowEnd 7.
            for (i=rowEnd;i>=0;i--) {
                String pttline = Terminal.getInstance().getLine(i);
                for (k=0; k< lastPageLines.size();k++){
                    if (pttline.equals(lastPageLines.get(k))) {
                        //相同
                        if (TextUtils.isEmpty(pttline.trim())) {
                            // Blank rows are too common to anchor an overlap.
                            continue;
                        }
                        int c = k-1;
                        int n=i-1;
                        int duplineCount = 1;
                        same =true;
                        while (c<lastPageLines.size()&& c>=0 && n>=0) {
                            String prevLine = Terminal.getInstance().getLine(n);
                            if (prevLine.equals(lastPageLines.get(c)))
                            {
                            } else {
                                same= false;
                                break;
                            }
                            duplineCount++;
                            c--;
                            n--;
                        } //while
                        //找到最后一个
                        if (same==true) {
                            Logger.logVerbose("ART", "rowBegin=" + rowBegin + " k + duplineCount=" + (i) + " ," + duplineCount);
                            rowEnd = i - duplineCount;
                            break;
                        }
                    } //if
                }//for
                if (same == true) break; //break from i loop
            }
        }
        // The kept rows become the reference for the next bottom screen.
        lastPageLines.clear();
        //保存最后页面
        for (i=rowBegin;i<=rowEnd;i++) {
            String pttline = Terminal.getInstance().getLine(i);
            lastPageLines.add(pttline);
        }

        Logger.logVerbose("ART", "row "+rowBegin+" to "+rowEnd);
        lastLine = rows_end;
        String textBuffer = "";
        for (i=rowBegin; i<= rowEnd; i++) {
            if (i< 0 || i>= t.getRows()) {
                Logger.logDebug("ART", "row not in valid range:  i (row) = "+i);
                return;
            }
            String rowLine = t.getLineString(i); //big5 bytes to string
            String utf8Line = t.getLine(i);
            // The header occupies only the first four article lines, so only rows that fall there
            // are checked and skipped.
            if (rows_begin+i<=4) {
                if (utf8Line.startsWith(" 作者") || utf8Line.startsWith(" 標題") || utf8Line.startsWith(" 時間") ||utf8Line.startsWith("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"))
                    continue; //大小写这里BBS已经先转换为utf8 字符串 ,注意
            }
            Matcher m;
            ArrayList<Cell> cellAttrs= new ArrayList<Cell>();
            if (PTTApplication.getInstance().isPtt2Host()) {
                m = PUSH_PATTERN_ALT.matcher(utf8Line);
            } else {
                m = PUSH_PATTERN.matcher(utf8Line);
            }
            boolean isPushLine = m.find();
            //拆成字节后标记连接
            boolean istwin=false;
            char c;
            // istwin tracks Big5 byte pairs: a byte from 0x81 to 0xfe opens a two-byte character
            // and the byte after it closes the pair.
            for (int j = 0; j < rowLine.length(); j++) {
                Cell cell = t.getCellAttrRaw(i, j);
                if (cell != null) {
                    Cell c2 = cell.clone();
                    //偏移
                    int offset  = t.getDisplayWidth(i,j);
                    // c2 gets an offset into textBuffer for the block's spans; c3 keeps the offset
                    // within the row for a comment's own spans.
                    c2.setOffset(textBuffer.length()+offset);
                    c = rowLine.charAt(j);
                    if (istwin==false) {
                        if (c >= 0x81 && c<= 0xfe)
                            istwin =true;
                    } else {
                        istwin = false;
                    }
                    //偏移
                    Cell c3 = c2.clone();
                    // When the two halves of a character have different attributes, the second
                    // half's cell is linked so buildSpannable can draw a two-tone glyph.
                    if (j<rowLine.length()-1 &&(istwin==true)) {
                        //check next cell attrs
                        if (c2.equals(t.getCellAttrRaw(i, j+1)) ==false) {
                            //两个不同，加入第2个
                            Cell c4 = t.getCellAttrRaw(i,j+1).clone();
                            c2.setLink(c4);
                            c3.setLink(c4);
                        }
                    }
                    cells.add(c2);
                    //对齐
                    c3.setOffset(offset);
                    cellAttrs.add(c3);
                }
            }
            //解析到行末
            if (isPushLine==false) {
                textBuffer = textBuffer + utf8Line + "\n";
                // Plain rows accumulate until the last row in range, which flushes them as one
                // block.
                if (i != rowEnd || TextUtils.isEmpty(textBuffer)) continue;
                SpannableStringBuilder spend = buildSpannable(textBuffer, ss);
                items.add(new TextItem(spend));
                ss.clear();

                textBuffer = "";

            } else {
                //评论部分
                if (TextUtils.isEmpty(textBuffer) == false) {
                    // Text above a comment is flushed first, so the items keep screen order.
                    SpannableStringBuilder spend = buildSpannable(textBuffer, ss);
                    items.add(new TextItem(spend));
                    ss.clear();
                    textBuffer = "";
                }
                PushComment pc = new PushComment();
                pc.date = m.group(4);
                pc.ipAddress = m.group(3);
                if (utf8Line.startsWith("推")) {
                    pc.pushType = PushComment.PushType.PUSHTYPE_PUSH;
                } else if (utf8Line.startsWith("噓")) {
                    pc.pushType = PushComment.PushType.PUSHTYPE_BOO;
                } else if (utf8Line.startsWith("→")) {
                    pc.pushType = PushComment.PushType.PUSHTYPE_ARROW;
                }
                pushCount++;
                pc.author = m.group(1);
                // equalsIgnoreCase returns false for a null argument, so no comment is flagged
                // before the header author is known.
                if (pc.author.equalsIgnoreCase(originAuthor)) {
                    pc.isOriginAuthor = true;
                }
                pc.pushContent = m.group(2).trim();
                pc.pushContentSpannable =  new SpannableStringBuilder(pc.pushContent);
                // The raw row is colored with its row-local cells, apart from the block's span
                // state.
                pc.rawSpannable = buildSpannable(utf8Line, new SpanState(cellAttrs));
                items.add(new CommentItem(pc));
                ss.clear();

            }
        }
        t.resetLineUpdates();
        // At 100 percent, walks the items from the end. Blank TextItems are removed, and the last
        // non-blank one loses its trailing blank lines, so ok followed by two newlines, a space
        // and a newline becomes ok. Comment items are passed over.
        if (isFullProgress() ) {
            for (i=items.size()-1; i>=0 ;i--) {
                ArticleCounter a = items.get(i);
                if (a instanceof TextItem) {
                    TextItem item = (TextItem)a;
                    if (TextUtils.isEmpty(item.text.toString().trim())==false)  {
                        //删除末尾空格行
                        Pattern p = Pattern.compile("\\n\\s*$");
                        Matcher m = p.matcher(item.text.toString());
                        //查找 Pattern
                        int pos = -1;
                        if (m.find()) {
                            pos= m.start();
                            item.text = (SpannableStringBuilder)item.text.subSequence(0,pos);
                            item.refreshPlainText();
                        }
                        break;
                    } else {
                        items.remove(i);
                    }
                }
            }
        }
        t.notifyPttEvent(EventType.ARTICLE_BOTTOM_CONTENT_UPDATED, items);
    }

    /**
     * Writes each entry followed by a dash, so [3, 1] gives 3-1-, or null when there is no path;
     * toString is its only caller.
     */
    private String essenceToString() {
        if (essenceSequence ==null)
            return "null";
        String str ="";
        for (Integer i: essenceSequence) {
            str = str + i+"-";
        }
        return str;
    }

    /**
     * Reads the current screen as the next page of a top-down fetch. It finds the new rows from
     * the status row's line range or, without one, by overlap with previousRows. It then parses
     * header rows, pager markers, body text and comments row by row, emitting frames as it goes,
     * and ends by finishing at 100 percent or requesting the next page.
     */
    private void parseTopFrame() {
        if (fetching== false) {
            return;
        }
        Terminal t = terminal;
        int  rowBegin = 0, rowEnd=0;
        int rows_begin=0, rows_end=0;
        String line = t.getLine(t.getRowCount()-1);
        boolean success=false;
        Matcher matcher = PAGE_INDICATOR_PATTERN.matcher(line);
        String pageNumber ="";

        // pageNumber takes group 3, the percent read, so the later comparisons with "100" test for
        // the end of the article.
        if (matcher.find()) {
            success = true;
            pageNumber = matcher.group(3);
            String p = matcher.group(1);
            int pagenum = 0;

            if (!TextUtils.isEmpty(p)) {
                pagenum = Integer.valueOf(p);
            }

        }

        // Without a line range, or once that has happened before, the new rows are found by
        // comparing the screen with previousRows.
        if (success ==false || controlCodeSeen==true) {
            //update progress text
            matcher = PAGE_END_PATTERN.matcher(line);
            if (matcher.find()) {
                pageNumber = matcher.group(3);
            }
            if (controlCodeSeen==false) {
                //提示该文含有控制码
                t.notifyPttEvent(EventType.ARTICLE_HAS_CONTROLCODE, null);
            }
            controlCodeSeen=true;
            // rows_begin here only gates the header check: 1 lets rows 0 to 3 be read as header on
            // the first page, and 20 turns the check off.
            rows_begin=isFirstPage()? 1:20;
            //查询变化的起始行位置
            String firstRow = Terminal.getInstance().getLineString(0);
            // If previous row i is now row 0, the old rows moved up by i, so new content begins at
            // rows - 1 - i. With 24 rows and a match at i = 20, rowBegin is 3. When nothing
            // matches, rowBegin stays 0 and the whole screen is taken.
            for (int i=Terminal.getInstance().getRows()-2; i>=0 ;i--) {
                if (firstRow.equals(previousRows[i])) { //found same first row
                    rowBegin = Terminal.getInstance().getRows() -1 - i; // found offset row
                    Logger.logVerbose("ART", "rowBegin="+rowBegin +" i="+i);
                    //该页和上一页有相同的首行，找到不同的一行开始, 或者到了页尾,全部更新
                    break;
                }
            }
            rowEnd = Terminal.getInstance().getRows()-2;
            // At 100 percent, rowEnd shrinks to the last non-blank row so trailing empty rows are
            // not added.
            if (pageNumber.equals("100"))
                for (int c=Terminal.getInstance().getRows()-2; c>=0 ;c--) {
                    String str = Terminal.getInstance().getLineString(c);
                    if (TextUtils.isEmpty(str.trim()) == false) {
                        rowEnd = c;
                        break;
                    }
                }
        }
        else {
            String beginStr = matcher.group(4);
            String endStr = matcher.group(5);
            rows_begin = Integer.valueOf(beginStr);
            rows_end = Integer.valueOf(endStr);
            Logger.logVerbose("ART", "line "+rows_begin+" to "+rows_end);

            boolean first=false;
            if (rows_begin==1) { //第一次取
                first = true;
            }

            // New content starts after the last line shown before. With lastLine 22 and a range of
            // 22 to 44, rowBegin is 1, which skips the one repeated line, and rowEnd is 44 - 22 =
            // 22.
            rowBegin = lastLine -rows_begin+1;    //总是更新最后一行行
            Logger.logVerbose("ART", "rowBegin= " + rowBegin+"(mLastLine = "+lastLine+" lineBegin="+rows_begin);
            rowEnd= rows_end-rows_begin;
            if (first) { //如果第一次取 注意
                if (lastLine>4) {
                    rowBegin ++;
                }
                rowEnd ++;
            }
            Logger.logVerbose("ART", "final rowBegin= " + rowBegin+" rowEnd="+rowEnd);

            int i,k;
            boolean same=false;

            //更新到最后出现重复时
            if (duplicatePending && duplicateLines.size() >0)  {
                // The saved screen is searched from the top. The first saved non-blank line found
                // on screen starts a run that is compared forward up to row 22, and a complete run
                // moves rowBegin past it: a run of 5 starting at row 0 gives rowBegin 5.
                duplicatePending =false;
                for (i=0;i<=rowEnd;i++) {
                    String pttline = Terminal.getInstance().getLine(i);
                    for (k=0; k< duplicateLines.size();k++) {
                        if (pttline.equals(duplicateLines.get(k))) {
                            //相同
                            if (TextUtils.isEmpty(pttline.trim())) {
                                continue;
                            }
                            int c = k+1;
                            int n=i+1;
                            int duplineCount = 1;
                            same =true;
                            while (c<duplicateLines.size() && c<=22 && n<=22) {
                                String nextLine = Terminal.getInstance().getLine(n);
                                if (nextLine.equals(duplicateLines.get(c)))
                                {
                                } else {
                                    same= false;
                                    break;
                                }
                                duplineCount++;
                                c++;
                                n++;
                            } //while
                            //找到最后一个
                            if (same==true) {
                                rowBegin = i + duplineCount;
                                Logger.logVerbose("ART", "rowBegin=" + rowBegin + " k + duplineCount=" + (i) + " ," + duplineCount);
                                break;
                            } else {
                                continue;
                            }
                        } //if
                    }//for
                    if (same == true) break; //break from i loop
                }
            }

            // Before 100 percent, a page whose range ends above the last content row is still
            // parsed down to that row, and the whole screen is saved so the next page can skip
            // what it repeats.
            if (rowEnd< Terminal.getInstance().getRows()-2) {
                boolean toEnd = false;
                if (pageNumber.equals("100"))
                    toEnd = true;
                if (!toEnd) {
                    Logger.logVerbose("ART", "adjust rowEnd to bottom line");
                    int linecount = Terminal.getInstance().getRows() - 2 - rowEnd;
                    if (linecount != 0) {
                        //标记重复检查点
                        duplicatePending = true;
                        duplicateLines.clear();
                        rowEnd = Terminal.getInstance().getRows() - 2;
                        for (i = 0; i <= rowEnd; i++) {
                            String pttline = Terminal.getInstance().getLine(i);
                            Logger.logVerbose("ART", "duplciate line:" + pttline);
                            duplicateLines.add(pttline);
                        }
                    }
                }
            }
            if (rowEnd< Terminal.getInstance().getRows() - 2) {
                Logger.logVerbose("ART", "rowEnd = " + rowEnd + " change to " + (Terminal.getInstance().getRows() - 2));
                rowEnd = Terminal.getInstance().getRows() - 2;
            }
            // Keeps rowEnd above the status row.
            if (rowEnd>= Terminal.getInstance().getRows() -1) {
                rowEnd=  Terminal.getInstance().getRows() - 2;
            }
            Logger.logVerbose("ART", "row "+rowBegin+" to "+rowEnd);
            lastLine = rows_end;
        }
        //==========================
        //开始处理当前页面

        Logger.logVerbose("BBSMode", " rowBegterin = "+rowBegin+" rowEnd="+rowEnd);

        // When the range starts more than one line after lastLine, rowBegin comes out negative and
        // parsing starts from row 0.
        if (rowBegin<0) rowBegin=0;
        for (int i=rowBegin; i<= rowEnd; i++) {
            if (i< 0 || i>= t.getRows()) {
                Logger.logDebug("ART", "row not in valid range:  i (row) = "+i);
                return;
            }
            // Stores the raw row for the next overlap search.
            previousRows[i] = t.getLineString(i);
            String rowLine = t.getLineString(i); //big5 bytes to string
            // utf8Line is the decoded text used for matching; rowLine keeps the raw Big5
            // characters, whose indexes line up with the cells. trimedLine drops trailing
            // whitespace, so the emptiness and -- checks ignore padding.
            String utf8Line = t.getLine(i);

            //截去空格再判断
            String trimedLine = t.getLine(i).replaceAll("\\s+$","");
            // Header rows are consumed here and not shown.
            if (rows_begin+i<=4) {
                //小于第四行
                if (utf8Line.startsWith(" 作者")) { //大小写这里BBS已经先转换为utf8 字符串 ,注意
                    //解析作者
                    author =  Big5Encoder.decode(rowLine.substring(5, 50).trim());
                    //抓作者名
                    int idx = author.indexOf("(");
                    // The author field is raw columns 5 to 49 decoded from Big5. When a
                    // parenthesis sits past index 1, the id is what comes before the character
                    // preceding it, so abc (nick) gives abc.
                    if (idx>1) {
                        originAuthor =  author.substring(0, idx-1).trim();
                    } else {
                        originAuthor =  author;
                    }
                    continue;

                } else if (utf8Line.startsWith(" 標題")) { //大小写这里BBS已经先转换为utf8 字符串 ,注意
                    //解析标题
                    //標題 Re: [xss]在 爽文三千字 下留言
                    title =  Big5Encoder.decode(rowLine.substring(5).trim());
                    continue;
                } else if (utf8Line.startsWith(" 時間")) { //大小写这里BBS已经先转换为utf8 字符串 ,注意
                    //解析时间
                    dateText = Big5Encoder.decode(rowLine.substring(5).trim());
                    //添一引述语
                    if (fetchMode == FetchMode.QUOTE || fetchMode==FetchMode.REPOST)
                        pendingText= "\n" +"※ 引述《"+author+"》之銘言：\n";
                    // In quote or repost mode, the date row sets an attribution line naming the
                    // author, so the collected text opens with it.
                    continue;
                } else if (utf8Line.startsWith("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")) { //大小写这里BBS已经先转换为utf8 字符串 ,注意
                    continue;
                }
            }
            // A row counts as blank only with no visible text and no cell with a colored
            // background, so colored empty rows are not used as split points.
            boolean blank = isBlankRow(i, trimedLine);
            if (pagerMode) {
                // Each caret row is a frame marker. The first one also flushes the earlier text as
                // PRE_PMORE, and each later one pushes the text gathered under the previous
                // marker, using that marker as the frame text.
                if (utf8Line.startsWith("^")) {
                    if (startFrameSent==false) {
                        //先发第一帧 摘要
                        pushFrame("PRE_PMORE", pageNumber, false);
                    }
                    startFrameSent = true;
                    if (startFrame==null) {
                        //第一帧
                        startFrame = "START_FRAME:" + trimedLine;
                    } else {
                        pushFrame(startFrame, pageNumber, false);
                        startFrame = trimedLine;
                    }
                    //end frame, check this frame
                    if ( FRAME_END_PATTERN.matcher(trimedLine).find()) {
                        frameEndSeen = true;
                    }
                    pageLineCount = 0;
                    continue; //不显示标记
                } else {
                    // After the end marker, the last frame closes after 23 rows or at the end of
                    // the body, and pager mode ends.
                    if (frameEndSeen) {
                        if (pageLineCount == 23 || atEnd) {
                            pushFrame(startFrame, pageNumber, false);
                            pagerMode = false;
                            pageLineCount = 0;
                        }
                    } else {
                        // Without an end marker, reaching the end of the body pushes the open
                        // frame and then a synthetic ^LE frame.
                        if (atEnd) {
                            //自己加上结束符
                            if (startFrame != null) {
                                pushFrame(startFrame, pageNumber, false);
                            }
                            pushFrame("^LE", pageNumber, false);
                            pagerMode = false;
                            pageLineCount = 0;
                        }
                    }
                }
            } else if (blank ==true&& pageLineCount>=24
                    && metadataSeen ==false &&fromTop==false) {
                // Outside pager mode, long runs are split into frames. The split comes at a blank
                // row after 24 lines before metadata, after 40 lines once metadata is seen, or
                // after 60 lines unless hasOverflow is set.
                pushFrame(null, pageNumber, false);
                pageLineCount = 0;
            } else if (metadataSeen ==true&& pageLineCount>=40 && fromTop==false) {
                pushFrame(null, pageNumber, false);
                pageLineCount = 0;
            } else if (  hasOverflow==false&& pageLineCount>=60) {
                pushFrame(null, pageNumber, false);
                pageLineCount = 0;
            }
            pageLineCount++;

            ArrayList<Cell> cellAttrs= new ArrayList<Cell>();
            Matcher m;
            if (PTTApplication.getInstance().isPtt2Host()) {
                m = PUSH_PATTERN_ALT.matcher(utf8Line);
            } else {
                m = PUSH_PATTERN.matcher(utf8Line);
            }
            boolean isPushLine = m.find();
            // Only non-comment rows are scored. A score of 200 or more sets hasOverflow and makes
            // sure pendingText ends with a line break.
            if (isPushLine==false) {
                //检查溢屏
                int score =AnsiTextUtils.scoreBoard(i);
                if (score >=200) {
                    hasOverflow = true;
                    if (!pendingText.endsWith("\n")) {
                        pendingText = pendingText+"\n";
                    }
                } else {
                    //重置Overflow
                    hasOverflow= false;
                }
            }

            boolean istwin=false;
            char c;
            for (int j = 0; j < rowLine.length(); j++) {
                Cell cell = t.getCellAttrRaw(i, j);
                if (cell != null) {
                    // c3 gets an offset into pendingText for the block's spans; c4, below, keeps
                    // the offset within the row for a comment's own spans.
                    Cell c3 = cell.clone();
                    //偏移
                    int offset = t.getDisplayWidth(i, j);
                    //检查Background
                    if (c3.hasBackground() && c3.getBackground() != 0) {
                        // backgroundSeen turns on at any nonzero background, and turns off at a
                        // default-background cell past the row's trimmed text.
                        backgroundSeen = true;
                    } else {
                        if (backgroundSeen) {
                            if (c3.hasBackground() && c3.getBackground() == 0) {
                                if (offset >= trimedLine.length()) {
                                    backgroundSeen = false;
                                }
                            }
                        }
                    }
                    c3.setOffset(pendingText.length() + offset);
                    c = rowLine.charAt(j);
                    if (istwin == false) {
                        if (c >= 0x81 && c <= 0xfe)
                            istwin = true;
                    } else {
                        istwin = false;
                    }
                    //偏移
                    Cell c4 = c3.clone();
                    // When the two halves of a character have different attributes, the second
                    // half's cell is linked so the glyph is drawn two-toned.
                    if (j < rowLine.length() - 1 && (istwin == true)) {
                        //check next cell attrs
                        if (c3.equals(t.getCellAttrRaw(i, j + 1)) == false) {
                            //两个不同，加入第2个
                            Cell c5 = t.getCellAttrRaw(i, j + 1).clone();
                            c3.setLink(c5);
                            c4.setLink(c5);
                        }
                    }
                    cellStyles.add(c3); // 全局样式记录
                    //对齐
                    c4.setOffset(offset);
                    cellAttrs.add(c4); //本行样式记录
                }
            }
            // A row that is just -- marks the end of the body.
            if (utf8Line.trim().equals("--")) {
                atEnd = true;
            }

            // Quote mode keeps no colors and only non-empty lines, each prefixed with ': '. The --
            // row finishes the fetch at once.
            if (fetchMode== FetchMode.QUOTE) {
                //不记录样式
                cellStyles.clear();
                //只记录正文文本
                if (TextUtils.isEmpty(trimedLine)) {
                    continue;
                }
                if (trimedLine.equals("--")) {
                    //直接结束
                    pushFrameAndFinish(null, pageNumber, false, true);
                    fetchCompleted =true;
                    fetching = false;
                    return;
                }
                pendingText = pendingText+": "+ utf8Line.trim()+"\n";

            } else {
                // The signature separator starts a new frame, so it is not merged into the body
                // text.
                if (utf8Line.trim().equals("--")) {
                    pushFrame(null, pageNumber, false);
                    pageLineCount=0;
                }
                // Repost and edit keep rows as plain trimmed text; on the first page, an empty row
                // 4, just after the four header rows, is dropped.
                if (fetchMode == FetchMode.REPOST || fetchMode== FetchMode.EDIT) {
                    //保留空行和原信息行
                    if (rows_begin==1&&i==4&&TextUtils.isEmpty(trimedLine)) {
                        continue;
                    }
                    //直接拼接成字符串
                    pendingText = pendingText+trimedLine+"\n";
                } else {
                    //推文模式
                    if (isPushLine == false) {
                        //不是评论
                        //push comment and clear current comments
                        if (pendingItems.size() > 0) {
                            // A text row flushes waiting comments first, and a comment row flushes
                            // waiting text first, so items arrive in screen order.
                            emitContent(null, pageNumber, pendingItems, false, false);
                            pageLineCount = 0;
                        }
                        pendingText = pendingText + utf8Line + "\n";
                    } else {
                        //评论部分
                        //emit comments
                        if (TextUtils.isEmpty(pendingText) == false) {
                            emitContent(null, pageNumber, null, false, false);
                            pageLineCount = 0;
                        }
                        PushComment pc = new PushComment();
                        pc.date = m.group(4);
                        pc.ipAddress = m.group(3);
                        if (utf8Line.startsWith("推")) {
                            pc.pushType = PushComment.PushType.PUSHTYPE_PUSH;
                        } else if (utf8Line.startsWith("噓")) {
                            pc.pushType = PushComment.PushType.PUSHTYPE_BOO;
                        } else if (utf8Line.startsWith("→")) {
                            pc.pushType = PushComment.PushType.PUSHTYPE_ARROW;
                        }
                        pushCount++;
                        pc.author = m.group(1);
                        if (pc.author.equalsIgnoreCase(originAuthor)) {
                            pc.isOriginAuthor = true;
                        }
                        pc.pushContent = m.group(2).trim();
                        pc.pushContentSpannable = new SpannableStringBuilder(pc.pushContent);
                        pc.rawSpannable = buildSpannable(utf8Line, new SpanState(cellAttrs));
                        pendingItems.add(new CommentItem(pc));
                        // Drops the cells this row added to cellStyles, since the comment carries
                        // its own row-local cells.
                        clearSpanState();
                    }
                }

                // On the PTT2 host, the "發信站:" line starts the metadata frame. On other hosts,
                // the "文章網址:" line does. The default-colored cell resets colors for the text that
                // follows.
                if (atEnd ==true) {
                    fromTop = false; //不再判断推文和覆盖式
                    //标记广告阶段
                    if (utf8Line.indexOf("發信站:") != -1) {
                        //广告部分
                        Cell cell = new Cell();
                        cell.setForeground(7);
                        cell.setBackground(0);
                        cell.setOffset(pendingText.length());
                        cellStyles.add(cell);
                        if (PTTApplication.getInstance().isPtt2Host()) {
                            metadataSeen = true;
                            pushFrame(null, pageNumber, true); //要帧分隔
                            pageLineCount = 0;
                        }
                        //取第一行
                        int p= utf8Line.indexOf("來自:");
                        if (p != -1) {
                            String ip = utf8Line.substring(p+3).trim();
                        }
                    } else if (utf8Line.indexOf("文章網址:") != -1) {
                        // The URL is kept only if it contains the board name, and the AID is then
                        // parsed from it; otherwise articleUrl is cleared.
                        articleUrl = utf8Line.substring(utf8Line.indexOf("文章網址:") + 5).trim();
                        if (articleUrl.contains(getLabel()) == false) {
                            Logger.logVerbose("ART", "aritlce URL shows not in the same board");
                            articleUrl = null;
                        } else {
                            articleAid = ArticleIdCodec.parseItemUrl(articleUrl);
                            Logger.logVerbose("ART", "AID="+articleAid);
                        }
                        if (!PTTApplication.getInstance().isPtt2Host()) {
                            metadataSeen=true;
                            pushFrame(null, pageNumber, true);
                            pageLineCount = 0;
                        }
                    } else if (utf8Line.startsWith("※ 轉錄者:")){
                        //轉錄者修改了URL
                        Logger.logVerbose("ART", "has 轉錄者, clear article URL/AID");
                        articleUrl = null;
                        articleAid = null;
                    }
                }
                if (metadataSeen == false) {
                    // Before any metadata, an edit line, with one or two spaces after the mark,
                    // also ends the body and starts the metadata part.
                    if (utf8Line.startsWith("※ 編輯:") || utf8Line.startsWith("※  編輯:")) {
                        atEnd = true;
                        metadataSeen= true;
                    }
                }
            }
        }
        t.resetLineUpdates();
        // Finishing flushes what is left, with trailing blank lines stripped, and logs the
        // kilobytes received since onStateStart.
        if (pageNumber.equals("100") || fetchCompleted) {
            pushFrameAndFinish(null, pageNumber, false, true);
            fetchCompleted = true;
            fetching = false;
            Logger.logDebug("ART", "article total byte=" + (Terminal.getInstance().getAccumulatedBytes() - startBytes)/1024 + " KB");
        }
        else {
            if (!atEnd && !isAnimation) {
                if (fromTop==false) {
                    //check my animation
                    //check current screen compare old
                    int score= AnsiTextUtils.compareGrids(screenSnapshot, Terminal.getInstance().getScreenChars());
                    // A score of 1000 or more from compareGrids against the previous screen counts
                    // as a similar page. At five, the page-by-page suggestion is sent once, except
                    // for titles starting with [公告].
                    if (score >=1000) {
                        similarPageCount++;
                    }
                    Logger.logVerbose("ANIM", "similar score=" + score +" , similar page count=" + similarPageCount);
                    // The snapshot is refreshed each time, so the next page is compared with this
                    // screen.
                    copySnapshot(screenSnapshot);
                    if (similarPageCount >= 5 ) {
                        if (animationShown==false) {
                            if (title != null && title.startsWith("[公告]")) {
                                Logger.logVerbose("ANIM", "it is 公告,  not Show as Page By Page Animation");
                            } else {
                                Logger.logVerbose("ANIM", "it seems as Page By Page Animation");
                                Terminal.getInstance().notifyPttEvent(EventType.ARTICLE_SHOW_AS_PAGEBYPAGE_ANIMATION, null);
                                animationShown = true;
                            }
                        }
                    }
                } else {
                    pushFrame("PageByPage",pageNumber, false); //要帧分隔
                    pageLineCount = 0;
                }
            }
            // The next page is requested by line number, rows_end + 1, or by the default paging.
            if (fetchNextPageByLine) {
                Terminal.getInstance().notifyPttEvent(EventType.ARTICLE_NEED_NEXT_PAGE, rows_end+1);
            } else {
                Terminal.getInstance().notifyPttEvent(EventType.ARTICLE_NEED_NEXT_PAGE, null);
            }
        }
    }

    /**
     * 清除textbuilder和spanState
     */
    private void clearSpanState() {
        // Start offsets return to 0 because the next pendingText starts fresh; the colors in
        // spanState are left so open runs continue.
        spanState.backgroundStart = 0;
        spanState.foregroundStart = 0;
        spanState.cells.clear();
        pendingText = "";
    }

    /**
     * Returns a new state when the status row shows the article pager or the animation prompt, and
     * null otherwise. Right after a refresh or a next fetch, row 23 must be fully updated first,
     * so a half-drawn screen is not taken for an article.
     */
    public static State recognize(Terminal terminal) {
        String line = terminal.getLine(terminal.getRowCount()-1);
        boolean isAnimation = false;
        //普通文章页面底部
        if (line.contains("★ 這份文件是可播放的文字動畫，要開始播放嗎？ [Y/n]")) {
            isAnimation = true;
        }
        if (PttActions.isNeedsRefresh() ||PttActions.isFetchedNext()) {
            //刚读取时检查第23行是否已更新完成, 否则直接跳过
            int col =terminal.getLineUpdatedCols(23) ;
            if (col >= terminal.getColumns() -1) {
                ;
            } else {
                return null;
            }
        }
        if ( (line.startsWith("  瀏覽") && line.endsWith("離開  ")) || isAnimation) {
            //文章页面底部
            ArticleViewState article;
            // The article is identified by, in order, the terminal's identifier, its article
            // index, an essence path, or the board key.
            if (terminal.getArticleIdentifier() != null) {
                article = new ArticleViewState(terminal.getArticleIdentifier(), isAnimation);
            } else if (terminal.getArticleIndex() != 0) {
                article = new ArticleViewState(terminal.getBoardName(), terminal.getArticleIndex(), isAnimation);
            } else {
                String boardName = State.currentBoardName();
                // From the essence list, the path is that list's sequence plus the entered index;
                // from an article already inside the essence, its path is reused. These two cases
                // return before terminal.onResume is called.
                if (boardName != null && State.containsStateOf(BoardEssenseState.class)) {
                    State s = State.currentState();
                    List<Integer> list = new ArrayList<>();
                    if (s instanceof BoardEssenseState) {
                        list.addAll(((BoardEssenseState)s).getSequence());
                        if (Terminal.getInstance().getEnteringId()!= null) {
                            list.add(Terminal.getInstance().getEnteringId());
                        }
                        return new ArticleViewState(boardName, list, isAnimation);
                    }
                    if (s instanceof ArticleViewState) {
                        List<Integer> tmp =((ArticleViewState)s) .getEssenceSequence();
                        if (tmp !=null) {
                            list.addAll(tmp);
                            return new ArticleViewState(boardName, list, isAnimation);
                        }
                    }
                }
                article = new ArticleViewState(terminal.getBoardName(), terminal.getArticleBoardKey(), isAnimation);
            }
            terminal.onResume();
            return article;
        }
        return null;
    }

    /**
     * Marks the height as changed so it is restored later, but sends the window change only when
     * the height differs.
     */
    private void setTerminalHeight(int height) {
        heightChanged = true;
        Logger.logVerbose("PMORE", "changeTerminalHeight to "+height);
        if (height != terminalHeight) {
            Terminal.getInstance().changeWindowHeight((byte) height);
            terminalHeight=height;
        }
    }

    public ArticleIdentifier.MatchingRequirement getMatchingRequirement() {
        if (identifier == null) return null;
        return identifier.getMatchingRequirement();
    }

    /**
     * Returns the percent from the status row, or 0 when the row has no progress or the number
     * does not parse.
     */
    public int getProgressPercent() {
        Terminal t = terminal;
        String line = t.getLine(t.getRowCount() - 1);
        Matcher matcher = PAGE_PROGRESS_PATTERN.matcher(line);
        if (matcher.find()) {
            try {
                Integer progress = Integer.valueOf(matcher.group(3));
                return progress;
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public SearchCriteria getSearchCriteria() {
        return searchCriteria;
    }
    public List<SpannableStringBuilder> getSpannableTexts() { return spannableTexts; }

    public String getTitle() {
        return title;
    }

    /**
     * True only when the status row shows page 1.
     */
    public boolean isFirstPage() {
        Terminal t = terminal;
        String line = t.getLine(t.getRowCount()-1);

        Matcher matcher = PAGE_PROGRESS_PATTERN.matcher(line);

        if (matcher.find()) {
            if (Integer.valueOf(matcher.group(1)) ==1) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 进度是100% 标记已经到结尾
     */
    public boolean isFullProgress() {
        return (this.getProgressPercent()==100)? true: false;
    }

    /**
     * metadata是结尾标识,已显示
     */
    public boolean isMetadataSeen() {
        return metadataSeen;
    }

    /**
     * The view is not ready only while an animation or pager view waits for its reset screen.
     */
    public boolean isReady() {
        if (pagerMode || isAnimation) {
            if (waitingReset) return false;
            else return true;
        }
        else return true;
    }

    public void resetToNormalMode() {
        this.startFetchMode(FetchMode.NOMRAL);
    }

    /**
     * Starts a top-down fetch from the current screen: lastLine becomes 0 and the screen is parsed
     * at once, and fromTop makes each page its own frame.
     */
    public void startFetch() {
        lastLine= 0;
        fromTop= true;
        metadataSeen = false;
        fetchCompleted = false;
        atEnd = false;
        fetching = true;
        clearSpanState();
        parseTopFrame();
    }

    /**
     * At 100 percent the bottom is already on screen. Otherwise $ is sent, and the content is
     * built once the end is drawn; onTerminalChange reaches buildBottomContent only while fetching
     * is false.
     */
    public void startBottomFetch() {
        waitingBottom = true;
        lastPageLines.clear();
        if (isFullProgress()) {
            buildBottomContent();
        } else {
            terminal.resetLineUpdates();
            Logger.logVerbose("ART", "start fetch from bottom  , need to scroll to end first");
            PttActions.sendInput("$");
        }
    }

    public void stopBottomFetch() {
        waitingBottom = false;
    }

    /**
     * True when the view is known by AID alone, with no article number.
     */
    public boolean hasAidOnly() {
        return ((articleId ==0)&&TextUtils.isEmpty(aid)==false)? true:false;
    }

    /**
     * onStateReady blanks the snapshot before any comparison can run.
     */
    @Override
    public void onStateStart() {
        super.onStateStart();
        onStateReady();
        fetchCompleted = false;
        startBytes=Terminal.getInstance().getAccumulatedBytes();
        // The first start of an animation enters pager mode and waits for a reset screen. With
        // notifications off, it sends n0 itself after clearing the last row's update count, so
        // onTerminalChange waits for that row to be redrawn.
        if (isAnimation ==true && started == false) {
            //开始动画
            started = true;
            pagerMode = true;//直接开启pmore模式
            waitingReset = true;//等待光标被重置
            boolean notify= PTTApplication.getInstance().isNotifyEnabled();
            if (notify==false) { //不允许通知，主动向前翻页
                Terminal.getInstance().resetLineUpdatedCols(Terminal.getInstance().getRows()-1);
                PttActions.sendInput("n0");//pmore向前翻页,并回到0行
            }
        }
    }

    /**
     * Requires the same board, ignoring case and with both sides non-null, plus one of three
     * matches: the same nonzero article number with search criteria both null or equal, the same
     * non-empty AID, or identical essence paths.
     */
    @Override
    public boolean equals(Object o) {

        if (o instanceof ArticleViewState) {
            ArticleViewState s = (ArticleViewState) o;
            boolean result = false;
            boolean boardEquals = (s.board ==null|| s.board.equalsIgnoreCase(board)==false) ? false : true;
            boolean idEquals = (articleId==0||s.articleId != articleId) ? false : true;
            boolean criteriaEquals = true;

            if (s.getSearchCriteria()!=null || searchCriteria != null) {
                criteriaEquals = false;
                if (s.getSearchCriteria() != null && searchCriteria != null
                        && searchCriteria.equals(s.getSearchCriteria())) {
                    criteriaEquals = true;
                }
            }
            boolean aidEquals = (TextUtils.isEmpty(s.getAid()) || s.getAid().equals(aid) == false) ? false : true;
            boolean essenceEquals= false;
            if (essenceSequence != null && s.essenceSequence != null
                    && essenceSequence.size() == s.essenceSequence.size()) {
                essenceEquals= true;
                for (int i=0;i <essenceSequence.size();i++) {
                    if (essenceSequence.get(i).equals(s.essenceSequence.get(i)) ==false ) {
                        essenceEquals= false;
                        break;
                    }
                }
            }
            result = boardEquals && (  (idEquals &&criteriaEquals) || aidEquals || essenceEquals);
            return result;
        }
        return false;
    }

    /**
     * Allocates the shared snapshot once, from the terminal size at that time, leaving out the
     * status row; each call fills it with spaces.
     */
    public void onStateReady() {
        //消除snapshot
        if (screenSnapshot ==null) {
            screenSnapshot = new char[Terminal.getInstance().getRows()-1][Terminal.getInstance().getColumns()];
        }
        for (int i=0;i< Terminal.getInstance().getRows()-1;i++) {
            for (int j=0;j< Terminal.getInstance().getColumns();j++) {
                screenSnapshot[i][j]=' ';
            }
        }
    }

    @Override
    public void onStateStop() {
        Logger.logVerbose("PMORE", "articleviewstate onStateStop");
        if (heightChanged) {
            Terminal.getInstance().changeWindowHeight((byte) 24);
            heightChanged =false;
        }
        super.onStateStop();
    }

    /**
     * Runs on every terminal update. Reply prompts are reported first, then it waits for a fully
     * drawn status row, handles a pending reset or return to page 1, and only then parses.
     */
    @Override
    public void onTerminalChange() {
        Logger.logVerbose("ART", "onTerminalChange : isFetchCompleted = "+fetchCompleted+" ID="+articleId);
        String text = Terminal.getInstance().getLine(terminal.getRows()-2);
        // Each reply prompt is reported once, and the call stops there so the prompt row is not
        // parsed as content.
        if (replyOptionShown==false &&text.startsWith("▲ 回應至 (F)看板 (M)作者信箱 (B)二者皆是 (Q)取消？[F] ")) {
            replyOptionShown = true;
            Terminal.getInstance().notifyPttEvent(EventType.ARTICLE_WAIT_REPLY_OPTION, null);
            return;
        } else if (text.startsWith("▲ 無法回應至看板。 改回應至 (M)作者信箱") && cannotReplyShown==false) {
            cannotReplyShown = true;
            //提示转向作者信箱, 询问是否继续
            Terminal.getInstance().notifyPttEvent(EventType.CANNOT_REPLY_ASK_REPLY_TOAUTHOR, null);
            return;
        }
        // Clearing the latch once the prompt is gone lets a later prompt be reported again.
        if (!text.startsWith("▲ 回應至 (F)看板 (M)作者信箱 (B)二者皆是 (Q)取消？[F] ")) {
            replyOptionShown = false;
        }

        //没有未获取内容
        if (fetchCompleted &&!waitingBottom) {
            // Nothing is left to parse once the top fetch is done, unless a bottom fetch is
            // waiting.
            return;
        }
        //刷新线没有更新完成, 等待, 防刷新半行
        boolean rowUpdated = true;
        // The status row must be drawn to its last column, so a half-drawn row is not misread.
        int col =terminal.getLineUpdatedCols(terminal.getRowCount()-1) ;
        if (col < terminal.getColumns() -1) {
            Logger.logDebug("ART", "last row did not update, updatedCol= "+terminal.getLineUpdatedCols(terminal.getRowCount()-1));
            rowUpdated = false;
        }
        if (rowUpdated==false) {
            return;
        }
        // The first full screen after an animation starts only reports readiness.
        if (waitingReset) {
            Logger.logDebug("ART", "waitingPMoreReset done");
            waitingReset = false;
            Terminal.getInstance().notifyPttEvent(EventType.ARTICLE_READY_TO_LOAD, null);
            return;
        }
        if (waitingFirstPage) {
            if (isFirstPage()==false)  {
                Logger.logDebug("ART", "not first page, wait ");
                return;
            } else {
                waitingFirstPage = false;
            }
        }
        // A running top fetch takes priority over a waiting bottom fetch.
        if (fetching) {
            parseTopFrame();
        } else if (waitingBottom) {
            buildBottomContent();
        }
    }

    public void cancelFetching() {
        Logger.logVerbose("ART", "cancelFetching");
        fetching = false;
    }

    /**
     * sendScroll(0) sends a right-arrow key, and does nothing once the fetch is finished or
     * stopped.
     */
    public void scrollToBegin() {
        sendScroll(0);
    }

    /**
     * Acts only while a bottom fetch is waiting.
     */
    public void scrollToEnd() {
        if (waitingBottom ==false) {
            return;
        }
        PttActions.sendEnd();
    }

    public String getAid() {
        return aid;
    }

    @Override
    public String toString() {
        return "ArticleViewState: "+"board="+board+" id="+articleId+" AID="+aid+" searchCriteria="+((searchCriteria==null)?"null":searchCriteria)
                + " essence="+essenceToString()
                + " isAnim="+isAnimation;
    }

    public AIDItem getAidItem() {
        return articleAid;
    }

    public int getArticleNumber() {
        return articleId;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public String getAuthor() {
        return author;
    }

    public String getDateText() {
        return dateText;
    }

    public List<Integer> getEssenceSequence() {
        return essenceSequence;
    }

    /**
     * Walks the cells in offset order and closes a span each time a cell changes the foreground,
     * background or brightness. For text ab with cells at offset 0 foreground 1 and offset 1
     * foreground 7, starting from defaults: the first cell opens a run at 0, the second closes it
     * as a span from 0 to 1, and the final run in color 7 needs no span.
     */
    static public SpannableStringBuilder buildSpannable(String plainText, SpanState state) {
        SpannableStringBuilder spend = new SpannableStringBuilder(plainText);
        Cell previous = null;
        ForegroundColorSpan fspan;
        BackgroundColorSpan bspan;
        TwoToneTextSpan span;
        for (int i=0;i< state.cells.size();i++) {
            Cell c = state.cells.get(i);
            if (c ==null) {
                continue;
            }
            boolean colorChangeInLater = false;
            boolean fChanged=false, bChanged=false;
            // A change counts only for attributes the cell actually sets.
            if (c.hasBright() && c.isBright() != state.colorFlag) {
                colorChangeInLater = true;
            }
            if (c.hasForeground() && c.getForeground() != state.foreground) {
                fChanged = true;
            }
            if (c.hasBackground() &&c.getBackground() != state.background) {
                bChanged= true;
            }
            int end;
            if (previous != null) {
                // After the first cell, a cell at or past the end of the text is skipped without
                // changing state, and so is any cell following a processed cell that lies past the
                // end.
                if (previous.getOffset()>= plainText.length() || c.getOffset()>= plainText.length())
                    continue;
                if (fChanged ||colorChangeInLater) {
                    //字体属性有变化，设置该段文字
                    end = c.getOffset();
                    // end never falls below the run's start, so no span is reversed.
                    if (end<state.foregroundStart)
                        end = state.foregroundStart;
                    if (state.foreground != 7 || state.colorFlag) {
                        fspan = new ForegroundColorSpan(ColorUtils.getColorByIndex(state.foreground, state.colorFlag));
                        spend.setSpan(fspan, state.foregroundStart, end, Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
                if (bChanged) {
                    end = c.getOffset();
                    if (end<state.backgroundStart)
                        end = state.backgroundStart;
                    // A default background needs no span.
                    if (state.background != 0) {
                        bspan = new BackgroundColorSpan(ColorUtils.getColorByIndex(state.background, false));
                        spend.setSpan(bspan, state.backgroundStart, end, Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            //设置属性变化点
            if (fChanged) {
                state.foreground = c.getForeground();
                state.foregroundStart = c.getOffset();
            }
            if (bChanged) {
                state.background = c.getBackground();
                state.backgroundStart = c.getOffset();
            }
            // A brightness change restarts the foreground run, since the same index maps to
            // another color.
            if (colorChangeInLater) {
                state.colorFlag = c.isBright();
                state.foregroundStart = c.getOffset();
            }
            //set link
            if (c.getLink() != null) {
                // A linked cell gets a one-character two-tone span built from its own colors and
                // those of the linked half.
                span = new TwoToneTextSpan(ColorUtils.getColorByIndex(c.getForeground(), c.isBright()),
                        ColorUtils.getColorByIndex(c.getBackground()),
                        ColorUtils.getColorByIndex(c.getLink().getForeground(), c.getLink().isBright()),
                        ColorUtils.getColorByIndex(c.getLink().getBackground()));
                spend.setSpan(span, c.getOffset(), c.getOffset()+1 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            previous = c;
        }

        //最后提交属性
        if (previous != null) {
            // Closes the open runs at the end of the text; a run that starts at or past the end
            // yields no span.
            int start = state.foregroundStart;
            int bstart = state.backgroundStart;
            int end1= plainText.length();
            int end2= plainText.length();
            if (start >= plainText.length())
                end1= start;
            if (bstart >= plainText.length())
                end2 = bstart;
            if (end1> start&&(state.foreground != 7 || state.colorFlag)) {
                fspan = new ForegroundColorSpan(ColorUtils.getColorByIndex(state.foreground, state.colorFlag));
                spend.setSpan(fspan, start, end1, Spannable
                        .SPAN_INCLUSIVE_EXCLUSIVE);
            }
            if (end2> bstart&&state.background != 0) {
                bspan = new BackgroundColorSpan(ColorUtils.getColorByIndex(state.background, false));
                spend.setSpan(bspan, bstart, end2, Spannable
                        .SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return spend;
    }

    /**
     * A numbered article in a board.
     */
    public ArticleViewState(String key, int articleIndex, boolean cartoon) {
        setBoard(key);
        articleId = articleIndex;
        isAnimation = cartoon;
    }

    /**
     * An article reached through the essence list, which cannot be reloaded.
     */
    public ArticleViewState(String key, List<Integer> seq, boolean cartoon) {
        setBoard(key);
        reloadable = false;
        reloaded = false;
        isAnimation = cartoon;
        essenceSequence = seq;
    }

    /**
     * Besides the board, binds the terminal, marks the view reloadable and takes the title from
     * the last navigation target.
     */
    public void setBoard(String board) {
        this.terminal= Terminal.getInstance();
        this.board = board;
        this.reloadable = true;
        reloaded = false;
        this.title = PttActions.getLastTarget();
    }

    @Override
    public String getLabel() {
        return board;
    }

    /**
     * Restores the window height, then sends the keys that lead toward the next state. It goes
     * back for list and menu states, goes back or changes board for another article, and sends r
     * for a reply to this same mail or for OriginalTitleState. It leaves the article for essence
     * and online-user states. A target equal to this view sends nothing.
     */
    @Override
    public void onNextState(State nextState) {
        if (nextState==null) return;
        Logger.logVerbose("PMORE", "article gotoTargetState");
        if (heightChanged) {
            Terminal.getInstance().changeWindowHeight((byte) 24);
            heightChanged =false;
        }
        if (nextState instanceof BoardArticlesListState || nextState.getClass() == MainMenuState.class || nextState.getClass()== FavoriteState.class) {
            PttActions.goBack();
        } else if (nextState.getClass() == ArticleViewState.class) {
            ArticleViewState s = (ArticleViewState) nextState;
            // An unlabeled target (no board: the terms shown at login) is this unlabeled view.
            if (s.getLabel() == null && this.getLabel() == null) return;
            // On the same board, it stays if the target is this article and goes back otherwise.
            // On another board, it leaves toward the essence list or selects that board.
            if (s.getLabel().equalsIgnoreCase(this.getLabel()) == true) {
                if (s.equals(this)) {
                    return;
                }
                PttActions.goBack();
            } else {
                if (essenceSequence !=null) {
                    //从BoardEssenceState 来 , 还要回去
                    PttActions.leaveArticleView();
                } else {
                    //直接选择看板
                    PttActions.selectBoard(s.getLabel());
                }
            }
        } else if (nextState instanceof StartReplyMailState) {
            StartReplyMailState s = (StartReplyMailState) nextState;
            int mailId = s.mailId;
            // Only a reply to this very mail in the #MAIL# view is handled; the author name is set
            // as the last output before r is sent.
            if (board.equals("#MAIL#") ==false || mailId != articleId) {
                return;
            }
            Terminal.getInstance().setLastOutput(getAuthorName());
            PttActions.sendInput("r");

        } else if (nextState instanceof OriginalTitleState) {
            PttActions.sendInput("r");
        } else if (nextState instanceof BoardEssenseState) {
            BoardEssenseState s = (BoardEssenseState) nextState;
            // On the same board, an equal path sends nothing and any other path leaves the
            // article; another board sends nothing here.
            if (s.getLabel().equals(getLabel())) {
                if (s.getSequence().equals(essenceSequence)) {
                    return;
                }
                PttActions.leaveArticleView(); //for board essence , 第二层要返回....
                return;
            }
        } else if (nextState instanceof OnlineUser) {
            PttActions.leaveArticleView();
        } else {
            super.onNextState(nextState);
        }
    }

    /**
     * A row is blank when its text is only whitespace and none of its cells has a nonzero
     * background.
     */
    private boolean isBlankRow(int thisRow, String trimedLine) {
        if (!TextUtils.isEmpty(trimedLine.trim()))  return false;
        for (int i=0;i< Terminal.getInstance().getColumns();i++) {
            Cell cell = Terminal.getInstance().getCellAttrRaw(thisRow, i);
            if (cell != null && cell.getBackground() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies every row except the status row, which matches the snapshot's size.
     */
    private void copySnapshot(char[][] snapshot) {
        char[][] screenChars =Terminal.getInstance().getScreenChars();
        for (int i=0;i< Terminal.getInstance().getRows()-1;i++) {
            for (int j=0;j< Terminal.getInstance().getColumns();j++) {
                snapshot[i][j] = screenChars[i][j];
            }
        }
    }

    public ArticleViewState(ArticleIdentifier args, boolean isAnim) {
        setBoard(args.getBoardName());
        isAnimation = isAnim;
        aid= args.getAID();
        articleId= args.getArticleNumber();
        searchCriteria  = args.getSearchCriteria();
        essenceSequence = args.getEssenceSequence();
        // An essence path overrides the AID and number, which are cleared so equals compares by
        // path.
        if (essenceSequence != null) {
            aid="";
            articleId= 0;
            reloadable = false;
            reloaded = false;
        }
        identifier = args;
    }

    private void pushFrame(String frameText, String pageNumber, boolean metadataSeen) {
        pushFrameAndFinish(frameText, pageNumber, metadataSeen, false);
    }

    /**
     * The text block comes first in the update, and pendingItems is flushed after it.
     */
    private void pushFrameAndFinish(String frameText, String pageNumber, boolean metadataSeen, boolean finished) {
        List<ArticleCounter> items = pendingItems;
        emitContent(frameText, pageNumber, items, metadataSeen, finished);
    }

    /**
     * Builds a block from pendingText with the running spanState, picks the window height on the
     * first long frame, and packs text, placeholder and comments into one update sent as an update
     * or completion event.
     */
    private void emitContent(String frameText, String pageNumber, List<ArticleCounter> pending,
                             boolean metadataSeen, boolean finished) {
        long ct = SystemClock.elapsedRealtime();
        SpannableStringBuilder spend = buildSpannable(pendingText, spanState);
        if (frameText !=null) {
            // On the first long frame of a fetch that is not from the top, the line count minus
            // one picks the window. 21 keeps 24 rows and default paging, 22 keeps 24 rows and
            // fetches by line, and 23 switches to 25 rows and fetches by line. Larger counts only
            // mark the choice as made.
            int nlcount = AnsiTextUtils.countMatches(pendingText);
            nlcount--;
            //不含最后一个空格
            Logger.logVerbose("PMORE", "frame linecount="+nlcount);
            //24行有可能分2帧发送
            if (nlcount>=21 && frameHandled==false && fromTop==false) {
                frameHandled = true;//处理第1次分帧
                if (nlcount == 21) {
                    this.fetchNextPageByLine= false;
                    Logger.logVerbose("PMORE", "fetchNextPageByGotoNextLine=" + fetchNextPageByLine);
                    setTerminalHeight(24);

                } else if (nlcount == 22) {
                    this.fetchNextPageByLine= true;
                    setTerminalHeight(24);
                    Logger.logVerbose("PMORE", "fetchNextPageByGotoNextLine=" + fetchNextPageByLine);
                } else if (nlcount == 23 ) {
                    this.fetchNextPageByLine= true;
                    Logger.logVerbose("PMORE", "fetchNextPageByGotoNextLine=" + fetchNextPageByLine);
                    setTerminalHeight(25);
                }
            }
        }
        ContentUpdate update = new ArticleViewState.ContentUpdate();
        //去掉末尾空行
        if (finished) {
            // Cuts at the first newline that has only whitespace after it, so a finished block has
            // no trailing blank lines.
            Pattern p= Pattern.compile("\\n\\s*$");
            Matcher m = p.matcher(spend.toString());
            int pos=-1;
            if (m.find()) {
                pos= m.start();
                spend = (SpannableStringBuilder)spend.subSequence(0,pos);
            }
        }
        update.content = spend;
        // A blank block is neither recorded nor sent as an item, and in that case pendingText is
        // not cleared.
        if (TextUtils.isEmpty(spend.toString().trim()) == false) {
            spannableTexts.add(spend);
            update.items.add(new TextItem(spend));
            clearSpanState();
        } else {
            Logger.logVerbose("ART", "text is empty , do not add to spannableTexts");
        }
        update.metadataSeen = isMetadataSeen();
        update.frameText = frameText;
        // The placeholder follows the text and comes before the comments.
        if (metadataSeen) {
            update.items.add(new PlaceholderItem());
        }
        if (pending != null && pending.size() > 0) {
            update.items.addAll(pending);
            // The caller's list is emptied, so pendingItems is ready for the next frame.
            pending.clear();
        }

        try {
            // A non-numeric string leaves pageNumber at 0.
            update.pageNumber = Integer.parseInt(pageNumber);
        } catch (Exception e) {
        }
        update.pushTotal = pushCount;
        Logger.logVerbose("PMORE", "prepareContentUpdate= " + (SystemClock.elapsedRealtime() - ct) + " ms");
        if (finished) {
            Terminal.getInstance().notifyPttEvent(EventType.ARTICLE_CONTENT_COMPLETED, update);
        } else {
            Terminal.getInstance().notifyPttEvent(EventType.ARTICLE_CONTENT_UPDATED, update);
        }

    }

    /**
     * Resets every fetch flag and buffer for the given mode, then parses at once if page 1 is on
     * screen, or sends 0 and lets onTerminalChange wait for page 1.
     */
    public void startFetchMode(FetchMode mode) {
        metadataSeen= false;
        fetchCompleted = false;
        fetching = true;
        fetchMode = mode;
        atEnd=false;
        pendingItems.clear();
        pushCount= 0;
        similarPageCount= 0;
        fromTop=false;
        duplicatePending =false;
        hasOverflow =false;
        duplicateLines.clear();
        spannableTexts.clear();
        if (isFirstPage()) {
            lastLine=0;
            //just parse first frame
            parseTopFrame();
        } else {
            Logger.logVerbose("ART", "start fetch , need to scroll to Begin first");
            waitingFirstPage= true;
            lastLine=0;
            PttActions.sendInput("0");
        }
    }

    public ArticleViewState(String label, String aid, boolean isAnimation) {
        setBoard(label);
        this.aid= aid;
        this.isAnimation = isAnimation;
    }

    /**
     * Does nothing once the fetch is finished or stopped. Zero sends a right-arrow key; any other
     * count sends a colon, the number and CR LF.
     */
    public void sendScroll(int deltaRow) {
        if(fetchCompleted)
            return;
        if (fetching==false) {
            return;
        }
        if (deltaRow==0) {
            PttActions.sendRight();
        } else {
            String pmore = ":"+deltaRow+"\r\n";
            PttActions.sendInput(pmore);
        }

    }
}
