/*
 * Replies to a mail by driving the terminal through its prompts in a fixed order. Starting from
 * StartReplyMailState, it checks that the last output names the expected receiver, answers the
 * title prompt, types the body and presses Ctrl+X, and then sends "s" at FileSaveState2. The flags
 * titleSent, contentSent and confirmSent make each step send once, and content goes out only after
 * the title and confirmation only after the content. Progress 1 reports a fetched list and
 * progress 2 the save-draft question; the UI answers through sendLine and sendYesNo.
 */
package com.velvelor.breezeptt.command;

import android.text.Editable;
import android.text.Spannable;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.state.ArticleEditState;
import com.velvelor.breezeptt.state.FileSaveState2;
import com.velvelor.breezeptt.state.MailListState;
import com.velvelor.breezeptt.state.PressAnyKeyState;
import com.velvelor.breezeptt.state.SignatureSelectState;
import com.velvelor.breezeptt.state.StartReplyMailState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class MailReplyCommand extends PttCommand {

    /**
     * Passed to StartReplyMailState; the reply starts when the current state equals one built from
     * this value.
     */
    int receiverState;

    String receiver;
    String mailAuthor;
    Editable titleText;
    Editable contentText;

    boolean titleSent = false;
    boolean contentSent = false;
    boolean confirmSent = false;

    /**
     * Set when the last output does not match the receiver; reaching MailListState afterwards
     * makes the command fail with NO_ITEMS.
     */
    boolean noItemsFlag = false;
    boolean yesNoAnswered = false;

    public MailReplyCommand(int state, String receiverName, Editable title, Editable content)
    {
        this.receiverState = state;
        this.receiver = receiverName;

        this.titleText = Editable.Factory.getInstance().newEditable(title);
        this.contentText = Editable.Factory.getInstance().newEditable(content);

        /* 把換行字元換到適合本站的換行字元 */
        char[] contentChars = contentText.toString().toCharArray();
        // Each replacement swaps one character for one character, so indexes from the original
        // array stay valid; "a\nb" becomes "a\rb".
        for (int i  = 0; i < contentChars.length; i++) {
            if (contentChars[i] == '\n') {
                contentText.replace(i, i+1, "\r");
            }
        }
    }

    private void confirmSend()
    {
        if (confirmSent)
            return;
        confirmSent = true;
        PttActions.sendInput("s\r");
    }

    private void sendContent()
    {
        if (contentSent)
            return;
        contentSent = true;

        PttActions.sendBytes(AnsiTextUtils.encodeBig5((Spannable)contentText));

        // does hit ctrl+x
        PttActions.sendInput("\u0018");
    }

    private void sendTitle() {

        if (titleSent)
            return;

        titleSent = true;
        PttActions.enabled = true;

        // An unchanged title is kept with "y"; otherwise the command answers "n", erases the
        // pre-filled subject with one backspace per character (five for a five-character subject),
        // types the Big5 title and presses Enter.
        if (mailAuthor.equals(titleText.toString())) {
            PttActions.sendInput("y\r");
        } else {
            String backspace = "";

            for (int i = 0; i < mailAuthor.length(); i++) {
                backspace += "\b";
            }

            PttActions.sendInput("n\r");
            PttActions.sendInput(backspace);
            PttActions.sendBytes(
                    Big5Encoder.encode(titleText.toString()));

            PttActions.sendInput("\r");
        }

        // Both branches end by answering "n" to the next prompt.
        PttActions.sendInput("n\r");
    }

    private void startReply() {

        // This local shadows the field: it is the terminal's last output, compared with the
        // receiver trimmed and ignoring case, while the field is set from the state's subject only
        // when they match.
        String mailAuthor = Terminal.getInstance().getLastOutput();

        Logger.logVerbose("EDIT", "startReply reciever=" + receiver + " mail author:" + mailAuthor);

        if (!mailAuthor.trim().equalsIgnoreCase(receiver.trim())) {

            // 去別的狀態
            noItemsFlag = true;
            startNavigateToState(new MailListState(false));
        } else {

            // startReply runs only once the current state equals the expected StartReplyMailState,
            // which makes this cast hold.
            StartReplyMailState state = (StartReplyMailState)Terminal.getInstance().getPttState();
            this.mailAuthor = state.getSubject();

            sendTitle();
        }

    }

    public void onEvent(EventType type, Object extra) {

        if (type == EventType.PTTSTATE_CHANGE) {

            if (extra instanceof SignatureSelectState) {

                ((SignatureSelectState)extra).startFetch();

            } else if ((extra instanceof  PressAnyKeyState)) {

                recordLastActioned();
                PttActions.pressAnyKey();
                // A press-any-key screen ends the command after the key is sent.
                complete();

            } else if (extra.equals(new StartReplyMailState(receiverState))) {

                startReply();
            } else if ((extra instanceof ArticleEditState)) {


                // An editor seen before the title, or again after the body, sends nothing.
                if (titleSent && !contentSent) {
                    sendContent();
                }

            } else if ((extra instanceof FileSaveState2)) {

                if (contentSent && !confirmSent) {
                    confirmSend();
                }
            } else if (extra instanceof MailListState) {

                if (noItemsFlag) {
                    fail(ErrorCode.NO_ITEMS, null);
                }
            }

        } else if (type == EventType.LIST_FETCHED_COMPLETED) {

           // The return keeps list completion from reaching the base class.
           notifyProgress(1, extra);
           return;

        } else if (type == EventType.TERMINAL_TEXT_CHANGE) {



            // Row 22 is checked on every text change, and yesNoAnswered makes progress 2 fire
            // once; the UI then answers with sendYesNo.
            if (Terminal.getInstance().getLine(22).startsWith("已順利寄出，是否自存底稿(Y/N)？")
                    && !yesNoAnswered) {
                yesNoAnswered = true;
                notifyProgress(2, null);

            }

        } else if (type == EventType.MAIL_SEND_REJECTED) {

            fail(ErrorCode.OPERATION_FAILED, "無法寄出，對方拒收");
        }

        super.onEvent(type, extra);
    }

    @Override
    public void execute(Object param) {

        if (startNavigateToState(new StartReplyMailState(receiverState))) {

            // 已經在該狀態
            startReply();
        }
    }

    public void sendLine(String line)
    {
        State state =  Terminal.getInstance().getPttState();


        // Input is typed only while the signature selection is showing; at other times it is
        // dropped.
        if (state instanceof SignatureSelectState) {

            PttActions.sendInput(line + "\r");

        }

    }

    /**
     *   UI住回應問題yes or no
     */
    public void sendYesNo(boolean isYes)
    {
        if (isYes)
            PttActions.sendInput("y\r");
        else
            PttActions.sendInput("n\r");

    }
}
