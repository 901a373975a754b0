/*
 * Stand-in for the event handler of Agora's voice engine (io.agora.rtc): the events that the
 * engine's servers report to the app.
 */
package io.agora.rtc;

public interface IRtcEngineEventHandler {

    void onUserOffline(int uid, int reason);
}
