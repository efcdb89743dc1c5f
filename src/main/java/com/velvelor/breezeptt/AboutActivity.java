/*
 * Shows the about screen, whose one button opens a mail app addressed to the support mailbox. The
 * orientation rule from AnsiTextUtils is applied at creation and again on every resume.
 */
package com.velvelor.breezeptt;

import butterknife.ButterKnife;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;


import com.velvelor.breezeptt.ansi.AnsiTextUtils;

public class AboutActivity extends AppCompatActivity {
    Button btnMailToAuthor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnsiTextUtils.applyOrientation(this);
        setContentView(R.layout.activity_about);
        // Binding must come after setContentView because it looks up btnMailToAuthor in the
        // inflated layout. Without it, the listener below would be set on a null field.
        ButterKnife.bind(this);

        btnMailToAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // ACTION_SENDTO with a mailto URI narrows the choice of apps to mail clients.
            Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
            intent.setData(Uri.parse("mailto:support@mail.example"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
            // With no app to handle the intent, startActivity would throw
            // ActivityNotFoundException, so in that case the click does nothing.
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        AnsiTextUtils.applyOrientation(this);
    }
}
