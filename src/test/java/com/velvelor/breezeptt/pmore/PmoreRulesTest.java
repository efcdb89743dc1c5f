/*
 * Checks how PmoreEntry reads "^L" control lines into durations, modes, menus, labels and frame
 * ranges, then plays frame lists through a PmoreAnimationView hosted by ANSIViewerActivity under
 * Robolectric. play builds a PmorePlayer, hands it over through the activity's static fields,
 * starts the activity and returns the view, so each playback test calls play before idle, button
 * or player. idle moves the main looper's clock on by a set number of milliseconds, which is how
 * timed frames are stepped one at a time. close destroys the activity and clears the static player
 * so the next test starts without it.
 */
package com.velvelor.breezeptt.pmore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.viewer.ANSIViewerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

/** The pmore control-line rules (PmoreEntry) and how the player view follows them. */
@RunWith(RobolectricTestRunner.class)
public class PmoreRulesTest {
    /**
     * Set only by play; it stays null in the parse-only test, so close skips the lifecycle
     * teardown there.
     */
    private ActivityController<ANSIViewerActivity> viewer;

    /** The player a view plays (for the reader tests). */
    public static PmorePlayer player(PmoreAnimationView view) {
        // Reads the view's pmoreData field directly; it is public and static so reader tests
        // elsewhere can reach the player a view holds.
        return view.pmoreData;
    }

    private static PmoreEntry entry(String tag) {
        // The text is the tag plus a newline, so every entry built here has non-blank text; only
        // the blank-text case below builds its own.
        return new PmoreEntry(tag, new SpannableStringBuilder(tag + "\n"));
    }

    @Test
    public void controlLinesSetTimingModesMenusAndJumps() {
        assertEquals(2500, entry("^L2.5").getDuration());
        assertTrue(entry("^L2.5").isTimed());
        // 0.01 s would be 10 ms, but the duration is raised to the 100 ms floor.
        assertEquals("floor of 0.1 s", 100, entry("^L0.01").getDuration());
        // -1 marks a frame with no time of its own.
        assertEquals("bare: the previous frame's", -1, entry("^L").getDuration());
        assertTrue(entry("^LP").isPaged());
        assertFalse(entry("^LP").isTimed());
        assertTrue("mode after the seconds", entry("^L3P").isPaged());
        assertTrue(entry("^LE").isEndMark());
        PmoreEntry side = entry("^L:run:3S");
        assertTrue(side.isSideScroll());
        assertEquals("run", side.getTag());
        assertEquals(3000, side.getDuration());

        // After the leading "#2#" (2 s, so 2000 ms), the rest splits on '#' into three options:
        // key "@u" with target f1, key "選我" with target ":end:" and shown text "結束", and an empty
        // key with target "f+1".
        PmoreEntry menu = entry("^L:m:#2#@u,f1,#選我,:end:,結束#,f+1#");
        assertEquals("m", menu.getTag());
        assertEquals("the first delay times the menu", 2000, menu.getDuration());
        assertEquals(3, menu.getSegments().size());
        assertEquals("@u", menu.getSegments().get(0).text);
        assertEquals(":end:", menu.getSegments().get(1).effect);
        assertEquals("結束", menu.getSegments().get(1).value);
        assertEquals("an unnamed key follows the one before", "f+1", menu.getSegments().get(2).effect);

        PmoreEntry pick = entry("^LG:x:,:y:");
        assertTrue(pick.hasFrameNames());
        // pickFrame chooses one of the listed labels at random, so either one is accepted.
        assertTrue(Arrays.asList(":x:", ":y:").contains(pick.pickFrame()));
        PmoreEntry range = entry("^LIf2, :b:");
        assertTrue(range.isIncremental());
        assertEquals("f2", range.getFromFrame());
        assertEquals(":b:", range.getToFrame());
        assertTrue(entry("PageByPage").isPageByPage());
        // Whitespace-only text gives a null bitmap rather than an empty image.
        assertNull("blank text has no image", new PmoreEntry("^L1", new SpannableStringBuilder("  \n")).getBitmap());
    }

    /** Plays the frames full screen (the app's viewer hosts the view) from frame 0. */
    private PmoreAnimationView play(boolean paused, String... tags) {
        try { // the progress bar's animator would move Robolectric's clock on by its frames
            // setDurationScale is static, so it is invoked with a null target; a reflection
            // failure fails the test instead of letting it run with a clock that moves on its own.
            android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PmorePlayer player = new PmorePlayer(new SpannableStringBuilder("背景\n"));
        for (String tag : tags) player.addEntry(entry(tag));
        player.setReady(true);
        player.setPaused(paused);
        // The activity reads these static fields when it is set up, so they must be set before
        // buildActivity.
        ANSIViewerActivity.pmoreData = player;
        ANSIViewerActivity.frameIndex = 0;
        ANSIViewerActivity.autoPlay = true;
        // Page-by-page interval in ms; the duration label later shows it as 0.80 s.
        ANSIViewerActivity.pageDuration = 800;
        viewer = Robolectric.buildActivity(ANSIViewerActivity.class).setup();
        // Runs the tasks that setup has already posted, so the first frame is on screen before the
        // caller checks it.
        idle(0);
        // The player view is the first child of the activity's content frame.
        return (PmoreAnimationView) ((ViewGroup) viewer.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @After public void close() {
        if (viewer != null) viewer.pause().stop().destroy();
        // The static field outlives the activity, so it is cleared to keep this player out of
        // later tests.
        ANSIViewerActivity.pmoreData = null;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Button button(PmoreAnimationView view, int i) {
        Button b = (Button) ((ViewGroup) view.findViewById(R.id.button_bar)).getChildAt(i);
        // Fails at once if the requested bar slot is hidden, before any click is attempted.
        assertEquals(View.VISIBLE, b.getVisibility());
        return b;
    }

    @Test
    public void optionMenusDpadAndRandomGoto() {
        PmoreAnimationView view = play(false,
                "^L:top:0.5", "^L#@u,f1,#@d,f3,#再來,:top:,重播#", "^LG:x:,:y:", "^L:x:P", "^L:y:E");
        // Frame 0 lasts 0.5 s, so after 500 ms the menu frame (index 1) is showing.
        idle(500);
        assertEquals(1, view.getFrameIndex());
        // The "@u" and "@d" keys go to the d-pad, so the first bar button holds the third option,
        // whose target is :top:.
        assertEquals("重播", button(view, 0).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.dpadButtons).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnUp).getVisibility());
        // Only the up and down keys appear in the menu, so the left button stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.btnLeft).getVisibility());
        idle(5000);
        assertEquals("a menu waits", 1, view.getFrameIndex());
        button(view, 0).performClick();
        idle(0);
        assertEquals("to the :top: label", 0, view.getFrameIndex());
        idle(500);
        // Down targets f3; frame numbers count from 1, so this is index 2, the "G" frame, which
        // jumps to :x: (index 3) or :y: (index 4).
        view.findViewById(R.id.btnDown).performClick();
        idle(0);
        assertTrue("random goto: " + view.getFrameIndex(), view.getFrameIndex() == 3 || view.getFrameIndex() == 4);
        assertEquals(View.GONE, view.findViewById(R.id.dpadButtons).getVisibility());
    }

    @Test
    public void bareFramesKeepTheLastTimeAndRangesReplay() {
        PmoreAnimationView view = play(false, "^L2", "^L", "^LIf1,f2", "^LP", "^LE");
        // Frame 0 lasts 2 s: still showing at 1.9 s and replaced at 2.0 s.
        idle(1900);
        assertEquals(0, view.getFrameIndex());
        idle(100);
        assertEquals(1, view.getFrameIndex());
        idle(1900);
        assertEquals("the bare frame waits 2 s too", 1, view.getFrameIndex());
        idle(100);
        // At 4.0 s the range frame (index 2) sends play back to f1, which is index 0.
        assertEquals("the range starts at f1", 0, view.getFrameIndex());
        idle(2000);
        // Two seconds later play is past the range, at the paged frame (index 3), and its bar
        // shows the continue button.
        assertEquals("at f2 the range ends and play goes on after it", 3, view.getFrameIndex());
        assertEquals("按一下繼續播放", button(view, 0).getText().toString());
    }

    @Test
    public void pageByPageAutoPlayControls() {
        PmoreAnimationView view = play(false, "PageByPage", "PageByPage", "PageByPage", "^LE");
        // While the player is not paused, the auto-play switch stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.switchAutoPlay).getVisibility());
        // page-by-page chosen (ConfirmPageViewHolder's yes) after the row was bound, then rebound
        player(view).setPaused(true);
        // Rebinding the same player makes the view reread its paused state and show the
        // page-by-page controls.
        view.setPmoreData(player(view));
        assertEquals(View.VISIBLE, view.findViewById(R.id.switchAutoPlay).getVisibility());
        assertEquals("間隔:0.80 s", ((android.widget.TextView) view.findViewById(R.id.txtDuration)).getText().toString());
        idle(800);
        assertEquals(1, view.getFrameIndex());
        // Each press of slow adds 0.2 s: 0.80 s becomes 1.00 s.
        view.findViewById(R.id.btnSlow).performClick();
        assertEquals("間隔:1.00 s", ((android.widget.TextView) view.findViewById(R.id.txtDuration)).getText().toString());
        // auto-play off: a tap on the picture turns the page
        ((androidx.appcompat.widget.SwitchCompat) view.findViewById(R.id.switchAutoPlay)).setChecked(false);
        idle(0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.txtTapToNext).getVisibility());
        idle(5000);
        // With auto-play off, the page already queued still turns to index 2; after that the view
        // waits for a tap, even through 5 s.
        assertEquals("the page already queued turns, then it waits", 2, view.getFrameIndex());
        view.findViewById(R.id.pmore_image).performClick();
        idle(0);
        assertEquals(3, view.getFrameIndex());
        // Moves back to frame 0 so the next page turn can be timed from zero at the new 1.00 s
        // pace.
        view.setFrameIndex(0);
        ((androidx.appcompat.widget.SwitchCompat) view.findViewById(R.id.switchAutoPlay)).setChecked(true);
        idle(999);
        assertEquals(0, view.getFrameIndex());
        idle(1);
        assertEquals("auto-play again at the new pace", 1, view.getFrameIndex());
    }

}
