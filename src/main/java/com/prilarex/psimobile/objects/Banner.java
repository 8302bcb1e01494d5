/*
 * Mutable data holder with a numeric id and two string addresses.
 */
package com.prilarex.psimobile.objects;

public class Banner {
    public int id;
    public String imageUrl;
    public String url;
}
