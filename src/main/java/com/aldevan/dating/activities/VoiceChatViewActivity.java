/*
 * Runs one side of a voice-only call, using the JSON channel extra from the launching intent to
 * join as a broadcaster with video off. It loads the other party's profile for the name and photo,
 * and times the call with a Chronometer whose tick listener keeps the split clock text in `time`.
 * When the call ends, the overridden finish leaves the channel, and the role decides which request
 * settles the call. Role 0 is charged two diamonds per started minute through diamonds.deduct, and
 * any other role earns thirty coins per started minute through coin.audioBonusAdd. The activity
 * closes only from those requests' callbacks: an error result calls super.finish, and success
 * shows a dialog whose OK button restarts MainActivity on a cleared task.
 */
package com.aldevan.dating.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.aldevan.dating.MainActivity;
import com.aldevan.dating.R;
import com.aldevan.dating.app.App;
import com.aldevan.dating.util.CustomRequest;

import io.agora.rtm.RemoteInvitation;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call state is spread over package-private and private fields that the tick listener, finish and
 * the two Volley requests read and write in turn, so they rely on that order.
 */
public class VoiceChatViewActivity extends BaseCallActivity {

    ImageView portrait, ivEndCall;
    TextView caller;
    /**
     * Read from "key-calling-role" with -1 when absent. Only 0 takes the paying path in the tick
     * listener and in finish; every other value, including -1, takes the bonus path.
     */
    int role;

    /**
     * Peer uid parsed from the "key-calling-peer" string extra; onUserOffline compares against it
     * so other uids leaving the channel are ignored.
     */
    private int mPeerUid;
    /**
     * Holds the raw JSON extra at first and is then overwritten with that JSON's "channel" field
     * before the join.
     */
    private String mChannel;
    Chronometer call_duration;

    /**
     * Running count of diamonds consumed on the paying side, raised by 2 each time the clock's
     * seconds field reads 59, and compared against the cached balance.
     */
    int totalDiamonds;
    /**
     * receive_bonus and call_deduct make finish send its settlement request once, even if finish
     * is reached again from the button, the peer leaving or the balance check.
     */
    boolean receive_bonus = false;
    boolean call_deduct = false;
    /**
     * Computed inside the bonus request's getParams and read afterwards by the success dialog.
     */
    int get_total_coin;
    /**
     * fullname and userid are set by the profile response and sent as the receiver fields of the
     * deduct request; they stay null if that response never arrives or fails to parse.
     */
    String fullname;
    String userid;
    /**
     * Set while the deduct request body is built and read by the success handler, which runs
     * later.
     */
    int diamondCost;

    /**
     * The last clock text split at ':', so "05:12" gives two parts and "1:02:03" gives three; both
     * pricing blocks branch on this length.
     */
    String[] time;
    private JSONObject object;

    @Override
    public void onUserOffline(int peerUid, int reason) {
        // Only the call peer leaving matters; that then runs the overridden finish, which settles
        // the call instead of closing at once.
        if (peerUid != mPeerUid) {
            return;
        }
        finish();
    }

    /**
     * Posts profile.get for the given id. The response fills the name label and portrait and
     * stores fullname and userid for the deduct request. Any parse failure is only printed,
     * leaving the earlier values in place.
     */
    public void getData(long profile) {
        CustomRequest profileRequest = new CustomRequest(Request.Method.POST, App.getInstance().getApiUrl() + "api/v2/method/profile.get",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("Profile Response", response.toString());

                        try {


                            caller.setText(response.getString("fullname"));

                            Glide.with(VoiceChatViewActivity.this).load(response.getString("normalPhotoUrl")).into(portrait);


                            fullname = response.getString("fullname");
                            userid = response.getString("id");


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Log.e("Profile Error", error.toString() + error.getMessage() + error.getLocalizedMessage());

            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("accountId", Long.toString(App.getInstance().getId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                params.put("profileId", Long.toString(profile));


                return params;
            }
        };


        // Add the request to the RequestQueue.
        profileRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        App.getInstance().addToRequestQueue(profileRequest);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_chat_view);

        // Views are bound before joinChannel because it starts call_duration at once, and the
        // profile response writes into caller and portrait.
        caller = findViewById(R.id.caller);
        portrait = findViewById(R.id.peer_image);
        ivEndCall = findViewById(R.id.ivEndCall);
        call_duration = findViewById(R.id.call_duration);

        joinChannel();
        // Calling finish here goes through the override, so the button settles the call rather
        // than simply closing the screen.
        ivEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                VoiceChatViewActivity.this.finish();

            }
        });
    }

    /**
     * Posts to the UI thread so it can be called from callbacks that may arrive on another thread.
     */
    public final void showLongToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Selected means muted: the tint marks it, and the new selected state is passed straight to
     * muteLocalAudioStream.
     */
    public void onLocalAudioMuteClicked(View view) {
        ImageView iv = (ImageView) view;
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        }

        rtcEngine().muteLocalAudioStream(iv.isSelected());
    }

    /**
     * Selected means speakerphone on. It begins unselected to match joinChannel, which turns the
     * speakerphone off before joining.
     */
    public void onSwitchSpeakerphoneClicked(View view) {
        ImageView iv = (ImageView) view;
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();

            rtcEngine().setEnableSpeakerphone(false);
        } else {
            iv.setSelected(true);
            iv.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

            rtcEngine().setEnableSpeakerphone(true);
        }
    }

    /**
     * Takes the same path as ivEndCall: the overridden finish, which settles the call.
     */
    public void onEndCallClicked(View view) {

        finish();

    }

    /**
     * The channel extra is a JSON object carrying "channel", "callee" and, for role 1, "profile".
     * Role 1 loads the "profile" id and every other role loads "callee". Exceptions are only
     * reported or logged, and the join below still runs with whatever mChannel holds at that
     * point.
     */
    private void joinChannel() {
        Intent intent = getIntent();
        mChannel = intent.getStringExtra("key-calling-channel");
        role = intent.getIntExtra("key-calling-role", -1);
        try {
            rtcEngine().setEnableSpeakerphone(false);

            mPeerUid = Integer.parseInt(intent.getStringExtra("key-calling-peer"));
            object = new JSONObject(mChannel);
            mChannel = object.getString("channel");
            long callee = object.getLong("callee");


            Log.e("callee", String.valueOf(role));

            getData(role == 1 ? object.getLong("profile") : callee);
        } catch (NumberFormatException e) {
            // Reached when the peer extra is not a decimal integer. This happens before the JSON
            // is parsed, so mChannel still holds the raw extra.
            Toast.makeText(this, R.string.message_wrong_number, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Video is turned off so only audio is published, and the client role is set before
        // joining.
        rtcEngine().disableVideo();
        // broadcaster role
        rtcEngine().setClientRole(1);
        // The local uid comes from config().getUserId() parsed as an int.
        joinRtcChannel(mChannel, "", Integer.parseInt(config().getUserId()));
        // The timer starts right after the join request, so it measures time since joining rather
        // than since the peer arrived.
        call_duration.start();
        // Each tick stores the split clock text for later pricing. On the paying side, a reading
        // of 59 seconds adds 2 to totalDiamonds, and the call ends once the cached balance minus
        // that total drops below 2. With a balance of 10, the remaining amount goes 8, 6, 4, 2 and
        // then 0 at 4:59, which triggers the end-call click.
        call_duration.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
        {
            @Override
            public void onChronometerTick(Chronometer chronometer) {

                if (role == 0) {
                    String time = chronometer.getText().toString();
                    VoiceChatViewActivity.this.time = time.split(":");
                    int second = Integer.parseInt(VoiceChatViewActivity.this.time[VoiceChatViewActivity.this.time.length - 1]);
                    Log.e("Time", time);
                    Log.e("Second", second + "");
                    if (second == 59) {
                        totalDiamonds += 2;
                        int diamond =  App.getInstance().getDiamondBalance() - totalDiamonds;
                        if (diamond < 2)
                            ivEndCall.performClick();

                    }
                } else {
                    String time = chronometer.getText().toString();
                    VoiceChatViewActivity.this.time = time.split(":");
                    int second = Integer.parseInt(VoiceChatViewActivity.this.time[VoiceChatViewActivity.this.time.length - 1]);
                    Log.e("Time", time);
                    Log.e("Second", second + "");
                }

            }
        });


    }

    @Override
    public void leaveChannel() {
        rtcEngine().leaveChannel();
        call_duration.stop();


    }

    /**
     * Volley builds the body through getParams before the response listener runs, so diamondCost
     * is always set by the time the success handler reads it.
     */
    public void deductDiamonds() {
        CustomRequest deductRequest = new CustomRequest(Request.Method.POST, App.getInstance().getApiUrl() + "api/v2/method/diamonds.deduct",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("DeductResponse", response.toString());
                        try {


                            Log.e("CallingResponse", response.toString());
                            boolean error = response.getBoolean("error");

                            // On success the cached balance is lowered locally by diamondCost, and
                            // a non-cancelable dialog's OK button clears the task into
                            // MainActivity, which also ends this activity. An error flag closes
                            // the screen with no dialog.
                            if (!error) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        App.getInstance().setDiamondBalance(App.getInstance().getDiamondBalance() - diamondCost);
                                        AlertDialog.Builder alert = new AlertDialog.Builder(VoiceChatViewActivity.this);
                                        alert.setTitle("Call Ended");
                                        alert.setMessage("Last Call Cost: " + diamondCost + " diamonds");
                                        alert.setCancelable(false);
                                        alert.setPositiveButton("OK", (dialog, which) -> {
                                            Intent i = new Intent(VoiceChatViewActivity.this, MainActivity.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(i);
                                        });
                                        AlertDialog dialog = alert.create();
                                        dialog.show();
                                    }
                                });
                            } else {
                                // Calls the Activity finish directly, skipping this class's
                                // override and its settlement logic.
                                VoiceChatViewActivity.super.finish();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }


                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                Log.e("ERROR", "Error updating Calling ID");
                VoiceChatViewActivity.super.finish();

            }
        }) {

            @Override
            protected Map<String, String> getParams() {


                // Every call is billed one minute more than its minutes field. For example,
                // "05:12" prices 6 minutes, or 12 diamonds; "02:00" prices 3 minutes; and
                // "1:02:03" prices 63 minutes, or 126 diamonds.
                String hours = "0", min = "0";
                int time_spent_min = 0;

                if (time.length == 3) {
                    hours = time[0];
                    min = time[1];
                    time_spent_min = Integer.parseInt(hours) * 60 + Integer.parseInt(min) + 1;

                } else {
                    min = time[0];
                    time_spent_min = Integer.parseInt(min) + 1;
                }

                // two diamonds per started minute
                diamondCost = (time_spent_min * 2);


                Log.e("deducted", String.valueOf(diamondCost));
                Log.e("AccountId", String.valueOf(App.getInstance().getId()));

                Map<String, String> params = new HashMap<>();
                params.put("accountId", Long.toString(App.getInstance().getId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                params.put("callerUserId", Long.toString(App.getInstance().getId()));
                params.put("callerFullname", App.getInstance().getFullname());
                params.put("recieverUserId", userid);
                params.put("recieverFullname", fullname);
                params.put("credits", Integer.toString(diamondCost));
                params.put("callType", "Audio");
                params.put("callHours", hours);
                params.put("callMinutes", min);
                // Seconds always come from the last part of `time`, whether the clock showed two
                // parts or three.
                params.put("callSeconds", time[time.length - 1]);
                params.put("language", "en");


                return params;
            }
        };

        // A 15-second timeout with zero retries means Volley never resends a charge request.
        deductRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(15), 0, 1f));

        App.getInstance().addToRequestQueue(deductRequest);
    }

    @Override
    public void finish() {
        leaveChannel();
        call_duration.stop();
        Log.e("time_duration", time + "");

        if (role == 0) {
            if (!call_deduct) {
                deductDiamonds();
                call_deduct = true;
            }
        } else {
            if (!receive_bonus) {
                getRecievingCallBonus();
                receive_bonus = true;
            }
        }


    }





    /**
     * Mirrors deductDiamonds for the receiving side. On success the app balance is replaced with
     * the server's "updated_balance" instead of being adjusted locally.
     */
    private void getRecievingCallBonus() {
        CustomRequest bonusRequest = new CustomRequest(Request.Method.POST, App.getInstance().getApiUrl() + "api/v2/method/coin.audioBonusAdd",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("DeductResponse", response.toString());
                        try {


                            Log.e("CallingRespons_incom", response.toString());
                            boolean error = response.getBoolean("error");

                            if (!error) {
                                String balance = response.getString("updated_balance");
                                App.getInstance().setBalance(Integer.parseInt(balance));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(VoiceChatViewActivity.this);
                                        alert.setTitle("Call Ended");
                                        alert.setMessage("Receive Call Bonus: " + get_total_coin + " coins");
                                        alert.setCancelable(false);
                                        alert.setPositiveButton("OK", (dialog, which) -> {
                                            Intent i = new Intent(VoiceChatViewActivity.this, MainActivity.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(i);
                                        });
                                        AlertDialog dialog = alert.create();
                                        // The dialog is skipped if the activity is already
                                        // finishing, since a dialog window cannot be attached to
                                        // it then.
                                        if(!isFinishing()) {
                                            dialog.show();
                                        }
                                    }
                                });
                            } else {
                                VoiceChatViewActivity.super.finish();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }


                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                Log.e("ERROR", "Error updating Calling ID");
                VoiceChatViewActivity.super.finish();

            }
        }) {

            @Override
            protected Map<String, String> getParams() {


                // Uses the same started-minute rule as the deduct request, at thirty coins per
                // minute; for example, "12:40" gives 13 minutes and 390 coins.
                String hours = "0", min = "0";


                int time_spent_min = 0;

                if (time.length == 3) {
                    hours = time[0];
                    min = time[1];
                    time_spent_min = Integer.parseInt(hours) * 60 + Integer.parseInt(min) + 1;

                } else {
                    min = time[0];
                    time_spent_min = Integer.parseInt(min) + 1;
                }
                // thirty coins per started minute
                get_total_coin = time_spent_min * 30;

                Log.e("Audio_call_min", time_spent_min + " " + get_total_coin);

                Log.e("AccountId", String.valueOf(App.getInstance().getId()));

                Map<String, String> params = new HashMap<>();
                params.put("accountId", Long.toString(App.getInstance().getId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                params.put("paymentAction", String.valueOf(14));
                params.put("paymentType", "1");
                params.put("credit", String.valueOf(get_total_coin));


                return params;
            }
        };

        bonusRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(15), 0, 1f));

        App.getInstance().addToRequestQueue(bonusRequest);
    }


    @Override
    public void onRemoteInvitationReceived(RemoteInvitation remoteInvitation) {
        Log.i("Incoming Call", "Ignore remote invitation from " + remoteInvitation.getCallerId() + " while in calling");
    }
}
