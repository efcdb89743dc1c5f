/*
 * Shows a dialog with three rows of eight colour buttons and a preview text, and reports the
 * chosen foreground and background colour indices when OK is pressed. The starting indices come
 * from the fragment arguments. Each button click sets one of the two indices based on the button's
 * tag and then repaints the preview. The default button resets both indices, and the listener is
 * only told when OK is pressed.
 */
package com.velvelor.breezeptt.Edit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.ColorUtils;

/**
 * Must be created with "FGColorIndex" and "BGColorIndex" Integer arguments, because initViews
 * reads both without a fallback.
 */
public class ColorPickerDialog extends DialogFragment {
    /**
     * Current choices, passed to ColorUtils.getColorByIndex; normal colours are 0–7 and light
     * foreground colours are 100–107.
     */
    int fgColorIndex;
    int bgColorIndex;
    ColorPickedListener listener;
    TextView demoText;

    /**
     * One listener serves all 24 colour buttons and tells them apart only by their tags.
     */
    View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String)v.getTag();
            //Tag is colorIndex by prefixed with either a "B" or "F"
            boolean bIsForegroundColor = false;
            if (tag.charAt(0) == 'F') {
                bIsForegroundColor = true;
            } else {
                if (tag.charAt(0) == 'B') {
                    bIsForegroundColor = false;
                } else {
                    // A tag with any other first letter is treated as foreground.
                    bIsForegroundColor = true; //Default to foreground color just in case
                }
            }

            // Everything after the first character is the index, so "F103" sets fgColorIndex to
            // 103 and "B2" sets bgColorIndex to 2.
            int colorIndex = Integer.valueOf(tag.substring(1, tag.length()));
            if (bIsForegroundColor == true) {
                fgColorIndex = colorIndex;
            } else {
                bgColorIndex = colorIndex;
            }

            updatePreview();

        }
    };
    private void updatePreview() {
        // demoText is set only in initViews, so an earlier call does nothing.
        if (demoText == null) return;

        demoText.setTextColor(ColorUtils.getColorByIndex(fgColorIndex));
        demoText.setBackgroundColor(ColorUtils.getColorByIndex(bgColorIndex));
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with no parent because the AlertDialog supplies the container.
        LinearLayout dialogView = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.color_picker, null, false);

        initViews(dialogView);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // If no listener is set, OK closes the dialog and the choice is lost.
                        if (listener != null) {
                            listener.onColorPicked(fgColorIndex, bgColorIndex);
                        }
                    }
                });
        return builder.create();
    }

    public void setListener(ColorPickedListener listener) {
        this.listener = listener;
    }


    private void initViews(LinearLayout panel) {
        fgColorIndex = (Integer)getArguments().get("FGColorIndex");
        bgColorIndex = (Integer)getArguments().get("BGColorIndex");

        demoText = (TextView)panel.findViewById(R.id.demoText);
        Button defaultColor = (Button)panel.findViewById(R.id.btnDefaultColor);

        // Paints the preview with the colours from the arguments before any button is touched.
        updatePreview();

        // Each array must hold eight buttons, matching the eight bound ids; the loops below use
        // the array length as the colour index range.
        Button[] foreGroundColorButtons = new Button[8];
        Button[] lightForegroundColorButtons = new Button[8];
        Button[] backgroundColorButtons = new Button[8];

        foreGroundColorButtons[0] = (Button)panel.findViewById(R.id.colorBtn1);
        foreGroundColorButtons[1] = (Button)panel.findViewById(R.id.colorBtn2);
        foreGroundColorButtons[2] = (Button)panel.findViewById(R.id.colorBtn3);
        foreGroundColorButtons[3] = (Button)panel.findViewById(R.id.colorBtn4);
        foreGroundColorButtons[4] = (Button)panel.findViewById(R.id.colorBtn5);
        foreGroundColorButtons[5] = (Button)panel.findViewById(R.id.colorBtn6);
        foreGroundColorButtons[6] = (Button)panel.findViewById(R.id.colorBtn7);
        foreGroundColorButtons[7] = (Button)panel.findViewById(R.id.colorBtn8);

        lightForegroundColorButtons[0] = (Button)panel.findViewById(R.id.lightcolorBtn1);
        lightForegroundColorButtons[1] = (Button)panel.findViewById(R.id.lightcolorBtn2);
        lightForegroundColorButtons[2] = (Button)panel.findViewById(R.id.lightcolorBtn3);
        lightForegroundColorButtons[3] = (Button)panel.findViewById(R.id.lightcolorBtn4);
        lightForegroundColorButtons[4] = (Button)panel.findViewById(R.id.lightcolorBtn5);
        lightForegroundColorButtons[5] = (Button)panel.findViewById(R.id.lightcolorBtn6);
        lightForegroundColorButtons[6] = (Button)panel.findViewById(R.id.lightcolorBtn7);
        lightForegroundColorButtons[7] = (Button)panel.findViewById(R.id.lightcolorBtn8);

        backgroundColorButtons[0] = (Button)panel.findViewById(R.id.bgcolorBtn1);
        backgroundColorButtons[1] = (Button)panel.findViewById(R.id.bgcolorBtn2);
        backgroundColorButtons[2] = (Button)panel.findViewById(R.id.bgcolorBtn3);
        backgroundColorButtons[3] = (Button)panel.findViewById(R.id.bgcolorBtn4);
        backgroundColorButtons[4] = (Button)panel.findViewById(R.id.bgcolorBtn5);
        backgroundColorButtons[5] = (Button)panel.findViewById(R.id.bgcolorBtn6);
        backgroundColorButtons[6] = (Button)panel.findViewById(R.id.bgcolorBtn7);
        backgroundColorButtons[7] = (Button)panel.findViewById(R.id.bgcolorBtn8);



        //Add listeners for these buttons
        for (int i = 0; i < foreGroundColorButtons.length; i++) {
            Button b = foreGroundColorButtons[i];
            b.setBackgroundColor(ColorUtils.getColorByIndex(i));
            b.setTag("F"+Integer.toString(i));
            b.setOnClickListener(colorClickListener);
        }

        for (int i = 0; i < lightForegroundColorButtons.length; i++) {
            Button b = lightForegroundColorButtons[i];
            // Row i shows the light shade of colour i; for example, the fourth light button (i =
            // 3) is painted with getColorByIndex(3, true) and tagged "F103".
            b.setBackgroundColor(ColorUtils.getColorByIndex(i, true));
            b.setTag("F"+Integer.toString(i+100)); //Light colors have +100 offset for colorIndex
            b.setOnClickListener(colorClickListener);
        }

        // The background row offers only the eight normal colours; there is no light background
        // row.
        for (int i = 0; i < backgroundColorButtons.length; i++) {
            Button b = backgroundColorButtons[i];
            b.setBackgroundColor(ColorUtils.getColorByIndex(i));
            b.setTag("B"+Integer.toString(i));
            b.setOnClickListener(colorClickListener);
        }

        defaultColor.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Resets the choice to foreground 7 on background 0 and only updates the preview;
                // the listener still waits for OK.
                fgColorIndex = 7;
                bgColorIndex = 0;
                updatePreview();
            }
        });
    }

    //Callback to return the selected colors
    public interface ColorPickedListener {
        /**
         * Receives the final indices in the same ranges as fgColorIndex and bgColorIndex.
         */
        void onColorPicked(int fgIndex, int bgIndex);
    }
}
