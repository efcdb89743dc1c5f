/*
 * Renders a multi-line comment ("push") composer inside an article view, with one editable row per
 * line of a PushInput item, and keeps the rows and the item's entry list in step. bind builds the
 * first row once, syncs the rows through updateEntries, and sets the type button and hint from the
 * item's sender state (ready, blocked, forbidden, timer). Text watchers split a row at a line
 * break and reflow text beyond the sender's pendingCount Big5 byte limit into further rows. After
 * each edit, the rows are refreshed so only the focused row shows the summary, send and upload
 * icons. The send icon hands the non-empty row texts to ArticleUtils.fetchAll with a
 * PushSendCallback, and the upload icon sends a picked image to Imgur and appends the returned
 * link.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.UI.DetectBackspaceEditText;
import com.velvelor.breezeptt.base.PermissionAwareActivity;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.articleView.ArticleUtils;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.PushInput;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;
import com.velvelor.breezeptt.command.PushCommand;
import com.velvelor.breezeptt.command.ReplyWaitAction;
import com.velvelor.breezeptt.imgur.FilePathResolver;
import com.velvelor.breezeptt.imgur.ImgurResponse;
import com.velvelor.breezeptt.imgur.ImgurUpload;
import com.velvelor.breezeptt.imgur.ImgurUploader;
import com.velvelor.breezeptt.terminal.Terminal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PushInputViewHolder extends BaseViewHolder {

    /**
     * Parallel to inputContainer's children: entries.get(i) is the holder of child view i, and
     * updateEntries and insertEntry keep both lists changing at the same index.
     */
    List<EntryHolder> entries = new ArrayList<>();

    LinearLayout inputContainer;
    DetectBackspaceEditText editor;
    MaterialButton typeButton;
    PermissionAwareActivity host;
    /**
     * Only decides whether a send click logs the live-mode analytics event.
     */
    boolean fromBoard = false;
    /**
     * Guards bind so the first row is created once per holder; later binds reuse it as editor and
     * typeButton.
     */
    boolean initialized = false;
    /**
     * Set by showUploadProgress and cleared by hideUploadProgress; null while no upload dialog is
     * showing.
     */
    private ProgressDialog uploadDialog = null;

    public PushInputViewHolder(PermissionAwareActivity host, View itemView, boolean fromBoard) {
        super(itemView);
        this.host = host;
        this.fromBoard = fromBoard;

        inputContainer = (LinearLayout) itemView.findViewById(R.id.inputs);
        // Empties the container so that rows enter it only through bind and insertEntry, which
        // keeps it index-aligned with entries.
        inputContainer.removeAllViews();
    }

    /**
     * Brings the rows into line with target's entry list: it drops surplus rows from the end,
     * appends rows for new entries, then pushes the item, state and text into every row. With 3
     * rows and 1 entry, it removes at index 1 twice; with 1 row and 3 entries, it inserts rows at
     * 1 and 2.
     */
    final void updateEntries(final PushInput target) {

        if(inputContainer.getChildCount()>target.getEntries().size()){
            int start = target.getEntries().size(), cnt = inputContainer.getChildCount();
            for(int i=start;i<cnt;i++){
                // Always removes at start, because the following children shift down after each
                // removal; removing at i would skip views and run past the end.
                inputContainer.removeViewAt(start);
                entries.remove(start);
            }
        }


        // Iterates a copy because insertEntry calls saveTexts, which passes every row's text to
        // target.setEntryTexts in the middle of this loop.
        List<PushInput.PushEntry> entryList = new ArrayList<>(target.getEntries());
        for(int i=0;i<entryList.size();i++){
            PushInput.PushEntry entry = entryList.get(i);

            // Only fires when i is one past the last row, so each insert appends at
            // entries.size().
            if(i>entries.size()-1) insertEntry(entry.text, i, target);

            entries.get(i).setItem(target);
            entries.get(i).setState(entry.state, i);
            // setText skips equal strings, so unchanged rows do not fire their watcher.
            entries.get(i).setText(entry.text);
        }
    }
    /**
     * Collects every row's text in row order, including empty rows, and writes the list to the
     * item.
     */
    private void saveTexts(final PushInput target){
        ArrayList<String> texts =  new ArrayList<>();
        for(EntryHolder entry:entries){
            texts.add(entry.getText());
        }

        target.setEntryTexts(texts);
    }
    /**
     * Removes the previous watcher first: bind calls this for every row on each rebind, and
     * without removal the watchers would stack and one edit would be handled several times.
     */
    private void bindEntryListeners(final PushInput target, final EntryHolder entry){

        if (entry.textWatcher != null) entry.editText.removeTextChangedListener(entry.textWatcher);
        entry.textWatcher = new EntryTextWatcher(entry.editText, target);
        entry.editText.addTextChangedListener(entry.textWatcher);

        entry.editText.setOnBackspaceListener(new AnsiActionListener(this, entry, target));

    }
    /**
     * Walks the rows top to bottom. It trims each row to pendingCount Big5 bytes and prepends the
     * trimmed tail to the next row. Overflow from the last row becomes a new row, and the pass
     * then runs again. If the caret sat at the end of an overflowing row, focus moves to the row
     * that receives its tail.
     */
    private void reflowText(final PushInput pushItem) {

        ReplyWaitAction.ReplyInfo info = pushItem.getSender();

        String carried = null;
        boolean refocus = false;
        boolean isFromEnd = false;
        // Iterates a snapshot because setText on a row fires that row's watcher, which can insert
        // into entries.
        List<EntryHolder> list = new ArrayList<>(entries);
        for (EntryHolder entry : list) {

            final DetectBackspaceEditText editText = entry.editText;

            if (carried != null) {
                editText.setText(carried + editText.getText());
                // Puts the caret just after the carried text, where typing left off in the row
                // above.
                editText.setSelection(carried.length());
                // refocus lets only the first row that receives text from an end-of-row caret take
                // focus.
                if (isFromEnd && !refocus) {
                    editText.requestFocus();
                    refocus = true;
                }
                carried = null;
            }

            String text = editText.getText().toString();
            // Read before trimming, so it records whether the user was typing at the very end of
            // this row.
            isFromEnd = editText.getSelectionStart() == editText.getText().length();

            // text beyond the line's byte limit is carried over to the next entry
            int byteLen = AnsiTextUtils.getBig5Length(text);
            if (byteLen > info.pendingCount) {
                // Scans back from the last character, subtracting each character's Big5 length
                // until the excess is covered; pos++ undoes the final decrement. With pendingCount
                // 10 and six 2-byte characters (12 bytes), the excess is 2 and the last character
                // clears it, so pos ends at 5 and one character is carried.
                int pos = text.length()-1;
                int carryOverByteCount = byteLen-info.pendingCount;
                for (;pos>=0&&carryOverByteCount>0;pos--){
                    carryOverByteCount-=AnsiTextUtils.getBig5Length(text.substring(pos, pos+1));
                }
                pos++;
                if(pos<text.length()&&pos>=0) {
                    carried = text.substring(pos);
                    // Deleting through the Editable fires this row's watcher again.
                    editText.getText().delete(pos, text.length());
                }
            }
        }

        if (carried != null) {
            // insertEntry also writes all row texts back to the item.
            insertEntry(carried, entries.size(), pushItem);
            if (isFromEnd && !refocus) {
                entries.get(entries.size() - 1).editText.requestFocus();
            }
            refreshEntryVisibility(pushItem, entries.get(entries.size() - 1));
            // Runs again on a later UI-thread turn instead of recursing at once; each pass trims
            // the newest row, so a long paste ends up spread over as many rows as it needs.
            editor.post(() -> reflowText(pushItem));
        }
    }

    /**
     * Inflates push_input_item without attaching it to parent, and returns a holder with fromBoard
     * false.
     */
    public static PushInputViewHolder create(PermissionAwareActivity host, ViewGroup parent) {

        Logger.logVerbose("PUSH", "create PushInputViewHolder");
        LayoutInflater inflater = host.getLayoutInflater();
        View view = inflater.inflate(R.layout.push_input_item, parent, false);
        return new PushInputViewHolder(host, view, false);
    }

    /**
     * Adds the row view and its holder at the same index in the container and in entries, fills in
     * its text, binds its listeners and saves all texts to the item. An index of -1 is ignored.
     */
    private void insertEntry(String remainingText, int insertIdx, final PushInput target) {

        if (insertIdx == -1){
            return;
        }

        EntryHolder holder = new EntryHolder(host, inputContainer, target,false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputContainer.addView(holder.root, insertIdx, params);

        entries.add(insertIdx, holder);
        holder.editText.setText(remainingText);

        // Replaces the watcher that the EntryHolder constructor already bound when target is
        // non-null.
        bindEntryListeners(target,holder);

        saveTexts(target);
    }


    /**
     * Only enabling sets the white icon tint; disabling leaves the tint as it was.
     */
    void setSendEnabled(boolean status) {
        if (status) {
            typeButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
            typeButton.setEnabled(true);
        } else {
            typeButton.setEnabled(false);
        }
    }

    /**
     * Stores the mode on the item and swaps the icon: PUSH shows like, BOO dislike, ARROW comment.
     */
    public void setPushType(PushInput target, PushCommand.PushKind kind) {

        target.setPushMode(kind);
        switch (kind) {
            case PUSH:
                typeButton.setIconResource(R.drawable.action_like);
                break;
            case BOO:
                typeButton.setIconResource(R.drawable.action_dislike);
                break;
            case ARROW:
                typeButton.setIconResource(R.drawable.action_comment);
                break;
        }
    }

    /**
     * Creates the first row once and syncs all rows to the item. It then picks the push type,
     * enabled state and hint from the sender, and rebinds the watchers only when the sender is
     * ready. When the item's loading flag is set, it focuses the last row and opens the keyboard.
     */
    @Override
    public void bind(ArticleCounter item, int position) {
        super.bind(item, position);

        Logger.logVerbose("PUSH", "bindView");
        PushInput target = (PushInput) item;

        if (!initialized) {

            initialized = true;
            // isFirstInput true marks this row as the one that shows the type button while editing
            // and the coloured mode symbol once sent.
            EntryHolder holder = new EntryHolder(host, inputContainer, target,true);
            entries.add(holder);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Index 0 in the container matches index 0 in entries.
            inputContainer.addView(holder.root, 0, params);

            typeButton = holder.typeButton;
            editor = holder.editText;
        }

        updateEntries(target);
        if (target.getSender() == null) {
            setPushType(target, PushCommand.PushKind.PUSH);
            setSendEnabled(false);
        } else {
            // Not ready disables send. Blocked forces ARROW, and forbidden forces PUSH. Otherwise
            // the mode resets to PUSH unless hasFailed is set, which the type menu does, so a mode
            // the user picked survives rebinds.
            setSendEnabled(true);
            if (!target.getSender().ready) {
                setSendEnabled(false);
            } else if (target.getSender().blocked) {
                setPushType(target, PushCommand.PushKind.ARROW);
            } else if (target.getSender().forbidden) {
                setPushType(target, PushCommand.PushKind.PUSH);
            } else if (!target.hasFailed()) {
                setPushType(target, PushCommand.PushKind.PUSH);
            }
        }

        // Watchers are rebound only when the sender is ready; otherwise the editor is disabled and
        // the hint explains why.
        if (target.getSender() != null && target.getSender().ready) {
            editor.setEnabled(true);
            editor.setHint("點此開始輸入推文...");
            for (EntryHolder entry : entries) {

                bindEntryListeners(target, entry);

            }
        } else {
            editor.setEnabled(false);
            if (target.getSender() != null) {
                if (target.getSender().hasTimer) {
                    // Rounds the remaining time up to whole seconds: 1200 ms shows 2, 1000 ms
                    // shows 1.
                    int neededLeftSeconds = (int) Math.ceil((((double)target.getSender().remainingMillis()) / 1000.0));
                    editor.setHint("本板禁止快速連續推文，請再等 " + neededLeftSeconds + " 秒");
                } else {
                    editor.setHint(target.getSender().message);
                }
            } else {
                editor.setHint("等待讀取中");
            }
        }

        // Set again on every bind so the click captures the current target.
        typeButton.setOnClickListener(view -> showActionMenu(typeButton, target));

        // A one-shot request: clearing the flag keeps later binds from stealing focus again.
        if (target.isLoading()) {

            EditText editText = entries.get(entries.size()-1).editText;

            target.setLoading(false);
            editText.requestFocus();
            // Asks for the soft keyboard half a second after requesting focus, using SHOW_FORCED.
            editText.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }, 500);
        }
    }
    /**
     * Compares by reference; returns -1 when the editor is not one of this holder's rows.
     */
    private int indexOfEntry(EditText editText) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).editText == editText) {
                return i;
            }
        }
        return -1;
    }

    private void showUploadProgress(){
        // Shows an indeterminate dialog that cannot be cancelled; only hideUploadProgress
        // dismisses it.
        uploadDialog = ProgressDialog.show(host, null,"上傳照片中", true, false);
    }
    /**
     * Builds the type menu from the sender. Blocked offers only the arrow, labelled with the
     * sender's message. Forbidden offers push and arrow, and otherwise push, boo and arrow are
     * offered. Item ids 0, 1 and 2 map to PUSH, BOO and ARROW. Without a sender, nothing is shown.
     */
    private void showActionMenu(Button button, final PushInput target) {

        LayoutInflater inflater = LayoutInflater.from(button.getContext());
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.ansi_popup_window, null);

        PopupMenu popup = new PopupMenu(button.getContext(), button);
        if (target.getSender() == null) {
            return;
        } else if (target.getSender().blocked) {
            popup.getMenu().add(0, 2, 0, "→  " + target.getSender().message);
        } else if (target.getSender().forbidden) {
            popup.getMenu().add(0, 0, 0, "推");
            popup.getMenu().add(0, 2, 0, "→");
        } else {
            popup.getMenu().add(0, 0, 0, "推");
            popup.getMenu().add(0, 1, 0, "噓");
            popup.getMenu().add(0, 2, 0, "→");
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Marking the item failed stops bind from resetting the chosen mode back to PUSH.
                target.setFailed(true);
                switch (menuItem.getItemId()) {
                    case 0:
                        setPushType(target, PushCommand.PushKind.PUSH);
                        break;
                    case 1:
                        setPushType(target, PushCommand.PushKind.BOO);
                        break;
                    case 2:
                        setPushType(target, PushCommand.PushKind.ARROW);
                        break;
                }
                return false;
            }
        });

        popup.show();
    }


    /**
     * Copies one row's text into the item's entry at the same index, only when the index is below
     * both list sizes.
     */
    public void syncEntryText(int index, PushInput pushItem) {
        if(index<pushItem.getEntries().size()&&index<entries.size()){
            pushItem.getEntries().get(index).setText(entries.get(index).getText());
        }
    }

    /**
     * The right padding reserves room for the visible icons: 40dp for send and 46dp for upload, so
     * 86dp with both and 0 with neither. The other sides stay at 5dp.
     */
    private void updatePadding(final EntryHolder holder) {
        int padding = 0;
        if (holder.sendImage.getVisibility() == View.VISIBLE) {
            padding += AnsiTextUtils.dpToPx(40);
        }
        if (holder.uploadImage.getVisibility() == View.VISIBLE) {
            padding += AnsiTextUtils.dpToPx(46);
        }

        holder.editText.setPadding(AnsiTextUtils.dpToPx(5),AnsiTextUtils.dpToPx(5),padding,AnsiTextUtils.dpToPx(5));
    }

    /**
     * Only currEntry shows the summary and upload icon, plus the send icon when at least one entry
     * is filled. Every other row hides them, with the summary kept INVISIBLE so it holds its
     * space. While any entry is sending, all rows hide them.
     */
    public void refreshEntryVisibility(PushInput target, EntryHolder currEntry) {

        // Holds the item's filled-entry count; the send icon shows only when it is above zero.
        int entryBytes = target.countFilledEntries();

        boolean hideSend = target!=null&&target.countSending() > 0;

        for (EntryHolder holder : entries) {

            if (holder == currEntry && !hideSend) {
                holder.summaryText.setVisibility(View.VISIBLE);
                if (entryBytes > 0) {
                    holder.sendImage.setVisibility(View.VISIBLE);
                } else {
                    holder.sendImage.setVisibility(View.GONE);
                }
                holder.uploadImage.setVisibility(View.VISIBLE);
            } else {
                holder.summaryText.setVisibility(View.INVISIBLE);
                holder.sendImage.setVisibility(View.GONE);
                holder.uploadImage.setVisibility(View.GONE);
            }

            updatePadding(holder);

        }

        currEntry.updateSummary();
    }

    /**
     * Handles the upload result for the row that started it. On success, it closes the dialog and
     * appends the returned link, adding a space first when the row already has text. On failure,
     * it closes the dialog and shows a snackbar anchored to the first row's editor.
     */
    private class UploadCallback implements Callback<ImgurResponse> {

        EditText target;
        public UploadCallback(EditText target) {

            this.target = target;
        }

        @Override
        public void success(ImgurResponse imgurResponse, Response response) {

            Logger.logVerbose("EDT", "upload success: obj=" + imgurResponse.data.toString());

            hideUploadProgress();

            CharSequence curr = target.getText();
            if( curr.length()!=0){
                curr = curr + " ";

            }
            // setText fires the row's watcher, which syncs the item and may reflow if the link
            // pushes the row over the byte limit.
            target.setText(curr+imgurResponse.data.link);


        }

        @Override
        public void failure(RetrofitError error) {
            Logger.logDebug("EDT", "error="+error);
            hideUploadProgress();
            Snackbar.make(editor, "上傳失敗", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing when no dialog is showing.
     */
    private void hideUploadProgress() {
        if(uploadDialog!=null){
            uploadDialog.dismiss();
            uploadDialog = null;
        }
    }

    class EntryTextWatcher implements TextWatcher {

        EditText editText;
        PushInput pushItem;

        public EntryTextWatcher(EditText editText, PushInput pushInput) {
            this.editText = editText;
            this.pushItem = pushInput;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s.length() == 0) {

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Looks up the row's index on every edit, because rows can be inserted above it.
            int currEntryIndex = indexOfEntry(editText);

            final String value = s.toString();

            if (s.length() != 0) {
                pushItem.requestSend();
            }

            syncEntryText(currEntryIndex, pushItem);

            // An empty row only refreshes the icons; there is nothing to split or reflow.
            if (s.length() == 0) {
                if(currEntryIndex!=-1) refreshEntryVisibility(pushItem, entries.get(currEntryIndex));
                return;
            }

            // a line break moves the rest of the text into a new entry below
            int pos = value.indexOf("\n");
            // Only the first line break is handled here. The rest goes to a new row whose own
            // watcher, bound in its constructor, splits again when its text is set: "ab\ncd\nef"
            // leaves "ab", then "cd", then "ef".
            if (pos != -1) {
                final String carried = value.substring(pos + 1);
                // Deleting re-enters afterTextChanged for this row with the shortened text.
                s.delete(pos, s.length());

                // The new row goes directly below, and the index then points at it, so the icon
                // refresh below targets the new row.
                currEntryIndex++;
                insertEntry(carried, currEntryIndex, pushItem);
                entries.get(currEntryIndex).editText.requestFocus();
            }
            // Checks value, which still holds the text before the split, so a split can also
            // trigger a posted reflow pass.
            if (AnsiTextUtils.getBig5Length(value) > pushItem.getSender().pendingCount) {
                editText.post(() -> reflowText(pushItem));
            }

            if(currEntryIndex!=-1) refreshEntryVisibility(pushItem, entries.get(currEntryIndex));
        }
    }

    /**
     * One composer row. It inflates push_input_entry, looks up its views, and wires the focus,
     * upload and send actions. setState switches between the editing part and the sent layout.
     */
    public class EntryHolder {

        View root;

        /**
         * Only the row created by bind is first; it shows the type button and a coloured mode
         * symbol once sent, while other rows show a plain arrow.
         */
        boolean isFirst = false;
        PushInput pushItem;
        DetectBackspaceEditText editText;
        MaterialButton typeButton;
        View inputPart;
        ViewGroup sentLayout;
        TextView statusText;
        TextView authorText;
        TextView commentText;
        TextView countDownText;
        TextView summaryText;
        ImageView sendImage, uploadImage;
        ProgressBar progressBar;
        EntryTextWatcher textWatcher;

        public EntryHolder(PermissionAwareActivity host, LinearLayout inputContainer, PushInput pushItem, boolean isFirstInput) {
            root = host.getLayoutInflater().inflate(R.layout.push_input_entry, inputContainer, false);
            isFirst = isFirstInput;
            this.pushItem = pushItem;

            editText = (DetectBackspaceEditText) root.findViewById(R.id.editContent);
            inputPart = root.findViewById(R.id.inputPart);
            sentLayout = (ViewGroup) root.findViewById(R.id.sentPushLayout);
            statusText = (TextView) root.findViewById(R.id.txtPushStatus);
            authorText = (TextView) root.findViewById(R.id.txtPushAuthor);
            TextView txtPushTime = root.findViewById(R.id.txtPushTime);
            commentText = (TextView) root.findViewById(R.id.txtPushComment);
            summaryText = (TextView) root.findViewById(R.id.txtPushSummary);

            sendImage = (ImageView) root.findViewById(R.id.imgSend);
            uploadImage = (ImageView) root.findViewById(R.id.imgUploadImg);

            // Binding at construction means text set right after insertion is already watched.
            if(pushItem!=null)bindEntryListeners(pushItem, EntryHolder.this);

            progressBar = (ProgressBar) root.findViewById(R.id.progress);
            typeButton = (MaterialButton) root.findViewById(R.id.btnPushType);
            // Stays hidden until setState EDITING shows it on the first row.
            typeButton.setVisibility(View.INVISIBLE);
            countDownText = (TextView) root.findViewById(R.id.txtCountDown);

            LinearLayout pushLayout = (LinearLayout) root.findViewById(R.id.sentPushLayout);


            // Focusing a row moves the summary and icons onto it.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        getOuter().refreshEntryVisibility(EntryHolder.this.pushItem, EntryHolder.this);
                    }
                }
            });

            uploadImage.setOnClickListener(btn->{
                // Picks an image with ACTION_GET_CONTENT, resolves it to a file path and uploads
                // it. A cancelled pick or an unresolved path ends the flow before the dialog
                // appears.
                host.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, "上傳圖片需要打開存取裝置照片的權限", "請到應用程式設定裡打開儲存權限來啟用上傳圖片功能",()->{

                    Intent chooseFile;
                    chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                    chooseFile.setType("image/*");

                    host.startActivityForCallback(chooseFile, (resultCode, data) -> {
                        if (resultCode != Activity.RESULT_OK) {
                            return;
                        }

                        String filePath = FilePathResolver.getPath(host, data.getData());

                        if (filePath == null || filePath.isEmpty()) {
                            return;
                        }

                        File file = new File(filePath);

                        ImgurUpload upload = new ImgurUpload();

                        upload.image = file;
                        upload.title = "";
                        upload.description = "";

                        // UploadCallback dismisses this dialog on both success and failure.
                        showUploadProgress();
                        ImgurUploader uploader = new ImgurUploader(host);
                        // The callback is tied to this row's editor, so the link lands in the row
                        // whose icon was tapped.
                        uploader.Execute(upload, new UploadCallback(editText));

                    });
                });
            });

            sendImage.setOnClickListener(btn -> {
                /** prepare sending **/
                sendImage.setVisibility(View.INVISIBLE);

                // Empty rows are skipped, so rows "a", "", "b" send two texts. This list replaces
                // the item's entry texts before updateEntries re-syncs the rows to it.
                ArrayList<String> texts = new ArrayList<>();
                for (EntryHolder entry : entries) {
                    String content = entry.getText();
                    if(!TextUtils.isEmpty(content)) texts.add(content);

                }
                this.pushItem.setEntryTexts(texts);
                this.pushItem.markAllSending();

                updateEntries(this.pushItem);

                // The analytics event is logged only for holders built with fromBoard true.
                if (fromBoard)
                    FirebaseEvents.logSendPushLivemode(this.pushItem.getArticleId().getBoardName());

                /** send **/
                ArticleUtils.fetchAll(texts, this.pushItem.getPushMode(), this.pushItem.getArticleId(), this.pushItem.getContentKind(), new PushSendCallback(EntryHolder.this, texts));
            });
        }

        /**
         * Shows "bytes/limit N則推文": this row's Big5 length, the sender's pendingCount, and the
         * filled-entry count in yellow. For example, 12 bytes, a limit of 40 and 2 filled entries
         * show "12/40 2則推文". Nothing changes when there is no sender.
         */
        public void updateSummary() {

            if (pushItem.getSender() == null ) {
                return;
            }

            int entryBytes = AnsiTextUtils.getBig5Length(getText());

            SpannableStringBuilder builder = new SpannableStringBuilder();

            SpannableStringBuilder kills = new SpannableStringBuilder(pushItem.countFilledEntries() + "");
            kills.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, kills.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            builder.append(entryBytes + "").append("/").append(pushItem.getSender().pendingCount + "").append(" ")
                    .append(kills)
                    .append("則推文");
            summaryText.setText(builder);

        }

        /**
         * Lets PushSendCallback, a separate class, reach the outer holder's updateEntries.
         */
        public PushInputViewHolder getOuter() {
            return PushInputViewHolder.this;
        }

        public void setItem(PushInput pushItem) {
            this.pushItem = pushItem;

        }

        /**
         * EDITING enables the editor, with the type button only on the first row. SENDING disables
         * it and shows the spinner. WAITING_TIMEOUT disables it and shows getEntryCount(idx) as a
         * countdown. SENT swaps to the read-only layout with mode, user id and entry text. States
         * without a case, such as FAILED, leave the row unchanged.
         */
        public void setState(PushInput.SendState status, int idx) {
            Logger.logVerbose("PUSH", " set status= " + status + " i=" + idx);

            switch (status) {
                case EDITING:

                    inputPart.setVisibility(View.VISIBLE);
                    sentLayout.setVisibility(View.GONE);

                    // Other rows keep the type button invisible, as the constructor left it.
                    if (isFirst) {
                        typeButton.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                    editText.setEnabled(true);
                    countDownText.setVisibility(View.GONE);
                    break;
                case SENDING:
                    inputPart.setVisibility(View.VISIBLE);
                    sentLayout.setVisibility(View.GONE);

                    typeButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    editText.setEnabled(false);
                    countDownText.setVisibility(View.GONE);

                    break;
                case WAITING_TIMEOUT:
                    inputPart.setVisibility(View.VISIBLE);
                    sentLayout.setVisibility(View.GONE);

                    typeButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.GONE);

                    countDownText.setVisibility(View.VISIBLE);

                    editText.setEnabled(false);
                    countDownText.setText(String.valueOf(pushItem.getEntryCount(idx)));
                    break;

                case SENT:
                    inputPart.setVisibility(View.GONE);
                    sentLayout.setVisibility(View.VISIBLE);

                    if (!isFirst) {
                        statusText.setText("→");
                    } else {
                        switch (pushItem.getPushMode()) {
                            case PUSH:
                                statusText.setText("推");
                                statusText.setTextColor(Color.GREEN);
                                break;
                            case BOO:
                                statusText.setText("噓");
                                statusText.setTextColor(Color.RED);
                                break;
                            case ARROW:
                                statusText.setText("→");
                                statusText.setTextColor(Color.WHITE);
                                break;
                        }

                    }
                    authorText.setText(Terminal.getInstance().getUserId());
                    // idx indexes the item's entries, so this relies on updateEntries having
                    // matched the rows to them.
                    commentText.setText(pushItem.getEntries().get(idx).text);

                    break;
            }
        }

        public String getText() {
            return editText.getText().toString();
        }

        /**
         * Skipping equal text avoids firing the watcher and resetting the caret.
         */
        public void setText(String text) {
            if (!editText.getText().toString().equals(text))
                editText.setText(text);
        }

    }

}
