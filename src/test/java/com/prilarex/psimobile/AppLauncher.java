/*
 * Moves the app from the launcher intent through each activity's start request, using open to
 * build and run the named activity and ReplyServer.waitFor to let the main looper work. It then
 * reads the main screen's adapter and clicks the banner. It starts no ReplyServer, so requests go
 * to whatever psi.url names, or to the default base URL.
 */
package com.prilarex.psimobile;

import static com.prilarex.psimobile.ReplyServer.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.prilarex.psimobile.common.Global;
import com.prilarex.psimobile.objects.Channel;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on its host here, Robolectric: starts the launcher activity that the manifest
 * declares, follows each activity that it starts, as Android would, until the main screen has its
 * channel list, then prints what that screen shows. Run with mvn -q test -Dtest=AppLauncher;
 * surefire's default includes leave it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and open would then throw.
        Activity activity = open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        while (!(activity instanceof MainActivity)) {
            Activity current = activity;
            waitFor(() -> {
                // Each poll moves the looper clock on by 10 ms, so delayed posts such as a splash
                // delay run without real waiting; waitFor fails after 10 s of real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                return shadowOf(current).peekNextStartedActivity() != null;
            });
            activity = open(shadowOf(current).getNextStartedActivity());
        }

        MainActivity main = (MainActivity) activity;
        // With banners loaded, the wait also covers the banner view getting its click listener, so
        // the click below can open something; with none, only the channel list is awaited.
        waitFor(() -> main.channelListView.getAdapter() != null
                && (Global.Banners.isEmpty() || main.bannerImageView.hasOnClickListeners()));

        ListAdapter channels = main.channelListView.getAdapter();
        System.out.println("Channels listed:");
        for (int i = 0; i < channels.getCount(); i++) {
            Channel channel = (Channel) channels.getItem(i);
            System.out.println("  " + channel.name + ", logo " + channel.logo);
        }
        main.bannerImageView.performClick();
        Intent banner = shadowOf(main).getNextStartedActivity();
        // getNextStartedActivity gives null when the click started nothing, printed as none.
        System.out.println("Banner shown, linking to: " + (banner == null ? "none" : banner.getDataString()));
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; asSubclass throws ClassCastException if that class is
        // not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its startup
        // requests are sent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
