/*
 * Stand-in for the call manager of Agora's messaging SDK (io.agora.rtm): it keeps the app's
 * listener, which a run calls as Agora's servers would.
 */
package io.agora.rtm;

public class RtmCallManager {

    public RtmCallEventListener listener;

    public void setEventListener(RtmCallEventListener listener) {
        this.listener = listener;
    }
}
