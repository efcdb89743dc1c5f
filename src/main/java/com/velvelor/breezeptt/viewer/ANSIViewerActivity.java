package com.velvelor.breezeptt.viewer;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.velvelor.breezeptt.pmore.PmoreAnimationView;
import com.velvelor.breezeptt.pmore.PmorePlayer;

/**
 * Full-screen host of one pmore animation. The embedded PmoreAnimationView hands its player and
 * playback state over through the static fields before starting this screen, and reads them back
 * when it becomes visible again.
 */
public class ANSIViewerActivity extends AppCompatActivity {

    public static PmorePlayer pmoreData;
    public static int frameIndex;
    public static boolean autoPlay = true;
    public static int pageDuration = 800;

    PmoreAnimationView animationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing to show once the process was recreated without the hand-over.
        if (pmoreData == null) {
            finish();
            return;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        animationView = new PmoreAnimationView(this, true);
        setContentView(animationView);
        animationView.setPmoreData(pmoreData);
        animationView.setFrameIndex(frameIndex);
        animationView.setPageByPageDuration(pageDuration);
        if (pmoreData.isPaused()) {
            animationView.setAutoPlay(autoPlay, true);
        }
        animationView.postCurrentFrame();
    }

    /**
     * Back writes the frame back, as the exit-fullscreen button does; speed and auto-play keep the
     * values handed over.
     */
    @Override
    public void onBackPressed() {
        if (animationView != null) {
            frameIndex = animationView.getFrameIndex();
            animationView.pause();
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (animationView != null) {
            animationView.pause();
        }
    }
}
