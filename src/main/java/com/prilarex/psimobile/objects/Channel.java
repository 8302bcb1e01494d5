/*
 * Mutable channel record with nested Bitrate entries and a Node list; ordinal is kept as a string.
 */
package com.prilarex.psimobile.objects;

import java.util.ArrayList;

public class Channel {
    public int id;
    public int category_id;
    public String name;
    public String description;
    public String logo;
    public String ordinal;
    public int status;

    public ArrayList<Bitrate> bitrates;

    /**
     * Non-static inner class, so each instance needs an enclosing Channel.
     */
    public class Bitrate {
        public int id;
        public int value;
        public String name;
        public int status;
    }

    public String streamer;
    public ArrayList<Node> nodes;
}
