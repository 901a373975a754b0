/*
 * Stand-in for the call listener of Agora's messaging SDK (io.agora.rtm).
 */
package io.agora.rtm;

/**
 * Only one callback here, unlike Agora's listener, which also reports each stage of local and
 * remote invitations.
 */
public interface RtmCallEventListener {

    void onRemoteInvitationReceived(RemoteInvitation invitation);
}
