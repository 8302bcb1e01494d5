/*
 * Plays a live HLS stream for a channel picked from a list fetched over REST, under a rotating
 * banner and beside low/high bitrate switches. onCreate wires everything up: it fixes orientation
 * by screen size, starts a timer that cycles through Global.Banners on the UI thread, sets up the
 * ImageLoader singleton, then requests channels, whose handler fills channelsArrayList and binds
 * it to the list in onFinish. Tapping a channel sends a GET to the channel's node hosts, builds
 * liveUrl from a reply and the channel's streamer, and plays it at the current bitrate. Lifecycle,
 * configuration and back-key callbacks stop or restart playback and switch between normal and
 * full-screen layouts.
 */
package com.prilarex.psimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.prilarex.psimobile.adapters.ChannelListAdapter;
import com.prilarex.psimobile.common.Global;
import com.prilarex.psimobile.net.PSIRestClient;
import com.prilarex.psimobile.objects.Banner;
import com.prilarex.psimobile.objects.Channel;
import com.prilarex.psimobile.objects.Node;
import com.prilarex.psimobile.util.CustomVideoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private final String LOG_TAG = "MainActivity";
    ListView channelListView = null;
    public ProgressDialog progressDialog;
    private ChannelListAdapter adapter = null;
    /**
     * Set on each list tap and read later by the node reply callbacks, which take its streamer to
     * build liveUrl, so a tap made before a reply arrives changes which stream that reply builds.
     */
    private Channel channelPlaying = null;
    public CustomVideoView playerVideoView;
    /**
     * Null until the first switch to landscape, which saves the player's phone layout here so the
     * portrait branch can put it back.
     */
    private LinearLayout.LayoutParams paramsNotFullscreen = null;
    /**
     * Saved by the eye icon tap and put back by the back key, so the tablet player returns to its
     * original size after full screen.
     */
    private FrameLayout.LayoutParams tabletParamsNotFullscreen = null;
    public TextView titleTextView, lowTextView, highTextView;
    public ImageView dummyPlayerImageView, bannerImageView, eyeImageView;
    public RelativeLayout titleLayout, titleBar;
    /**
     * isTablet is true only for XLARGE screens; LARGE and smaller count as phones. isFullScreen is
     * only ever set on the tablet path.
     */
    private Boolean isTablet = false, isFullScreen = false;
    /**
     * Either "300" or "600", appended to liveUrl as "_300" or "_600" before "/playlist.m3u8"; it
     * starts at the value the low button is highlighted for.
     */
    private String bitrate = "300";
    /**
     * Empty until the first node reply arrives; the bitrate buttons only rebuild from it while
     * something is playing.
     */
    private String liveUrl = "";
    /**
     * Index into Global.Banners for the next timer tick, wrapped back to 0 once it passes the end.
     */
    private int bannerPosition = 0;
    private Timer bannerTimer;

    @Override
    protected void onPause() {

        // Playback is stopped rather than paused, so onResume restarts from whatever URI the
        // player still holds.
        if (playerVideoView.isPlaying()) {
            playerVideoView.stopPlayback();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Ends the banner rotation, so its timer thread does not outlive the activity.
        bannerTimer.cancel();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        playerVideoView.start();

        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Landscape copies the player's current params into a new LinearLayout params with zero
        // margins and match_parent size, so the saved object is left untouched; the cast needs the
        // player's parent to be a LinearLayout. It also hides titleLayout, which is only looked up
        // on phones.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(LOG_TAG, "Go Landscape");

            paramsNotFullscreen = (LinearLayout.LayoutParams) playerVideoView.getLayoutParams();

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) paramsNotFullscreen);
            params.setMargins(0, 0, 0, 0);
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            titleLayout.setVisibility(View.GONE);

            playerVideoView.setLayoutParams(params);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleLayout.setVisibility(View.VISIBLE);
            playerVideoView.setLayoutParams(paramsNotFullscreen);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to come before setContentView, or Android throws when the window feature is
        // requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Screen size picks the mode: XLARGE gives a landscape-locked tablet layout, and every
        // other size gives a portrait-locked phone layout.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            isTablet = false;
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            isTablet = true;
        }

        if (isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_main);

        titleTextView = (TextView) findViewById(R.id.titleTextView);
        channelListView = (ListView) findViewById(R.id.channelListView);

        dummyPlayerImageView = (ImageView) findViewById(R.id.dummyPlayerImageView);
        playerVideoView = (CustomVideoView) findViewById(R.id.playerVideoView);
        bannerImageView = (ImageView) findViewById(R.id.bannerImageView);

        lowTextView = (TextView) findViewById(R.id.lowTextView);
        highTextView = (TextView) findViewById(R.id.highTextView);

        // Highlights the low button first, to match the starting bitrate of "300".
        lowTextView.setTextColor(Color.parseColor("#0C4DA2"));

        lowTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (playerVideoView.isPlaying()) {
                    bitrate = "300";
                    Uri videoUri = Uri.parse(liveUrl + "_" + bitrate + "/playlist.m3u8");
                    playerVideoView.setVideoURI(videoUri);
                    playerVideoView.requestFocus();
                    playerVideoView.start();
                    lowTextView.setTextColor(Color.parseColor("#0C4DA2"));
                    highTextView.setTextColor(Color.parseColor("#FFFFFF"));
                }

            }
        });

        highTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the low button, but with "600" and the highlight on the high button.
                if (playerVideoView.isPlaying()) {
                    bitrate = "600";
                    Uri videoUri = Uri.parse(liveUrl + "_" + bitrate + "/playlist.m3u8");
                    playerVideoView.setVideoURI(videoUri);
                    playerVideoView.requestFocus();
                    playerVideoView.start();
                    highTextView.setTextColor(Color.parseColor("#0C4DA2"));
                    lowTextView.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
        });

        // Delay 0 and period 8000 ms: the first tick is queued at once, then one every eight
        // seconds. The timer thread can't touch views, so each tick posts its work to the UI
        // thread. That work runs only after onCreate returns, so ImageLoader is already set up by
        // the time displayImage is called.
        bannerTimer = new Timer();
        bannerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Relies on Global.Banners having been filled by the splash screen; an
                        // empty list leaves the banner untouched.
                        if (Global.Banners.isEmpty())
                            return;

                        // Traced with 3 banners, positions 0, 1 and 2 show in turn; at 3 the else
                        // branch resets to 0 and shows banner 0, then the increment makes it 1, so
                        // the cycle repeats 0, 1, 2, 0.
                        if (bannerPosition < Global.Banners.size()) {
                            final Banner banner = Global.Banners.get(bannerPosition);

                            // A banner without a link is hidden, though its image is still loaded
                            // into the view.
                            if (banner.url == null)
                                bannerImageView.setVisibility(View.INVISIBLE);
                            else
                                bannerImageView.setVisibility(View.VISIBLE);

                            ImageLoader.getInstance().displayImage(banner.imageUrl, bannerImageView);

                            // The click listener is replaced on every tick so that a tap opens the
                            // banner now on screen in whatever app handles ACTION_VIEW.
                            bannerImageView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.url));
                                    startActivity(browserIntent);
                                }
                            });
                        } else {
                            bannerPosition = 0;
                            final Banner banner = Global.Banners.get(bannerPosition);

                            if (banner.url == null)
                                bannerImageView.setVisibility(View.INVISIBLE);
                            else
                                bannerImageView.setVisibility(View.VISIBLE);

                            ImageLoader.getInstance().displayImage(banner.imageUrl, bannerImageView);

                            bannerImageView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.url));
                                    startActivity(browserIntent);
                                }
                            });

                        }

                        // Runs after both branches, so the reset branch leaves the position at 1.
                        bannerPosition++;
                    }
                });
            }
        }, 0, 8000);

        if (isTablet) {
            eyeImageView = (ImageView) findViewById(R.id.eyeImageView);
            titleBar = (RelativeLayout) findViewById(R.id.titleBar);

            // On tablets the eye icon gives full screen by hiding the title bar and channel list
            // and stretching the player; the cast needs the tablet layout to host the player in a
            // FrameLayout.
            eyeImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabletParamsNotFullscreen = (FrameLayout.LayoutParams) playerVideoView.getLayoutParams();

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) tabletParamsNotFullscreen);
                    params.setMargins(0, 0, 0, 0);
                    params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    params.width = RelativeLayout.LayoutParams.MATCH_PARENT;

                    titleBar.setVisibility(View.GONE);
                    channelListView.setVisibility(View.GONE);

                    playerVideoView.setLayoutParams(params);

                    isFullScreen = true;
                }
            });
        } else {
            // Only phones look up titleLayout; onConfigurationChanged uses it, and phones are the
            // only devices that rotate.
            titleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
        }

        // The display size caps decoded image size in the memory cache and saved image size in the
        // disk cache, which re-encodes images as JPEG at quality 75.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCacheExtraOptions(size.x, size.y)
                .discCacheExtraOptions(size.x, size.y, Bitmap.CompressFormat.JPEG, 75)
                .taskExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .taskExecutorForCachedImages(AsyncTask.THREAD_POOL_EXECUTOR)
                .denyCacheImageMultipleSizesInMemory()
                .build();

        ImageLoader.getInstance().init(config);

        // Shared by the response handler, which fills it, the adapter, which shows it, and the
        // item click listener, which indexes it by list position, so positions line up only
        // because the same list backs all three.
        final ArrayList<Channel> channelsArrayList = new ArrayList<>();

        JsonHttpResponseHandler httpResponseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // The dialog is shown when the request starts and dismissed in onFinish.
                progressDialog = ProgressDialog.show(MainActivity.this, null, "Loading...");
            }

            @Override
            public void onFinish() {
                progressDialog.dismiss();
                // The adapter is built in onFinish, not onSuccess, so the list is bound even when
                // parsing stops early, showing whatever channels were added before the error.
                adapter = new ChannelListAdapter(MainActivity.this, R.layout.channel_list, channelsArrayList);
                channelListView.setAdapter(adapter);

            }

            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // Expects {"result": {"channels": [...]}}, with each channel carrying id,
                    // name, description, streamer, logo, status and a nodes array.
                    JSONArray channels = data.getJSONObject("result").getJSONArray("channels");

                    for (int i = 0; i < channels.length(); i++) {
                        JSONObject jsonChannel = channels.getJSONObject(i);

                        // Only channels with status 1 are kept, so list positions count active
                        // channels, not the server's array indexes.
                        if (jsonChannel.getInt("status") == 1) {

                            Channel channel = new Channel();
                            channel.id = jsonChannel.getInt("id");
                            channel.name = jsonChannel.getString("name");
                            channel.description = jsonChannel.getString("description");
                            channel.streamer = jsonChannel.getString("streamer");
                            channel.logo = jsonChannel.getString("logo");
                            channel.nodes = new ArrayList<Node>();

                            JSONArray nodes = jsonChannel.getJSONArray("nodes");

                            for (int j = 0; j < nodes.length(); j++) {
                                JSONObject jsonNode = nodes.getJSONObject(j);

                                Node node = new Node();
                                node.id = jsonNode.getInt("id");
                                node.name = jsonNode.getString("name");
                                node.host = jsonNode.getString("host");
                                node.folder = jsonNode.getString("folder");
                                channel.nodes.add(node);

                            }

                            Log.d(LOG_TAG, "Channel Name: " + channel.name);

                            channelsArrayList.add(channel);
                        }
                    }

                } catch (Exception e) {
                    // Any missing key or bad type ends parsing right there; channels already added
                    // stay in the list.
                    Log.d(LOG_TAG, "Error: " + e.getMessage());
                }
            }
        };

        PSIRestClient restClient = new PSIRestClient();
        restClient.getChannel(httpResponseHandler);

        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Position indexes channelsArrayList, which is the adapter's own list.
                channelPlaying = channelsArrayList.get(position);

                // The first tap swaps the placeholder image for the player; later taps find it
                // already hidden.
                if (dummyPlayerImageView.getVisibility() == View.VISIBLE) {
                    dummyPlayerImageView.setVisibility(View.GONE);
                    playerVideoView.setVisibility(View.VISIBLE);
                }

                // A new client is made on each tap, and each node gets its own GET to node.host.
                AsyncHttpClient client = new AsyncHttpClient();

                int nodeLength = channelPlaying.nodes.size();

                for (int i = 0; i < nodeLength; i++) {

                    Node node = channelPlaying.nodes.get(i);

                    client.get(node.host, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(String response) {
                            // The first nine characters of the reply are dropped and the rest is
                            // taken as the edge host name; a reply shorter than nine characters
                            // makes substring throw.
                            String host = response.substring(9);
                            // The stream URL is the host on port 1935 under liveedge plus the
                            // streamer, and the current bitrate suffix is added when the URI is
                            // built.
                            liveUrl = "http://" + host + ":1935/liveedge/" + channelPlaying.streamer;
                            Uri videoUri = Uri.parse(liveUrl + "_" + bitrate + "/playlist.m3u8");
                            Log.d(LOG_TAG, "host: " + host);
                            playerVideoView.setVideoURI(videoUri);
                            playerVideoView.requestFocus();
                            playerVideoView.start();

                            // Phones follow the sensor orientation once a stream plays
                            if (!isTablet)
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                            // Tablets only log the player's info codes; returning false leaves the
                            // player's default handling in place.
                            if (isTablet) {
                                playerVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                    @Override
                                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                        Log.d(LOG_TAG, "CODE: " + what);

                                        return false;
                                    }
                                });
                            }

                            // Returning false leaves the error to the VideoView's default
                            // handling.
                            playerVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    return false;
                                }
                            });

                            // The media controller is attached once the video size is known. A
                            // pause reported by CustomVideoView stops playback fully and brings
                            // back the placeholder, so the user has to tap a channel again to
                            // restart.
                            playerVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                                        public void onBufferingUpdate(MediaPlayer mp, int percent) {
                                        }
                                    });

                                    mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                                        @Override
                                        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                                            MediaController mc = new MediaController(MainActivity.this);
                                            playerVideoView.setMediaController(mc);
                                            mc.setAnchorView(playerVideoView);

                                            playerVideoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
                                                @Override
                                                public void onPlay() {
                                                    Log.d(LOG_TAG, "Play!");
                                                }

                                                @Override
                                                public void onPause() {
                                                    playerVideoView.stopPlayback();
                                                    mc.setVisibility(View.GONE);

                                                    if (playerVideoView.getVisibility() == View.VISIBLE) {
                                                        playerVideoView.setVisibility(View.GONE);
                                                        dummyPlayerImageView.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });

                        }
                    });

                    // Requests are asynchronous, so this reads the player's state at the moment
                    // each request is queued, not after its reply.
                    if (playerVideoView.isPlaying())
                        break;
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back first leaves tablet full screen by restoring the saved params; otherwise it asks
        // before finishing. Either way it returns true, so the default back action never runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            if (isFullScreen && isTablet) {
                titleBar.setVisibility(View.VISIBLE);
                channelListView.setVisibility(View.VISIBLE);
                playerVideoView.setLayoutParams(tabletParamsNotFullscreen);
                isFullScreen = false;
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.quit)
                        .setMessage(R.string.really_quit)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.finish();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
