/*
 * Checks two rules without starting any screen. CardAdapter.onCardMoved refuses moves onto the
 * pinned banner, drafts and bottom slots, reorders the very list it was given, and saves the order
 * of the cards between them in AppPreferences. AnsiTextUtils.toImageUrl turns a link into an image
 * URL or returns null.
 */
package com.velvelor.breezeptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.home.BannerCard;
import com.velvelor.breezeptt.home.BottomCard;
import com.velvelor.breezeptt.home.CardAdapter;
import com.velvelor.breezeptt.home.FavoritesCard;
import com.velvelor.breezeptt.home.RecentBoardCard;
import com.velvelor.breezeptt.home.TopBoardCard;
import com.velvelor.breezeptt.home.UnfinishedDraftCard;
import com.velvelor.breezeptt.home.card.HomeCard;
import com.velvelor.breezeptt.storage.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the home screen rests on: which card moves are allowed, and which links count as images. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    /**
     * Joins the card keys with spaces so a whole order can be compared as one string.
     */
    private static String keys(List<HomeCard> cards) {
        StringBuilder s = new StringBuilder();
        for (HomeCard card : cards) s.append(card.getKey()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void cardMovesKeepBannerDraftsAndBottomPinned() {
        // The cards are built with null arguments, and the adapter with a null first argument; the
        // moves act on this same list, as the key checks after each move show.
        List<HomeCard> cards = new ArrayList<>(Arrays.asList(new BannerCard(), new UnfinishedDraftCard(null),
                new TopBoardCard(null), new FavoritesCard(null), new RecentBoardCard(null), new BottomCard(null)));
        CardAdapter adapter = new CardAdapter(null, cards);
        assertFalse(adapter.onCardMoved(3, 0)); // onto the banner
        assertFalse(adapter.onCardMoved(3, 1)); // onto the drafts card
        assertFalse(adapter.onCardMoved(2, 5)); // onto the bottom card
        assertEquals("banner notification topBoard favorites recentBoard bottom", keys(cards));

        // Moving index 2 to 4 puts topBoard at 4 and shifts favorites and recentBoard up to 2 and
        // 3.
        assertTrue(adapter.onCardMoved(2, 4)); // the cards between shift up by one
        assertEquals("banner notification favorites recentBoard topBoard bottom", keys(cards));
        // The saved order holds the cards between the pinned ends: banner and bottom are left out,
        // but notification is kept.
        assertEquals("notification,favorites,recentBoard,topBoard", AppPreferences.getInstance().getHomeCardsOrder());

        // without a drafts card the slot under the banner is free
        cards.remove(1);
        // After removal the list is banner favorites recentBoard topBoard bottom, so index 1 is
        // movable and moving 3 to 1 puts topBoard right under the banner.
        assertTrue(adapter.onCardMoved(3, 1));
        assertEquals("banner topBoard favorites recentBoard bottom", keys(cards));
        assertEquals("topBoard,favorites,recentBoard", AppPreferences.getInstance().getHomeCardsOrder());
    }

    @Test
    public void imageLinksAreJpgPngJpegGifOrImgurPages() {
        assertEquals("http://127.0.0.1:8080/img/sunset.png", AnsiTextUtils.toImageUrl("http://127.0.0.1:8080/img/sunset.png"));
        // A trailing full stop is dropped, and the extension keeps its case.
        assertEquals("http://a.b/c.JPG", AnsiTextUtils.toImageUrl("http://a.b/c.JPG."));  // a sentence's full stop
        assertEquals("http://a.b/c.jpeg", AnsiTextUtils.toImageUrl("http://a.b/c.jpeg"));
        assertEquals("http://a.b/c.gif", AnsiTextUtils.toImageUrl("http://a.b/c.gif"));
        // imgur: an image page becomes its picture, over https
        assertEquals("https://i.imgur.com/AbC12.jpg", AnsiTextUtils.toImageUrl("http://i.imgur.com/AbC12"));
        assertEquals("https://imgur.com/x.png", AnsiTextUtils.toImageUrl("http://imgur.com/x.png"));
        assertNull(AnsiTextUtils.toImageUrl("http://a.b/page.html"));
        // A path under /a/ on imgur is not taken as an image.
        assertNull(AnsiTextUtils.toImageUrl("http://imgur.com/a/AbC12"));
        // A bare word that is not a link, and null, both give null.
        assertNull(AnsiTextUtils.toImageUrl("jpg"));
        assertNull(AnsiTextUtils.toImageUrl(null));
    }
}
