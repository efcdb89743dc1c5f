/*
 * Manages board cover images and board display names. loadAssetCover decodes a cover bundled in
 * the app's assets, saveCover writes a PNG into a cover folder inside the app cache, and
 * getCachedCoverFile finds that PNG again by the same name-to-path pattern. getCachedCoverFile
 * returns null until saveCover has written a file for that name. The static coverDir is filled
 * lazily by getCachedCoverFile only, while saveCover resolves the folder afresh on every call.
 * getBoardName separately maps board names to Chinese display names.
 */
package com.velvelor.breezeptt.boards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.ansi.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BoardCoverCache {

    /**
     * Cover folder remembered across calls; it stays null if resolution fails, so the next
     * getCachedCoverFile call tries again.
     */
    static File coverDir;

    /**
     * Opens "BoardCovers/<name>.png" from assets and decodes it. Try-with-resources closes the
     * stream. Any exception, such as a missing asset, gives null. Data that cannot be decoded as
     * an image also gives null from BitmapFactory.
     */
    public static Bitmap loadAssetCover(String name) {
        try (InputStream in = PTTApplication.getInstance().getResources().getAssets().open("BoardCovers/" + name + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only looks up a file and never creates one: it returns the PNG if it already exists,
     * otherwise null.
     */
    public static File getCachedCoverFile(String name) {

        // Lazy resolution on first use, which may also create the folder on disk.
        if (coverDir == null) {
            coverDir = resolveCoverDir(PTTApplication.getInstance());
        }

        // No usable cache folder (no external cache, or mkdirs failed), so no cached cover can
        // exist.
        if( coverDir == null ) {
            return null;
        }

        // The name is used unchanged as the file name, so "Gossiping" maps to
        // <coverDir>/Gossiping.png. It must match the name passed to saveCover exactly, because no
        // case folding is done here.
        File coverFile = new File(coverDir.getPath() + File.separator + name + ".png");

        // A folder that exists but holds no file for this board gives null, the same result as
        // having no folder.
        if( !coverFile.exists()){
            return null;
        } else {
            return coverFile;
        }
    }

    /**
     * Compares the name against each entry in turn with equalsIgnoreCase, and the first match
     * wins. For example, "gossiping" and "GOSSIPING" both give "八卦板". A name with no entry comes
     * back unchanged, so "Test" gives "Test". A null name throws NullPointerException at the first
     * comparison.
     */
    public static String getBoardName(String name) {
        if (name.equalsIgnoreCase("Gossiping")) return "八卦板";
        else if (name.equalsIgnoreCase("sex")) return "西斯板";
        else if (name.equalsIgnoreCase("boy-girl")) return "男女板";
        else if (name.equalsIgnoreCase("AllTogether")) return "歐兔板";
        else if (name.equalsIgnoreCase("WomenTalk")) return "女孩板";
        else if (name.equalsIgnoreCase("MenTalk")) return "男人板";
        else if (name.equalsIgnoreCase("gay")) return "Gay板";
        else if (name.equalsIgnoreCase("lesbian")) return "Lesbian板";
        else if (name.equalsIgnoreCase("LGBT_SEX")) return "同志性板";
        else if (name.equalsIgnoreCase("CATCH")) return "CATCH板";
        else if (name.equalsIgnoreCase("feminine_sex")) return "女性性板";
        else if (name.equalsIgnoreCase("beauty")) return "表特板";
        else if (name.equalsIgnoreCase("NBA")) return "NBA板";
        else if (name.equalsIgnoreCase("Baseball")) return "棒球板";
        else if (name.equalsIgnoreCase("Elephants")) return "兄弟象板";
        else if (name.equalsIgnoreCase("C_Chat")) return "希洽板";
        else if (name.equalsIgnoreCase("ONE_PIECE")) return "海賊王板";
        else if (name.equalsIgnoreCase("KanColle")) return "艦娘板";
        else if (name.equalsIgnoreCase("Pokemon")) return "寶可夢板";
        else if (name.equalsIgnoreCase("MobileComm")) return "行動通訊板";
        else if (name.equalsIgnoreCase("iphone")) return "iPhone板";
        else if (name.equalsIgnoreCase("LoL")) return "英雄聯盟板";
        else if (name.equalsIgnoreCase("HearthStone")) return "爐石戰記板";
        else if (name.equalsIgnoreCase("WOW")) return "魔獸世界板";
        else if (name.equalsIgnoreCase("car")) return "汽車板";
        else if (name.equalsIgnoreCase("babymother")) return "嬰兒與母親(媽寶)板";
        else if (name.equalsIgnoreCase("Marriage")) return "婚姻板";
        else if (name.equalsIgnoreCase("GetMarry")) return "結婚板";
        else if (name.equalsIgnoreCase("Japan_travel")) return "日本旅遊板";
        else if (name.equalsIgnoreCase("Korea_travel")) return "韓國旅遊板";
        else if (name.equalsIgnoreCase("Tech_Job")) return "科技工作板";
        else if (name.equalsIgnoreCase("Soft_Job")) return "軟體業工作板";
        else if (name.equalsIgnoreCase("Job")) return "工作板";
        else if (name.equalsIgnoreCase("Salary")) return "職場板";
        else if (name.equalsIgnoreCase("part-time")) return "打工板";
        else if (name.equalsIgnoreCase("Stock")) return "股票板";
        else if (name.equalsIgnoreCase("Insurance")) return "保險板";
        else if (name.equalsIgnoreCase("Option")) return "期權板";
        else if (name.equalsIgnoreCase("ForeignEx")) return "外匯板";
        else if (name.equalsIgnoreCase("fund")) return "基金板";
        else if (name.equalsIgnoreCase("Tainan")) return "台南板";
        else if (name.equalsIgnoreCase("Kaohsiung")) return "高雄板";
        else if (name.equalsIgnoreCase("TaichungBun")) return "台中板";
        else if (name.equalsIgnoreCase("HsinChu")) return "新竹板";
        else if (name.equalsIgnoreCase("Chiayi")) return "嘉義板";
        else if (name.equalsIgnoreCase("ChangHua")) return "彰化板";
        else if (name.equalsIgnoreCase("BigBanciao")) return "板橋板";
        else if (name.equalsIgnoreCase("ShuangHe")) return "雙和板";
        else if (name.equalsIgnoreCase("HsinChuang")) return "新莊板";
        else if (name.equalsIgnoreCase("BigSanchung")) return "三重蘆洲板";
        else if (name.equalsIgnoreCase("Neihu")) return "內湖板";
        else if (name.equalsIgnoreCase("ChungLi")) return "中壢板";
        else if (name.equalsIgnoreCase("Taoyuan")) return "桃園板";
        else if (name.equalsIgnoreCase("Keelung")) return "基隆板";
        else if (name.equalsIgnoreCase("Miaoli")) return "苗栗板";
        else if (name.equalsIgnoreCase("Yunlin")) return "雲林板";
        else if (name.equalsIgnoreCase("PingTung")) return "屏東板";
        else if (name.equalsIgnoreCase("Hualien")) return "花蓮板";
        else if (name.equalsIgnoreCase("I-Lan")) return "宜蘭板";
        else if (name.equalsIgnoreCase("Taitung")) return "台東板";
        else if (name.equalsIgnoreCase("StudyGroup")) return "讀書會板";
        else if (name.equalsIgnoreCase("PublicServan")) return "公務人員板";
        else if (name.equalsIgnoreCase("Examination")) return "國家考試板";
        else if (name.equalsIgnoreCase("Gov_owned")) return "國營事業板";
        else if (name.equalsIgnoreCase("MakeUp")) return "美妝板";
        else if (name.equalsIgnoreCase("BeautySalon")) return "美容保養板";
        else if (name.equalsIgnoreCase("MuscleBeach")) return "肌肉沙灘板";
        else if (name.equalsIgnoreCase("FITNESS")) return "體適能板";
        else if (name.equalsIgnoreCase("hairdo")) return "美髮板";
        else if (name.equalsIgnoreCase("StupidClown")) return "笨板";
        else if (name.equalsIgnoreCase("marvel")) return "飄板";
        else if (name.equalsIgnoreCase("Zastrology")) return "星座板";
        else if (name.equalsIgnoreCase("MilitaryLife")) return "軍旅板";
        else if (name.equalsIgnoreCase("KoreaDrama")) return "韓劇板";
        else if (name.equalsIgnoreCase("KR_Entertain")) return "韓國綜藝板";
        else if (name.equalsIgnoreCase("TW_Entertain")) return "台灣綜藝板";
        else if (name.equalsIgnoreCase("KoreaStar")) return "韓星板";
        else if (name.equalsIgnoreCase("Japandrama")) return "日劇板";
        else if (name.equalsIgnoreCase("TaiwanDrama")) return "台劇板";
        else if (name.equalsIgnoreCase("KoreanPop")) return "韓國流行音樂板";
        else if (name.equalsIgnoreCase("JP_Entertain")) return "日本綜藝板";
        else if (name.equalsIgnoreCase("TypeMoon")) return "型月板";
        else if (name.equalsIgnoreCase("movie")) return "電影板";
        else if (name.equalsIgnoreCase("TY_Research")) return "大氣科學板";
        else if (name.equalsIgnoreCase("Lifeismoney")) return "省錢板";
        else if (name.equalsIgnoreCase("Aviation")) return "航空板";
        else if (name.equalsIgnoreCase("ToS")) return "神魔之塔板";
        else if (name.equalsIgnoreCase("BuyTogether")) return "合購板";
        else if (name.equalsIgnoreCase("Food")) return "美食板";
        else if (name.equalsIgnoreCase("creditcard")) return "信用卡板";
        else if (name.equalsIgnoreCase("SportLottery")) return "運動彩券板";
        else if (name.equalsIgnoreCase("japanavgirls")) return "AV女優板";
        else if (name.equalsIgnoreCase("CFantasy")) return "玄幻小說板";
        else if (name.equalsIgnoreCase("Palmar_Drama")) return "布袋戲板";
        else if (name.equalsIgnoreCase("basketballTW")) return "台灣籃球板";
        else if (name.equalsIgnoreCase("YuanChuang")) return "女性向原創小說板";
        else if (name.equalsIgnoreCase("PuzzleDragon")) return "龍族拼圖板";
        else if (name.equalsIgnoreCase("OverWatch")) return "鬥陣特攻板";
        else if (name.equalsIgnoreCase("HelpBuy")) return "代買板";
        else if (name.equalsIgnoreCase("cat")) return "貓板";
        else if (name.equalsIgnoreCase("Wanted")) return "徵求板";
        else if (name.equalsIgnoreCase("AC_In")) return "裏洽板";
        else if (name.equalsIgnoreCase("CVS")) return "便利商店板";
        else if (name.equalsIgnoreCase("RealmOfValor")) return "傳說對決板";
        else if (name.equalsIgnoreCase("StarCraft")) return "星海爭霸板";
        else if (name.equalsIgnoreCase("DSLR")) return "數位相機單眼板";
        else if (name.equalsIgnoreCase("HatePolitics")) return "政治黑特板";
        else if (name.equalsIgnoreCase("medstudent")) return "醫學生板";
        else if (name.equalsIgnoreCase("Tennis")) return "網球板";
        else if (name.equalsIgnoreCase("GirlsFront")) return "少女前線板";
        else if (name.equalsIgnoreCase("EAseries")) return "歐美影集板";
        else if (name.equalsIgnoreCase("Guardians")) return "富邦悍將板";
        // Fallback for boards without a display-name entry: the original string, with its case
        // preserved.
        return name;
    }


    /**
     * Picks the cache root and creates the cover subfolder beneath it. It returns null when the
     * external cache is unavailable or the folder cannot be created.
     */
    private static File resolveCoverDir(Context context) {
        File coverDir;
        // The external cache is chosen when external storage is mounted, or when it is built-in
        // rather than removable. Only when both checks fail is the internal cache used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            // getExternalCacheDir can return null when external storage is not ready. In that case
            // the method gives null rather than falling back to the internal cache.
            if (context.getExternalCacheDir() == null) {
                return null;
            }
            // Resolves to <externalCache>/PTTopia_board_covers. The internal branch below uses the
            // same subfolder name, so only the root differs.
            coverDir = new File(context.getExternalCacheDir().getPath() + "/PTTopia_board_covers");
        } else {
            coverDir = new File(context.getCacheDir().getPath() + "/PTTopia_board_covers");
        }

        // mkdirs also creates any missing parent folders. A false result with the folder still
        // absent means the cover cannot be stored.
        if (!coverDir.exists()) {
            if (!coverDir.mkdirs()) {
                return null;
            }
        }
        return coverDir;
    }

    /**
     * Writes the bitmap as <folder>/<name>.png, replacing any earlier file for that name. Failures
     * are only logged, so the caller cannot tell whether the save happened.
     */
    public static void saveCover(String name, Bitmap image) {
        File tempFolderPath;
        // Resolved here rather than through the static coverDir, so this call neither reads nor
        // fills that field.
        tempFolderPath = resolveCoverDir(PTTApplication.getInstance());

        // Without a folder nothing is written, and later getCachedCoverFile calls for this name
        // keep returning null.
        if (tempFolderPath == null) {
            Logger.logDebug("BoardInfo", "Error creating media folder, check storage permissions: ");
            return;
        }

        // Same path pattern as getCachedCoverFile, so a file saved here is found there under the
        // identical name.
        File pictureFile = new File(tempFolderPath.getPath() + File.separator + name + ".png");
        FileOutputStream fos;
        try {
            // Opening the stream truncates an existing file, so a repeated save overwrites the old
            // cover.
            fos = new FileOutputStream(pictureFile);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
            // The stream is closed only when compress returns normally. If an exception is thrown
            // before this line, control jumps to a catch block.
            fos.close();
            Logger.logVerbose("BoardInfo", "save board cover file in cache:" + pictureFile.getPath());
        } catch (FileNotFoundException e) {
            Logger.logVerbose("BoardInfo", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Logger.logVerbose("BoardInfo", "Error accessing file: " + e.getMessage());
        }
    }
}
