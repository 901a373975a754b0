/*
 * Application object that holds the process-wide state. onCreate stores this instance for
 * getInstance, opens the settings preferences and creates the one RTM client, so getInstance
 * returns null before that point. Each getter reads the settings on every call and gives a default
 * when the key is missing. The setters write back with apply. Every Volley request goes through a
 * single queue that is built on first use.
 */
package com.aldevan.dating.app;

import android.app.Application;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.aldevan.dating.R;

import io.agora.rtm.RtmClient;

public class App extends Application {

    // the signed-in account and the API's address, as the app's sign-in writes them
    public static final String SETTINGS = "settings";

    private static App mInstance;

    private SharedPreferences settings;
    private RequestQueue mRequestQueue;
    private RtmClient mRtmClient;

    public static App getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        mRtmClient = RtmClient.createInstance(this, getString(R.string.agora_app_id));
    }

    public String getApiUrl() {
        return settings.getString("api", "https://api.example/");
    }

    public long getId() {
        // 0 means no account is signed in.
        return settings.getLong("id", 0);
    }

    public String getAccessToken() {
        return settings.getString("accessToken", "");
    }

    public String getFullname() {
        return settings.getString("fullname", "");
    }

    public int getDiamondBalance() {
        return settings.getInt("diamonds", 0);
    }

    public void setDiamondBalance(int diamonds) {
        // apply updates the in-memory value at once and writes to disk later, so a getter called
        // next already sees the new balance.
        settings.edit().putInt("diamonds", diamonds).apply();
    }

    public void setBalance(int balance) {
        settings.edit().putInt("balance", balance).apply();
    }

    public RtmClient getRtmClient() {
        return mRtmClient;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Built on the first request and reused for every request after it.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        mRequestQueue.add(request);
    }
}
