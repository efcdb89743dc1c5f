/*
 * Checks how ArticleIdCodec turns article file names and web URLs into eight-digit short ids: a
 * URL yields the board and id, a G name differs from an M name only in the first digit, and
 * malformed names give "00000000" from shortenId or null from parseItemUrl.
 */
package com.velvelor.breezeptt.ansi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velvelor.breezeptt.model.AIDItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleIdCodecTest {

    @Test
    public void articleUrlGivesBoardAndShortId() {
        AIDItem item = ArticleIdCodec.parseItemUrl("https://localhost/bbs/Test/M.1234567890.A.ABC.html");
        assertEquals("Test", item.getBoardName());
        // (1234567890 << 12) | 0xABC in eight base-64 digits
        assertEquals("19bWBIgy", item.getAID());
    }

    @Test
    public void tagGoesAboveTheTimestamp() {
        // Same timestamp and suffix as the URL test, so only the leading digit changes.
        assertEquals("59bWBIgy", ArticleIdCodec.shortenId("G.1234567890.A.ABC"));
    }

    @Test
    public void malformedNamesGiveZeroOrNull() {
        // A timestamp too short for its field.
        assertEquals("00000000", ArticleIdCodec.shortenId("M.123.A.ABC"));
        // An unknown type letter.
        assertEquals("00000000", ArticleIdCodec.shortenId("X.1234567890.A.ABC"));
        // A non-hex suffix.
        assertNull(ArticleIdCodec.parseItemUrl("https://localhost/bbs/Test/M.1234567890.A.XYZ.html"));
        // A URL with no article file.
        assertNull(ArticleIdCodec.parseItemUrl("https://localhost/Test"));
    }
}
