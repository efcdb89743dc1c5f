/*
 * Opens the edit screen for one line of an article on a board and collects the edited text.
 * execute navigates to the board's new-article state and sends the line number. onEvent then
 * answers each screen in turn: it starts the content fetch on the edit state, sends a zero-enter
 * on signature selection, and on the forward notice presses a key and completes. Content arrives
 * in chunks through update and completion events. Each chunk loses some color spans and is
 * appended to one shared buffer, which is reported as partial results and finally passed to
 * finish.
 */
package com.velvelor.breezeptt.command;

import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.velvelor.breezeptt.ansi.ColorUtils;
import com.velvelor.breezeptt.state.ArticleEditState;
import com.velvelor.breezeptt.state.ForwardNoticeState;
import com.velvelor.breezeptt.state.SignatureSelectState;
import com.velvelor.breezeptt.state.StartNewArticleState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;

import java.util.ArrayList;

public class ArticleEditAction extends PttCommand {
    /**
     * Holds the text of every chunk received so far and is never cleared, so each partial report
     * carries the whole text. For example, chunks "ab" then "cd" give a partial "ab" and a final
     * "abcd".
     */
    SpannableStringBuilder editedContent = new SpannableStringBuilder();
    /**
     * Sent as its decimal text followed by a carriage return, so 5 becomes "5\r".
     */
    int lineNumber;
    private State terminalState;

    public ArticleEditAction(String boardName, int lineNumber) {
        this.lineNumber = lineNumber;
        this.terminalState = new StartNewArticleState(boardName);
    }

    private void sendLineNumber() {
        PttActions.sendInput(String.valueOf(lineNumber) + "\r");
    }

    @Override
    public void onEvent(EventType event, Object payload) {
        if (event == EventType.PTTSTATE_CHANGE) {
            // Reaching the board state, whether from execute's navigation or later, triggers
            // sending the line number.
            if (payload.equals(terminalState)) {
                sendLineNumber();
                return;
            } else if (payload instanceof ArticleEditState) {
                ((ArticleEditState) payload).startFetch();
                return;
            } else if (payload instanceof SignatureSelectState) {
                PttActions.sendZeroEnter();
                return;
            } else if (payload instanceof ForwardNoticeState) {
                // Records the action before dismissing the notice, then completes the command.
                recordLastActioned();
                PttActions.pressAnyKey();
                complete();
                return;
            }
        } else if (event == EventType.EDIT_ARTICLE_CONTENT_UPDATED) {
            SpannableStringBuilder content = (SpannableStringBuilder) payload;
            // Spans are stripped before appending because appending copies the chunk's spans into
            // the shared buffer.
            stripColoredSpans(content);
            editedContent.append(content);

            notifyPartial(editedContent);
            return;
        } else if (event == EventType.EDIT_ARTICLE_CONTENT_COMPLETED) {
            SpannableStringBuilder content = (SpannableStringBuilder) payload;
            stripColoredSpans(content);
            editedContent.append(content);

            finish(editedContent);
            return;
        } else if (event == EventType.EDIT_CATEGORY_CANNOT_USE) {
            // The payload of this event is the failure message shown to the caller; the event
            // still falls through to super.onEvent.
            String msg = (String) payload;
            fail(ErrorCode.OPERATION_FAILED, msg);
        }  else if (event == EventType.START_EDIT_WAIT_TITLE) {
            // Reports progress stage 1, then confirms the title prompt with a bare carriage
            // return.
            notifyProgress(1, null);
            PttActions.sendInput("\r");
        }

        super.onEvent(event, payload);
    }

    // 移除顏色索引 0 的前景色 span；若該段有背景色 span，僅在背景與前景同色時移除。
    private void stripColoredSpans(SpannableStringBuilder content) {
        ForegroundColorSpan[] fgSpans = content.getSpans(0, content.length(), ForegroundColorSpan.class);
        // With no foreground spans there is nothing to remove.
        if (fgSpans == null || fgSpans.length == 0) {
            return;
        }
        // Matches are gathered first and removed only after the scan finishes.
        ArrayList<ForegroundColorSpan> list = new ArrayList<>();
        for (ForegroundColorSpan fg : fgSpans) {
            if (fg.getForegroundColor() == ColorUtils.getColorByIndex(0)) {
                // Looks only at background spans that overlap this foreground span's range.
                BackgroundColorSpan[] bgSpans = content.getSpans(content.getSpanStart(fg), content.getSpanEnd(fg), BackgroundColorSpan.class);
                if (bgSpans != null && bgSpans.length != 0) {
                    for (BackgroundColorSpan bg : bgSpans) {
                        if (bg.getBackgroundColor() == fg.getForegroundColor()) {
                            list.add(fg);
                            break;
                        }
                    }
                    // Skips the unconditional add below, so when any background span is present
                    // the foreground span is kept unless one background matches its color.
                    continue;
                }
                list.add(fg);
            }
        }

        for (ForegroundColorSpan span : list) {
            content.removeSpan(span);
        }
    }

    @Override
    public void execute(Object data) {
        // When navigation reports true, the line number is sent right away instead of waiting for
        // the state-change event.
        if (startNavigateToState(terminalState)) {
            sendLineNumber();
        }
    }
}
