/*
 * Plays the media at the intent's VIDEO_URL full screen in a VideoView and closes when playback
 * ends or fails. onCreate builds the view, wires the controls and listeners, seeks to any saved
 * position and starts playing. onSaveInstanceState stores the current position under
 * STATE_POSITION so a recreated activity resumes there. onPause pauses and onDestroy stops
 * playback; each callback first checks mVideoView, which stays null when onCreate finished early.
 */
package com.selsaria.viewerplus.ui.extras.video;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

/**
 * Plays the video (or audio) at the URL of the "VIDEO_URL" extra full screen, with the standard
 * media controls. It closes when playback ends or fails.
 */
public class VPVideoPlayerActivity extends Activity {

    private static final Logger log = LoggerFactory.getLogger(VPVideoPlayerActivity.class);

    public static final String EXTRA_VIDEO_URL = "VIDEO_URL";

    private static final String STATE_POSITION = "position";

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        log.debug("play video: " + url);
        // Without a URL there is nothing to play, so the activity closes before any view is built
        // and mVideoView is left null.
        if (url == null) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(this);
        root.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);

        // Anchored to the video view, the standard controller's bar is placed over the video.
        MediaController controller = new MediaController(this);
        controller.setAnchorView(mVideoView);
        mVideoView.setMediaController(controller);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                log.warn("video error " + what + "/" + extra);
                finish();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own before the activity closes.
                return true;
            }
        });
        mVideoView.setVideoURI(Uri.parse(url));
        if (savedInstanceState != null) {
            // After recreation, e.g. a rotation, playback resumes at the saved position in
            // milliseconds; if none was stored, the default 0 starts from the beginning.
            mVideoView.seekTo(savedInstanceState.getInt(STATE_POSITION, 0));
        }
        mVideoView.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mVideoView != null) {
            outState.putInt(STATE_POSITION, mVideoView.getCurrentPosition());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (mVideoView != null) {
            // Playback is stopped before the activity goes, so the player does not keep running
            // after the screen is gone.
            mVideoView.stopPlayback();
        }
        super.onDestroy();
    }
}
