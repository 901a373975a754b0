/*
 * Base for call screens, holding one voice engine per screen. onCreate builds the engine with a
 * handler that moves each peer-offline event onto the UI thread and into the subclass's
 * onUserOffline. It also makes the screen the listener for call invitations on the app-wide RTM
 * client. Subclasses use rtcEngine() and the join and leave wrappers, and config() for the
 * signed-in user id.
 */
package com.aldevan.dating.activities;

import android.app.Activity;
import android.os.Bundle;

import com.aldevan.dating.R;
import com.aldevan.dating.app.App;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtm.RtmCallEventListener;

public abstract class BaseCallActivity extends Activity implements RtmCallEventListener {

    private RtcEngine mRtcEngine;
    private final Config mConfig = new Config();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRtcEngine = RtcEngine.create(this, getString(R.string.agora_app_id), new IRtcEngineEventHandler() {
            @Override
            public void onUserOffline(int uid, int reason) {
                // Agora calls its handler on its own thread, so this hop lets subclasses touch
                // views safely.
                runOnUiThread(() -> BaseCallActivity.this.onUserOffline(uid, reason));
            }
        });
        // The call manager holds one listener, so the newest call screen replaces any earlier one.
        App.getInstance().getRtmClient().getRtmCallManager().setEventListener(this);
    }

    protected RtcEngine rtcEngine() {
        return mRtcEngine;
    }

    protected Config config() {
        return mConfig;
    }

    protected void joinRtcChannel(String channel, String token, int uid) {
        mRtcEngine.joinChannel(token, channel, uid);
    }

    public void leaveChannel() {
        mRtcEngine.leaveChannel();
    }

    public abstract void onUserOffline(int uid, int reason);

    public static class Config {
        public String getUserId() {
            // Settings are read on every call, so an id saved later is seen; with no one signed in
            // this gives "0".
            return Long.toString(App.getInstance().getId());
        }
    }
}
