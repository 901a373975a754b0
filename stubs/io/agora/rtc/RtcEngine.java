/*
 * Stand-in for Agora's voice engine (io.agora.rtc), which is served only as native Android code
 * that talks to Agora's servers. It keeps what the app tells it in plain fields, and a run calls
 * its handler as those servers would.
 */
package io.agora.rtc;

import android.content.Context;

public class RtcEngine {

    public final String appId;
    public final IRtcEngineEventHandler handler;
    public String channel;
    public String token;
    public int uid;
    public int clientRole;
    public boolean audioMuted;
    public boolean speakerphone;
    public boolean videoEnabled = true;

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(appId, handler);
    }

    public void joinChannel(String token, String channel, int uid) {
        this.token = token;
        this.channel = channel;
        this.uid = uid;
    }

    public void leaveChannel() {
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
