/*
 * Shows a read-only debug view of the shared terminal's content. It styles a TextView with the
 * ANSI typeface and a dimension-resource font size, then renders the range 0 to 23 of the terminal
 * as ANSI-styled spans.
 */
package com.velvelor.breezeptt.debug;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.terminal.Terminal;

public class DebugLogActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug_log);
		TextView textView = (TextView) findViewById(R.id.debug_text);
        // The size is read in pixels, so it is applied with COMPLEX_UNIT_PX to avoid scaling it a
        // second time.
        int fontSize = getResources().getDimensionPixelSize(R.dimen.debug_font_Size);
        textView.setTypeface(AnsiTextUtils.typeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        CharSequence spans = AnsiTextUtils.buildSpannedRange(Terminal.getInstance(),
                0, 23);
		textView.setText(spans);
	}

}
