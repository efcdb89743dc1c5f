package com.velvelor.breezeptt.terminal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.event.FlagHolder;
import com.velvelor.breezeptt.event.StarredTitle;
import com.velvelor.breezeptt.event.StatusHolder;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.model.SearchCriteria;
import com.velvelor.breezeptt.state.AllBoardsState;
import com.velvelor.breezeptt.state.AnimationState;
import com.velvelor.breezeptt.state.AnnouncementState;
import com.velvelor.breezeptt.state.ArticleCodeState;
import com.velvelor.breezeptt.state.ArticleDigestState;
import com.velvelor.breezeptt.state.ArticleEditState;
import com.velvelor.breezeptt.state.ArticleNoticeState;
import com.velvelor.breezeptt.state.ArticleNotFoundState;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.state.BoardAnnouncementState;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.BoardEssenseState;
import com.velvelor.breezeptt.state.BoardFilteredArticlesListState;
import com.velvelor.breezeptt.state.BoardHeaderState;
import com.velvelor.breezeptt.state.BoardListState;
import com.velvelor.breezeptt.state.CaptchaFetchState;
import com.velvelor.breezeptt.state.CaptchaState;
import com.velvelor.breezeptt.state.CategoryLevelState;
import com.velvelor.breezeptt.state.CategoryListState;
import com.velvelor.breezeptt.state.ContinueKeyState;
import com.velvelor.breezeptt.state.DeleteExistingLoginState;
import com.velvelor.breezeptt.state.DeleteLoginFailureState;
import com.velvelor.breezeptt.state.DisconnectedState;
import com.velvelor.breezeptt.state.DraftExistsState;
import com.velvelor.breezeptt.state.DraftRecoveryState;
import com.velvelor.breezeptt.state.EmptyArticleState;
import com.velvelor.breezeptt.state.EssenceArticleState;
import com.velvelor.breezeptt.state.ExitBrowseState;
import com.velvelor.breezeptt.state.FavoriteFolderState;
import com.velvelor.breezeptt.state.FavoriteState;
import com.velvelor.breezeptt.state.FileProcessState;
import com.velvelor.breezeptt.state.FileSaveState2;
import com.velvelor.breezeptt.state.FileSaveState;
import com.velvelor.breezeptt.state.FoundBoardState;
import com.velvelor.breezeptt.state.ForwardNoticeState;
import com.velvelor.breezeptt.state.LeisureChatState;
import com.velvelor.breezeptt.state.LicenseUpdatedState;
import com.velvelor.breezeptt.state.LittleAngelState;
import com.velvelor.breezeptt.state.LoginFailTooManyTimeState;
import com.velvelor.breezeptt.state.MailFullState;
import com.velvelor.breezeptt.state.MailListState;
import com.velvelor.breezeptt.state.MailReadState;
import com.velvelor.breezeptt.state.MailRecipientState;
import com.velvelor.breezeptt.state.MainMenuState;
import com.velvelor.breezeptt.state.OnlineStatsState;
import com.velvelor.breezeptt.state.OnlineUser;
import com.velvelor.breezeptt.state.OriginalTitleState;
import com.velvelor.breezeptt.state.OverloadState;
import com.velvelor.breezeptt.state.PersonalSettingState;
import com.velvelor.breezeptt.state.PressAnyKeyState;
import com.velvelor.breezeptt.state.PushNotifyState;
import com.velvelor.breezeptt.state.PushStartState;
import com.velvelor.breezeptt.state.QueryFriendState;
import com.velvelor.breezeptt.state.RegisterQueueState;
import com.velvelor.breezeptt.state.RegistrationConfirmState;
import com.velvelor.breezeptt.state.ReplyPromptState;
import com.velvelor.breezeptt.state.SearchBoardKeywordListState;
import com.velvelor.breezeptt.state.SearchBoardState;
import com.velvelor.breezeptt.state.SearchCriteriaState;
import com.velvelor.breezeptt.state.SearchLimitState;
import com.velvelor.breezeptt.state.SignatureSelectState;
import com.velvelor.breezeptt.state.StartNewArticleState;
import com.velvelor.breezeptt.state.StartReplyMailState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.state.TooFrequentLoginState;
import com.velvelor.breezeptt.state.TopBoardsState;
import com.velvelor.breezeptt.state.UploadFileState;
import com.velvelor.breezeptt.state.UserAgreementState;
import com.velvelor.breezeptt.state.UserSettingState;
import com.velvelor.breezeptt.state.VoteAgainState;
import com.velvelor.breezeptt.state.VoteBoxState;
import com.velvelor.breezeptt.state.VoteNumberState;
import com.velvelor.breezeptt.state.WaterBallState;
import com.velvelor.breezeptt.state.WelcomeState;
import com.velvelor.breezeptt.storage.AppPreferences;
import com.velvelor.breezeptt.terminal.connection.BaseConnection;
import com.velvelor.breezeptt.terminal.connection.ConnectionSelector;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Terminal {

    static public String arrowUp = "\u001b[A"; // Up
    static public String arrowDown = "\u001b[B"; // Down
    static public String arrowRight = "\u001b[C"; // Right
    static public String arrowLeft = "\u001b[D"; // Left
    static public String endKey = "\u001b[4~"; // End
    static public String pageUp = "\u001b[5~"; // Page Up
    static public String pageDown = "\u001b[6~"; // Page Down
    static Pattern enteringIdPattern = Pattern.compile("");
    public static enum SelectMode { NONE, START_SELECTING, SELECT_CONFORMED }

    private static Terminal instance = null;
    private static long keepAliveIntervalMs = 1000 * 60 * 5; // 5mins

    private int columns;
    private int rows;

    boolean showImage = false;

    // 紀錄各列目前更新狀況
    private int[] rowUpdatedCols;
    private char[][] screenChars;
    private char[] scrollLineChars;
    private Cell[] scrollLineAttrs;
    private boolean[] lineDirty;
    Cell[][] cellAttrs;
    Cell[] waterballAttrs;

    private int cursorCol = 0;
    private int cursorRow = 0;
    private boolean cursorHidden = false;
    private int prevCursorCol = 0;
    private int prevCursorRow = 0;
    private boolean cursorJustMoved;
    String inputText;
    private int charsReceived = 0;

    private String loginId = "";
    private String loginPassword = "";
    private boolean hasConnectionThread = false;
    private boolean connectedOnce;
    private String lastOutput;
    private String screenText;
    private String screenHash;
    private String boardName;
    private ArticleIdentifier currentArticle;
    private int articleIndex;
    private String articleBoardKey;
    private int articleNumber;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    Bitmap bitmapA, bitmapB;
    Handler backgroundHandler;

    long startRxBytes = 0;
    long lastRxBytes = 0;
    long accumulatedBytes = 0;

    SelectMode selectMode = SelectMode.NONE;
    int selectedRow = -1;
    Cell defaultAttr = Cell.defaultCell();

    private int[] ansiParams = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int ansiParamIndex = 0;
    private ParseState parseState = ParseState.PS_DATA;

    private State currentPttState = new DisconnectedState();
    private State previousPttState = null;

    private Object listenerLock = new Object();
    private ArrayList<Listener> listeners = new ArrayList<>();
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            notifyPttEvent(EventType.UNKNOWN_STATE_TIMEOUT, null);
        }
    };
    private String enteringId = null;

    BroadcastReceiver keepAliveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo("", "onReceive APP_KEEPALIVE intent, keepAliveCount=" + keepAliveCount);
            if (keepAliveCount >= 2) {
                keepAliveCount = 0;
                PttActions.disconnectPtt();
            }
            else {
                PttActions.sendInput(arrowDown + arrowUp);
                keepAliveCount++;
                scheduleKeepAlive();
            }
        }
    };

    public static class Listener {
        public void onPttStateChanged(State state) {}

        public void onPttStateCleared(State state) {}

        public void onEvent(EventType event, Object parameter) {}

        public void onPostEvent(EventType eventType, Object data) {}
        public void onNotified() {}

        public void onLoginResult(boolean loggedIn) {}
    }

    private String enteringIdInput = "";



    public static Terminal getInstance() {
        if (instance == null) {
            instance = new Terminal();
        }
        return instance;
    }

    public Terminal() {
        connection = new TerminalConnection(PTTApplication.getInstance());
        inputSender = new TerminalSender(connection);

        initScreen();
        context = PTTApplication.getInstance();
        cellAttrs = new Cell[rows + 1][columns];
        waterballAttrs = new Cell[columns];

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velvelor.breezeptt.action.APP_KEEPALIVE");
        context.registerReceiver(keepAliveReceiver, filter);
        startBackgroundThread();
    }

    private void cancelKeepAlive() {
        Intent intent = new Intent();
        intent.setAction("com.velvelor.breezeptt.action.APP_KEEPALIVE");
        intent.setPackage(context.getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(PTTApplication.getInstance(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    private String extractEnteringId() {
        String line = getLine(cursorRow);
        Matcher matcher = enteringIdPattern.matcher(line);
        if (matcher.find() && matcher.groupCount() >= 1) {
            return matcher.group(1);
        }
        return null;
    }

    private void initScreen() {
        columns = 80;
        rows = 24;
        screenChars = new char[rows + 1][columns];
        for (int row = 0; row < rows + 1; row++) {
            for (int col = 0; col < columns; col++) {
                screenChars[row][col] = ' ';
            }
        }
        cursorHidden = false;
        scrollLineChars = new char[columns];
        scrollLineAttrs = new Cell[columns];
        waterballChars = new char[columns];
        lineDirty = new boolean[rows + 1];
        for (int i = 0; i < rows + 1; i++) {
            lineDirty[i] = false;
        }
        rowUpdatedCols = new int[rows + 1];
        resetLineUpdates();
        setInputLocked(false);
    }

    private void startBackgroundThread() {
        if (backgroundHandler == null) {
            HandlerThread backgroundThread = new HandlerThread("TERMINAL_BACKGROUND");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    private void removeTimeoutCallbacks() {
        mainHandler.removeCallbacks(timeoutRunnable);
    }

    private void scheduleKeepAlive() {

        Intent intent = new Intent();
        intent.setAction("com.velvelor.breezeptt.action.APP_KEEPALIVE");
        intent.setPackage(context.getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(PTTApplication.getInstance(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + keepAliveIntervalMs, sender);
    }

    private void postTimeout() {
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.postDelayed(timeoutRunnable, 5000L);
    }

    public String getBoardName() {
        return boardName;
    }

    public int getArticleNumber() {
        return articleNumber;
    }

    public String getScreenText() {
        return screenHash;
    }

    public String getUserId() {
        return TextUtils.isEmpty(loginId)?AppPreferences.getInstance().getUsername().toLowerCase():loginId.toLowerCase();
    }

    public Bitmap getHeaderBitmap() {
        return bitmapA;
    }

    public int getColumnCount() {
        return columns;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    // screen characters were drawn by the last read
    public boolean hasReceivedChars() {
        return charsReceived > 0;
    }

    public boolean isCursorHidden() {
        return cursorHidden;
    }

    // the article view was recognized: the refresh / next-page wait is over
    public void onResume() {
        PttActions.setNeedsRefresh(false);
        PttActions.setFetchedNext(false);
    }

    // decoded rows from fromRow to the last row, one line each
    public String getLastLines(int fromRow) {
        StringBuilder text = new StringBuilder();
        for (int row = fromRow; row < rows; row++) {
            text.append(getLine(row)).append('\n');
        }
        return text.toString();
    }

    public int getColumns() {
        return columns;
    }

    //-----------------------------------
    //       start of terminal core
    //-----------------------------------

    private enum ParseState {
        PS_DATA, PS_ESC, PS_CSI
    };

    private String connectFailureTag = "";
    int keepAliveCount = 0;

    TerminalConnection connection;
    TerminalSender inputSender;

    public boolean hasNewMail() {
        return hasNotifiedFlag;
    }

    public void newLine() {
        leaveWaterballMode();
        if (cursorRow < rows - 1) {
            moveCursor(cursorRow + 1, cursorCol);
        }
        else {
            Logger.logVerbose("terminal", "\\n in last line");
            System.arraycopy(screenChars[0], 0, scrollLineChars, 0, columns);
            System.arraycopy(cellAttrs[0], 0, scrollLineAttrs, 0, columns);

            for (int iLine = 0; iLine <= rows - 2; iLine++) {
                System.arraycopy(screenChars[iLine + 1], 0, screenChars[iLine], 0, columns); // copy from 1 to 0,2 to 1,...rows-1 to rows-2
                rowUpdatedCols[iLine] = columns;
                System.arraycopy(cellAttrs[iLine+1], 0, cellAttrs[iLine], 0, columns); // copy from 1 to 0,2 to 1,...rows-1 to rows-2
            }

            Cell lastAttr = cellAttrs[cursorRow][cursorCol];

            // scroll up , clear last line
            moveCursor(cursorRow, cursorCol);
            for (int iCol = 0; iCol < columns; iCol++) {
                screenChars[cursorRow][iCol] = ' ';
                if (cursorRow == rows - 1) {
                    waterballChars[iCol] = ' ';
                }
                cellAttrs[cursorRow][iCol] = defaultAttr;
            }
            rowUpdatedCols[cursorRow] = columns;
        }
    }

    public boolean isToastSuppressed() {
        return showImage;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasConnection() {
        return connection.getConnection() != null;
    }

    public boolean isCursorJustMoved() {
        return cursorJustMoved;
    }

    public boolean hasConnectionThread() {
        return hasConnectionThread;
    }

    public boolean isInPsDataState() {
        return parseState == ParseState.PS_DATA;
    }

    public boolean isLoggingIn() {
        return !loginId.isEmpty() && !loginPassword.isEmpty();
    }

    public boolean isInputLocked() {
        return inputLocked;
    }

    public boolean isInMenu() {
        return inMenu;
    }

    public boolean isInteractive() {
        return inInteractiveScreen;
    }

    boolean inputLocked = false;

    public boolean isWaterballVisible() {
        return waterballChars[0] == 0xA1 && waterballChars[1] == 0xB9;
    }

    public boolean isInWaterball() {
        return inWaterball;
    }

    public void leaveWaterballMode() {
        if (inWaterballMode) {
            Logger.logVerbose("terminal", "[water] leave waterball mode");
            inWaterballMode = false;
        }
    }

    boolean unknownStateNotified = false;
    boolean hasNotifiedFlag = false;
    boolean inWaterballMode = false;

    public void notifyLoginResult() {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (listenerLock) {
                    for (Listener listener : listeners) {
                        listener.onLoginResult(loggedIn);
                    }
                }
            }
        });
        notifyPttEvent(EventType.LOGIN_RESULT, loggedIn);
    }


    public void notifyPttStateChange() {
        final State current = currentPttState;
        synchronized (listenerLock) {
            Logger.logInfo("CMD", "notifyPTTStateChange");
            for (Listener listener : listeners) {
                listener.onPttStateCleared(current);
            }
            for (final Listener listener : listeners) {
                mainHandler.post(
                        () -> listener.onPttStateChanged(current));
            }


        }
    }


    public void notifyUnknownPttState() {
        synchronized (listenerLock) {
            for (final Listener listener : listeners) {
                mainHandler.post(() ->
                    listener.onNotified());
            }
        }
    }


    public void saveLoginInfo() {
        if (!AppPreferences.getInstance().shouldSavePassword()) {
            loginPassword = "";
        }
        if (!loginId.isEmpty()) {
            AppPreferences.getInstance().saveCredentials(loginId, loginPassword);
        }
        loginPassword = "";
        loginId = "";
    }


    public void recognizePttState() {
        // try every known screen recognizer in order, the first match wins
        State state = DisconnectedState.recognize(this);
        if (state == null) state = WelcomeState.recognize(this);
        if (state == null) state = OverloadState.recognize(this);
        if (state == null) state = CaptchaState.recognize(this);
        if (state == null) state = CaptchaFetchState.recognize(this);
        if (state == null) state = TooFrequentLoginState.recognize(this);
        if (state == null) state = LoginFailTooManyTimeState.recognize(this);
        if (state == null) state = DeleteExistingLoginState.recognize(this);
        if (state == null) state = DeleteLoginFailureState.recognize(this);
        if (state == null) state = RegisterQueueState.recognize(this);
        if (state == null) state = UserAgreementState.recognize(this);
        if (state == null) state = LicenseUpdatedState.recognize(this);
        if (state == null) state = PressAnyKeyState.recognize(this);
        if (state == null) state = ContinueKeyState.recognize(this);
        if (state == null) state = AnimationState.recognize(this);
        if (state == null) state = MainMenuState.recognize(this);
        if (state == null) state = AnnouncementState.recognize(this);
        if (state == null) state = PushNotifyState.recognize(this);
        if (state == null) state = PushStartState.recognize(this);
        if (state == null) state = WaterBallState.recognize(this);
        if (state == null) state = BoardListState.recognize(this);
        if (state == null) state = TopBoardsState.recognize(this);
        if (state == null) state = ArticleViewState.recognize(this);
        if (state == null) state = ArticleNotFoundState.recognize(this);
        if (state == null) state = EmptyArticleState.recognize(this);
        if (state == null) state = ArticleEditState.recognize(this);
        if (state == null) state = ArticleCodeState.recognize(this);
        if (state == null) state = ArticleDigestState.recognize(this);
        if (state == null) state = ArticleNoticeState.recognize(this);
        if (state == null) state = FavoriteState.recognize(this);
        if (state == null) state = BoardArticlesListState.recognize(this);
        if (state == null) state = CategoryListState.recognize(this);
        if (state == null) state = MailListState.recognize(this);
        if (state == null) state = BoardAnnouncementState.recognize(this);
        if (state == null) state = BoardEssenseState.recognize(this);
        if (state == null) state = BoardFilteredArticlesListState.recognize(this);
        if (state == null) state = BoardHeaderState.recognize(this);
        if (state == null) state = CategoryLevelState.recognize(this);
        if (state == null) state = DraftExistsState.recognize(this);
        if (state == null) state = DraftRecoveryState.recognize(this);
        if (state == null) state = EssenceArticleState.recognize(this);
        if (state == null) state = ExitBrowseState.recognize(this);
        if (state == null) state = FavoriteFolderState.recognize(this);
        if (state == null) state = FileProcessState.recognize(this);
        if (state == null) state = FileSaveState.recognize(this);
        if (state == null) state = FileSaveState2.recognize(this);
        if (state == null) state = FoundBoardState.recognize(this);
        if (state == null) state = ForwardNoticeState.recognize(this);
        if (state == null) state = LeisureChatState.recognize(this);
        if (state == null) state = LittleAngelState.recognize(this);
        if (state == null) state = MailFullState.recognize(this);
        if (state == null) state = MailReadState.recognize(this);
        if (state == null) state = AllBoardsState.recognize(this);
        if (state == null) state = MailRecipientState.recognize(this);
        if (state == null) state = OnlineStatsState.recognize(this);
        if (state == null) state = OnlineUser.recognize(this);
        if (state == null) state = OriginalTitleState.recognize(this);
        if (state == null) state = PersonalSettingState.recognize(this);
        if (state == null) state = QueryFriendState.recognize(this);
        if (state == null) state = RegistrationConfirmState.recognize(this);
        if (state == null) state = ReplyPromptState.recognize(this);
        if (state == null) state = SearchBoardKeywordListState.recognize(this);
        if (state == null) state = SearchBoardState.recognize(this);
        if (state == null) state = SearchCriteriaState.recognize(this);
        if (state == null) state = SearchLimitState.recognize(this);
        if (state == null) state = SignatureSelectState.recognize(this);
        if (state == null) state = StartNewArticleState.recognize(this);
        if (state == null) state = StartReplyMailState.recognize(this);
        if (state == null) state = UploadFileState.recognize(this);
        if (state == null) state = UserSettingState.recognize(this);
        if (state == null) state = VoteAgainState.recognize(this);
        if (state == null) state = VoteBoxState.recognize(this);
        if (state == null) state = VoteNumberState.recognize(this);

        if (state != null && isInPsDataState()) {
            removeTimeoutCallbacks();
            unknownStateNotified = false;
            Logger.logVerbose("", "***RECONIZE state {" + state + "} ***");
            if (state.equals(PttActions.getExpectedState())) {
                PttActions.clearExpectedState();
            }
            if (!state.equals(currentPttState)) {
                Logger.logVerbose("CMD", "reset getEnteringID (origin getEnteringID=" + enteringId + ")");
                enteringId = null;
                enteringIdInput = "";
                if (PttActions.isBackPressed() && currentPttState.isStackable()) {
                    State.pop();
                    if (state instanceof MainMenuState) {
                        State.clearAll();
                    }
                }
                else {
                    if (state instanceof MainMenuState) {
                        State.clearAll();
                    }
                    if (state.isStackable()) {
                        State.pushState(state);
                    }
                }
                PttActions.setBackPressed(false);
                PttActions.setCommandPending(false);
                State.onStateSwitch();
                previousPttState = currentPttState;
                if (previousPttState != null) {
                    previousPttState.onStateStop();
                }
                currentPttState = state;
                Logger.logVerbose("FLOW", "***** currentPTTState:" + currentPttState);
                PttCommand.clearLastActioned();
                if (!currentPttState.isStarted()) {
                    Logger.logVerbose("", "[PTTSTATE] onStateStart  {" + currentPttState + "}");
                    currentPttState.onStateStart();
                }
                Logger.logVerbose("", "[STATE] onStateResume {" + currentPttState + "}");
                currentPttState.onStateResume();
                notifyPttStateChange();
                updateNotifiedFlag();
            }
            else if (currentPttState != null && state.equals(currentPttState)) {
                Logger.logVerbose("", "[STATE] onTerminalChange (" + currentPttState + ")");
                currentPttState.onTerminalChange();
            }
            CommandQueue.getInstance().processNext();
            return;
        }
        Logger.logVerbose("", "***RECONIZE state unknown *** isInPSDataState()=" + isInPsDataState());
        if (isCursorJustMoved()) {
            if (!unknownStateNotified) {
                Logger.logVerbose("AAAAA", "notifyUnknownPTTState");
                notifyUnknownPttState();
            }
            unknownStateNotified = true;
        }
        postTimeout();
    }


    public void resetSession() {
        currentPttState = new DisconnectedState();
        loggedIn = false;
        inWaterball = false;
        inMenu = false;
        State.clearAll();
        resetArticle();
    }

    public void clearLoginInfo() {
        loginId = "";
        loginPassword = "";
    }

    public void resetSelectMode() {
        this.selectMode = SelectMode.NONE;
        this.selectedRow = -1;
    }

    public void resetArticle() {
        currentArticle = null;
        boardName = null;
        articleIndex = 0;
        articleBoardKey = "";
    }


    public void resetLineUpdates() {
        Logger.logInfo("UPDATECHECK", "reset updated cols per row");
        for (int row = 0; row < rowUpdatedCols.length; row++) {
            rowUpdatedCols[row] = 0;
        }
    }

    public void scrollDown() {
        for (int iLine = rows  - 2; iLine >= 0; iLine--) {
            System.arraycopy(screenChars[iLine], 0, screenChars[iLine + 1], 0, columns);
            rowUpdatedCols[iLine] = columns;
            System.arraycopy(cellAttrs[iLine], 0, cellAttrs[iLine + 1], 0, columns);
        }

        System.arraycopy(scrollLineChars, 0, screenChars[0], 0, columns);
        System.arraycopy(scrollLineAttrs, 0, cellAttrs[0], 0, columns);


        for (int i = 0; i < scrollLineChars.length; i++) {
            scrollLineChars[i] = ' ';
        }
        for (int i = 0; i < scrollLineAttrs.length; i++) {
            scrollLineAttrs[i] = null;
        }
    }

    public void resetArticleNumber() {
        articleNumber = 0;
    }

    public void connect() {
        synchronized (this) {
            if (hasConnectionThread) {
                Logger.logInfo("", "start connectoin but hasConnectionThread==true");
                return;
            }
            hasConnectionThread = true;
            getInstance().resetSession();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Logger.logInfo("terminal_thread", "start terminal thread ");
                        startRxBytes = TrafficStats.getTotalRxBytes();
                        lastRxBytes = startRxBytes;
                        initScreen();
                        PttCommand.clearLastActioned();

                        EventBus.getDefault().post(new StatusHolder(StatusHolder.ConnectionState.CONNECTING));
                        connectFailureTag =
                                com.velvelor.breezeptt.settings.AppPreferences.getInstance().getPttType().equals("")? "" : "";
                        connection.setConnection(null);
                        // connect to BBS server
                        BaseConnection connect = ConnectionSelector.selectConnection(connectFailureTag);
                        connection.setConnection(connect);

                        if (connect != null) {
                            getInstance().setConnected(true);
                            getInstance().setInputLocked(false);
                            getInstance().setInWaterball(false);

                            byte[] readBuf = new byte[1024 * 50];
                            connectedOnce = true;
                            keepAliveCount = 0;
                            while (true) {
                                Logger.logVerbose("terminal", "start read ");
                                int readSize = connection.read(readBuf);
                                Logger.logVerbose("terminal", "read return " + readSize);
                                if (readSize == 0) {
                                    continue;
                                }
                                if (readSize == -1) {
                                    disconnect();
                                    return;
                                }
                                long rxBytes = TrafficStats.getTotalRxBytes();
                                Logger.logInfo("", "data receive:" + (rxBytes - lastRxBytes) + " bytes ,  total received:" + (rxBytes - startRxBytes) + " bytes");
                                accumulatedBytes += readSize;
                                Logger.logInfo("FLOW", "received bytes=" + readSize / 1024 + " K bytes  accumulated bytes=" + accumulatedBytes/1024 + " K bytes");
                                lastRxBytes = rxBytes;

                                readSize = handleTelnetCommands(readBuf, readSize);

                                String screenText = new String(readBuf, 0, readSize, "ISO8859-1");

                                if (screenText.equals("")) {
                                    Logger.logInfo("WATER", "receive beep (0x07) ignore it");
                                    continue;
                                }

                                handleInputText(screenText);

                                recognizePttState();

                                TextSelection selection = new TextSelection();
                                selection.startColumn = prevCursorCol ;
                                selection.startRow = prevCursorRow;
                                selection.endColumn = cursorCol;
                                selection.endRow = cursorRow ;
                                selection.mode = charsReceived;
                                notifyPttEvent(EventType.TERMINAL_TEXT_CHANGE, selection);
                                prevCursorCol = cursorCol;
                                prevCursorRow = cursorRow;

                                keepAliveCount = 0;
                                scheduleKeepAlive();
                            }
                        } else {
                            getInstance().notifyPttEvent(EventType.TRY_CONNECTING_FAILED, connectFailureTag);
                            connection.disconnect();
                            resetSession();
                        }
                    } catch (IOException e) {
                        Logger.logDebug("terminal", "error: " + e);
                        Logger.logDebug("", "connection exception, disconnected");
                        getInstance().setConnected(false);
                        resetSession();
                        try {
                            connection.disconnect();
                            resetSession();
                        } catch (Exception ex) {
                            Logger.logDebug("terminal", "error2: " + ex);
                        }
                    } finally {
                        Logger.logDebug("terminal_thread", "end thread");
                        cancelKeepAlive();
                        resetSession();
                        getInstance().setConnected(false);
                        // Only now may a new connection start: reset later, it would be reset too.
                        hasConnectionThread = false;
                        getInstance().notifyPttEvent(EventType.NETWORK_THREAD_FINISH, null);
                    }
                }
            }, "connectT").start();
        }
    }

    public void syncScreen() {
        screenText = "";
        for (int iLine = 0; iLine < rows; iLine++) {
            String line = String.valueOf(screenChars[iLine]);
            screenText += line;
            screenText += "\n";
        }
        screenHash = Big5Encoder.convert(screenText);
        inputText.replace("", "");
        Logger.logInfo("terminal", "==================================");
        Logger.logInfo("terminal", "inputString:" + inputText);
        Logger.logInfo("terminal", "==================================");
        Logger.logInfo("screen", screenHash);
        Logger.logInfo("screen", "** CurrentRow=" + cursorRow + " cursorCol=" + cursorCol);
    }

    //
    // waterball feature
    //
    Pattern waterballPattern = Pattern.compile("");

    public void onWaterballCompleted() {
        Logger.logVerbose("terminal", "[water] waterballCompleted");
        String line = Big5Encoder.convert(String.valueOf(waterballChars));
        Matcher matcher = waterballPattern.matcher(line);
        if (matcher.find() && matcher.groupCount() >= 2) {
            String messageTime = matcher.group(1);
            String subject = matcher.group(2);
            StarredTitle starred = new StarredTitle(messageTime, subject);
            EventBus.getDefault().post(starred);
            notifyPttEvent(EventType.WATERBALL_COMING, starred);
        }
        inWaterballMode = false;
    }

    public int getCursorOffset() {
        int offset = 0;
        for (int row = 0; row <= cursorRow - 1; row++) {
            offset += getLine(row).length() + 1; // one more '\n' fake offset
        }
        String text = Big5Encoder.convert(getLineString(cursorRow).substring(0, cursorCol));
        return offset + text.length();
    }

    public int getCursorRow() {
        return cursorRow;
    }

    public int getCursorCol() {
        return cursorCol;
    }

    public String getEnteringIdInput() {
        return enteringIdInput;
    }

    public Integer getEnteringId() {
        return enteringId == null ? null : Integer.valueOf(enteringId.trim());
    }

    public int getRows()  {
        return rows;
    }

    public String getInputText() {
        return inputText;
    }

    public String getLastRow() {
        return getLine(getRows() - 1);
    }

    public int getInputLength() {
        return inputLength;
    }

    public String getLoginPassword() {
        return TextUtils.isEmpty(loginPassword)?AppPreferences.getInstance().getPassword():loginPassword;
    }

    public State getPreviousPttState() {
        return previousPttState;
    }

    private char[] waterballChars;


    private boolean inWaterball = false;
    private boolean inMenu = false;
    private boolean inInteractiveScreen = false;


    public int getRowCount() {
        return rows;
    }

    public ArticleIdentifier getArticleIdentifier() {
        return currentArticle;
    }


    public void startSelecting(int row) {
        selectMode = SelectMode.START_SELECTING;
        inputSender.send(String.valueOf(row));
        selectedRow = row;
    }
    public SelectMode getSelectMode() {
        return selectMode;
    }
    public String getArticleBoardKey() {
        return articleBoardKey;
    }

    public int getArticleIndex() {
        return articleIndex;
    }


    public void setConnected(boolean connected) {
        Logger.logInfo("", "Terminal setConnected=" + connected);
        this.connected = connected;
        setInputLocked(false);
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        notifyLoginResult();
    }

    public char[][] getScreenChars() {
        return screenChars;
    }


    public void setInMenu(boolean inMenu) {
        this.inMenu = inMenu;
    }

    public void setInteractive(boolean inInteractiveScreen) {
        this.inInteractiveScreen = inInteractiveScreen;
    }

    public void setInWaterball(boolean inWaterball) {
        this.inWaterball = inWaterball;
    }

    private boolean loggedIn = false;


    public State getPttState() {
        return currentPttState;
    }

    public long getAccumulatedBytes() {
        return accumulatedBytes;
    }

    private boolean connected = false;


    // handles the telnet IAC sequences among the readSize bytes read and takes them out of the
    // buffer; returns the number of screen bytes left
    private int handleTelnetCommands(byte[] readBuf, int readSize) {
        int out = 0;
        for (int i = 0; i < readSize; i++) {
            // 0xFF = IAC
            if ( readBuf[i] == -1 && i < readSize-1 ) {
                byte cmd = readBuf[i+1];
                Logger.logInfo("", "next byte = " + (int)cmd);

                byte option;
                if ( i < readSize-2 ) option = readBuf[i+2];
                else option = 0;

                if ( cmd == -1 ) { // IAC IAC = data byte 0xFF
                    readBuf[out++] = -1;
                    i += 1;
                    continue;
                }
                int skip = 1; // IAC cmd
                if ( cmd >= -5 && cmd <= -2 ) skip = 2; // IAC WILL/WONT/DO/DONT option
                else if ( cmd == -6 ) { // IAC SB ... IAC SE
                    int end = i + 2;
                    while ( end < readSize - 1 && !(readBuf[end] == -1 && readBuf[end+1] == -16) ) end++;
                    skip = Math.min(end + 1, readSize - 1) - i;
                }

                switch ( cmd ) {
                    case -6: // SB
                        Logger.logInfo("", "");
                        Logger.logInfo("", "" + describeTelnetCommand(option));
                        break;
                    case -4: // WONT
                        Logger.logInfo("", "WONT");
                        Logger.logInfo("", "" + describeTelnetCommand(option));
                        break;
                    case -5: // WILL
                        Logger.logInfo("", "WILL");
                        Logger.logInfo("", "" + describeTelnetCommand(option));
                        break;
                    case -2: // DONT
                        Logger.logInfo("", "DONT");
                        Logger.logInfo("", "" + describeTelnetCommand(option));
                        break;
                    case -3: // DO
                        Logger.logInfo("", "");
                        Logger.logInfo("", "" + describeTelnetCommand(option));

                        if ( option == 31 ) {
                            Logger.logInfo("", "IAC DO WINDOW_SIZE");
                            // IAC WILL NAWS, then IAC SB NAWS 0 width 0 height IAC SE
                            Terminal.getInstance().sendBytes(new byte[]{-1, -5, 31});
                            Terminal.getInstance().sendBytes(new byte[]{-1, -6, 31, 0, (byte) columns, 0, (byte) rows, -1, -16});
                        }
                        break;
                }
                i += skip;
            }
            else {
                readBuf[out++] = readBuf[i];
            }
        }
        return out;
    }

    private String describeTelnetCommand(byte i) {
        switch ( i ) {
            case 1: return "ECHO";
            case 3: return "SUPRESS_GO_AHEAD";
            case 5: return "STATUS";
            case 6: return "TIMING_MARK";
            case 24: return "TERM_TYPE";
            case 31: return "WINDOW_SIZE";
            case 32: return "TERMINAL_SPEED";
            case 33: return "REMOTE_FLOW_CTRL";
            case 34: return "LINEMODE";
            case 36: return "ENV_VARIABLES";
            default: return Byte.toString(i);
        }
    }

    private Cell currentAttr;
    private int clampColumn(int col) {
        if (col < 0) col = 0;
        return col > columns - 1 ? columns - 1 : col;
    }

    private int clampRow(int row) {
        if (row < 0) row = 0;
        return row > rows - 1 ? rows - 1 : row;
    }

    public int getLineUpdatedCols(int row) {
        return rowUpdatedCols[row];
    }

    public void resetLineUpdatedCols(int row) {
        Logger.logInfo("UPDATECHECK", "reset updated cols row: " + row);
        if (row < 0 || row > this.rows - 1) return;
        rowUpdatedCols[row] = 0;
    }


    public String getConnectType() {
        if (connection.getConnection() == null) return "";
        else return connection.getConnection().protocolName();
    }


    public void setLastOutput(String lastOutput) {
        this.lastOutput = lastOutput;
    }

    public String getLastOutput() {
        return lastOutput;
    }

    public Handler getBackgroundHandler() {
        return backgroundHandler;
    }

    public Bitmap getBitmapB() {
        return bitmapB;
    }

    public void setLoginInfo(String loginId, String loginPassword) {
        this.loginId = loginId.toLowerCase();
        this.loginPassword = loginPassword;
    }

    private void writeCursorCell(boolean autoWrap) {
        if ( currentAttr != null && cursorCol < columns && cursorRow < rows) {
            if ( inWaterballMode && cursorRow == rows-1 ) {
                waterballAttrs[cursorCol] = currentAttr;
            }
            cellAttrs[cursorRow][cursorCol] = currentAttr;
        }
    }

    int inputLength = 0;

    public void handleInputText(String screenText) {
        inputText = Big5Encoder.convert(screenText);
        charsReceived = 0;
        Logger.logVerbose("terminal", "input size=" + inputText.length());
        int len = screenText.length();
        inputLength = len;
        boolean gotNumber = false;
        for (int i = 0; i < len; i++) {
            char c = screenText.charAt(i);
            cursorJustMoved = false;
            if (cursorRow == rows-1 ) {

                if ( cursorCol == 0 ) {
                    char c2 = (i + 1 < screenText.length()) ? screenText.charAt(i + 1) : ' ';
                    if (c == 0xA1 && c2 == (char) 0xb9) {
                        Logger.logVerbose("terminal", "[water] waterball hit");
                        inWaterballMode = true;
                    }
                }
                else if ( isWaterballVisible() && !inWaterballMode ) {
                    Logger.logVerbose("terminal","[water] waterball hit (overlay)");
                    inWaterballMode = true;
                }
            }

            switch (parseState) {
                case PS_DATA:
                    if (c == '\u001b') {
                        parseState = ParseState.PS_ESC;
                        // clear ansi buffer
                        ansiParamIndex = 0;
                        for (int j = 0; j < ansiParams.length; j++) {
                            ansiParams[j] = 0;
                        }
                        gotNumber = false;
                    }
                    else if ( c == '\r' ) {
                        moveCursor(cursorRow, 0);
                    }
                    else if ( c == '\n' ) {
                        newLine();
                    }
                    else if ( c == '\b' ){
                        Logger.logVerbose("terminal", "<BACKSPACE>");
                        moveCursor(cursorRow, cursorCol-1);
                    }
                    else {
                        putChar(c);
                    }
                    break;
                case PS_ESC:
                    switch (c) {
                        case '[':
                            parseState = ParseState.PS_CSI;
                            break;
                        case 'M':
                            Logger.logVerbose("terminal", "SCROLL DOWN");
                            parseState = ParseState.PS_DATA;
                            scrollDown();
                            break;
                        default: // other two-char escapes are not handled
                            parseState = ParseState.PS_DATA;
                            break;
                    }
                    break;
                case PS_CSI:
                    switch (c) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            ansiParams[ansiParamIndex] = ansiParams[ansiParamIndex] * 10 + c - '0';
                            gotNumber = true;
                            break;
                        case ';':
                            ansiParamIndex++;
                            if (ansiParamIndex >= ansiParams.length) {
                                ansiParamIndex = ansiParams.length - 1;
                            }
                            ansiParams[ansiParamIndex] = 0;
                            break;
                        case 'm':
                            if (gotNumber) {
                                ansiParamIndex++;
                            }
                            parseState = ParseState.PS_DATA;
                            currentAttr = applySgr(currentAttr, ansiParams, ansiParamIndex);
                            if ( ansiParamIndex == 0 ) {
                                if (inWaterballMode) {
                                    onWaterballCompleted();
                                }
                            }
                            break;
                        case 'H':
                            moveCursor(ansiParams[0]-1, ansiParams[1]-1);
                            parseState = ParseState.PS_DATA;
                            cursorJustMoved = true;
                            break;
                        case 'J':
                            // 0 clears from the cursor to the end of the screen, 1 from the start
                            // of the screen to the cursor: whole rows besides the cursor's row.
                            if ( ansiParams[0] == 0 ) {
                                clearArea(cursorRow, cursorCol, cursorRow, columns - 1);
                                if (cursorRow < rows - 1)
                                    clearArea(cursorRow + 1, 0, rows - 1, columns - 1);
                            }
                            else if ( ansiParams[0] == 1 ) {
                                if (cursorRow > 0)
                                    clearArea(0, 0, cursorRow - 1, columns - 1);
                                clearArea(cursorRow, 0, cursorRow, cursorCol);
                            }
                            else if ( ansiParams[0] == 2 ) {
                                clearArea(0,0,rows-1, columns - 1);
                                moveCursor( 0, 0);
                            }

                            parseState = ParseState.PS_DATA;
                            break;
                        case 'K':
                            if (ansiParams[0] == 0) {
                                clearLine(cursorCol, columns - 1);
                                lineDirty[cursorRow] = true;
                            }
                            else if (ansiParams[0] == 1) {
                                clearLine(0, cursorCol);
                            }
                            else if (ansiParams[0] == 2) {
                                clearLine( 0, columns - 1);
                            }
                            parseState = ParseState.PS_DATA;
                            break;
                        case 'h':
                        case 'l':
                            // ESC[?25l hides the cursor, ESC[?25h shows it
                            if (ansiParams[0] == 25) {
                                cursorHidden = (c == 'l');
                            }
                            parseState = ParseState.PS_DATA;
                            break;
                        default:
                            Logger.logDebug("terminal", "not processed ANSI control code: <ESC>[" + c);
                            // a final byte (0x40-0x7e) ends the control sequence
                            if (c >= 0x40 && c <= 0x7e) {
                                parseState = ParseState.PS_DATA;
                            }
                            break;
                    }
                    break;
            }
        }
        syncScreen();
    }

    public void clearLine(int start, int end) {
        if ( inWaterballMode && cursorRow == rows-1) {
            for (int iCol = start; iCol <= end; iCol++) {
                waterballChars[iCol] = ' ';
                waterballAttrs[iCol] = currentAttr;
            }
            onWaterballCompleted();
        }
        else {
            char[] chars = screenChars[cursorRow];
            for (int iCol = start; iCol <= end; iCol++) {
                chars[iCol] = ' ';
                if (cursorRow == rows - 1) {
                    waterballChars[iCol] = ' ';
                }
                cellAttrs[cursorRow][iCol] = currentAttr;
            }
            rowUpdatedCols[cursorRow] = end + 1;
        }
    }

    public String getLine(int row) {
        if ( row < 0 || row >= rows)
            return "";

        return Big5Encoder.convert(String.valueOf(screenChars[row]));
    }

    public String getLineDisplay(int row) {
        // last line of waterball view... return special buffer
        if ( row == rows-1 && isWaterballVisible()) {
            return Big5Encoder.convert(String.valueOf(waterballChars));
        }
        return getLine(row);
    }

    public void addListener(Listener listener) {
        synchronized (listenerLock) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (listenerLock) {
            listeners.remove(listener);
        }
    }

    public void sendCommand(String command) {
        handleSelect(selectedRow, command);
    }

    public void sendInput(String text) {
        if (text.equals(arrowRight) || text.equals("\r\n")) {
            enteringId = extractEnteringId();
        }
        inputSender.send(text);
    }

    public void disconnect() {
        closeConnection(true);
    }

    public void setScreenBitmap(Bitmap bm) {
        this.bitmapA = bm;
    }

    public void setInterruptFlag(boolean interrupted) {
        this.showImage = interrupted;
    }

    public void clearArea( int startRow, int startCol, int endRow, int endCol)
    {
        leaveWaterballMode();
        startRow = clampRow(startRow);
        startCol = clampColumn(startCol);
        endRow  =  clampRow(endRow);
        endCol  =  clampColumn(endCol);
        for (int iRow = startRow; iRow <= endRow; iRow++) {
            for (int iCol = startCol; iCol <= endCol; iCol++) {
                screenChars[iRow][iCol] = ' ';
                cellAttrs[iRow][iCol] = currentAttr;
            }
            rowUpdatedCols[iRow] = endCol + 1;
            if ( iRow == rows - 1) {
                for (int iCol = 0; iCol < waterballChars.length; iCol++) {
                    waterballChars[iCol] = ' ';
                }
                for (int iCol = startCol; iCol <= endCol; iCol++) {
                    waterballChars[iCol] = ' ';
                    waterballAttrs[iCol] = currentAttr;
                }
            }
        }
        Logger.logDebug("terminal", "[ANSI][DBG] attr all clear");
    }


    public void putChar(char c) {
        if ( c == '\u0007' )
            return;
        if (cursorRow == rows - 1) {
            waterballChars[cursorCol] = c;
        }
        if ( !inWaterballMode ) {
            screenChars[cursorRow][cursorCol] = c;
        }
        writeCursorCell(true);

        cursorCol += 1;
        cursorCol = clampColumn(cursorCol);
        rowUpdatedCols[cursorRow] = cursorCol;
        lineDirty[cursorRow] = false;
        charsReceived ++;
    }

    public String getLineString(int row) {
        if ( row < 0 || row >= rows)
            return "";

        return String.valueOf(screenChars[row]);
    }

    public void moveCursor(int row, int col) {
        cursorCol = clampColumn(col);
        cursorRow = clampRow(row);
        if ( cursorRow != rows - 1) {
            leaveWaterballMode();
        }
        rowUpdatedCols[cursorRow] = cursorCol + 1;
    }

    public int getDisplayWidthNoSpecial(int row, int len) {
        return countDisplayWidth(row, len, false);
    }

    public int getDisplayWidth(int row, int len) {
        return countDisplayWidth(row, len, true);
    }


    private int countDisplayWidth(int row, int len, boolean includeSpecial) {

        int width = 0;
        int state = 0; // 0: single byte or lead byte expected, 1: trail byte of a double-byte char
        char[] chars = screenChars[row];
        if ( !includeSpecial && row == rows - 1 && isWaterballVisible()) {
            chars = waterballChars;
        }
        for (int col = 0; col < len; col++) {
            if (state == 0) {
                if (chars[col] >= 0x81 && chars[col] <= 0xfe) {
                    state = 1;
                    width += 1;
                } else {
                    width += 1;
                }
            }
            else { // 1
                if ((chars[col] < 0x40 || chars[col] > 0x7e) && (chars[col] < 0xa1 || chars[col] > 0xfe)) {
                    width++;
                }
                state = 0;
            }
        }
        return width;
    }

    public void setInputLocked(boolean inputLocked) {
        this.inputLocked = inputLocked;
    }

    public static Cell applySgr(Cell ansiCurrentAttr, int[] sgr, int parameterLength) {
        Cell attr = new Cell();
        if (ansiCurrentAttr != null) {
            attr = ansiCurrentAttr.clone();
        }
        if ( parameterLength == 0) {
            attr.setBackground(0);
            attr.setForeground(7);
            attr.setBold(false);
            attr.setReverse(false);
            attr.setBlink(false);
            return attr;
        }
        for (int sgrIdx = 0; sgrIdx < parameterLength; sgrIdx++) {
            switch (sgr[sgrIdx]) {
                case 0:
                    attr.setBackground(0);
                    attr.setForeground(7);
                    attr.setBold(false);
                    attr.setReverse(false);
                    attr.setBlink(false);
                    break;
                case 1:
                    attr.setBold(true);
                    break;
                case 3:
                case 7:
                    attr.setReverse(true);
                    break;
                case 21:
                    attr.setBold(true);
                    break;
                case 22:
                    attr.setBold(false);
                    break;
                case 25:
                    attr.setBlink(false);
                    break;
                case 5:
                case 6:
                    attr.setBlink(true);
                    break;
                case 39:
                    attr.setForeground(-1);
                    break;
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                    attr.setForeground(sgr[sgrIdx] - 30);
                    break;
                case 38:
                    attr.setForeground(-1);
                    break;
                case 49:
                    attr.setBackground(-1);
                    break;
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                    attr.setBackground(sgr[sgrIdx] - 40);
                    break;
                case 48:
                    attr.setBackground(-1);
                    break;
                default: //ignore unrecognizable sgr
                    break;
            }
        }
        return attr;
    }

    public String getLineText(int row) {
        // last line of waterball view... return special buffer
        if ( row == rows-1 && isWaterballVisible()) {
            return String.valueOf(waterballChars);
        }
        else {
            return getLineString(row);
        }
    }

    public Cell getCellAttr(int row, int col) {
        if ( row == rows-1 && isWaterballVisible()) {
            return waterballAttrs[col];
        }
        else {
            return cellAttrs[row][col];
        }
    }


    public Cell getCellAttrRaw(int row, int col) {
        return cellAttrs[row][col];
    }

    public void sendText(String text) {
        PttActions.sendInput(""+text+"\r\n");
    }

    public void sendArticleNumber(int articleNumber) {
        this.articleIndex = articleNumber;
        this.articleNumber = articleNumber;
        this.articleBoardKey = "";
        this.boardName = "#MAIL#";
        this.currentArticle = null;
        PttActions.sendInput(String.valueOf(articleNumber) + "\r" + arrowRight);
    }

    public void handleSelect(int cursorRow, String command) {
        if ( selectMode == SelectMode.NONE ) {
            startSelecting(cursorRow);
        }
        else if ( selectMode == SelectMode.START_SELECTING ) {
            enteringId = String.valueOf(cursorRow);
            enteringIdInput = command;
            inputSender.send("\r\r");
            selectMode = SelectMode.SELECT_CONFORMED;
        }
    }

    public void updateNotifiedFlag() {
        State state = currentPttState;
        if (state instanceof MainMenuState || state instanceof BoardListState || state instanceof FavoriteState
                || state instanceof BoardArticlesListState || state instanceof MailListState
                || state instanceof CategoryListState || state instanceof TopBoardsState
                || state instanceof AllBoardsState) {
            if (getLine(0).contains("")) {
                if (!hasNotifiedFlag) {
                    hasNotifiedFlag = true;
                    EventBus.getDefault().post(new FlagHolder(true));
                }
            }
            else if (hasNotifiedFlag) {
                hasNotifiedFlag = false;
                EventBus.getDefault().post(new FlagHolder(false));
            }
        }
    }

    public void notifyPttEvent(final EventType eventType, final Object data) {
        synchronized (listenerLock) {
            Logger.logVerbose("terminal", "notifyPTTEvent:" + eventType);
            for (final Listener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                    listener.onEvent(eventType, data);
                    }});
            }
            for (Listener listener : listeners) {
                listener.onPostEvent(eventType, data);
            }
        }
    }


    public void sendBytes(byte[] data) {
        inputSender.send(data);
    }

    public void sendArticleRequest(String boardName, String articleKey) {
        this.articleBoardKey = articleKey;
        this.articleIndex = 0;
        this.boardName = boardName;
        this.currentArticle = null;
        PttActions.sendInput(articleKey+"\r");
    }


    public void startSearch(String boardName, SearchCriteria searchCriteria, int articleIndex) {
        this.boardName = boardName;
        this.articleIndex  = articleIndex;
        this.articleBoardKey = "";
        if ( searchCriteria != null ) {
            this.currentArticle = new ArticleIdentifier(boardName, searchCriteria, articleIndex);
        }
        else {
            this.currentArticle = null;
        }
        PttActions.performSearch();
    }

    public void setArticleIdentifier(ArticleIdentifier articleIdentifier) {
        this.currentArticle = articleIdentifier;
        this.boardName = articleIdentifier.getBoardName();
        if ( articleIdentifier.getArticleNumber() == -1) {
            PttActions.sendInput("\r");
        }
        else if ( articleIdentifier.getArticleNumber() != 0 ) {
            PttActions.sendInput("" + articleIdentifier.getArticleNumber() + "\r");
        }
        else {
            if ( !TextUtils.isEmpty(articleIdentifier.getAID()) ) {
                PttActions.sendInput("#"+articleIdentifier.getAID()+"\r");
            }
        }
    }

    public void closeConnection(boolean send) {
        try {
            connection.closeConnection(send);
            resetSession();
        } catch (Exception e) {com.crashlytics.android.Crashlytics.logException(e);}
    }


    public void setBitmapB(Bitmap bm) {
        this.bitmapB = bm;
    }


    public void changeWindowHeight(byte height) {
        Logger.logInfo("PMORE", "changeWindwoHeight="+height);
        this.connection.resize(this.columns, height);
        this.rows = height;
    }

    // IAC SB NAWS 0 width 0 height IAC SE
    public void loadPage(int width, int height) {
        byte[] bytes = new byte[] {-1, -6, 31, 0, (byte)width, 0, (byte)height, -1, -16 };
        getInstance().sendBytes(bytes);
    }

    public void cleanup() {}
}
