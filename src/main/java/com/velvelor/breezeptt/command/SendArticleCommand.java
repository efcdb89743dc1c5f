/*
 * Posts a new article by reacting to each screen the terminal passes through. execute sends the
 * title from the new-article screen. The next ArticleEditState makes the command thread send the
 * content and Ctrl+X, and FileSaveState2 then gets "s" and Enter. After the forward notice is
 * dismissed, reaching BoardArticlesListState completes the command. sendLine and answerSavePrompt
 * are called from outside to answer the signature and save prompts.
 */
package com.velvelor.breezeptt.command;

import android.text.Editable;
import android.text.Spannable;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.state.ArticleEditState;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.FileSaveState2;
import com.velvelor.breezeptt.state.ForwardNoticeState;
import com.velvelor.breezeptt.state.SignatureSelectState;
import com.velvelor.breezeptt.state.StartNewArticleState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;

import static com.velvelor.breezeptt.terminal.EventType.LIST_FETCHED_COMPLETED;
import static com.velvelor.breezeptt.terminal.EventType.PTTSTATE_CHANGE;
import static com.velvelor.breezeptt.terminal.EventType.TERMINAL_TEXT_CHANGE;

/**
 * Posts a new article: sends the title, then the content, then confirms
 * saving it.
 */
public class SendArticleCommand extends PttCommand {

    String articleTitle;

    Editable contentText;
    Editable titleText;
    
    boolean sentContent = false;
    boolean sendConfirmed = false;
    boolean started = false;

    boolean awaitingEditor = false;

    private boolean titleSent = false;

    public SendArticleCommand(String board, Editable postTitle, Editable content) {
        super();
        // The constructor's first argument is stored as articleTitle and later used to build the
        // StartNewArticleState target.
        articleTitle = board;
        titleText = Editable.Factory.getInstance().newEditable(postTitle);
        contentText = Editable.Factory.getInstance().newEditable(content);
        AnsiTextUtils.fixSpanFlags(contentText);
        AnsiTextUtils.appendSignature(contentText);

        // replace \n with \r
        char inputChars[] = contentText.toString().toCharArray();
        for (int i = 0; i < inputChars.length; i++) {
            if (inputChars[i] == '\n') {
                contentText.replace(i, i + 1, "\r");
            }
        }

    }

    @Override
    public void execute(Object previousResult) {
        State state = Terminal.getInstance().getPttState();
        // Works only on the new-article screen, and titleSent keeps a second execute from typing
        // the title again.
        if (state instanceof StartNewArticleState) {
            if (!titleSent) {
                sendTitle();
            }
            return;
        } else
            fail(ErrorCode.WRONG_PTT_STATE, null);
    }

    @Override
    public void onEvent(EventType event, Object data) {
        if (event == PTTSTATE_CHANGE) {
            if (data instanceof SignatureSelectState) {
                SignatureSelectState signatureState = (SignatureSelectState) data;
                signatureState.startFetch();
            } else if (data instanceof ForwardNoticeState) {
                // started records that the forward notice was dismissed, which is what lets a
                // later BoardArticlesListState count as success.
                if (!started) {
                    recordLastActioned();
                    PttActions.pressAnyKey();
                    started = true;
                }
            } else if (data instanceof BoardArticlesListState) {
                if (started)// article should be posted.
                    complete();
            } else if (data instanceof ArticleEditState) {
                if (titleSent && !sentContent) {
                    // Posted to the command thread; sentContent is set only when that runnable
                    // runs sendContent.
                    CommandQueue.getInstance().postToBackground(new Runnable() {
                        @Override
                        public void run() {
                            sendContent();
                        }
                    });
                } else if (awaitingEditor) {
                    startNavigateToState(new StartNewArticleState(articleTitle));
                }
            } else if (data instanceof FileSaveState2) {
                if (titleSent && sentContent) {
                    // sendConfirmed makes the save confirmation go out once per command.
                    if (!sendConfirmed) {
                        confirmSend();
                        return;
                    }
                }
            } else if (data instanceof StartNewArticleState) {
                if (awaitingEditor)
                    fail(ErrorCode.OPERATION_FAILED, null);
            }
        } else if (event == LIST_FETCHED_COMPLETED) {
            notifyProgress(1, data);
        } else if (event == TERMINAL_TEXT_CHANGE) {
            String line = Terminal.getInstance().getLine(4);
            if (line.contains("本篇文章的引言比例超過")) {
                line = line.trim().replace("：", "");
                notifyProgress(3, line);
            }
        }
        super.onEvent(event, data);
    }

    private void sendTitle() {

        Logger.logVerbose("EDT", "sendTitle");
        titleSent = true;
        // Enter, then the Big5-encoded title, then Enter.
        PttActions.sendInput("\r");
        PttActions.sendBytes(Big5Encoder.encode(titleText.toString()));
        PttActions.sendInput("\r");
    }

    private void sendContent() {
        Logger.logVerbose("EDT", "sendContent");
        sentContent = true;
        PttActions.sendBytes(AnsiTextUtils.encodeBig5((Spannable) contentText));
        // Ctrl+X ends editing, which leads to the save screen handled above.
        PttActions.sendInput("\u0018");// ctrl+x
    }

    private void confirmSend() {
        Logger.logVerbose("EDT", "confirmSend");
        sendConfirmed = true;
        PttActions.sendInput("s\r");
    }

    /**
     * Sends the line plus Enter only while the signature selection screen is showing; otherwise
     * the line is dropped.
     */
    public void sendLine(String line) {
        State state = Terminal.getInstance().getPttState();
        if (state instanceof SignatureSelectState)
            PttActions.sendInput(line + "\r");
    }

    /**
     * true sends "w" and Enter. false sends "e" and Enter and sets awaitingEditor, so the next
     * ArticleEditState navigates back to the new-article screen and arriving there fails the
     * command.
     */
    public void answerSavePrompt(boolean save) {
        if (save)
            PttActions.sendInput("w\r");
        else {
            awaitingEditor = true;
            PttActions.sendInput("e\r");
        }
    }
}
