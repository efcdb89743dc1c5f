/*
 * Reports user actions and settings changes to Firebase Analytics through a flat set of static
 * methods, one per event. Each method fetches the shared FirebaseAnalytics instance from the
 * application context held by PTTApplication, fills a Bundle with any parameters, and calls
 * logEvent under a fixed name, or calls setUserProperty for per-user attributes. Several event
 * methods then call one of the flag helpers (logBoardSeeker, logSearcher, logPusher, logMailsman,
 * logGossiper), each of which sets a user property to "true", so an event can also tag the user.
 * The only shared mutable state is lastSearchTime, which throttles logSearchBoard; no method here
 * needs another to be called first.
 */
package com.velvelor.breezeptt.analytics;

import android.os.Bundle;
import android.os.SystemClock;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.ansi.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, and each call looks the analytics instance up again instead of storing
 * it, so the methods work from any caller once PTTApplication.getInstance() can return a context.
 */
public class FirebaseEvents {

    /**
     * Logs do_search_board at most once per 10000 ms of elapsed time; calls inside that window
     * return before touching Firebase, so they neither send the event nor set the boardSeeker
     * property.
     */
    public static void logSearchBoard(){
        // elapsedRealtime counts milliseconds since boot and keeps counting in deep sleep, so
        // changing the wall clock does not move the throttle window.
        long currentRealtimeMs = SystemClock.elapsedRealtime();
        // Log at most once every 10 seconds
        if (lastSearchTime + 10000 > currentRealtimeMs)
            return;
        // Reached only when at least 10000 ms have passed: with lastSearchTime at 50000, a call at
        // 58000 returns early (60000 > 58000), while a call at 60000 passes (60000 > 60000 is
        // false). Because the field starts at 0, the first call is dropped only if the device has
        // been up for less than 10 s. The time is stored before logging, so the window starts from
        // this accepted call.
        lastSearchTime = currentRealtimeMs;
        // getInstance hands back the same shared analytics object on every call, so fetching it
        // here costs little and no field is needed to hold it.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        // The bundle is empty, so the event carries no parameters of its own.
        mFirebaseAnalytics.logEvent("do_search_board", bundle);
        // Runs only after a search that got past the throttle, so throttled calls also skip the
        // user property; setting it again is harmless because the value stays "true".
        logBoardSeeker();
    }

    /**
     * Sends the new mode string as given under angel_pager_mode, so the caller decides its format;
     * nothing here checks the value.
     */
    public static void logModifyAngelPagerMode(String newAngelPagerMode){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("angel_pager_mode", newAngelPagerMode);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("modify_angel_pager_mode", bundle);
        paramsMap.put("angel_pager_mode", newAngelPagerMode);
    }

    /**
     * Sends enable_ptt_banner with an empty bundle; only the occurrence is counted.
     */
    public static void logEnablePttBanner(){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("enable_ptt_banner", bundle);
    }

    /**
     * The event name is fixed, so different choices are told apart only by the action parameter,
     * which is sent exactly as the caller passes it.
     */
    public static void logModifyConfirmDeleteConnection(String action){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("modify_confirm_delete_connection", bundle);
        paramsMap.put("action", action);
    }

    /**
     * Posting, editing, deleting and replying events all use the key board for the board name, so
     * reports can group those events by one parameter.
     */
    public static void logPostArticle(String boardName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("post_article", bundle);
        paramsMap.put("board", boardName);
    }

    /**
     * Sends enter_beauty_gallery with no parameters.
     */
    public static void logEnterBeautyGallery() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("enter_beauty_gallery", bundle);
    }

    /**
     * enter_favorite_folder carries no folder detail; only the occurrence is counted.
     */
    public static void logEnterFavoriteFolder() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("enter_favorite_folder", bundle);
    }

    /**
     * The order string n is sent verbatim under order; it is not parsed or checked, so any text,
     * including an empty string, is logged.
     */
    public static void logReorderCards(String n){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("order", n);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("reorder_cards", bundle);
        paramsMap.put("order", n);
    }
    /**
     * The four follow-view events below differ only in name, splitting article versus thread and
     * list versus home into separate events rather than one event with parameters.
     */
    public static void logEnterFollowArticleInList(){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("enter_follow_article_in_list", bundle);
    }
    public static void logEnterFollowArticleInHome(){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("enter_follow_article_in_home", bundle);
    }
    public static void logEnterFollowThreadInList() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("enter_follow_thread_in_list", bundle);
    }
    public static void logEnterFollowThreadInHome() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("enter_follow_thread_in_home", bundle);
    }

    /**
     * Sends send_push_livemode with the board name; unlike logDoSendPush, it does not set the
     * Pusher property.
     */
    public static void logSendPushLivemode(String boardName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        mFirebaseAnalytics.logEvent("send_push_livemode", bundle);
    }

    /**
     * Logs only the event; the Mailsman property is set by logViewMail, not here.
     */
    public static void logEnterMailList() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("enter_mail_list", bundle);
    }

    /**
     * Parameterless event; no user property is touched.
     */
    public static void logEnterSettings() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("enter_settings", bundle);
    }
    /**
     * The names firstLogin and firstWelcomeShow use camelCase, unlike the snake_case names
     * elsewhere in this class, so reports must query them exactly as written.
     */
    public static void logFirstLogin() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("firstLogin", bundle);
    }
    public static void logFirstWelcomeShow() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("firstWelcomeShow", bundle);
    }
    /**
     * follow_article is counted here; logUnfollowArticle records the opposite action under its own
     * event name.
     */
    public static void logFollowArticle(){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("follow_article", bundle);
    }

    /**
     * Sends forward_article_succeed with no parameters; this class has no matching failure event.
     */
    public static void logForwardArticleSucceed(){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("forward_article_succeed", bundle);
    }

    /**
     * Parameterless event sent as full_screen_animation.
     */
    public static void logFullScreenAnimation(){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("full_screen_animation", bundle);
    }

    /**
     * Writes a verbose line with the wait time first, then sends view_article with board_name and
     * wait_time; waitTimeMs goes in through putLong, so the millisecond value reaches Firebase
     * with no conversion or rounding.
     */
    public static void logViewArticle(String boardName, int articleId, long waitTimeMs) {
        Logger.logVerbose("ANA", "logViewArticle time:" + waitTimeMs);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board_name", boardName);
        bundle.putLong("wait_time", waitTimeMs);
        mFirebaseAnalytics.logEvent("view_article", bundle);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("board_name", boardName);
        paramsMap.put("item_id", String.valueOf(articleId));
        paramsMap.put("wait_time", Long.toString(waitTimeMs));
    }
    /**
     * Sets a user property instead of logging an event, so the value stays attached to the user
     * and to later events until this method sets it again.
     */
    public static void logUserSettingsValue(String value){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        mFirebaseAnalytics.setUserProperty("user_settings_value", value);
    }

    /**
     * Sends delete_article with the board name under board.
     */
    public static void logDeleteArticle(String boardName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("delete_article", bundle);
        paramsMap.put("board", boardName);
    }

    /**
     * Clearing all followed items is logged separately for home and list, mirroring the
     * single-item delete events further down.
     */
    public static void logDeleteAllFollowedInHome() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("delete_all_followed_in_home", bundle);
    }

    public static void logDeleteAllFollowedInList() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("delete_all_followed_in_list", bundle);
    }

    /**
     * Sends edit_article with the board name under board.
     */
    public static void logEditArticle(String boardName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("edit_article", bundle);
        paramsMap.put("board", boardName);
    }

    /**
     * The mode string is sent under auto_show exactly as the caller gives it.
     */
    public static void logModifyAutoShowPhoto(String mode){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("auto_show", mode);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("modify_auto_show_photo", bundle);
        paramsMap.put("auto_show", mode);
    }

    /**
     * Besides the board event, sets the Pusher property, the same flag set by logAddFavoriteInTop,
     * logAddFavoriteInBoard and logDoSendPush.
     */
    public static void logRemoveFavoriteInTop(String boardName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("remove_favorite_in_top", bundle);
        paramsMap.put("board", boardName);
        logPusher();
    }

    /**
     * Sends reply_article with the board name under board.
     */
    public static void logReplyArticle(String boardName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("reply_article", bundle);
        paramsMap.put("board", boardName);
    }

    /**
     * Sends reply_to_author with the board name under board.
     */
    public static void logReplyToAuthor(String boardName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("reply_to_author", bundle);
        paramsMap.put("board", boardName);
    }

    /**
     * The event name is built from value, so each option becomes its own event instead of a
     * parameter. Since "setAdOption_" is 12 characters, value can add at most 28 more before the
     * name passes Firebase's 40-character event-name limit, and it must use only letters, digits
     * and underscores; a null value yields the name setAdOption_null.
     */
    public static void logSetAdOption(String value){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("setAdOption_" + value, bundle);
    }

    /**
     * Records only the board; the search conditions are recorded by the logDoSearchArticles
     * methods, not here.
     */
    public static void logStartSearchArticles(String boardName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("start_search_articles", bundle);
        paramsMap.put("board", boardName);
    }

    /**
     * Sends switch_livemode with the board name; no user property is set.
     */
    public static void logSwitchLivemode(String boardName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        mFirebaseAnalytics.logEvent("switch_livemode", bundle);
    }

    /**
     * The home and editor draft events share the draft_type key and differ only in event name, so
     * the two sources can be compared for the same draft type.
     */
    public static void logUseDraftFromHome(String draftType) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("draft_type", draftType);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("use_draft_from_home", bundle);
        paramsMap.put("draft_type", draftType);
    }

    /**
     * Same parameter as logUseDraftFromHome, sent under use_draft_from_editor.
     */
    public static void logUseDraftFromEditor(String draftType) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("draft_type", draftType);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("use_draft_from_editor", bundle);
        paramsMap.put("draft_type", draftType);
    }

    /**
     * Stores the value under the user property ADType; a later call replaces the earlier value
     * rather than adding an event.
     */
    public static void logAdType(String value){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        mFirebaseAnalytics.setUserProperty("ADType", value);
    }

    /**
     * Stores the value under the user property PTTUser, replacing any earlier value.
     */
    public static void logPttUser(String value){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        mFirebaseAnalytics.setUserProperty("PTTUser", value);
    }

    /**
     * Parameterless event sent as edit_favorite.
     */
    public static void logEditFavorite() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("edit_favorite", bundle);
    }

    /**
     * Parameterless event sent as enable_page_by_page_animation.
     */
    public static void logEnablePageByPageAnimation() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("enable_page_by_page_animation", bundle);
    }

    /**
     * Sends delete_mail only; unlike logViewMail, it does not set the Mailsman property.
     */
    public static void logDeleteMail() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("delete_mail", bundle);
    }

    /**
     * Elapsed-realtime timestamp of the last search event let through by logSearchBoard; it starts
     * at 0, and being package-private it can also be read or reset by other code in this package.
     */
    static long lastSearchTime;

    /**
     * Writes a verbose line under tag ANA, then sends view_thread_timeout with board_name and the
     * thread subject text as given.
     */
    public static void logThreadViewTimeout(String boardName, String threadSubject) {
        Logger.logVerbose("ANA", "logTheadViewTimeout");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board_name", boardName);
        bundle.putString("subject", threadSubject);
        mFirebaseAnalytics.logEvent("view_thread_timeout", bundle);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("board_name", boardName);
        paramsMap.put("subject", threadSubject);
    }

    /**
     * The flag goes into the bundle through putBoolean, so it keeps its boolean type instead of
     * being turned into text.
     */
    public static void logModifyReverseList(boolean isReverseList){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_reverse_list", isReverseList);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("modify_reverse_list", bundle);
        paramsMap.put("is_reverse_list", Boolean.toString(isReverseList));
    }

    /**
     * Parameterless event sent as delete_followed_in_list.
     */
    public static void logDeleteFollowedInList() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("delete_followed_in_list", bundle);
    }

    /**
     * Sends enter_subject_mode with the board name and the fromActionBar flag under via_actionbar,
     * so one event name covers both entry routes.
     */
    public static void logEnterSubjectMode(String boardName, boolean fromActionBar) {
        Logger.logVerbose("ANA", "logEnterSubjectMode");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board_name", boardName);
        bundle.putBoolean("via_actionbar", fromActionBar);
        mFirebaseAnalytics.logEvent("enter_subject_mode", bundle);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("board_name", boardName);
        paramsMap.put("via_actionbar", Boolean.toString(fromActionBar));
    }

    /**
     * setUserProperty takes a string, so the boolean is mapped to the text "true" or "false";
     * unlike the flag helpers near the end of this class, this property can be set back to
     * "false".
     */
    public static void logSubjectModeUser(boolean value) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        mFirebaseAnalytics.setUserProperty("subject_mode_user", (value) ? "true" : "false");
    }


    /**
     * Records one search on a board with at most one condition besides the board: condPush wins
     * over condSubject, which wins over condAuthor. Example: condPush "30" with condAuthor "abc"
     * sends board plus byPushCount 30 and leaves the author out; with all three null only board is
     * sent. A subject search sends just the marker "true", not the subject text. Every call then
     * sets the Searcher property.
     */
    public static void logDoSearchArticles(String boardName, String condPush, String condSubject, String condAuthor) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        bundle.putString("board", boardName);
        paramsMap.put("board", boardName);
        if(condPush != null) {
            bundle.putString("byPushCount", condPush);
            paramsMap.put("byPushCount", condPush);
        }else if(condSubject != null){
            bundle.putString("bySubject", "true");
            paramsMap.put("bySubject", "true");
        }else if(condAuthor != null){
            bundle.putString("byAuthor", condAuthor);
            paramsMap.put("bySubject", condAuthor);
        }
        mFirebaseAnalytics.logEvent("do_search_articles", bundle);
        // Runs whether or not any condition was given, so a search with only a board still tags
        // the user as Searcher.
        logSearcher();
    }

    /**
     * Same condition order and parameters as logDoSearchArticles; only the event name
     * do_search_articles_2nd differs, so a change to one of the three search methods has to be
     * copied to the others to keep the reports comparable.
     */
    public static void logDoSearchArticles2nd(String boardName, String condPush, String condSubject, String condAuthor) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        bundle.putString("board", boardName);
        paramsMap.put("board", boardName);
        if(condPush != null) {
            bundle.putString("byPushCount", condPush);
            paramsMap.put("byPushCount", condPush);
        }else if(condSubject != null){
            bundle.putString("bySubject", "true");
            paramsMap.put("bySubject", "true");
        }else if(condAuthor != null){
            bundle.putString("byAuthor", condAuthor);
            paramsMap.put("bySubject", condAuthor);
        }
        mFirebaseAnalytics.logEvent("do_search_articles_2nd", bundle);
        logSearcher();
    }

    /**
     * Third copy of the same logic, sent as do_search_articles_3rd; it also sets Searcher.
     */
    public static void logDoSearchArticles3rd(String boardName, String condPush, String condSubject, String condAuthor) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        bundle.putString("board", boardName);
        paramsMap.put("board", boardName);
        if(condPush != null) {
            bundle.putString("byPushCount", condPush);
            paramsMap.put("byPushCount", condPush);
        }else if(condSubject != null){
            bundle.putString("bySubject", "true");
            paramsMap.put("bySubject", "true");
        }else if(condAuthor != null){
            bundle.putString("byAuthor", condAuthor);
            paramsMap.put("bySubject", condAuthor);
        }
        mFirebaseAnalytics.logEvent("do_search_articles_3rd", bundle);
        logSearcher();
    }

    /**
     * The new auto-login setting is sent with putBoolean under auto_login.
     */
    public static void logModifyAutoLogin(boolean newValue) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putBoolean("auto_login", newValue);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("modify_auto_login", bundle);
        paramsMap.put("auto_login", Boolean.toString(newValue));
    }

    /**
     * Writes a verbose line with the wait time, then sends view_subject_thread with board,
     * subject, wait time in milliseconds and article count; wait_time goes in as a long and
     * article_count as an int, so both keep their numeric types in the bundle.
     */
    public static void logViewSubjectThreadItem(String boardName, String threadSubject, long waitTimeMs, int articleCount){
        Logger.logVerbose("ANA", "logViewSubjectThreadItem time:" + waitTimeMs);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board_name", boardName);
        bundle.putString("subject", threadSubject);
        bundle.putLong("wait_time", waitTimeMs);
        bundle.putInt("article_count", articleCount);
        mFirebaseAnalytics.logEvent("view_subject_thread", bundle);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("board_name", boardName);
        paramsMap.put("subject", threadSubject);
        paramsMap.put("wait_time", Long.toString(waitTimeMs));
        paramsMap.put("article_count", Integer.toString(articleCount));
    }

    /**
     * Writes a verbose line, then sends view_article_timeout with board_name as its only bundle
     * parameter.
     */
    public static void logViewArticleTimeout(String boardName, int articleId){
        Logger.logVerbose("ANA", "logViewArticleTimeout");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board_name", boardName);
        mFirebaseAnalytics.logEvent("view_article_timeout", bundle);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("board_name", boardName);
        paramsMap.put("item_id", String.valueOf(articleId));
    }


    /**
     * Sends add_favorite_in_top with the board, then sets Pusher, as the other favorite add and
     * remove methods do.
     */
    public static void logAddFavoriteInTop(String boardName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("add_favorite_in_top", bundle);
        paramsMap.put("board", boardName);
        logPusher();
    }


    /**
     * Sends enter_bbs with the isStandAlone flag as a boolean under standalone.
     */
    public static void logEnterBbs(boolean isStandAlone) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putBoolean("standalone", isStandAlone);
        mFirebaseAnalytics.logEvent("enter_bbs", bundle);
    }

    /**
     * Like logSearchBoard and logUseNewCategoryPage, this marks the user as a boardSeeker, but
     * with no 10 s throttle, so every call sends the event.
     */
    public static void logUseCategoryPage() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("use_category_page", bundle);
        logBoardSeeker();
    }
    /**
     * Sends use_new_category_page and sets boardSeeker, the same as the older category page
     * method.
     */
    public static void logUseNewCategoryPage() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("use_new_category_page", bundle);
        logBoardSeeker();
    }
    /**
     * Sends use_favorite_page only; unlike the category pages, it does not set boardSeeker.
     */
    public static void logUseFavoritePage() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("use_favorite_page", bundle);
    }

    /**
     * Parameterless event sent as use_recentarticle_card.
     */
    public static void logUseRecentArticleCard() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("use_recentarticle_card", bundle);
    }

    /**
     * Sends do_send_push_failed with the board name; unlike logDoSendPush, it sends no count and
     * sets no property.
     */
    public static void logDoSendPushFailed(String boardName){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        mFirebaseAnalytics.logEvent("do_send_push_failed", bundle);
    }

    /**
     * Sends the board and the push amount as an int under count, then sets Pusher; the failed and
     * timeout variants do not set it.
     */
    public static void logDoSendPush(String boardName, int pushAmount) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        bundle.putInt("count", pushAmount);
        mFirebaseAnalytics.logEvent("do_send_push", bundle);
        logPusher();
    }

    /**
     * Sends do_send_push_timeout_aborted with the board name only; no property is set.
     */
    public static void logDoSendPushTimeoutAborted(String boardName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        mFirebaseAnalytics.logEvent("do_send_push_timeout_aborted", bundle);
    }

    /**
     * The card and page events below carry no parameters, so each event name alone identifies the
     * card or page used.
     */
    public static void logUseRecentBoardCard() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("use_recentboard_card", bundle);
    }

    public static void logUseFavoriteCard() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("use_favorite_card", bundle);
    }

    public static void logUseTopBoardsCard() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("use_topboards_card", bundle);
    }

    /**
     * Parameterless event sent as board_cover_refresh.
     */
    public static void logBoardCoverRefresh() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("board_cover_refresh", bundle);
    }

    public static void logUseTopBoardsPage() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("use_topboards_page", bundle);
    }

    public static void logBoardCoverInfoscreen() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("board_cover_infoscreen", bundle);
    }
    /**
     * Ad shows and clicks are separate parameterless events, so a click rate has to be worked out
     * by comparing the counts of the two events.
     */
    public static void logShowArticleAdmobAd() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("show_article_admob_ad", bundle);
    }
    public static void logClickArticleAdmobAd() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("click_article_admob_ad", bundle);
    }
    /**
     * Parameterless event sent as play_pmore_movie.
     */
    public static void logPlayPmoreMovie() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("play_pmore_movie", bundle);
    }
    /**
     * Sends try_share_article_link with no outcome attached.
     */
    public static void logTryShareArticleLink() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("try_share_article_link", bundle);
    }

    /**
     * The method and event names differ: this sends tap_show_all_photo_btn, so a search for the
     * method name will not turn up the event in reports.
     */
    public static void logShowAllPhotoButton() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("tap_show_all_photo_btn", bundle);
    }

    /**
     * Logs view_mail and then sets the Mailsman property; logEnterMailList, logSendMail,
     * logReplyMail and logDeleteMail do not set it.
     */
    public static void logViewMail() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("view_mail", bundle);
        logMailsman();
    }

    public static void logOpenAbout() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("open_about", bundle);
    }

    /**
     * The event is named send_feed_back, with an underscore inside the word, so reports must use
     * that spelling.
     */
    public static void logSendFeedback(){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("send_feed_back", bundle);
    }
    /**
     * Parameterless event sent as open_drawer.
     */
    public static void logOpenDrawer(){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("open_drawer", bundle);
    }


    /**
     * The three rating events split the rating flow into start, feedback and store branches; each
     * is parameterless, so counts of the last two can be compared against start_rating.
     */
    public static void logStartRating() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("start_rating", bundle);
    }

    public static void logRatingLeaveFeedback() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("rating_leave_feedback", bundle);
    }

    public static void logRatingGotoStore() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("rating_goto_store", bundle);
    }

    /**
     * Parameterless event sent as send_mail; no user property is touched.
     */
    public static void logSendMail() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("send_mail", bundle);
    }

    /**
     * Parameterless event sent as reply_mail.
     */
    public static void logReplyMail() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("reply_mail", bundle);
    }

    /**
     * Counterpart of logFollowArticle, sent as unfollow_article.
     */
    public static void logUnfollowArticle() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("unfollow_article", bundle);
    }

    /**
     * Parameterless event sent as jump_to_end.
     */
    public static void logJumpToEnd() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("jump_to_end", bundle);
    }

    /**
     * The event name spells out followed_item, which differs from the method name.
     */
    public static void logRefreshFollowedInList() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("refresh_followed_item_in_list", bundle);
    }

    /**
     * Home counterpart of logDeleteFollowedInList, sent as delete_followed_in_home.
     */
    public static void logDeleteFollowedInHome() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("delete_followed_in_home", bundle);
    }

    /**
     * Home counterpart of logRefreshFollowedInList, sent as refresh_followed_item_in_home.
     */
    public static void logRefreshFollowedInHome() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("refresh_followed_item_in_home", bundle);
    }

    /**
     * Sends add_favorite_in_board with the board name, then sets Pusher like the other favorite
     * methods.
     */
    public static void logAddFavoriteInBoard(String boardName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("add_favorite_in_board", bundle);
        paramsMap.put("board", boardName);
        logPusher();
    }

    /**
     * Sends the event login with item_name set to the constant LOGIN SUCCESS; the failure path
     * uses login_failed with LOGIN FAIL, so the two can be told apart by either the event name or
     * the parameter.
     */
    public static void logLoginSucceeded() {
        Logger.logVerbose("ANA", "logLoginSuceeded");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "LOGIN SUCCESS");
        mFirebaseAnalytics.logEvent("login", bundle);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("item_name", "LOGIN SUCCESS");
    }

    /**
     * Writes a verbose line, then sends login_failed with the constant item_name LOGIN FAIL.
     */
    public static void logLoginFailed() {
        Logger.logVerbose("ANA", "logLoginFailed");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "LOGIN FAIL");
        mFirebaseAnalytics.logEvent("login_failed", bundle);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("item_name", "LOGIN FAIL");
    }

    /**
     * Sends ptt_system_busy with an empty bundle after a verbose log line.
     */
    public static void logSystemBusy() {
        Logger.logVerbose("ANA", "logSystemBusy");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("ptt_system_busy", bundle);
    }

    /**
     * The flag helpers below each set one user property to "true"; nothing in this class sets
     * these flags back, so once set a flag stays on as far as this code is concerned.
     */
    public static void logBoardSeeker() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        mFirebaseAnalytics.setUserProperty("boardSeeker", "true");
    }

    /**
     * Set by each of the three logDoSearchArticles methods after every logged search.
     */
    public static void logSearcher() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        mFirebaseAnalytics.setUserProperty("Searcher", "true");
    }

    /**
     * Set by logEnterBoard when the board name equals gossiping in any letter case.
     */
    public static void logGossiper() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        mFirebaseAnalytics.setUserProperty("Gossiper", "true");
    }

    /**
     * Set by logViewMail after each view_mail event.
     */
    public static void logMailsman() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        mFirebaseAnalytics.setUserProperty("Mailsman", "true");
    }

    public static void logPoster() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        mFirebaseAnalytics.setUserProperty("Poster", "true");
    }

    /**
     * Set by the favorite add and remove methods and by logDoSendPush.
     */
    public static void logPusher() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        mFirebaseAnalytics.setUserProperty("Pusher", "true");
    }

    /**
     * Sends logout with no parameters and leaves the user properties set above as they were.
     */
    public static void logLogout(){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        Map<String, String> paramsMap = new HashMap<>();
        mFirebaseAnalytics.logEvent("logout", bundle);
    }
    /**
     * Buckets the thread size into three event names. Example: count 1 gives
     * view_thread_1_article, count 2 gives view_thread_2_articles, and any other value, including
     * 3, 7, 0 or a negative number, gives view_thread_3_more_articles. Only board_name goes into
     * the bundle, so the exact count is not sent.
     */
    public static void logViewThreadCount(String board, int count){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        String eventName;
        if (count == 1)
            eventName = "view_thread_" + "1_article";
        else if (count == 2)
            eventName = "view_thread_" + "2_articles";
        else
            eventName = "view_thread_" + "3_more_articles";
        Bundle bundle = new Bundle();
        bundle.putString("board_name", board);
        // eventName is assigned on every branch of the if-chain above, so it is never null here.
        mFirebaseAnalytics.logEvent(eventName, bundle);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("board_name", board);
    }

    /**
     * The event name is swtich_thread_mode exactly as written, so reports must query that
     * spelling.
     */
    public static void logSwitchToThreadMode(String boardName, String threadSubject) {
        Logger.logVerbose("ANA", "logSwitchToThreadMode");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board_name", boardName);
        bundle.putString("subject", threadSubject);
        mFirebaseAnalytics.logEvent("swtich_thread_mode", bundle);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("board_name", boardName);
        paramsMap.put("subject", threadSubject);
    }

    /**
     * Writes a verbose line, sends view_board with the board name, then sets Gossiper for the
     * gossiping board, matched without regard to case, so Gossiping and GOSSIPING both count.
     */
    public static void logEnterBoard(String boardName) {
        Logger.logVerbose("ANA", "logEnterBoard");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board_name", boardName);
        mFirebaseAnalytics.logEvent("view_board", bundle);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("board_name", boardName);
        // equalsIgnoreCase is called on boardName, so a null name throws NullPointerException
        // here, after the event has already been sent.
        if( boardName.equalsIgnoreCase("gossiping") )
            logGossiper();
    }

    /**
     * Writes only a verbose line under tag ANA; no Firebase call is made, so leaving a board
     * produces no analytics event.
     */
    public static void logLeaveBoard(String boardName){
        Logger.logVerbose("ANA", "leaveBoard");
    }

    /**
     * Writes a verbose line, then sends enter_subject_mode_timeout with the board name under
     * board_name.
     */
    public static void logEnterSubjectModeTimeout(String boardName){
        Logger.logVerbose("ANA", "logEnterSubjectModeTimeout");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board_name", boardName);
        mFirebaseAnalytics.logEvent("enter_subject_mode_timeout", bundle);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("board_name", boardName);
    }

    /**
     * Sends view_board_timeout, pairing with the view_board event from logEnterBoard; only the
     * board name is attached, and no Gossiper check is made here.
     */
    public static void logEnterBoardTimeout(String boardName){
        Logger.logVerbose("ANA", "logEnterBoardTimeout");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PTTApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("board_name", boardName);
        mFirebaseAnalytics.logEvent("view_board_timeout", bundle);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("board_name", boardName);
    }

}
