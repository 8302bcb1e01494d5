/*
 * Holds app-wide static state shared across callers: a banner list that starts empty and a channel
 * list that stays null until setChannels runs.
 */
package com.prilarex.psimobile.common;

import com.prilarex.psimobile.objects.Banner;
import com.prilarex.psimobile.objects.Channel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class Global {
    public static ArrayList<Banner> Banners = new ArrayList<Banner>();
    private static ArrayList<Channel> channels;

    public static ArrayList<Channel> getChannels() {
        return channels;
    }

    public static void setChannels(ArrayList<Channel> value) {
        channels = value;
    }

    /**
     * Each call builds a fresh options object that caches images in memory and on disc.
     */
    public static DisplayImageOptions getDisplayOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .delayBeforeLoading(10)
                .build();
    }

}
