/*
 * Robolectric start that the tests share. signIn starts a fresh ApiServer with two accounts and
 * writes one of them into App's settings, using the keys that App's getters read. call picks the
 * side by role, and open starts VoiceChatViewActivity with the channel, peer and role extras.
 * waitFor then drives the main looper until the network answers have landed. The start test prints
 * the peer's name, whether the photo loaded, the timer and the channel the engine joined.
 */
package com.aldevan.dating.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevan.dating.R;
import com.aldevan.dating.app.App;

import example.api.ApiServer;
import io.agora.rtc.RtcEngine;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see the README): opens the call screen against ApiServer and prints what it shows.
 * The tests reuse its set-up.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * JSON that names channel call-1, callee 2 and profile 1; the tests expect the engine to join
     * call-1.
     */
    static final String CHANNEL = "{\"channel\": \"call-1\", \"callee\": 2, \"profile\": 1}";
    static ApiServer server;
    static ApiServer.Account ann, bob;

    static void signIn(long id, int diamonds) throws IOException {
        server = new ApiServer();
        // Ann (id 1) starts with no coins and Bob (id 2) with 100 coins; both get the same
        // diamonds.
        ann = server.add(1, "token-1", "Ann Caller", diamonds, 0);
        bob = server.add(2, "token-2", "Bob Callee", diamonds, 100);
        // Any id other than 1 signs in as Bob.
        ApiServer.Account me = id == 1 ? ann : bob;
        App.getInstance().getSharedPreferences(App.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("api", server.url())
                .putLong("id", id)
                .putString("accessToken", me.accessToken)
                .putString("fullname", me.fullname)
                .putInt("diamonds", diamonds)
                .commit();
    }

    static VoiceChatViewActivity call(int role, int diamonds) throws IOException {
        // Role 0 is the caller, signed in as Ann and calling peer 2; any other role signs in as
        // Bob with peer 1. The system properties channel and peer override the extras.
        signIn(role == 0 ? 1 : 2, diamonds);
        return open(System.getProperty("channel", CHANNEL), System.getProperty("peer", role == 0 ? "2" : "1"), role);
    }

    static VoiceChatViewActivity open(String channel, String peer, int role) {
        Intent intent = new Intent(App.getInstance(), VoiceChatViewActivity.class)
                .putExtra("key-calling-channel", channel)
                .putExtra("key-calling-peer", peer)
                .putExtra("key-calling-role", role);
        // setup() runs the activity through create, start, resume and visible.
        VoiceChatViewActivity screen = Robolectric.buildActivity(VoiceChatViewActivity.class, intent).setup().get();
        // shows the window as a device's window manager does, so that the call timer ticks
        screen.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return screen;
    }

    // Volley and Glide answer on the main looper
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 5 seconds. Each pass idles the main looper so that callbacks
        // posted by network threads run. The method returns false when time runs out.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        // The system property role picks the side (0, the caller, by default), with 100 diamonds.
        VoiceChatViewActivity screen = call(Integer.getInteger("role", 0), 100);
        TextView caller = screen.findViewById(R.id.caller);
        ImageView photo = screen.findViewById(R.id.peer_image);
        // The result is ignored, so the prints show whatever had arrived within 5 seconds.
        waitFor(() -> caller.length() > 0 && photo.getDrawable() != null);
        RtcEngine engine = screen.rtcEngine();
        System.out.println("peer: " + caller.getText());
        System.out.println("photo loaded: " + (photo.getDrawable() != null));
        System.out.println("timer: " + ((Chronometer) screen.findViewById(R.id.call_duration)).getText());
        System.out.println("joined channel " + engine.channel + " as uid " + engine.uid);
    }
}
