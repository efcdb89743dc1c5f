/*
 * Lets the user pick the content text size with a seek bar and previews it on a sample text view.
 * Each drag is mapped linearly from progress to sp and written straight to AppPreferences. The
 * framework calls onCreateDialogView before onBindDialogView, so the seek bar and sample view are
 * stored in fields first and then filled from the bound TextSizePreference. A default button
 * resets the stored size and moves the bar back to match. Because the size is saved as it changes,
 * closing the dialog only refreshes the preference summary.
 */
package com.velvelor.breezeptt.settings.items;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.settings.AppPreferences;

public class TextSizeDialog extends PreferenceDialogFragmentCompat {
    SeekBar seekBar;
    TextView exampleText;

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // OK has no listener and only dismisses the dialog, because every user drag has already
        // saved its size.
        builder.setPositiveButton("OK", null);
        // Clears the negative button and the title, leaving OK as the only button.
        builder.setNegativeButton((CharSequence)null, (DialogInterface.OnClickListener)null);
        builder.setTitle((CharSequence)null);
    }

    @Override
    protected View onCreateDialogView(Context context) {
        LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.text_size_dialog, null);
        seekBar = root.findViewById(R.id.seekTextSize);
        Button defaultValBtn = root.findViewById(R.id.defaultSize);
        exampleText = root.findViewById(R.id.exampleText);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser)
                    return;
                // Linear map with 0 at 12 sp and 18 sp per 100 progress steps: 0 gives 12, 50
                // gives 12 + 900/100 = 21, and 100 gives 30. The fromUser check above means
                // progress set in code never saves a size.
                float size = 12 + (progress * 18.0f)/100;
                Logger.logVerbose("TXT", "new text size="+size);
                AppPreferences.getInstance().setContentTextSize(size);
                exampleText.setTextSize(size);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        defaultValBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.getInstance().resetContentTextSize();
                float fSize = AppPreferences.getInstance().getContentTextSize();
                // Inverse of the drag mapping, with the cast truncating. For example, 17 sp gives
                // (5*100/18) = 27.7, stored as 27. This setProgress is not from the user, so the
                // listener does not save anything again.
                seekBar.setProgress((int)((fSize - 12)*100/18));
                exampleText.setTextSize(fSize);
            }
        });
        return root;
    }

    @Override
    protected void onBindDialogView(View view)
    {
        TextSizePreference pref = (TextSizePreference)getPreference();
        exampleText.setVisibility(View.VISIBLE);
        exampleText.setTextSize(pref.getTextSize());
        // Uses the same inverse mapping as the default button, so the bar opens at the persisted
        // size.
        seekBar.setProgress((int) ((pref.getTextSize() - 12) * 100 / 18));
    }

    @Override
    public void onDialogClosed(boolean builderPositiveChosen) {
        // Setting the summary to its own computed value makes the preference redraw it from
        // TextSizePreference.getSummary.
        getPreference().setSummary(getPreference().getSummary());
    }
}
