/*
 * Shows a splash screen, checks for a network, then fetches the banner list into Global.Banners,
 * which MainActivity's banner timer reads. When the request finishes, whether it succeeded or
 * failed, a one-second delay passes before MainActivity is started and the splash finishes. With
 * no network, a dialog appears instead, and its OK button closes the app.
 */
package com.prilarex.psimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.Window;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.prilarex.psimobile.common.Global;
import com.prilarex.psimobile.net.PSIRestClient;
import com.prilarex.psimobile.objects.Banner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    // Splash screen timer
    private final int SPLASH_DISPLAY_LENGHT = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Uses the same rule as MainActivity: only XLARGE screens are locked to landscape.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_splash);

        if (!isConnected()) {
            showDialog();
        } else {
            JsonHttpResponseHandler bannerResponseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {

                    // Posted from onFinish, so MainActivity opens even when the request or its
                    // parsing fails.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // This method will be executed once the timer is over
                            // Start your app main activity
                            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                            SplashActivity.this.startActivity(mainIntent);
                            // close the activity
                            SplashActivity.this.finish();
                        }
                    }, SPLASH_DISPLAY_LENGHT);
                }

                @Override
                public void onSuccess(JSONObject data) {

                    // A fresh list is made before parsing, so a parse error leaves the banners
                    // read so far rather than null.
                    Global.Banners = new ArrayList<Banner>();

                    try {
                        // Expects {"result": {"banners": [...]}}, where the image comes from
                        // mobile_thumbnail.
                        JSONArray banners = data.getJSONObject("result").getJSONArray("banners");

                        for (int j = 0; j < banners.length(); j++) {
                            JSONObject jsonBanner = banners.getJSONObject(j);

                            Banner banner = new Banner();
                            banner.id = jsonBanner.getInt("id");
                            banner.url = jsonBanner.getString("url");
                            banner.imageUrl = jsonBanner.getString("mobile_thumbnail");

                            Global.Banners.add(banner);
                        }

                    } catch (JSONException e) {

                    }
                }
            };

            PSIRestClient restClient = new PSIRestClient();
            restClient.getBanners(bannerResponseHandler);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.splash, menu);
        return true;
    }

    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    protected boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

        if (ni != null && ni.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

        /**
         * Because the dialog can be cancelled, dismissing it with back leaves the splash on screen
         * with no request sent; only OK finishes the activity.
         */
        protected void showDialog() {
            new AlertDialog.Builder(this)
                    .setMessage("Please Check Your Internet Connection and Try Again")
                    .setTitle("Network Error")
                    .setCancelable(true)
                    .setNeutralButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    SplashActivity.this.finish();
                                }
                            })
                    .show();
        }
}
