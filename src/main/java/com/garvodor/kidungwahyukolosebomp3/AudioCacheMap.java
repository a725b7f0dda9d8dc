package com.garvodor.kidungwahyukolosebomp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by track URL. Downloaded files live in a folder on external
 * storage.
 */
public class AudioCacheMap {

    interface AudioCacheMapListener {
        void onDeleteResult(String fromUri, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheMapListener mapListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(AudioCacheMapListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem getOrAdd(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            String scheme = Uri.parse(key).getScheme();
            item.isLocal = !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
            items.put(key, item);
        }
        return item;
    }

    void setProgress(String key, int progress) {
        if (key != null) {
            getOrAdd(key).progress = progress;
        }
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        if (key != null) {
            getOrAdd(key).status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    void setDownloaded(String key, boolean downloaded) {
        if (key != null) {
            getOrAdd(key).downloaded = downloaded;
        }
    }

    void setPath(String key, String path) {
        if (key != null) {
            getOrAdd(key).localPath = path;
        }
    }

    /**
     * The entry of a URL, or an empty one.
     */
    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * True when the map has an entry for the URL.
     */
    boolean isLoaded(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the URL has a file in the cache, downloaded or not yet.
     */
    boolean isCached(String key) {
        return getItem(key).localPath.length() > 0;
    }

    String getCachePath(String key) {
        return getItem(key).localPath;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * A file in the cache folder named after the URL's last segment, with the URL's hash in front
     * so two URLs never share a file.
     */
    String createCachePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + (name != null ? name : "audio")).getPath();
    }

    /**
     * Adds the other map's entries. For a URL in both, this map's entry stays unless only the
     * other's is downloaded; a second downloaded file of the same URL is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            if (mine == null || (theirs.downloaded && !mine.downloaded)) {
                items.put(key, theirs);
            } else if (theirs.downloaded && !theirs.localPath.equals(mine.localPath)) {
                final String path = theirs.localPath;
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (mapListener != null) {
                            mapListener.onDeleteResult(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Reads the app file of that name; FileNotFoundException when there is none.
     */
    void load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int count = in.readInt(); count > 0; --count) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.localPath = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.isLocal = in.readBoolean();
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        } finally {
            in.close();
        }
    }

    void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.localPath);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.isLocal);
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
