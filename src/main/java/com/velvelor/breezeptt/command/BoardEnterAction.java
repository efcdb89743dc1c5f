/*
 * Enters a board by navigating to its new-article state. It finishes either at once, when
 * execute's navigation returns true, or later, when a matching state-change event arrives. The
 * last board state seen is kept so that getBoardNames can read its title options afterwards.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.ArticleNoticeState;
import com.velvelor.breezeptt.state.StartNewArticleState;
import com.velvelor.breezeptt.terminal.EventType;

import java.util.ArrayList;
import java.util.List;

/**
 * 進入指定看板。
 *
 * <ol>
 *   <li>收到 {@link StartNewArticleState} 且看板名稱相符（不分大小寫）時完成。</li>
 *   <li>收到 {@link ArticleNoticeState} 時以其訊息失敗。</li>
 * </ol>
 */
public class BoardEnterAction extends PttCommand {
    String boardName;
    /**
     * Set from every StartNewArticleState event, including ones whose board name does not match.
     */
    StartNewArticleState boardState;

    public BoardEnterAction(String boardName) {
        this.boardName = boardName;

    }

    @Override
    public void onEvent(EventType event, Object payload) {
        if (event == EventType.PTTSTATE_CHANGE) {
            if (payload instanceof StartNewArticleState) {
                boardState = (StartNewArticleState)payload;

                // Matching ignores case, so "test" and "Test" both complete the command.
                if (((StartNewArticleState) payload).getBoardName().equalsIgnoreCase(boardName)) {
                    complete();
                    return;
                }
            } else if (payload instanceof ArticleNoticeState) {
                ArticleNoticeState s = (ArticleNoticeState)payload;
                String msg = s.getMessage();
                // Fails without returning, so the event still reaches super.onEvent.
                fail(ErrorCode.OPERATION_FAILED, msg);
            }
        }

        super.onEvent(event, payload);
    }

    @Override
    public void execute(Object data) {
        if (startNavigateToState(new StartNewArticleState(boardName))) {
            complete();
        }
    }

    /**
     * 取得最後收到的看板狀態所提供的字串清單。
     * 尚未進入時回傳空清單。
     */
    public List<String> getBoardNames() {
        return boardState == null ? new ArrayList<>() : boardState.getTitleOptions();
    }
}
