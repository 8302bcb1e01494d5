/*
 * Mutable record of a node's host, folder, name and status.
 */
package com.prilarex.psimobile.objects;

public class Node {
    public int id;
    public String host;
    public String folder;
    public String name;
    public int status;
}
