/*
 * Runs the login screen for a terminal-based server. It connects as soon as it is created, draws
 * the server's welcome screen as a bitmap taken from the shared Terminal grid, and collects the
 * username and password. Work goes through the shared CommandQueue as enqueue-then-process pairs,
 * and results come back through CommandListener callbacks. Those callbacks switch the form between
 * its editing and logging-in layouts through setLoggingIn. The fields loginTask,
 * deleteExistingLogin, isResumed and launchMainOnResume carry state between callbacks and
 * lifecycle methods, so a login that finishes while the screen is paused opens MainActivity only
 * on the next onResume.
 */
package com.velvelor.breezeptt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.ButterKnife;
import butterknife.BindView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.changelog.UpdateHistory;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.command.ConnectCheckCommand;
import com.velvelor.breezeptt.command.EnterArticleCommand;
import com.velvelor.breezeptt.command.LoginCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.ReplyWaitCommand;
import com.velvelor.breezeptt.command.FetchArticleContentCommand;
import com.velvelor.breezeptt.serverside.NotificationRouter;
import com.velvelor.breezeptt.serverside.RemoteConfigManager;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.state.AnnouncementState;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeActivity;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.util.PrivacyPolicy;
import com.velvelor.breezeptt.ansi.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The activity uses two preference classes: the imported settings AppPreferences (server type,
 * auto-login, connection strategy, delete-connection choice) and the fully qualified storage
 * AppPreferences (username, password, save-password flag and the hint-shown flag).
 */
public class LoginActivity extends AppCompatActivity {

    @BindView(R.id.editUsername) EditText editUserName;
    @BindView(R.id.editPassword) EditText editPassword;
    @BindView(R.id.passwordInputLayout) TextInputLayout passworldInputLayout;
    @BindView(R.id.usernameInputLayout) TextInputLayout usernameInputLayout;
    @BindView(R.id.btnLogin) Button btnLogin;

    @BindView(R.id.progressBar) ProgressBar progressBar;
    @BindView(R.id.constraintLayout) ConstraintLayout constraintLayout;
    @BindView(R.id.spinConnectionType) Spinner spinConnectionType;
    @BindView(R.id.annoucement) TextView txtAnnoucement;
    @BindView(R.id.txtLogining) TextView txtLogining;
    @BindView(R.id.checkSavePassword) CheckBox checkSaveLogin;
    @BindView(R.id.welcomeScreenText) TextView txtWelcomeScreen;
    @BindView(R.id.welcomeScreen) ImageView welcomeScreen;

    @BindView(R.id.txtSwitchPTT) TextView txtSwitchPTT;
    @BindView(R.id.txtPrivacyPolicy) TextView txtPrivacyPolicy;
    
    @BindView(R.id.btnCancel) Button btnCancel;
    @BindView(R.id.btnStopAnimation) Button btnStopAnimation;
    @BindView(R.id.imgNativeMode) ImageView imgNativeMode;
    

    // check if user has changed connection strateegy
    String connectionStrategy = "";

    /**
     * Holds whichever dialog is current: the terms placeholder or the terms viewer. Login
     * callbacks and onDestroy dismiss it and set it to null, so any code that reuses it must check
     * for null first.
     */
    AlertDialog loadingDialog;

    /**
     * Registered in onCreate and removed in onDestroy, so terminal events update this screen only
     * while the activity exists.
     */
    Terminal.Listener terminalListener = new Terminal.Listener()
    {
        @Override
        public void onEvent(EventType event, Object eventData)
        {
            if ( event == EventType.TERMINAL_TEXT_CHANGE )
            {
                // Rows 0 through 23 of the terminal grid are drawn into one bitmap, which replaces
                // the text placeholder; connect's completion callback draws the same way.
                Bitmap bitmap = AnsiTextUtils.renderGridBitmap( Terminal.getInstance(), 0, 23 );
                txtWelcomeScreen.setVisibility(View.GONE);
                welcomeScreen.setImageBitmap( bitmap );
                welcomeScreen.setScaleType(ImageView.ScaleType.FIT_CENTER);
                welcomeScreen.setBackgroundColor( 0xFF000000 );
            }
            else
            if ( event == EventType.ANNOUCEMENT_ANIMATING )
            {
                // While an announcement animates, the whole login form is hidden and only the skip
                // button is offered.
                hideLoginFields();
                btnStopAnimation.setVisibility(View.VISIBLE);
                btnStopAnimation.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // skip animation , forece to restore
                        State pttState = Terminal.getInstance().getPttState();
                        // The click does something only when the terminal's current state is an
                        // AnnouncementState; with any other state it does nothing.
                        if ( pttState instanceof AnnouncementState )
                            ((AnnouncementState)pttState).restoreAfterAnimation();
                    }
                });
            }
            else
            if ( event == EventType.ANNOUCEMENT_ANIMATING_END )
            {
                // Only the skip button is hidden here; the login fields come back on the next
                // setLoggingIn(false).
                btnStopAnimation.setVisibility(View.GONE);
            }
            else
            if ( event == EventType.CONNECTION_DISCONNECTED )
            {
                // On disconnect the stale bitmap is cleared and the text placeholder is shown
                // again.
                txtWelcomeScreen.setVisibility(View.VISIBLE);
                welcomeScreen.setImageBitmap(null);
            }
        }
    };

    /**
     * Queues a ConnectCheckCommand and processes it, then connect() adds a ReplyWaitCommand for
     * the new welcome screen. Used when the strategy changes and after the terms are declined.
     */
    private void restartConnection() {
        CommandQueue.getInstance().enqueue(new ConnectCheckCommand());
        CommandQueue.getInstance().process();
        connect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logVerbose( "CON", "LoginActivity onCreate" );

        AnsiTextUtils.applyOrientation(this);
        // Set to true here and in onResume, and back to false in onDestroy.
        PTTApplication.getInstance().setLoggedIn(true);

        // The theme must be set before setContentView so the layout is inflated with it.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_login);

        // Finish when the launch extras were routed elsewhere
        if ( getIntent() != null && NotificationRouter.routeBundle(this, getIntent().getExtras()) )
        {
            // Returning right after finish() skips view binding, listener registration and the
            // automatic connection.
            finish();
            return;
        }

        // ButterKnife fills the @BindView fields here, so no view field can be used before this
        // line.
        ButterKnife.bind(this);
        State.clearCache();

        updateSwitchPttText();

        setTitle(R.string.app_name);

        // Restores the save-password checkbox from the storage preferences; onCompleted writes it
        // back only after a successful login.
        checkSaveLogin.setChecked(com.velvelor.breezeptt.storage.AppPreferences.getInstance().shouldSavePassword());

        txtSwitchPTT.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles the server type: "ptt" switches to "ptt2", and any other stored value
                // switches to "ptt".
                if ( com.velvelor.breezeptt.settings.AppPreferences.getInstance().getPttType().equals( "ptt" ))
                    switchConnectionMode( "ptt2" );
                else
                    switchConnectionMode( "ptt" );
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check runs on every button press, so a connection lost after the
                // screen opened gives a dialog instead of a login attempt.
                if ( AnsiTextUtils.isNetworkAvailable(LoginActivity.this) )
                    doLogin();
                else
                    new AlertDialog.Builder(LoginActivity.this)
                        .setMessage("目前沒有網路連線,無法登入")
                        .setPositiveButton("OK",null)
                        .show();
            }
        });

        editUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The button is enabled only while both fields hold text, so each watcher also
                // reads the other field. The setText calls further down fire these watchers, which
                // sets the initial button state from the restored credentials.
                if(!TextUtils.isEmpty(editable.toString()) && !TextUtils.isEmpty(editPassword.getText().toString())){
                    btnLogin.setEnabled(true);
                }else{
                    btnLogin.setEnabled(false);
                }
            }
        });

        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(!TextUtils.isEmpty(editable.toString()) && !TextUtils.isEmpty(editUserName.getText().toString())){
                    btnLogin.setEnabled(true);
                }else{
                    btnLogin.setEnabled(false);
                }
            }
        });

        editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the IME send action is consumed. Any other action returns false so the
                // default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    doLogin();
                    return true;
                }
                return false;
            }
        });

        // The password is filled only when save-password is on; otherwise the field stays empty
        // and auto-login below cannot fire.
        editUserName.setText(com.velvelor.breezeptt.storage.AppPreferences.getInstance().getUsername());
        if (com.velvelor.breezeptt.storage.AppPreferences.getInstance().shouldSavePassword()) {
            editPassword.setText(com.velvelor.breezeptt.storage.AppPreferences.getInstance().getPassword());
        }

        // A stored username of "new", in any letter case, clears both fields and the stored
        // credentials; doLogin also refuses this name.
        if ( "new".equalsIgnoreCase(com.velvelor.breezeptt.storage.AppPreferences.getInstance().getUsername()) )
        {
            //自動去除 new
            editUserName.setText("");
            editPassword.setText("");

            com.velvelor.breezeptt.storage.AppPreferences.getInstance().saveCredentials("", "");
        }

        txtPrivacyPolicy.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PrivacyPolicy.open();
            }
        });

        // Aborts every queued command left from an earlier screen before this screen starts its
        // own, then shows the editing layout.
        CommandQueue.getInstance().abortGroup( PttCommand.CommandGroup.ALL );
        setLoggingIn( false);

        Terminal.getInstance().addListener( terminalListener );

        if ( AnsiTextUtils.isNetworkAvailable(this) )
        {
            // connect() queues its ReplyWaitCommand before any auto-login LoginCommand, so the
            // welcome screen is awaited first. Auto-login needs all four: auto-login on, no true
            // "manualLogin" extra, both fields filled, and save-password on.
            connect();

            // 自動 Login
            boolean manualLogin = getIntent().getBooleanExtra("manualLogin", false);
            if (AppPreferences.getInstance().isAutoLogin() && manualLogin == false &&
                    !TextUtils.isEmpty( editUserName.getText() ) &&
                    !TextUtils.isEmpty( editPassword.getText() ) &&
                    com.velvelor.breezeptt.storage.AppPreferences.getInstance().shouldSavePassword()) {
                doLogin();
            }
        } else
        {
            // With no network, no connection is attempted and the keyboard is hidden so the
            // message can be seen.
            txtWelcomeScreen.setText("沒有網路連線");
            View view = getCurrentFocus();
            if (view != null)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
            }
        }

        // Reads the "Annoucement" node once. The message is shown only when it is non-empty and
        // the current time in milliseconds is in [startTime, endTime): with start 1000 and end
        // 2000, time 1500 shows it but time 2000 does not.
        if ( RemoteConfigManager.getInstance().isAnnouncementEnabled() )
        {
            FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();

            mDatabase.getReference().child("Annoucement").addListenerForSingleValueEvent(new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    HashMap hashMap = (HashMap)dataSnapshot.getValue();
                    if ( hashMap == null )
                        return;
                    String message = (String)hashMap.get("message");
                    long startTime = (long)hashMap.get("startTime");
                    long endTime = (long)hashMap.get("endTime");

                    Date startDate = new Date(startTime);
                    Date endDate = new Date(endTime);
                    Date currentDate = new Date();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
                    Logger.logVerbose( "ANN", "message=" + message + " startDate=" + formatter.format(startDate) + " endDate=" + formatter.format(endDate) );
                    Logger.logVerbose( "ANN", "current=" + formatter.format(currentDate) );
                    if ( !TextUtils.isEmpty(message) && (currentDate.getTime() >= startDate.getTime() &&
                            currentDate.getTime() < endDate.getTime()))
                    {
                        txtAnnoucement.setVisibility( View.VISIBLE );
                        txtAnnoucement.setText(message);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError)
                {
                }
            });
        }
        
        // Spinner labels come from the short label array and the stored values from a second
        // array, matched by position. Both arrays must list the same strategies in the same order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.list_preference_connection_strateges_short, R.layout.connect_item );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
        spinConnectionType.setAdapter(adapter);

        // connectionStrategy keeps the value last applied, so the spinner listener can tell a real
        // change from a callback for the value already in use.
        connectionStrategy = AppPreferences.getInstance().getConnectionStrategy();
        boolean connectionStrategyFound = false;
        final String strategyValues[] = getResources().getStringArray(R.array.list_preference_connection_strategy_values);
        for ( int i = 0 ; i < strategyValues.length ; i++ )
        {
            if ( strategyValues[i].equals( connectionStrategy ))
            {
                connectionStrategyFound = true;
                spinConnectionType.setSelection( i );
                break;
            }
        }
        // An unknown stored strategy is replaced by the first value and saved, so the spinner and
        // preferences agree again.
        if ( connectionStrategyFound == false )
        {
            // fallback
            connectionStrategy = strategyValues[0];
            spinConnectionType.setSelection(0);
            AppPreferences.getInstance().setConnectionStrategy(connectionStrategy);
        }

        spinConnectionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                // Every selection is saved, but the connection restarts only when the value
                // differs from connectionStrategy, so reselecting the current item does not
                // reconnect.
                AppPreferences.getInstance().setConnectionStrategy( strategyValues[position] );

                if ( connectionStrategy.equals(strategyValues[position]) == false )
                {
                    connectionStrategy = strategyValues[position] ;
                    restartConnection();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnCancel.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelLogin();
            }
        });

        // The native-mode entry starts hidden; its click handler opens TerminalModeActivity only
        // if something makes it visible.
        imgNativeMode.setVisibility( View.GONE );
        imgNativeMode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(LoginActivity.this, TerminalModeActivity.class);
                startActivity(intent);
            }
        });

        AnsiTextUtils.showCompatWarning(this);
    }

    /**
     * Aborts everything queued, restores the editing layout, shows a cancelled message, and queues
     * a ConnectCheckCommand so the connection is checked again.
     */
    private void cancelLogin()
    {
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.ALL);
        setLoggingIn(false);
        txtWelcomeScreen.setVisibility(View.VISIBLE);
        txtWelcomeScreen.setText("連線已取消");

        CommandQueue.getInstance().enqueue(new ConnectCheckCommand() );
        CommandQueue.getInstance().process();
    }

    /**
     * Clears the old bitmap, shows "<TYPE> connecting" using the upper-cased server type, then
     * waits for the server's reply. Only CONNECT_FAILED is handled on error; any other error
     * leaves the connecting text in place.
     */
    private void connect()
    {
        welcomeScreen.setImageBitmap(null);
        txtWelcomeScreen.setVisibility(View.VISIBLE);
        txtWelcomeScreen.setText(com.velvelor.breezeptt.settings.AppPreferences.getInstance().getPttType().toUpperCase() + " 連線中...");

        ReplyWaitCommand replyWaitCommand = new ReplyWaitCommand();

        replyWaitCommand.setListener(new PttCommand.CommandListener()
        {
            @Override
            public void onPartial(Object result)
            {

            }

            @Override
            public void onError(PttCommand.ErrorCode errorCode, String errorMessage)
            {
                if ( errorCode == PttCommand.ErrorCode.CONNECT_FAILED )
                {
                    // The toast appears only while the screen is in the foreground, but the
                    // failure text is always set so it is still there when the user comes back.
                    if ( isResumed )
                        ToastUtil.show( LoginActivity.this, "連線失敗", Toast.LENGTH_SHORT);
                    txtWelcomeScreen.setText("連線失敗");
                    txtWelcomeScreen.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCompleted(Object result)
            {
                // The first-welcome analytics event is logged only when isConnectionIdle() is
                // true.
                if (isConnectionIdle() ) {
                    FirebaseEvents.logFirstWelcomeShow();
                }

                Bitmap bitmap = AnsiTextUtils.renderGridBitmap( Terminal.getInstance(), 0, 23 );
                txtWelcomeScreen.setVisibility(View.GONE);
                welcomeScreen.setImageBitmap( bitmap );
                welcomeScreen.setScaleType(ImageView.ScaleType.FIT_CENTER);
                welcomeScreen.setBackgroundColor( 0xFF000000 );
            }
        });

        CommandQueue.getInstance().enqueue( replyWaitCommand );
        CommandQueue.getInstance().process();
    }

    /**
     * True only when UpdateHistory reports current version 0; used to gate the "first" analytics
     * events.
     */
    private boolean isConnectionIdle() {
        return UpdateHistory.getInstance().getCurrentVersion() == 0;
    }

    /**
     * Called when login reports USER_LICENSE_CHANGED. A full-screen placeholder that cannot be
     * cancelled is shown first. The article at identifier (null, 0) is then entered and fetched
     * whole, and the placeholder is replaced by a scrolling terms dialog.
     */
    private void showUserAgreement() {

        if ( loadingDialog != null )
        {
            loadingDialog.dismiss();
        }
        loadingDialog = new AlertDialog.Builder( this )
                .setTitle("使用者條款已更新")
                .setMessage("讀取中... \n\n\n\n" )
                .setCancelable(false)
                .create();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The default attributes are copied before show(), but the full-screen size is applied
        // only after show(), once the dialog window is displayed.
        params.copyFrom(loadingDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        loadingDialog.show();
        loadingDialog.getWindow().setAttributes(params);

        final ArticleIdentifier articleIdentifier = new ArticleIdentifier( null, 0 );
        final EnterArticleCommand enterArticleCommand =
                new EnterArticleCommand( articleIdentifier );
        final FetchArticleContentCommand fetchArticleContentCommand =
                new FetchArticleContentCommand( articleIdentifier,
                        FetchArticleContentCommand.FetchMode.FETCH_ALL );

        PttCommand.clearLastActioned();

        // Entering the article is queued before fetching it, so the fetch reads the page that was
        // opened.
        CommandQueue.getInstance().enqueue( enterArticleCommand );
        CommandQueue.getInstance().enqueue( fetchArticleContentCommand );

        // The listener is attached before process() is called at the end of this method.
        fetchArticleContentCommand.setListener( new PttCommand.CommandListener()
        {
            // Each listener instance has its own builder, so every run of this method starts the
            // terms text from empty.
            SpannableStringBuilder builder = new SpannableStringBuilder("");

            private void appendUpdate( ArticleViewState.ContentUpdate contentUpdate )
            {
                builder.append( contentUpdate.content );
            }

            @Override
            public void onPartial(Object result)
            {
                appendUpdate((ArticleViewState.ContentUpdate)result);
            }

            @Override
            public void onCompleted(Object result)
            {
                // The final update is appended too, so no part of the text is lost, and then two
                // line breaks are added.
                appendUpdate((ArticleViewState.ContentUpdate)result);
                builder.append("\n\n");

                ScrollView scrollView = new ScrollView(LoginActivity.this);
                final TextView textView = new TextView( LoginActivity.this );
                scrollView.addView( textView );

                textView.setText(builder);

                // The font scale is applied once, from the width after the first layout; for
                // example left 0 and right 1080 give 1080. The listener removes itself so later
                // layouts do not rescale.
                scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
                {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                    {
                        v.removeOnLayoutChangeListener(this);
                        AnsiTextUtils.applyFontScale(textView, right - left );
                    }
                });

                // The placeholder is dismissed before loadingDialog is pointed at the new terms
                // dialog; without this the placeholder would stay on screen with no reference left
                // to close it.
                loadingDialog.dismiss();

                loadingDialog = new AlertDialog.Builder( LoginActivity.this )
                        .setTitle("使用者條款已更新")
                        .setView(scrollView)
                        .setPositiveButton("接受",(dialog, which) -> performLogin())
                        .setNegativeButton("不接受",(dialog, which) -> {
                            // Declining explains that the terms are required, then restarts the
                            // connection instead of logging in. Accepting calls performLogin again
                            // with the login info already stored in Terminal.
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setMessage("抱歉, 您須要接受使用者條款才能繼續使用我們的服務唷!")
                                    .setPositiveButton("OK", null)
                                    .create()
                                    .show();
                            restartConnection();
                        })
                        .setCancelable(false)
                        .create();

                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom( loadingDialog.getWindow().getAttributes() );
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                loadingDialog.show();
                loadingDialog.getWindow().setAttributes(params);
            }
        } );

        CommandQueue.getInstance().process();
    }

    
    /**
     * Updates the status text only if it is visible and non-empty, and hides the keyboard.
     */
    private void doLogin()
    {
        if ( txtWelcomeScreen.getVisibility()==View.VISIBLE & !TextUtils.isEmpty(txtWelcomeScreen.getText() ))
        {
            txtWelcomeScreen.setText(com.velvelor.breezeptt.settings.AppPreferences.getInstance().getPttType().toUpperCase() + " 連線中...");
        }

        View view = getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
            imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
        }
        String username = editUserName.getText().toString();
        String password = editPassword.getText().toString();

        // The names "new" and "guest" are refused in any letter case before setLoginInfo, so
        // nothing is stored in Terminal for them.
        if ( username.equalsIgnoreCase("new"))
        {
            ToastUtil.show(this, "很抱歉，目前不支援註冊PTT帳號功能", Toast.LENGTH_LONG);
            return;
        } else
        if ( username.equalsIgnoreCase("guest"))
        {
            ToastUtil.show(this, "很抱歉，Guest帳號已滿載，無法使用", Toast.LENGTH_LONG);
            return;
        }
        // Credentials are handed to Terminal before the command runs; onCompleted later saves or
        // clears them.
        Terminal.getInstance().setLoginInfo(username, password);

        setLoggingIn(true);
        performLogin();
    }

    /**
     * Set when the user agrees to retry after a too-many-logins error. The next ASK_DELETE prompt
     * is then answered yes without a dialog, and the flag is cleared when used or when login
     * completes.
     */
    boolean deleteExistingLogin = false;
    // Set when login completes while paused; onResume then opens MainActivity
    boolean launchMainOnResume = false;
    /**
     * The most recent LoginCommand; confirmDeleteExistingLogin sends its answer to this instance.
     */
    LoginCommand loginTask;
    
    /**
     * Builds a new LoginCommand whose callbacks handle prompts, errors and the result, then queues
     * and processes it.
     */
    private void performLogin()
    {
        loginTask = new LoginCommand();
        loginTask.setListener( new PttCommand.CommandListener()
        {
            @Override
            public void onAborted(String reason)
            {
                // An aborted login, for example after cancelLogin, only returns the form to its
                // editing layout.
                setLoggingIn(false);
            }

            @Override
            public void onPartial(Object result)
            {
                LoginCommand.LoginStatusInfo statusInfo = (LoginCommand.LoginStatusInfo)result;

                // The server asks whether to remove existing sessions. The answer comes from the
                // retry flag, the saved choice, or a dialog; after answering, the command
                // continues.
                if ( statusInfo.status == LoginCommand.LoginStatus.LOGIN_STATUS_ASK_DELETE_EXISTING_LOGIN )
                {
                    // hide loading dialog
                    if ( loadingDialog != null )
                    {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    if ( deleteExistingLogin )
                    {
                        loginTask.continueNavigation(true);
                        deleteExistingLogin = false;
                    }
                    else
                        confirmDeleteExistingLogin();
                } else
                if ( statusInfo.status == LoginCommand.LoginStatus.LOGIN_STATUS_SYSTEM_BUSY )
                {
                    // hide loading dialog
                    if ( loadingDialog != null )
                    {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    // A busy server ends the attempt and leaves the form ready for another try.
                    setLoggingIn(false);
                    FirebaseEvents.logSystemBusy();
                    ToastUtil.show(LoginActivity.this, "PTT伺服器過載，請稍後再試", Toast.LENGTH_LONG );
                } else
                if ( statusInfo.status == LoginCommand.LoginStatus.LOGIN_STATUS_SYSTEM_MESSAGE )
                {
                    // hide loading dialog
                    if ( loadingDialog != null )
                    {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    setLoggingIn(false);
                    // The server's message is shown both as a dialog and as a toast.
                    new AlertDialog.Builder(LoginActivity.this)
                            .setMessage("PTT伺服器:" + statusInfo.message )
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    ToastUtil.show(LoginActivity.this, "PTT伺服器:" + statusInfo.message, Toast.LENGTH_LONG );
                }
            }

            // Every error closes any dialog, restores the form and logs a failure before the
            // specific cases below.
            @Override
            public void onError(PttCommand.ErrorCode errorCode, String errorMessage)
            {
                // hide loading dialog
                if ( loadingDialog != null )
                {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                setLoggingIn(false);

                FirebaseEvents.logLoginFailed();

                if ( errorCode == PttCommand.ErrorCode.CONNECTION_REJECTED_TOOMANY_LOGIN )
                {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setMessage("此帳號已登入太多連線，無法再登入，是否要重新登入並刪除重複登入連線?")
                            .setPositiveButton("YES", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Retries the whole login with the flag set, so the next
                                    // delete-existing prompt is answered yes automatically.
                                    deleteExistingLogin = true;
                                    doLogin();
                                }
                            })
                            .setNegativeButton("NO", null )
                            .show();
                } else
                if ( errorCode == PttCommand.ErrorCode.CONNECT_FAILED )
                {
                    if ( isResumed )
                        ToastUtil.show( LoginActivity.this, "連線失敗", Toast.LENGTH_SHORT);
                    txtWelcomeScreen.setText("連線失敗");
                    txtWelcomeScreen.setVisibility(View.VISIBLE);
                } else
                if ( errorCode == PttCommand.ErrorCode.USER_LICENSE_CHANGED )
                {
                    // Terms changed: the form is already reset, and showUserAgreement decides
                    // whether login runs again.
                    showUserAgreement();
                }
            }

            @Override
            public void onCompleted(Object result)
            {
                // The command reports a Boolean; true means the login succeeded.
                boolean loginResult = (boolean)result;
                deleteExistingLogin = false;
                if ( loginResult )
                {
                    // The save-password choice is stored only after a successful login, and only
                    // then are the credentials saved and cleared from Terminal.
                    com.velvelor.breezeptt.storage.AppPreferences.getInstance().setShouldSavePassword(checkSaveLogin.isChecked());
                    Terminal.getInstance().saveLoginInfo();
                    Terminal.getInstance().clearLoginInfo();

                    if (isConnectionIdle() ) {
                        FirebaseEvents.logFirstLogin();
                    }
                    FirebaseEvents.logLoginSucceeded();

                    // MainActivity is started only while this screen is resumed; otherwise
                    // onResume starts it.
                    if ( isResumed )
                    {
                        Intent intent = new Intent();
                        intent.setClass( LoginActivity.this, MainActivity.class );
                        startActivity( intent );
                        finish();
                    }
                    else
                        launchMainOnResume = true;
                } else
                {
                    // On failure the credentials held by Terminal are cleared and a stored login
                    // is reset to empty.
                    Terminal.getInstance().clearLoginInfo();
                    LoginPreferences.getInstance().saveLogin(false, "", "");
                    // hide loading dialog
                    if ( loadingDialog != null )
                    {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    setLoggingIn(false);
                    FirebaseEvents.logLoginFailed();
                    ToastUtil.show( LoginActivity.this, "登入失敗, 請重試", Toast.LENGTH_LONG );
                }
            }
        });
        CommandQueue.getInstance().enqueue(loginTask);
        CommandQueue.getInstance().process();
    }

    /**
     * Answers the delete-existing-sessions prompt. A saved "yes" or "no" answers it at once
     * without any UI; only "ask" shows the dialog. Any other value returns without answering.
     */
    private void confirmDeleteExistingLogin()
    {
        String option = AppPreferences.getInstance().getConfirmDeleteConnection();
        if ( !option.equals("ask") )
        {
            if ( loginTask != null )
            {
                if ( option.equals("yes") )
                    loginTask.continueNavigation(true);
                else
                if ( option.equals("no") )
                    loginTask.continueNavigation(false);
            }
            return;
        }

        // No dialog is shown on an activity that is finishing.
        if (isFinishing())
            return;

        View view = getLayoutInflater().inflate(R.layout.confirm_delete_connection_dialog, null, false);
        TextView message = (TextView)view.findViewById(R.id.txtMessage);
        final CheckBox dontAskCheck = (CheckBox)view.findViewById(R.id.checkSaveOption);
        
        message.setText(R.string.confirm_delete_existing_login);
        message.setTextColor( getResources().getColor(R.color.common_white) );

        dontAskCheck.setText("不要再問我");

        // The dialog cannot be cancelled, so the user must choose YES or NO and the command always
        // gets an answer.
        new AlertDialog.Builder(this)
                .setView( view )
                .setPositiveButton("YES", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if ( loginTask != null )
                            loginTask.continueNavigation(true);
                        // With "don't ask again" ticked the choice is saved for later logins. The
                        // hint toast is shown once, through the application context, so it
                        // survives this activity finishing.
                        if ( dontAskCheck.isChecked() )
                        {
                            AppPreferences.getInstance().setConfirmDeleteConnection("yes");

                            if ( !com.velvelor.breezeptt.storage.AppPreferences.getInstance().isDeleteConnectionHintShown() )
                            {
                                ToastUtil.show(PTTApplication.getInstance(), "已記住你的選擇，在設定裡可以更改選項", Toast.LENGTH_LONG );
                                com.velvelor.breezeptt.storage.AppPreferences.getInstance().markDeleteConnectionHintShown();
                            }
                        }
                    }
                })
                .setCancelable(false)
                .setNegativeButton("NO", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if ( loginTask != null )
                            loginTask.continueNavigation(false);
                        if ( dontAskCheck.isChecked() )
                        {
                            AppPreferences.getInstance().setConfirmDeleteConnection("no");
                            if ( !com.velvelor.breezeptt.storage.AppPreferences.getInstance().isDeleteConnectionHintShown() )
                            {
                                ToastUtil.show(PTTApplication.getInstance(), "已記住你的選擇，在設定裡可以更改選項", Toast.LENGTH_LONG );
                                com.velvelor.breezeptt.storage.AppPreferences.getInstance().markDeleteConnectionHintShown();
                            }
                        }
                    }
                })
                .show();
    }

    public static String lastLoginMessage;

    /**
     * Hides the same fields as the logging-in layout, and also the progress bar and cancel button,
     * so only the terminal image and the skip button stay visible during an animation.
     */
    public void hideLoginFields()
    {
        progressBar.setVisibility(View.GONE);
        txtLogining.setVisibility(View.GONE);
        editUserName.setVisibility(View.GONE);
        editPassword.setVisibility(View.GONE);
        usernameInputLayout.setVisibility(View.GONE);
        passworldInputLayout.setVisibility(View.GONE);
        btnLogin.setVisibility(View.GONE);
        checkSaveLogin.setVisibility(View.GONE);
        spinConnectionType.setVisibility(View.GONE);
        txtSwitchPTT.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
    }

    /**
     * Switches between two layouts: true shows the progress text and cancel button and hides the
     * inputs, false does the opposite. Every path that ends a login attempt calls it with false.
     */
    public void setLoggingIn( boolean enabled )
    {
        if ( enabled )
        {
            progressBar.setVisibility(View.VISIBLE);
            txtLogining.setVisibility(View.VISIBLE);
            editUserName.setVisibility(View.GONE);
            editPassword.setVisibility(View.GONE);
            usernameInputLayout.setVisibility(View.GONE);
            passworldInputLayout.setVisibility(View.GONE);
            btnLogin.setVisibility(View.GONE);
            checkSaveLogin.setVisibility(View.GONE);
            spinConnectionType.setVisibility(View.GONE);
            txtSwitchPTT.setVisibility(View.GONE);
            btnCancel.setVisibility(View.VISIBLE);
            txtPrivacyPolicy.setVisibility(View.GONE);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            txtLogining.setVisibility(View.GONE);
            editUserName.setVisibility(View.VISIBLE);
            editPassword.setVisibility(View.VISIBLE);
            usernameInputLayout.setVisibility(View.VISIBLE);
            passworldInputLayout.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.VISIBLE);
            checkSaveLogin.setVisibility(View.VISIBLE);
            txtSwitchPTT.setVisibility(View.VISIBLE);
            spinConnectionType.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.GONE);
            txtPrivacyPolicy.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Layout is requested again because configuration changes are handled here instead of
        // recreating the activity.
        constraintLayout.requestLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PTTApplication.getInstance().setLoggedIn(false);
        if ( loadingDialog != null )
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        // The listener is removed so terminal events no longer reach the views of a destroyed
        // activity.
        Terminal.getInstance().removeListener( terminalListener );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed here without any other action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only between onResume and onPause; it decides whether toasts are shown and whether
     * MainActivity opens at once or later.
     */
    boolean isResumed = false;

    @Override
    public void onResume() {
        super.onResume();
        PTTApplication.getInstance().setLoggedIn(true);
        isResumed = true;

        // Finishes a login that completed while the screen was paused; the flag is cleared first
        // so MainActivity is started once.
        if ( launchMainOnResume )
        {
            launchMainOnResume = false;
            Intent intent = new Intent();
            intent.setClass( LoginActivity.this, MainActivity.class );
            startActivity( intent );
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving this screen with back also disconnects the terminal.
        Terminal.getInstance().disconnect();
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    private void updateSwitchPttText() {
        if ( com.velvelor.breezeptt.settings.AppPreferences.getInstance().getPttType().equals( "ptt" ))
            txtSwitchPTT.setText("切換至PTT2");
        else
            txtSwitchPTT.setText("切換至PTT");
    }

    /**
     * Saves the new server type and updates the switch label, aborts queued work and clears the
     * old screen. The stored credentials are reloaded; when save-password is off, the password
     * field keeps its current text. It then resets the form and reconnects as restartConnection
     * does.
     */
    private void switchConnectionMode(String pttType) {
        com.velvelor.breezeptt.settings.AppPreferences.getInstance().setPttType(pttType);

        updateSwitchPttText();

        CommandQueue.getInstance().abortGroup( PttCommand.CommandGroup.ALL );
        welcomeScreen.setImageBitmap(null);

        editUserName.setText(com.velvelor.breezeptt.storage.AppPreferences.getInstance().getUsername());
        if (com.velvelor.breezeptt.storage.AppPreferences.getInstance().shouldSavePassword()) {
            editPassword.setText(com.velvelor.breezeptt.storage.AppPreferences.getInstance().getPassword());
        }
        setLoggingIn( false);
        txtWelcomeScreen.setVisibility(View.VISIBLE);
        CommandQueue.getInstance().enqueue(new ConnectCheckCommand() );
        CommandQueue.getInstance().process();
        connect();
    }
}
