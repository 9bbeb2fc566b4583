/*
 * A live stream's listener stats, as the stream server's stats page gives them.
 */
package com.Torravel.LaguDidiKempotPopuler;

public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats(new int[6], "");

    public final int currentListeners;
    /** Non-zero while the stream is on air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private ListenerStats(int[] values, String songTitle) {
        currentListeners = values[0];
        status = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.songTitle = songTitle;
    }

    /** The stats of no stream; always the same object. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a SHOUTCAST stats page (/7.html), whose text is the line
     * current,status,peak,max,unique,bitrate,songtitle; null when the page holds no such line.
     */
    static ListenerStats parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++)
                values[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new ListenerStats(values, fields[6]);
    }
}
