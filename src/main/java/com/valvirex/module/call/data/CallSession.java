/*
 * Tracks one call. Its index, direction and remote uri are fixed at creation, while the mode,
 * state, answered and mute flags, meeting id and disconnect reason are set as the call goes on.
 * toString prints every field and is the one place the answered and mute flags can be read.
 */
package com.valvirex.module.call.data;

/**
 * One call as the processor tracks it. Direction 0 is outgoing, 1 incoming; the state is the
 * engine's CALL_STATE_* name.
 */
public class CallSession {
    /**
     * Public and final: callIndex and direction are read directly and never change.
     */
    public final int callIndex;
    public final int direction;
    private final String remoteUri;
    private int callMode;
    /**
     * Null until the first setState.
     */
    private String state;
    private boolean answered;
    private String meetingId;
    /**
     * Null until setDisconnectReason; nothing here clears it.
     */
    private String disconnectReason;
    private boolean audioMuted;
    private boolean videoMuted;

    /**
     * The parameter order (index, uri, direction, mode) differs from the field order. Direction
     * and mode are both ints, so swapping them still compiles.
     */
    public CallSession(int callIndex, String remoteUri, int direction, int callMode) {
        this.callIndex = callIndex;
        this.remoteUri = remoteUri;
        this.direction = direction;
        this.callMode = callMode;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public int getCallMode() {
        return callMode;
    }

    /**
     * Unlike the uri and direction, the mode may change after creation.
     */
    public void setCallMode(int callMode) {
        this.callMode = callMode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getDisconnectReason() {
        return disconnectReason;
    }

    public void setDisconnectReason(String disconnectReason) {
        this.disconnectReason = disconnectReason;
    }

    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
    }

    public void setVideoMuted(boolean videoMuted) {
        this.videoMuted = videoMuted;
    }

    @Override
    public String toString() {
        return "CallSession{callIndex=" + callIndex + ", remoteUri=" + remoteUri + ", direction=" + direction
                + ", callMode=" + callMode + ", state=" + state + ", answered=" + answered
                + ", meetingId=" + meetingId + ", reason=" + disconnectReason
                + ", audioMuted=" + audioMuted + ", videoMuted=" + videoMuted + "}";
    }
}
