package com.selsaria.viewerplus.ui.extras.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.io.IOException;

/**
 * Plays one audio track, a file path or a URL, over a MediaPlayer and reports each change of its
 * state to a listener. setDataSource reports INITIALIZED (or IDLE on failure) before it returns;
 * preparing happens in the background and playback starts once it is done.
 */
public class VPAudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final Logger log = LoggerFactory.getLogger(VPAudioPlayer.class);

    public enum AudioPlayerState {
        IDLE, INITIALIZED, PREPARING, PLAYING, PAUSE, STOP
    }

    private final MediaPlayer mMediaPlayer;
    private AudioPlayerState mCurrentState = AudioPlayerState.IDLE;
    private OnAudioPlayerStateChangedListener mListener;

    public VPAudioPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    public AudioPlayerState getCurrentState() {
        return mCurrentState;
    }

    public void setOnAudioPlayerStateChangedListener(OnAudioPlayerStateChangedListener listener) {
        mListener = listener;
    }

    private void setState(AudioPlayerState state) {
        mCurrentState = state;
        if (mListener != null) {
            mListener.onStateChanged(this, state);
        }
    }

    /**
     * Drops the current track and loads the new one, without playing it.
     */
    public void setDataSource(String path) {
        mMediaPlayer.reset();
        try {
            mMediaPlayer.setDataSource(path);
            setState(AudioPlayerState.INITIALIZED);
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            log.warn("cannot play " + path + ": " + e);
            mMediaPlayer.reset();
            setState(AudioPlayerState.IDLE);
        }
    }

    /**
     * Resumes a paused track, or prepares a loaded or stopped one and plays it when ready.
     */
    public void prepareAndPlay() {
        switch (mCurrentState) {
            case PAUSE:
                mMediaPlayer.start();
                setState(AudioPlayerState.PLAYING);
                break;
            case INITIALIZED:
            case STOP:
                setState(AudioPlayerState.PREPARING);
                try {
                    mMediaPlayer.prepareAsync();
                } catch (IllegalStateException e) {
                    log.warn("cannot prepare: " + e);
                    mMediaPlayer.reset();
                    setState(AudioPlayerState.IDLE);
                }
                break;
            default:
                // IDLE has nothing to play; PREPARING and PLAYING are on their way already
                break;
        }
    }

    public void pause() {
        if (mCurrentState == AudioPlayerState.PLAYING) {
            mMediaPlayer.pause();
            setState(AudioPlayerState.PAUSE);
        }
    }

    public void stop() {
        if (mCurrentState == AudioPlayerState.PLAYING || mCurrentState == AudioPlayerState.PAUSE
                || mCurrentState == AudioPlayerState.PREPARING) {
            mMediaPlayer.stop();
            setState(AudioPlayerState.STOP);
        }
    }

    /**
     * Drops the track; the player is IDLE until setDataSource.
     */
    public void reset() {
        mMediaPlayer.reset();
        setState(AudioPlayerState.IDLE);
    }

    /**
     * Frees the MediaPlayer and its native resources; the player cannot be used afterwards.
     */
    public void release() {
        mMediaPlayer.release();
        setState(AudioPlayerState.IDLE);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mCurrentState == AudioPlayerState.PREPARING) {
            mp.start();
            setState(AudioPlayerState.PLAYING);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stopped, so the next play prepares the track again from the start
        mp.stop();
        setState(AudioPlayerState.STOP);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        log.warn("audio error " + what + "/" + extra);
        mp.reset();
        setState(AudioPlayerState.IDLE);
        return true;
    }
}
