/*
 * Forwards an article to a user by driving screen prompts. The F key is sent once, on reaching the
 * article state. Later text changes on the bottom rows decide the next step: enter the recipient
 * at the address prompt, answer "n" to the old-mail confirmation, or, once the recipient is sent,
 * match the result message to finish or fail. Captcha events set a flag, after which lines with
 * the ◆ marker are reported as progress stage 3 instead of being matched.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * 將指定文章轉寄（Forward）給其他使用者。
 *
 * <p>進入文章後送出 {@code F}，於「請輸入轉寄地址」提示時輸入收件者 ID，
 * 依最後一行的訊息結束或失敗。
 *
 * <p>進度通知：{@code 1} 為驗證碼開始，{@code 2} 為驗證碼倒數，
 * {@code 3} 為驗證碼期間出現的 ◆ 訊息。
 */
public class ForwardMailAction extends PttCommand {
    ArticleViewState articleState;
    boolean sentF = false;
    boolean sentNo = false;
    /**
     * Set once the recipient is sent; from then on, bottom-row messages are read as the forward
     * result.
     */
    boolean forwarding = false;
    /**
     * Never cleared, so after a captcha every ◆ line is reported as progress and not checked for
     * results.
     */
    boolean captchaActive = false;
    String targetUser;

    public ForwardMailAction(ArticleIdentifier identifier, String targetUser) {
        this.targetUser = targetUser;
        articleState = new ArticleViewState(identifier, false);
    }

    /**
     * 於「確定轉寄給」提示時回覆 {@code n}，只送出一次。
     */
    private void confirmOldMail() {
        if (sentNo) {
            return;
        }

        Logger.logVerbose("FOW", "confirm Old Mail");
        PttActions.sendInput("n\r\n");
        sentNo = true;
    }

    private void doForward() {
        Logger.logVerbose("FOW", "do forward Action");
        forwarding = true;
        PttActions.sendInput(targetUser + "\r\n");
    }

    private void sendForwardKey() {
        if (sentF) {
            return;
        }

        Logger.logVerbose("FOW", "doForwardStep1 , send F");
        // Calls State.pop() before sending the left arrow and F.
        State.pop();
        PttActions.sendInput(Terminal.arrowLeft + "F");
        sentF = true;
    }

    @Override
    public void onEvent(EventType event, Object payload) {
        if (event == EventType.PTTSTATE_CHANGE) {
            // Ignores state changes once F has been sent or while the current state is not the
            // target article.
            if (!Terminal.getInstance().getPttState().equals(articleState) || sentF) {
                super.onEvent(event, payload);
                return;
            }
            Logger.logVerbose("FOW", "go to target article state, do step 1");
            // resetTarget is called before the key is sent.
            resetTarget();
            sendForwardKey();
            return;

        } else if (event == EventType.CAPTCHA_COUNT_DOWN) {
            captchaActive = true;
            notifyProgress(2, null);
            return;
        } else if (event == EventType.CAPTCHA_STARTED) {
            captchaActive = true;
            notifyProgress(1, null);
            return;
        } else if (event == EventType.TERMINAL_TEXT_CHANGE) {
            String lastLine = Terminal.getInstance().getLine(Terminal.getInstance().getRows() - 1);

            if (captchaActive && lastLine.contains("◆")) {
                // For example, "◆ msg [按任意鍵繼續]" is reported as "◆ msg".
                notifyProgress(3, lastLine.replace("[按任意鍵繼續]", "").trim());
                return;
            }

            // The address prompt may sit on either of the two bottom rows.
            boolean fowardDest = Terminal.getInstance().getLine(Terminal.getInstance().getRows() - 1).startsWith("請輸入轉寄地址") ||
                    Terminal.getInstance().getLine(Terminal.getInstance().getRows() - 2).startsWith("請輸入轉寄地址") ;

            boolean confirmOld = Terminal.getInstance().getLine(Terminal.getInstance().getRows() - 1).startsWith("確定轉寄給") ;

            // The address prompt takes priority; the old-mail confirmation is answered only when
            // no address prompt is visible.
            if (fowardDest && !forwarding) {
               doForward();
            } else if (!fowardDest && confirmOld && !sentNo) {
                confirmOldMail();
            }  else if (forwarding) {
                Logger.logVerbose("FOW", "lastline=" + lastLine);
                // On success a right arrow is sent before finishing.
                if (lastLine.contains("◆ 文章轉寄完成!")) {
                     PttActions.sendRight();
                     finish("文章已寄到" + targetUser + "信箱");
                     return;
                } else if (lastLine.contains("◆ 找不到此使用者 ID")) {
                    PttActions.sendRight();
                    fail(ErrorCode.OPERATION_FAILED, "找不到此使用者ID");
                } else if (lastLine.contains("◆ 信箱已滿")) {
                    PttActions.sendRight();
                    fail(ErrorCode.OPERATION_FAILED, "信箱已滿");
                } else if (lastLine.contains("文章選讀")) {
                    finish("已寄到" + targetUser);
                } else if (lastLine.contains(" 【功能鍵")) {
                    finish("已寄到" + targetUser);
                } else if (lastLine.contains(" ◆ 無法寄信給此使用者")) {
                    fail(ErrorCode.OPERATION_FAILED, "無法寄信給此使用者");
                }
            }
        }
        super.onEvent(event, payload);
    }

    @Override
    public void execute(Object data) {
        if (startNavigateToState(articleState)) {
            Logger.logVerbose("FOW", "already at article state, do step 1");
            sendForwardKey();

        }
    }
}
