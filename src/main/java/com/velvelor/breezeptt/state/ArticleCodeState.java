/*
 * Recognizes the dialog that shows an article's AID and URL, and reads those values off the
 * screen. recognize matches only when the bottom row has fresh updates, row 23 holds the continue
 * prompt, and the screen contains both escaped character runs plus the AID label. onStateResume
 * then fills aid, authorId and url from rows 17 to 22. Leaving for any other state dismisses the
 * dialog with a key press.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleCodeState extends State {
    static Pattern articleAidPattern = Pattern.compile("\\│\\s+文章代碼\\(AID\\):\\s+#(\\S+)\\s+\\((\\w+)\\)");
    static Pattern articleUrlPattern = Pattern.compile("\\│\\s+文章網址:\\s*(\\S+)");

    String aid = "";
    String url = "";
    String authorId = "";

    public ArticleCodeState() {
        super();
        this.listMode = false;
        this.articleMode = false;
        this.pushable = false;
    }

    public static State recognize(Terminal t) {
        String statusLine = t.getLine(23);
        boolean isUpdated = t.getLineUpdatedCols(t.getRows() - 1) > 0;

        String screen = t.getScreenText();
        if (isUpdated && statusLine.contains("請按任意鍵繼續")) {
            if (screen.contains("\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510") &&
                    screen.contains("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518") &&
                    screen.contains("文章代碼(AID):")) {
                return canonicalize(new ArticleCodeState());
            }
        }
        return null;
    }

    @Override
    public void onStateResume() {
        parseArticleInfo();
    }

    @Override
    public boolean equals(Object o) {
        // Every instance equals every other, so the parsed values play no part in comparison.
        return (o instanceof ArticleCodeState);
    }

    public String getAid() {
        return aid;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getUrl() {
        return url;
    }

    public void parseArticleInfo() {
        // Rows 17 through 22 are scanned, and a later matching row overwrites an earlier one.
        // Fields keep their last values when no row matches. Example: a row reading "│ 文章代碼(AID):
        // #1AbC (Test)" sets aid to "1AbC" and authorId to "Test".
        for (int i = 17; i < 23; i++) {
            Matcher matcher = articleAidPattern.matcher(Terminal.getInstance().getLine(i));
            if (matcher.find()) {
                this.aid = matcher.group(1);
                this.authorId = matcher.group(2);
            }
            Matcher matcher2 = articleUrlPattern.matcher(Terminal.getInstance().getLine(i));
            if (matcher2.find()) {
                this.url = matcher2.group(1);
            }

        }
    }

    @Override
    public void onNextState(State next) {
        // The terminal's line-update tracking, which recognize reads through getLineUpdatedCols,
        // is reset before the key press. Staying in this state sends nothing.
        if (!(next instanceof ArticleCodeState)) {
            Terminal.getInstance().resetLineUpdates();
            PttActions.pressAnyKey();
        }
    }
}
