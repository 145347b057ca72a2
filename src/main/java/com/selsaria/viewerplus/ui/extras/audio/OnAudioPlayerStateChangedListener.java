package com.selsaria.viewerplus.ui.extras.audio;

/**
 * Told by a VPAudioPlayer each time its state changes.
 */
public interface OnAudioPlayerStateChangedListener {

    void onStateChanged(VPAudioPlayer player, VPAudioPlayer.AudioPlayerState state);
}
