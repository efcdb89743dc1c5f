/*
 * Maps ANSI-style color indexes to Android color ints and picks text colors for push markers and
 * ratings. Indexes 0-7 select the normal palette and 100-107 the bright one, and findColorIndex
 * reverses that mapping.
 */
package com.velvelor.breezeptt.ansi;

import android.graphics.Color;
import android.widget.TextView;

public class ColorUtils {
	
	private static int[] normalPalette = {
			Color.rgb(0, 0, 0),		// Black, 0
			Color.rgb(128, 0, 0),	// Red, 1
			Color.rgb(0, 128, 0),	// Green, 2
			Color.rgb(128, 128, 0),	// Yellow, 3
			Color.rgb(0, 0, 128),	// Blue, 4
			Color.rgb(128, 0, 128),	// Puplr, 5
			Color.rgb(0, 128, 128),	// Cyan, 6
			Color.rgb(192, 192, 192)	// White, 7
	};
	
	private static int[] brightPalette = {
			Color.rgb(128, 128, 128),// Black, 100
			Color.rgb(255, 0, 0),	// Red, 101
			Color.rgb(0, 255, 0),	// Green,	102
			Color.rgb(255, 255, 0),	// Yellow, 	103
			Color.rgb(0, 0, 255),	// Blue, 	104
			Color.rgb(255, 0, 255),	// Puplr, 	105
			Color.rgb(0, 255, 255),	// Cyan, 	106
			Color.rgb(255, 255, 255)	// White, 	107
	};
	
	/**
	 * Valid inputs are 0-7 and 100-107. For example, 103 gives bright yellow, rgb(255, 255, 0).
	 */
	public static int getColorByIndex(int color){
		if(color >= 100)
			return brightPalette[color - 100];
		else
			return normalPalette[color];
	}
	
	/**
	 * Looking up color index by tring the color value
	 * @param color - Color value ready to lookup
	 * @return Color index, -1 if not found
	 */
	public static int findColorIndex(int color){
		
		// Checks both palettes at each position i and returns i for a normal match or i + 100 for
		// a bright one. So rgb(255, 0, 0) gives 101.
		for(int i=0; i< normalPalette.length; ++i){
			if(normalPalette[i] == color)
				return i;
			
			if(brightPalette[i] == color)
				return i + 100;
		}
		return -1;
	}
	
	/**
	 * Here color is a plain 0-7 position, and bright chooses the array instead of the 100 offset.
	 */
	public static int getColorByIndex(int color, boolean bright){
		return (bright)? brightPalette[color] : normalPalette[color];
	}
	
	public static int getPushColor(String pushType){
		if (pushType.equals("推"))
			return Color.GREEN;
		else if (pushType.equals("→"))
			return Color.WHITE;
		else if (pushType.equals("噓"))
			return Color.RED;
		else
			return Color.WHITE;
	}
	
	/**
	 * "爆" gives red, 50 and up gives #FFFB00, 30-49 gives #8EFA00 and 10-29 gives #00FDFF.
	 * Anything below 10, or any text that isn't a number, gives white. For example, "35" gives
	 * #8EFA00.
	 */
	public static int getRateColor(String rateStr){
		if(rateStr.equals("爆"))
			return Color.RED;
		int rate = -1;
		try{
			rate = Integer.parseInt(rateStr);
			if(rate >= 50)
				return Color.parseColor("#FFFB00");

			else if(rate >= 30)

				return Color.parseColor("#8EFA00");
			else if(rate >= 10)

				return Color.parseColor("#00FDFF");
		}
		catch(Exception e){
				
		}
		return Color.WHITE;
	}

	public static void setRateColor(TextView tv, String rateStr) {
		setRateColor(tv, rateStr, Color.WHITE);
	}

	/**
	 * Uses the same thresholds as getRateColor, except that below 10 it applies defaultColor. Text
	 * that isn't a number leaves the color unchanged, unless it starts with "X", which turns it
	 * gray.
	 */
	public static void setRateColor(TextView tv, String rateStr, int defaultColor) {
		if(rateStr.equals("爆"))
			tv.setTextColor(Color.RED);
		else {
			int rate = -1;
			try{
				rate = Integer.parseInt(rateStr);
				if(rate >= 50)
					tv.setTextColor(Color.parseColor("#FFFB00"));
				else if(rate >= 30)
					tv.setTextColor(Color.parseColor("#8EFA00"));
				else if(rate >= 10)
					tv.setTextColor(Color.parseColor("#00FDFF"));
				else
					tv.setTextColor(defaultColor);
			}
			catch(Exception e){
				if (rateStr.startsWith("X"))
					tv.setTextColor(Color.GRAY);
			}
		}
	}
}
