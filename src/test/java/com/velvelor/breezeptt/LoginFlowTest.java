package com.velvelor.breezeptt;

import static com.velvelor.breezeptt.BbsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.velvelor.breezeptt.terminal.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** LoginActivity as a device starts it, against the stand-in BBS. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    LoginActivity login;

    @Before public void up() throws Exception { BbsTestSupport.startBbs(); }

    @After public void down() {
        Terminal.getInstance().disconnect();
        BbsTestSupport.stopBbs();
    }

    private void startLoginAndWaitForWelcome() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ImageView welcome = login.findViewById(R.id.welcomeScreen);
        assertTrue("welcome screen drawn", waitFor(() -> welcome.getDrawable() != null));
    }

    private void typeAndTapLogin(String id, String password) {
        ((EditText) login.findViewById(R.id.editUsername)).setText(id);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void logInReachesMainActivity() {
        startLoginAndWaitForWelcome();
        typeAndTapLogin("test", "test1234");
        assertTrue("MainActivity started",
                waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(login.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        BbsTestSupport.idleMain();
        com.ashokvarma.bottomnavigation.BottomNavigationBar tabs = main.findViewById(R.id.bottom_navigation_bar);
        assertEquals(4, tabs.getChildCount() > 0 ? countTabs(tabs) : -1);
        assertTrue(main.homeFragment.isAdded());
        assertTrue(main.findViewById(R.id.drawerLayout) instanceof androidx.drawerlayout.widget.DrawerLayout);
        assertEquals(main.findViewById(R.id.toolbar), main.toolbar);
        for (int tab = 1; tab <= 3; tab++) {
            tabs.selectTab(tab);
            BbsTestSupport.idleMain();
        }
        assertTrue(main.exploreFragment.isAdded());

        main.onBackPressed();
        assertTrue(!main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(waitFor(() -> !Terminal.getInstance().isConnected()));
    }

    private static int countTabs(android.view.ViewGroup bar) {
        android.widget.LinearLayout container = bar.findViewById(com.ashokvarma.bottomnavigation.R.id.bottom_navigation_bar_item_container);
        return container.getChildCount();
    }
}
