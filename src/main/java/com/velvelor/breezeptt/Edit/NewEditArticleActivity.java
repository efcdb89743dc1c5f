/*
 * Runs the composer for new board posts, edits of an existing post, board or author-only replies,
 * and new or replied mail, with an ArticleMode chosen from the launching intent's action. onCreate
 * reads the extras, resolves the mode and article identifier, and offers any stored draft;
 * populateFields then fills the form and attaches the listeners. Network work is queued as
 * PttCommands in CommandQueue, mostly in the EDIT group. Their CommandListener callbacks enable
 * editing, fill text, show dialogs or finish the screen. Color spans in the content field are kept
 * consistent by the text watcher, the color picker and a set of span helpers, and are flattened to
 * a string so drafts can be stored in Realm under a key built from host type, user and target. The
 * flags contentChanged, titleChanged, fetchDone, exiting and finishedPosting are shared by these
 * paths and decide when a draft is saved, deleted or skipped in onStop.
 */
package com.velvelor.breezeptt.Edit;

import butterknife.ButterKnife;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;


import com.google.android.material.snackbar.Snackbar;
import com.velvelor.breezeptt.ArticleInfo;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.base.PttBaseActivity;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.ColorUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.ansi.ToastUtil;
import com.velvelor.breezeptt.UI.TwoToneTextSpan;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.boards.BoardCoverCache;
import com.velvelor.breezeptt.command.ArticleEditAction;
import com.velvelor.breezeptt.command.ArticleInfoCommand;
import com.velvelor.breezeptt.command.BoardEnterAction;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.EditArticleCommand;
import com.velvelor.breezeptt.command.EditPermissionAction;
import com.velvelor.breezeptt.command.EnterArticleCommand;
import com.velvelor.breezeptt.command.EnterBoardCommand;
import com.velvelor.breezeptt.command.FetchArticleContentCommand;
import com.velvelor.breezeptt.command.FetchArticleContentCommand.FetchMode;
import com.velvelor.breezeptt.command.ForwardMailCommand;
import com.velvelor.breezeptt.command.GetArticlesListCommand;
import com.velvelor.breezeptt.command.MailReplyCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.ReplyArticleCommand;
import com.velvelor.breezeptt.command.ReplyEditCommand;
import com.velvelor.breezeptt.command.SendArticleCommand;
import com.velvelor.breezeptt.event.ArticleRef;
import com.velvelor.breezeptt.imgur.FilePathResolver;
import com.velvelor.breezeptt.imgur.ImgurResponse;
import com.velvelor.breezeptt.imgur.ImgurUpload;
import com.velvelor.breezeptt.imgur.ImgurUploader;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.model.Draft;
import com.velvelor.breezeptt.model.SearchCriteria;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.state.ArticleEditState;
import com.velvelor.breezeptt.storage.ArticleStore;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.PttActions.ReplyType;
import com.velvelor.breezeptt.terminal.Terminal;

import io.realm.RealmQuery;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The view fields are read only after setContentView and ButterKnife.bind in onCreate; nothing in
 * this class assigns them directly.
 */
public class NewEditArticleActivity extends PttBaseActivity {
    TextView txtEditArticle;
    ImageView imgSend;
    EditText editTitle;
    EditText editContent;
    ImageView imgTextColor;
    ImageView imgInsertImage;
    LinearLayout categoryBar;
    ImageView imgPostNote;
    TextView errorMsg;

    AutoCompleteTextView edtInputReceiver;
    CheckBox checkSendToAuthor;
    LinearLayout sectionReceiver;
    String board;
    /**
     * Key of the draft to open: taken from the FromDraftID extra, or built by buildDraftKey when
     * that extra is absent and the activity is not being recreated.
     */
    String draftId = null;
    /**
     * draft is the draft applied to the form; savedDraft is a matching stored draft found at start
     * that the user has not yet accepted, and it is copied into draft only when they choose to use
     * it.
     */
    Draft draft = null;
    Draft savedDraft = null;
    SearchCriteria searchCriteria;
    String author = null;
    /**
     * articleId, articleAid and mailId are alternatives for building identifier in onCreate: a
     * non-empty AID wins, then a non-zero mail ID, then the board with searchCriteria and this
     * number.
     */
    int articleId = 0;
    ArticleIdentifier identifier;
    ReplyType replyOption;
    /**
     * Category slots are 1-based button positions in categoryBar, with -1 meaning none;
     * pendingCategory holds the previous slot while a switch is in flight so an error can restore
     * it.
     */
    int pendingCategory = -1;
    int selectedCategory = -1;
    String[] categories;
    String articleAid;
    int mailId;
    String mailReceiverId;
    /**
     * Selection range in editContent saved when the color button is clicked; the picker listener
     * colors this range, not whatever is selected when the color comes back.
     */
    int selectionStart = -1;
    int selectionEnd = -1;
    /**
     * Latches true once a non-default color is picked and is not cleared in this class, so later
     * picks, even back to the defaults, still write spans.
     */
    boolean colorChanged = false;
    /**
     * While true, the content watcher's afterTextChanged does nothing, so text set from fetched
     * article content neither marks the content changed nor rewrites span flags.
     */
    boolean suppressEvents = false;
    /**
     * Set once the quote choice or a fetch has finished; kept in the saved instance state so a
     * recreated activity neither asks nor fetches again.
     */
    boolean fetchDone = false;
    String warningMsg = null;
    /**
     * Filled by queryPostedArticle after the new post is found in the board listing; a non-null
     * postedAid is what lets onPostDone offer to follow the post.
     */
    String postedAid = null;
    String postedTitle = null;
    String postedAuthor = null;
    String postedExtra = null;
    ArticleMode mode;
    /**
     * Title handed in by the intent; used only to prefill the title of a mail reply.
     */
    String originTitle;
    boolean contentChanged = false;
    boolean titleChanged = false;
    /**
     * Set when a fetch fails so the abort callback shows its failure toast only once per fetch;
     * fetchArticleContent resets it.
     */
    boolean fetchFailed = false;
    /**
     * Last two trimmed lines of the article as fetched for editing, joined by a newline; used as
     * anchors by appendQuoteLines and carried in the draft's receiver column and in the instance
     * state.
     */
    String lastTwoLines = "";
    Dialog loadingDialog = null;
    Handler handler = new Handler();
    /**
     * Shows a blocking progress dialog and disables editContent; scheduleLoading posts this with a
     * 500 ms delay and dismissLoading cancels it, so work that finishes within that time never
     * shows the dialog.
     */
    Runnable showLoadingTask = new Runnable() {
        public void run() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = ProgressDialog.show(NewEditArticleActivity.this, "請稍候", "擷取資料中...", true, false);
            editContent.setEnabled(false);
        }
    };
    private ProgressDialog progressDialog;
    private ProgressDialog uploadDialog;
    /**
     * Picked image file, kept so the upload callback can pass its local path to insertImage for
     * the preview.
     */
    File imageFile;
    /**
     * Color indexes for ColorUtils; foreground 7 and background 0 are the defaults this class
     * treats as uncolored.
     */
    private int fgColorIndex = 7;
    private int bgColorIndex = 0;
    /**
     * Updates the color button, stores the picked indexes and colors the saved selection with one
     * foreground and one background span.
     */
    ColorPickerDialog.ColorPickedListener colorPickerListener = new ColorPickerDialog.ColorPickedListener() {
        public void onColorPicked(int forecolor, int backcolor) {
            // Background index 0 removes the button's background instead of painting the default
            // color.
            if (backcolor == 0) {
                imgTextColor.setBackground((Drawable) null);
            } else {
                imgTextColor.setBackgroundColor(ColorUtils.getColorByIndex(backcolor));
            }

            imgTextColor.setColorFilter(ColorUtils.getColorByIndex(forecolor), PorterDuff.Mode.SRC_ATOP);
            fgColorIndex = forecolor;
            bgColorIndex = backcolor;
            if (fgColorIndex != 7 || bgColorIndex != 0) {
                colorChanged = true;
            }

            // Both spans go through applyColorSpan, which for a default color may only adjust an
            // adjoining span instead of adding a new one.
            if (colorChanged) {
                applyColorSpan(new ForegroundColorSpan(getForegroundColor2()), selectionStart, selectionEnd);
                applyColorSpan(new BackgroundColorSpan(getBackgroundColor2()), selectionStart, selectionEnd);
            }

            updateColorIndicators();
        }
    };
    /**
     * finishedPosting and exiting both stop onStop from saving a draft: the first after a
     * successful send, the second when the user leaves or cancels on purpose.
     */
    boolean finishedPosting = false;

    boolean exiting = false;

    /**
     * Removes every stored Draft whose ID equals the key buildDraftKey gives for the current mode
     * and fields, inside one Realm transaction, then closes that Realm instance.
     */
    private void deleteDraft() {
        String key = this.buildDraftKey();
        Realm db = Realm.getDefaultInstance();
        db.executeTransaction(new Realm.Transaction() {
            public void execute(Realm realm) {
                RealmQuery<Draft> query = realm.where(Draft.class);
                query.equalTo("ID", key);
                RealmResults<Draft> result = query.findAll();
                if (result != null && result.size() > 0) {
                    result.deleteAllFromRealm();
                }

            }
        });
        db.close();
    }

    // Empty color spans become INCLUSIVE_INCLUSIVE, others except EXCLUSIVE_EXCLUSIVE ones become EXCLUSIVE_INCLUSIVE, so typed text keeps the color.
    private void fixSpanFlags() {
        CharacterStyle[] spans = this.editContent.getText().getSpans(0, this.editContent.getText().length(), CharacterStyle.class);
        if (spans == null) {
            return;
        }

        for (CharacterStyle span : spans) {
            if (span.getClass() == ForegroundColorSpan.class || span.getClass() == BackgroundColorSpan.class) {
                int spanStart = this.editContent.getText().getSpanStart(span);
                int spanEnd = this.editContent.getText().getSpanEnd(span);
                int spanFlags = this.editContent.getText().getSpanFlags(span);
                if (spanStart == spanEnd) {
                    if ((spanFlags & Spanned.SPAN_INCLUSIVE_INCLUSIVE) != Spanned.SPAN_INCLUSIVE_INCLUSIVE) {
                        // Flags are changed by removing the span and setting the same object back
                        // on the same range.
                        this.editContent.getText().removeSpan(span);
                        this.editContent.getText().setSpan(span, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                } else if ((spanFlags & Spanned.SPAN_EXCLUSIVE_INCLUSIVE) != Spanned.SPAN_EXCLUSIVE_INCLUSIVE && spanFlags != Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) {
                    this.editContent.getText().removeSpan(span);
                    this.editContent.getText().setSpan(span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }

    }

    /**
     * Shows the mode's progress message and starts the matching send path; the progress dialog is
     * later closed by hideProgress in that path's callbacks or in onPostDone.
     */
    private void submit() {
        if (this.mode == ArticleMode.EDIT_ARTICLE) {
            this.showProgress("文章儲存中, 請稍候");
            this.fetchAndEdit();
        } else if (this.mode == ArticleMode.NEW_ARTICLE || this.mode == ArticleMode.REPLY_ARTICLE || this.mode == ArticleMode.REPLY_ARTICLE_AUTHORONLY) {
            if (this.mode == ArticleMode.REPLY_ARTICLE_AUTHORONLY) {
                this.showProgress("信件發送中, 請稍候");
            } else {
                this.showProgress("文章發佈中, 請稍候");
            }

            this.submitArticle();
        } else if (this.mode == ArticleMode.NEW_MAIL) {
            this.showProgress("信件發送中, 請稍候");
            this.submitNewMail();
        } else if (this.mode == ArticleMode.REPLY_MAIL) {
            this.showProgress("信件發送中, 請稍候");
            this.submitMailReply();
        }
    }

    /**
     * Validates, then asks for confirmation, and only the positive button calls submit. A receiver
     * is required only in NEW_MAIL and a non-blank title in every mode, while empty content is
     * accepted.
     */
    private void confirmSubmit() {
        String confirm = "";
        if (this.mode == ArticleMode.NEW_MAIL) {
            String userId = this.edtInputReceiver.getText().toString().trim();
            if (TextUtils.isEmpty(userId)) {
                ToastUtil.show(this, "請輸入收件者ID", Toast.LENGTH_SHORT);
                this.edtInputReceiver.requestFocus();
                return;
            }
        }

        String title = this.editTitle.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            ToastUtil.show(this, "請輸入主題", Toast.LENGTH_SHORT);
            this.editTitle.requestFocus();
        } else {
            confirm = "確定要發表文章嗎?";
            // The prompt depends on the mode; NEW_ARTICLE and REPLY_ARTICLE keep the publish
            // prompt set just above.
            switch(this.mode) {
                case NEW_ARTICLE:
                case REPLY_ARTICLE:
                    break;
                case EDIT_ARTICLE:
                    confirm = "確定要儲存編輯嗎?";
                    break;
                case NEW_MAIL:
                case REPLY_MAIL:
                case REPLY_ARTICLE_AUTHORONLY:
                    confirm = "確定要傳送信件嗎?";
                    break;
                default:
                    confirm = "";
                    break;
            }
            Dialog confirmDialog = (new androidx.appcompat.app.AlertDialog.Builder(this)).setTitle("注意").setMessage(confirm).setCancelable(false).setPositiveButton("確定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    NewEditArticleActivity.this.submit();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
            confirmDialog.show();
        }
    }

    /**
     * Copies the draft's routing fields over those from the intent, so buildDraftKey and the send
     * commands target what the draft was written for. In EDIT_ARTICLE the receiver column holds
     * lastTwoLines rather than a user ID, matching how saveDraft writes it.
     */
    private void loadDraftFields() {
        this.board = this.draft.realmGet$board();
        this.articleAid = this.draft.realmGet$articleAID();
        this.mailReceiverId = this.draft.realmGet$receiver();
        this.mailId = this.draft.realmGet$mailID();
        this.contentChanged = false;
        if (this.mode == ArticleMode.EDIT_ARTICLE) {
            this.lastTwoLines = this.draft.realmGet$receiver();
        }

    }

    private int getBackgroundColor2() {
        return ColorUtils.getColorByIndex(this.bgColorIndex);
    }

    private int getForegroundColor2() {
        return ColorUtils.getColorByIndex(this.fgColorIndex);
    }

    /**
     * Only a board reply can mention the author's mailbox: with the box checked and no warning the
     * text says it was also mailed, and a set warningMsg is appended in red through HTML.
     */
    private CharSequence getPostSuccessText() {
        if (this.mode == NewEditArticleActivity.ArticleMode.REPLY_ARTICLE) {
            if (this.checkSendToAuthor.isChecked() && this.warningMsg == null) {
                return "順利貼出佈告並寄到作者信箱";
            } else {
                return this.warningMsg == null ? "順利貼出佈告" : AnsiTextUtils.fromHtmlCompat("順利貼出佈告，但<font color='#FF0000'>" + this.warningMsg + "</font>");
            }
        } else {
            return "順利貼出佈告";
        }
    }

    /**
     * True only when the title or content watcher has fired since the last reset and at least one
     * of the two fields is non-blank after trimming; typing something and then deleting all of it
     * gives false.
     */
    private boolean hasUnsavedChanges() {
        if (!this.contentChanged && !this.titleChanged) {
            return false;
        } else {
            return !TextUtils.isEmpty(this.editContent.getText().toString().trim()) || !TextUtils.isEmpty(this.editTitle.getText().toString().trim());
        }
    }

    /**
     * Cancels a pending showLoadingTask before dismissing, so a dialog that was scheduled but not
     * yet shown cannot appear after the work is done; also re-enables the content field the task
     * disabled.
     */
    private void dismissLoading() {
        this.handler.removeCallbacks(this.showLoadingTask);
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }

        this.loadingDialog = null;
        this.editContent.setEnabled(true);
    }

    /**
     * Hides the soft keyboard for the focused view; when nothing has focus, nothing happens.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService("input_method");
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * The field is cleared after dismissing, so a second call does nothing.
     */
    final void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

    }

    private void hideUploadDialog() {
        if (this.uploadDialog != null) {
            this.uploadDialog.dismiss();
            this.uploadDialog = null;
        }

    }

    /**
     * Fills the form for the mode, then installs every click, focus and text listener. It runs
     * once, from onCreate or from a button of the draft dialog, after draft has its final value.
     * The watchers are added last, so the setText calls above do not fire them; text set later,
     * such as fetched content or category templates, does fire them, which is why those paths
     * reset the change flags or set suppressEvents.
     */
    private void populateFields() {
        // Repeated here because the dialog may have set draft from savedDraft after onCreate ran
        // loadDraftFields.
        if (this.draft != null) {
            this.loadDraftFields();
        }

        if (this.mode == ArticleMode.EDIT_ARTICLE) {
            if (this.draft != null) {
                this.editTitle.setText(this.draft.realmGet$title());
                this.editContent.setText(this.deserializeSpans(this.draft.realmGet$content(), this.draft.realmGet$contentSpans()));
                this.contentChanged = false;
                this.titleChanged = false;
                // A restored edit draft skips the fetch and only requests edit permission through
                // lockArticle, which enables editing on success.
                this.lockArticle();
            } else if (!this.fetchDone) {
                this.fetchArticleContent(FetchMode.FETCH_EDIT);
            }
        } else if (this.mode == ArticleMode.NEW_ARTICLE) {
            // Sending stays disabled until loadCategories has received the board's categories.
            this.imgSend.setEnabled(false);
            if (this.draft != null) {
                this.editTitle.setText(this.draft.realmGet$title());
                this.editContent.setText(this.deserializeSpans(this.draft.realmGet$content(), this.draft.realmGet$contentSpans()));
                this.contentChanged = false;
                this.titleChanged = false;
            }

            this.loadCategories();
        } else if (this.mode == ArticleMode.REPLY_ARTICLE || this.mode == ArticleMode.REPLY_ARTICLE_AUTHORONLY) {
            if (this.mode == ArticleMode.REPLY_ARTICLE_AUTHORONLY) {
                // A non-empty author from the intent overrides the receiver taken from the intent
                // or draft, and the receiver field is then locked.
                if (!TextUtils.isEmpty(this.author)) {
                    this.mailReceiverId = this.author;
                }

                this.edtInputReceiver.setText(this.mailReceiverId);
                this.edtInputReceiver.setEnabled(false);
            }

            if (this.draft != null) {
                this.editTitle.setText(this.draft.realmGet$title());
                this.editContent.setText(this.deserializeSpans(this.draft.realmGet$content(), this.draft.realmGet$contentSpans()));
                this.contentChanged = false;
                this.titleChanged = false;
            }

            // The reply is always started on the server, draft or not; its callback re-enables
            // editing and offers quoting only when there is no draft.
            this.fetchOriginalArticle();
        } else if (this.mode == ArticleMode.REPLY_MAIL) {
            this.edtInputReceiver.setText(this.mailReceiverId);
            this.edtInputReceiver.setEnabled(false);
            // Prefilled from the intent, then overwritten by the draft values when a draft is
            // restored.
            this.editTitle.setText(this.originTitle);
            if (this.draft != null) {
                this.edtInputReceiver.setText(this.draft.realmGet$receiver());
                this.editTitle.setText(this.draft.realmGet$title());
                this.editContent.setText(this.deserializeSpans(this.draft.realmGet$content(), this.draft.realmGet$contentSpans()));
                this.contentChanged = false;
                this.titleChanged = false;
            } else if (!this.fetchDone) {
                // Without a draft the user chooses whether to quote the mail, unless that choice
                // was already made before recreation.
                this.showQuoteDialog();
            }
        } else if (this.mode == ArticleMode.NEW_MAIL) {
            this.getWindow().setSoftInputMode(4);
            if (this.draft != null) {
                this.edtInputReceiver.setText(this.draft.realmGet$receiver());
                this.editTitle.setText(this.draft.realmGet$title());
                this.editContent.setText(this.deserializeSpans(this.draft.realmGet$content(), this.draft.realmGet$contentSpans()));
                this.contentChanged = false;
                this.titleChanged = false;
            }

            // SearchWatcher is attached to the receiver field only in NEW_MAIL, the one mode where
            // the receiver is typed freely.
            this.edtInputReceiver.addTextChangedListener(new SearchWatcher(this));
        }

        this.imgInsertImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 1 routes the permission answer to onRequestPermissionsResult; with
                // the permission granted, the image picker opens with request code 0, handled in
                // onActivityResult.
                if (ContextCompat.checkSelfPermission(NewEditArticleActivity.this, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
                    ActivityCompat.requestPermissions(NewEditArticleActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
                } else {
                    Intent intent = new Intent("android.intent.action.GET_CONTENT");
                    intent.setType("image/*");
                    NewEditArticleActivity.this.startActivityForResult(intent, 0);
                }
            }
        });
        this.imgTextColor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any color picker fragment still registered under the tag is removed first, so
                // only one is shown, and the transaction goes on the back stack.
                FragmentTransaction ft = NewEditArticleActivity.this.getSupportFragmentManager().beginTransaction();
                Fragment prev = NewEditArticleActivity.this.getSupportFragmentManager().findFragmentByTag("colorpicker");
                if (prev != null) {
                    ft.remove(prev);
                }

                ft.addToBackStack((String)null);
                ColorPickerDialog editColorPickerDialog = new ColorPickerDialog();
                Bundle args = new Bundle();
                args.putInt("FGColorIndex", NewEditArticleActivity.this.fgColorIndex);
                args.putInt("BGColorIndex", NewEditArticleActivity.this.bgColorIndex);
                // The selection is saved now because the listener applies colors to this range
                // when the pick comes back.
                NewEditArticleActivity.this.selectionStart = NewEditArticleActivity.this.editContent.getSelectionStart();
                NewEditArticleActivity.this.selectionEnd = NewEditArticleActivity.this.editContent.getSelectionEnd();
                editColorPickerDialog.setArguments(args);
                editColorPickerDialog.setListener(NewEditArticleActivity.this.colorPickerListener);
                editColorPickerDialog.show(ft, "colorpicker");
                Logger.logDebug("EDT", "start color picker:  selectionStart = " + NewEditArticleActivity.this.selectionStart + " selectionEnd= " + NewEditArticleActivity.this.selectionEnd);
            }
        });
        this.imgSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NewEditArticleActivity.this.hideKeyboard();
                NewEditArticleActivity.this.confirmSubmit();
            }
        });
        this.editTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager)NewEditArticleActivity.this.getSystemService("input_method");
                    imm.showSoftInput(v, 2);
                    // On focus the caret is moved to the end of the title.
                    NewEditArticleActivity.this.editTitle.setSelection(NewEditArticleActivity.this.editTitle.getText().length());
                }

            }
        });
        this.editTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)NewEditArticleActivity.this.getSystemService("input_method");
                imm.showSoftInput(v, 2);
            }
        });
        this.editTitle.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Marks the title changed and cuts characters from the end until its getBig5Length
            // fits the mode's limit: 71 for edits, 59 for new mail, 63 for mail or board replies,
            // and 45 for everything else, author-only replies included. For example, a NEW_ARTICLE
            // title measuring 47 loses trailing characters one at a time until it measures 45 or
            // less.
            public void afterTextChanged(Editable s) {
                NewEditArticleActivity.this.titleChanged = true;
                int len = AnsiTextUtils.getBig5Length(s.toString());
                String editstr = s.toString();
                int titleLen;
                switch(NewEditArticleActivity.this.mode) {
                    case EDIT_ARTICLE:
                        titleLen = 71;
                        break;
                    case NEW_MAIL:
                        titleLen = 59;
                        break;
                    case REPLY_MAIL:
                    case REPLY_ARTICLE:
                        titleLen = 63;
                        break;
                    default:
                        titleLen = 45;
                }

                while(len > titleLen) {
                    editstr = editstr.substring(0, editstr.length() - 1);
                    len = AnsiTextUtils.getBig5Length(editstr);
                }

                // Deleting through the Editable keeps the caret and the spans of the kept prefix;
                // when the title already fits, the deleted range is empty.
                s.delete(editstr.length(), s.toString().length());
            }
        });
        this.edtInputReceiver.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager)NewEditArticleActivity.this.getSystemService("input_method");
                    imm.showSoftInput(v, 2);
                }

            }
        });
        this.edtInputReceiver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)NewEditArticleActivity.this.getSystemService("input_method");
                imm.showSoftInput(v, 2);
            }
        });
        this.editContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager)NewEditArticleActivity.this.getSystemService("input_method");
                    imm.showSoftInput(v, 2);
                }

            }
        });
        this.editContent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A click moves the caret, so the color button and cursor are refreshed to the
                // colors at the new position.
                NewEditArticleActivity.this.updateColorIndicators();
                InputMethodManager imm = (InputMethodManager)NewEditArticleActivity.this.getSystemService("input_method");
                imm.showSoftInput(v, 2);
            }
        });
        this.editContent.addTextChangedListener(new TextWatcher() {
            // last_pos records where the latest insertion or same-size change ended; both branches
            // below store the same value and differ only in logging.
            int last_pos = -2;
            int changedStart = -1;

            // Color spans with flag bit 256 that touch the changed range are dropped before the
            // span bookkeeping in afterTextChanged.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                NewEditArticleActivity.this.removeColorSpans(start, start + count);
                this.changedStart = start;
                NewEditArticleActivity.this.logSpans();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (count <= after) {
                    if (start + count != this.last_pos + 1 && start + count != this.last_pos) {
                        this.last_pos = start + count;
                    } else {
                        Logger.logDebug("EDT", "start + count = last_pos+1 ignore");
                        this.last_pos = start + count;
                    }
                }

            }

            // Ignored while suppressEvents is set. Otherwise the content counts as changed, span
            // flags are normalised, the indicators follow the caret, and color spans overlapping
            // the character at the change start are cut so only the last one continues past it.
            public void afterTextChanged(Editable s) {
                if (!NewEditArticleActivity.this.suppressEvents) {
                    NewEditArticleActivity.this.contentChanged = true;
                    NewEditArticleActivity.this.fixSpanFlags();
                    NewEditArticleActivity.this.updateColorIndicators();
                    // A change at position 0 is left alone; trimSpansAt also does nothing for 0.
                    if (this.changedStart > 0) {
                        NewEditArticleActivity.this.trimSpansAt(this.changedStart);
                    }

                    NewEditArticleActivity.this.logSpans();
                }
            }
        });
    }

    private void disableEditing() {
        this.editTitle.setEnabled(false);
        this.editContent.setEnabled(false);
    }

    /**
     * Logs the analytics events for the mode. REPLY_ARTICLE has no break, so it also runs the
     * NEW_ARTICLE case: both board modes log the poster event, and only a new article logs the
     * post event. Author-only replies log only their own event.
     */
    private void trackSubmit() {
        switch(this.mode) {
            case EDIT_ARTICLE:
                FirebaseEvents.logEditArticle(this.board);
                break;
            case NEW_MAIL:
                FirebaseEvents.logSendMail();
                break;
            case REPLY_MAIL:
                FirebaseEvents.logReplyMail();
                break;
            case REPLY_ARTICLE:
                FirebaseEvents.logReplyArticle(this.board);
            case NEW_ARTICLE:
                if (this.mode == ArticleMode.NEW_ARTICLE) {
                    FirebaseEvents.logPostArticle(this.board);
                }

                FirebaseEvents.logPoster();
                break;
            case REPLY_ARTICLE_AUTHORONLY:
                FirebaseEvents.logReplyToAuthor(this.board);
        }

    }

    /**
     * Ends a successful send: marks it finished so onStop will not save, deletes the stored draft
     * for this key, logs analytics, posts an ArticleRef on the EventBus for board replies, and
     * finishes with RESULT_OK (-1).
     */
    private void saveDraftAndFinish() {
        this.setResult(-1);
        this.finishedPosting = true;
        this.deleteDraft();
        this.trackSubmit();
        if (this.mode == ArticleMode.REPLY_ARTICLE) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new ArticleRef(this.identifier));
        }

        this.finish();
    }

    /**
     * Finds the post just made so it can be recorded and followed. It enters the board and lists
     * entries, passing 40 with the board to GetArticlesListCommand, then walks them in order,
     * skipping pinned entries and those whose author differs from the logged-in user, ignoring
     * case. The first whose content text equals the trimmed title, with a leading "re:" in any
     * case removed, goes to queryPostedArticle. With no match or a null list, onPostDone runs with
     * no posted AID, so no follow prompt appears.
     */
    final void processPostedArticle() {
        Logger.logDebug("EDIT", "processPostedArticle");
        final EnterBoardCommand enterCmd = new EnterBoardCommand(this.board);
        PttCommand listCmd = new GetArticlesListCommand(this.board, 40, true);
        listCmd.setListener(new PttCommand.CommandListener() {
            public void onCompleted(Object result) {
                List<ArticleInfo> articleInfos = (List)result;
                if (articleInfos == null) {
                    NewEditArticleActivity.this.onPostDone(NewEditArticleActivity.this.getPostSuccessText());
                } else {
                    Iterator iterator = articleInfos.iterator();

                    while(true) {
                        ArticleInfo ai;
                        String title;
                        do {
                            do {
                                if (!iterator.hasNext()) {
                                    NewEditArticleActivity.this.onPostDone(NewEditArticleActivity.this.getPostSuccessText());
                                    return;
                                }

                                ai = (ArticleInfo)iterator.next();
                            } while(ai.isPinned);
                        } while(!ai.author.equalsIgnoreCase(Terminal.getInstance().getUserId()));

                        title = NewEditArticleActivity.this.editTitle.getText().toString().trim();
                        // Example: a title field of "Re: Hello " trims to "Re: Hello", loses its
                        // first three characters and trims again to "Hello".
                        if (title.toLowerCase().startsWith("re:")) {
                            title = title.substring(3).trim();
                        }

                        if (title.equals(ai.content.toString())) {
                            // The listing index, not an AID, identifies the match here;
                            // queryPostedArticle turns it into the AID.
                            ArticleIdentifier identifier = new ArticleIdentifier(NewEditArticleActivity.this.board, ai.index);
                            NewEditArticleActivity.this.queryPostedArticle(identifier, NewEditArticleActivity.this.editTitle.getText().toString(), ai.author);
                            return;
                        }
                    }
                }
            }
        });
        // Both commands run in the EDIT group in this order, so the listing is read after the
        // board is entered.
        CommandQueue.getInstance().enqueueInGroup(enterCmd, PttCommand.CommandGroup.EDIT);
        CommandQueue.getInstance().enqueueInGroup(listCmd, PttCommand.CommandGroup.EDIT);
        CommandQueue.getInstance().process();
    }

    /**
     * Moves the highlight from selectedCategory back to pendingCategory and makes that the
     * selection; selectCategory's error path uses it to undo a switch. Example: going from slot 2
     * to slot 4 sets pending 2 and selected 4; on error button 4 is deselected, button 2 selected,
     * and selected becomes 2 again. Slots below 1 touch no button.
     */
    private void updateCategorySelection() {
        if (this.selectedCategory >= 1) {
            Button buttonSelected = (Button)this.categoryBar.getChildAt(this.selectedCategory - 1);
            buttonSelected.setSelected(false);
        }

        if (this.pendingCategory >= 1) {
            Button button = (Button)this.categoryBar.getChildAt(this.pendingCategory - 1);
            button.setSelected(true);
        }

        this.selectedCategory = this.pendingCategory;
    }

    /**
     * Writes the form to Realm only when hasUnsavedChanges holds, replacing any draft with the
     * same key through copyToRealmOrUpdate.
     */
    private void saveDraft() {
        if (this.hasUnsavedChanges()) {
            String draftId = this.buildDraftKey();
            final Draft newDraft = new Draft();
            newDraft.realmSet$ID(draftId);
            newDraft.realmSet$board(this.board == null ? "" : this.board);
            newDraft.realmSet$articleAID(this.identifier == null ? "" : this.identifier.getAID());
            newDraft.realmSet$title(this.editTitle.getText().toString());
            // The content is copied into a new Editable so image spans can be stripped without
            // touching the editor; the uploaded image links stay in the saved text as plain
            // characters.
            Editable content = Editable.Factory.getInstance().newEditable(this.editContent.getText());
            int size = content.length();
            ImageSpan[] imageSpans = (ImageSpan[])content.getSpans(0, size, ImageSpan.class);
            if (imageSpans != null) {
                for (ImageSpan imageSpan : imageSpans) {
                    content.removeSpan(imageSpan);
                }
            }

            newDraft.realmSet$content(content.toString());
            newDraft.realmSet$contentSpans(this.serializeSpans(content));
            // The receiver column doubles as storage for lastTwoLines in EDIT_ARTICLE;
            // loadDraftFields reads it back the same way.
            if (this.mode == ArticleMode.EDIT_ARTICLE) {
                newDraft.realmSet$receiver(this.lastTwoLines);
            } else {
                newDraft.realmSet$receiver(this.edtInputReceiver.getText().toString() != null ? this.edtInputReceiver.getText().toString() : "");
            }

            newDraft.realmSet$pttHost(AppPreferences.getInstance().getPttType());
            newDraft.realmSet$mailID(this.mailId);
            newDraft.realmSet$type(this.getModeName());
            newDraft.realmSet$userid(Terminal.getInstance().getUserId());
            newDraft.realmSet$updateTime(Calendar.getInstance().getTimeInMillis());
            Realm db = Realm.getDefaultInstance();
            db.executeTransaction(new Realm.Transaction() {
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(newDraft);
                }
            });
            db.close();
        }

    }

    /**
     * Builds the Realm ID that ties a draft to host type, user and target, so each target has at
     * most one stored draft. For example, a new article on board Test gives
     * <pttType>_<userId>_NEWARTICLE_Test, and a board reply adds the article AID after the board.
     * NEW_MAIL has no target part, so all new mails of one user share a single key.
     */
    private String buildDraftKey() {
        String draftId;
        draftId = AppPreferences.getInstance().getPttType() + "_" + Terminal.getInstance().getUserId() + "_";
        String modeString = "";
        switch(this.mode) {
            case NEW_ARTICLE:
                modeString = "NEWARTICLE_" + this.board;
                break;
            case EDIT_ARTICLE:
                modeString = "EDITARTICLE_" + this.board + "_" + this.articleAid;
                break;
            case NEW_MAIL:
                modeString = "NEWMAIL";
                break;
            case REPLY_MAIL:
                modeString = "REPLYMAIL_" + this.mailReceiverId;
                break;
            case REPLY_ARTICLE:
                modeString = "REPLYARTICLE_" + this.board + "_" + this.articleAid;
                break;
            case REPLY_ARTICLE_AUTHORONLY:
                modeString = "REPLYMAIL_FROMARTICLE_" + this.board + "_" + this.articleAid;
        }

        return draftId + modeString;
    }

    /**
     * Name stored in Draft.type and passed to FirebaseEvents.logUseDraftFromEditor when a draft is reused.
     */
    private String getModeName() {
        switch(this.mode) {
            case NEW_ARTICLE:
                return "new_article";
            case EDIT_ARTICLE:
                return "edit_article";
            case NEW_MAIL:
                return "new_mail";
            case REPLY_MAIL:
                return "reply_mail";
            case REPLY_ARTICLE:
                return "reply_article";
            case REPLY_ARTICLE_AUTHORONLY:
                return "reply_mail_from_article";
            default:
                return "unknown";
        }
    }

    /**
     * Sets the heading and which sections show. The receiver section starts hidden and is shown
     * only in the three mail modes; REPLY_ARTICLE leaves categoryBar's visibility as the layout
     * has it. The board name comes from BoardCoverCache inside a small HTML fragment.
     */
    private void updateHeader() {
        this.sectionReceiver.setVisibility(View.GONE);
        if (this.mode == ArticleMode.NEW_ARTICLE) {
            this.categoryBar.setVisibility(View.VISIBLE);
            this.categoryBar.removeAllViews();
            this.txtEditArticle.setText(toSpanned("發表文章 <small><small>於<font color='#FFEE58'>" + BoardCoverCache.getBoardName(this.board) + "</font></small></small>"));
            this.loadPostIcon();
            // NEW_ARTICLE gets one blank placeholder button and the bar is set INVISIBLE rather
            // than GONE, so it keeps its space until renderCategoryBar replaces the placeholder
            // with real buttons.
            Button button = new Button(this);
            button.setText(" ");
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AnsiTextUtils.dpToPx(70.0F), AnsiTextUtils.dpToPx(45.0F));
            layoutParams.setMargins(0, 0, AnsiTextUtils.dpToPx(4.0F), 0);
            button.setLayoutParams(layoutParams);
            // Unit 1 is density-independent pixels.
            button.setTextSize(1, 16.0F);
            this.categoryBar.addView(button);
            this.categoryBar.setVisibility(View.INVISIBLE);
        } else if (this.mode == ArticleMode.REPLY_ARTICLE) {
            this.txtEditArticle.setText(toSpanned("回覆文章 <small><small>於<font color='#FFEE58'>" + BoardCoverCache.getBoardName(this.board) + "</font></small></small>"));
            this.loadPostIcon();
        } else if (this.mode == ArticleMode.NEW_MAIL) {
            this.categoryBar.setVisibility(View.GONE);
            this.txtEditArticle.setText("站內寄信");
            this.sectionReceiver.setVisibility(View.VISIBLE);
        } else if (this.mode == ArticleMode.REPLY_MAIL) {
            this.categoryBar.setVisibility(View.GONE);
            this.txtEditArticle.setText("回信");
            this.sectionReceiver.setVisibility(View.VISIBLE);
        } else if (this.mode == ArticleMode.REPLY_ARTICLE_AUTHORONLY) {
            this.categoryBar.setVisibility(View.GONE);
            this.txtEditArticle.setText("回覆到作者信箱");
            this.sectionReceiver.setVisibility(View.VISIBLE);
        } else if (this.mode == ArticleMode.EDIT_ARTICLE) {
            this.categoryBar.setVisibility(View.GONE);
            this.txtEditArticle.setText(toSpanned("編輯文章 <small><small>於<font color='#FFEE58'>" + BoardCoverCache.getBoardName(this.board) + "</font></small></small>"));
        }

    }

    /**
     * Shows a blank bitmap rendered from the terminal as the note icon on an opaque black
     * background (-16777216 is 0xFF000000), measured with unspecified size specs; loadImageIcon
     * replaces it once the board or reply start succeeds.
     */
    private void loadPostIcon() {
        Bitmap bmImg = AnsiTextUtils.renderBlankBitmap(Terminal.getInstance(), 0, 18);
        this.imgPostNote.setImageBitmap(bmImg);
        this.imgPostNote.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.imgPostNote.setBackgroundColor(-16777216);
        this.imgPostNote.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
    }

    /**
     * Restarts the 500 ms delay, so overlapping fetches leave only one pending dialog.
     */
    private void scheduleLoading() {
        this.handler.removeCallbacks(this.showLoadingTask);
        this.handler.postDelayed(this.showLoadingTask, 500L);
    }

    /**
     * One-time choice about adding a signature line to posts: either button stores the preference
     * and calls submitArticle again, which now skips this prompt because submitArticle marked it
     * shown before calling here. The progress dialog opened by submit stays up meanwhile.
     */
    private void showPttopiaPrompt() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(AnsiTextUtils.fromHtmlCompat("<big><b>想讓更多人知道PTTopia嗎?</b></large><br>在發文後面加上Sent From PTTopia字樣吧"))
                .setPositiveButton("好喔", (dialog, which) -> {
                    AppPreferences.getInstance().setPttopiaSignature(true);
                    submitArticle();
                })
                .setNegativeButton("請不要", (dialog, which) -> {
                    AppPreferences.getInstance().setPttopiaSignature(false);
                    submitArticle();
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Same as loadPostIcon but with the grid bitmap, shown once the board or the original article
     * has been reached.
     */
    private void loadImageIcon() {
        Bitmap bmImg = AnsiTextUtils.renderGridBitmap(Terminal.getInstance(), 0, 18);
        this.imgPostNote.setImageBitmap(bmImg);
        this.imgPostNote.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.imgPostNote.setBackgroundColor(-16777216);
        this.imgPostNote.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
    }

    /**
     * Paint flag 8 is the underline flag and typeface style 1 is bold; removeReceiverUnderline
     * clears bit 8 with the mask -9 and returns to style 0.
     */
    final void underlineReceiver() {
        this.edtInputReceiver.setPaintFlags(this.edtInputReceiver.getPaintFlags() | 8);
        this.edtInputReceiver.setTypeface((Typeface)null, 1);
    }

    final void removeReceiverUnderline() {
        this.edtInputReceiver.setPaintFlags(this.edtInputReceiver.getPaintFlags() & -9);
        this.edtInputReceiver.setTypeface((Typeface)null, 0);
    }

    /**
     * Asks how to start a mail reply. Item 0 fetches with quoting, item 2 fetches as a full
     * repost, item 1 just marks the choice made, and item 3 or a back press finishes with exiting
     * set so onStop does not save a draft. Touches outside the dialog do not close it.
     */
    private void showQuoteDialog() {
        SpannableStringBuilder ssb = new SpannableStringBuilder("取消");
        // The cancel item is tinted by a span over its whole text.
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#FF8075")), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Dialog dialog = (new androidx.appcompat.app.AlertDialog.Builder(this)).setTitle("是否要引用原文?").setItems(new CharSequence[]{"引用原文", "不引用原文", "重貼全文(repost)", ssb}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    NewEditArticleActivity.this.fetchArticleContent(FetchMode.FETCH_QUOTE);
                } else if (which == 2) {
                    NewEditArticleActivity.this.fetchArticleContent(FetchMode.FETCH_REPOST);
                } else if (which == 1) {
                    NewEditArticleActivity.this.fetchDone = true;
                } else if (which == 3) {
                    NewEditArticleActivity.this.exiting = true;
                    NewEditArticleActivity.this.finish();
                }

            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                NewEditArticleActivity.this.exiting = true;
                NewEditArticleActivity.this.finish();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showUploadDialog() {
        this.uploadDialog = ProgressDialog.show(this, (CharSequence)null, "上傳照片中", true, false);
    }

    /**
     * Enters the board and runs BoardEnterAction, whose name list becomes the category buttons.
     * The listener is set after enqueueing but before process() starts the queue. On success the
     * grid icon shows, the categories are rendered with the draft title used to preselect one, and
     * sending is allowed; on error a dialog shows the details and its OK finishes.
     */
    private void loadCategories() {
        EnterBoardCommand cmdEnter = new EnterBoardCommand(this.board);
        final BoardEnterAction cmdPrefix = new BoardEnterAction(this.board);
        CommandQueue.getInstance().enqueueInGroup(cmdEnter, PttCommand.CommandGroup.EDIT);
        CommandQueue.getInstance().enqueueInGroup(cmdPrefix, PttCommand.CommandGroup.EDIT);
        cmdPrefix.setListener(new PttCommand.CommandListener() {
            public void onError(PttCommand.ErrorCode error, String details) {
                (new androidx.appcompat.app.AlertDialog.Builder(NewEditArticleActivity.this)).setMessage(details).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        NewEditArticleActivity.this.finish();
                    }
                }).show();
            }

            public void onCompleted(Object result) {
                NewEditArticleActivity.this.loadImageIcon();
                NewEditArticleActivity.this.categories = new String[cmdPrefix.getBoardNames().size()];
                cmdPrefix.getBoardNames().toArray(NewEditArticleActivity.this.categories);
                NewEditArticleActivity.this.renderCategoryBar(NewEditArticleActivity.this.categories, NewEditArticleActivity.this.draft == null ? null : NewEditArticleActivity.this.draft.realmGet$title());
                NewEditArticleActivity.this.imgSend.setEnabled(true);
            }
        });
        CommandQueue.getInstance().process();
    }

    /**
     * Starts a reply with editing disabled until ReplyArticleCommand answers; its result is the
     * title to use. ARTICLE_EMPTY still lets a board reply be written, with an inline notice.
     * Any other error shows a dialog whose OK finishes the activity.
     */
    private void fetchOriginalArticle() {
        // Editing stays off until the server answers, whether with a result or an error.
        this.disableEditing();
        PttCommand cmd = new ReplyArticleCommand(this.identifier, this.replyOption);
        cmd.setListener(new PttCommand.CommandListener() {
            public void onError(PttCommand.ErrorCode error, String details) {
                // A missing original still allows a board reply: the note icon is swapped for an
                // inline notice. Author-only replies treat it like any other error.
                if (error == PttCommand.ErrorCode.ARTICLE_EMPTY && NewEditArticleActivity.this.mode != ArticleMode.REPLY_ARTICLE_AUTHORONLY) {
                    NewEditArticleActivity.this.errorMsg.setVisibility(View.VISIBLE);
                    NewEditArticleActivity.this.imgPostNote.setVisibility(View.GONE);
                    NewEditArticleActivity.this.errorMsg.setText("找不到原始文章");
                    NewEditArticleActivity.this.enableEditing();
                } else {
                    // Empty details fall back to a generic cannot-reply message.
                    if (TextUtils.isEmpty(details)) {
                        details = "無法回覆";
                    }

                    (new androidx.appcompat.app.AlertDialog.Builder(NewEditArticleActivity.this)).setMessage(details).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            NewEditArticleActivity.this.finish();
                        }
                    }).show();
                }
            }

            public void onCompleted(Object result) {
                if (NewEditArticleActivity.this.mode != ArticleMode.REPLY_ARTICLE_AUTHORONLY) {
                    NewEditArticleActivity.this.loadImageIcon();
                }

                NewEditArticleActivity.this.enableEditing();
                // With a draft, the title and content already came from it, so neither the
                // returned title nor the quoting choice is applied.
                if (NewEditArticleActivity.this.draft == null) {
                    if (!NewEditArticleActivity.this.fetchDone) {
                        // The command's result is the reply title; the choice dialog below works
                        // like showQuoteDialog with a different heading.
                        NewEditArticleActivity.this.editTitle.setText((String)result);
                        SpannableStringBuilder ssb = new SpannableStringBuilder("取消");
                        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#FF8075")), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        Dialog dialog = (new androidx.appcompat.app.AlertDialog.Builder(NewEditArticleActivity.this)).setTitle("是否要引用原始文章內容?").setItems(new CharSequence[]{"引用原文", "不引用原文", "重貼全文(repost)", ssb}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    NewEditArticleActivity.this.fetchArticleContent(FetchMode.FETCH_QUOTE);
                                } else if (which == 2) {
                                    NewEditArticleActivity.this.fetchArticleContent(FetchMode.FETCH_REPOST);
                                } else if (which == 1) {
                                    NewEditArticleActivity.this.fetchDone = true;
                                } else if (which == 3) {
                                    NewEditArticleActivity.this.exiting = true;
                                    NewEditArticleActivity.this.finish();
                                }

                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                NewEditArticleActivity.this.exiting = true;
                                NewEditArticleActivity.this.finish();
                            }
                        }).create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }

                }
            }
        });
        CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.EDIT);
        CommandQueue.getInstance().process();
    }

    private void enableEditing() {
        this.editTitle.setEnabled(true);
        this.editContent.setEnabled(true);
    }

    // Reads the positions of the color spans; the values are not used.
    private void logSpans() {
        Editable text = this.editContent.getText();
        int size = this.editContent.getText().length();
        CharacterStyle[] allSpans = (CharacterStyle[])text.getSpans(0, size, CharacterStyle.class);

        for (CharacterStyle span : allSpans) {
            if (span instanceof ForegroundColorSpan) {
                ForegroundColorSpan fcs = (ForegroundColorSpan)span;
                this.editContent.getText().getSpanStart(fcs);
                this.editContent.getText().getSpanEnd(fcs);
                this.editContent.getText().getSpanFlags(fcs);
            } else if (span instanceof BackgroundColorSpan) {
                BackgroundColorSpan bcs = (BackgroundColorSpan)span;
                this.editContent.getText().getSpanStart(bcs);
                this.editContent.getText().getSpanEnd(bcs);
                this.editContent.getText().getSpanFlags(bcs);
            }
        }

    }

    /**
     * Handles request code 0 from the image picker when the result is RESULT_OK (-1). The content
     * URI is resolved to a file path, and a null or empty path ends here without uploading.
     * Otherwise the file is uploaded with empty title and description while a blocking dialog
     * shows, and ImageUploadCallback continues from there.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == -1) {
            Uri selectedImage = data.getData();
            String imagePath = FilePathResolver.getPath(this, selectedImage);
            if (imagePath == null || imagePath.isEmpty()) {
                return;
            }

            // Kept in a field because the callback needs the local path for the preview.
            this.imageFile = new File(imagePath);
            ImgurUpload imgurUpload = new ImgurUpload();
            imgurUpload.image = this.imageFile;
            imgurUpload.title = "";
            imgurUpload.description = "";
            this.showUploadDialog();
            (new ImgurUploader(this)).Execute(imgurUpload, new NewEditArticleActivity.ImageUploadCallback());
        }

    }

    /**
     * With unsaved changes the user can leave, which also deletes the stored draft for this key,
     * keep editing, or save a draft and leave. Both leaving choices set exiting first so onStop
     * does not save again. Without changes the back press goes through as usual.
     */
    public void onBackPressed() {
        if (this.hasUnsavedChanges()) {
            // The warning also mentions losing the draft only when one was loaded into the form.
            Dialog dialog = (new androidx.appcompat.app.AlertDialog.Builder(this)).setTitle("注意").setCancelable(false).setMessage("內容尚未送出，離開會遺失內容" + (this.draft == null ? "" : "及此份草稿") + "，確定要離開嗎?").setPositiveButton("離開", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    NewEditArticleActivity.this.exiting = true;
                    NewEditArticleActivity.this.deleteDraft();
                    NewEditArticleActivity.this.finish();
                }
            }).setNegativeButton("繼續編輯", (DialogInterface.OnClickListener)null).setNeutralButton("儲存草稿", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    NewEditArticleActivity.this.exiting = true;
                    NewEditArticleActivity.this.saveDraft();
                    NewEditArticleActivity.this.finish();
                }
            }).create();
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters here: views are bound before any use, replyOption is read before resolveMode
     * needs it, and the mode is resolved before buildDraftKey and updateHeader read it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnsiTextUtils.applyOrientation(this);
        this.setContentView(R.layout.edit);
        ButterKnife.bind(this);
        this.markLoginPrompted();
        Intent intent = this.getIntent();
        this.board = intent.getStringExtra("board");
        this.draftId = intent.getStringExtra("FromDraftID");
        this.articleId = intent.getIntExtra("articleID", 0);
        this.articleAid = intent.getStringExtra("AID");
        this.mailId = intent.getIntExtra("mailID", 0);
        this.mailReceiverId = intent.getStringExtra("mailReceiverID");
        this.searchCriteria = (SearchCriteria)intent.getParcelableExtra("searchCriteria");
        this.author = intent.getStringExtra("author");
        this.originTitle = intent.getStringExtra("originTitle");
        this.replyOption = (ReplyType)intent.getSerializableExtra("replyOption");
        // The content text starts in the default foreground color, index 7.
        this.editContent.setTextColor(ColorUtils.getColorByIndex(7));
        this.resolveMode();
        // A fresh start without FromDraftID looks up a draft under this mode's key and keeps it
        // aside in savedDraft for the user to accept; an explicit draft ID loads it straight into
        // draft. A recreated activity without a draft ID looks up nothing.
        if (this.draftId == null && savedInstanceState == null) {
            this.draftId = this.buildDraftKey();
            this.savedDraft = this.findDraft(this.draftId);
        } else if (this.draftId != null) {
            this.draft = this.findDraft(this.draftId);
        }

        if (this.draft != null) {
            this.loadDraftFields();
        }

        // Restores the fetch choice and edit anchors written by onSaveInstanceState.
        if (savedInstanceState != null) {
            this.fetchDone = savedInstanceState.getBoolean("doneFetchAction", false);
            this.lastTwoLines = savedInstanceState.getString("last2Lines", "");
        }

        // Identifier priority: a non-empty AID, then a non-zero mail ID under the #MAIL#
        // pseudo-board, then board, search criteria and article number.
        if (!TextUtils.isEmpty(this.articleAid)) {
            this.identifier = new ArticleIdentifier(this.board, this.articleAid);
        } else if (this.mailId != 0) {
            this.identifier = new ArticleIdentifier("#MAIL#", this.mailId);
        } else {
            this.identifier = new ArticleIdentifier(this.board, this.searchCriteria, this.articleId);
        }

        this.updateHeader();
        // populateFields runs once, either right away or from one of the two buttons; the dialog
        // is not cancelable, so back presses and outside touches do not dismiss it.
        if (this.savedDraft != null) {
            (new androidx.appcompat.app.AlertDialog.Builder(this)).setTitle("注意").setMessage("有找到之前的草稿, 是否要使用?").setPositiveButton("使用", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    NewEditArticleActivity.this.draft = NewEditArticleActivity.this.savedDraft;
                    FirebaseEvents.logUseDraftFromEditor(NewEditArticleActivity.this.draft.realmGet$type());
                    NewEditArticleActivity.this.populateFields();
                }
            }).setNegativeButton("草稿不要了", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    NewEditArticleActivity.this.savedDraft = null;
                    NewEditArticleActivity.this.populateFields();
                }
            }).setCancelable(false).create().show();
        } else {
            this.populateFields();
        }

    }

    protected void onDestroy() {
        Logger.logDebug("EDT", "OnDestroy2");
        super.onDestroy();
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.EDIT);
        this.hideKeyboard();
    }

    /**
     * Answers the request made with code 1 by the insert-image button. A grant (result 0) opens
     * the picker directly; a denial shows a short hint when the platform still allows asking
     * again, and a longer one pointing to the app settings when it does not.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.setType("image/*");
                this.startActivityForResult(intent, 0);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                ToastUtil.show(this, "上傳圖片需要打開存取裝置照片的權限", Toast.LENGTH_SHORT);
            } else {
                ToastUtil.show(this, "請到應用程式設定裡打開儲存權限來啟用上傳圖片功能", Toast.LENGTH_LONG);
            }
        }

    }

    protected void onResume() {
        super.onResume();
        AnsiTextUtils.applyOrientation(this);
    }

    /**
     * These keys must match the ones read back in onCreate.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("doneFetchAction", this.fetchDone);
        bundle.putString("last2Lines", this.lastTwoLines);
    }

    /**
     * Auto-saves a draft whenever the screen stops, unless the send finished or the user chose to
     * leave; saveDraft itself still skips unchanged or blank forms.
     */
    protected void onStop() {
        super.onStop();
        if (!this.finishedPosting && !this.exiting) {
            this.saveDraft();
        }

    }

    /**
     * Switches the board category, ignoring out-of-range indexes and the category already
     * selected. index is 0-based while slots are 1-based, so index 2 becomes slot 3. The old slot
     * is parked in pendingCategory before ArticleEditAction runs, so onError can restore it
     * through updateCategorySelection and re-enter the board.
     */
    private void selectCategory(final int index) {
        if (index >= 0 && index < this.categories.length) {
            if (index + 1 != this.selectedCategory) {
                this.pendingCategory = this.selectedCategory;
                this.selectedCategory = index + 1;
                PttCommand cmd = new ArticleEditAction(this.board, this.selectedCategory);
                cmd.setListener(new PttCommand.CommandListener() {
                    public void onProgress(int progress, Object data) {
                        // Progress step 1 arms the loading dialog and rewrites the title prefix to
                        // the chosen category, keeping titleChanged as it was because setText
                        // would otherwise mark the title edited. Example: with category News, "hi"
                        // becomes "[News] hi", and "[Q] hi" also becomes "[News] hi" because the
                        // text after the first "]" is kept.
                        if (progress == 1) {
                            NewEditArticleActivity.this.scheduleLoading();
                            String origTitle = NewEditArticleActivity.this.editTitle.getText().toString();
                            boolean bak = NewEditArticleActivity.this.titleChanged;
                            if (!origTitle.startsWith("[")) {
                                NewEditArticleActivity.this.editTitle.setText("[" + NewEditArticleActivity.this.categories[index] + "] " + origTitle);
                            } else {
                                int pos = origTitle.indexOf("]");
                                if (pos != -1) {
                                    NewEditArticleActivity.this.editTitle.setText("[" + NewEditArticleActivity.this.categories[index] + "]" + origTitle.substring(pos + 1));
                                } else {
                                    // A title that opens with "[" but has no "]" gets a new prefix
                                    // in front of the whole title.
                                    NewEditArticleActivity.this.editTitle.setText("[" + NewEditArticleActivity.this.categories[index] + "] " + origTitle);
                                }
                            }

                            NewEditArticleActivity.this.editTitle.setSelection(NewEditArticleActivity.this.editTitle.getText().length());
                            NewEditArticleActivity.this.titleChanged = bak;
                        }

                    }

                    // The result is the category's template text; a blank template becomes empty,
                    // and confirmReplaceContent decides whether it replaces the content.
                    public void onCompleted(Object result) {
                        NewEditArticleActivity.this.dismissLoading();
                        SpannableStringBuilder ssb = (SpannableStringBuilder)result;
                        if (TextUtils.isEmpty(ssb.toString().trim())) {
                            ssb = new SpannableStringBuilder("");
                        }

                        NewEditArticleActivity.this.confirmReplaceContent(ssb);
                    }

                    public void onError(PttCommand.ErrorCode error, String details) {
                        NewEditArticleActivity.this.dismissLoading();
                        ToastUtil.show(NewEditArticleActivity.this, details, Toast.LENGTH_SHORT);
                        NewEditArticleActivity.this.updateCategorySelection();
                        // After an error the board is entered again before any further command.
                        EnterBoardCommand _cmd = new EnterBoardCommand(NewEditArticleActivity.this.board);
                        CommandQueue.getInstance().enqueueInGroup(_cmd, PttCommand.CommandGroup.EDIT);
                        CommandQueue.getInstance().process();
                    }
                });
                CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.EDIT);
                CommandQueue.getInstance().process();
            }
        }
    }

    // Shows the colors at the cursor on the color button and the cursor.
    private void updateColorIndicators() {
        int selStart = this.editContent.getSelectionStart();
        int selEnd = this.editContent.getSelectionEnd();
        // With a range selected the indicators are left as they are.
        if (selStart != selEnd) {
            return;
        }

        // Without a covering span, the defaults are index 7 for foreground and 0 for background.
        int fgColor = ColorUtils.getColorByIndex(7);
        int bgColor = ColorUtils.getColorByIndex(0);
        ForegroundColorSpan[] fgSpans = this.editContent.getText().getSpans(selStart, selEnd, ForegroundColorSpan.class);
        if (fgSpans != null && fgSpans.length > 0) {
            // Of several spans at the caret, the last one returned wins.
            ForegroundColorSpan fgSpan = fgSpans[fgSpans.length - 1];
            int spanStart = this.editContent.getText().getSpanStart(fgSpan);
            this.editContent.getText().getSpanEnd(fgSpan);
            // An EXCLUSIVE_INCLUSIVE span starting at the cursor does not cover it.
            if ((this.editContent.getText().getSpanFlags(fgSpan) & Spanned.SPAN_EXCLUSIVE_INCLUSIVE) != Spanned.SPAN_EXCLUSIVE_INCLUSIVE || spanStart != selStart) {
                fgColor = fgSpan.getForegroundColor();
            }
        }

        BackgroundColorSpan[] bgSpans = this.editContent.getText().getSpans(selStart, selEnd, BackgroundColorSpan.class);
        if (bgSpans != null && bgSpans.length > 0) {
            BackgroundColorSpan bgSpan = bgSpans[bgSpans.length - 1];
            int spanStart = this.editContent.getText().getSpanStart(bgSpan);
            this.editContent.getText().getSpanEnd(bgSpan);
            if ((this.editContent.getText().getSpanFlags(bgSpan) & Spanned.SPAN_EXCLUSIVE_INCLUSIVE) != Spanned.SPAN_EXCLUSIVE_INCLUSIVE || spanStart != selStart) {
                bgColor = bgSpan.getBackgroundColor();
            }
        }

        setCursorColor(this.editContent, fgColor);
        this.setColorIndicator(fgColor, bgColor);
    }

    /**
     * Maps the intent action to a mode, falling back to NEW_ARTICLE for any other action. A reply
     * action becomes REPLY_ARTICLE only for ReplyType.REPLY_BOARD; any other or missing reply
     * option gives REPLY_ARTICLE_AUTHORONLY.
     */
    private void resolveMode() {
        this.mode = ArticleMode.NEW_ARTICLE;
        if (this.getIntent().getAction().equals("com.velvelor.breezeptt.action.EDIT_ARTICLE")) {
            this.mode = ArticleMode.EDIT_ARTICLE;
        } else if (this.getIntent().getAction().equals("com.velvelor.breezeptt.action.NEW_ARTICLE")) {
            this.mode = ArticleMode.NEW_ARTICLE;
        } else if (this.getIntent().getAction().equals("com.velvelor.breezeptt.action.REPLY_ARTICLE")) {
            if (this.replyOption == ReplyType.REPLY_BOARD) {
                this.mode = ArticleMode.REPLY_ARTICLE;
            } else {
                this.mode = ArticleMode.REPLY_ARTICLE_AUTHORONLY;
            }
        } else if (this.getIntent().getAction().equals("com.velvelor.breezeptt.action.NEW_MAIL")) {
            this.mode = ArticleMode.NEW_MAIL;
        } else if (this.getIntent().getAction().equals("com.velvelor.breezeptt.action.REPLY_MAIL")) {
            this.mode = ArticleMode.REPLY_MAIL;
        }

    }

    /**
     * Sends a new post or a reply, and returns without doing anything in other modes. Both paths
     * may first divert to the one-time signature prompt, which calls back here. A new post enters
     * the board with BoardEnterAction and then runs SendArticleCommand in the EDIT group; a reply
     * runs ReplyEditCommand on identifier, enqueued outside the EDIT group. ArticleTaskListener
     * receives the command's outcome.
     */
    public void submitArticle() {
        PttCommand cmd;
        PttCommand.CommandListener listener;
        if (this.mode == ArticleMode.NEW_ARTICLE) {
            if (!com.velvelor.breezeptt.storage.AppPreferences.getInstance().isPostSignatureOptionShown() && AppPreferences.getInstance().isPttopiaSignatureEnabled()) {
                com.velvelor.breezeptt.storage.AppPreferences.getInstance().markPostSignatureOptionShown();
                showPttopiaPrompt();
                return;
            }

            BoardEnterAction cmdEnter = new BoardEnterAction(this.board);
            cmd = new SendArticleCommand(this.board, this.editTitle.getText(), this.editContent.getText());
            listener = new ArticleTaskListener(this, cmd);
            CommandQueue.getInstance().enqueueInGroup(cmdEnter, PttCommand.CommandGroup.EDIT);
            CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.EDIT);
        } else {
            if (this.mode != ArticleMode.REPLY_ARTICLE && this.mode != ArticleMode.REPLY_ARTICLE_AUTHORONLY) {
                return;
            }

            if (!com.velvelor.breezeptt.storage.AppPreferences.getInstance().isPostSignatureOptionShown() && AppPreferences.getInstance().isPttopiaSignatureEnabled()) {
                com.velvelor.breezeptt.storage.AppPreferences.getInstance().markPostSignatureOptionShown();
                showPttopiaPrompt();
                return;
            }

            // Author-only mode always replies to the author; otherwise the checkbox adds the
            // author's mailbox to the board reply.
            ReplyType replyOption = ReplyType.REPLY_BOARD;
            if (this.mode == ArticleMode.REPLY_ARTICLE_AUTHORONLY) {
                replyOption = ReplyType.REPLY_AUTHOR;
            } else if (this.checkSendToAuthor.isChecked()) {
                replyOption = ReplyType.REPLY_BOARD_AND_AUTHOR;
            }

            cmd = new ReplyEditCommand(this.identifier, replyOption, this.editTitle.getText(), this.editContent.getText());
            listener = new ArticleTaskListener(this, cmd);
            CommandQueue.getInstance().enqueue(cmd);
        }

        ((PttCommand)cmd).setListener((PttCommand.CommandListener)listener);
        // The listener is attached before process() starts the queue.
        CommandQueue.getInstance().process();
    }

    /**
     * Replies to mail mailId addressed to mailReceiverId. The command reports two interactive
     * steps through onProgress: step 1 carries the signature list and opens a picker whose choice
     * goes back through sendLine, and step 2 asks whether to keep a copy and answers with
     * sendYesNo. The progress dialog is hidden at each step because the user must act. A NO_ITEMS
     * error explains that the mail ID no longer exists; other errors only close the progress
     * dialog.
     */
    public void submitMailReply() {
        final MailReplyCommand reply = new MailReplyCommand(this.mailId, this.mailReceiverId, this.editTitle.getText(), this.editContent.getText());
        CommandQueue.getInstance().enqueueInGroup(reply, PttCommand.CommandGroup.EDIT);
        reply.setListener(new PttCommand.CommandListener() {
            public void onError(PttCommand.ErrorCode error, String details) {
                NewEditArticleActivity.this.hideProgress();
                if (error == PttCommand.ErrorCode.NO_ITEMS) {
                    (new androidx.appcompat.app.AlertDialog.Builder(NewEditArticleActivity.this)).setTitle("無法回信").setMessage("無法完成回信動作，郵件ID不存在\n\n注意: 刪除郵件會導致ID變動").setPositiveButton("OK", (DialogInterface.OnClickListener)null).create().show();
                }

            }

            public void onCompleted(Object result) {
                NewEditArticleActivity.this.onPostDone("郵件已寄出");
            }

            public void onProgress(int progress, Object data) {
                if (progress == 1) {
                    SignaturePickerDialog signatureDialog = new SignaturePickerDialog();
                    Bundle args = new Bundle();
                    args.putParcelableArrayList("signatures", (ArrayList)data);
                    signatureDialog.setArguments(args);
                    signatureDialog.setListener(new SignaturePickerDialog.SignatureSelectListener() {
                        public void onSignatureSelected(String sig) {
                            reply.sendLine(sig);
                        }
                    });
                    FragmentTransaction ft = NewEditArticleActivity.this.getSupportFragmentManager().beginTransaction();
                    Fragment prev = NewEditArticleActivity.this.getSupportFragmentManager().findFragmentByTag("signaturepicker");
                    if (prev != null) {
                        ft.remove(prev);
                    }

                    ft.addToBackStack((String)null);
                    signatureDialog.show(ft, "signaturepicker");
                    NewEditArticleActivity.this.hideProgress();
                } else if (progress == 2) {
                    NewEditArticleActivity.this.hideProgress();
                    (new androidx.appcompat.app.AlertDialog.Builder(NewEditArticleActivity.this)).setMessage("已順利寄出，是否自存底稿").setCancelable(false).setPositiveButton("是的", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            reply.sendYesNo(true);
                        }
                    }).setNegativeButton("不要", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            reply.sendYesNo(false);
                        }
                    }).create().show();
                }

            }
        });
        CommandQueue.getInstance().process();
    }

    /**
     * Writes the edited title and content through EditArticleCommand; any error is reported as the
     * server having left article editing, and success ends through onPostDone.
     */
    public void saveEditedArticle() {
        PttCommand cmd = new EditArticleCommand(this.identifier, this.editTitle.getText().toString(), this.editContent.getText());
        cmd.setListener(new PttCommand.CommandListener() {
            public void onError(PttCommand.ErrorCode error, String details) {
                NewEditArticleActivity.this.hideProgress();
                (new androidx.appcompat.app.AlertDialog.Builder(NewEditArticleActivity.this)).setTitle("無法儲存編輯").setMessage("無法儲存編輯，PTT已離開編輯文章狀態").setPositiveButton("OK", (DialogInterface.OnClickListener)null).create().show();
            }

            public void onCompleted(Object result) {
                NewEditArticleActivity.this.onPostDone("編輯成功");
            }
        });
        CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.EDIT);
        CommandQueue.getInstance().process();
    }

    /**
     * Sends the form as new mail to the typed receiver, with the same two interactive steps as
     * submitMailReply but answering step 2 through continueNavigation; errors show the server's
     * details in a toast.
     */
    public void submitNewMail() {
        final ForwardMailCommand mail = new ForwardMailCommand(this.edtInputReceiver.getText().toString(), this.editTitle.getText(), this.editContent.getText());
        CommandQueue.getInstance().enqueueInGroup(mail, PttCommand.CommandGroup.EDIT);
        mail.setListener(new PttCommand.CommandListener() {
            public void onProgress(int progress, Object data) {
                if (progress == 1) {
                    SignaturePickerDialog signatureDialog = new SignaturePickerDialog();
                    Bundle args = new Bundle();
                    args.putParcelableArrayList("signatures", (ArrayList)data);
                    signatureDialog.setArguments(args);
                    signatureDialog.setListener(new SignaturePickerDialog.SignatureSelectListener() {
                        public void onSignatureSelected(String sig) {
                            mail.sendLine(sig);
                        }
                    });
                    FragmentTransaction ft = NewEditArticleActivity.this.getSupportFragmentManager().beginTransaction();
                    Fragment prev = NewEditArticleActivity.this.getSupportFragmentManager().findFragmentByTag("signaturepicker");
                    if (prev != null) {
                        ft.remove(prev);
                    }

                    ft.addToBackStack((String)null);
                    signatureDialog.show(ft, "signaturepicker");
                    NewEditArticleActivity.this.hideProgress();
                } else if (progress == 2) {
                    NewEditArticleActivity.this.hideProgress();
                    (new androidx.appcompat.app.AlertDialog.Builder(NewEditArticleActivity.this)).setMessage("已順利寄出，是否自存底稿").setCancelable(false).setPositiveButton("是的", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mail.continueNavigation(true);
                        }
                    }).setNegativeButton("不要", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mail.continueNavigation(false);
                        }
                    }).create().show();
                }

            }

            public void onCompleted(Object result) {
                NewEditArticleActivity.this.onPostDone("郵件已寄出");
            }

            public void onError(PttCommand.ErrorCode error, String details) {
                NewEditArticleActivity.this.hideProgress();
                ToastUtil.show(NewEditArticleActivity.this, details, Toast.LENGTH_SHORT);
            }
        });
        CommandQueue.getInstance().process();
    }

    /**
     * Asks for edit permission on identifier. Success enables editing and clears any loading
     * dialog; OPERATION_FAILED shows a notice and finishes once it is dismissed, while other
     * errors are ignored here.
     */
    public void lockArticle() {
        PttCommand permCmd = new EditPermissionAction(this.identifier);
        CommandQueue.getInstance().enqueueInGroup(permCmd, PttCommand.CommandGroup.EDIT);
        permCmd.setListener(new PttCommand.CommandListener() {
            public void onError(PttCommand.ErrorCode error, String details) {
                if (error == PttCommand.ErrorCode.OPERATION_FAILED) {
                    NewEditArticleActivity.this.hideKeyboard();
                    (new androidx.appcompat.app.AlertDialog.Builder(NewEditArticleActivity.this)).setMessage("無法編輯此文章").setPositiveButton("OK", (DialogInterface.OnClickListener)null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            NewEditArticleActivity.this.finish();
                        }
                    }).show();
                }

            }

            public void onCompleted(Object result) {
                NewEditArticleActivity.this.enableEditing();
                NewEditArticleActivity.this.dismissLoading();
            }
        });
        CommandQueue.getInstance().process();
    }

    /**
     * Saves an edit. If the terminal is still editing this same article, the text is saved at
     * once. Otherwise the article is entered and fetched again, the lines the fetched copy has
     * after the lastTwoLines anchors are appended to the form by appendQuoteLines, permission is
     * taken again, and saveEditedArticle runs only from that permission callback. An emptied
     * article ends the screen with a toast; an aborted fetch re-enables editing and closes the
     * progress dialog.
     */
    public void fetchAndEdit() {
        Terminal t = Terminal.getInstance();
        if (t.getPttState() instanceof ArticleEditState && this.identifier.equals(PttActions.getArticleIdentifier())) {
            this.saveEditedArticle();
        } else {
            PttCommand cmdEnter = new EnterArticleCommand(this.identifier);
            cmdEnter.setListener(new PttCommand.CommandListener() {
                public void onError(PttCommand.ErrorCode error, String details) {
                    if (error == PttCommand.ErrorCode.ARTICLE_EMPTY) {
                        ToastUtil.show(NewEditArticleActivity.this, "文章已被刪除", Toast.LENGTH_SHORT);
                        NewEditArticleActivity.this.hideProgress();
                        // Set so the fetch's abort callback does not show a second toast.
                        NewEditArticleActivity.this.fetchFailed = true;
                        NewEditArticleActivity.this.finish();
                    }

                }
            });
            final FetchArticleContentCommand cmdFetch = new FetchArticleContentCommand(this.identifier, FetchMode.FETCH_EDIT);
            cmdFetch.setListener(new PttCommand.CommandListener() {
                public void onCompleted(Object result) {
                    SpannableStringBuilder ssb = cmdFetch.buildSpannedContent();
                    NewEditArticleActivity.this.appendQuoteLines(NewEditArticleActivity.this.editContent.getText(), ssb, NewEditArticleActivity.this.lastTwoLines);
                }

                public void onAborted(String reason) {
                    if (!NewEditArticleActivity.this.fetchFailed) {
                        ToastUtil.show(NewEditArticleActivity.this, "擷取資料失敗", Toast.LENGTH_SHORT);
                        NewEditArticleActivity.this.fetchFailed = true;
                    }

                    NewEditArticleActivity.this.enableEditing();
                    NewEditArticleActivity.this.hideProgress();
                }
            });
            PttCommand cmdLock = new EditPermissionAction(this.identifier);
            cmdLock.setListener(new PttCommand.CommandListener() {
                public void onCompleted(Object result) {
                    NewEditArticleActivity.this.saveEditedArticle();
                }
            });
            CommandQueue.getInstance().enqueueInGroup(cmdEnter, PttCommand.CommandGroup.EDIT);
            CommandQueue.getInstance().enqueueInGroup(cmdFetch, PttCommand.CommandGroup.EDIT);
            CommandQueue.getInstance().enqueueInGroup(cmdLock, PttCommand.CommandGroup.EDIT);
            CommandQueue.getInstance().process();
        }
    }

    /**
     * Returns the first stored Draft with this ID, or null if there is none.
     */
    private Draft findDraft(String draftId) {
        RealmQuery<Draft> query = Realm.getDefaultInstance().where(Draft.class);
        query.equalTo("ID", draftId);
        Draft saved = (Draft)query.findFirst();
        return saved;
    }

    /**
     * Keeps the last two lines, each trimmed, joined by "\n". For "a\nb\nc\n" the split drops the
     * trailing empty string, giving "b\nc". A last line of only spaces is skipped too.
     */
    private void extractLastTwoLines(String rawMessage) {
        // Splits on LF or CRLF; String.split drops trailing empty strings.
        String[] lines = rawMessage.split("\r?\n");
        String last2 = "";
        int count = 0;

        for(int i = lines.length - 1; i >= 0; --i) {
            String trimmed = lines[i].trim();
            // Only a blank final line is skipped; a blank line further up counts as one of the
            // two.
            if (i != lines.length - 1 || !TextUtils.isEmpty(trimmed)) {
                if (count >= 2) {
                    break;
                }

                // After the first kept line, the second goes in front with a newline between them.
                if (count == 1) {
                    last2 = "\n" + last2;
                }

                last2 = trimmed + last2;
                ++count;
            }
        }

        this.lastTwoLines = last2;
    }

    /**
     * Stops older color spans from running past a change. It looks at the foreground, then
     * background, spans covering the character at cursorStart; when there are two or more, every
     * one except the last returned is cut to end at cursorStart with its flags kept, or dropped if
     * it starts after cursorStart. Example: spans A 0..10 and B 5..8 at cursorStart 5, with A
     * returned first, leave A as 0..5 and B untouched. Position 0 is never trimmed.
     */
    private void trimSpansAt(int cursorStart) {
        Editable editable = this.editContent.getText();
        int cursorEnd = cursorStart + 1;
        ForegroundColorSpan[] fgSpans = (ForegroundColorSpan[])editable.getSpans(cursorStart, cursorEnd, ForegroundColorSpan.class);
        int spanStart;
        int spanFlags;
        if (cursorStart > 0) {
            if (fgSpans != null && fgSpans.length > 1) {
                for(int i = 0; i < fgSpans.length - 1; ++i) {
                    ForegroundColorSpan fgSpan = fgSpans[i];
                    spanStart = this.editContent.getText().getSpanStart(fgSpan);
                    spanFlags = this.editContent.getText().getSpanFlags(fgSpan);
                    this.editContent.getText().removeSpan(fgSpan);
                    if (spanStart <= cursorStart) {
                        this.editContent.getText().setSpan(fgSpan, spanStart, cursorStart, spanFlags);
                    }
                }
            }

            BackgroundColorSpan[] bgSpans = (BackgroundColorSpan[])this.editContent.getText().getSpans(cursorStart, cursorEnd, BackgroundColorSpan.class);
            if (bgSpans != null && bgSpans.length > 1) {
                for(int i = 0; i < bgSpans.length - 1; ++i) {
                    BackgroundColorSpan bgSpan = bgSpans[i];
                    spanStart = this.editContent.getText().getSpanStart(bgSpan);
                    spanFlags = this.editContent.getText().getSpanFlags(bgSpan);
                    this.editContent.getText().removeSpan(bgSpan);
                    if (spanStart <= cursorStart) {
                        this.editContent.getText().setSpan(bgSpan, spanStart, cursorStart, spanFlags);
                    }
                }
            }
        }

    }

    /**
     * Inserts the uploaded image link as text on a new line at the selection start, followed by a
     * space, and shows a preview over that space once Glide has loaded the local file. The caret
     * moves past inserted text, so insertPos, one before it, is the index of that space.
     */
    private void insertImage(String source, final String sourceFilePath) {
        int selStart = this.editContent.getSelectionStart();
        selStart = Math.max(selStart, 0);
        int selEnd = this.editContent.getSelectionEnd();
        selEnd = Math.max(selEnd, 0);
        String content = "\n" + source + " ";
        this.editContent.getText().insert(selStart, content);
        final int insertPos = this.editContent.getSelectionStart() - 1;
        com.bumptech.glide.Glide.with(this).asBitmap().load(sourceFilePath).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                Drawable d = new BitmapDrawable(resource);
                // The preview is 70% of the display width with the image's aspect ratio: a
                // 1000x500 image on a 1080-pixel display gives ratio 0.5, width 756 and height
                // 378.
                float ratio = (float)resource.getHeight() / (float)resource.getWidth();
                int width = (int)((double)AnsiTextUtils.getDisplayWidth(NewEditArticleActivity.this) * 0.7);
                int scaledHeight = (int)((float)width * ratio);
                d.setBounds(0, 0, width, scaledHeight);
                // When the space is the last character, another space is added so text follows the
                // preview.
                if (insertPos + 1 >= NewEditArticleActivity.this.editContent.getText().length()) {
                    NewEditArticleActivity.this.editContent.getText().insert(NewEditArticleActivity.this.editContent.getText().length(), " ");
                }

                // The span covers only the space, and the line break inserted after it pushes the
                // following text below the picture.
                NewEditArticleActivity.this.editContent.getText().setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), insertPos, insertPos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                NewEditArticleActivity.this.editContent.getText().insert(insertPos + 1, "\n\r");
            }
        });
    }

    /**
     * Parses HTML with the flags overload on API 24 and newer and with the single-argument form
     * before that; flag 0 is the legacy mode.
     */
    public static Spanned toSpanned(String htmlString) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(htmlString, 0);
        } else {
            result = Html.fromHtml(htmlString);
        }

        return (Spanned)result;
    }

    // Tints the EditText cursor through TextView's private fields.
    public static void setCursorColor(EditText view, int color) {
        // Any failure of the reflection, such as a missing field on the running platform, is
        // caught and leaves the cursor as it was.
        try {
            // Opaque black, -16777216, is swapped for a dark grey.
            if (color == -16777216) {
                color = Color.parseColor("#222222");
            }

            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            if (mCursorDrawableRes == null) {
                return;
            }

            mCursorDrawableRes.setAccessible(true);
            int mCursorDrawableResId = mCursorDrawableRes.getInt(view);
            Field mEditor = TextView.class.getDeclaredField("mEditor");
            if (mEditor == null) {
                return;
            }

            mEditor.setAccessible(true);
            Object editor = mEditor.get(view);
            // The cursor resource is loaded, tinted with SRC_IN and installed as both entries of
            // the editor's cursor drawable array.
            Drawable drawable = ContextCompat.getDrawable(view.getContext(), mCursorDrawableResId);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Drawable[] drawables;
            drawables = new Drawable[]{drawable, drawable};
            Field mCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            if (mCursorDrawable == null) {
                return;
            }

            mCursorDrawable.setAccessible(true);
            mCursorDrawable.set(editor, drawables);
            view.setCursorVisible(true);
        } catch (Exception e) {
        }

    }

    /**
     * Removes foreground and background spans in start..end whose flags have bit 256 set; other
     * spans and other flags are kept.
     */
    private void removeColorSpans(int start, int end) {
        Object[] spans = this.editContent.getText().getSpans(start, end, Object.class);
        if (spans != null) {
            for (Object span : spans) {
                if ((this.editContent.getText().getSpanFlags(span) & 256) > 0 && (span instanceof BackgroundColorSpan || span instanceof ForegroundColorSpan)) {
                    this.editContent.getText().removeSpan(span);
                }
            }
        }

    }

    private void showProgress(String message) {
        this.progressDialog = ProgressDialog.show(this, (CharSequence)null, message, true, false);
    }

    /**
     * Flattens the four handled span types into records that each end with ";": FG or BG with
     * color, start, end and flags; DB with four colors, then start, end and flags; NPFG with
     * color, start, end and flags. Example: a ForegroundColorSpan of -65536 over 0..5 with flags
     * 34 gives "FG,-65536,0,5,34;". Other spans, such as images, are not written, and with no
     * spans the result is empty.
     */
    private String serializeSpans(Spanned spanned) {
        int size = spanned.length();
        String result = "";
        Object[] allspans = spanned.getSpans(0, size, Object.class);
        if (allspans != null && allspans.length != 0) {
            for (Object span : allspans) {
                int start = spanned.getSpanStart(span);
                int end = spanned.getSpanEnd(span);
                int flag = spanned.getSpanFlags(span);
                // Classes are compared exactly, so subclasses of these spans are not written.
                if (span.getClass() == ForegroundColorSpan.class) {
                    result = result + "FG," + ((ForegroundColorSpan)span).getForegroundColor() + "," + start + "," + end + "," + flag + ";";
                } else if (span.getClass() == BackgroundColorSpan.class) {
                    result = result + "BG," + ((BackgroundColorSpan)span).getBackgroundColor() + "," + start + "," + end + "," + flag + ";";
                } else if (span.getClass() == TwoToneTextSpan.class) {
                    TwoToneTextSpan twoToneTextSpan = (TwoToneTextSpan)span;
                    result = result + "DB," + twoToneTextSpan.getLeftTextColor() + "," + twoToneTextSpan.getRightTextColor() + "," + twoToneTextSpan.getLeftBackgroundColor() + "," + twoToneTextSpan.getRightBackgroundColor() + "," + start + "," + end + "," + flag + ";";
                } else if (span.getClass() == TextColorSpan.class) {
                    result = result + "NPFG," + ((TextColorSpan)span).getForegroundColor() + "," + start + "," + end + "," + flag + ";";
                }
            }

            return result;
        } else {
            return result;
        }
    }

    /**
     * Rebuilds styled text from serializeSpans output. Records are split on ";" and ",", matched
     * by tag prefix, and skipped when they have too few fields; an empty span string yields plain
     * text. A number that does not parse throws NumberFormatException to the caller, and ranges go
     * straight to setSpan, so they must fit plainText.
     */
    private SpannableStringBuilder deserializeSpans(String plainText, String spannedText) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(plainText);
        String[] spans = spannedText.split(";");
        if (spans != null && spans.length != 0) {
            for (String span : spans) {
                String[] data;
                int fgColor;
                int start;
                int end;
                int flag;
                if (span.startsWith("FG")) {
                    data = span.split(",");
                    if (data.length >= 5) {
                        fgColor = Integer.parseInt(data[1]);
                        start = Integer.parseInt(data[2]);
                        end = Integer.parseInt(data[3]);
                        flag = Integer.parseInt(data[4]);
                        ssb.setSpan(new ForegroundColorSpan(fgColor), start, end, flag);
                    }
                } else if (span.startsWith("BG")) {
                    data = span.split(",");
                    if (data.length >= 5) {
                        fgColor = Integer.parseInt(data[1]);
                        start = Integer.parseInt(data[2]);
                        end = Integer.parseInt(data[3]);
                        flag = Integer.parseInt(data[4]);
                        ssb.setSpan(new BackgroundColorSpan(fgColor), start, end, flag);
                    }
                } else if (span.startsWith("DB")) {
                    data = span.split(",");
                    // DB records need eight fields; the last three are the range and flags, as
                    // serializeSpans writes them.
                    if (data.length >= 8) {
                        fgColor = Integer.parseInt(data[1]);
                        start = Integer.parseInt(data[2]);
                        end = Integer.parseInt(data[3]);
                        flag = Integer.parseInt(data[4]);
                        int start2 = Integer.parseInt(data[5]);
                        int end2 = Integer.parseInt(data[6]);
                        int flag2 = Integer.parseInt(data[7]);
                        ssb.setSpan(new TwoToneTextSpan(fgColor, end, start, flag), start2, end2, flag2);
                    }
                } else if (span.startsWith("NPFG")) {
                    data = span.split(",");
                    if (data.length >= 5) {
                        fgColor = Integer.parseInt(data[1]);
                        start = Integer.parseInt(data[2]);
                        end = Integer.parseInt(data[3]);
                        flag = Integer.parseInt(data[4]);
                        ssb.setSpan(new TextColorSpan(fgColor), start, end, flag);
                    }
                }
            }

            return ssb;
        } else {
            return ssb;
        }
    }

    /**
     * Replaces the placeholder with one button per category. A button is preselected when title
     * begins with "[category]", setting selectedCategory to its 1-based slot; the title "[News]
     * hi" with News third selects slot 3. A click clears every highlight, highlights that button
     * and calls selectCategory with its 0-based index.
     */
    private void renderCategoryBar(String[] categories, String title) {
        this.categoryBar.removeAllViews();
        this.categoryBar.setVisibility(View.VISIBLE);

        for(int i = 0; i < categories.length; ++i) {
            String category = categories[i];
            Button button = new Button(this);
            button.setText(category);
            button.setTextColor(-1);
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_selector));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AnsiTextUtils.dpToPx(70.0F), AnsiTextUtils.dpToPx(45.0F));
            layoutParams.setMargins(0, 0, AnsiTextUtils.dpToPx(4.0F), 0);
            button.setLayoutParams(layoutParams);
            button.setTextSize(1, 16.0F);
            this.categoryBar.addView(button);
            if (title != null && title.startsWith("[" + category + "]")) {
                button.setSelected(true);
                this.selectedCategory = i + 1;
            }

            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    for(int j = 0; j < NewEditArticleActivity.this.categoryBar.getChildCount(); ++j) {
                        NewEditArticleActivity.this.categoryBar.getChildAt(j).setSelected(false);
                    }

                    button.setSelected(true);
                    NewEditArticleActivity.this.selectCategory(index);
                }
            });
        }

    }

    /**
     * Turns the listing match into an AID with ArticleInfoCommand and keeps AID, title, author and
     * extra (a null extra becomes "") for the follow step in onPostDone. It then records the post
     * in ArticleStore with kind "post" and reports success.
     */
    private void queryPostedArticle(ArticleIdentifier aid, final String title, final String author) {
        Logger.logDebug("EDIT", "queryPostedArticleAID:" + aid);
        PttCommand cmdArticleInfo = new ArticleInfoCommand(aid, true);
        cmdArticleInfo.setListener(new PttCommand.CommandListener() {
            public void onCompleted(Object result) {
                ArticleInfoCommand.Result info = (ArticleInfoCommand.Result)result;
                NewEditArticleActivity.this.postedAid = info.aid;
                NewEditArticleActivity.this.postedTitle = title;
                NewEditArticleActivity.this.postedAuthor = author;
                NewEditArticleActivity.this.postedExtra = info.extra == null ? "" : info.extra;
                NewEditArticleActivity.this.savePostedArticle(NewEditArticleActivity.this.board, info.aid, title, author, NewEditArticleActivity.this.postedExtra);
                NewEditArticleActivity.this.onPostDone(NewEditArticleActivity.this.getPostSuccessText());
            }
        });
        CommandQueue.getInstance().enqueueInGroup(cmdArticleInfo, PttCommand.CommandGroup.EDIT);
        CommandQueue.getInstance().process();
    }

    private void savePostedArticle(String board, String aid, String fullTitle, String author, String extra) {
        Logger.logDebug("EDIT", "savePostedArticle: board=" + board + " AID=" + aid + " fullTitle=" + fullTitle + " author=" + author);
        ArticleStore.recordArticleRead(board, aid, fullTitle, author, extra, "post");

    }

    /**
     * Loads the article into the form in the given mode after entering it; editing is off and the
     * delayed loading dialog armed meanwhile. fetchFailed is reset so a failure toast can show
     * again for this fetch.
     */
    public void fetchArticleContent(final FetchMode fetchMode) {
        this.disableEditing();
        this.fetchFailed = false;
        PttCommand cmdEnter = new EnterArticleCommand(this.identifier);
        this.scheduleLoading();
        cmdEnter.setListener(new PttCommand.CommandListener() {

            public void onError(PttCommand.ErrorCode error, String details) {
                if (error == PttCommand.ErrorCode.ARTICLE_EMPTY) {
                    ToastUtil.show(NewEditArticleActivity.this, "文章已被刪除", Toast.LENGTH_SHORT);
                    NewEditArticleActivity.this.fetchFailed = true;
                    NewEditArticleActivity.this.finish();
                }

            }
        });
        final FetchArticleContentCommand fetch = new FetchArticleContentCommand(this.identifier, fetchMode);
        fetch.setListener(new PttCommand.CommandListener() {
            public void onPartial(Object result) {
            }

            public void onCompleted(Object result) {
                // Only an edit takes its title from the fetched article.
                if (NewEditArticleActivity.this.mode == ArticleMode.EDIT_ARTICLE) {
                    NewEditArticleActivity.this.editTitle.setText(fetch.getTitle());
                }

                NewEditArticleActivity.this.enableEditing();
                NewEditArticleActivity.this.dismissLoading();
                NewEditArticleActivity.this.fetchDone = true;
                SpannableStringBuilder ssb = fetch.buildSpannedContent();
                // A quote gets a trailing CRLF so the user's own text starts on a fresh line.
                if (fetchMode == FetchMode.FETCH_QUOTE) {
                    ssb.append("\r\n");
                }

                // setText runs with suppressEvents set so the watcher neither marks the content
                // changed nor rewrites span flags, and both change flags are cleared afterwards.
                NewEditArticleActivity.this.suppressEvents = true;
                NewEditArticleActivity.this.editContent.setText(ssb);
                NewEditArticleActivity.this.suppressEvents = false;
                NewEditArticleActivity.this.contentChanged = false;
                NewEditArticleActivity.this.titleChanged = false;
                // For edits, the anchors for a later fetchAndEdit are taken from the fetched text
                // before permission is requested.
                if (NewEditArticleActivity.this.mode == ArticleMode.EDIT_ARTICLE) {
                    NewEditArticleActivity.this.extractLastTwoLines(ssb.toString());
                    NewEditArticleActivity.this.lockArticle();
                }

            }

            public void onAborted(String reason) {
                if (!NewEditArticleActivity.this.fetchFailed) {
                    ToastUtil.show(NewEditArticleActivity.this, "擷取資料失敗", Toast.LENGTH_SHORT);
                    NewEditArticleActivity.this.fetchFailed = true;
                }

                NewEditArticleActivity.this.enableEditing();
                NewEditArticleActivity.this.dismissLoading();
            }
        });
        CommandQueue.getInstance().enqueueInGroup(cmdEnter, PttCommand.CommandGroup.EDIT);
        CommandQueue.getInstance().enqueueInGroup(fetch, PttCommand.CommandGroup.EDIT);
        CommandQueue.getInstance().process();
    }

    private void appendQuoteLines(Editable existingContent, Editable newContent, String last2) {
        String newArticle = newContent.toString();
        String[] lines = newArticle.split("\r?\n");
        if (!TextUtils.isEmpty(last2)) {
            String[] anchors = last2.split("\r?\n");
            if (anchors.length < 2) {
                return;
            }

            int i = lines.length - 1;
            int firstQuotePos = -1;

            while(i >= 0) {
                if (lines[i].trim().equals(anchors[1]) && i - 1 >= 0 && lines[i - 1].trim().equals(anchors[0])) {
                    firstQuotePos = i + 1;
                    break;
                }

                --i;
            }

            if (firstQuotePos > 0) {
                Matcher m = AnsiTextUtils.linePattern.matcher(newArticle);

                // Each match of AnsiTextUtils.linePattern counts as one line index; group 1 of the
                // match is appended, after a newline unless the content already ends with one.
                for(int currentPos = 0; m.find(); ++currentPos) {
                    if (currentPos >= firstQuotePos && currentPos < lines.length) {
                        if (!existingContent.toString().endsWith("\n")) {
                            existingContent.append("\n");
                        }

                        existingContent.append(newContent.subSequence(m.start(1), m.end(1)));
                    }
                }
            }

        }
    }

    /**
     * A background equal to color index 0 clears the button background; the foreground tints the
     * icon.
     */
    private void setColorIndicator(int forecolor, int backcolor) {
        if (backcolor == ColorUtils.getColorByIndex(0)) {
            this.imgTextColor.setBackground((Drawable)null);
        } else {
            this.imgTextColor.setBackgroundColor(backcolor);
        }

        this.imgTextColor.setColorFilter(forecolor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Puts a category template into the content. Unchanged content is replaced silently; changed
     * content is replaced only after the user agrees, and not at all when the template is blank.
     * The change flag is cleared after each replace because setText fires the content watcher.
     */
    public void confirmReplaceContent(final SpannableStringBuilder ssb) {
        if (!TextUtils.isEmpty(ssb.toString().trim()) || !this.contentChanged) {
            if (!this.contentChanged) {
                this.editContent.setText(ssb);
                this.contentChanged = false;
            } else {
                Dialog dialog = (new androidx.appcompat.app.AlertDialog.Builder(this)).setTitle("警告").setMessage("插入分類範本會刪除所有內容, 是否要插入範本?").setNegativeButton("不要, 請保留原來內容", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        NewEditArticleActivity.this.editContent.setText(ssb);
                        NewEditArticleActivity.this.contentChanged = false;
                    }
                }).setCancelable(false).create();
                dialog.show();
            }

        }
    }

    /**
     * Adds a color span over start..end. For a default color (foreground index 7 or background
     * index 0), existing spans of the same class in the range are examined first. One that ends
     * exactly at start has its end made exclusive (EXCLUSIVE_INCLUSIVE to EXCLUSIVE_EXCLUSIVE,
     * INCLUSIVE_INCLUSIVE to INCLUSIVE_EXCLUSIVE), so text typed at start no longer extends it,
     * and no new span is added. Any span that overlaps further forces a new default span. When the
     * search finds no spans at all, nothing is added.
     */
    private void applyColorSpan(CharacterStyle span, int start, int end) {
        Logger.logDebug("EDT", "setColorSpan span: " + span.getClass() + " " + start + ":" + end);
        boolean define = true;
        if (span instanceof ForegroundColorSpan && ColorUtils.findColorIndex(((ForegroundColorSpan)span).getForegroundColor()) == 7 || span instanceof BackgroundColorSpan && ColorUtils.findColorIndex(((BackgroundColorSpan)span).getBackgroundColor()) == 0) {
            Logger.logDebug("EDT", "use default fg/bg, correct existing span");
            CharacterStyle[] existSpans = (CharacterStyle[])this.editContent.getText().getSpans(start, end, span.getClass());
            if (existSpans != null) {
                define = false;

                for (CharacterStyle existSpan : existSpans) {
                    if (existSpan.getClass() == span.getClass()) {
                        int spanStart = this.editContent.getText().getSpanStart(existSpan);
                        int spanEnd = this.editContent.getText().getSpanEnd(existSpan);
                        int spanFlags = this.editContent.getText().getSpanFlags(existSpan);
                        Logger.logDebug("EDT", "find existing span:  " + spanStart + " : " + spanEnd + " flags=" + spanFlags);
                        if (spanEnd == start) {
                            Logger.logDebug("EDT", "connected span, correct it");
                            if (spanFlags == Spanned.SPAN_EXCLUSIVE_INCLUSIVE) {
                                spanFlags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                            } else if (spanFlags == Spanned.SPAN_INCLUSIVE_INCLUSIVE) {
                                spanFlags = Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
                            }

                            this.editContent.getText().removeSpan(existSpan);
                            this.editContent.getText().setSpan(existSpan, spanStart, spanEnd, spanFlags);
                        } else {
                            Logger.logDebug("EDT", "has overlayed span");
                            define = true;
                        }
                    }
                }
            }
        }

        if (define) {
            Logger.logDebug("EDT", "insert new span");
            // A real range uses EXCLUSIVE_INCLUSIVE so typing at its end keeps the color; a caret
            // position gets a zero-length INCLUSIVE_INCLUSIVE span that the next typed character
            // falls into.
            if (end > start) {
                this.editContent.getText().setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                this.editContent.getText().setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

    }

    /**
     * Final step of every successful send. Only new posts and board replies whose AID was found go
     * on to the follow step, decided by the auto-follow preference: "ask" shows a dialog, "yes"
     * follows at once, and any other value skips it. Every branch ends in saveDraftAndFinish, in
     * the ask case only after a button is pressed.
     */
    void onPostDone(CharSequence message) {
        this.hideProgress();
        ToastUtil.show(this, message, Toast.LENGTH_LONG);
        if (this.mode != ArticleMode.NEW_ARTICLE && this.mode != ArticleMode.REPLY_ARTICLE) {
            this.saveDraftAndFinish();
        } else if (this.postedAid == null) {
            this.saveDraftAndFinish();
        } else if (AppPreferences.getInstance().getAutoFollowOnPostArticle().equals("ask")) {
            (new androidx.appcompat.app.AlertDialog.Builder(this)).setTitle("發文成功").setMessage("是否要追蹤這篇文章?").setCancelable(false).setPositiveButton("是的", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ArticleStore.monitorArticle(NewEditArticleActivity.this.board, NewEditArticleActivity.this.postedAid, NewEditArticleActivity.this.postedAuthor, NewEditArticleActivity.this.postedExtra, NewEditArticleActivity.this.postedTitle);
                    ToastUtil.show(NewEditArticleActivity.this, "已加入追蹤文章", Toast.LENGTH_SHORT);
                    NewEditArticleActivity.this.saveDraftAndFinish();
                }
            }).setNegativeButton("不要", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    NewEditArticleActivity.this.saveDraftAndFinish();
                }
            }).create().show();
        } else if (AppPreferences.getInstance().getAutoFollowOnPostArticle().equals("yes")) {
            ArticleStore.monitorArticle(this.board, this.postedAid, this.postedAuthor, this.postedExtra, this.postedTitle);
            ToastUtil.show(this, "發文文章自動追蹤中", Toast.LENGTH_SHORT);
            this.saveDraftAndFinish();
        } else {
            this.saveDraftAndFinish();
        }

    }

    /**
     * Set once by resolveMode and read by every mode-dependent branch; getModeName and
     * buildDraftKey give each value its own name and key part.
     */
    enum ArticleMode {
        NEW_ARTICLE,
        EDIT_ARTICLE,
        REPLY_ARTICLE,
        NEW_MAIL,
        REPLY_MAIL,
        REPLY_ARTICLE_AUTHORONLY
    }

    /**
     * Callback for the image upload: success inserts the returned link with a local preview, while
     * failure only closes the upload dialog and shows a short notice.
     */
    private class ImageUploadCallback implements Callback<ImgurResponse> {
        private ImageUploadCallback() {
        }

        public void success(ImgurResponse result, Response response) {
            Logger.logDebug("EDT", "upload success: obj=" + result.data.toString());
            NewEditArticleActivity.this.hideUploadDialog();
            NewEditArticleActivity.this.insertImage(result.data.link, NewEditArticleActivity.this.imageFile.getAbsolutePath());
        }

        public void failure(RetrofitError error) {
            Logger.logWarning("EDT", "error=" + error);
            NewEditArticleActivity.this.hideUploadDialog();
            Snackbar.make(NewEditArticleActivity.this.editContent, "上傳失敗", 0).show();
        }
    }
}
