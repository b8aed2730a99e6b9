package vulture.module.media;

import android.content.Context;
import android.media.AudioManager;

/**
 * The audio side of a call through the platform's AudioManager: communication mode while a call
 * is up, microphone mute, speaker and volume. Peer audio streams are played by the engine.
 */
public class MediaStateManager {
    private final AudioManager audioManager;
    /**
     * The chosen mute state, kept apart from the platform's, because pause mutes the microphone
     * without changing it.
     */
    private boolean micMuted;

    public MediaStateManager(Context context, CallSettings settings) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void setMicMuted(boolean muted) {
        micMuted = muted;
        audioManager.setMicrophoneMute(muted);
    }

    /**
     * Connected (or connecting) calls switch audio to communication mode; a disconnect ends it.
     */
    public void updateCallState(String state) {
        // Any other state leaves the audio mode as it is.
        if ("CALL_STATE_DISCONNECTED".equals(state)) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else if ("CALL_STATE_CONNECTED".equals(state) || "CALL_STATE_CONNECTING".equals(state)) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    public void onAudioStreamRequested(String peerId, int rank) {
    }

    public void onAudioStreamReleased(String peerId, int rank) {
    }

    public void onAudioStreamReceived(String peerId, int rank) {
    }

    public void onAudioStreamRemoved(String peerId, int rank) {
    }

    public void setSpeakerOnMode(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    public void setSpeakerMuted(boolean muted) {
        // Affects only the voice-call stream. Flags 0 show no volume UI and play no sound.
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    public void setVolume(int volume) {
        // volume is an index on the voice-call stream's scale, from 0 to its getStreamMaxVolume.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
    }

    /** Back to the foreground: the microphone gets its mute state again. */
    public void resume() {
        audioManager.setMicrophoneMute(micMuted);
    }

    public void pause() {
        // Forces mute without touching micMuted, so resume restores the chosen state.
        audioManager.setMicrophoneMute(true);
    }

    public void release() {
        // Leaves communication mode and turns the speaker off. Microphone mute is left as it is.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }
}
