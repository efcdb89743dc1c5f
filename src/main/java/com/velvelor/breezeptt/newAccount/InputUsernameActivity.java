/*
 * Shows the new-account username screen by inflating activity_input_username when the activity is
 * created; the layout holds everything else.
 */
package com.velvelor.breezeptt.newAccount;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvelor.breezeptt.R;

public final class InputUsernameActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_username);
	}
}
