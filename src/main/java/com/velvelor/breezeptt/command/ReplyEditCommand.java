/*
 * Posts a reply to an article, either on the board or to the author, by scripting the terminal.
 * execute opens the article view and sends "r", and the reply-option event then calls replyTo. The
 * title prompt arrives as OriginalTitleState or StartReplyMailState and is answered once by
 * sendTitle. The editor state sends the body on a background thread, FileSaveState2 confirms with
 * "s", and a notice or press-any-key screen is dismissed. Returning to the board list finishes
 * with an optional error string. continueNavigation answers the quote-ratio warning; choosing "e"
 * sets editFailed, and the next title or editor state then fails the command.
 */
package com.velvelor.breezeptt.command;

import android.text.Editable;
import android.text.Spannable;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.state.ArticleEditState;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.FileSaveState2;
import com.velvelor.breezeptt.state.ForwardNoticeState;
import com.velvelor.breezeptt.state.OriginalTitleState;
import com.velvelor.breezeptt.state.PressAnyKeyState;
import com.velvelor.breezeptt.state.SignatureSelectState;
import com.velvelor.breezeptt.state.StartReplyMailState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.PttActions.ReplyType;
import com.velvelor.breezeptt.terminal.Terminal;

public class ReplyEditCommand extends PttCommand {

    ArticleIdentifier article;
    ReplyType replyType;
    Editable titleText;
    Editable contentText;

    boolean titleSent = false;
    boolean replyOpened = false;
    boolean titleDone = false;
    /**
     * Written on the event thread before posting and again inside sendContent on the background
     * thread.
     */
    volatile boolean contentSent = false;
    boolean sendConfirmed = false;
    boolean sendStarted = false;
    boolean authorRejected = false;
    boolean ynAnswered = false;


    /**
     * Set by continueNavigation(false); the next title prompt or editor state then fails the
     * command.
     */
    boolean editFailed = false;

    ArticleViewState articleState;
    OriginalTitleState boardState;
    StartReplyMailState mailState;

    public ReplyEditCommand(ArticleIdentifier article, ReplyType type, Editable title, Editable content)
    {
        this.article = article;
        this.titleText = Editable.Factory.getInstance().newEditable(title);
        this.contentText = Editable.Factory.getInstance().newEditable(content);
        this.replyType = type;

        articleState = new ArticleViewState(this.article, false);
        boardState = new OriginalTitleState(this.article, this.replyType);
        // The title prompt for the mail path is recognized by equality with a StartReplyMailState
        // built with 0.
        mailState = new StartReplyMailState(0);


        AnsiTextUtils.fixSpanFlags(contentText);

        // The signature is appended before the newline conversion, so the conversion covers it
        // too.
        AnsiTextUtils.appendSignature(contentText);


        /* 把換行字元換到適合本站的換行字元 \n --> \r */
        char[] contentChars = contentText.toString().toCharArray();
        // Each replacement swaps one character for one character, keeping offsets aligned with
        // contentChars.
        for (int i  = 0; i < contentChars.length; i++) {
            if (contentChars[i] == '\n') {
                contentText.replace(i, i+1, "\r");
            }
        }

    }


    // Helper Functions


    private void sendTitle(String existTitle) {

        // Both title states lead here, and only the first call sends anything.
        if (titleDone) {
            return;
        }

        if (replyType == ReplyType.REPLY_AUTHOR) {
            PttActions.enabled = true;
        }

        Logger.logVerbose("EDT","sendTitle");
        titleDone = true;
        // An unchanged title is accepted with "y"; otherwise the command answers "n", sends
        // Ctrl+Y, types the Big5 title, and ends with Enter and "n".
        if (existTitle.equals(titleText.toString().trim())) {
            Logger.logVerbose("EDT","title no change");
            PttActions.sendInput("y\rn\r");
        } else {
            PttActions.sendInput("n\r\u0019");
            PttActions.sendBytes(Big5Encoder.encode(titleText.toString().trim()));
            PttActions.sendInput("\rn\r");
        }

    }

    private void confirmSend() {
        Logger.logVerbose("EDT","confirmSend");
        sendConfirmed = true;
        PttActions.sendInput("s\r");
    }

    private void sendContent() {
        Logger.logVerbose("EDT","sendContent");
        contentSent = true;

        // send content

        PttActions.sendBytes(AnsiTextUtils.encodeBig5((Spannable) contentText));

        // does hit ctrl+x
        PttActions.sendInput("\u0018");
    }

    private void sendBody() {

        // Both execute and the article-view event call this, and the flag makes "r" go out only
        // once.
        if (titleSent)
            return;

        titleSent = true;
        PttActions.sendInput("r");
    }



    @Override
    public void execute(Object param) {

        Terminal.getInstance().getPttState();

        if (startNavigateToState(articleState)) {

            sendBody();


        }
    }

    @Override
    public void onEvent(EventType type, Object extra) {


        if (type == EventType.PTTSTATE_CHANGE) {

            if (extra.equals(articleState)) {
                sendBody();
            } else if (extra.equals(boardState)) {
                if (editFailed) {

                    fail(ErrorCode.OPERATION_FAILED, null);
                } else {
                    // The event's state equals boardState, so the current terminal state is cast
                    // to read the original title.
                    OriginalTitleState state = (OriginalTitleState)Terminal.getInstance().getPttState();
                    sendTitle(state.getOriginalTitle().trim());
                }

            } else if (extra.equals(mailState)) {
                if (editFailed) {

                    fail(ErrorCode.OPERATION_FAILED, null);



                } else {
                    StartReplyMailState state = (StartReplyMailState)Terminal.getInstance().getPttState();
                    sendTitle(state.getSubject().trim());

                }

            } else if (extra instanceof SignatureSelectState) {


                ((SignatureSelectState)extra).startFetch();

            } else if ((extra instanceof ForwardNoticeState)

                    || (extra instanceof PressAnyKeyState)) {



                if (extra instanceof ForwardNoticeState) {
                    ForwardNoticeState stateVoteNotice = (ForwardNoticeState)extra;

                    // The rejection is only recorded here; it is reported when the board list
                    // returns.
                    authorRejected = stateVoteNotice.isAuthorRejected();

                }



                // Only the first notice or press-any-key screen is dismissed, and sendStarted is
                // also what lets the board list finish the command.
                if (!sendStarted) {
                    recordLastActioned();
                    PttActions.pressAnyKey();
                    sendStarted = true;
                }
            } else if (extra instanceof BoardArticlesListState) {
                if (sendStarted) {

                    String errStr = null;

                    if (authorRejected) {
                        errStr = "作者拒收";

                    }

                    // The command finishes with null on success, or with the rejection text.
                    finish(errStr);

                }



            } else if ((extra instanceof  ArticleEditState)) {

                if (titleDone && !contentSent) {

                    // The flag is set before posting, so another editor event arriving before the
                    // background task runs does not queue the body twice.
                    contentSent = true;
                    CommandQueue.getInstance().postToBackground(new Runnable() {
                        @Override
                        public void run() {
                            sendContent();
                        }
                    });
                } else if (editFailed) {
                    fail(ErrorCode.OPERATION_FAILED, null);
                    return;
                }



            } else if ((extra instanceof FileSaveState2)) {

                // Confirmation is sent only after the title and body, and only once.
                if (titleDone && contentSent) {
                    if (!sendConfirmed) {
                        confirmSend();
                        return;
                    }
                }

            }

        } else if (type == EventType.LIST_FETCHED_COMPLETED) {


            notifyProgress(1, extra);

        } else if (type == EventType.TERMINAL_TEXT_CHANGE) {

            Terminal t = Terminal.getInstance();
            String line4 = t.getLine(4);
            // Progress 3 carries the warning line without its full-width colon, and the UI replies
            // through continueNavigation. Nothing guards this, so it is reported on each text
            // change while the line shows.
            if (line4.contains("本篇文章的引言比例超過")) {
                notifyProgress(3, line4.trim().replace("：",""));
            }else if (Terminal.getInstance().getLine(22).startsWith("已順利寄出，是否自存底稿(Y/N)？")
                    && !ynAnswered) {
                ynAnswered = true;
                notifyProgress(2, null);

            }


        } else if (type == EventType.ARTICLE_WAIT_REPLY_OPTION) {

            if (!replyOpened) {
                PttActions.replyTo(article, replyType);
                replyOpened = true;

            }
            // The return keeps this event from the base class.
            return;


        } else if (type == EventType.CANNOT_REPLY_ASK_REPLY_TOAUTHOR) {

            if (!replyOpened) {

                // When the board reply is refused, only an author reply can proceed; any other
                // type fails.
                if (replyType == ReplyType.REPLY_AUTHOR) {
                    PttActions.replyTo(article, replyType);
                    replyOpened = true;
                } else {
                    fail(ErrorCode.OPERATION_FAILED, null);
                }
            }

        } else if (type == EventType.ARTICLE_IS_DELETED) {

            // 文章已被刪除

            fail(ErrorCode.ARTICLE_EMPTY, null);
        }
        super.onEvent(type, extra);
    }

    public void sendLine(String line)
    {
        State state =  Terminal.getInstance().getPttState();


        if (state instanceof SignatureSelectState) {

            PttActions.sendInput(line + "\r");

        }

    }

    public void sendYesNo(boolean isYes)
    {
        if (isYes)
            PttActions.sendInput("y\r");
        else
            PttActions.sendInput("n\r");

    }

    public void continueNavigation(boolean proceed)
    {
        if (proceed) {
            // "w" proceeds; "e" also marks editFailed so the next prompt fails the command.
            PttActions.sendInput("w\r");
        } else {

            editFailed = true;
            PttActions.sendInput("e\r");
        }
    }
}
