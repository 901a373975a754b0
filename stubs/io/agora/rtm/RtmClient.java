/*
 * Stand-in for the client of Agora's messaging SDK (io.agora.rtm), which no registry serves:
 * it holds the call manager through which call invitations reach the app.
 */
package io.agora.rtm;

import android.content.Context;

public class RtmClient {

    public final String appId;
    private final RtmCallManager callManager = new RtmCallManager();

    private RtmClient(String appId) {
        this.appId = appId;
    }

    public static RtmClient createInstance(Context context, String appId) {
        return new RtmClient(appId);
    }

    public RtmCallManager getRtmCallManager() {
        return callManager;
    }
}
