/*
 * Sends a mail by reacting to each screen the terminal reaches. execute navigates to the recipient
 * screen and types the receiver ID, or the subject once the subject prompt shows. The editor
 * screen then gets the body and CTRL-X, and the save screen gets "s" and Enter. The sent* flags
 * are shared by every step, so each piece of input goes out at most once however often a screen is
 * reported again. The press-any-key screen completes the command and posts a LoginEvent carrying
 * the receiver and the draft answer set through continueNavigation.
 */
package com.velvelor.breezeptt.command;

import android.text.Editable;
import android.text.Spannable;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.event.LoginEvent;
import com.velvelor.breezeptt.state.ArticleEditState;
import com.velvelor.breezeptt.state.FileSaveState2;
import com.velvelor.breezeptt.state.MailListState;
import com.velvelor.breezeptt.state.MailRecipientState;
import com.velvelor.breezeptt.state.MailReadState;
import com.velvelor.breezeptt.state.MainMenuState;
import com.velvelor.breezeptt.state.PressAnyKeyState;
import com.velvelor.breezeptt.state.SignatureSelectState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import org.greenrobot.eventbus.EventBus;

public class ForwardMailCommand extends PttCommand {

    Editable subject;
    Editable body;
    boolean sentRecipient = false;
    boolean sentSubject = false;
    boolean sentBody = false;
    boolean sentEnter = false;
    boolean warned = false;
    String receiverId;
    boolean answer = false;

    /**
     * Each '\n' in the body becomes '\r' through a one-for-one replace, so every index stays valid
     * and the char array taken before the loop still lines up with the body; for example "a\nb"
     * becomes "a\rb".
     */
    public ForwardMailCommand(String receiverId, CharSequence subject, CharSequence body) {
        this.receiverId = receiverId;
        this.subject = Editable.Factory.getInstance().newEditable(subject);
        this.body = Editable.Factory.getInstance().newEditable(body);

        char[] strlist = this.body.toString().toCharArray();
        for(int i = 0; i < strlist.length; i++) {
            if(strlist[i] == '\n') {
                this.body.replace(i, i + 1, "\r");
            }
        }
    }

    private void sendSave() {
        if (sentEnter) {
            return;
        }
        sentEnter = true;
        PttActions.sendInput("s\r");
    }

    private void sendCutBody() {
        if (sentBody) {
            return;
        }

        sentBody = true;
        PttActions.enabled = true;
        // The cast holds because Editable extends Spannable; the body goes through the ANSI-aware
        // Big5 encoder, while sendSubject uses the plain Big5Encoder.
        byte [] ansitext = AnsiTextUtils.encodeBig5((Spannable) body);
        PttActions.sendBytes(ansitext);
        // CTRL-X
        PttActions.sendInput("\u0018");
    }

    private void sendSubject() {
        if (sentSubject) {
            return;
        }

        sentSubject = true;
        byte[] texttobig5 = Big5Encoder.encode(subject.toString()); //do the encoding here
        PttActions.sendBytes(texttobig5);
        PttActions.sendInput("\r");
    }

    private void sendReceiver() {
        if (sentRecipient) {
            return;
        }

        sentRecipient = true;
        PttActions.sendInput(receiverId + "\r");
    }

    @Override
    public void onEvent(EventType event, Object data) {
        if (event == EventType.PTTSTATE_CHANGE) {
            if (data instanceof SignatureSelectState) {
                ((SignatureSelectState) data).startFetch();
            } else if (data instanceof PressAnyKeyState) {
                recordLastActioned();
                PttActions.pressAnyKey();
                complete();
                EventBus.getDefault().post(new LoginEvent(receiverId,answer));
            } else if (data instanceof MailRecipientState) {
                // The same recipient screen serves two prompts: once the subject line is shown the
                // subject is typed, otherwise the receiver ID.
                if (((MailRecipientState) data).isSubjectShown()) {
                    sendSubject();
                } else {
                    sendReceiver();
                }
            } else if (data instanceof MailListState || data instanceof MainMenuState || data instanceof MailReadState) {
                // Landing back on the mail list, main menu or mail read screen after the receiver
                // ID was typed is taken to mean the ID was not accepted, so the command fails with
                // the unknown-recipient message.
                if(sentRecipient) {
                    fail(ErrorCode.OPERATION_FAILED, "無法寄出，收件者ID不存在");
                    return;
                }
            } else if (data instanceof ArticleEditState) {
                // The body goes out only after the subject, and only once.
                if(sentSubject && !sentBody) {//still remaining body to send
                    sendCutBody();
                }
            } else if (data instanceof FileSaveState2) {
                // The save keys are sent only after the body and CTRL-X were sent.
                if(sentBody && !sentEnter){//have send text but not press 's'+enter
                    sendSave();
                }
            }
        } else if (event == EventType.LIST_FETCHED_COMPLETED) {
            // This event is reported as progress step 1 with its data and returns before
            // super.onEvent.
            notifyProgress(1, data);
            return;
        } else if (event == EventType.TERMINAL_TEXT_CHANGE) {
            // A text change on the recipient screen can reveal the subject prompt without a new
            // state event, so the subject is also sent from here once the receiver ID is out.
            if (Terminal.getInstance().getPttState() instanceof MailRecipientState &&
                    sentRecipient &&
                    ((MailRecipientState) Terminal.getInstance().getPttState()).isSubjectShown()) {
                sendSubject();
            }
            // When row 22 shows the "sent, save a draft copy (Y/N)?" prompt, progress step 2 is
            // raised once, guarded by warned; the caller answers it through continueNavigation.
            if (!warned && Terminal.getInstance().getLine(22).startsWith("已順利寄出，是否自存底稿(Y/N)？")) {
                warned = true;
                notifyProgress(2, null);
            }
        } else if (event == EventType.MAIL_SEND_REJECTED) {
            fail(ErrorCode.OPERATION_FAILED, "無法寄出，對方拒收");
        }
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object data) {
        if (startNavigateToState(new MailRecipientState())) {
            if (((MailRecipientState) Terminal.getInstance().getPttState()).isSubjectShown()) {
                sendSubject();
            } else {
                sendReceiver();
            }
        }
    }

    /**
     * Input is typed only on the signature selection screen; on any other screen the call does
     * nothing.
     */
    public void sendLine(String message) {
        if (Terminal.getInstance().getPttState() instanceof SignatureSelectState) {
            PttActions.sendInput(message + "\r");
        }
    }

    /**
     * The answer is kept so the LoginEvent posted at the press-any-key screen can carry it.
     */
    public void continueNavigation(boolean answerYes) {
        //answerYes是要自存草稿(y)/不存(n)
        answer = answerYes;
        if (answerYes) {
            PttActions.sendInput("y\r");
        } else {
            PttActions.sendInput("n\r");
        }
    }
}
