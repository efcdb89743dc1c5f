/*
 * Hosts the main screen after login: a bottom bar with four tabs swaps the home, favorites, top
 * boards and explore fragments into one holder, and a toolbar with a drawer toggle sits above
 * them. A back press goes first to an optional registered BackHandler. If it is not consumed, the
 * press returns to the first tab when an event has switched tabs, and otherwise needs a second
 * press while a snackbar is showing to disconnect the shared Terminal and finish. Orientation
 * changes that arrive while paused are recorded and replayed in onResume as a rebuild of the
 * bottom bar. The favorites edit button is shown only on the favorites page and is tinted while
 * edit mode is on.
 */
package com.velvelor.breezeptt;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.base.PttBaseActivity;
import com.velvelor.breezeptt.boards.DiscoveryFragment;
import com.velvelor.breezeptt.event.ValueHolder;
import com.velvelor.breezeptt.home.HomeFragment;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.ImageViewerHelper;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.ansi.NavDrawerHelper;
import com.velvelor.breezeptt.ansi.ToastUtil;
import com.velvelor.breezeptt.mail.MailListActivity;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeActivity;

import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends PttBaseActivity {

    /**
     * True between onResume and onPause; onConfigurationChanged uses it to decide whether to
     * rebuild the bottom bar now or leave it to onResume.
     */
    boolean resumed2 = false;
    /**
     * Each fragment is created once per activity instance, and the same object goes back into the
     * holder every time its tab is selected.
     */
    FavoriteFragment favoriteFragment = new FavoriteFragment();
    TopBoardsFragment topBoardsFragment = new TopBoardsFragment();
    DiscoveryFragment exploreFragment = new DiscoveryFragment();

    HomeFragment homeFragment = new HomeFragment();
    /**
     * Constant order matches the bottom bar positions 0 to 3 used in onTabSelected.
     */
    enum MainPage { Home, Favorite, Topboards, Explore };

    Toolbar toolbar;
    DrawerLayout drawerLayout;
    androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;

    CoordinatorLayout rootLayout;
    BottomNavigationBar bottomNavigation;
    BottomNavigationItem homeTab;
    RelativeLayout toolbarOverlap;

    /**
     * Read by onPrepareOptionsMenu to decide whether the favorites edit button is visible.
     */
    MainPage currentPage = MainPage.Home;
    /**
     * Updated at the end of each onResume and compared with the new orientation when a
     * configuration change arrives while paused.
     */
    int lastOrientation = Configuration.ORIENTATION_PORTRAIT;
    boolean orientationChanged = false;

    /**
     * 0 means no exit prompt is pending and 1 means the prompt is showing, so the next back press
     * exits; the snackbar's action and its dismissal both reset it to 0.
     */
    int backPressCount = 0;
    Snackbar snackbar2;

    // Rebuilds the bottom bar and keeps the selected tab, e.g. after a rotation.
    private void reselectTab()
    {
        // Posting defers the rebuild to the bar's message queue; the position is read before
        // initialise() so it can be selected again afterward.
        bottomNavigation.post(new Runnable() {
            @Override
            public void run() {
                int currentSelectedPosition = bottomNavigation.getCurrentSelectedPosition();
                bottomNavigation.initialise();
                bottomNavigation.selectTab(currentSelectedPosition);
                bottomNavigation.forceLayout();
           }
        });
    }

    /**
     * Only one handler is held at a time: a new one replaces the previous one, and passing null
     * removes it.
     */
    public void setBackHandler(BackHandler backHandler2) {
        this.backHandler = backHandler2;
    }

    /**
     * Return true when the press was handled; MainActivity then skips its own back handling
     * entirely.
     */
    public interface BackHandler {
        boolean consumeBackPress();
    }

    /**
     * Snackbars from the base activity attach to the coordinator root, so they sit above the
     * bottom bar's layout.
     */
    @Override
    protected View getSnackbarAnchor()
    {
        return rootLayout;
    }

    BackHandler backHandler = null;

    @Override
    public void onBackPressed() {
        if (backHandler != null && backHandler.consumeBackPress())
        {
            return;
        }

        // Set by onEvent after an event-driven tab switch, so one back press returns to the first
        // tab instead of starting the exit prompt.
        if (returnToHome) {
            bottomNavigation.selectTab(0);
            returnToHome = false;
        }
        else
        if (backPressCount == 0) {
            // The span ranges are character offsets into this exact text: 4 to 7 bolds the three
            // characters starting at offset 4, and 13 to 16 bolds "PTT", so edit both together.
            SpannableStringBuilder builder = new SpannableStringBuilder("再按一次返回鍵離開，並登出PTT");
            builder.setSpan(new StyleSpan(Typeface.BOLD), 4, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new StyleSpan(Typeface.BOLD), 13, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableStringBuilder builder2 = new SpannableStringBuilder("取消");
            builder2.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), 0, builder2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The prompt lasts LENGTH_LONG; tapping the red action cancels the pending exit.
            snackbar2 = Snackbar.make(rootLayout, builder, Snackbar.LENGTH_LONG).setAction(builder2, view -> {
                backPressCount = 0;
            });
            // Dismissal for any reason, timeout included, resets the count, so the confirming
            // press must come while the snackbar is still on screen.
            snackbar2.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    backPressCount = 0;
                }
            });
            snackbar2.show();
            backPressCount ++;
        }
        else if (backPressCount == 1)
        {
            // The second press closes the shared Terminal connection before the activity finishes.
            Terminal.getInstance().disconnect();
            finish();
        }}

    boolean returnToHome = false;
    /**
     * EventBus subscriber; the holder's count is used directly as a tab position, so it must be
     * between 0 and 3.
     */
    @Subscribe
    public void onEvent(ValueHolder valueHolder) {
        bottomNavigation.selectTab(valueHolder.getCount());
        returnToHome = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);

        // While paused, this only records whether the orientation differs from the last resumed
        // one, and onResume does the rebuild. For example, if the activity paused in portrait and
        // a landscape config arrives, the flag is set and onResume rebuilds once. While resumed,
        // the rebuild happens right away.
        if (!resumed2) {
            if (lastOrientation != newConfig.orientation)
                orientationChanged = true;
            else
                orientationChanged = false;
        }
        else {
            reselectTab();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView and again in every onResume.
        AnsiTextUtils.applyOrientation(this);

        Logger.logVerbose("ACTIVITY", "main activity onCreate savedInstanceState="+savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // The same string resource serves as both the open and close accessibility description.
        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, R.string.hello_world, R.string.hello_world);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.apptitle));
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        rootLayout = (CoordinatorLayout) findViewById(R.id.rootLayout);

        TextView userNameTextView = (TextView) findViewById(R.id.login_user);
        // Guarded because the layout may not include this view.
        if (userNameTextView != null) {
            userNameTextView.setText(Terminal.getInstance().getUserId());
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.sideNavigation);
        NavDrawerHelper.setup(this, drawerLayout, navigationView);

        toolbarOverlap = (RelativeLayout) findViewById(R.id.toolbarOverlap);

        // Overridable hook that runs before the first fragment is committed; it is empty here.
        setupExtras();

        // Plain commit is used here because onCreate runs before any state is saved.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentHolder, homeFragment);
        transaction.commit();

        // Reads the preferences code and logs the analytics event off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FirebaseEvents.logUserSettingsValue(AppPreferences.getInstance().getSettingsCode());
            }
        }).start();


        bottomNavigation = (BottomNavigationBar) findViewById(R.id.bottom_navigation_bar);

        // Insertion order fixes the tab positions that onTabSelected, onEvent and onBackPressed
        // rely on.
        homeTab = new BottomNavigationItem(R.drawable.home, "首頁");
        bottomNavigation.addItem(homeTab)
                .addItem(new BottomNavigationItem(R.drawable.favorites, "我的最愛"))
                .addItem(new BottomNavigationItem(R.drawable.hot, "熱門看板"))
                .addItem(new BottomNavigationItem(R.drawable.explore, "探索"))
                .setMode(BottomNavigationBar.MODE_FIXED)
                .setActiveColor("#FFFD92")
                .setInActiveColor(R.color.main_bottomicon_inactive)
                .setBarBackgroundColor("#181818")
                .initialise();

        bottomNavigation.setAutoHideEnabled(false);
        bottomNavigation.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(int position) {

            }
            @Override
            public void onTabSelected(int position) {
                // Edit mode is turned off on every tab selection, including reselecting the
                // favorites tab through this path.
                if (favoriteFragment != null) {
                    favoriteFragment.setEditMode(false);
                }
                if (position == 0) {
                    getSupportActionBar().setDisplayUseLogoEnabled(true);
                    getSupportActionBar().setDisplayShowTitleEnabled(false);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentHolder, homeFragment);
                    // commitAllowingStateLoss lets a selection that arrives after state is saved
                    // go through without throwing, at the cost of the transaction possibly not
                    // being restored.
                    transaction.commitAllowingStateLoss();
                    currentPage = MainPage.Home;

                    // The overlap view shows only on the home tab; every other tab hides it.
                    toolbarOverlap.setVisibility(View.VISIBLE);
                    // Re-runs onPrepareOptionsMenu so the edit button matches the new currentPage.
                    invalidateOptionsMenu();
                }
                else if (position == 1) {
                    getSupportActionBar().setDisplayUseLogoEnabled(false);
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                    toolbar.setTitle("我的最愛");

                    toolbarOverlap.setVisibility(View.GONE);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentHolder, favoriteFragment);
                    transaction.commitAllowingStateLoss();
                    currentPage = MainPage.Favorite;

                    invalidateOptionsMenu();
                }
                else if (position == 2) {
                    getSupportActionBar().setDisplayUseLogoEnabled(false);
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                    toolbar.setTitle("熱門看板");

                    toolbarOverlap.setVisibility(View.GONE);
                    currentPage = MainPage.Topboards;
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentHolder, topBoardsFragment);
                    transaction.commitAllowingStateLoss();

                    invalidateOptionsMenu();
                }   else if (position == 3) {
                    getSupportActionBar().setDisplayUseLogoEnabled(false);
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                    toolbar.setTitle("探索");

                    toolbarOverlap.setVisibility(View.GONE);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentHolder, exploreFragment);
                    transaction.commitAllowingStateLoss();
                    currentPage = MainPage.Explore;
                    invalidateOptionsMenu();

                }
            }
            @Override
            public void onTabReselected(int position) {

            }
        });

        if (Terminal.getInstance().hasNewMail()) {
            Snackbar.make(getSnackbarAnchor(), "你有新郵件", Snackbar.LENGTH_LONG).setAction("打開", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, MailListActivity.class);
                    startActivity(intent);
                }
            }).show();
        }

        // The static message from the login screen is opened once as a URI in the article viewer,
        // cleared, and this activity finishes; finish() does not stop the rest of onCreate from
        // running.
        if (LoginActivity.lastLoginMessage != null) {
            Intent intent = new Intent(this, ArticleViewActivity.class);
            intent.setData(Uri.parse(LoginActivity.lastLoginMessage));
            startActivity(intent);
            LoginActivity.lastLoginMessage = null;
            finish();
        }

        ImageView nativeModeButton = (ImageView) findViewById(R.id.imgNativeMode);
        // The button starts hidden, so its listener only fires if something else makes it visible.
        nativeModeButton.setVisibility(View.GONE);
        nativeModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, TerminalModeActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logVerbose("ACTIVITY","main activity onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home icon click first and consumes it.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Flips edit mode, then invalidates the menu so the icon tint is redone.
        if (item.getItemId() == R.id.edit_favorite &&  favoriteFragment != null) {
            if (favoriteFragment.isEditMode())
                favoriteFragment.setEditMode(false);
            else
                favoriteFragment.setEditMode(true);

            invalidateOptionsMenu();
        }
        // Still passes the item to the superclass after toggling edit mode.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed2 = false;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the hamburger indicator with the drawer's restored open or closed state.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The debug item is always hidden on this screen.
        if (menu.findItem(R.id.debug_log) != null) {
            menu.findItem(R.id.debug_log).setVisible(false);
        }

        if (currentPage == MainPage.Favorite) {
            menu.findItem(R.id.edit_favorite).setVisible(true);
            if (favoriteFragment != null && favoriteFragment.isEditMode()) {
                // mutate() keeps the tint from spreading to other users of the same drawable
                // resource.
                menu.findItem(R.id.edit_favorite).getIcon().mutate()
                        .setColorFilter(Color.parseColor("#29B6F6"), PorterDuff.Mode.SRC_ATOP);
            }
            else {
                menu.findItem(R.id.edit_favorite).getIcon().clearColorFilter();
            }
        }
        else {
            menu.findItem(R.id.edit_favorite).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1001 must match the request code used when storage permission was requested; on a grant,
        // the image helper runs the task it queued.
        if (requestCode == 1001) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                ImageViewerHelper.INSTANCE.runPendingTask();
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ToastUtil.show(this, "下載照片需要打開寫入儲存空間的權限", Toast.LENGTH_LONG);
            }
            else {
                ToastUtil.show(this, "請到應用程式設定裡打開儲存權限來啟用下載照片功能", Toast.LENGTH_LONG);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        resumed2 = true;
        AnsiTextUtils.applyOrientation(this);
        Logger.logVerbose("conn", "main activity onResume");


        // The flag is cleared before rebuilding so the rebuild runs once per recorded change.
        if (orientationChanged) {
            orientationChanged = false;
            reselectTab();
        }
        // Recorded last, so the next change that arrives while paused is compared with the
        // orientation seen on this resume.
        lastOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Empty hook called from onCreate; subclasses can override it to add setup.
     */
    public void setupExtras() {};
}
