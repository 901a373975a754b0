/*
 * Stand-in for the call manager of Agora's messaging SDK (io.agora.rtm): a run calls its listener.
 */
package io.agora.rtm;

public class RtmCallManager {

    /**
     * A public field here, so a run can call the listener directly; Agora exposes no such field.
     */
    public RtmCallEventListener listener;

    public void setEventListener(RtmCallEventListener listener) {
        this.listener = listener;
    }
}
