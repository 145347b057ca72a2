package com.selsaria.viewerplus.ui.extras.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;

/**
 * The Class VPAudioPlayerWidget. A widget that contains a play button, a stop button and a "loading" icon (shown during buffering)
 * During "stopped" state play button plays the preseted audio resource
 * During "playing" state play button pauses audio and stop button stops audio
 * During "paused" state play button plays the audio and stop button stops it
 * 
 * While audio is buffering, the progress bar is shown and the playButton is not selected
 */
public class VPAudioPlayerWidget extends LinearLayout implements View.OnClickListener,
		OnAudioPlayerStateChangedListener {

	/** Logger for this class. */
	private final static Logger log = LoggerFactory.getLogger(VPAudioPlayerWidget.class); // logger

	/** The audio player: A media player: will handle the playback of an audio track */
	private VPAudioPlayer audioPlayer;

	/** The current state of the player. */
	private VPAudioPlayer.AudioPlayerState currentState;

	/** The on audio state listener. A listener that will be notified about changes in state (pause, play,...) */
	private OnAudioStateListener mOnAudioStateListener;

	// Graphic elements
	/** The play pause button. */
	private ImageButton playPauseButton;
	/** The stop button. */
	private ImageButton stopButton;
	/** The progress bar that shows up during audio buffering */
	private ProgressBar progressBar;

	/**
	 * Constructor of the view. Initializes it
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public VPAudioPlayerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Init this view
		init(context);
	}

	/**
	 * Init the view with the given Context
	 *
	 * @param context the context
	 */
	private void init(Context context) {

		// Stuff for xml layout
		inflate(context, R.layout.widget_audio_player, this);
		playPauseButton = (ImageButton) findViewById(R.id.play_pause_button);
		stopButton = (ImageButton) findViewById(R.id.stop_button);
		progressBar = (ProgressBar) findViewById(R.id.player_progress_bar);

		// Add onClickListener to buttons (this class)
		playPauseButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);

		// init player
		audioPlayer = new VPAudioPlayer();
		// Seeded from the player so getCurrentState returns a value before the first state
		// callback.
		currentState = audioPlayer.getCurrentState();
		audioPlayer.setOnAudioPlayerStateChangedListener(this);

		// Hidden until the player reports PREPARING.
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * On click: Play button or Stop button is clicked: Plays stops or pauses the playback
	 * 
	 * @param v
	 *            the v
	 */
	@Override
	public void onClick(View v) {
		int buttonId = v.getId();

		// Check current player state
		VPAudioPlayer.AudioPlayerState currentState = audioPlayer.getCurrentState();

		// Play/pause toggles the playback, stop stops it
		switch (buttonId) {

			case R.id.play_pause_button:

				// Any state other than PLAYING, including PAUSE, STOP and PREPARING, leads to
				// prepareAndPlay.
				if (currentState == VPAudioPlayer.AudioPlayerState.PLAYING) audioPlayer.pause();
				else audioPlayer.prepareAndPlay();

				break;

			case R.id.stop_button:

				audioPlayer.stop();

				break;
		}

	}

	/**
	 * On state changed: Called by audio player when its state has changed
	 * Current state of the button is scaled to graphics
	 *
	 * @param player the player
	 * @param state the state
	 */
	@Override
	public void onStateChanged(VPAudioPlayer player, VPAudioPlayer.AudioPlayerState state) {
		log.debug("State changed: " + state);
		// The state is cached before the UI and listener updates, so a listener calling
		// getCurrentState sees the new state.
		currentState = state;

		// Update the Play/Pause/Stop/Preparing buttons
		// according to the current state
		switch (currentState) {

		case PLAYING:
			// The play button is selected only in PLAYING; the progress bar is visible only in
			// PREPARING.
			playPauseButton.setSelected(true);
			progressBar.setVisibility(View.GONE);
			if (mOnAudioStateListener != null) {
				mOnAudioStateListener.onPlay(this);
			}
			break;
		case PAUSE:
			playPauseButton.setSelected(false);
			progressBar.setVisibility(View.GONE);
			if (mOnAudioStateListener != null) {
				mOnAudioStateListener.onPause(this);
			}
			break;
		case STOP:
			playPauseButton.setSelected(false);
			progressBar.setVisibility(View.GONE);
			if (mOnAudioStateListener != null) {
				mOnAudioStateListener.onStop(this);
			}
			break;
		case PREPARING:
			playPauseButton.setSelected(false);
			progressBar.setVisibility(View.VISIBLE);
			if (mOnAudioStateListener != null) {
				mOnAudioStateListener.onPreparing(this);
			}
			break;
		// States not listed leave the buttons unchanged and notify no listener.
		default:
			break;
		}

	}

	/**
	 * Play: Try to start the playback.
	 */
	public void play() {
		audioPlayer.prepareAndPlay();
	}

	/**
	 * The player is released with the window this widget was shown in.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		audioPlayer.release();
	}

	/**
	 * Pause: Try to pause the playback.
	 */
	public void pause() {

		audioPlayer.pause();
	}

	/**
	 * Stop: Stops the playback.
	 */
	public void stop() {

		audioPlayer.stop();
	}

	/**
	 * Reset: Reset the playback.
	 */
	public void reset() {

		audioPlayer.reset();
	}

	/**
	 * Sets the audio resource.
	 *
	 * @param audioResourcePath the new audio resource
	 */
	public void setAudioResource(String audioResourcePath) {

		audioPlayer.setDataSource(audioResourcePath);
	}

	/**
	 * Returns the current state of the player.
	 * 
	 * @return the current state
	 */
	public VPAudioPlayer.AudioPlayerState getCurrentState() {
		return currentState;
	}

	/**
	 * Sets the on audio state changed listener.
	 *
	 * @param onAudioStateListener the new on audio state changed listener
	 */
	public void setOnAudioStateListener(OnAudioStateListener onAudioStateListener) {
		// Null is accepted; state callbacks are then skipped.
		mOnAudioStateListener = onAudioStateListener;
	}

	public OnAudioStateListener getmOnAudioStateListener() {
		return mOnAudioStateListener;
	}

	/**
	 * On audio state changed listener
	 */
	public interface OnAudioStateListener {

		public void onPause(VPAudioPlayerWidget widget);
		public void onPlay(VPAudioPlayerWidget widget);
		public void onStop(VPAudioPlayerWidget widget);
		public void onPreparing(VPAudioPlayerWidget widget);
	}

}
