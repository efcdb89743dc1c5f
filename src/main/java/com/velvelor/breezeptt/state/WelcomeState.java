/*
 * Handles the login screen. recognize() accepts it only while the current state is disconnected or
 * already the welcome screen. onTerminalChange() sorts each repaint into a LoginStage, posting
 * connection status on the EventBus and an inner-state event when the stage changes. onNextState()
 * then answers the stage by sending the username or password.
 */
package com.velvelor.breezeptt.state;

import android.graphics.Bitmap;

import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.event.StatusHolder;
import com.velvelor.breezeptt.settings.GodMessageSettings;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import org.greenrobot.eventbus.EventBus;

public class WelcomeState extends State {

    /**
     * Starts waiting for a username; STATE_OTHERS is never stored here.
     */
    private LoginStage loginStage = LoginStage.STATE_WAITUSERNAME;
    public WelcomeState()
    {
        super();
        this.pushable = false;
    }

    public static State recognize(Terminal terminal)
    {

        String line20 = terminal.getLine(20);
        if (line20.contains("請輸入代號，或以 guest 參觀，或以 new 註冊:")) {
            // A "press any key" row 23 means the prompt is not ready for input, so nothing
            // matches; a new, uncanonicalized state is returned only when row 21 is blank and the
            // screen is not already this state.
            if (terminal.getPttState() instanceof DisconnectedState || terminal.getPttState() instanceof WelcomeState) {
                String line21 = Terminal.getInstance().getLine(21);
                Logger.logVerbose("LOGIN", "line22="+line21);
                String line23= Terminal.getInstance().getLine(23);
                if (line23.contains("[按任意鍵繼續]"))
                    return null;
                else if (!line21.trim().isEmpty() || terminal.getPttState() instanceof WelcomeState)
                    return State.canonicalize(new WelcomeState());
                else
                    return new WelcomeState();
            }
        }
        return null;
    }
    @Override
    public void onStateResume()
    {
        super.onStateResume();
        // Rows 0 to 19 are rendered as one image.
        Bitmap bitmap= AnsiTextUtils.renderGridBitmap(Terminal.getInstance(),0, 19);
        Terminal.getInstance().setScreenBitmap(bitmap);
        Terminal.getInstance().setBitmapB(bitmap); // the home screen's banner card shows it
        onTerminalChange();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WelcomeState;
    }

    @Override
    public void onStateStart()
    {
        super.onStateStart();
        {
            Terminal.getInstance().setInWaterball(true);
        }
    }
    @Override
    public void onTerminalChange() {
        super.onTerminalChange();
        Logger.logVerbose("LOGIN", "WelcomeState:onTerminalChange");

        String line21 = Terminal.getInstance().getLine(21).trim();
        String line22 = Terminal.getInstance().getLine(22).trim();
        String line23 = Terminal.getInstance().getLine(23).trim();
        Logger.logVerbose("LOGIN", "cursor row= "+ (Terminal.getInstance().getCursorRow()+1));
        String prompt = Terminal.getInstance().getLine(Terminal.getInstance().getCursorRow());

        String fullScreenText = Terminal.getInstance().getScreenText();
        LoginStage newState = LoginStage.STATE_WAITUSERNAME;
        // A wrong-password line counts only if row 22 changed this round, so a stale message does
        // not repeat the failure.
        boolean isIncorrectPass = line22.startsWith("密碼不對喔！") && Terminal.getInstance().getLineUpdatedCols(22)> 0;

        // Failure texts are checked only before success, and line updates are cleared so the same
        // change is not counted again.
        if ((loginStage == LoginStage.STATE_WAITPASSWPRD || loginStage == LoginStage.STATE_WAITUSERNAME) &&
                      (fullScreenText.contains("密碼不對或無此帳號。請檢查大小寫及有無輸入錯誤") ||
                      isIncorrectPass ||
                      fullScreenText.contains("這裡沒有這個人啦") ||
                      fullScreenText.contains("請重新輸入。"))) {
            newState = LoginStage.STATE_LOGINFAIL;
            EventBus.getDefault().post(new StatusHolder(StatusHolder.ConnectionState.LOGIN_FAIL));
            Terminal.getInstance().resetLineUpdates();
        } else if (fullScreenText.contains("密碼正確！ 開始登入系統")) {
            // The pager setting is applied only on the first change into success.
            if (loginStage != LoginStage.STATE_LOGINSUCCESS)
            {
                GodMessageSettings.applyGodMessagePager(PTTApplication.getInstance());
            }
            newState = LoginStage.STATE_LOGINSUCCESS;
            EventBus.getDefault().post(new StatusHolder(StatusHolder.ConnectionState.LOGIN_SUCCESS));
        } else if (prompt.startsWith("請輸入代號") && !fullScreenText.contains("請輸入您的密碼")){
            EventBus.getDefault().post(new StatusHolder(StatusHolder.ConnectionState.LOGINING));
            newState = LoginStage.STATE_WAITUSERNAME;
        }else if (prompt.contains("請輸入您的密碼")){
            newState = LoginStage.STATE_WAITPASSWPRD;
        } else{
            newState = LoginStage.STATE_OTHERS;
            // Any of these words on row 23 is passed on with that row's text as a system error.
            if (line23.contains("抱歉") || line23.contains("維護") || line23.contains("稍後")  || line23.contains("過載")|| line23.contains("錯誤")) {
                Terminal.getInstance().notifyPttEvent(EventType.SYSTEM_ERROR,line23);
            }
        }
        // STATE_OTHERS keeps the previous stage, so a screen it cannot classify does not reset the
        // login.
        if (newState != loginStage && newState!=LoginStage.STATE_OTHERS) {
            loginStage = newState;
            Terminal.getInstance().notifyPttEvent(EventType.PTTSTATE_INNERSTATE_CHANGE,null);
            Logger.logVerbose("LOGIN", "loginState="+loginStage.toString());
        }

    }

    @Override
    public void onNextState(State nextState) {
        if (nextState == null)
            return;

        // The "new" command is sent at the prompt to enter the sign-up path.
        if (nextState instanceof ExitBrowseState || nextState instanceof CaptchaFetchState) {
            PttActions.sendRaw("new\r\n");
            return;
        }
        // An exact DisconnectedState sends no keys; subclasses still go on to the stage switch.
        if (nextState.getClass() == DisconnectedState.class)
            return;

        switch (loginStage) {
            case STATE_WAITPASSWPRD:
                PttActions.sendPassword();
                break;
            case STATE_WAITUSERNAME:
                PttActions.sendUsername();
                break;
            // A failure marks the session logged out and falls back to the username stage for the
            // next try.
            case STATE_LOGINFAIL:
                Terminal.getInstance().setLoggedIn(false);
                //try it again
                loginStage = LoginStage.STATE_WAITUSERNAME;
                break;
            case STATE_LOGINSUCCESS:
                break;
            case STATE_OTHERS:
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return "WelcomeState";
    }

    enum LoginStage {
        STATE_WAITUSERNAME,
        STATE_WAITPASSWPRD,
        STATE_LOGINFAIL,
        STATE_LOGINSUCCESS,
        STATE_OTHERS,
    }

}
