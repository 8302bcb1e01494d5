/*
 * Checks the splash screen against a fresh ReplyServer per test: the orientation lock by screen
 * size, the settings menu, the offline dialog, loading banners before opening the main screen one
 * second later, and opening the channels even when the banner request fails. Global.Banners is
 * saved and restored around each test, since the splash writes into it.
 */
package com.prilarex.psimobile;

import static com.prilarex.psimobile.ReplyServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;

import com.prilarex.psimobile.common.Global;
import com.prilarex.psimobile.objects.Banner;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final ArrayList<Banner> bannersBefore = Global.Banners;
    private ReplyServer server;

    @Before
    public void startServer() throws Exception {
        server = new ReplyServer();
    }

    @After
    public void stopServer() {
        server.stop();
        Global.Banners = bannersBefore;
    }

    @Test
    public void startLocksPortraitAndOffersSettings() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, splash.getRequestedOrientation());
        Menu menu = new RoboMenu(splash);
        splash.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.getItem(0).getTitle().toString());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void startLocksLandscapeOnXlargeScreens() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, splash.getRequestedOrientation());
    }

    @Test
    public void offlineStartShowsTheDialogAndSendsNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the splash must treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network Error", shadowOf(dialog).getTitle().toString());

        // Cancelling the dialog alone must not finish the activity; only its neutral button does.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isFinishing());
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // A short pause gives any stray request time to reach the server before the count is read.
        Thread.sleep(100);
        assertEquals(0, server.requests.get());
    }

    @Test
    public void bannersAreLoadedThenMainActivityOpensOneSecondLater() throws Exception {
        // The JSON field mobile_thumbnail must end up as the banner's imageUrl.
        server.replies.put(ReplyServer.BANNERS_PATH, "{\"result\":{\"banners\":["
                + "{\"id\":7,\"url\":\"http://example.com/seven\",\"mobile_thumbnail\":\"" + server.url("/seven.png") + "\"}]}}");

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Waits until the banner is parsed and a delayed task is queued; getNextScheduledTaskTime
        // is zero while nothing is queued.
        waitFor(() -> Global.Banners.size() == 1 && !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());

        Banner banner = Global.Banners.get(0);
        assertEquals(7, banner.id);
        assertEquals("http://example.com/seven", banner.url);
        assertEquals(server.url("/seven.png"), banner.imageUrl);
        // Nothing has started before the delay runs out.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Moving the looper clock on by one second runs the delayed start of MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void failedBannerRequestStillOpensTheChannels() throws Exception {
        // Only channels are served, so the banner path answers 404.
        server.serveChannels();

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        waitFor(() -> {
            // Each poll moves the looper clock on by one second, so the splash delay runs without
            // real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return splash.isFinishing();
        });
        // Opens the main screen with the very intent that the splash started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();

        // The banner timer ticks at once; a missing banner list would throw here.
        waitFor(() -> main.channelListView.getAdapter() != null);
        assertEquals(1, main.channelListView.getAdapter().getCount());
        // A failed banner request must leave Global.Banners empty rather than null.
        assertTrue(Global.Banners.isEmpty());
    }
}
