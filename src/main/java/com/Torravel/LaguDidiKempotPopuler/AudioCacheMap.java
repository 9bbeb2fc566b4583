/*
 * An audio cache: its CacheItems keyed by URL, their files in the cache folder on external storage.
 * Used from the main thread and from worker threads, hence synchronized. Status changes go to the
 * statusListener; a file dropped when two caches are merged goes to the removalListener. A cache is
 * stored in a file as a count followed by each entry's URL, file name, state, pinned flag and
 * playback position.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class AudioCacheMap {

    public interface EntryRemovalListener {
        void onEntryRemoved(String fromUri, String toPath, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new HashMap<>();
    StatusListener statusListener;
    EntryRemovalListener removalListener;

    public AudioCacheMap(EntryRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private static boolean hasFile(CacheItem item) {
        return item.pinned && item.fileName != null && item.fileName.length() > 0;
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && hasFile(item);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : null;
    }

    public void setStatus(String url, CacheItem.CacheState status) {
        synchronized (this) {
            item(url).state = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).pinned = downloaded;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public synchronized void setPath(String url, String path) {
        item(url).fileName = new File(path).getName();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Torravel.LaguDidiKempotPopuler/cache/audio").getPath();
    }

    /** The full path of a tracked URL's file, or of a file name in the cache folder. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /** A path in the cache folder, named after the URL, that no file or other entry uses. */
    public synchronized String createPath(String url) {
        String name = URLUtil.guessFileName(url, null, null);
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isNamed(file.getName()); ++i) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isNamed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the other cache's entries, which win unless only this cache has the URL's file. When
     * both have a file for a URL, this cache's file is deleted.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                String url = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(url);
                if (mine != null && hasFile(mine) && !hasFile(theirs)) {
                    continue;
                }
                if (mine != null && hasFile(mine) && !mine.fileName.equals(theirs.fileName)) {
                    File file = new File(getDirectory(), mine.fileName);
                    boolean deleted = file.delete();
                    if (removalListener != null) {
                        removalListener.onEntryRemoved(url, file.getPath(), deleted);
                    }
                }
                items.put(url, theirs);
            }
        }
    }

    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        for (int count = in.readInt(); count > 0; --count) {
            CacheItem item = new CacheItem();
            String url = in.readUTF();
            item.fileName = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            items.put(url, item);
        }
    }
}
