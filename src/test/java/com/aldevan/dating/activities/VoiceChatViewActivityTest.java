/*
 * Robolectric tests of VoiceChatViewActivity, built on Launch's helpers, which sign in against a
 * fresh ApiServer and open the screen. Time moves through the paused main looper: idleFor runs the
 * call timer and any scheduled billing without real waiting, while waitFor lets HTTP answers
 * arrive. The tests check the engine's recorded fields, the server's account balances, the saved
 * settings, and the dialog or toast the screen shows.
 */
package com.aldevan.dating.activities;

import static com.aldevan.dating.activities.Launch.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevan.dating.MainActivity;
import com.aldevan.dating.R;
import com.aldevan.dating.app.App;
import com.sun.net.httpserver.HttpServer;

import io.agora.rtc.RtcEngine;
import io.agora.rtm.RemoteInvitation;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceChatViewActivityTest {

    @After
    public void stopServer() {
        server.stop();
    }

    private static void talk(Duration duration) {
        // Moves the paused looper's clock forward by duration and runs everything that falls due,
        // so even 3690 s of talk takes no real time.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String dialogMessage() throws Exception {
        // If no dialog appears within 5 s, the next line throws rather than returning a message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void openingJoinsTheChannelAsTheAccountAndShowsTheCallee() throws Exception {
        VoiceChatViewActivity screen = call(0, 10);
        RtcEngine engine = screen.rtcEngine();
        assertEquals("call-1", engine.channel);
        // The caller joins with its account id 1 as uid, as a broadcaster (role 1), with audio
        // only and the earpiece.
        assertEquals(1, engine.uid);
        assertEquals(1, engine.clientRole);
        assertFalse(engine.videoEnabled || engine.speakerphone);
        TextView caller = screen.findViewById(R.id.caller);
        ImageView photo = screen.findViewById(R.id.peer_image);
        assertTrue(waitFor(() -> caller.length() > 0 && photo.getDrawable() != null));
        assertEquals("Bob Callee", caller.getText().toString());
        // 3 s of looper time shows as 00:03 on the call timer.
        talk(Duration.ofSeconds(3));
        assertEquals("00:03", ((TextView) screen.findViewById(R.id.call_duration)).getText().toString());
    }

    @Test
    public void aPeerIdThatIsNotANumberIsToldAndTheCallStillOpens() throws Exception {
        signIn(1, 10);
        VoiceChatViewActivity screen = open(CHANNEL, "bob", 0);
        assertEquals(screen.getString(R.string.message_wrong_number), ShadowToast.getTextOfLatestToast());
        assertNotNull(screen.findViewById(R.id.ivEndCall));
    }

    @Test
    public void muteAndSpeakerphoneTurnOnAndOff() throws Exception {
        VoiceChatViewActivity screen = call(0, 10);
        // The end-call button's grandparent holds the three button groups: mute is in the first
        // group and speaker in the third, each as its group's first child.
        ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.ivEndCall).getParent().getParent();
        ImageView mute = (ImageView) ((ViewGroup) buttons.getChildAt(0)).getChildAt(0);
        ImageView speaker = (ImageView) ((ViewGroup) buttons.getChildAt(2)).getChildAt(0);
        mute.performClick();
        speaker.performClick();
        // Selection, engine state and a tint all turn on together and turn off together.
        assertTrue(mute.isSelected() && screen.rtcEngine().audioMuted && mute.getColorFilter() != null);
        assertTrue(speaker.isSelected() && screen.rtcEngine().speakerphone && speaker.getColorFilter() != null);
        mute.performClick();
        speaker.performClick();
        assertFalse(mute.isSelected() || screen.rtcEngine().audioMuted || mute.getColorFilter() != null);
        assertFalse(speaker.isSelected() || screen.rtcEngine().speakerphone || speaker.getColorFilter() != null);
    }

    @Test
    public void theCallerPaysTwoDiamondsAStartedMinuteOnceAndGoesHome() throws Exception {
        // 200 diamonds. 3690 s is 61 min 30 s, which is 62 started minutes; at 2 diamonds each
        // that is 124, leaving 200 − 124 = 76 on both the server and the device.
        VoiceChatViewActivity screen = call(0, 200);
        talk(Duration.ofSeconds(3690));
        screen.findViewById(R.id.ivEndCall).performClick();
        // A second click on end call must not bill again.
        screen.findViewById(R.id.ivEndCall).performClick();
        assertNull(screen.rtcEngine().channel);
        assertEquals("Last Call Cost: 124 diamonds", dialogMessage());
        assertEquals(76, ann.diamonds);
        assertEquals(76, App.getInstance().getDiamondBalance());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the dialog button's posted work, which starts the home screen.
        talk(Duration.ZERO);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Home opens as a new task over a cleared back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    @Test
    public void aCallerOutOfDiamondsIsCutOff() throws Exception {
        // 6 diamonds at 2 a started minute buy 3 minutes, so the call is still joined at 120 s and
        // has left the channel by 180 s, billed 6.
        VoiceChatViewActivity screen = call(0, 6);
        talk(Duration.ofSeconds(120));
        assertEquals("call-1", screen.rtcEngine().channel);
        talk(Duration.ofSeconds(60));
        assertNull(screen.rtcEngine().channel);
        assertEquals("Last Call Cost: 6 diamonds", dialogMessage());
    }

    @Test
    public void theReceiverSeesTheCallerAndIsPaidWhenThePeerLeaves() throws Exception {
        // Role 1 signs in as Bob with 100 coins and no diamonds.
        VoiceChatViewActivity screen = call(1, 0);
        TextView caller = screen.findViewById(R.id.caller);
        assertTrue(waitFor(() -> caller.length() > 0));
        assertEquals("Ann Caller", caller.getText().toString());
        talk(Duration.ofSeconds(70));
        // An invitation from user 3 arrives mid-call, and user 3 going offline leaves the call
        // running. Only the peer, user 1, leaving ends it.
        App.getInstance().getRtmClient().getRtmCallManager().listener.onRemoteInvitationReceived(new RemoteInvitation("3"));
        screen.rtcEngine().handler.onUserOffline(3, 0);
        assertEquals("call-1", screen.rtcEngine().channel);
        screen.rtcEngine().handler.onUserOffline(1, 0);
        assertNull(screen.rtcEngine().channel);
        assertEquals("Receive Call Bonus: 60 coins", dialogMessage());
        // 100 starting coins plus the 60 bonus, on the server and in the saved balance.
        assertEquals(160, bob.coins);
        assertEquals(160, App.getInstance().getSharedPreferences(App.SETTINGS, 0).getInt("balance", 0));
    }

    @Test
    public void aWrongAccessTokenMovesNoBalance() throws Exception {
        VoiceChatViewActivity screen = call(0, 10);
        // The token changes only after opening, so the profile fetch has already passed and only
        // the end-of-call billing fails the server's check.
        App.getInstance().getSharedPreferences(App.SETTINGS, 0).edit().putString("accessToken", "wrong").commit();
        talk(Duration.ofSeconds(5));
        screen.findViewById(R.id.ivEndCall).performClick();
        // Expected to return false after its full 5 seconds.
        assertFalse(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(10, ann.diamonds);
        assertEquals(10, App.getInstance().getDiamondBalance());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aServerThatRefusesTheAccountIsAskedOnceAndTheCallCloses() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 picks a free port; every request gets a 401 with an empty body.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(401, 0);
            exchange.close();
        });
        refusing.start();
        signIn(1, 10);
        // Points the app at this server after signIn, so every request from the screen meets the
        // 401.
        App.getInstance().getSharedPreferences(App.SETTINGS, 0).edit().putString("api", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/").commit();
        VoiceChatViewActivity screen = open(CHANNEL, "2", 0);
        talk(Duration.ofSeconds(5));
        screen.findViewById(R.id.ivEndCall).performClick();
        assertTrue(waitFor(screen::isFinishing));
        refusing.stop(0);
        // Only one request arrives over the whole call.
        assertEquals(1, asked.get());
    }

    @Test
    public void showLongToastWorksFromAnyThread() throws Exception {
        VoiceChatViewActivity screen = call(0, 10);
        // Called off the main thread; the toast shows only after the looper runs, so showLongToast
        // posts it to the main thread.
        Thread other = new Thread(() -> screen.showLongToast("hello"));
        other.start();
        other.join();
        talk(Duration.ZERO);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
