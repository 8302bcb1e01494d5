/*
 * Checks the main screen against a local ReplyServer that serves two channels, of which one is
 * listed. The tests cover the listing, playback from the load balancer's host, bitrate switching,
 * pause, banner rotation and links, the landscape and tablet full-screen layouts, and the quit
 * dialog. Each test calls open(), which waits on the looper until the channel adapter is set. The
 * server is created before each test and stopped after it, and the shared Global.Banners list is
 * put back, so one test's banners do not leak into the next.
 */
package com.prilarex.psimobile;

import static com.prilarex.psimobile.ReplyServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prilarex.psimobile.common.Global;
import com.prilarex.psimobile.objects.Banner;
import com.prilarex.psimobile.objects.Channel;

import java.util.ArrayList;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The colour of the selected bitrate label; the unselected label is white.
     */
    private static final int BLUE = Color.parseColor("#0C4DA2");

    /**
     * Taken when JUnit creates the instance for each test, before the test replaces
     * Global.Banners, and restored in stopServer.
     */
    private final ArrayList<Banner> bannersBefore = Global.Banners;
    private ReplyServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new ReplyServer();
        server.serveChannels();
    }

    @After
    public void stopServer() {
        server.stop();
        Global.Banners = bannersBefore;
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> activity.channelListView.getAdapter() != null);
    }

    private View row(int position) {
        // Asks for a fresh row with no view to recycle, so the adapter starts the logo request for
        // it.
        return activity.channelListView.getAdapter().getView(position, null, activity.channelListView);
    }

    private String playingUri() {
        return shadowOf(activity.playerVideoView).getVideoURIString();
    }

    private void playFirstChannel() throws Exception {
        activity.channelListView.performItemClick(row(0), 0, 0);
        // Playback starts only after the load balancer's reply is delivered, so the video URI
        // appears only once the looper has run that reply.
        waitFor(() -> playingUri() != null);
    }

    @Test
    public void listsOnlyChannelsWithStatusOneEachWithItsLogo() throws Exception {
        open();

        ListAdapter adapter = activity.channelListView.getAdapter();
        // Of the two channels served, only "news" has status 1, so the count is 1.
        assertEquals(1, adapter.getCount());
        assertEquals("news", ((Channel) adapter.getItem(0)).name);
        ImageView logo = (ImageView) row(0).findViewById(R.id.logoImageView);
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(logo).startsWith(server.url("/news.png")));
        // The progress dialog must be gone once the list is shown.
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void tappingARowPlaysTheStreamOfTheLoadBalancersHost() throws Exception {
        open();
        playFirstChannel();

        // The host localhost comes from the reply redirect=localhost, the node name edge after the
        // folder live gives liveedge, and the streamer news at the low bitrate gives news_300.
        assertEquals("http://localhost:1935/liveedge/news_300/playlist.m3u8", playingUri());
        assertEquals(View.GONE, activity.dummyPlayerImageView.getVisibility());
        assertEquals(View.VISIBLE, activity.playerVideoView.getVisibility());
        // Once a stream plays, the screen follows the sensor instead of a fixed orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        // Pausing the activity must stop playback.
        controller.pause();
        assertFalse(activity.playerVideoView.isPlaying());
    }

    @Test
    public void bitrateSwitchesOnlyWhilePlaying() throws Exception {
        open();
        // With nothing playing, the high label's click must leave the URI null and keep low
        // selected.
        activity.playerVideoView.stopPlayback();
        activity.highTextView.performClick();
        assertNull(playingUri());
        assertEquals(BLUE, activity.lowTextView.getCurrentTextColor());
        assertEquals(Color.WHITE, activity.highTextView.getCurrentTextColor());

        playFirstChannel();
        activity.highTextView.performClick();
        // The high bitrate swaps news_300 for news_600 in the same address.
        assertEquals("http://localhost:1935/liveedge/news_600/playlist.m3u8", playingUri());
        assertEquals(BLUE, activity.highTextView.getCurrentTextColor());
        assertEquals(Color.WHITE, activity.lowTextView.getCurrentTextColor());

        activity.lowTextView.performClick();
        assertEquals("http://localhost:1935/liveedge/news_300/playlist.m3u8", playingUri());
        assertEquals(BLUE, activity.lowTextView.getCurrentTextColor());
        assertEquals(Color.WHITE, activity.highTextView.getCurrentTextColor());
    }

    @Test
    public void pauseStopsTheStreamAndBringsThePlaceholderBack() throws Exception {
        open();
        playFirstChannel();
        // The one-element array lets the anonymous MediaPlayer hand out the size listener that the
        // app sets on it.
        MediaPlayer.OnVideoSizeChangedListener[] sizeListener = new MediaPlayer.OnVideoSizeChangedListener[1];
        MediaPlayer player = new MediaPlayer() {
            @Override
            public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
                sizeListener[0] = listener;
            }
        };
        // Calls the video view's prepared listener by hand; the app must set a size listener on
        // the player there, or sizeListener[0] stays null and the next line throws.
        shadowOf(activity.playerVideoView).getOnPreparedListener().onPrepared(player);
        sizeListener[0].onVideoSizeChanged(player, 640, 360);

        // Goes through CustomVideoView.pause, whose listener must hide the video and show the
        // placeholder again.
        activity.playerVideoView.pause();

        assertFalse(activity.playerVideoView.isPlaying());
        assertEquals(View.GONE, activity.playerVideoView.getVisibility());
        assertEquals(View.VISIBLE, activity.dummyPlayerImageView.getVisibility());
    }

    private String shownBannerLink() {
        activity.bannerImageView.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        if (browser == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    @Test
    public void bannersRotateEveryEightSecondsOpenTheirLinkAndHideOnlyWhileOneHasNone() throws Exception {
        // Two banners whose images this server answers with 404, since no reply is stored for
        // them.
        Global.Banners = new ArrayList<>();
        for (String name : new String[] {"one", "two"}) {
            Banner banner = new Banner();
            banner.url = "http://example.com/" + name;
            banner.imageUrl = server.url("/" + name + ".png");
            Global.Banners.add(banner);
        }
        // The second banner has no link, so the view must be invisible while it is up.
        Global.Banners.get(1).url = null;
        open();

        waitFor(() -> "http://example.com/one".equals(shownBannerLink()));
        // Each of these waits spans one rotation on a real timer thread, which must come within
        // waitFor's 10 s.
        waitFor(() -> activity.bannerImageView.getVisibility() == View.INVISIBLE);
        waitFor(() -> activity.bannerImageView.getVisibility() == View.VISIBLE);
        // After a full round the first banner and its link are back.
        assertEquals("http://example.com/one", shownBannerLink());
    }

    @Test
    public void phoneTurnedToLandscapeFillsTheScreenAndBack() throws Exception {
        open();
        ViewGroup.LayoutParams normal = activity.playerVideoView.getLayoutParams();

        RuntimeEnvironment.setQualifiers("+land");
        // Only the orientation qualifier changes; configurationChange delivers it to the running
        // activity.
        controller.configurationChange();
        // The same instance shows that the activity handles the change itself and is not
        // recreated.
        assertSame(activity, controller.get());
        assertEquals(View.GONE, activity.titleLayout.getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.playerVideoView.getLayoutParams().height);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.VISIBLE, activity.titleLayout.getVisibility());
        // The original layout params object must be put back, not a copy.
        assertSame(normal, activity.playerVideoView.getLayoutParams());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletEyeIconFillsTheFrameAndBackRestoresIt() throws Exception {
        open();
        ViewGroup.LayoutParams normal = activity.playerVideoView.getLayoutParams();

        // On an xlarge landscape screen the eye icon hides the title bar and list and widens the
        // player.
        activity.eyeImageView.performClick();
        assertEquals(View.GONE, activity.titleBar.getVisibility());
        assertEquals(View.GONE, activity.channelListView.getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.playerVideoView.getLayoutParams().width);

        // Back first leaves the full frame instead of asking to quit.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, activity.titleBar.getVisibility());
        assertEquals(View.VISIBLE, activity.channelListView.getVisibility());
        assertSame(normal, activity.playerVideoView.getLayoutParams());
        // The latest dialog is still the progress dialog, so this back press opened no quit
        // dialog.
        assertSame(activity.progressDialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backAsksToQuitAndOnlyYesClosesAndEndsTheBannerTimer() throws Exception {
        // Timer threads left by earlier tests are set aside, so only the one this activity starts
        // is counted.
        Set<Thread> before = timerThreads();
        open();
        Set<Thread> timers = timerThreads();
        timers.removeAll(before);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit", shadowOf(dialog).getTitle().toString());
        assertEquals("Do you really want to quit?", shadowOf(dialog).getMessage().toString());
        // No closes the dialog; the looper must run before any finish would take effect.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Destroying the activity must end the banner timer, whose thread must stop within a
        // second.
        controller.pause().stop().destroy();
        assertEquals(1, timers.size());
        Thread timer = timers.iterator().next();
        timer.join(1000);
        assertFalse(timer.isAlive());
    }

    private static Set<Thread> timerThreads() {
        // java.util.Timer names its threads Timer-N by default.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }
}
