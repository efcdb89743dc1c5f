/*
 * Keeps a built-in table of release notes keyed by integer version code and uses a private
 * preferences file to decide whether an update card should appear. That file holds the version the
 * user was last marked as running and a dismissal flag. shouldShowUpdateCard combines them with
 * one fixed note, and markCurrentVersionUpdated and setUpdateCardDismissed write them back. The
 * card decision has to be read before the version is marked, because marking replaces the stored
 * value the decision depends on.
 */
package com.velvelor.breezeptt.changelog;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvelor.breezeptt.PTTApplication;

import java.util.HashMap;

/**
 * One instance per process holds the note table and the preferences handle; everything other than
 * the table lives in the preferences file.
 */
public class UpdateHistory {
    private static UpdateHistory instance = null;

    /**
     * Backed by the file "updateRecord" in private mode, holding the keys currentUpdatedVersion,
     * firstVersion and latestUpdateCardDimissed.
     */
    private SharedPreferences prefs;
    /**
     * Package-private; codes read as major*1000 + minor*100 + patch, so 1.8.30 is 1830 and 2.0.50
     * is 2050; values are markup strings using font, br, b, big and small tags.
     */
    HashMap<Integer, String> changelogs = new HashMap<>();

    /**
     * Builds the instance on the first call; that call reaches preferences through
     * PTTApplication.getInstance(), so it needs the application object to exist by then.
     */
    public static UpdateHistory getInstance() {
        if (instance == null) {
            instance = new UpdateHistory();
        }
        return instance;
    }

    private UpdateHistory() {
        // Only opens the preferences here; no stored value is read or written during construction.
        prefs = PTTApplication.getInstance().getSharedPreferences("updateRecord", Context.MODE_PRIVATE);

        // Entries are added in ascending code order, but a HashMap keeps no order, so only lookup
        // by exact code is meaningful and an absent code yields null.
        changelogs.put(1000,
                "<big><font color='yellow'>1.0.00 正式版上架 [2017/5/26]</font></big><br>" +
                        "* 新增刪除已登入之連線選項 <br>" +
                        "* 啟用動態看板選項<br>" +
                        "* 修正文章搜尋問題"
        );

        changelogs.put(1001,
                "<big><font color='yellow'>1.0.01 [2017/5/26]</font></big><br>* 修正無法登入問題(進入設定後登入時有已登入連線時會遇到)"
        );

        changelogs.put(1010,
                "<big><font color='yellow'>1.0.10 新增功能 [2017/6/13]</font></big><br>" +
                        "* 修正登入問題 <br>" +
                        "* 新增橫幅廣告顯示於螢幕上方選項<br>" +
                        "* 文章代碼搜尋 <br>" +
                        "* 跳到文章底部按鍵 <br>" +
                        "* 由PTT文章網址開啟PTTopia app功能<br>" +
                        "* UI/UX優化"
        );

        changelogs.put(1020,
                "<big><font color='yellow'>1.0.20 新增功能 [2017/6/22]</font></big><br>" +
                        "* 修正閒置後無法回復連線問題 <br>" +
                        "* 討論串模式下單篇文章使用一般閱讀模式<br>" +
                        "* 側邊欄新增評價功能"
        );

        changelogs.put(1025,
                "<big><font color='yellow'>1.0.25 新增功能 [2017/6/27]</font></big><br>" +
                        "* 修正當機問題 <br>" +
                        "* 修正密碼錯誤後無法重新登入問題<br>" +
                        "* 一些UX調整"
        );

        changelogs.put(1030,
                "<big><font color='yellow'>1.0.30 新增功能 [2017/7/17]</font></big><br>" +
                        "* 修正當機問題 <br>" +
                        "* 修正無法登入問題<br>" +
                        "* 推文樓數/同作者highlight<br>" +
                        "* 反向手勢返回 <br>" +
                        "* 修正文章有大圖時滑動不順問題 <br>" +
                        "* 新增看板重新整理 <br>" +
                        "* 按返回鍵兩次離開App"
        );

        changelogs.put(1032,
                "<big><font color='yellow'>1.0.32 新增功能 [2017/7/27]</font></big><br>" +
                        "* 支援GIF顯示 <br>" +
                        "* 修正討論串模式進入錯誤文章問題<br>" +
                        "* 修正看板文章重複以及無法載入更多文章問題<br>" +
                        "* 修正當機問題以及UX調整"
        );

        changelogs.put(1050,
                "<big><font color='yellow'>1.0.50 新增功能 [2017/9/9]</font></big><br>" +
                        "* 首頁重新設計/新增追蹤文章功能<br>" +
                        "* 文章文字大小設定 <br>" +
                        "* 看板搜尋支援中文關鍵字搜尋<br>" +
                        "* 修正看板顯示空白問題"
        );

        changelogs.put(1051,
                "<big><font color='yellow'>1.0.51 新增功能 [2017/9/12]</font></big><br>" +
                        "* 修正熱門看板錯誤<br>" +
                        "* 新增推文自動追蹤選項"
        );

        changelogs.put(1060,
                "<big><font color='yellow'>1.0.60 新增功能 [2017/11/2]</font></big><br>" +
                        "* 支援PTT2<br>" +
                        "* 郵件列表開啟速度改善<br>" +
                        "* 修正看板畫面消失問題"
        );

        changelogs.put(1061,
                "<big><font color='yellow'>1.0.61 新增功能 [2017/11/2]</font></big><br>" +
                        "* 支援PTT2<br>" +
                        "* 郵件列表開啟速度改善<br>" +
                        "* 修正看板畫面消失問題"
        );

        changelogs.put(1062,
                "<big><font color='yellow'>1.0.62 新增功能 [2017/11/3]</font></big><br>" +
                        "* 修正PTT/PTT2 推文偵測問題"
        );

        changelogs.put(1063,
                "<big><font color='yellow'>1.0.63 新增功能 [2017/11/4]</font></big><br>" +
                        "* 修正熱門看板不完全問題"
        );

        changelogs.put(1500,
                "<big>1.5.0 更新 " +
                        " 2017/12/5</big><br>" +
                        "<b>*<font color='#FFCC80'>支援發文/回文</font><br>" +
                        "*<font color='#FFCC80'>支援寫信</font><br>" +
                        "*<<font color='#FFCC80'>新增追蹤回文</font></b>"
        );

        changelogs.put(1600,
                "<big>1.6.0 更新 " +
                        " 2018/3/7</big><br>" +
                        "<b>*<font color='# FFCC80'>加快連線速度/新連線選項</font><br>" +
                        "*<font color='#FFCC80'>解決修改文章後推文不見問題</font><br>" +
                        "*<font color='#FFCC80'>支援橫向顯示</font><br>" +
                        "*<font color='#FFCC80'>ANSI圖形與動畫功能加強</font></b>"
        );

        changelogs.put(1700,
                "1.7.0 更新 " +
                        " 2018/6/10<br>" +
                        "<small>* <font color='#60D2EF'>介面風格調整</font><br>" +
                        "* <font color='#60D2EF'>新增圖片點選放大功能</font><br>" +
                        "* <font color='#60D2EF'>快速推文數搜尋功能</font><br>" +
                        "* <font color='#60D2EF'>修正發文顏色錯誤問題</font><br>" +
                        "* <font color='#60D2EF'>修改文章時同步修改內外標題</font><br>" +
                        "* <font color='#60D2EF'>討論串功能加強</font></small>"
        );

        changelogs.put(1800,
                "1.8.0 更新 " +
                        " 2018/6/29<br>" +
                        "<br>" +
                        "* <font color='#EEEEEE'>新增</font><font color='#FFFF00'>廣告關閉</font><font color='#EEEEEE'>選項</font><br>" +
                        "* <font color='#FF5E33'>表特板照片牆</font><font color='#EEEEEE'>資訊卡</font><br>" +
                        "* <font color='#EEEEEE'>資訊卡新增/刪除</font>"
        );

        changelogs.put(1820,
                "<b>1.8.20 更新</b>" +
                        " 2018/7/31<br>" +
                        "<br>" +
                        "* <font color='#EEEEEE'>新增</font><font color='#FFFF00'>看板精華區</font><font color='#EEEEEE'>功能</font><br>" +
                        "* 看板新文章提示<br>" +
                        "* <font color='#EEEEEE'>隱藏進板畫面選項</font><br>" +
                        "* <font color='#EEEEEE'>看板全已讀/未讀功能</font>"
        );

        changelogs.put(1830,
                "<b>1.8.30 更新</b>" +
                        " 2018/8/22<br>" +
                        "<br>" +
                        "* <font color='#EEEEEE'>修正寄信無回應問題</font><br>" +
                        "* 修正無法回覆作者問題<br>" +
                        "* <font color='#EEEEEE'>新增作者資訊查訊(長按文章列表)</font><br>" +
                        "* <font color='#EEEEEE'>新增同作者文章查詢(長按文章列表)</font>"
        );

        changelogs.put(1850,
                "<b>1.8.50 更新</b>" +
                        " 2018/10/4<br>" +
                        "<br>" +
                        "* <font color='#FFCC80'>即時推文介面全新推出</font><br>" +
                        "* 修正信箱已滿以及空信箱的問題<br>" +
                        "* <font color='#EEEEEE'>修正連線失敗時app主動跑到前景問題</font><br>" +
                        "* <font color='#EEEEEE'>修正文章讀取不完整問題</font><br>" +
                        "* <font color='#EEEEEE'>加入隱私權政策</font><br>"
        );

        changelogs.put(1900,
                "<b>1.9.00 更新</b>" +
                        " 2019/4/6<br>" +
                        "<br>" +
                        "* <font color='#EEEEEE'>修正討論串問題</font><br>" +
                        "* <font color='#EEEEEE'>新增Live Mode:即時觀看新推文</font><br>" +
                        "* <font color='#EEEEEE'>我的最愛支援分類看板</font><br>"
        );

        changelogs.put(2000,
                "<b>2.0.00 更新</b>" +
                        " 2019/8/9<br>" +
                        "<br>" +
                        "<font color='#5ED3FF'><big>全新BBS模式</big></font> <br>" +
                        "* 終端機PTT也能暢快操作</font><br>" +
                        "<font color='#FFFFFF'> * 智慧按鈕簡化常用操作</font><br>" +
                        "<font color='#FFFFFF'> * App/BBS mode 即時切換</font><br>" +
                        "<font color='#FFFFFF'> * 觸控操控快速瀏覽</font><br>" +
                        "<br>" +
                        "<font color='#FFFF00'>啟動方式</font>:<br>" +
                        "App選單&nbsp;&gt;&nbsp;PTTopia BBS圖示<br>" +
                        "側邊選單&nbsp;&gt;&nbsp;BBS mode<br>" +
                        "文章/看板&nbsp;&gt;&nbsp;BBS mode圖示"
        );

        changelogs.put(2050,
                "<b>2.0.50 更新</b>" +
                        " 2020/1/12<br>" +
                        "<br>" +
                        "<font color='#FFCC80'>" +
                        "* 支援WebSocket連線方式 </font><br>" +
                        "<font color='#FFFFFF'> * 預設使用安全連線(WebSocket or SSH)</font><br>" +
                        "<font color='#FFFFFF'> * 修正Http網址圖片無法顯示問題</font><br>" +
                        "<font color='#FFFFFF'> * 修正看板/文章無法進入問題</font><br>" +
                        "<font color='#FFFFFF'> * 加快表特板圖片牆顯示速度</font><br>"
        );

        // This is the entry getLatestChangelog returns; removing or rekeying it makes that method
        // return null and shouldShowUpdateCard return false.
        changelogs.put(2100,
                "<b>2.1.00 更新</b> 2020/2/19<br>" +
                        "<br>" +
                        "<big><font color='#FFCC80'>" +
                        "* 表特板圖片模式全新上線 </font></big>" +
                        "<br>" +
                        "<font color='#FFFFFF'> * 支援藍牙/實體鍵盤操作</font>" +
                        "<br>" +
                        "<font color='#FFFFFF'> * bbs mode支援更多快捷鍵</font>" +
                        "<br>" +
                        "<font color='#FFFFFF'> * 修正探索頁面搜尋中文顯示結果不正確</font>" +
                        "<br>"
        );
    }

    public int getCurrentVersion() {
        // Defaults to 0 when markCurrentVersionUpdated has never run, which the card logic treats
        // as a fresh install.
        int version = prefs.getInt("currentUpdatedVersion", 0);
        return version;
    }

    /**
     * Looks up a fixed code rather than the largest key, so adding a newer entry alone does not
     * change what is returned.
     */
    public String getLatestChangelog() {
        return changelogs.get(2100);
    }

    /**
     * Defaults to false, so the card counts as undismissed until setUpdateCardDismissed(true) has
     * been written.
     */
    public boolean isUpdateCardDismissed() {
        return prefs.getBoolean("latestUpdateCardDimissed", false);
    }

    // Shown to upgraded users until dismissed; always shown while the stored version is older than 2.1.0
    public boolean shouldShowUpdateCard() {
        // Integer division drops the last digit: a stored 2107 gives 210 and 2050 gives 205, while
        // the default 0 gives 0 and is taken as a new install.
        boolean isNewInstall = (getCurrentVersion() / 10) == 0;
        // True for any stored value below 2100; for example 2050 gives 205 < 210, so it is old,
        // while 2107 gives 210, so it is not.
        boolean isOldVersion = (getCurrentVersion() / 10) < 210;

        // The dismissal flag only counts once the stored version is current, so a user coming from
        // 2050 sees the card even if a dismissal was saved earlier.
        if (!isOldVersion && isUpdateCardDismissed()) {
            return false;
        }

        // Also reached with a stored 0, because 0/10 = 0 < 210 makes isOldVersion true and skips
        // the dismissal check; this is what hides the card on first launch.
        if (isNewInstall) {
            return false;
        }

        // Guards against the fixed key being absent from the table.
        if (getLatestChangelog() == null) {
            return false;
        }

        // Trace: a stored 2107 with no dismissal is neither old nor new, and the note exists, so
        // the result is true.
        return true;
    }

    // Mark current version as updated
    public void markCurrentVersionUpdated() {
        SharedPreferences.Editor editor = prefs.edit();
        // Read before the write below, so firstVersion is set only while nothing has been stored
        // yet; later calls leave the recorded value alone.
        if (getCurrentVersion() == 0) {
            editor.putInt("firstVersion", 2107);
        }
        // Writes the same constant whatever the prior value; afterwards shouldShowUpdateCard
        // computes 210 and depends only on the dismissal flag.
        editor.putInt("currentUpdatedVersion", 2107);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getCurrentVersion already returns 2107.
        editor.apply();
    }

    public void setUpdateCardDismissed(boolean bool) {
        SharedPreferences.Editor editor = prefs.edit();
        // A single key shared across releases that markCurrentVersionUpdated does not reset; a
        // saved dismissal keeps hiding the card until an older stored version makes
        // shouldShowUpdateCard ignore it.
        editor.putBoolean("latestUpdateCardDimissed", bool);
        editor.apply();
    }
}
