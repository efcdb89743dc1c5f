/*
 * Watches the receiver field of the article editor and looks up matching user ids once three or
 * more characters are typed. Each change cancels the pending lookup in group INDEPEDENT_1, queues
 * a new SendTextCommand, and queues a non-abortable MultiStateCommand after it. The result fills
 * the field's suggestion drop-down, and the activity underlines the receiver only when a
 * suggestion matches the text ignoring case. The ignoreChanges flag stops the callback's own text
 * correction from starting another lookup.
 */
package com.velvelor.breezeptt.Edit;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.MultiStateCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.SendTextCommand;
import com.velvelor.breezeptt.state.MailListState;
import com.velvelor.breezeptt.state.MailReadState;

import java.util.ArrayList;

class SearchWatcher implements TextWatcher {

        NewEditArticleActivity activity;
        /**
         * Set only while SuggestionCallback rewrites the text, so that afterTextChanged skips the
         * change it causes itself.
         */
        boolean ignoreChanges;
        SearchWatcher(NewEditArticleActivity activity) {
            this.activity = activity;
            ignoreChanges = false;
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (ignoreChanges == true) {
                return;
            }
            // The underline is cleared on every edit and comes back only when a new result matches
            // the text.
            activity.removeReceiverUnderline();
            // Shorter input, including an empty field, sends no lookup, so any old suggestions
            // stay in the adapter.
            if (editable.length() >= 3) {
                PttCommand cmd = new SendTextCommand(editable.toString(), true);
                // Aborting the group first leaves at most one lookup pending; typing quickly
                // cancels the earlier queries.
                CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.INDEPEDENT_1);
                CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.INDEPEDENT_1);
                // This command goes in the NOTABORTABLE group, so the next keystroke's abortGroup
                // does not remove it.
                CommandQueue.getInstance().enqueueInGroup(new MultiStateCommand(new MailListState(false),
                        new MailReadState()), PttCommand.CommandGroup.NOTABORTABLE);
                CommandQueue.getInstance().process();
                // Each callback keeps the Editable it was made for; it re-reads
                // editable.toString() when the result arrives.
                cmd.setListener(new SuggestionCallback(editable));
            }
        }

    class SuggestionCallback extends PttCommand.CommandListener {
            Editable editable;
            SuggestionCallback(Editable editable) {
                this.editable = editable;
            }
            @Override
            public void onCompleted(Object result) {
                // The result must be an ArrayList of String; an empty list gives an empty
                // drop-down and no match.
                ArrayList<String> arrayResult = (ArrayList<String>) result;
                String[] arrayStrings = arrayResult.toArray(new String[arrayResult.size()]);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.user_id_suggestitem, arrayStrings);
                activity.edtInputReceiver.setAdapter(adapter);
                boolean bFullMatch = false;
                // The drop-down is hidden when the single suggestion equals the typed text
                // ignoring case, because there is nothing left to choose.
                if (arrayStrings.length == 1 && arrayStrings[0].equalsIgnoreCase(editable.toString())) {
                    activity.edtInputReceiver.dismissDropDown();
                } else {
                    activity.edtInputReceiver.showDropDown();
                }
                for (String word : arrayStrings) {
                    if (word.equalsIgnoreCase(editable.toString())) {
                        bFullMatch = true;
                        // A match that differs only in case replaces the text; for example, typing
                        // "abc" with result "ABC" sets the field to "ABC" and restores the old
                        // selection.
                        if (word.equals(editable.toString()) == false) {
                            ignoreChanges = true;

                            int start = activity.edtInputReceiver.getSelectionStart();
                            int end = activity.edtInputReceiver.getSelectionEnd();
                            activity.edtInputReceiver.setText(word);
                            activity.edtInputReceiver.setSelection(start, end);

                            ignoreChanges = false;
                        }
                        break;
                    }
                }
                if (bFullMatch) {
                    activity.underlineReceiver();
                } else {
                    activity.removeReceiverUnderline();
                }
            }
        }
    }
