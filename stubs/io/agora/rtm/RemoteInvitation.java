/*
 * Stand-in for a call invitation of Agora's messaging SDK (io.agora.rtm).
 */
package io.agora.rtm;

public class RemoteInvitation {

    private final String callerId;

    public RemoteInvitation(String callerId) {
        this.callerId = callerId;
    }

    public String getCallerId() {
        return callerId;
    }
}
