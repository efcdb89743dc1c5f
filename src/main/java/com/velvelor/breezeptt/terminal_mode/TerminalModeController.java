/*
 * Enumerates the input modes a shortcut handler reports through
 * TerminalModeController.notifyInputType.
 */
package com.velvelor.breezeptt.terminal_mode;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.state.ArticleDigestState;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.state.ArticleEditState;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.CaptchaFetchState;
import com.velvelor.breezeptt.state.DraftRecoveryState;
import com.velvelor.breezeptt.state.FavoriteState;
import com.velvelor.breezeptt.state.FileSaveState2;
import com.velvelor.breezeptt.state.MailListState;
import com.velvelor.breezeptt.state.MainMenuState;
import com.velvelor.breezeptt.state.PushNotifyState;
import com.velvelor.breezeptt.state.PushStartState;
import com.velvelor.breezeptt.state.SearchBoardState;
import com.velvelor.breezeptt.state.SearchCriteriaState;
import com.velvelor.breezeptt.state.SignatureSelectState;
import com.velvelor.breezeptt.state.StartNewArticleState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.state.TopBoardsState;
import com.velvelor.breezeptt.state.UploadFileState;
import com.velvelor.breezeptt.state.VoteAgainState;
import com.velvelor.breezeptt.state.VoteBoxState;
import com.velvelor.breezeptt.state.VoteNumberState;
import com.velvelor.breezeptt.state.WaterBallState;
import com.velvelor.breezeptt.state.WelcomeState;
import com.velvelor.breezeptt.terminal_mode.smartbtn.ArticleViewButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.BoardArticlesButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.BoardDigestButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.CaptchaButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.ChooseSignatureButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.EditSmartMode;
import com.velvelor.breezeptt.terminal_mode.smartbtn.FavoriteBoardButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.FileProcessButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.MailListButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.MainMenuButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.PushButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.SearchBoardButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.SearchInputButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.ShortcutButton;
import com.velvelor.breezeptt.terminal_mode.smartbtn.ShortcutHandler;
import com.velvelor.breezeptt.terminal_mode.smartbtn.ShortcutHandlerBase;
import com.velvelor.breezeptt.terminal_mode.smartbtn.StartNewArticleButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.TopBoardsButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.UnfinishedArticleButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.UploadDataButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.VoteOpinionButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.VoteOptionMode;
import com.velvelor.breezeptt.terminal_mode.smartbtn.VotingMode;
import com.velvelor.breezeptt.terminal_mode.smartbtn.WaterReplyButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.WaterReplyConfirmButtons;
import com.velvelor.breezeptt.terminal_mode.smartbtn.WelcomeButtons;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Arrow-key and Enter queries from TerminalTextView are answered by the current handler, so the
 * answers change whenever updateState or restoreDefaultState swaps it.
 */
final public class TerminalModeController  implements TerminalTextView.ArrowKeyHandler {

    // Receives state changes; every callback is posted on the terminal's main handler.
    public interface Listener {
        void onDismiss();

        void onInputTypeChanged(InputType inputType);

        void onSmartButtonsChanged(List<ShortcutButton> smartButtons);

        void onEnabledChanged(boolean enabled);

        void onVisibilityChanged(boolean visible);

        void onFocusChanged(boolean focused);

        void onDismissibleChanged(boolean dismissible);
    }

    /**
     * Fallback handler shared by every State that createState does not recognise, so it keeps its
     * own fields across switches instead of being rebuilt.
     */
    private final ShortcutHandler defaultState; // ShortcutHandlerBase
    /**
     * Handler for the State now on screen; replaced by updateState and restoreDefaultState, and
     * read by almost every other method.
     */
    private ShortcutHandler currentState;
    /**
     * Compiled once and reused by isConfirmPrompt on each call.
     */
    private final Pattern yesNoPattern;

    /**
     * 狀態切換時更新，所有狀態的監聽器
     */
    private Listener listener;

    /**
     * 初始值為 true
     */
    private boolean enabled = true;

    /**
     * suspend() 時為 true，resume() 時回復為 false；為 true 時 refresh() 不動作
     */
    private boolean phantom = false;

    // 初始化
    public TerminalModeController() {
        // defaultState must be assigned before createState runs, because createState's else-branch
        // returns this field and would otherwise return null.
        defaultState = new ShortcutHandlerBase(Terminal.getInstance().getPttState(), this);
        currentState = defaultState;
        // Builds the handler for whatever State the terminal is already in, so a controller
        // created mid-session starts with the matching buttons.
        currentState = createState(Terminal.getInstance().getPttState());
        // Finds a yes/no prompt at the end of the cursor line: '[' or '(' , y or Y, '/', n or N,
        // ']' or ')', an optional colon, an optional full-width or ASCII question mark, an
        // optional bracketed single non-space character, then trailing spaces. For example "Save
        // file (y/N)? [N] " matches as "(y/N)", "?", "[N]", then the spaces.
        yesNoPattern = Pattern.compile("[\\[|\\(][y|Y]\\/[n|N][\\]|\\)]:?[\uFF1F|\\?]?(\\[\\S\\])?\\s*$");
    }

    /**
     * Passes the text-size scale to the current handler's onScroll, so only that handler reacts to
     * the new size.
     */
    public void setTextSize(float newSizeScale) {
        currentState.onScroll(newSizeScale);
    }
    /**
     * 監聽文字變化，處理文字內容
     *
     * 當新的 PTT 文字進來時，會交給目前狀態分析、處理
     */
    public void appendText(SpannableStringBuilder text) {
        // The handler parses the new screen text first, so the isReplyMode and isTmodeSwitchable
        // checks below see any state it changed.
        currentState.onTextChanged(text);
        // This path only ever posts visible=true; hiding happens through updateState or resume
        // when isTmodeSwitchable is false.
        if (currentState.isReplyMode() || currentState.isTmodeSwitchable())
            notifyVisible(true);
    }

    /**
     * 偵測到切換到新 State 時更新
     */
    public void updateState(State pttState) {
        // 還在同一狀態，忽略不理
        if (pttState.equals(currentState.getPttState()))
            return;

        // 原狀態 onHide()
        currentState.onHide();

        // 建立新狀態並 onShow()
        currentState = createState(pttState);
        // onHide runs on the old handler before the field is replaced, so the old handler is
        // hidden before the new one is shown. An unknown State makes createState return
        // defaultState, which is then shown.
        currentState.onShow();

        // 重新整理各種 status
        notifyEnabled(currentState.hasTarget());
        // Every status is re-posted after a switch because each handler may differ in target,
        // input mode, switchability and reply mode.
        notifyInputType(currentState.getInputMode());
        notifyVisible(currentState.isTmodeSwitchable());
        notifyDismissible(currentState.isReplyMode());
    }

    /**
     * Right arrow is answered by isSwipeEnabled, up by isSmartBarVisible, left by isClosable, down
     * by isHistoryEnabled and Enter by isAutoSend, all on the current handler.
     */
    @Override
    public boolean moveRight() {
        return currentState.isSwipeEnabled();
    }

    @Override
    public boolean moveUp() {
        return currentState.isSmartBarVisible();
    }

    @Override
    public boolean moveLeft() {
        return currentState.isClosable();
    }

    @Override
    public boolean moveDown() {
        return currentState.isHistoryEnabled();
    }

    @Override
    public boolean sendEnter() {
        return currentState.isAutoSend();
    }


    /**
     * Active means the current handler has a target; applyContext uses the same check before
     * onActivate.
     */
    public boolean isActive() {
        return currentState.hasTarget();
    }
    /**
     * isEnabled returns this field; notifyEnabled's parameter of the same name shadows it and does
     * not change it.
     */
    public boolean isEnabled() {
        return enabled;
    }
    public Listener getListener() {
        return listener;
    }
    /**
     * A new list is built on each call, in a fixed order: the water-ball reply button, then Yes
     * and No, then the any-key button, then the handler's buttons. For example, an interactive
     * session at a confirm prompt in the article list gets reply, Yes, No, then the list handler's
     * buttons.
     */
    public List<ShortcutButton> getSmartButtons() {

        List<ShortcutButton> buttons = new ArrayList<ShortcutButton>();

        // The reply button is left out while a water-ball or push-notify State is already on
        // screen, and when the terminal is not interactive.
        if (Terminal.getInstance().isInteractive() &&
                !(Terminal.getInstance().getPttState() instanceof WaterBallState)
                && !(Terminal.getInstance().getPttState() instanceof PushNotifyState))
        {
            buttons.add(new ShortcutButton("回覆水球",
                    "回水球", "key:\u0012"));
        }

        // Yes/No and any-key are checked separately, so a screen matching both gets all three
        // buttons.
        if (isConfirmPrompt()) {
            buttons.add(new ShortcutButton("Yes", "Yes", "key:y\r"));
            buttons.add(new ShortcutButton("No", "No", "key:n\r"));
        }
        if (isAnyKeyPrompt()) {
            buttons.add(new ShortcutButton("按任意鍵繼續", "Any", "key: "));
        }
        buttons.addAll(currentState.getButtons());

        return buttons;
    }

    // 最後一行是否含有「按任意鍵繼續」提示
    public boolean isAnyKeyPrompt() {
        // Checks only the terminal's last row, matching case exactly because ignoreCase is false.
        return StringsKt.contains((CharSequence) Terminal.getInstance().getLastRow(), (CharSequence) "按任意鍵繼續", false);
    }
    public void suspend() {
        phantom = true;
    }
    /**
     * Re-posts input type, visibility and dismissibility for the current handler, but not the
     * enabled state; phantom is cleared only after these posts are queued.
     */
    public void resume() {
        notifyInputType(currentState.getInputMode());
        notifyVisible(currentState.isTmodeSwitchable());
        notifyDismissible(currentState.isReplyMode());
        phantom = false;
    }
    public void sendEnter2() {
        currentState.sendNewline();
    }
    public void cancelInput() {
        currentState.clearBuffer();
    }
    public void finishInput() {
        currentState.sendConfirm();
    }
    /**
     * Does nothing between suspend and resume; otherwise asks the current handler to send its
     * Enter key.
     */
    public void refresh() {
        if (!phantom)
            currentState.sendEnterKey();
    }
    /**
     * Lets the current handler read the whole Terminal singleton after a screen update.
     */
    public void processTerminal() {
        currentState.onTerminalUpdate(Terminal.getInstance());
    }
    /**
     * Intrinsics.areEqual is a null-safe equals, so onHide is skipped only when the current
     * handler already is the default. onShow still runs in that case, and only the enabled state
     * is re-posted.
     */
    public void restoreDefaultState() {
        if (!Intrinsics.areEqual(currentState, defaultState)) {
            currentState.onHide();
        }
        currentState = defaultState;
        currentState.onShow();
        notifyEnabled(currentState.hasTarget());
    }
    /**
     * Like the other notify methods, this reads the listener inside run(), so a listener set or
     * cleared after posting but before running decides who receives the call; a null listener
     * drops it.
     */
    public void notifyListenerDone() {
        Terminal.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public final void run() {
                TerminalModeController controller = TerminalModeController.this;
                Listener current = controller.getListener();
                if (current != null) {
                    current.onDismiss();
                }

            }
        });
    }
    /**
     * Reads the line holding the cursor, not the last row, and counts it as a prompt if
     * yesNoPattern finds a match or the line contains the fixed "◆ 結束但不儲存" text.
     */
    public boolean isConfirmPrompt() {
        String strCursorLine = Terminal.getInstance().getLine(Terminal.getInstance().getCursorRow());
        return this.yesNoPattern.matcher(strCursorLine).find()
                || StringsKt.contains((CharSequence) strCursorLine, (CharSequence) "◆ 結束但不儲存", false);
    }
    public void notifyVisible(final boolean visible) {
        Terminal.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public final void run() {
                TerminalModeController controller = TerminalModeController.this;
                Listener current = controller.getListener();
                if (current != null) {
                    current.onVisibilityChanged(visible);
                }

            }
        });
    }
    public void notifyInputType(final InputType inputType) {
        Terminal.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public final void run() {
                TerminalModeController controller = TerminalModeController.this;
                Listener current = controller.getListener();
                if (current != null) {
                    current.onInputTypeChanged(inputType);
                }

            }
        });
    }
    /**
     * Raw text goes straight to the current handler's sendKey; any key translation is up to that
     * handler.
     */
    public void inputText(String str) {
        currentState.sendKey(str);
    }
    public void notifyFocus(final boolean focused) {
        Terminal.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public final void run() {
                TerminalModeController controller = TerminalModeController.this;
                Listener current = controller.getListener();
                if (current != null) {
                    current.onFocusChanged(focused);
                }

            }
        });
    }
    /**
     * The list is handed over as given, not copied, so changes made to it before the post runs are
     * visible to the listener.
     */
    public void notifySmartButtons(final List<ShortcutButton> smartButtons) {
        Terminal.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public final void run() {
                TerminalModeController controller = TerminalModeController.this;
                Listener current = controller.getListener();
                if (current != null) {
                    current.onSmartButtonsChanged(smartButtons);
                }

            }
        });
    }
    public void notifyEnabled(final boolean enabled) {
        Terminal.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public final void run() {
                TerminalModeController controller = TerminalModeController.this;
                Listener current = controller.getListener();
                if (current != null) {
                    current.onEnabledChanged(enabled);
                }

            }
        });
    }
    public void notifyDismissible(final boolean dismissible) {
        Terminal.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public final void run() {
                TerminalModeController controller = TerminalModeController.this;
                Listener current = controller.getListener();
                if (current != null) {
                    current.onDismissibleChanged(dismissible);
                }

            }
        });
    }
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    /**
     * The context is passed on only when the handler has a target; otherwise nothing is done.
     */
    public void applyContext(Context context) {
        if (this.currentState.hasTarget()) {
            this.currentState.onActivate(context);
        }

    }
    /**
     * 依照 pttState 建立對應的 ShortcutHandler，沒有對應時回傳預設狀態
     */
    public ShortcutHandler createState(State pttState) {
        // The first matching instanceof branch wins, so if one State type extends another, the
        // subtype's branch must come before the supertype's. Each match builds a new handler bound
        // to this controller, while the fallback returns the shared defaultState.
        ShortcutHandler handler;
        if (pttState instanceof ArticleViewState) {
            handler = new ArticleViewButtons((ArticleViewState) pttState, this);
        } else if (pttState instanceof PushStartState) {
            handler = new PushButtons((PushStartState) pttState, this);
        } else if (pttState instanceof BoardArticlesListState) {
            handler = new BoardArticlesButtons((BoardArticlesListState) pttState, this);
        } else if (pttState instanceof ArticleDigestState) {
            handler = new BoardDigestButtons((ArticleDigestState) pttState, this);
        } else if (pttState instanceof StartNewArticleState) {
            handler = new StartNewArticleButtons((StartNewArticleState) pttState, this);
        } else if (pttState instanceof ArticleEditState) {
            handler = new EditSmartMode((ArticleEditState) pttState, this);
        } else if (pttState instanceof FileSaveState2) {
            handler = new FileProcessButtons((FileSaveState2) pttState, this);
        } else if (pttState instanceof SignatureSelectState) {
            handler = new ChooseSignatureButtons((SignatureSelectState) pttState, this);
        } else if (pttState instanceof MainMenuState) {
            handler = new MainMenuButtons((MainMenuState) pttState, this);
        } else if (pttState instanceof WelcomeState) {
            handler = new WelcomeButtons((WelcomeState) pttState, this);
        } else if (pttState instanceof UploadFileState) {
            handler = new UploadDataButtons((UploadFileState) pttState, this);
        } else if (pttState instanceof DraftRecoveryState) {
            handler = new UnfinishedArticleButtons((DraftRecoveryState) pttState, this);
        } else if (pttState instanceof FavoriteState) {
            handler = new FavoriteBoardButtons((FavoriteState) pttState, this);
        } else if (pttState instanceof TopBoardsState) {
            handler = new TopBoardsButtons((TopBoardsState) pttState, this);
        } else if (pttState instanceof SearchCriteriaState) {
            handler = new SearchInputButtons((SearchCriteriaState) pttState, this);
        } else if (pttState instanceof SearchBoardState) {
            handler = new SearchBoardButtons((SearchBoardState) pttState, this);
        } else if (pttState instanceof CaptchaFetchState) {
            handler = new CaptchaButtons((CaptchaFetchState) pttState, this);
        } else if (pttState instanceof MailListState) {
            handler = new MailListButtons((MailListState) pttState, this);
        } else if (pttState instanceof VoteAgainState) {
            handler = new VotingMode((VoteAgainState) pttState, this);
        } else if (pttState instanceof VoteNumberState) {
            handler = new VoteOptionMode((VoteNumberState) pttState, this);
        } else if (pttState instanceof VoteBoxState) {
            handler = new VoteOpinionButtons((VoteBoxState) pttState, this);
        } else if (pttState instanceof WaterBallState) {
            handler = new WaterReplyButtons((WaterBallState) pttState, this);
        } else if (pttState instanceof PushNotifyState) {
            handler = new WaterReplyConfirmButtons((PushNotifyState) pttState, this);
        } else {
            handler = this.defaultState;
        }

        return handler;
    }

}
