/*
 * Wires up a navigation drawer for the screen that hosts it. setup fills the header from the
 * Terminal singleton and hides the collection and debug items. It also refreshes the mail item's
 * title each time the drawer opens, and sends each menu selection to an activity, dialog or action
 * after closing the drawer. All navigation starts from the Context passed in, except the debug
 * entry, which uses the application instance.
 */
package com.velvelor.breezeptt.ansi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.velvelor.breezeptt.AboutActivity;
import com.velvelor.breezeptt.ArticleHistoryActivity;
import com.velvelor.breezeptt.FeedbackActivity;
import com.velvelor.breezeptt.MonitorArticleActivity;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.debug.DebugActivity;
import com.velvelor.breezeptt.base.LoginNavigator;
import com.velvelor.breezeptt.mail.MailListActivity;
import com.velvelor.breezeptt.settings.SettingsActivity;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeActivity;
import com.velvelor.breezeptt.util.PrivacyPolicy;

public class NavDrawerHelper {

    /**
     * Each call adds another drawer listener but replaces the item-selected listener, so it should
     * run once per drawer.
     */
    public static void setup(Context activity,
                             final DrawerLayout drawerLayout,
                             final NavigationView navigationView) {
        final Context hostContext = activity;

        // header
        final FrameLayout headerView = (FrameLayout)navigationView.getHeaderView(0);
        // Header view 0 must be a FrameLayout holding navHeaderImage, txtConnectType and
        // login_user, or the casts and lookups fail.
        ImageView imgAnsi = (ImageView)headerView.findViewById(R.id.navHeaderImage);
        TextView txtConnectType = (TextView)headerView.findViewById(R.id.txtConnectType);
        imgAnsi.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Shows the terminal's bitmap scaled to fit on an opaque black background (0xFF000000).
        imgAnsi.setImageBitmap(Terminal.getInstance().getHeaderBitmap());
        imgAnsi.setBackgroundColor(0xFF000000);
        ((TextView) headerView.findViewById(R.id.login_user))
                .setText("登入ID: " + Terminal.getInstance().getUserId());
        txtConnectType.setText(Terminal.getInstance().getConnectType());

        // 開發者模式
        navigationView.getMenu().findItem(R.id.collection)
                .setVisible(false);
        // Both developer entries are hidden here, so their switch cases below run only if
        // something else makes them visible.
        navigationView.getMenu().findItem(R.id.debug)
                .setVisible(false);

        // Rebuilds the mail title on every open, so the new-mail notice follows Terminal's current
        // state.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                FirebaseEvents.logOpenDrawer();
                if (Terminal.getInstance().hasNewMail()) {
                    SpannableString sp = new SpannableString("PTT信箱 (有新信件)");
                    // Offset 6 skips "PTT信箱" (five characters) and the space, so only the
                    // bracketed notice turns blue.
                    sp.setSpan(new ForegroundColorSpan(Color.BLUE),
                            6, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    navigationView.getMenu().findItem(R.id.mail).setTitle(sp);
                }
                else {
                    // Resets to the plain title, which clears a notice left over from an earlier
                    // open.
                    navigationView.getMenu().findItem(R.id.mail).setTitle("PTT信箱");
                }
            }

            // Only the open event matters here; the other callbacks exist because the interface
            // requires them.
            @Override public void onDrawerClosed(View drawerView) { }
            @Override public void onDrawerSlide(View drawerView, float slideOffset) { }
            @Override public void onDrawerStateChanged(int newState) { }
        });

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                Intent intent = null;
                // Closes the drawer before the switch, so it closes for every item, including ids
                // with no case.
                drawerLayout.closeDrawers();
                switch(menuItem.getItemId()) {
                    case R.id.mail:
                        intent = new Intent(hostContext, MailListActivity.class);
                        hostContext.startActivity(intent);
                        FirebaseEvents.logEnterMailList();
                        break;

                    case R.id.feedback:
                        intent = new Intent(hostContext, FeedbackActivity.class);
                        hostContext.startActivity(intent);
                        break;

                    case R.id.settings:
                        intent = new Intent(hostContext, SettingsActivity.class);
                        hostContext.startActivity(intent);
                        FirebaseEvents.logEnterSettings();
                        break;

                    case R.id.readRecords:
                        intent = new Intent(hostContext, ArticleHistoryActivity.class);
                        hostContext.startActivity(intent);
                        break;

                    // Resolves by action string rather than by class, so whichever activity
                    // declares this action handles it.
                    case R.id.collection:
                        intent = new Intent();
                        intent.setAction("com.velvelor.breezeptt.action.VIEW_COLLECTION");
                        hostContext.startActivity(intent);
                        break;

                    // The dialog is shown first and its buttons are wired afterwards. This works
                    // because the listeners go on the same inflated views the dialog displays.
                    case R.id.rating:
                        LayoutInflater factory = LayoutInflater.from(hostContext);
                        final LinearLayout ratingLayout =(LinearLayout) factory.inflate(R.layout.rating_dialog, null);
                        final Button btnGotoStore = ratingLayout.findViewById(R.id.btnRatingInStore);
                        final Button btnFeedback = ratingLayout.findViewById(R.id.btnFeedback);

                        FirebaseEvents.logStartRating();
                        androidx.appcompat.app.AlertDialog.Builder ratingDialog =
                                new androidx.appcompat.app.AlertDialog.Builder(hostContext)
                                .setView(ratingLayout);

                        ratingDialog.create().show();

                        btnGotoStore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FirebaseEvents.logRatingGotoStore();
                                // Tries the store app's market: URI first and falls back to the
                                // web page when no app can handle it.
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + hostContext.getPackageName()));
                                    // Both store intents add FLAG_ACTIVITY_NEW_TASK, so the store
                                    // opens in a separate task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    hostContext.startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + hostContext.getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    hostContext.startActivity(intent);
                                }
                            }
                        });

                        btnFeedback.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FirebaseEvents.logRatingLeaveFeedback();
                                Intent intent = new Intent(hostContext, FeedbackActivity.class);
                                hostContext.startActivity(intent);
                            }
                        });

                        break;

                    case R.id.bbsMode:
                        intent = new Intent(hostContext, TerminalModeActivity.class);
                        hostContext.startActivity(intent);
                        break;

                    case R.id.logout:
                        LoginNavigator.gotoLogin(hostContext, true);
                        FirebaseEvents.logLogout();
                        break;

                    case R.id.about:
                        intent = new Intent(hostContext, AboutActivity.class);
                        hostContext.startActivity(intent);
                        FirebaseEvents.logOpenAbout();
                        break;
                    case R.id.monitorArticles:
                        intent = new Intent(hostContext, MonitorArticleActivity.class);
                        hostContext.startActivity(intent);
                        break;
                    case R.id.privacypolicy:
                        PrivacyPolicy.open();
                        break;
                    case R.id.debug:
                        // Starts from the application instance instead of hostContext.
                        intent = new Intent(PTTApplication.getInstance(), DebugActivity.class);
                        PTTApplication.getInstance().startActivity(intent);
                        break;
                }

                // Returning true marks the item as selected for every id, whether a case handled
                // it or not.
                return true;
            }
        });
    }
}
