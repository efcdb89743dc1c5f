/*
 * Static helpers for an Android terminal client whose text is Big5 with ANSI colours. They load
 * one shared typeface and derive a pixel text size from the screen, then style TextViews or render
 * spannable text and terminal rows into bitmaps through an off-screen TextView. They also score
 * lines to find art-like blocks and split an article into chunk, text and image items, and make
 * web URLs, article references and essence references clickable. encodeBig5 turns coloured
 * spannable text back into Big5 bytes with ANSI escapes, and relies on buildAnsiCode to emit only
 * colour changes. Static fields (typeface, textSize, screen sizes, displayWidth) are filled lazily
 * on first use and then reused, so rendering paths call loadTypeface or initScreenSize first.
 */
package com.velvelor.breezeptt.ansi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.UI.StyledTypefaceSpan;
import com.velvelor.breezeptt.UI.TwoToneTextSpan;
import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.SettingsItem;
import com.velvelor.breezeptt.articleView.items.TextChunkItem;
import com.velvelor.breezeptt.articleView.items.TextItem;
import com.velvelor.breezeptt.boardEssence.BoardEssenceActivity;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.Cell;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for rendering, scoring and Big5 encoding of ANSI text
 */
public class AnsiTextUtils {

	/**
	 * Shared typeface, set once by loadTypeface; null means not yet loaded, which is why each
	 * styling method calls loadTypeface before reading it.
	 */
	public static Typeface typeface = null;
	/**
	 * Filled by initScreenSize; a zero height means the metrics have not been read yet.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/**
	 * Pixel size derived in loadTypeface from the shorter screen side and kept even; 0 until
	 * loadTypeface has run.
	 */
	public static float textSize = 0;
    public static final Pattern countPattern = Pattern.compile("");
    public static final Pattern linePattern = Pattern.compile("");
	/**
	 * Cache for getDisplayWidth; 0 means the display has not been queried yet.
	 */
	static int displayWidth=0;
	/**
	 * Character sets used by scoreBoard and splitIntoBlocks: each occurrence of a member adds 100
	 * (wide), 50 (medium) or 6 (narrow) points to a line's score.
	 */
	static final char[] wideChars = new char[]{};
	static final char[] mediumChars = new char[]{};
	static final char[] narrowChars = new char[]{};
	/**
	 * Each '=' or '-' adds 3 points to a line score.
	 */
	static final char[] separatorChars = new char[]{'=', '-'};
	static final Pattern wordPattern = Pattern.compile("");
	/**
	 * Android's WEB_URL pattern, shared by findImageUrl, linkifyArticle and appendLinks, so all
	 * three agree on what counts as a link.
	 */
	public static Pattern urlPattern = android.util.Patterns.WEB_URL;
	/**
	 * Matches an imgur page URL that ends in a word id with no extension; toImageUrl appends
	 * ".jpg" to such URLs to get a direct image link.
	 */
	public static Pattern imgurPattern = Pattern.compile("https?:\\/\\/[m|i]?.?imgur.com\\/\\w+$",
			Pattern.CASE_INSENSITIVE);

    public static Pattern articleLinkPattern = Pattern.compile("");
    public static Pattern essenceLinkPattern = Pattern.compile("");

	/**
	 * Characters that cost 20 points each time a Big5-decoded pair in compareGrids yields one of
	 * them.
	 */
	static char[] penaltyChars = new char[]{

	};

	/**
	 * initialize screen size value
	 */
	public static void initScreenSize(){
		// A non-zero height marks the metrics as already read, so later calls do nothing even if
		// the display has changed.
		if (screenHeight != 0)
			return;
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)PTTApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		// Values come from the default display of the application-wide WindowManager, not from any
		// activity window.
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}

	/**
	 * load default ttf font
	 */
	public static void loadTypeface(Context context){
		// Typeface and textSize are computed only on the first call; later calls return at once,
		// so textSize keeps the value of the first screen measured.
		if (typeface==null) {
			typeface = Typeface.createFromAsset(context.getResources().getAssets(), "boardcovers.zip");

			// Example: shorter side 1080 px gives 1080 / 40 = 27, floor 27, which is odd, so
			// textSize becomes 26. Using the shorter side keeps the size the same in portrait and
			// landscape.
			double size = getMinScreenSide();
			size /= 40;
	        textSize = (float) Math.floor(size);

	        if (textSize % 2 == 1)
        	{
	        	textSize -= 1;
        	}
		}
	}

	/**
	 * Count CJK characters, digits and letters in the text
	 */
	public static int countDisplayChars(String text) {
		// Each character that is a CJK ideograph, a digit or a letter counts one; spaces and
		// punctuation count zero. Example "ab 1!" gives 3.
		int len = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (isCjkChar(c) || Character.isDigit(c) || Character.isLetter(c)) {
				len += 1;
			}
		}
		return len;
	}

	private static String normalizeUrl(String url) {
		String lower = url.toLowerCase();
		return lower.contains("imgur.com") && lower.startsWith("http:") ? "https:" + url.substring(5) : url;
	}

	/**
	 * Null gives 0; otherwise the result is one more than the number of countPattern matches, so
	 * text with no match gives 1.
	 */
	public static int countMatches(String text) {
		if (text == null) {
			return 0;
		}
		Matcher matcher = countPattern.matcher(text);
		int count = 1;
		while (matcher.find()) {
			count++;
		}
		return count;
	}

	/**
	 * Split text into lines, stripping their line endings
	 */
	public static List<String> splitLines(String text) {
		// Each linePattern match is taken as one line. Empty matches are skipped, and one trailing
		// "\r\n" or "\n" is cut off. A match that is only a line ending still adds an empty
		// string.
		Matcher matcher = linePattern.matcher(text);
		List<String> lines = new ArrayList<String>();
		while (matcher.find()) {
			String line = matcher.group();
			if (TextUtils.isEmpty(line)) {
				continue;
			}

			if (line.endsWith("\r\n")) {
				line = line.substring(0, line.length() - 2);
			} else if (line.endsWith("\n")) {
				line = line.substring(0, line.length() - 1);
			}
			lines.add(line);
		}

		return lines;
	}

	/**
	 * extract score from given text
	 */
	public static int parseScore(String str) {
		// Blank input gives 0. "X1" to "X9" map to -10 to -90, "XX" to -100 and "爆" to 100.
		// Anything else goes to Integer.parseInt, so other non-numeric text throws
		// NumberFormatException. Example " X3 " gives -30 and " 12 " gives 12.
		String s = str.trim();
		if (TextUtils.isEmpty(s))
			return 0;
		if (s.equals("X1"))
			return -10;
		if (s.equals("X2"))
			return -20;
		if (s.equals("X3"))
			return -30;
		if (s.equals("X4"))
			return -40;
		if (s.equals("X5"))
			return -50;
		if (s.equals("X6"))
			return -60;
		if (s.equals("X7"))
			return -70;
		if (s.equals("X8"))
			return -80;
		if (s.equals("X9"))
			return -90;
		if (s.equals("XX"))
			return -100;
		if (s.equals("爆"))
			return 100;
		return Integer.parseInt(s);
	}

	/**
	 * strip parenthesis from given title
	 */
	public static String stripParenthesis(String str) {
		// Unlike stripParenthesisOrEmpty, a null argument throws here. Example "Title (note)"
		// gives "Title"; text without "(" is only trimmed.
		int index = str.indexOf("(");
		if (index==-1)
		    return str.trim();
		return str.substring(0, index).trim();
	}

	/**
	 * Walks the matches of sp and measures the gap from the end of the previous match, or from the
	 * string start while index is still 0. A first gap over 20 characters adds 100. After that,
	 * each gap g greater than 1 adds 25 * (g - 1). Example: a match ending at 10 followed by one
	 * starting at 14 gives g = 4, which adds 75.
	 */
	private static int scoreSpacing(String spaceStr){
		int score = 0;
		Pattern sp = Pattern.compile("");
		Matcher spm = sp.matcher(spaceStr);
		int index = 0;
		while (spm.find()) {
			if (index == 0){
				if (spm.start()-index > 20)
					score += 100;
			}else{
				if (spm.start()-index > 1)
					score += 25*(spm.start()-index-1);
			}
			index = spm.end();
		}

		return score;
	}
	
	/**
	 * Drop the last character when the string cannot be Big5 encoded or its
	 * Big5 encoding is at least 44 bytes long
	 */
	public static String trimLastChar(String str) {
		if (str != null && str.endsWith("")) {
			byte[] barr = Big5Encoder.encode(str);
			// A null encoding is handled like one that is too long. Only one character is removed
			// per call, so the result can still encode to 44 bytes or more.
			if (barr == null || barr.length >= 44) {
				str = str.substring(0, str.length() - 1);
			}
		}
		return str;
	}

	/**
	 * find the first image url in given text
	 */
	public static String findImageUrl(String string) {
		// URLs are tried in text order, and the first one toImageUrl accepts is returned, already
		// normalized; null if none qualifies.
		Matcher matcher = AnsiTextUtils.urlPattern.matcher(string);

		while (matcher.find()) {
			String imageUrl = AnsiTextUtils.toImageUrl(string.subSequence(matcher.start(), matcher.end()).toString());

			if (imageUrl != null) {
				return imageUrl;
			}
		}

		return null;
	}
	
	/**
	 * find out url link and make them clickable
	 */
	public static void linkifyArticle(final Activity activity, SpannableStringBuilder string) {
		// Matching runs on a String copy while spans go onto the builder. Only spans are added,
		// never text, so offsets found in the copy stay valid in the builder. Three passes follow:
		// web URLs, article references and essence references.
		String origin_string = new String(string.toString());
		Matcher matcher = urlPattern.matcher(origin_string);

		while (matcher.find()) {
			final String link = origin_string.substring(matcher.start(), matcher.end());

			// Web links open in a Custom Tab tinted with the app's primary colour instead of a
			// plain browser intent.
			URLSpan urlSpan = new URLSpan(link) {
				@Override
				public void onClick(View widget) {
					androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
					builder.setToolbarColor(activity.getResources().getColor(R.color.primaryColor));
					builder.build().launchUrl(activity, Uri.parse(link));
				}
			};
			string.setSpan(urlSpan, 0 + matcher.start(), 0	+ matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

        matcher = articleLinkPattern.matcher(origin_string);
        // Processing stops at the first failed find or if the pattern has fewer than four groups.
        // Group 2 without its first character becomes the article id. Groups 1 and 3 choose the
        // board, and group 4 holds a site tag that is checked on click.
        while (matcher.find() && matcher.groupCount() >= 4) {

            String boardStr = matcher.group(1);
            String aidStr = matcher.group(2).substring(1);
            String originBoardAuthorStr = matcher.group(3);
            if(originBoardAuthorStr != null)
                originBoardAuthorStr = originBoardAuthorStr.trim();

            // The clickable range starts at group 2, so a board prefix in group 1 is not
            // underlined.
            int aidOffset = matcher.start(2);
            int end = matcher.end();
			// The board defaults to the current board. Group 1 can override it through the first
			// group of the board pattern. Otherwise a trimmed group 3 longer than two characters
			// supplies it without its first and last characters, e.g. "[Test]" gives "Test".
			String boardName = PttActions.getCurrentBoard();
            if(!TextUtils.isEmpty(boardStr)) {
                Pattern pattern = Pattern.compile("");
                Matcher urlMatcher = pattern.matcher(boardStr);
                if ((urlMatcher.find())){
                    boardName = urlMatcher.group(1);
                }
                // When group 1 is present and the match ends in ']', the span stops before that
                // bracket.
                char lastChar = origin_string.charAt(end-1);
                if(lastChar == ']')
                    end-=1;
			}
            else if(!TextUtils.isEmpty(originBoardAuthorStr) && originBoardAuthorStr.length() > 2){
                boardName = originBoardAuthorStr.substring(1, originBoardAuthorStr.length() - 1);
			}
            final String authorStr = matcher.group(4);

			final String link = aidStr;
			final String fboardName = boardName;
			URLSpan urlSpan = new URLSpan(link) {
				@Override
				public void onClick(View widget) {

                        // If group 4 carries a tag, its inner text, without first and last
                        // characters, must equal the configured type in string form, ignoring
                        // case. Otherwise a toast names the tag and nothing opens.
                        if(!TextUtils.isEmpty(authorStr) && authorStr.length() > 2){
                            String tmpAuthor = authorStr.trim();
                            String pttType = tmpAuthor.substring(1, tmpAuthor.length() - 1);

                            if(!pttType.equalsIgnoreCase(AppPreferences.getInstance().getPttType()+"")) {
                                ToastUtil.show(activity, "此文章代碼屬於" + pttType + "", Toast.LENGTH_LONG);
                                return;
                            }
                        }

                        // Opens the article screen with the resolved board name and the article id
                        // taken from group 2.
                        Intent i = new Intent(activity, ArticleViewActivity.class);
                        i.putExtra("board", fboardName);
                        i.putExtra("", link);
                        activity.startActivity(i);
				}
			};
			string.setSpan(urlSpan, aidOffset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}


        // Without a current board name the method returns here; URL and article spans are already
        // in place, but essence references stay plain text.
        final String boardName = State.currentBoardName();
        if (boardName==null)
            return;
        matcher = essenceLinkPattern.matcher(origin_string);
        while (matcher.find()) {
            final String link = matcher.group();
            int keywordOffset = matcher.start();
            int end = matcher.end();
            URLSpan urlSpan = new URLSpan(link) {
                @Override
                public void onClick(View widget) {
                    Intent i = new Intent(activity, BoardEssenceActivity.class);
                    i.putExtra("boardName", boardName);
                    // The essence screen gets the matched text without its first two characters as
                    // the sequence, plus a flag saying it was opened from a link.
                    i.putExtra("sequence", link.substring(2));
                    i.putExtra("launchByEssenceLink", true);
                    activity.startActivity(i);
                }
            };
            string.setSpan(urlSpan, keywordOffset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
	}

	/**
	 * Convert given url in plain text into image url. No image found return
	 * null.
	 */
	public static String toImageUrl(String url) {
		if (url != null && url.length() > 4) {
			if(url.endsWith("."))
			{
				url = url.substring(0, url.length() - 1);
			}
			String last3 = url.substring(url.length() - 3, url.length());
			String last4 = url.substring(url.length() - 4, url.length());
			
			if (last3.equalsIgnoreCase("jpg") || last3.equalsIgnoreCase("png")) {
					return normalizeUrl(url);
			} else if (last4.equalsIgnoreCase("jpeg") || last3.equalsIgnoreCase("gif")) {
                    return normalizeUrl(url);
            } else if (last4.equalsIgnoreCase("")) {
                    return normalizeUrl(url);
			} else {
				Matcher matcher = AnsiTextUtils.imgurPattern.matcher(url);
				if (matcher.find()) {
						return normalizeUrl(url + ".jpg");
				}
			}

		}
		return null;
	}

	public static String getFileName(String url) {
		// Takes the text after the last '/', or the whole URL when there is none, and appends
		// ".jpg" when that name has no '.'. Example ".../abc" gives "abc.jpg"; ".../a.png" stays
		// "a.png".
		String filename = url.substring(url.lastIndexOf('/') + 1, url.length());
		if (filename.lastIndexOf('.') == -1) {
			filename += ".jpg";
		}
		return filename;
		
	}

	/**
	 * Determine whether character is Chinese character
	 */
	public static boolean isCjkChar(char c) {
		// Only three BMP blocks count. A single char cannot hold characters outside the BMP, so
		// later CJK extensions are never seen here.
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		return Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(ub)
				|| Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(ub)
				|| Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(ub);
	}

	/**
	 * Return the trimmed text before the first "(". A null str gives an
	 * empty string
	 */
	public static String stripParenthesisOrEmpty(String str) {
		if (str == null) 
			return "";
		
		int index = str.indexOf("(");
		if (index==-1)
		    return str.trim();
		else
			return str.substring(0, index).trim();
	}

	private static boolean containsChar(char target, char[] arr) {
		// Linear scan; it runs once per character per set in the scoring loops.
		for (char c : arr) {
			if (target == c)
				return true;
		}
		return false;
	}

	/**
	 * Spans whose end flag is POINT (POINT_POINT, MARK_POINT) grow over text inserted at their
	 * end. Those touching the end of the text are re-added at the same range as
	 * EXCLUSIVE_EXCLUSIVE, so text typed after them does not take their style. Flags can only be
	 * changed by removing and setting the span again.
	 */
	public static void fixSpanFlags(Editable text) {
		if (text==null)
			return;
		int pos = text.toString().length();
		CharacterStyle[] marks = text.getSpans(pos, pos,
				CharacterStyle.class);
		if (marks==null)
			return;
		
		for (CharacterStyle mark : marks) {
			int flags = text.getSpanFlags(mark);
			if (flags == Spanned.SPAN_POINT_POINT
					|| flags == Spanned.SPAN_MARK_POINT) {
				int start = text.getSpanStart(mark);
				int end = text.getSpanEnd(mark);
				text.removeSpan(mark);
				text.setSpan(mark, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * score a terminal row by its characters, highlighted cells and spacing
	 */
	public static int scoreBoard(int row) {
		// Adds the per-character weights, then 5 for each terminal column whose cell has a
		// non-zero background, but only when the line has 1 to 19 words. Spacing points come last.
		// Example: two wide chars, one '=' and four highlighted cells on a three-word line give
		// 200 + 3 + 20 plus spacing.
		String line = Terminal.getInstance().getLine(row);
		char[] chars = line.toCharArray();
		int score = 0;
		for (char c : chars) {
			if (containsChar(c, wideChars)) {
				score += 100;
			}
			if (containsChar(c, mediumChars)) {
				score += 50;
			}
			if (containsChar(c, narrowChars)) {
				score += 6;
			}
			if (containsChar(c, separatorChars)) {
				score += 3;
			}
		}
		Matcher wordFinder = wordPattern.matcher(line);
		int wordCount = 0;
		while (wordFinder.find()) {
			wordCount++;
		}
		for (int col = 0; col < Terminal.getInstance().getColumns(); col++) {
			Cell cell = Terminal.getInstance().getCellAttr(row, col);
			if (cell != null && cell.getBackgroundColor() != 0 && wordCount < 20 && wordCount > 0) {
				score += 5;
			}
		}
		return score + scoreSpacing(line);
	}

	public static void applyOrientation(Activity activity) {
		// Auto-rotate allows the user's orientation; otherwise the activity is locked to portrait.
		activity.setRequestedOrientation(AppPreferences.getInstance().isAutoRotateScreen()
				? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public static SpannableStringBuilder makeBracketedTag(String text) {
		// The builder is "[" + text + "]", so index 0 is the opening bracket, 1 to length-1 is the
		// text and the last index is the closing bracket. Example "abc" gives "[abc]" with the
		// name span covering 1 to 4. For empty text the middle span has zero length.
		SpannableStringBuilder builder = new SpannableStringBuilder("[" + text + "]");
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// placeholder colours, taken from the board list (not the hidden ones): grey-blue brackets, a red name
		builder.setSpan(new ForegroundColorSpan(Color.parseColor("#7A9CC3")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5252")), 1, builder.length() - 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new ForegroundColorSpan(Color.parseColor("#7A9CC3")), builder.length() - 1, builder.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new StyleSpan(Typeface.BOLD), builder.length() - 1, builder.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	public static int getBig5Length(String text) {
		// Byte length of the Big5 form, e.g. one Chinese character plus one ASCII letter gives 3.
		// A null encoding gives 0.
		byte[] barr = Big5Encoder.encode(text);
		return barr == null ? 0 : barr.length;
	}

	public static void showCompatWarning(Context c) {
        // The dialog shows at most once. It is skipped unless the stored-credential flag is set
        // and the shown flag is still clear, and the shown flag is set right after showing. This
        // uses the storage AppPreferences, not the settings one imported at the top.
        if(!com.velvelor.breezeptt.storage.AppPreferences.getInstance().isPasswordRecoveryNeeded() || com.velvelor.breezeptt.storage.AppPreferences.getInstance().isAccountClearErrorShown())
            return;

        new androidx.appcompat.app.AlertDialog.Builder(c).setMessage(AnsiTextUtils.fromHtmlCompat("<font color='#FFA096'><big><b>抱歉，由於android版本相容性問題，您紀錄的ID/密碼已無法存取，請重新輸入</b></big><br></font><br>發生此問題的原因是因應Google play更新政策，App必須設定目標API為28(android 9.0)，因此受到了隱私權保護的影響無法取得裝置序號來解碼")).setPositiveButton("", null).show().setCanceledOnTouchOutside(false);

        com.velvelor.breezeptt.storage.AppPreferences.getInstance().markAccountClearErrorShown();
    }

    //temporary block information for scoreForBlock
    private static class ScoredRange {
        /**
         * Character range [start, end) of one line within the article text, plus that line's
         * score.
         */
        public int start, end;
        public int score;
    }

    /**
     * Turns one run of candidate lines into block ranges reported to the callback. Runs of two
     * lines or fewer are dropped, and only that path clears the list itself; callers clear it
     * otherwise.
     */
    private static void emitBestBlock(SpannableStringBuilder spanText,
                                      ArrayList<ScoredRange> scoredBlock,
                                      BlockCallback callback) {
        if (scoredBlock.size() <= 2) {
            scoredBlock.clear();
            return;//too short block, don't split;
        }

        // The sum covers every line, but the divisor counts only lines with a non-negative score;
        // integer division follows, e.g. 900 over 3 gives 300.
        int total = 0;
        int count = 0;
        for (ScoredRange r : scoredBlock) {
            total += r.score;
            if(r.score >= 0)
                count++;
        }
        total /= count;//take average
        Logger.logVerbose("", "scoreForBlock=" + total);
        int curBlockStart = -1;
        int curBlockEnd = -1;
        int score;
        for (ScoredRange r : scoredBlock) {
            // Each line score is raised to at least 200. A line joins a block when that plus the
            // average reaches 320, so with an average of 120 or more every line qualifies.
            // Example: an average of 100 and a score of 150 gives 300, which ends the current
            // block.
            score = r.score < 200 ? 200 : r.score;
            if (score + total < 320) {
                if (curBlockStart != -1 && curBlockEnd != -1)
                    callback.onRange(curBlockStart, curBlockEnd);
                curBlockStart = -1;
                curBlockEnd = -1;
            } else {
                if (curBlockStart == -1)
                    curBlockStart = r.start;
                curBlockEnd = r.end;
            }
        }

        if (curBlockStart != -1 && curBlockEnd != -1)
            callback.onRange(curBlockStart, curBlockEnd);
    }

    /**
     * onRange receives [start, end) of each detected block. pendingStart keeps the end of the last
     * reported block so the caller can add the remaining text; -1 means no block was reported.
     */
    private static class BlockCallback {
        		public void onRange(int blockStartPos, int blockEndPos){}
        		public int pendingStart = -1;
    }

    /**
     * Consecutive TextChunkItems form one group sharing a single children list. A new chunk after
     * a chunk joins that list and clears the neighbouring isFirst and isLast flags, so only the
     * ends of a run keep them. Any other predecessor starts a new group containing just the chunk.
     */
    private static void appendNode(ArrayList<ArticleCounter> childNodes, TextChunkItem chunk) {
        ArticleCounter lastItem;
        if (childNodes.size() > 0)
            lastItem = childNodes.get(childNodes.size() - 1);
        else
            lastItem = null;

        if (lastItem instanceof TextChunkItem) {
            TextChunkItem lastChunk = (TextChunkItem) lastItem;
            chunk.isFirst = false;
            lastChunk.isLast = false;
            ArrayList<TextChunkItem> group = lastChunk.children;
            if (group != null) {
                group.add(chunk);
                chunk.children = lastChunk.children;
            }
        } else {
            chunk.children = new ArrayList<TextChunkItem>();
            chunk.children.add(chunk);
        }
        childNodes.add(chunk);
    }

    /**
     * Scores each line, collects runs of art-like lines and hands each run to emitBestBlock. The
     * callback then appends the text before a block through appendLinks and cuts the block into
     * TextChunkItems. Text after the last block is added at the end, so childNodes keeps document
     * order.
     */
    public static void splitIntoBlocks(final Activity activity, final ArrayList<ArticleCounter> childNodes, final SpannableStringBuilder spanText) {
        loadTypeface(activity);

        String origin_string = spanText.toString();
        Matcher matcher = linePattern.matcher(origin_string);

        ArrayList<ScoredRange> scoredBlock = new ArrayList<ScoredRange>();

        BlockCallback callback = new BlockCallback() {
            // End of the previously reported block; the gap from here to the next block start is
            // emitted as plain text or image items first.
            int lastEnd = 0;

            @Override
            public void onRange(final int blockStartPos, int blockEndPos) {
                if(blockStartPos != lastEnd)
                {
                    appendLinks(childNodes, (SpannableStringBuilder) spanText.subSequence(lastEnd, blockStartPos));
                }
                lastEnd = blockEndPos;

                SpannableStringBuilder spanBlock = (SpannableStringBuilder) spanText.subSequence(blockStartPos, blockEndPos);

                int count = 0;
                int nextLineOffset = 0;
                int lastNewLineOffset = 0;
                Matcher matcher = linePattern.matcher(spanBlock);
                // A chunk is cut when the 49th line is found: 48 counted lines plus that one,
                // which ends the chunk. The counter then resets without counting it. Leftover
                // lines become a final chunk ending at the last counted line.
                while(matcher.find() && matcher.groupCount() >= 1)
                {
                    if(count >= 48)
                    {
                        // getLastLevel passes on the maxBytes of the previous chunk, so chunks
                        // after the first in a group inherit that width.
                        TextChunkItem chunk = new TextChunkItem((SpannableStringBuilder) spanBlock.subSequence(nextLineOffset, matcher.end(1)), getLastLevel(childNodes));
                        appendNode(childNodes, chunk);
                        nextLineOffset = matcher.end(1);
                        count = 0;
                    }else{
                        lastNewLineOffset = matcher.end(1);
                        count++;
                    }
                }

                if(count != 0)
                {
                    TextChunkItem chunk = new TextChunkItem((SpannableStringBuilder) spanBlock.subSequence(nextLineOffset, lastNewLineOffset), getLastLevel(childNodes));
                    appendNode(childNodes, chunk);
                }
                // Records where the trailing text starts for the flush after the scan.
                pendingStart = blockEndPos;
            }
        };

        boolean matched = true;
        boolean prevMatched = false;
        boolean prevLineBlank = true;
        while (matcher.find() && matcher.groupCount() >= 1) {
            String line = matcher.group(1);
            int lineStart = matcher.start(1);
            int lineEnd = matcher.end(1);
            // A leading ": " is removed before scoring so the prefix does not count toward the
            // line.
            if (line.startsWith(": "))
                line = line.substring(2);
            // Lines of 80 or more characters are skipped before the blank and matched flags are
            // updated, so a run can continue across them without including them.
            if(line.length() >= 80)
                continue;
            char[] chars = line.toCharArray();
            int score = 0;

            boolean curLineBlank = false;
            String trimmedLine = line.trim();
            if (TextUtils.isEmpty(trimmedLine))
            {
                curLineBlank = true;
            }

            for (char c : chars) {
                if (containsChar(c, wideChars)) {
                    score += 100;
                }
                if (containsChar(c, mediumChars)) {
                    score += 50;
                }

                if (containsChar(c, narrowChars)) {
                    score += 6;
                }

                if (containsChar(c, separatorChars)) {
                    score += 3;
                }

            }
            Matcher wordFinder = wordPattern.matcher(line);
            int wordCount = 0;
            while(wordFinder.find()){
                wordCount++;
			}

            int highLightCount = 0;
            // Background spans in the default colour index 0 are ignored. Others add 5 per
            // highlighted character inside the line, clipped to the line, when the line has 1 to
            // 19 words. Example: a span over 10 characters of a three-word line adds 50.
            BackgroundColorSpan highlights[] = spanText.getSpans(lineStart, lineEnd, BackgroundColorSpan.class);
            if(highlights != null)
            {
                for (BackgroundColorSpan span : highlights)
                {
                    if(span.getBackgroundColor() == ColorUtils.getColorByIndex(0))
                        continue;

                    int highSpanStart = spanText.getSpanStart(span);
                    int highSpanEnd = spanText.getSpanEnd(span);

                    if(highSpanStart < lineStart)
                        highSpanStart = lineStart;
                    if(highSpanEnd > lineEnd)
                        highSpanEnd = lineEnd;
                    int highLen = (highSpanEnd - highSpanStart);
                    if(highLen > 0 && wordCount < 20 && wordCount > 0) {
                        score += 5 * highLen;
                    }
                    highLightCount++;
                }
            }

            // A highlighted line with no words is set to 200; spacing points are only added after
            // this, so such a line always matches.
            if (highLightCount >= 1 && wordCount == 0)
            {
                score = 200;
            }

            score += scoreSpacing(line);
            matched = score >= 200;
            ScoredRange range = new ScoredRange();
            range.start = lineStart;
            range.end = lineEnd;
            range.score = score;
            // A failing line is still kept when a run exists and both it and the previous line are
            // non-blank. A blank line right after a matched non-blank line is kept too. Anything
            // else ends the run.
            if (matched) {
                scoredBlock.add(range);
            } else {
                if (scoredBlock.size() > 0 && !curLineBlank && !prevLineBlank)
                {
                    scoredBlock.add(range);
                }
                else if(!prevLineBlank && curLineBlank && prevMatched)
                {
                    scoredBlock.add(range);
                }else {
                    emitBestBlock(spanText, scoredBlock, callback);
                    scoredBlock.clear();
                }
            }
            prevMatched = matched;
            prevLineBlank = curLineBlank;
        }

        // Flushes the last run. No block at all sends the whole text to appendLinks; otherwise
        // only the tail after the last block is sent, and nothing if that block reached the end.
        emitBestBlock(spanText, scoredBlock, callback);
        if(callback.pendingStart == -1)
        {
            appendLinks(childNodes, spanText);
        }
        else if(callback.pendingStart < spanText.length())
        {
            appendLinks(childNodes, (SpannableStringBuilder) spanText.subSequence(callback.pendingStart, spanText.length()));
        }
    }

    /**
     * Returns maxBytes of the last node when it is a TextChunkItem; an empty list or any other
     * last node gives 0.
     */
    public static int getLastLevel(ArrayList<ArticleCounter> childNodes) {

        if (childNodes.size() == 0)
            return 0;

        ArticleCounter lastItem = childNodes.get(childNodes.size() - 1);
        if (lastItem instanceof TextChunkItem)// text buffer item, yes we append
            return ((TextChunkItem) lastItem).maxBytes;

        return 0;
    }

    public static void applyFontSpan(Spannable text, int start, int end) {
        // loadTypeface first so the size span gets a non-zero textSize; AbsoluteSizeSpan with an
        // int takes pixels.
        loadTypeface(PTTApplication.getInstance());

        StyledTypefaceSpan face = new StyledTypefaceSpan("", typeface);

        text.setSpan(face, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan((int) textSize), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    public static int getDisplayWidth(final Activity activity) {
        // Only the first call reads the display; later calls ignore the activity and return the
        // cached width even after rotation.
        if(displayWidth!=0)
		    return displayWidth;

		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		displayWidth = size.x;
		return displayWidth;
	}

	public static int getScreenWidth(Context context) {
		// Both width and height come from resource display metrics, which follow the current
		// orientation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	private static int getMinScreenSide() {
		int screenWidth = AnsiTextUtils.getScreenWidth(PTTApplication
				.getInstance());
		int screenHeight = AnsiTextUtils.getScreenHeight(PTTApplication
				.getInstance());
		// The shorter side keeps the size derived in loadTypeface independent of orientation.
		int height = screenWidth < screenHeight ? screenWidth : screenHeight;
		return height;
	}

    /**
     * Convert string text into bitmap
     *
     * @param text
     *            text to write into bitmap
     * @return Bitmap which contains given text
     */
    public static Bitmap renderToBitmap(SpannableStringBuilder text) {

        return  renderTextBitmap(text, true);
    }

    /**
     * Uses the same styling as the article view. With isTrimLast the final character of non-empty
     * text is left out. UNSPECIFIED specs let the TextView take its natural size, and layout at
     * that size is needed before buildDrawingCache can produce the bitmap.
     */
    public static Bitmap renderTextBitmap(SpannableStringBuilder text, boolean isTrimLast) {
        initScreenSize();
        loadTypeface(PTTApplication.getInstance());

        TextView tv = new TextView(PTTApplication.getInstance());

        applyArticleStyle(tv, false);

        tv.setText(isTrimLast && text.length()>0 ? text.subSequence(0, text.length() - 1) : text);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        tv.measure(widthMeasureSpec, heightMeasureSpec);
        Logger.logVerbose("ANSI", " tv.getMeasuredWidth()=" + tv.getMeasuredWidth()
                + " tv.getMeasuredHeight()=" + tv.getMeasuredHeight());
        // Lay it out!
        tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
        tv.buildDrawingCache();

        return tv.getDrawingCache();
    }

    public static final void applyArticleStyle(TextView tv, boolean isScaleWidth) {

        loadTypeface(PTTApplication.getInstance());
        tv.setTypeface(typeface);

        float size = 0;
        // Width-based sizing: screen width / 40, raised by one when the result is exactly odd.
        // Example 1080 px gives 27, then 28; 27.5 is kept because it is not exactly odd.
        if(isScaleWidth)
        {
            size = AnsiTextUtils.getScreenWidth(PTTApplication.getInstance());
            size = (size/40);
            if (size % 2 == 1) {
                size += 1;
            }
        }
        else{
            size = textSize;
        }

        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        // Text uses colour index 7 and the background index 0, the same index splitIntoBlocks
        // treats as no highlight.
        tv.setTextColor(ColorUtils.getColorByIndex(7));
        tv.setBackgroundColor(ColorUtils.getColorByIndex(0));
    }

    public static final void applyColumnSize(TextView tv, final int totalCols) {
        loadTypeface(PTTApplication.getInstance());
        tv.setTypeface(typeface);

        // Width divided by half the column count in integer arithmetic, so the odd check sees
        // whole numbers. Example: 1080 px and 80 columns give 1080 / 40 = 27, which becomes 28.
        float size = AnsiTextUtils.getScreenWidth(PTTApplication.getInstance()) / (totalCols/2);
        if (size % 2 == 1) {
            size += 1;
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public static final void applyFontScale(TextView tv, float fontScale) {
        loadTypeface(PTTApplication.getInstance());

        tv.setTypeface(typeface);

        // Example fontScale 1080 gives 1080 / 40 = 27, floor 27, minus one for odd, 26. The log
        // line prints the static textSize, not this computed size.
        double size = fontScale;
        size = (size/40);
        size = Math.floor(size);
        if (size % 2 == 1) {
            size -= 1;
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)size);
        tv.setTextColor(ColorUtils.getColorByIndex(7));
        tv.setBackgroundColor(ColorUtils.getColorByIndex(0));

        Logger.logVerbose("ANSI", "text size=" + textSize + "" + pxToDp(textSize) + "");
    }

    /**
     * apply font scale corrected by the typeface line height ratio
     */
    public static final void applyTextSize(TextView tv, float fontScale) {
        loadTypeface(PTTApplication.getInstance());
        // Ratio of a 36 px size to the typeface's line height at 36 px; loadTypeface runs first so
        // measureLineHeight uses the loaded typeface. Example: a 45 px line height gives 0.8.
        float ratio = 36.0F / measureLineHeight(36.0F);
        tv.setTypeface(typeface);

        double size = fontScale;
        // Example fontScale 1080 gives floor(45) = 45, times 0.8 = 36, which is even and kept.
        // Only an exactly odd float loses one.
        float scaledSize = (float) Math.floor(size / 24) * ratio;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize % 2 == 1 ? scaledSize - 1 : scaledSize);
        tv.setTextColor(ColorUtils.getColorByIndex(7));
        tv.setBackgroundColor(ColorUtils.getColorByIndex(0));

        Logger.logVerbose("ANSI", "text size=" + textSize + "" + pxToDp(textSize) + "");
    }

    public static Bitmap renderGridBitmap(Terminal terminal, int fromY, int toY) {
        initScreenSize();
        // Rows fromY to toY, both inclusive, become one spannable; drawing then matches
        // renderTextBitmap without dropping the last character.
        SpannableStringBuilder text = buildSpannedRange(terminal, fromY, toY);

        TextView tv = new TextView(PTTApplication.getInstance());
        Logger.logVerbose("ANSI", "screen pixel=" + AnsiTextUtils.getScreenWidth(PTTApplication.getInstance()));
        applyArticleStyle(tv, false);

        tv.setText(text);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(widthMeasureSpec, heightMeasureSpec);
        Logger.logVerbose("ANSI", "tv.getMeasuredWidth()=" + tv.getMeasuredWidth()
                + " tv.getMeasuredHeight()=" + tv.getMeasuredHeight());
        // Lay it out!
        tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
        tv.buildDrawingCache();

        return tv.getDrawingCache();
    }

    /**
     * Clones each cell's attributes and places the clone at its offset in the concatenated text:
     * text length so far plus the row's display width up to that column. The clones go to
     * ArticleViewState.buildSpannable.
     */
    public static SpannableStringBuilder buildSpannedRange(Terminal terminal, int fromY, int toY) {
        ArrayList<Cell> spanState = new ArrayList<Cell>();
        String text = "";
        for (int row = fromY; row <= toY; row++) {
            String rowText = terminal.getLineText(row);
            String actualText = terminal.getLineDisplay(row);
            boolean bIsBig5High = false;
            for (int col = 0; col < rowText.length(); col++) {
                Cell cell = terminal.getCellAttr(row, col);

                if (cell == null)
                    continue;
                Cell nextCell = cell.clone();
                int displayCol = terminal.getDisplayWidthNoSpecial(row, col);
                nextCell.setOffset(text.length() + displayCol);
                char ch = rowText.charAt(col);
                // Big5 lead bytes lie in 129 to 254. Such a char starts a pair, and the next char
                // is taken as its trail, clearing the flag.
                if (bIsBig5High == false) {
                    if (ch >= 129 && ch <= 254) {
                        bIsBig5High = true;
                    }
                }  else {
                    bIsBig5High = false;
                }

                // When a lead byte's trailing cell differs in attributes, the clone keeps a copy
                // of the next cell so the two halves can be drawn in different colours.
                if (col < rowText.length()-1 && bIsBig5High)
                {
                    if (nextCell.equals(terminal.getCellAttr(row, col + 1)) == false
                            && terminal.getCellAttr(row, col + 1) != null) {
                        nextCell.setNextCell(terminal.getCellAttr(row, col + 1).clone());
                    }
                }
                spanState.add(nextCell);
            }

            // The last row gets no newline, so the text has no trailing line break.
            if (row == toY) {
                text += actualText;
            } else {
                text += actualText + "\n";
            }
        }

        return ArticleViewState.buildSpannable(text, new ArticleViewState.SpanState(spanState));
    }

    public static Bitmap renderBlankBitmap(Terminal terminal, int fromY, int toY) {
        StringBuilder builder = new StringBuilder();
        for (int row = fromY; row <= toY; row++) {
            for (int col = 0; col < terminal.getColumns(); col++) {
                builder.append(" ");
            }
            // A newline follows every row except the terminal's last row. renderToBitmap then
            // drops the final character of the result.
            if (row != terminal.getRows() - 1)
                builder.append("\n");
        }

        return renderToBitmap(new SpannableStringBuilder(builder));
    }

    /**
     * measure text view line height
     *
     * @param textSize
     *            the target text size
     * @return target text view single line height
     */
    public static int measureLineHeight(float textSize) {
        Paint tv = new Paint();
        tv.setTypeface(typeface);
        tv.setTextSize(textSize);

        Paint.FontMetrics fm = tv.getFontMetrics();
        // From the top extent to the descent, rounded up; leading between lines is not included.
        int height = (int) Math.ceil(fm.descent - fm.top);
        return height;
    }

    /**
     * Calculate text grid score
     *
     * @param previous
     *            the grid string
     * @param current
     *            the grid string to compare
     * @return score
     */
    public static int compareGrids(char[][] previous, char[][] current) {
        int score = 0;
        // Every row except the last is compared column by column. Equal non-space characters add
        // 10, and differing non-space characters cost 2; cells where either side is a space add
        // nothing. Example: three equal and one different character give 28.
        for (int y = 0; y < Terminal.getInstance().getRows() - 1; y++) {
            char previousPrevious = ' ';
            char currentPrevious = ' ';
            for (int x = 0; x < Terminal.getInstance().getColumns(); x++) {
                char currentChar = current[y][x];
                char previousChar = previous[y][x];
                if (previousChar == currentChar && currentChar != ' ') {
                        score += 10;
                        // When the characters to the left were also equal, the left character plus
                        // the current one is decoded as Big5. A single resulting character in
                        // penaltyChars costs 20 for each matching entry.
                        if (previousPrevious == currentPrevious) {
                            String big5 = Big5Encoder.decode(String.valueOf(new char[] {previousPrevious, currentChar}));

                            // if meaningless string, give negative score
                            if (big5 != null && big5.length() == 1) {
                                char theString = big5.charAt(0);
                                for (char c : penaltyChars) {
                                    if (theString == c)  {
                                        score -= 20;
                                    }
                                }
                            }
                        }
                } else if (previousChar != currentChar && previousChar != ' '
                        && currentChar != ' ') {
                    score -= 2;
                }
                // Both left-neighbour trackers restart as a space on every row.
                previousPrevious = previousChar;
                currentPrevious = currentChar;
            }
        }
        return score;
    }

    public static float pxToDp(float px) {
        final float scale = PTTApplication.getInstance().getResources().getDisplayMetrics().density;
        // Divides by display density, e.g. 36 px at density 2.0 gives 18 dp.
        return px / scale;
    }

    public static int dpToPx(float dp) {
        // applyDimension scales by density and the cast truncates, e.g. 10.5 dp at density 2.0
        // gives 21.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, PTTApplication.getInstance().getResources().getDisplayMetrics());
    }

    /**
     * Each image URL cuts the text. A TextItem runs from the previous cut through the end of the
     * URL, then a SettingsItem holds the normalized image URL. Non-image links stay inside the
     * text. Text with no image becomes one TextItem, even when empty.
     */
    public static void appendLinks(ArrayList<ArticleCounter> childNodes, SpannableStringBuilder text) {
        Matcher matcher = AnsiTextUtils.urlPattern.matcher(text);
        int end = 0;
        boolean bContainImg = false;
        while (matcher.find()) {

            String url = AnsiTextUtils.toImageUrl(text.subSequence(matcher.start(), matcher.end()).toString());

            if(url != null)
            {
                bContainImg = true;
                TextItem s = new TextItem((SpannableStringBuilder) text.subSequence(end, matcher.end()));
                childNodes.add(s);
                end = matcher.end();
                SettingsItem s2 = new SettingsItem(url);
                childNodes.add(s2);
            }
        }

        if(bContainImg == false)
        {
            childNodes.add(new TextItem(text));
            return;
        }

        if (end != text.length()) {
            TextItem s = new TextItem((SpannableStringBuilder) text.subSequence(end, text.length()));
            childNodes.add(s);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True when an active network exists and is connected or connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * determine whether wifi connected
     *
     * @return true for wifi connected
     */
    public static boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) PTTApplication
                .getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reads only the Wi-Fi network entry.
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetInfo.isConnected();
    }

    /**
     * encode given spannable into Big5 encoding
     *
     * @param text
     *            the input
     * @return output bytes under Big5 encoding
     */
    public static byte[] encodeBig5(Spannable text) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        String origin_string = text.toString();

        try {
            int pos = 0;
            int fgColor = -1;
            int bgColor = -1;
            int previousFgColor = -1;
            int previousBgColor = -1;
            while (pos < text.length()) {
                Logger.logVerbose("POST", "char pos=" + pos);
                // The window reaches one character back so spans ending exactly at pos are seen
                // and can reset a colour to -1.
                Object[] spans = text.getSpans(pos == 0 ? 0 : pos - 1, pos + 1, Object.class);

                boolean possiblyDoubleByteChar = false;

                boolean colorFound = false;
                boolean bkColorFound = false;
                int startPos = pos;
                int foregroundGap = Integer.MAX_VALUE;
                int backgroundGap = Integer.MAX_VALUE;
                int foregroundEnd = Integer.MAX_VALUE;
                int backgroundEnd = Integer.MAX_VALUE;
                // check whether current and next character color is different
                for (int index = 0, spanLength = spans.length; index < spanLength; index++) {
                    Object o = spans[index];
                    // Zero-length spans carry no colour and are skipped.
                    if (text.getSpanStart(o) == text.getSpanEnd(o)) {
                        continue;

                    }
                    if (o.getClass() == ForegroundColorSpan.class) {
                        ForegroundColorSpan colorSpan = (ForegroundColorSpan) o;
                        int colorIndex = ColorUtils.findColorIndex(colorSpan.getForegroundColor());
                        Logger.logVerbose("POST", " " + pos + " foregroundSpan color=" + colorIndex
                                + " start=" + text.getSpanStart(o) + " end=" + text.getSpanEnd(o));

                        int s = text.getSpanStart(o);
                        int e = text.getSpanEnd(o);
                        int eoi = e - s;
                        // The shortest span containing pos wins, so a nested span beats the one
                        // around it. Example: red [0,20) and yellow [5,8) at pos 5 give yellow,
                        // and its end 8 limits the run.
                        if (pos >= s && pos < e && eoi < foregroundGap) {
                            fgColor = colorIndex;
                            foregroundEnd = e;
                            foregroundGap = eoi;
                        } else if (pos == e) {
                            fgColor = -1;
                        }
                        colorFound = true;
                    } else if (o.getClass() == BackgroundColorSpan.class) {
                        BackgroundColorSpan colorSpan = (BackgroundColorSpan) o;
                        int colorIndex = ColorUtils.findColorIndex(colorSpan.getBackgroundColor());
                        Logger.logVerbose("POST", " " + pos + " BackgroundColorSpan, start="
                                + text.getSpanStart(o) + " end=" + text.getSpanEnd(o));

                        int s = text.getSpanStart(o);
                        int e = text.getSpanEnd(o);
                        int eoi = e - s;
                        if (pos >= s && pos < e && eoi < backgroundGap) {
                            bgColor = colorIndex;
                            backgroundEnd = e;
                            backgroundGap = eoi;
                        } else if (pos == e) {
                            bgColor = -1;
                        }
                        bkColorFound = true;
                    } else if (o.getClass() == TwoToneTextSpan.class) {
                        int s = text.getSpanStart(o);
                        int e = text.getSpanEnd(o);

                        if (pos >= s && pos < e) {
                            Logger.logVerbose("EDIT", "double color span");

                            TwoToneTextSpan colorSpan = (TwoToneTextSpan) o;
                            int leftForegroundIndex = ColorUtils.findColorIndex(colorSpan.getLeftTextColor());
                            int rightForegroundIndex = ColorUtils.findColorIndex(colorSpan.getRightTextColor());
                            int leftBackgroundIndex = ColorUtils.findColorIndex(colorSpan.getLeftBackgroundColor());
                            int rightBackgroundIndex = ColorUtils.findColorIndex(colorSpan.getRightBackgroundColor());

                            int nextPos = pos + 1;
                            byte[] barr = Big5Encoder.encode(origin_string.substring(pos, nextPos));
                            // A two-tone character whose Big5 form is shorter than two bytes is
                            // passed over without output; pos still advances.
                            if (barr.length < 2) {
                                Logger.logVerbose("EDIT", "double color charcter big5 length < 2");
                            } else {
                                String code = AnsiTextUtils.buildAnsiCode(leftForegroundIndex, leftBackgroundIndex,
                                        previousFgColor, previousBgColor);
                                if (!TextUtils.isEmpty(code)) {
                                    stream.write(Big5Encoder.encode(code));
                                }

                                // The left colour code goes before the lead byte and the right
                                // code between lead and trail byte; the right colours become the
                                // previous colours for what follows.
                                stream.write(barr[0]);

                                code = AnsiTextUtils.buildAnsiCode(rightForegroundIndex, rightBackgroundIndex, leftForegroundIndex,
                                        leftBackgroundIndex);
                                if (!TextUtils.isEmpty(code)) {
                                    stream.write(Big5Encoder.encode(code));
                                }
                                stream.write(barr[1]);
                                previousFgColor = fgColor = rightForegroundIndex;
                                previousBgColor = bgColor = rightBackgroundIndex;
                            }
                            pos = nextPos;
                            possiblyDoubleByteChar = true;
                        }
                    }
                }

                if (possiblyDoubleByteChar) {
                    continue;
                }

                // A kind of colour with no non-empty span anywhere in the window falls back to the
                // default, -1.
                if (!colorFound) {
                    fgColor = -1;
                }
                if (!bkColorFound) {
                    bgColor = -1;
                }

                String ansiCode = "" + AnsiTextUtils.buildAnsiCode(fgColor, bgColor, previousFgColor, previousBgColor);
                int nextFgColor;

                // A run is written only when both a foreground and a background span contain pos;
                // with one kind or none, the last branch writes a single character. Here the
                // foreground ends first: text up to its end, then foreground 7 over the same
                // background, or a full reset when there is no background.
                if (foregroundEnd < backgroundEnd && backgroundEnd != Integer.MAX_VALUE) {
                    ansiCode += origin_string.substring(pos, foregroundEnd);
                    if(bgColor != -1){
                        nextFgColor = 7;
                        ansiCode += AnsiTextUtils.buildAnsiCode(7, bgColor, fgColor, fgColor);
                        previousBgColor = bgColor;
                        previousFgColor = 7;
                    }
                    else
                    {
                        ansiCode += "\u001b[m";
                        bgColor = -1;
                        nextFgColor = -1;
                        previousFgColor = -1;
                        previousBgColor = -1;
                    }
                } else if (backgroundEnd < foregroundEnd && foregroundEnd != Integer.MAX_VALUE) {
                    ansiCode += origin_string.substring(pos, backgroundEnd);
                    if(bgColor != -1){
                        ansiCode += AnsiTextUtils.buildAnsiCode(fgColor, 0, fgColor, bgColor);
                        previousFgColor = fgColor;
                        foregroundEnd = backgroundEnd;
                        previousBgColor = 0;
                        nextFgColor = previousFgColor;
                        bgColor = 0;
                    }
                    else
                    {
                        ansiCode += "\u001b[m";
                        foregroundEnd = backgroundEnd;
                        bgColor = -1;
                        nextFgColor = -1;
                        previousFgColor = -1;
                        previousBgColor = -1;
                    }
                } else if (backgroundEnd == foregroundEnd && backgroundEnd != Integer.MAX_VALUE) {
                    // Both spans end together: write the run and reset everything to defaults.
                    ansiCode += origin_string.substring(pos, foregroundEnd);
                    ansiCode += "\u001b[m";
                    bgColor = -1;
                    nextFgColor = -1;
                    previousFgColor = -1;
                    previousBgColor = -1;
                }
                else{
                    // No run boundary is known, so one character is written and the colours carry
                    // over as previous.
                    foregroundEnd = pos + 1;
                    ansiCode += origin_string.substring(pos, foregroundEnd);
                    previousFgColor = fgColor;
                    previousBgColor = bgColor;
                    nextFgColor = previousFgColor;
                }

                stream.write(Big5Encoder.encode(ansiCode));

                // If the computed end does not pass the start position it is bumped by one so the
                // loop moves on.
                if (foregroundEnd <= startPos)
                    foregroundEnd++;
                pos = foregroundEnd;
                fgColor = nextFgColor;
            }

            // A colour still active at the end of the text gets a trailing ESC[m so it does not
            // leak into later output.
            if(fgColor != -1 || bgColor != -1)//reset ansi code
                stream.write(Big5Encoder.encode("\u001b[m"));
        } catch (Exception e) {
        }

        return stream.toByteArray();



    }

    /**
     * Returns "" when all four values are default or the colours are unchanged. Foreground indices
     * of 100 and above are bright: "1;" plus index - 100 + 30. Going from bright to normal
     * prefixes "0;" to drop the bold. Background adds 40. Examples: (103, 4, -1, -1) gives
     * ESC[1;33;44m, (2, -1, 101, -1) gives ESC[0;32m, and (-1, -1, 3, -1) gives ESC[m, a reset.
     */
    private static String buildAnsiCode(int fgColor, int bgColor, int prveFgColor, int prevBgColor)
    {
        if(fgColor == -1 && bgColor == -1 && prveFgColor == -1 && prevBgColor == -1)
            return "";

        if(fgColor == prveFgColor && bgColor == prevBgColor)
            return "";

        boolean isFgColorAdded = false;
        String escapeCode = "\u001b[";
        if (fgColor != -1) {
            isFgColorAdded = true;
            // Foreground color
            if(fgColor >= 100)
                escapeCode = "\u001b[1;" + (fgColor-100 + 30);
            else
            {
                if(prveFgColor >= 100) {
                    escapeCode = "\u001b[0;" + (fgColor + 30);
                }
                else
                    escapeCode = "\u001b[" + (fgColor + 30);
            }
        }
        if (bgColor != -1) {
            // Background color
            if(isFgColorAdded)
                escapeCode += ";";
            escapeCode += (bgColor + 40);
        }
        return escapeCode + "m";
    }


    public static void appendSignature(Editable editable) {
        if(AppPreferences.getInstance().isPttopiaSignatureEnabled()) {
            // The text is 23 characters long: a blank line, "--", a blank line and a closing line
            // ending in a newline.
            final SpannableStringBuilder b = new SpannableStringBuilder("\n--\n\nSent from PTTopia\n");
            // Indices 15 to 17 are the first three letters of the last word, in white. The rest up
            // to the final newline uses colour index 3 with the second argument set to true.
            b.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 15, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.setSpan(new ForegroundColorSpan(ColorUtils.getColorByIndex(3, true)), 18, b.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            editable.append(b);
        }
    }

    public static Spanned fromHtmlCompat(String source) {
        // API 24 and later need an explicit mode; FROM_HTML_MODE_LEGACY keeps the output of the
        // one-argument call used on older releases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            //noinspection deprecation
            return Html.fromHtml(source,Html.FROM_HTML_MODE_LEGACY);
        }else{
            //noinspection deprecation
            return Html.fromHtml(source);
        }
    }

    public static SpannableStringBuilder deleteFirstMatch(SpannableStringBuilder text, String regex) {
        // The regex is compiled on every call. Only the first match is deleted, in place, and the
        // same builder is returned. Example "a1b2" with "\\d" gives "ab2"; no match leaves the
        // text unchanged.
        Matcher m = Pattern.compile(regex).matcher(text);

        if(m.find())
            return text.delete(m.start(), m.end());

        return text;
    }
}
