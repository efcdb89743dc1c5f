/*
 * Turns an article file name or URL into an eight-character code. parseItemUrl takes the board and
 * file name from the URL path. shortenId packs the file name into a number with parseArticleId,
 * and encodeDigits writes that number in base 64 over the alphabet below.
 */
package com.velvelor.breezeptt.ansi;

import com.google.common.base.Splitter;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.velvelor.breezeptt.model.AIDItem;

import java.util.List;
import java.util.Map;

public class ArticleIdCodec {
	/**
	 * Holds sixty-four symbols, and a character's position is its digit value, so '0' is 0 and '_'
	 * is 63.
	 */
	private static String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";
	
	private static BiMap<Character, Long> digitMap = buildDigitMap();
	
	private static BiMap<Character, Long> buildDigitMap(){
		BiMap<Character, Long> map = HashBiMap.create();
		
		int length = alphabet.length();
		for (long i = 0, count = length; i < count; i++) {
			map.forcePut(alphabet.charAt((int) i) , i);
		}
		
		return map;
	}

	// Packs "<M|G>.<10-digit timestamp>.A.<hex checksum>" into a single number
	private static long parseArticleId(String fileName){
		// Any malformed input returns 0, which encodeDigits turns into "00000000". That includes a
		// null name, a part count other than four, a third part other than "A" and an unknown tag.
		if (fileName == null) return 0;
		
		List<String> parts =  Splitter.on(".").trimResults().omitEmptyStrings().splitToList(fileName);
		if (parts.size() != 4) return 0;
		
		String tag = parts.get(0);
		String timestamp = parts.get(1);
		String chksum = parts.get(3);
		String should_be_A = parts.get(2);
		
		if (!should_be_A.equals("A")) return 0;
		if (!isNumeric(timestamp) || timestamp.length() != 10 ) return 0;
		long aid = 0;
		
		switch(tag) {
		case "M": 
			aid |= 0L;
			break;
		case "G": 
			aid |= 1L;
			break;
		default: 
			return 0;
				
	    }
		
	    aid = aid & 0xfL;
	  
		// From high to low, the tag sits in bits 44-47, the timestamp in bits 12-43 and the
		// checksum in bits 0-11. For "G.1234567890.A.abc" this gives (1 << 44) | (1234567890 <<
		// 12) | 0xabc.
		aid <<= 32;
		aid |= (Long.parseLong(timestamp) & 0xFFFFFFFFL);
	    aid <<= 12;
	    // A checksum that is not hex makes parseLong throw, and parseItemUrl catches that and
	    // returns null.
	    aid |= (Long.parseLong(chksum,16) & 0xfffL);

		return aid;
	}
	
	public static boolean isNumeric(String str)
	  {
	    try
	    {  
	      double d = Double.parseDouble(str);  
	    }  
	    catch(NumberFormatException nfe)  
	    {  
	      return false;  
	    }  
	    return true;  
	  }
	
	public static AIDItem parseItemUrl(String url) {
		List<String> parts =  Splitter.on("/").trimResults().omitEmptyStrings().splitToList(url);
		if (parts.size() < 5) return null;
		
		String boardName = parts.get(3);
		parts = parts.subList(4, 5);
		String fileName = parts.get(0).replaceAll("\\.(html|htm)", "");
		try {
		
			fileName = shortenId(fileName);
            return new AIDItem(boardName, fileName);
		} catch (Exception e) {
			return null;
		}
		
	}
	
	private static String encodeDigits(long aid) {
		int mapLength = digitMap.size();
        Map<Long, Character> revDigitMap = digitMap.inverse();
		
		StringBuffer buf = new StringBuffer();
		// Takes base-64 digits from the low end and prepends each one, giving exactly eight
		// characters (48 bits), zero-padded on the left. The packed value fits within those 48
		// bits.
		while (buf.length() < 8) {
			long index = aid % mapLength;
            if (!revDigitMap.containsKey(index))
                return null;
			char digit = revDigitMap.get(index);
			buf.insert(0, digit);
			aid /= mapLength;
		}
		return buf.toString();
	}
	
	public static String shortenId(String fileName) {
		long aid = parseArticleId(fileName);
		return encodeDigits(aid);
	}
}
