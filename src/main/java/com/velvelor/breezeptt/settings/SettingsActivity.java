/*
 * Hosts GeneralSettingsFragment as the whole content of an activity with an up arrow in the action
 * bar. The orientation rule from AnsiTextUtils is applied on create and again on every resume, so
 * it is reapplied whenever the user returns to this screen.
 */
package com.velvelor.breezeptt.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.base.PttBaseActivity;

public class SettingsActivity extends PttBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnsiTextUtils.applyOrientation(this);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, new GeneralSettingsFragment());
        transaction.commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this activity instead of navigating to a parent; every other item goes
                // to the superclass.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnsiTextUtils.applyOrientation(this);
    }
}
