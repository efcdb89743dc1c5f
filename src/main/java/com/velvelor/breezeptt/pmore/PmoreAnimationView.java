/*
 * Plays a sequence of PmoreEntry frames from a PmorePlayer in an inflated layout with an image, a
 * progress bar, play/pause and fullscreen buttons, option buttons and a direction pad. Playback
 * runs through FrameTask runnables posted to the view: each one sets index and both timestamps,
 * then calls play(). play() shows the entry, then either posts the next task (at once or after the
 * remaining wait), branches through handleJump or prepareJump, or stops at a continue or replay
 * button. pendingFrame holds the scheduled task so pause() and clicks can cancel it, and
 * postCurrentFrame() won't post a second one. Fullscreen passes index, autoPlay and pageDuration
 * through ANSIViewerActivity's static fields and reads them back when the window is visible again.
 */
package com.velvelor.breezeptt.pmore;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.ButterKnife;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.viewer.ANSIViewerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * <Pre>
 * AnimationView 播放一連串的　PMoreEntry
 * </Pre>
 */

public class PmoreAnimationView extends LinearLayout {


	/**
	 * Registered with the player in setPmoreData. On each new entry it refreshes the progress bar.
	 * In WAIT_DATA it sums the new entries' durations and, once the sum reaches 4000 ms, posts the
	 * current frame, unless page-by-page mode is on with autoPlay off. For example, entries of
	 * 1500, 1500 and 1000 ms trigger on the third. Later entries post again, but postCurrentFrame
	 * ignores them while a task is pending, and play() resets the sum.
	 */
	PmorePlayer.PmoreListener dataListener = new PmorePlayer.PmoreListener() {
		@Override
		public void onEntryAdded(final PmoreEntry pmoreEntry) {
			updateProgress();
			if (state == PlayState.WAIT_DATA) {

				waitedMillis += pmoreEntry.getDuration();
				if (waitedMillis >= 4000) {

					Terminal.getInstance().mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (pmoreData.isPaused() && !autoPlay) return;
							postCurrentFrame();
						}
					});
				}

			}

		}
	};
	/**
	 * Wait in ms between page-by-page frames. The slow button adds 200 and the fast button
	 * subtracts 200, with a floor of 200.
	 */
	private int pageDuration = 800;
	public int getFrameIndex() {
		return index;
	}

	long waitedMillis = 0;
	/**
	 * These three are set by prepareJump: when play() reaches an entry that matches pendingTarget,
	 * it jumps to pendingIndex instead of showing that entry.
	 */
	boolean pendingJump = false;
	String pendingTarget = null;
	int pendingIndex;
	boolean fullScreen;

	LinearLayout buttonBar;

	ProgressBar loadProgress;

	public void updateProgress() {
		// Both early returns keep the divisions below from running with no entries or zero steps.
		if (pmoreData.getEntryCount() == 0 ) return;
		if (pmoreData.steps == 0) return;
		// Share of steps played: with 20 steps and index 4 this is (4+1)*100/20 = 25.
		loadProgress.setProgress((index + 1) * 100/pmoreData.steps);

		// currentIndex is used directly as the secondary value unless it equals 100; in that case
		// the loaded share of steps, entries*100/steps, is shown.
		if ( pmoreData.currentIndex  != 100) {
			loadProgress.setSecondaryProgress(pmoreData.currentIndex);
		} else {
			loadProgress.setSecondaryProgress(pmoreData.getEntryCount() * 100/pmoreData.steps);
		}
	}

	public void setPageByPageDuration(int ms) {
		pageDuration = ms;
		updateDurationText();
	}

	enum  PlayState {
		STOP,
		PLAY,
		WAIT_DATA,
		PAUSE
	} ;

	ImageView pmoreImage;
	ImageView darkTint;
	ImageView playPauseButton;
	ImageView fullScreenButton;
	PlayState state = PlayState.WAIT_DATA;

	ImageButton leftButton;
	ImageButton rightButton;
	ImageButton upButton;
	ImageButton downButton;
	RelativeLayout dpadLayout;

	SwitchCompat autoPlaySwitch;
	TextView durationText;
	Button fastButton;
	Button slowButton;
	TextView tapToNextText;
	/**
	 * Starts at -1 before any frame; play() turns it into 0 and stamps frameStartTime.
	 */
	int index = -1;
	/**
	 * Side-scroll entries measure their wait from startTime, other timed entries from
	 * frameStartTime; FrameTask resets both.
	 */
	long startTime = 0;
	long frameStartTime = 0;
	/**
	 * Toggled by tapping the image; while true the overlay stays shown, and clearAdvanceRunnable
	 * clears it 3000 ms later.
	 */
	boolean autoAdvance = false;
	/**
	 * Set when this view launches the fullscreen viewer, so the next visibility change restores
	 * state from the static fields.
	 */
	boolean resumeOnVisible = false;
	/**
	 * Only has an effect in page-by-page mode (pmoreData.isPaused()); setAutoPlay ignores changes
	 * otherwise.
	 */
	boolean autoPlay = true;



	PmorePlayer pmoreData;
	FrameTask pendingFrame;

	List<Button> optionButtons;
	List<PmoreEntry.PmoreSegment> currentCommands;

	public PmoreAnimationView(Context context, boolean fullScreen) {
		super(context);
		// Must be assigned before initViews, which picks the fullscreen icon from it; the other
		// constructors leave it false.
		this.fullScreen = fullScreen;
		initViews(context);
	}


	public PmoreAnimationView(Context context) {
		super(context);
		initViews(context);
	}


	public PmoreAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public PmoreAnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public void setFrameIndex(int i) {
		this.index = i;
	}

	/**
	 * A ":tag:" target matches an entry whose tag, wrapped in colons, is equal to it. An "fN"
	 * target is 1-based, so "f3" matches index 2. An unparsable number gives 0 - 1 = -1, which no
	 * played index equals, and any other prefix never matches.
	 */
	private boolean matchesTarget(PmoreEntry entry, String target) {
		if (target.startsWith(":")) {
			return target.equals(":" + entry.getTag() + ":");
		}
		if (target.startsWith("f")) {
			String idxStr = target.substring(1);
			int idx = parseIntOr(idxStr, 0) - 1;
			return idx == index;
		}
		return false;
	}


	/**
	 * Set when a detach paused a playing view, so attaching it again (a list row rebound) plays on.
	 */
	boolean pausedByDetach = false;

	/**
	 * Resumes only when the detach paused it; posting the current frame replays that index with
	 * fresh timestamps.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (pausedByDetach && state == PlayState.PAUSE) {
			pausedByDetach = false;
			postCurrentFrame();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// WAIT_DATA counts as playing here, so a view that was waiting for data also resumes on
		// reattach.
		pausedByDetach = state == PlayState.PLAY || state == PlayState.WAIT_DATA;
		pause();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// The statics are written by the fullscreen button. setAutoPlay is called with
		// updateSwitch true so the switch shows the restored value, and only when that value
		// differs.
		if (visibility == VISIBLE && resumeOnVisible) {
			// restore state from static
			setFrameIndex(ANSIViewerActivity.frameIndex);
			pageDuration = ANSIViewerActivity.pageDuration;
			updateDurationText();
			if (autoPlay != ANSIViewerActivity.autoPlay) {
				setAutoPlay(ANSIViewerActivity.autoPlay, true);
			}
			postCurrentFrame();
			resumeOnVisible = false;
			return;
		}
	}

	public void setPmoreData(PmorePlayer pmoreData) {

		// Only the first player is accepted; later calls change nothing, except that the same
		// player, switched to page-by-page (paused) after the row was bound, gets its controls.
		if (this.pmoreData != null) {
			if (pmoreData == this.pmoreData && pmoreData.isPaused() && autoPlaySwitch.getVisibility() != VISIBLE) {
				setupAutoPlayControls();
			}
			return;
		}

		// The field is set before attaching and registering the listener, so dataListener and
		// updateProgress can read it as soon as entries arrive.
		this.pmoreData = pmoreData;
		// Shows the player's current bitmap before any frame has played.
		pmoreImage.setImageBitmap(pmoreData.getBitmap());
		pmoreData.attachView(this);
		pmoreData.setListener(dataListener);
		if (pmoreData.isPaused()) {
			setupAutoPlayControls();
		}
	}

	/**
	 * run() restarts both timers, so the next frame's wait counts from when this task ran.
	 * Clearing pendingFrame first lets play() post the following task without postCurrentFrame
	 * treating one as still queued.
	 */
	class FrameTask implements Runnable {

		int targetIndex = 0;

		public FrameTask(int targetIndex) {
			this.targetIndex = targetIndex;
		}

		@Override
		public void run() {
			index = targetIndex;
			frameStartTime = SystemClock.elapsedRealtime();
			startTime = SystemClock.elapsedRealtime();
			pendingFrame = null;
			play();
		}
	}

	/**
	 * Hides the buttons past count, then creates only the missing ones; buttons are reused and
	 * never removed. For example, with 3 buttons, count 1 hides two of them, and count 5 adds two.
	 * Callers make the first count buttons visible themselves.
	 */
	private void ensureButtons(int count) {
		for (int i = count; i < optionButtons.size(); i++) {
			optionButtons.get(i).setVisibility(GONE);
		}

		if (count <= optionButtons.size()) return;
		int delta = count - optionButtons.size();

		for (int i = 0; i < delta; i++) {
			Button button = new Button(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
			);
			// Weight 1 on every button shares the bar's spare width equally among them.
			layoutParams.weight = 1f;
			layoutParams.gravity = Gravity.BOTTOM;
			button.setLayoutParams(layoutParams);
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setTextColor(Color.WHITE);
			buttonBar.addView(button);
			optionButtons.add(button);
		}

	}

	public void play() {
		// updateControls runs only on the transition into PLAY, so repeated frame ticks don't
		// reset the overlay.
		if (state != PlayState.PLAY) {
			state = PlayState.PLAY;
			updateControls();
		}
		// Restarts the data-wait sum, so dataListener counts only entries that arrive after this
		// frame.
		waitedMillis = 0;
		if (index == -1) {
			index = 0;
			frameStartTime = SystemClock.elapsedRealtime();
		}

		// Past the loaded entries playback waits; dataListener reposts this same index once enough
		// new duration has arrived.
		if (index >= pmoreData.getEntryCount()) {
			Logger.logVerbose("PMORE", " PLAY: index out of range");
			state = PlayState.WAIT_DATA;
			return;
		}
		updateProgress();

		PmoreEntry entry = pmoreData.getEntry(index);
		Logger.logVerbose("PMORE", " PLAY " + index + " " + entry.getSource() + " total = " + pmoreData.getEntryCount() + " cmd=" + this);
		currentCommands = entry.getSegments();
		// Buttons are rebuilt before the jump check, so they reflect the entry that was reached
		// even when play() jumps away from it.
		showCommandButtons(currentCommands);

		// Checked before the image is set, so a matching entry is never shown; playback jumps
		// straight to pendingIndex.
		if (pendingJump && matchesTarget(entry, pendingTarget)) {
			pendingFrame = new FrameTask(pendingIndex);
			pendingJump = false;
			post(pendingFrame);
			return;
		}

		if (entry.getImageData() != null) pmoreImage.setImageBitmap(entry.getBitmap());

		// None of these four branches schedules the next frame by timer: frame names and
		// incremental entries jump, paged entries wait for the continue button, and the end mark
		// waits for replay.
		if (entry.hasFrameNames()) {
			String command = entry.pickFrame();
			handleJump(command);
			return;
		} else if (entry.isIncremental()) {
			prepareJump(entry);
			return;
		} else if (entry.isPaged()) {
			showContinueButton();
			return;
		} else if (entry.isEndMark()) {
			showReplayButton();
			return;
		}

		if (entry.isTimed()) {
			int waitTime = entry.getDuration();
			// Page-by-page entries use pageDuration instead of their own duration; with autoPlay
			// off nothing is scheduled, and a tap advances instead.
			if (entry.isPageByPage()) {
				waitTime = pageDuration;
				if (!autoPlay) return;
			}

			// -1 takes the nearest earlier frame's duration, or else a 1000 ms wait.
			if (waitTime == -1) {
				// For example, at index 5, where entry 4 has duration 0 and entry 3 has 700, the
				// wait becomes 700 ms.
				for (int i = index - 1 ; i >= 0; i--) {
					if (pmoreData.getEntry(i).getDuration() > 0) {
						int prevDuration = pmoreData.getEntry(i).getDuration();
						waitTime = prevDuration;
						break;
					}
				}
				if (waitTime == -1) waitTime = 1000;
			}

			// A wait of 0 or less schedules nothing, so playback stops on this frame.
			if ( waitTime > 0) {
				long timeSpan  = (entry.isSideScroll()) ? SystemClock.elapsedRealtime() - startTime : SystemClock.elapsedRealtime() - frameStartTime;
				// If the time already spent covers the wait, the next frame is posted at once;
				// otherwise only the remainder is waited. For example, a 1000 ms wait with 300 ms
				// elapsed is delayed 700 ms.
				if (waitTime <= timeSpan) {
					Logger.logVerbose("PMORE", "run next : " + (index + 1));
					pendingFrame = new FrameTask(index + 1);
					post(pendingFrame);
				} else {
					long duration = waitTime - timeSpan;
					Logger.logVerbose("PMORE"," wait " + duration + " ms");
					// Animates the bar toward the next frame's share of getEntryCount() over the
					// remaining wait. For example, index 3 of 10 entries animates to (3+2)*100/10
					// = 50.
					ObjectAnimator  objectAnimator = ObjectAnimator.ofInt(loadProgress, "progress", (index + 1+ 1) * 100/pmoreData.getEntryCount());
					objectAnimator.setDuration(duration);
					objectAnimator.start();
					pendingFrame = new FrameTask(index + 1);
					postDelayed(pendingFrame, duration);
				}
			}
		}
	}

	public void pause() {
		// Only cancels the queued task and sets the state; the controls' visibility is left to the
		// callers.
		state = PlayState.PAUSE;
		if (pendingFrame != null) {
			removeCallbacks(pendingFrame);
			pendingFrame = null;
		}
	}

	/**
	 * Replays the current index with fresh timers, and does nothing while another task is queued.
	 */
	public void postCurrentFrame() {
		// already posted
		if (pendingFrame != null) return;
		pendingFrame = new FrameTask(index);
		post(pendingFrame);
	}

	public void initViews(Context c) {

		Logger.logVerbose("PMORE", "create PMoreAnimationView:" + this );
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);

		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with this view as the parent, so the findViewById calls below search the
		// inflated children.
		inflater.inflate(R.layout.pmore_animation_view, this, true);
		pmoreImage = findViewById(R.id.pmore_image);

		darkTint  = findViewById(R.id.darktint);
		RelativeLayout controlPanel= findViewById(R.id.controlPanel);

		playPauseButton = findViewById(R.id.imgPausePlay);
		fullScreenButton = findViewById(R.id.imgFullScreen);
		leftButton = findViewById(R.id.btnLeft);
		rightButton = findViewById(R.id.btnRight);
		upButton = findViewById(R.id.btnUp);
		downButton = findViewById(R.id.btnDown);
		dpadLayout = findViewById(R.id.dpadButtons);
		autoPlaySwitch = findViewById(R.id.switchAutoPlay);
		durationText = findViewById(R.id.txtDuration);

		fastButton = findViewById(R.id.btnFast);
		slowButton = findViewById(R.id.btnSlow);

		tapToNextText = findViewById(R.id.txtTapToNext);
		dpadLayout.setVisibility(View.GONE);

		fullScreenButton.setImageResource(
				fullScreen ? R.drawable.ic_action_exitfullscreen : R.drawable.ic_action_fullscreen);
		fullScreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if we're currently fullscreen, pop back to previous view
				if (fullScreen) {
					// Leaving fullscreen writes the current state back so the inline view can pick
					// it up in onWindowVisibilityChanged.
					ANSIViewerActivity.frameIndex = getFrameIndex();
					ANSIViewerActivity.autoPlay = autoPlay;
					ANSIViewerActivity.pageDuration = pageDuration;
					((Activity) getContext()).finish();
				} else {
					// else launch the fullscreen viewer: make sure we pass the view index
					ANSIViewerActivity.pmoreData = pmoreData;
					ANSIViewerActivity.frameIndex = getFrameIndex();
					ANSIViewerActivity.autoPlay = autoPlay;
					ANSIViewerActivity.pageDuration = pageDuration;
					// mark this one as resumable
					resumeOnVisible = true;
					pause();
					getContext().startActivity(new Intent(getContext(), ANSIViewerActivity.class));
				}
			}
		});

		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon switches only from this click; any state other than PLAY resumes by
				// reposting the current frame.
				if (state == PlayState.PLAY)  {
					playPauseButton.setImageResource(R.drawable.ic_action_play);
					pause();
				} else {
					playPauseButton.setImageResource(R.drawable.ic_action_pause);
					postCurrentFrame();
				}
			}
		});


		optionButtons = new ArrayList<>();
		// Fills buttonBar and loadProgress through PmoreAnimationView_ViewBinding; they stay null
		// until this call, and updateProgress and ensureButtons depend on them.
		ButterKnife.bind(this);
		pmoreImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In page-by-page mode with autoPlay off, a tap advances one frame as well as
				// toggling the overlay.
				if (pmoreData.isPaused() && !autoPlay) {
					pendingFrame = new FrameTask(index + 1);
					pmoreImage.post(pendingFrame);
				}
				// Toggle overlay state
				autoAdvance = !autoAdvance;
				updateControls();

			}
		});

	}

	private void showContinueButton() {
		ensureButtons(1);
		optionButtons.get(0).setVisibility(VISIBLE);
		optionButtons.get(0).setText("按一下繼續播放");
		// to next frame
		final int next = index + 1;
		optionButtons.get(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCallbacks(pendingFrame);
				index = next;
				frameStartTime = SystemClock.elapsedRealtime();
				startTime = SystemClock.elapsedRealtime();
				postCurrentFrame();
			}
		});
	}

	Runnable clearAdvanceRunnable  = new Runnable() {
		@Override
		public void run() {
			autoAdvance = false;
			updateControls();
		}
	};

	private void setupAutoPlayControls() {
		// autoPlay is set and the switch checked before the listener is installed, so setChecked
		// here does not call setAutoPlay.
		autoPlaySwitch.setVisibility(VISIBLE);
		durationText.setVisibility(VISIBLE);
		slowButton.setVisibility(VISIBLE);
		fastButton.setVisibility(VISIBLE);
		updateDurationText();
		autoPlay = true;
		autoPlaySwitch.setChecked(true);

		autoPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setAutoPlay(isChecked, false);
			}
		});

		tapToNextText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				postCurrentFrame();
			}
		});

		slowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pageDuration += 200;
				updateDurationText();
			}
		});

		fastButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lowering the interval stops at 200 ms; the slow button has no ceiling.
				pageDuration -= 200;
				if (pageDuration < 200) pageDuration = 200;
				updateDurationText();
			}
		});
	}

	private void updateControls() {
		// Page-by-page mode with autoPlay off keeps the bar and fullscreen button visible and the
		// play button hidden, whatever the state.
		if (pmoreData.isPaused() && !autoPlay) {
			darkTint.setVisibility(View.INVISIBLE);
			playPauseButton.setVisibility(View.INVISIBLE);
			fullScreenButton.setVisibility(View.VISIBLE);
			loadProgress.setVisibility(View.VISIBLE);
			return;
		}

		// While playing with no overlay requested, every control is hidden.
		if (!autoAdvance && state == PlayState.PLAY) {
			playPauseButton.setVisibility(INVISIBLE);
			fullScreenButton.setVisibility(INVISIBLE);
			loadProgress.setVisibility(INVISIBLE);
			darkTint.setVisibility(View.INVISIBLE);
			return;
		} else {
			// Otherwise the overlay is shown, and any earlier hide timer is dropped first, so the
			// 3000 ms countdown restarts from this call.
			removeCallbacks(clearAdvanceRunnable);
			playPauseButton.setVisibility(View.VISIBLE);
			fullScreenButton.setVisibility(View.VISIBLE);
			loadProgress.setVisibility(View.VISIBLE);
			darkTint.setVisibility(View.VISIBLE);
			if (state == PlayState.PLAY){
				playPauseButton.setImageResource(R.drawable.ic_action_pause);
			} else {
				playPauseButton.setImageResource(R.drawable.ic_action_play);
			}
			if (autoAdvance) {
				postDelayed(clearAdvanceRunnable, 3000);
			}
		}
	}

	private void updateDurationText() {
		// For example, 800 ms displays as "0.80 s".
		float secs = pageDuration / 1000.0f;
		durationText.setText("間隔:" + String.format("%.2f s", secs));
	}

	public void setAutoPlay(boolean autoPlay, boolean updateSwitch) {
		// Has no effect outside page-by-page mode. The switch listener passes updateSwitch false,
		// so the switch isn't set again from its own change.
		if (!pmoreData.isPaused()) return;
		this.autoPlay = autoPlay;
		if (updateSwitch) {
			autoPlaySwitch.setChecked(autoPlay);
		}
		if (autoPlay) {
			// Turning autoPlay on resumes at once from the current frame; turning it off shows the
			// tap-to-next text instead of the speed controls.
			postCurrentFrame();
			durationText.setVisibility(VISIBLE);
			slowButton.setVisibility(VISIBLE);
			fastButton.setVisibility(VISIBLE);
			tapToNextText.setVisibility(GONE);
		} else {
			durationText.setVisibility(GONE);
			slowButton.setVisibility(GONE);
			fastButton.setVisibility(GONE);
			tapToNextText.setVisibility(VISIBLE);
			darkTint.setVisibility(View.INVISIBLE);
			playPauseButton.setVisibility(View.INVISIBLE);
		}

	}

	private void showReplayButton() {
		ensureButtons(1);
			optionButtons.get(0).setVisibility(VISIBLE);
		optionButtons.get(0).setText("播放結束, 重複播放");
		optionButtons.get(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCallbacks(pendingFrame);
				pendingFrame = null;
				// Restarts from the first frame; pendingFrame is cleared first so postCurrentFrame
				// is not blocked.
				index = 0 ;
				frameStartTime = SystemClock.elapsedRealtime();
				startTime = SystemClock.elapsedRealtime();
				postCurrentFrame();
			}
		});
	}

	/**
	 * Any parse failure, including an empty string, returns dft instead of throwing.
	 */
	private int parseIntOr(String value, int dft) {
		try {
			return Integer.parseInt(value);
		} catch (Exception ignored) {
			return dft;
		}
	}

	/**
	 * Commands starting with "p" or "l" do nothing. "f+N" and "f-N" are relative to index, "fN" is
	 * 1-based, and anything else is a tag looked up after removing colons. For example, at index
	 * 4, "f+2" targets 6 and "f3" targets 2. A target out of range, or equal to index, posts
	 * nothing.
	 */
	private void handleJump(String command) {
		if (command.startsWith("p")) {
			return;
		}
		if (command.startsWith("f")) {
			int target;
			if (command.startsWith("f+")) {
				int delta = parseIntOr(command.substring(2), 0);
				target = index + delta;
			} else if (command.startsWith("f-")) {
				int delta = parseIntOr(command.substring(2), 0);
				target = index - delta;
			} else {
				int dest = parseIntOr(command.substring(1), index);
				target = dest - 1;
			}
			if (target >= 0 && target < pmoreData.getEntryCount() && target != index) {
				pendingFrame = new FrameTask(target);
				post(pendingFrame);
			}
			return;
		}
		if (command.startsWith("l")) {
			return;
		}
		// Removes every colon, so ":end:" is looked up as "end".
		String tag = command.replaceAll(":", "");
		int targetIndex = pmoreData.indexOfTag(tag);
		if (targetIndex >= 0 && targetIndex < pmoreData.getEntryCount()) {
			pendingFrame = new FrameTask(targetIndex);
			post(pendingFrame);
		}
	}

	/**
	 * Records where to resume (index + 1) and the target entry, then jumps to the from-frame. A
	 * relative target becomes an absolute 1-based "fN" from index + 1; at index 4, "f-2" becomes
	 * "f3", which matchesTarget reads as index 2. handleJump only posts, so the conversion
	 * finishes before the next play() compares.
	 */
	private void prepareJump(PmoreEntry entry) {
		pendingJump = true;
		pendingTarget = entry.getToFrame();
		pendingIndex = index + 1;
		String fromFrame = entry.getFromFrame();
		handleJump(fromFrame);
		if (pendingTarget.startsWith("f-")) {
			int delta = parseIntOr(pendingTarget.substring(2), 0);
			pendingTarget = "f" + (index + 1 - delta);
		} else if (pendingTarget.startsWith("f+")) {
			int delta = parseIntOr(pendingTarget.substring(2), 0);
			pendingTarget = "f" + (index + 1 + delta);
		}
	}

	/**
	 * Direction keys go on the d-pad, not on option buttons.
	 */
	private boolean isNavKey(String k) {
		return k.equalsIgnoreCase("@d")
				|| k.equalsIgnoreCase("@l")
				|| k.equalsIgnoreCase("@u")
				|| k.equalsIgnoreCase("@r");
	}

	/**
	 * Label used when a segment has no value of its own; unknown keys are shown as written.
	 */
	private String navKeyLabel(String k) {
		if (k.equalsIgnoreCase("@u")) return "上";
		if (k.equalsIgnoreCase("@d")) return "下";
		if (k.equalsIgnoreCase("@l")) return "左";
		if (k.equalsIgnoreCase("@r")) return "右";
		if (k.equalsIgnoreCase("@b")) return "Back";
		if (k.equalsIgnoreCase("@h")) return "Home";
		if (k.equalsIgnoreCase("@e")) return "End";
		if (k.equalsIgnoreCase("@p")) return "上一頁";
		if (k.equalsIgnoreCase("@n")) return "下一頁";
		if (k.equalsIgnoreCase("@i")) return "插入";
		if (k.equalsIgnoreCase("@d")) return "刪除";
		if (k.equalsIgnoreCase("@a")) return "任意鍵";
		return k;
	}
	private void showCommandButtons(List<PmoreEntry.PmoreSegment> commands) {

		// A null list hides every option button and the d-pad.
		if (commands == null) {
			ensureButtons(0);
			dpadLayout.setVisibility(GONE);
			return;
		}

		// filter non-navigation keys for button display
		int nonNavCount = commands.size();
		for (PmoreEntry.PmoreSegment cmd : commands) {
			if (isNavKey(cmd.text)) {
				nonNavCount -= 1;
			}
		}
		// Buttons are sized to the segments that are not direction keys, so
		// optionButtons.get(index) below stays in range.
		ensureButtons(nonNavCount);

		// Counts the option buttons filled and hides the frame index field within this method.
		int index = 0;
		for (int i = 0; i < commands.size(); i++) {
			PmoreEntry.PmoreSegment segment = commands.get(i);
			if (isNavKey(segment.text)) {
				continue;
			}
			Button btn = optionButtons.get(index);
			if (btn == null) break;
			btn.setVisibility(VISIBLE);
			btn.setText(TextUtils.isEmpty(segment.value)
					? navKeyLabel(segment.text)
					: segment.value);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancels the queued frame before jumping, so a timed advance cannot override
					// the choice.
					removeCallbacks(pendingFrame);
					pendingFrame = null;
					handleJump(segment.effect);
				}
			});
			index += 1;
		}


		// The d-pad is reset each frame and then shows only the directions this entry lists; a
		// repeated key keeps the last segment's effect.
		leftButton.setVisibility(GONE);
		rightButton.setVisibility(GONE);
		upButton.setVisibility(GONE);
		downButton.setVisibility(GONE);
		dpadLayout.setVisibility(GONE);

		for (PmoreEntry.PmoreSegment c : commands) {
			// Copied to a final local so each click listener keeps its own segment's effect.
			final String effect = c.effect;
			if (c.text.equalsIgnoreCase("@u")) {

				upButton.setVisibility(VISIBLE);
				dpadLayout.setVisibility(VISIBLE);
				upButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeCallbacks(pendingFrame);
						pendingFrame = null;
						handleJump(effect);
					}
				});
				continue;
			}

			if (c.text.equalsIgnoreCase("@d")) {
				downButton.setVisibility(VISIBLE);
				dpadLayout.setVisibility(VISIBLE);
				downButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeCallbacks(pendingFrame);
						pendingFrame = null;
						handleJump(effect);
					}
				});
				continue;
			}

			if (c.text.equalsIgnoreCase("@l")) {
				leftButton.setVisibility(VISIBLE);
				dpadLayout.setVisibility(VISIBLE);
				leftButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeCallbacks(pendingFrame);
						pendingFrame = null;
						handleJump(effect);
					}
				});
				continue;

			}

			if (c.text.equalsIgnoreCase("@r")) {
				rightButton.setVisibility(VISIBLE);
				dpadLayout.setVisibility(VISIBLE);
				rightButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeCallbacks(pendingFrame);
						pendingFrame = null;
						handleJump(effect);
					}
				});
				continue;

			}
		}
  	}



}
