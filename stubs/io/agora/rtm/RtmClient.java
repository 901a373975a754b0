/*
 * Stand-in for the client of Agora's messaging SDK (io.agora.rtm), which no registry serves.
 */
package io.agora.rtm;

import android.content.Context;

public class RtmClient {

    private final RtmCallManager callManager = new RtmCallManager();

    /**
     * Ignores both arguments and never throws, unlike Agora's createInstance, which also takes a
     * client listener and can throw.
     */
    public static RtmClient createInstance(Context context, String appId) {
        return new RtmClient();
    }

    public RtmCallManager getRtmCallManager() {
        return callManager;
    }
}
