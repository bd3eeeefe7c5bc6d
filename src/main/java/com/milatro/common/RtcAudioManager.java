package com.milatro.common;

import android.content.Context;
import android.media.AudioManager;

/**
 * The audio session of a call or a room: audio focus, communication mode and the speakerphone
 * route, which is kept so it can be applied again when focus returns.
 */
public final class RtcAudioManager {

    /**
     * Audio events for the app; none are reported yet.
     */
    public interface AudioManagerEvents {
    }

    public final AudioManager audioManager;
    public boolean speakerphoneOn;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    private RtcAudioManager(Context context, boolean speakerphoneOn) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.speakerphoneOn = speakerphoneOn;
    }

    public static RtcAudioManager create(Context context, boolean speakerphoneOn) {
        return new RtcAudioManager(context, speakerphoneOn);
    }

    /**
     * events is not used. The speaker route is applied after the mode is switched to
     * communication.
     */
    public void start(AudioManagerEvents events, AudioManager.OnAudioFocusChangeListener focusListener) {
        this.focusListener = focusListener;
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setSpeakerphoneOn(speakerphoneOn);
    }

    public void stop() {
        // The mode is reset even if start never ran. Focus is abandoned only if a listener was
        // given to start.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (focusListener != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    public void setSpeakerphoneOn(boolean on) {
        // Stored so the route can be applied again later.
        speakerphoneOn = on;
        audioManager.setSpeakerphoneOn(on);
    }
}
