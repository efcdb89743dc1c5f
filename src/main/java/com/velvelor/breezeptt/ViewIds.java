/*
 * Holds a fixed table of 853 named int constants and nothing else: no methods, no instance state,
 * and no code that runs apart from the static initializer at the end. The values form one unbroken
 * run from 2131296256 to 2131297108, one per field, handed out in the order the names sort by
 * character code. Most fields give their value in the declaration, so they are constant
 * expressions that get copied into any class that reads them. The other thirteen are declared
 * blank and set by the static block, so reading one of those goes through this class at run time
 * and first triggers its initialization.
 */
package com.velvelor.breezeptt;

/**
 * Every member is a static final int, so nothing here depends on creating an instance, and because
 * the class is final no subclass can shadow or extend the table. The run is unbroken, so no two
 * names share a value. Comparing an incoming int against these fields with == can therefore match
 * at most one of them.
 */
public final class ViewIds {
    /**
     * The table starts at 2131296256, and each later field, counting the blank ones set in the
     * static block, is exactly one higher than the field before it. Names sort by raw character
     * code, which puts every uppercase first letter ahead of every lowercase one. That is why ALT
     * through SYM take 2131296256 to 2131296262, and the first lowercase name, about, follows at
     * 2131296263.
     */
    public static final int ALT = 2131296256;
    public static final int BoardActionBar = 2131296257;
    public static final int CTRL = 2131296258;
    public static final int FUNCTION = 2131296259;
    public static final int META = 2131296260;
    public static final int SHIFT = 2131296261;
    public static final int SYM = 2131296262;
    public static final int about = 2131296263;
    public static final int accessibility_action_clickable_span = 2131296264;
    /**
     * Sorting goes by character and not by number, so the suffixes do not rise with the values. _0
     * is 2131296265 and _1 is 2131296266; _10 through _19 then take 2131296267 to 2131296276, and
     * only after them does _2 appear at 2131296277. Code that needs the id for custom action n
     * must read the named field rather than add n to the value of _0. For n = 2 that addition
     * would land on _10.
     */
    public static final int accessibility_custom_action_0 = 2131296265;
    public static final int accessibility_custom_action_1 = 2131296266;
    public static final int accessibility_custom_action_10 = 2131296267;
    public static final int accessibility_custom_action_11 = 2131296268;
    public static final int accessibility_custom_action_12 = 2131296269;
    public static final int accessibility_custom_action_13 = 2131296270;
    public static final int accessibility_custom_action_14 = 2131296271;
    public static final int accessibility_custom_action_15 = 2131296272;
    public static final int accessibility_custom_action_16 = 2131296273;
    public static final int accessibility_custom_action_17 = 2131296274;
    public static final int accessibility_custom_action_18 = 2131296275;
    public static final int accessibility_custom_action_19 = 2131296276;
    public static final int accessibility_custom_action_2 = 2131296277;
    public static final int accessibility_custom_action_20 = 2131296278;
    public static final int accessibility_custom_action_21 = 2131296279;
    public static final int accessibility_custom_action_22 = 2131296280;
    public static final int accessibility_custom_action_23 = 2131296281;
    public static final int accessibility_custom_action_24 = 2131296282;
    public static final int accessibility_custom_action_25 = 2131296283;
    public static final int accessibility_custom_action_26 = 2131296284;
    public static final int accessibility_custom_action_27 = 2131296285;
    public static final int accessibility_custom_action_28 = 2131296286;
    public static final int accessibility_custom_action_29 = 2131296287;
    public static final int accessibility_custom_action_3 = 2131296288;
    public static final int accessibility_custom_action_30 = 2131296289;
    public static final int accessibility_custom_action_31 = 2131296290;
    public static final int accessibility_custom_action_4 = 2131296291;
    public static final int accessibility_custom_action_5 = 2131296292;
    public static final int accessibility_custom_action_6 = 2131296293;
    public static final int accessibility_custom_action_7 = 2131296294;
    public static final int accessibility_custom_action_8 = 2131296295;
    public static final int accessibility_custom_action_9 = 2131296296;
    /**
     * action0 takes 2131296297, one below action_addfavorite, because the digit 0 sorts ahead of
     * the underscore. The same rules decide order everywhere in the table: a name that is a prefix
     * of another comes first, and digits, uppercase letters and the underscore all sort before
     * lowercase letters.
     */
    public static final int action0 = 2131296297;
    public static final int action_addfavorite = 2131296298;
    public static final int action_article_list = 2131296299;
    public static final int action_bar = 2131296300;
    public static final int action_bar_activity_content = 2131296301;
    public static final int action_bar_container = 2131296302;
    public static final int action_bar_root = 2131296303;
    public static final int action_bar_spinner = 2131296304;
    public static final int action_bar_subtitle = 2131296305;
    public static final int action_bar_title = 2131296306;
    public static final int action_beauty_gallery = 2131296307;
    public static final int action_container = 2131296308;
    public static final int action_context_bar = 2131296309;
    public static final int action_divider = 2131296310;
    public static final int action_essence = 2131296311;
    public static final int action_explore = 2131296312;
    public static final int action_favorites = 2131296313;
    public static final int action_home = 2131296314;
    public static final int action_image = 2131296315;
    public static final int action_keyboard = 2131296316;
    public static final int action_menu_divider = 2131296317;
    public static final int action_menu_presenter = 2131296318;
    public static final int action_mode_bar = 2131296319;
    public static final int action_mode_bar_stub = 2131296320;
    public static final int action_mode_close_button = 2131296321;
    public static final int action_post = 2131296322;
    public static final int action_refresh = 2131296323;
    public static final int action_search_AID = 2131296324;
    public static final int action_search_push = 2131296325;
    public static final int action_setAllReadUnRead = 2131296326;
    public static final int action_settings = 2131296327;
    public static final int action_switchBBSMode = 2131296328;
    public static final int action_text = 2131296329;
    public static final int action_topboards = 2131296330;
    public static final int actiondialog = 2131296331;
    public static final int actions = 2131296332;
    public static final int activity_about = 2131296333;
    public static final int activity_chooser_view_content = 2131296334;
    public static final int activity_collection = 2131296335;
    public static final int activity_debug_log = 2131296336;
    public static final int activity_main = 2131296337;
    public static final int activity_new_edit_article = 2131296338;
    public static final int activity_photo_flow = 2131296339;
    public static final int adContainer = 2131296340;
    public static final int adContentContainer = 2131296341;
    public static final int adMediaView = 2131296342;
    public static final int adView = 2131296343;
    public static final int adViewContainer = 2131296344;
    public static final int add = 2131296345;
    public static final int addCardButton = 2131296346;
    public static final int add_push = 2131296347;
    public static final int add_to_collection = 2131296348;
    public static final int adjust_height = 2131296349;
    public static final int adjust_width = 2131296350;
    public static final int alertTitle = 2131296351;
    public static final int align = 2131296352;
    public static final int all = 2131296353;
    public static final int always = 2131296354;
    public static final int annoucement = 2131296355;
    /**
     * appBarLayout at 2131296356 and appbarLayhout at 2131296358 are separate entries whose names
     * differ in case and spelling. appMode sits between them because uppercase B and M both sort
     * ahead of lowercase b. The two values differ, so a comparison against the wrong field never
     * matches; it does not fail to compile.
     */
    public static final int appBarLayout = 2131296356;
    public static final int appMode = 2131296357;
    public static final int appbarLayhout = 2131296358;
    public static final int appname = 2131296359;
    public static final int articleButton = 2131296360;
    public static final int articleID = 2131296361;
    public static final int article_board = 2131296362;
    public static final int article_recyclerview = 2131296363;
    public static final int article_text = 2131296364;
    public static final int article_textbody = 2131296365;
    public static final int article_title = 2131296366;
    public static final int async = 2131296367;
    public static final int authorDate = 2131296368;
    public static final int authorText = 2131296369;
    public static final int auto = 2131296370;
    public static final int backgroundView = 2131296371;
    public static final int background_style_default = 2131296372;
    public static final int background_style_ripple = 2131296373;
    public static final int background_style_static = 2131296374;
    public static final int barrier = 2131296375;
    public static final int bbsMode = 2131296376;
    public static final int beautyText = 2131296377;
    public static final int beginning = 2131296378;
    /**
     * The eight bgcolorBtn fields run without a break, so bgcolorBtnN equals 2131296378 + N for N
     * from 1 to 8: bgcolorBtn1 is 2131296379 and bgcolorBtn8 is 2131296386. This sum holds only
     * while no other name sorts between them. Single-digit suffixes keep numeric and character
     * order the same, but a bgcolorBtn10 would sort right after bgcolorBtn1 and shift every later
     * value.
     */
    public static final int bgcolorBtn1 = 2131296379;
    public static final int bgcolorBtn2 = 2131296380;
    public static final int bgcolorBtn3 = 2131296381;
    public static final int bgcolorBtn4 = 2131296382;
    public static final int bgcolorBtn5 = 2131296383;
    public static final int bgcolorBtn6 = 2131296384;
    public static final int bgcolorBtn7 = 2131296385;
    public static final int bgcolorBtn8 = 2131296386;
    public static final int blocking = 2131296387;
    public static final int boardCoverInReverse = 2131296388;
    /**
     * boardName at 2131296389 and board_name at 2131296395 are distinct fields six apart, because
     * uppercase letters sort ahead of the underscore. Between them sit boardSection,
     * boardThumbnail, board_cover, board_coverFull and board_desc.
     */
    public static final int boardName = 2131296389;
    public static final int boardSection = 2131296390;
    public static final int boardThumbnail = 2131296391;
    public static final int board_cover = 2131296392;
    public static final int board_coverFull = 2131296393;
    public static final int board_desc = 2131296394;
    public static final int board_name = 2131296395;
    /**
     * This is a blank final, which the static block sets to 2131296396, the slot between
     * board_name and bottom_navigation_bar. Unlike its neighbours it is not a constant expression.
     * It cannot appear as a case label in a switch, and any class reading it gets the value from
     * this class at run time instead of a copy fixed when that class was built.
     */
    public static final int bottom;
    /**
     * Also blank, bottomBar receives 2131296397 from the static block. Together with bottom it
     * fills the two values the declared numbers skip between 2131296395 and 2131296398.
     */
    public static final int bottomBar;
    /**
     * Declared values resume here at 2131296398. The two blank fields above hold 2131296396 and
     * 2131296397, which keeps the run unbroken and free of duplicates.
     */
    public static final int bottom_navigation_bar = 2131296398;
    public static final int bottom_navigation_bar_container = 2131296399;
    public static final int bottom_navigation_bar_item_container = 2131296400;
    public static final int bottom_navigation_bar_overLay = 2131296401;
    public static final int bottom_sheet = 2131296402;
    public static final int browser_actions_header_text = 2131296403;
    public static final int browser_actions_menu_item_icon = 2131296404;
    public static final int browser_actions_menu_item_text = 2131296405;
    public static final int browser_actions_menu_items = 2131296406;
    public static final int browser_actions_menu_view = 2131296407;
    public static final int btnActivate = 2131296408;
    public static final int btnCallToAction = 2131296409;
    public static final int btnCancel = 2131296410;
    public static final int btnClose = 2131296411;
    public static final int btnDeactivate = 2131296412;
    public static final int btnDefaultColor = 2131296413;
    public static final int btnDelete = 2131296414;
    public static final int btnDisplayAllPhoto = 2131296415;
    public static final int btnDisplayPhoto = 2131296416;
    public static final int btnDown = 2131296417;
    public static final int btnEnableBanner = 2131296418;
    public static final int btnExitEdit = 2131296419;
    public static final int btnFast = 2131296420;
    public static final int btnFeedback = 2131296421;
    public static final int btnInput = 2131296422;
    public static final int btnLeft = 2131296423;
    public static final int btnLive = 2131296424;
    public static final int btnLogin = 2131296425;
    public static final int btnMailToAuthor = 2131296426;
    public static final int btnMonitor = 2131296427;
    public static final int btnNewPush = 2131296428;
    public static final int btnNo = 2131296429;
    public static final int btnPush = 2131296430;
    public static final int btnPushType = 2131296431;
    public static final int btnRatingInStore = 2131296432;
    public static final int btnReply = 2131296433;
    public static final int btnRight = 2131296434;
    public static final int btnSearch = 2131296435;
    public static final int btnSearchAuthor = 2131296436;
    public static final int btnSearchPush = 2131296437;
    public static final int btnSearchTitle = 2131296438;
    public static final int btnSend = 2131296439;
    public static final int btnShare = 2131296440;
    public static final int btnShowAllPush = 2131296441;
    public static final int btnSlow = 2131296442;
    public static final int btnStopAnimation = 2131296443;
    public static final int btnSwithPTT = 2131296444;
    public static final int btnThread = 2131296445;
    public static final int btnThreadView = 2131296446;
    public static final int btnUp = 2131296447;
    public static final int btnUse = 2131296448;
    public static final int btnYes = 2131296449;
    public static final int buttonPanel = 2131296450;
    public static final int button_bar = 2131296451;
    public static final int cancel_action = 2131296452;
    public static final int cancel_button = 2131296453;
    public static final int cantidad = 2131296454;
    public static final int cardRecyclerView = 2131296455;
    public static final int categoryBar = 2131296456;
    public static final int categoryScrollView = 2131296457;
    public static final int categoryType = 2131296458;
    public static final int center = 2131296459;
    public static final int centerCrop = 2131296460;
    public static final int centerInside = 2131296461;
    public static final int center_horizontal = 2131296462;
    public static final int center_vertical = 2131296463;
    public static final int chains = 2131296464;
    public static final int changeTextSize = 2131296465;
    public static final int checkSaveOption = 2131296466;
    public static final int checkSavePassword = 2131296467;
    public static final int checkSendToAuthor = 2131296468;
    public static final int checkbox = 2131296469;
    public static final int checked = 2131296470;
    public static final int chip = 2131296471;
    /**
     * chip_10, chip_100, chip_30 and chip_50 take 2131296472 to 2131296475 in that order, so
     * character sorting puts chip_100 before chip_30. The suffixes therefore bear no relation to
     * the values. chip_group follows at 2131296476 because the letter g sorts after every digit.
     */
    public static final int chip_10 = 2131296472;
    public static final int chip_100 = 2131296473;
    public static final int chip_30 = 2131296474;
    public static final int chip_50 = 2131296475;
    public static final int chip_group = 2131296476;
    public static final int chronometer = 2131296477;
    public static final int clear_all = 2131296478;
    public static final int clear_text = 2131296479;
    public static final int clip_horizontal = 2131296480;
    public static final int clip_vertical = 2131296481;
    public static final int col = 2131296482;
    public static final int collapseActionView = 2131296483;
    public static final int collapsingToolbarLayout = 2131296484;
    public static final int collection = 2131296485;
    public static final int color = 2131296486;
    /**
     * colorBtn1 through colorBtn8 occupy 2131296487 to 2131296494, so colorBtnN is 2131296486 + N;
     * for example, colorBtn5 is 2131296491. These values have no link to the bgcolorBtn and
     * lightcolorBtn groups, and each of those groups forms its own run elsewhere in the table.
     */
    public static final int colorBtn1 = 2131296487;
    public static final int colorBtn2 = 2131296488;
    public static final int colorBtn3 = 2131296489;
    public static final int colorBtn4 = 2131296490;
    public static final int colorBtn5 = 2131296491;
    public static final int colorBtn6 = 2131296492;
    public static final int colorBtn7 = 2131296493;
    public static final int colorBtn8 = 2131296494;
    public static final int confirm_button = 2131296495;
    /**
     * constraintLayout, constraintLayout2 and constraintLayout3 are 2131296496, 2131296497 and
     * 2131296498. The bare name sorts first because it is a prefix of the other two.
     */
    public static final int constraintLayout = 2131296496;
    public static final int constraintLayout2 = 2131296497;
    public static final int constraintLayout3 = 2131296498;
    public static final int container = 2131296499;
    public static final int content = 2131296500;
    public static final int contentPanel = 2131296501;
    public static final int content_favorite_folder = 2131296502;
    public static final int content_feedback = 2131296503;
    public static final int control = 2131296504;
    public static final int controlPanel = 2131296505;
    public static final int coordinator = 2131296506;
    public static final int copyArticleID = 2131296507;
    public static final int cover_full_session = 2131296508;
    public static final int custom = 2131296509;
    public static final int customPanel = 2131296510;
    public static final int cut = 2131296511;
    public static final int dark = 2131296512;
    public static final int darktint = 2131296513;
    public static final int date = 2131296514;
    public static final int dateTimeText = 2131296515;
    public static final int date_picker_actions = 2131296516;
    public static final int debug = 2131296517;
    public static final int debug_log = 2131296518;
    public static final int debug_text = 2131296519;
    public static final int decor_content_parent = 2131296520;
    public static final int defaultSize = 2131296521;
    public static final int default_activity_button = 2131296522;
    public static final int deleteArticle = 2131296523;
    public static final int deleteMail = 2131296524;
    public static final int demoText = 2131296525;
    public static final int design_bottom_sheet = 2131296526;
    public static final int design_menu_item_action_area = 2131296527;
    public static final int design_menu_item_action_area_stub = 2131296528;
    public static final int design_menu_item_text = 2131296529;
    public static final int design_navigation_view = 2131296530;
    public static final int dialog_button = 2131296531;
    public static final int dimensions = 2131296532;
    public static final int direct = 2131296533;
    public static final int disableHome = 2131296534;
    public static final int dismiss = 2131296535;
    public static final int dismissView = 2131296536;
    public static final int downloadPhoto = 2131296537;
    public static final int dpadButtons = 2131296538;
    public static final int drafts = 2131296539;
    public static final int drag_handler = 2131296540;
    public static final int drawerLayout = 2131296541;
    public static final int drop = 2131296542;
    public static final int dropdown_menu = 2131296543;
    public static final int dummy_button = 2131296544;
    public static final int edit = 2131296545;
    public static final int editAID = 2131296546;
    public static final int editAuthor = 2131296547;
    public static final int editCaptcha = 2131296548;
    public static final int editContent = 2131296549;
    public static final int editPassword = 2131296550;
    public static final int editPushCount = 2131296551;
    public static final int editSearchBoard = 2131296552;
    public static final int editText = 2131296553;
    public static final int editTitleName = 2131296554;
    public static final int editUsername = 2131296555;
    public static final int editValue = 2131296556;
    public static final int edit_article = 2131296557;
    public static final int edit_favorite = 2131296558;
    public static final int edit_query = 2131296559;
    public static final int edtEmail = 2131296560;
    public static final int edtInputReceiver = 2131296561;
    public static final int emptyText = 2131296562;
    public static final int end = 2131296563;
    public static final int end_padder = 2131296564;
    public static final int enterAlways = 2131296565;
    public static final int enterAlwaysCollapsed = 2131296566;
    public static final int errorMsg = 2131296567;
    public static final int exampleText = 2131296568;
    public static final int exitUntilCollapsed = 2131296569;
    public static final int expand_activities_button = 2131296570;
    public static final int expanded_menu = 2131296571;
    /**
     * A blank final set by the static block. Another class that reads it causes this class to be
     * initialized first, while reading a declared constant such as fade does not, because that
     * value was copied into the reader.
     */
    public static final int fab;
    public static final int fade = 2131296573;
    public static final int favoriteRecyclerView = 2131296574;
    public static final int favorites = 2131296575;
    public static final int fbAdView = 2131296576;
    public static final int feedback = 2131296577;
    public static final int ffwd = 2131296578;
    public static final int fill = 2131296579;
    public static final int fill_horizontal = 2131296580;
    public static final int fill_vertical = 2131296581;
    public static final int filled = 2131296582;
    public static final int filter_chip = 2131296583;
    public static final int firstArticle = 2131296584;
    public static final int fit = 2131296585;
    public static final int fitBottomStart = 2131296586;
    public static final int fitCenter = 2131296587;
    public static final int fitEnd = 2131296588;
    public static final int fitStart = 2131296589;
    public static final int fitToContents = 2131296590;
    public static final int fitXY = 2131296591;
    public static final int fixed = 2131296592;
    public static final int fixed_bottom_navigation_badge = 2131296593;
    public static final int fixed_bottom_navigation_container = 2131296594;
    public static final int fixed_bottom_navigation_icon = 2131296595;
    public static final int fixed_bottom_navigation_icon_container = 2131296596;
    public static final int fixed_bottom_navigation_title = 2131296597;
    public static final int fixed_height = 2131296598;
    public static final int fixed_width = 2131296599;
    /**
     * A blank final set by the static block. Callers fetch it from this class at run time, so a
     * change to its assignment reaches them without rebuilding them. A change to a declared
     * constant reaches a caller only once that caller is rebuilt against this class.
     */
    public static final int flexTerminalView;
    public static final int focusCrop = 2131296601;
    public static final int forever = 2131296602;
    public static final int fragment = 2131296603;
    public static final int fragmentHolder = 2131296604;
    public static final int frameLayout = 2131296605;
    /**
     * full_screen at 2131296606 and fullscreen at 2131296607 are two different fields. The
     * underscore sorts ahead of the lowercase s, so the name with the underscore comes first.
     */
    public static final int full_screen = 2131296606;
    public static final int fullscreen = 2131296607;
    public static final int fullscreen_content = 2131296608;
    public static final int fullscreen_content_controls = 2131296609;
    public static final int galleryIcon = 2131296610;
    public static final int ghost_view = 2131296611;
    public static final int glide_custom_view_target_tag = 2131296612;
    public static final int gone = 2131296613;
    public static final int gradient = 2131296614;
    /**
     * group1, group2 and group3 are 2131296615 to 2131296617, and group_divider follows at
     * 2131296618 because digits sort ahead of the underscore.
     */
    public static final int group1 = 2131296615;
    public static final int group2 = 2131296616;
    public static final int group3 = 2131296617;
    public static final int group_divider = 2131296618;
    public static final int headerBgForReverse = 2131296619;
    public static final int help = 2131296620;
    public static final int hideable = 2131296621;
    public static final int home = 2131296622;
    public static final int homeAsUp = 2131296623;
    public static final int horizontal = 2131296624;
    public static final int icon = 2131296625;
    public static final int icon_frame = 2131296626;
    public static final int icon_group = 2131296627;
    public static final int icon_only = 2131296628;
    public static final int ifRoom = 2131296629;
    public static final int image = 2131296630;
    public static final int imageView2 = 2131296631;
    public static final int imageView3 = 2131296632;
    public static final int imgAdIcon = 2131296633;
    public static final int imgAnsi = 2131296634;
    public static final int imgBack = 2131296635;
    public static final int imgBanner = 2131296636;
    public static final int imgClose = 2131296637;
    public static final int imgDeleteAll = 2131296638;
    public static final int imgEdit = 2131296639;
    public static final int imgFavorite = 2131296640;
    public static final int imgFullScreen = 2131296641;
    public static final int imgIcon = 2131296642;
    public static final int imgInsertImage = 2131296643;
    public static final int imgIntro = 2131296644;
    public static final int imgMsg = 2131296645;
    public static final int imgNativeMode = 2131296646;
    public static final int imgNativeModeReverse = 2131296647;
    public static final int imgPausePlay = 2131296648;
    public static final int imgPhoto = 2131296649;
    public static final int imgPlay = 2131296650;
    public static final int imgPostNote = 2131296651;
    public static final int imgRefresh = 2131296652;
    public static final int imgRemove = 2131296653;
    public static final int imgReorder = 2131296654;
    public static final int imgSend = 2131296655;
    public static final int imgSettings = 2131296656;
    public static final int imgSignature = 2131296657;
    public static final int imgTextColor = 2131296658;
    public static final int imgUploadImg = 2131296659;
    public static final int imgView = 2131296660;
    public static final int info = 2131296661;
    /**
     * infoSwitch at 2131296662 and info_switch at 2131296663 are adjacent but distinct, since
     * uppercase S sorts ahead of the underscore. Referring to one when the other is meant gives an
     * int that never matches.
     */
    public static final int infoSwitch = 2131296662;
    public static final int info_switch = 2131296663;
    public static final int innderTitleText = 2131296664;
    public static final int inner_recyclerview = 2131296665;
    public static final int inputPart = 2131296666;
    public static final int inputs = 2131296667;
    public static final int inputsScroll = 2131296668;
    public static final int introSection = 2131296669;
    public static final int invisible = 2131296670;
    public static final int italic = 2131296671;
    public static final int itemRecyclerview = 2131296672;
    public static final int item_touch_helper_previous_elevation = 2131296673;
    public static final int jump_to_end = 2131296674;
    /**
     * Single-letter key names are interleaved with longer key names that share their first letter,
     * so the values are not a plain alphabet offset. keyA is 2131296675 and keyB is 2131296676,
     * but keyBackSlash takes 2131296677 and pushes keyC to 2131296678. Adding 2 to keyA to reach C
     * would land on keyBackSlash, so letters must be mapped through the named fields.
     */
    public static final int keyA = 2131296675;
    public static final int keyB = 2131296676;
    public static final int keyBackSlash = 2131296677;
    public static final int keyC = 2131296678;
    public static final int keyCtrl = 2131296679;
    public static final int keyD = 2131296680;
    public static final int keyDollar = 2131296681;
    public static final int keyE = 2131296682;
    public static final int keyEqual = 2131296683;
    public static final int keyF = 2131296684;
    public static final int keyG = 2131296685;
    public static final int keyH = 2131296686;
    public static final int keyI = 2131296687;
    public static final int keyJ = 2131296688;
    public static final int keyK = 2131296689;
    public static final int keyL = 2131296690;
    /**
     * keyL, keyLarger and keyLeftBracket run from 2131296690 to 2131296692, so keyM lands at
     * 2131296693. Adding 12 to keyA gives 2131296687, six short, because keyBackSlash, keyCtrl,
     * keyDollar, keyEqual, keyLarger and keyLeftBracket each took a slot first.
     */
    public static final int keyLarger = 2131296691;
    public static final int keyLeftBracket = 2131296692;
    public static final int keyM = 2131296693;
    public static final int keyN = 2131296694;
    public static final int keyO = 2131296695;
    public static final int keyP = 2131296696;
    public static final int keyQ = 2131296697;
    public static final int keyR = 2131296698;
    public static final int keyRightBracket = 2131296699;
    public static final int keyS = 2131296700;
    public static final int keySharp = 2131296701;
    public static final int keyShift = 2131296702;
    public static final int keySlash = 2131296703;
    public static final int keySmaller = 2131296704;
    public static final int keyT = 2131296705;
    public static final int keyU = 2131296706;
    public static final int keyV = 2131296707;
    public static final int keyW = 2131296708;
    public static final int keyX = 2131296709;
    public static final int keyY = 2131296710;
    /**
     * keyZero sorts after keyZ because keyZ is its prefix. It takes 2131296712, the highest of the
     * key group, right before label at 2131296713.
     */
    public static final int keyZ = 2131296711;
    public static final int keyZero = 2131296712;
    public static final int label = 2131296713;
    public static final int labeled = 2131296714;
    public static final int largeLabel = 2131296715;
    public static final int lastArticle = 2131296716;
    /**
     * A blank final, set by the static block. Since it is not a constant expression, it also
     * cannot serve anywhere the language demands one, such as an annotation element value or a
     * case label.
     */
    public static final int launchAnchor;
    public static final int launch_shortcut = 2131296718;
    public static final int left = 2131296719;
    public static final int light = 2131296720;
    /**
     * lightcolorBtn1 to lightcolorBtn8 form a run from 2131296721 to 2131296728, so lightcolorBtnN
     * is 2131296720 + N while no other name sorts between them.
     */
    public static final int lightcolorBtn1 = 2131296721;
    public static final int lightcolorBtn2 = 2131296722;
    public static final int lightcolorBtn3 = 2131296723;
    public static final int lightcolorBtn4 = 2131296724;
    public static final int lightcolorBtn5 = 2131296725;
    public static final int lightcolorBtn6 = 2131296726;
    public static final int lightcolorBtn7 = 2131296727;
    public static final int lightcolorBtn8 = 2131296728;
    /**
     * line1 and line3 are adjacent at 2131296729 and 2131296730. A missing suffix leaves no hole
     * in the values, because sort position sets the value and the suffix does not.
     */
    public static final int line1 = 2131296729;
    public static final int line3 = 2131296730;
    public static final int listButton = 2131296731;
    public static final int listMode = 2131296732;
    public static final int listView = 2131296733;
    public static final int list_item = 2131296734;
    public static final int liveLogo = 2131296735;
    public static final int liveModePanel = 2131296736;
    public static final int load_progress = 2131296737;
    public static final int loading = 2131296738;
    public static final int loading_icon = 2131296739;
    public static final int login_user = 2131296740;
    public static final int logout = 2131296741;
    public static final int mail = 2131296742;
    public static final int mailIcon = 2131296743;
    public static final int main_content = 2131296744;
    public static final int mainmenu = 2131296745;
    public static final int mask = 2131296746;
    public static final int masked = 2131296747;
    public static final int media_actions = 2131296748;
    public static final int mediacontroller_progress = 2131296749;
    public static final int menu_switch = 2131296750;
    public static final int message = 2131296751;
    public static final int middle = 2131296752;
    public static final int mini = 2131296753;
    public static final int mode_default = 2131296754;
    public static final int mode_fixed = 2131296755;
    public static final int mode_fixed_no_title = 2131296756;
    public static final int mode_shifting = 2131296757;
    public static final int mode_shifting_no_title = 2131296758;
    public static final int monitorArticle = 2131296759;
    public static final int monitorArticles = 2131296760;
    public static final int month_grid = 2131296761;
    public static final int month_navigation_bar = 2131296762;
    public static final int month_navigation_fragment_toggle = 2131296763;
    public static final int month_navigation_next = 2131296764;
    public static final int month_navigation_previous = 2131296765;
    public static final int month_title = 2131296766;
    public static final int mpm_popup_menu_item_icon = 2131296767;
    public static final int mpm_popup_menu_item_label = 2131296768;
    public static final int mpm_popup_menu_item_nested_icon = 2131296769;
    public static final int mpm_popup_menu_section_header_label = 2131296770;
    public static final int mpm_popup_menu_section_separator = 2131296771;
    public static final int mtrl_calendar_day_selector_frame = 2131296772;
    public static final int mtrl_calendar_days_of_week = 2131296773;
    public static final int mtrl_calendar_frame = 2131296774;
    public static final int mtrl_calendar_selection_frame = 2131296775;
    public static final int mtrl_calendar_text_input_frame = 2131296776;
    public static final int mtrl_calendar_viewpager = 2131296777;
    public static final int mtrl_calendar_year_selector_frame = 2131296778;
    public static final int mtrl_card_checked_layer_id = 2131296779;
    public static final int mtrl_child_content_container = 2131296780;
    public static final int mtrl_internal_children_alpha_tag = 2131296781;
    public static final int mtrl_picker_fullscreen = 2131296782;
    public static final int mtrl_picker_header = 2131296783;
    public static final int mtrl_picker_header_selection_text = 2131296784;
    public static final int mtrl_picker_header_title_and_selection = 2131296785;
    public static final int mtrl_picker_header_toggle = 2131296786;
    public static final int mtrl_picker_text_input_date = 2131296787;
    public static final int mtrl_picker_text_input_range_end = 2131296788;
    public static final int mtrl_picker_text_input_range_start = 2131296789;
    public static final int mtrl_picker_title_text = 2131296790;
    public static final int multiply = 2131296791;
    public static final int music = 2131296792;
    public static final int native_ad_call_to_action = 2131296793;
    public static final int native_ad_desc = 2131296794;
    public static final int native_ad_media = 2131296795;
    public static final int navHeaderImage = 2131296796;
    public static final int navigation = 2131296797;
    public static final int navigation_header_container = 2131296798;
    public static final int never = 2131296799;
    public static final int newMail = 2131296800;
    public static final int newMark = 2131296801;
    public static final int newPushComment = 2131296802;
    public static final int next = 2131296803;
    public static final int nextArticle = 2131296804;
    public static final int noScroll = 2131296805;
    public static final int none = 2131296806;
    public static final int normal = 2131296807;
    public static final int normal_text = 2131296808;
    public static final int notification_background = 2131296809;
    public static final int notification_main_column = 2131296810;
    public static final int notification_main_column_container = 2131296811;
    public static final int off = 2131296812;
    public static final int on = 2131296813;
    public static final int outline = 2131296814;
    public static final int ovelayContainer = 2131296815;
    public static final int packed = 2131296816;
    public static final int pageIndicatorView = 2131296817;
    public static final int pager = 2131296818;
    public static final int parallax = 2131296819;
    public static final int parent = 2131296820;
    public static final int parentPanel = 2131296821;
    public static final int parent_matrix = 2131296822;
    public static final int passwordInputLayout = 2131296823;
    public static final int password_toggle = 2131296824;
    public static final int peekHeight = 2131296825;
    public static final int percent = 2131296826;
    public static final int pin = 2131296827;
    public static final int play = 2131296828;
    public static final int play_animation = 2131296829;
    public static final int pmore_image = 2131296830;
    public static final int pmore_view = 2131296831;
    public static final int popularity = 2131296832;
    public static final int prev = 2131296833;
    public static final int privacypolicy = 2131296834;
    public static final int progress = 2131296835;
    public static final int progressBar = 2131296836;
    public static final int progressLoading = 2131296837;
    public static final int progress_circular = 2131296838;
    public static final int progress_horizontal = 2131296839;
    /**
     * pushCount at 2131296840 and push_count at 2131296842 are separate fields, with
     * pushCountLabel between them at 2131296841. A name sharing a prefix and differing only by the
     * underscore is a distinct entry.
     */
    public static final int pushCount = 2131296840;
    public static final int pushCountLabel = 2131296841;
    public static final int push_count = 2131296842;
    public static final int push_item_mask = 2131296843;
    public static final int radio = 2131296844;
    public static final int radioArrow = 2131296845;
    public static final int radioBoo = 2131296846;
    public static final int radioGroup = 2131296847;
    public static final int radioNewCategory = 2131296848;
    public static final int radioPTTCategory = 2131296849;
    public static final int radioPush = 2131296850;
    public static final int rating = 2131296851;
    public static final int readRecords = 2131296852;
    public static final int recentBoards = 2131296853;
    /**
     * recyclerView is blank and set by the static block, yet recycler_view at 2131296855 and
     * recyclerview at 2131296856 are declared constants. The three names differ only in case and
     * an underscore, but each has its own value. Only this one is read at run time, and only this
     * one is barred from case labels.
     */
    public static final int recyclerView;
    public static final int recycler_view = 2131296855;
    public static final int recyclerview = 2131296856;
    public static final int refresh = 2131296857;
    public static final int removeCardButton = 2131296858;
    public static final int reply = 2131296859;
    public static final int replyAuthor = 2131296860;
    public static final int replyMail = 2131296861;
    public static final int restore_text = 2131296862;
    public static final int resultList = 2131296863;
    public static final int revserseBoardSection = 2131296864;
    public static final int rew = 2131296865;
    public static final int right = 2131296866;
    public static final int right_icon = 2131296867;
    public static final int right_side = 2131296868;
    public static final int rootLayout = 2131296869;
    public static final int rounded = 2131296870;
    public static final int save_image = 2131296871;
    public static final int save_image_matrix = 2131296872;
    public static final int save_non_transition_alpha = 2131296873;
    public static final int save_scale_type = 2131296874;
    public static final int scale = 2131296875;
    public static final int scale_down = 2131296876;
    public static final int screen = 2131296877;
    public static final int scroll = 2131296878;
    public static final int scrollIndicatorDown = 2131296879;
    public static final int scrollIndicatorUp = 2131296880;
    /**
     * scrollView and scrollViewLandscape are both blank finals set by the static block. Because
     * their names are adjacent in sort order, their values are consecutive, and they sit just
     * before scrollable at 2131296883.
     */
    public static final int scrollView;
    public static final int scrollViewLandscape;
    public static final int scrollable = 2131296883;
    public static final int searchEdit = 2131296884;
    public static final int searchIcon = 2131296885;
    public static final int searchResult = 2131296886;
    public static final int searchResultFragmentHolder = 2131296887;
    public static final int search_badge = 2131296888;
    public static final int search_bar = 2131296889;
    public static final int search_button = 2131296890;
    public static final int search_close_btn = 2131296891;
    public static final int search_edit_frame = 2131296892;
    public static final int search_go_btn = 2131296893;
    public static final int search_mag_icon = 2131296894;
    public static final int search_plate = 2131296895;
    public static final int search_src_text = 2131296896;
    public static final int search_voice_btn = 2131296897;
    public static final int searchbar = 2131296898;
    public static final int sectionReceiver = 2131296899;
    public static final int seekPushCount = 2131296900;
    public static final int seekTextSize = 2131296901;
    public static final int seekbar = 2131296902;
    public static final int seekbar_value = 2131296903;
    public static final int select_dialog_listview = 2131296904;
    public static final int selected = 2131296905;
    public static final int sentPushLayout = 2131296906;
    public static final int separator = 2131296907;
    public static final int settings = 2131296908;
    public static final int share = 2131296909;
    public static final int sharePhoto = 2131296910;
    public static final int shifting_bottom_navigation_badge = 2131296911;
    public static final int shifting_bottom_navigation_container = 2131296912;
    public static final int shifting_bottom_navigation_icon = 2131296913;
    public static final int shifting_bottom_navigation_icon_container = 2131296914;
    public static final int shifting_bottom_navigation_title = 2131296915;
    public static final int shortcut = 2131296916;
    public static final int showCustom = 2131296917;
    public static final int showHome = 2131296918;
    public static final int showPushPanel = 2131296919;
    public static final int showTitle = 2131296920;
    public static final int show_hide_keyboard = 2131296921;
    public static final int shutter = 2131296922;
    public static final int sideNavigation = 2131296923;
    public static final int skipCollapsed = 2131296924;
    public static final int slide = 2131296925;
    public static final int smallLabel = 2131296926;
    /**
     * smartButtons and smartButtonsPortrait are blank finals set by the static block. The shorter
     * name is a prefix of the longer, so it takes the lower of their two consecutive values.
     */
    public static final int smartButtons;
    public static final int smartButtonsPortrait;
    public static final int snackbar_action = 2131296929;
    public static final int snackbar_text = 2131296930;
    public static final int snap = 2131296931;
    public static final int snapMargins = 2131296932;
    public static final int spacer = 2131296933;
    public static final int spinConnectionType = 2131296934;
    public static final int spinner = 2131296935;
    public static final int spinnerCategory = 2131296936;
    public static final int split_action_bar = 2131296937;
    public static final int spread = 2131296938;
    public static final int spread_inside = 2131296939;
    public static final int src_atop = 2131296940;
    public static final int src_in = 2131296941;
    public static final int src_over = 2131296942;
    public static final int standard = 2131296943;
    public static final int start = 2131296944;
    public static final int status_bar_latest_event_content = 2131296945;
    public static final int stretch = 2131296946;
    public static final int subjectModeSwitch = 2131296947;
    public static final int submenuarrow = 2131296948;
    public static final int submit_area = 2131296949;
    public static final int subtext = 2131296950;
    public static final int subtitles = 2131296951;
    public static final int swap = 2131296952;
    public static final int swipeContainer = 2131296953;
    public static final int switchAutoPlay = 2131296954;
    public static final int switchItem = 2131296955;
    public static final int switchWidget = 2131296956;
    public static final int tabMode = 2131296957;
    public static final int tag_accessibility_actions = 2131296958;
    public static final int tag_accessibility_clickable_spans = 2131296959;
    public static final int tag_accessibility_heading = 2131296960;
    public static final int tag_accessibility_pane_title = 2131296961;
    public static final int tag_screen_reader_focusable = 2131296962;
    public static final int tag_transition_group = 2131296963;
    public static final int tag_unhandled_key_event_manager = 2131296964;
    public static final int tag_unhandled_key_listeners = 2131296965;
    public static final int terminalRoot = 2131296966;
    public static final int text = 2131296967;
    public static final int text2 = 2131296968;
    public static final int textEnd = 2131296969;
    public static final int textSpacerNoButtons = 2131296970;
    public static final int textSpacerNoTitle = 2131296971;
    public static final int textStart = 2131296972;
    /**
     * The textView suffixes sort as strings, so textView10 through textView19 come first at
     * 2131296973 to 2131296982, textView2 follows at 2131296983, and textView20 is at 2131296984.
     * Likewise textView29 is 2131296993, textView3 is 2131296994 and textView31 is 2131296995. No
     * arithmetic on the suffix yields the value.
     */
    public static final int textView10 = 2131296973;
    public static final int textView11 = 2131296974;
    public static final int textView12 = 2131296975;
    public static final int textView13 = 2131296976;
    public static final int textView14 = 2131296977;
    public static final int textView15 = 2131296978;
    public static final int textView16 = 2131296979;
    public static final int textView17 = 2131296980;
    public static final int textView18 = 2131296981;
    public static final int textView19 = 2131296982;
    public static final int textView2 = 2131296983;
    public static final int textView20 = 2131296984;
    public static final int textView21 = 2131296985;
    public static final int textView22 = 2131296986;
    public static final int textView23 = 2131296987;
    public static final int textView24 = 2131296988;
    public static final int textView25 = 2131296989;
    public static final int textView26 = 2131296990;
    public static final int textView27 = 2131296991;
    public static final int textView28 = 2131296992;
    public static final int textView29 = 2131296993;
    public static final int textView3 = 2131296994;
    public static final int textView31 = 2131296995;
    public static final int textView32 = 2131296996;
    public static final int textView33 = 2131296997;
    public static final int textView4 = 2131296998;
    /**
     * The run crosses from 2131296999 at textView44 to 2131297000 at textView45 with no skipped
     * value. Suffixes 30 and 34 through 43 do not exist, and their absence leaves no holes,
     * because positions set the values and the suffixes do not.
     */
    public static final int textView44 = 2131296999;
    public static final int textView45 = 2131297000;
    public static final int textView46 = 2131297001;
    public static final int textView47 = 2131297002;
    public static final int textView48 = 2131297003;
    public static final int textView49 = 2131297004;
    public static final int textView5 = 2131297005;
    public static final int textView50 = 2131297006;
    public static final int textView51 = 2131297007;
    public static final int textView52 = 2131297008;
    public static final int textView53 = 2131297009;
    public static final int textView6 = 2131297010;
    public static final int textView7 = 2131297011;
    public static final int textView8 = 2131297012;
    public static final int textView9 = 2131297013;
    public static final int text_input_end_icon = 2131297014;
    public static final int text_input_start_icon = 2131297015;
    public static final int textinput_counter = 2131297016;
    public static final int textinput_error = 2131297017;
    public static final int textinput_helper_text = 2131297018;
    public static final int thinWorm = 2131297019;
    public static final int thread_fab = 2131297020;
    public static final int time = 2131297021;
    public static final int time_current = 2131297022;
    public static final int title = 2131297023;
    public static final int titleDividerNoCustom = 2131297024;
    public static final int title_template = 2131297025;
    /**
     * A blank final, set by the static block. It falls between title_template at 2131297025 and
     * toolbarOverlap at 2131297027, where toolbar is the prefix of the longer name and so sorts
     * first.
     */
    public static final int toolbar;
    public static final int toolbarOverlap = 2131297027;
    public static final int top = 2131297028;
    public static final int topPanel = 2131297029;
    public static final int topboards = 2131297030;
    public static final int touch_outside = 2131297031;
    public static final int transition_current_scene = 2131297032;
    public static final int transition_layout_save = 2131297033;
    public static final int transition_position = 2131297034;
    public static final int transition_scene_layoutid_cache = 2131297035;
    public static final int transition_transform = 2131297036;
    public static final int txtAction = 2131297037;
    public static final int txtAdDesc = 2131297038;
    public static final int txtAnsi = 2131297039;
    public static final int txtArticleID = 2131297040;
    public static final int txtAuthor = 2131297041;
    public static final int txtBoardDesc = 2131297042;
    public static final int txtBoardDescReverse = 2131297043;
    public static final int txtBoardName = 2131297044;
    public static final int txtBtnDesc = 2131297045;
    public static final int txtConnectType = 2131297046;
    public static final int txtCountDown = 2131297047;
    public static final int txtDate = 2131297048;
    public static final int txtDateTime = 2131297049;
    public static final int txtDuration = 2131297050;
    public static final int txtEditarticle = 2131297051;
    public static final int txtEmptyContent = 2131297052;
    public static final int txtEmptyResult = 2131297053;
    public static final int txtGoThreadView = 2131297054;
    public static final int txtHint = 2131297055;
    public static final int txtID = 2131297056;
    public static final int txtInfo;
    public static final int txtInnerTitle = 2131297058;
    public static final int txtItem = 2131297059;
    public static final int txtItemOrder = 2131297060;
    public static final int txtLogining = 2131297061;
    public static final int txtMessage = 2131297062;
    public static final int txtMessageButton = 2131297063;
    public static final int txtName = 2131297064;
    /**
     * A blank final set by the static block, one above txtName at 2131297064. txtName is its
     * prefix, so txtName sorts directly before it.
     */
    public static final int txtNameCard;
    public static final int txtPrivacyPolicy = 2131297066;
    public static final int txtPushAuthor = 2131297067;
    public static final int txtPushComment = 2131297068;
    public static final int txtPushCount = 2131297069;
    public static final int txtPushRestriction = 2131297070;
    public static final int txtPushStatus = 2131297071;
    public static final int txtPushSummary = 2131297072;
    public static final int txtPushTime = 2131297073;
    public static final int txtRemainChars = 2131297074;
    public static final int txtResult = 2131297075;
    public static final int txtSearchCriteria = 2131297076;
    public static final int txtSponsor = 2131297077;
    public static final int txtSubject = 2131297078;
    public static final int txtSwitchPTT = 2131297079;
    public static final int txtTapToNext = 2131297080;
    /**
     * txtTerminal at 2131297081 and txtTerminal2 at 2131297082 follow the prefix rule: the bare
     * name comes first and the digit-suffixed one next.
     */
    public static final int txtTerminal = 2131297081;
    public static final int txtTerminal2 = 2131297082;
    public static final int txtTheadTitle = 2131297083;
    public static final int txtTips = 2131297084;
    public static final int txtTipsContainer = 2131297085;
    public static final int txtTitle = 2131297086;
    public static final int txtToEnd = 2131297087;
    public static final int txtUrl = 2131297088;
    public static final int unchecked = 2131297089;
    public static final int uniform = 2131297090;
    public static final int unlabeled = 2131297091;
    public static final int up = 2131297092;
    public static final int useLogo = 2131297093;
    public static final int usernameInputLayout = 2131297094;
    public static final int vertical = 2131297095;
    public static final int video_frame = 2131297096;
    public static final int viewArticle = 2131297097;
    public static final int view_offset_helper = 2131297098;
    public static final int visible = 2131297099;
    public static final int webView = 2131297100;
    public static final int welcomeScreen = 2131297101;
    public static final int welcomeScreenText = 2131297102;
    public static final int wide = 2131297103;
    public static final int withText = 2131297104;
    public static final int worm = 2131297105;
    public static final int wrap = 2131297106;
    public static final int wrap_content = 2131297107;
    /**
     * zoom_in_out closes the run at 2131297108. From 2131296256 that is 853 values for 853 fields.
     * A new name inserted anywhere in sorted order would, to keep the run unbroken, push every
     * later value up by one, and each caller holding a copied constant would keep the old number
     * until rebuilt.
     */
    public static final int zoom_in_out = 2131297108;

    static {
        // Runs once, when the class is initialized, and assigns each of the thirteen blank finals
        // exactly once, in declaration order. The language requires each blank static final to be
        // definitely assigned here and only once, so removing or repeating a line stops the class
        // from compiling. Declared constants can be read elsewhere without this block ever
        // running, but reading any of these thirteen from another class runs it first, so that
        // reader sees the assigned value.
        bottom = 2131296396;
        bottomBar = 2131296397;
        // 2131296572 is the one value the declared numbers skip between expanded_menu at
        // 2131296571 and fade at 2131296573.
        fab = 2131296572;
        // 2131296600 fills the gap between fixed_width at 2131296599 and focusCrop at 2131296601.
        flexTerminalView = 2131296600;
        // 2131296717 sits between lastArticle at 2131296716 and launch_shortcut at 2131296718,
        // following the rule that the underscore sorts ahead of lowercase letters.
        launchAnchor = 2131296717;
        // 2131296854 comes right after recentBoards at 2131296853 and right before recycler_view
        // at 2131296855.
        recyclerView = 2131296854;
        // These two values, 2131296881 and 2131296882, follow scrollIndicatorUp at 2131296880 and
        // precede scrollable at 2131296883, so assigning them in this order keeps the prefix name
        // lower.
        scrollView = 2131296881;
        scrollViewLandscape = 2131296882;
        // 2131296927 and 2131296928 follow smallLabel at 2131296926 and precede snackbar_action at
        // 2131296929, because capital B sorts ahead of the underscore.
        smartButtons = 2131296927;
        smartButtonsPortrait = 2131296928;
        // 2131297026 is the only value the declared numbers skip between title_template and
        // toolbarOverlap.
        toolbar = 2131297026;
        // txtInfo takes 2131297057 and txtNameCard 2131297065. Each fills the single missing slot
        // beside txtID and txtName, and with them all 853 values from 2131296256 to 2131297108 are
        // in use.
        txtInfo = 2131297057;
        txtNameCard = 2131297065;
    }
}
