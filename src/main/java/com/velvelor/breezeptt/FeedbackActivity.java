/*
 * Collects a free-text comment and an optional name, then writes them as a new Feedback record
 * under "feedbacks" in Firebase Realtime Database. onCreate leaves the comment field, name field
 * and send button visible and fixes the rating at -1. The send click validates the comment, writes
 * the record, disables the button, hides the keyboard and logs an analytics event. The activity
 * finishes once the confirmation snackbar is dismissed.
 */
package com.velvelor.breezeptt;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.ToastUtil;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.model.Feedback;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedbackActivity extends AppCompatActivity {


    /**
     * Sent as feedback.rate; this class only ever sets it to -1.
     */
    int rating;

    EditText commentInput;
    EditText usernameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnsiTextUtils.applyOrientation(this);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("PTTopia 回報意見或問題");

        commentInput = findViewById(R.id.editText);
        usernameInput = findViewById(R.id.editUsername);

        final FloatingActionButton sendButton = findViewById(R.id.fab);
        sendButton.setVisibility(View.GONE);

        commentInput.setVisibility(View.GONE);
        usernameInput.setVisibility(View.GONE);

        // All three views end up visible, since these calls follow the hide calls directly.
        commentInput.setVisibility(View.VISIBLE);
        usernameInput.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        rating = -1;


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // A comment of only whitespace counts as empty; the name is not checked and may be
                // empty.
                if (TextUtils.isEmpty(commentInput.getText().toString().trim())) {
                    ToastUtil.show(FeedbackActivity.this, "請輸入意見", Toast.LENGTH_SHORT);
                    return;
                }


                // send feedback
                DatabaseReference database = FirebaseDatabase.getInstance().getReference();
                // push() creates a child with a new unique key, so each send adds a record rather
                // than overwriting one.
                DatabaseReference myRef = database.child("feedbacks").push();
                Feedback feedback = new Feedback();
                feedback.name = usernameInput.getText().toString();
                // The untrimmed text is stored, although the check above used the trimmed text.
                feedback.comment = commentInput.getText().toString();

                    feedback.rate = rating;

                feedback.version = "2.1.07";
                // The timestamp uses the device's default time zone and locale with a 24-hour
                // clock.
                feedback.date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                // The write is not awaited; the confirmation shows without checking its result.
                myRef.setValue(feedback);

                // Disabled so repeated taps cannot push duplicate records while the snackbar is
                // showing.
                sendButton.setEnabled(false);

                // collapse the keyboard if it have been expanded.
                if (getCurrentFocus() != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the clicked button's window token, which belongs to the same window as
                    // the focused field.
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }


                // Send. 上傳到 FirebaseEvents
                FirebaseEvents.logSendFeedback();

                Snackbar snackbar = Snackbar.make(view, "已回報, 謝謝你!", Snackbar.LENGTH_SHORT).addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(final Snackbar snackbar, final int event) {
                        super.onDismissed(snackbar, event);
                        // Closing waits until the snackbar is dismissed, whether by timeout or by
                        // swipe.
                        finish();
                    }
                });
                snackbar.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation is applied again on every resume as well as in onCreate.
        AnsiTextUtils.applyOrientation(this);
    }
}
