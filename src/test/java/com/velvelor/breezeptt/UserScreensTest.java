package com.velvelor.breezeptt;

import static com.velvelor.breezeptt.BbsTestSupport.start;
import static com.velvelor.breezeptt.BbsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.newAccount.InputUsernameActivity;
import com.velvelor.breezeptt.newAccount.VerifyCaptchaActivity;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.CaptchaFetchState;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The user profile and the new-account captcha, from LoginActivity against the stand-in BBS. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
    private final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();
    private LoginActivity login;

    @Before public void up() throws Exception {
        BbsTestSupport.setUp();
        login = start(opened, LoginActivity.class, null).get();
        assertTrue(waitFor(() -> Terminal.getInstance().getScreenText().contains("請輸入代號")));
    }

    @After public void down() {
        BbsTestSupport.tearDown(opened);
    }

    /** Logs in as test on the login screen the set-up opened. */
    private void logIn() {
        ((EditText) login.findViewById(R.id.editUsername)).setText("test");
        ((EditText) login.findViewById(R.id.editPassword)).setText("test1234");
        shadowOf((android.view.View) login.findViewById(R.id.btnLogin)).checkedPerformClick();
        assertTrue("logged in", waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        shadowOf(login).getNextStartedActivity();
    }

    /** Logs in as test and opens the profile with the intent the callers build (extra "userId"). */
    private UserInfoActivity openProfile(String userId) {
        logIn();
        Intent intent = new Intent(PTTApplication.getInstance(), UserInfoActivity.class);
        intent.putExtra("userId", userId);
        return start(opened, UserInfoActivity.class, intent).get();
    }

    @Test
    public void profileShowsTheFieldsAndTheNameCard() {
        UserInfoActivity info = openProfile("test");
        assertEquals("test 用戶資訊", info.getTitle().toString());
        TextView fields = info.findViewById(R.id.txtInfo);
        assertTrue("profile shown", waitFor(() -> fields.getText().length() > 0));
        String text = fields.getText().toString();
        // Each label in bold, then the value as the BBS wrote it (the left pair padded to col 40).
        assertTrue(text, text.startsWith("ＩＤ暱稱: test (測試員)   "));
        assertTrue(text, text.contains("\n經濟狀況: 小康 ($1234)"));
        assertTrue(text, text.contains("\n上次故鄉: 127.0.0.1"));
        assertTrue(text, text.contains("\n象棋戰績: 0 勝 0 敗 0 和"));
        // The name card: rows 7-22 of the profile screen with their colours.
        TextView card = info.findViewById(R.id.txtNameCard);
        assertTrue(card.getText().toString(), card.getText().toString().startsWith("測試員的名片檔"));
        assertTrue(card.getText().toString().contains("這是本機測試用的帳號。"));
        assertTrue(((Spanned) card.getText()).getSpans(0, 1, ForegroundColorSpan.class).length > 0);
    }

    @Test
    public void authorTappedInAnArticleShowsTheProfileFromTheBoardList() {
        logIn();
        Intent read = new Intent(PTTApplication.getInstance(), ArticleViewActivity.class);
        read.putExtra("board", "Test");
        read.putExtra("articleID", 47);
        ActivityController<ArticleViewActivity> reader = start(opened, ArticleViewActivity.class, read);
        androidx.recyclerview.widget.RecyclerView rows = reader.get().findViewById(R.id.listView);
        TextView[] author = {null};
        assertTrue("author row", waitFor(() -> (author[0] = rows.findViewById(R.id.authorText)) != null
                && author[0].getText().length() > 0));
        author[0].performClick();
        Intent intent = shadowOf(reader.get()).getNextStartedActivity();
        assertEquals("test", intent.getStringExtra("userId"));
        // the profile covers the reader, which stops as on a device: its stop drops the commands it
        // still had queued (the push-state check), which would otherwise move the BBS off the profile
        reader.pause().stop();
        UserInfoActivity info = start(opened, UserInfoActivity.class, intent).get();
        TextView fields = info.findViewById(R.id.txtInfo);
        assertTrue("profile shown\n" + Terminal.getInstance().getScreenText(), waitFor(() -> fields.getText().length() > 0));
        assertTrue(fields.getText().toString().startsWith("ＩＤ暱稱: test (測試員)"));
        // Asked with Ctrl-Q on the author's row of the board's list: a key goes back there.
        PttActions.pressAnyKey();
        assertTrue(waitFor(() -> Terminal.getInstance().getPttState() instanceof BoardArticlesListState
                && Terminal.getInstance().getLine(0).contains("看板《Test》")));
    }

    @Test
    public void unknownIdShowsNotFoundAndClosesTheScreen() {
        UserInfoActivity info = openProfile("nobody");
        assertTrue("not-found dialog", waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("找不到這個ID", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        BbsTestSupport.idleMain();
        assertTrue(info.isFinishing());
    }

    @Test
    public void captchaPageCodeLeadsToTheUsernameScreen() throws Exception {
        VerifyCaptchaActivity verify = start(opened, VerifyCaptchaActivity.class, new Intent(login, VerifyCaptchaActivity.class)).get();
        WebView webView = verify.findViewById(R.id.webView);
        ShadowWebView shadowWebView = shadowOf(webView);
        // The app answers the id prompt with "new"; the web view loads the link the BBS shows on row 3.
        assertTrue("captcha link loaded", waitFor(() -> shadowWebView.getLastLoadedUrl() != null));
        assertTrue(Terminal.getInstance().getPttState() instanceof CaptchaFetchState);
        String link = shadowWebView.getLastLoadedUrl();
        assertEquals(Terminal.getInstance().getLine(3).trim(), link);
        assertTrue(Terminal.getInstance().getLine(5).startsWith("請輸入驗證碼:"));

        // The page loads (Robolectric's WebView loads nothing: read it here) and the client asks it
        // for its HTML through the "PTT" bridge.
        String page;
        try (InputStream in = new URL(link).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        webView.getWebViewClient().onPageFinished(webView, link);
        assertTrue(shadowWebView.getLastLoadedUrl().startsWith("javascript:window.PTT.showHTML("));
        Object bridge = shadowWebView.getJavascriptInterface("PTT");
        java.lang.reflect.Method showHtml = bridge.getClass().getMethod("showHTML", String.class);
        // A page without the code line starts nothing.
        showHtml.invoke(bridge, "<html><body>稍後再試</body></html>");
        assertNull(shadowOf(verify).peekNextStartedActivity());
        showHtml.invoke(bridge, "<html>" + page.substring(page.indexOf("<html>") + 6, page.lastIndexOf("</html>")) + "</html>");

        Intent next = shadowOf(verify).getNextStartedActivity();
        assertEquals(InputUsernameActivity.class.getName(), next.getComponent().getClassName());
        Matcher shown = Pattern.compile("您的驗證碼為 <b>(\\w+)</b>").matcher(page);
        assertTrue(page, shown.find());
        assertEquals(shown.group(1), next.getStringExtra("CODE"));
        ViewGroup screen = (ViewGroup) ((ViewGroup) start(opened, InputUsernameActivity.class, next).get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("請輸入帳號", ((TextView) screen.getChildAt(0)).getText().toString());
    }
}
