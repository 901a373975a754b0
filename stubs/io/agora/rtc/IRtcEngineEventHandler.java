/*
 * Stand-in for the event handler of Agora's voice engine (io.agora.rtc).
 */
package io.agora.rtc;

/**
 * An interface with only this callback here, unlike Agora's IRtcEngineEventHandler, an abstract
 * class with many callbacks that are empty by default.
 */
public interface IRtcEngineEventHandler {

    void onUserOffline(int uid, int reason);
}
