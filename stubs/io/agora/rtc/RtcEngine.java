/*
 * Stand-in for Agora's voice engine (io.agora.rtc), served only as native Android code: it keeps
 * what the app tells it in plain fields, and a run calls its handler as Agora's servers would.
 */
package io.agora.rtc;

import android.content.Context;

public class RtcEngine {

    public final IRtcEngineEventHandler handler;
    public String channel;
    public String token;
    public int uid;
    public int clientRole;
    public boolean audioMuted;
    public boolean speakerphone;
    public boolean videoEnabled = true;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /**
     * Ignores the context and app id and never fails, unlike Agora's create, which starts the
     * native engine and can throw.
     */
    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    public void joinChannel(String token, String channel, int uid) {
        this.token = token;
        this.channel = channel;
        this.uid = uid;
    }

    public void leaveChannel() {
        // Only clears the field; Agora's leaveChannel also reports the leave through the handler.
        channel = null;
    }

    public void muteLocalAudioStream(boolean muted) {
        audioMuted = muted;
    }

    public void setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
    }

    public void disableVideo() {
        videoEnabled = false;
    }

    public void setClientRole(int role) {
        clientRole = role;
    }
}
