/*
 * Keeps the audio cache index (an AudioCacheMap) for the cache file named by currentFilename, and
 * fills it by downloading, talking to helper services only through intents and local broadcasts.
 * download() marks an entry QUEUED, enters the foreground and starts FileDownloader.
 * FileDownloaderReceiver turns that service's results into map status changes and
 * AudioCache.broadcast events, and passes results for other cache files to AudioCacheUpdater.
 * Loads and saves run in AudioCacheLoader and AudioCacheSaver, which are given a map through the
 * static filename registry; loadingFilename and savingFilename block duplicate runs. Each status
 * change stamps lastChangeTime, and when the last active download ends the map is saved if it is
 * dirty and the notification is removed.
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.garvodor.kidungwahyukolosebomp3.AudioCacheMap.AudioCacheMapListener;
import com.garvodor.kidungwahyukolosebomp3.CacheItem.CacheStatus;
import com.garvodor.kidungwahyukolosebomp3.FileDeleter.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose map is cacheMap. download() stamps it on each FileDownloader
     * request, and every downloader broadcast is compared against it to decide whether the result
     * belongs to the current file.
     */
    String currentFilename = "";
    /**
     * Cache file that an AudioCacheLoader run was started for. An empty string means no load is in
     * progress; loadFile sets it and the loader receiver clears it.
     */
    private String loadingFilename;
    /**
     * If this holds a name when a save finishes, is cancelled or fails, that file is loaded next.
     * loadFile and the LOADED handler clear it once that name has been loaded.
     */
    private String queuedFilename = "";

    /**
     * Number of downloads holding the service in the foreground. addActiveDownload raises it, and
     * each counted DOWNLOADED, CANCELLED or ERROR lowers it. It is clamped at zero, and reaching
     * zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight. The set is created lazily and set back to null whenever it
     * empties, so isPending and every removal site check it for null first.
     */
    private Set<String> pendingUrls;

    /**
     * Time in milliseconds of the last map status change. lastSaveTime is the time of the last
     * confirmed save, and the map is dirty while this value is larger.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * File an AudioCacheSaver run was started for. An empty string means none; the saver receiver
     * clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built once and reused, so progress updates and the foreground notification share the same
     * builder settings.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    LocalBroadcastManager localBroadcast;

    /**
     * Static, so the helper services, which receive only a filename extra, and this service share
     * one filename-to-map table. registerMap is called before a saver starts so the map is already
     * present under that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;


    /**
     * Receives delete results from the map and turns them into a DELETED broadcast or an ERROR
     * broadcast carrying the localized message with the path.
     */
    private AudioCacheMapListener mapListener = new AudioCacheMapListener() {
        @Override
        public final void onDeleteResult(String fromUri, String path, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map currently in use. switchMap and the merge branch of the loader receiver replace it,
     * and onDestroy sets it to null, which is why the API methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to every map made current. Each change stamps lastChangeTime, which makes the cache
     * dirty, then broadcasts STATUS_CHANGE and finally calls the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String path, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(path, status);
            if (listener != null) {
                listener.onStatusChanged(path, status);
            }
        }
    };

    private StatusListener listener;

    /**
     * A null or empty filename does nothing. The table is created on first use. A null map removes
     * the entry, because ConcurrentHashMap does not accept null values.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes into the private "AudioCacheService" preferences. An
     * empty name returns false. Unlike markNotFound there is no null check, so callers must pass a
     * non-null name.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Starts a save only while dirty. For example, lastChangeTime 5000 and lastSaveTime 4000 start
     * a saver, while equal values do not.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Nothing happens for an empty name, a null map, or a name already being saved. The map is
     * registered under the name before the saver starts, because the intent carries only the
     * filename. savingFilename stays set until the saver reports back, so repeated calls for the
     * same file are dropped until then.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent service = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            service.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, service);
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Sets the flag read by isNotFound. apply() writes to disk asynchronously, but the in-memory
     * preferences change at once, so an isNotFound call right after this sees true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Uses a strict comparison, so a change stamped in the same millisecond as the last save
     * counts as saved.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The "audio_cache" channel id must match the channel created in onCreate on Android O and
     * later. setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Because it is a set, starting the same URL twice, once in download() and again on
     * DOWNLOADING, stores it only once.
     */
    private void trackPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. It is used when a load, a save or a
     * download fails without a usable message.
     */
    final void broadcastEmptyError() {
        Intent intent = new Intent();
        intent.setAction("com.garvodor.kidungwahyukolosebomp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Saves the current cacheMap under the given name, whichever file that name refers to. An
     * empty name or a save already running for it is ignored by startSaver.
     */
    final void queueSave(String filename) {
        startSaver(filename, cacheMap);
    }

    /*
    * Implements AudioCacheApi; these pass through to the current cacheMap.
    * */
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    public final CacheItem getItem(String key) {
        CacheItem result;
        // With no map, such as after onDestroy, callers get CacheItem.empty() instead of a lookup.
        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean isLoaded(String key) {
        return cacheMap != null && cacheMap.isLoaded(key);
    }

    public final boolean isCached(String url) {
        return cacheMap != null && cacheMap.isCached(url);
    }

    public final String getCachePath(String url) {
        return cacheMap != null ? cacheMap.getCachePath(url) : "";
    }

    /**
     * The file of a cache entry's local path, which may be a file: URI.
     */
    final String getLocalPath(String path) {
        return path.startsWith("file:") ? Uri.parse(path).getPath() : path;
    }

    public final boolean enqueueDownload(String fromUri) {
        // Downloads without overwrite and without autoplay, so an entry already cached with its
        // file present only gets the ALREADY_IN_CACHE broadcast.
        return download(fromUri, false, false, null);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvodor.kidungwahyukolosebomp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String filename, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.garvodor.kidungwahyukolosebomp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.STATUS", status.name());
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILE", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void loadFile(String filename) {
        // Duplicate requests for a load already in progress are ignored. The marker is cleared by
        // the loader's LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcasts.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // The marker is set before the service starts, so a second call arriving before the
            // loader reports back is dropped.
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(service);
            // Starting the load for the name waiting in queuedFilename fulfils that request, so
            // the saver receiver will not start it a second time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvodor.kidungwahyukolosebomp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastError(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.garvodor.kidungwahyukolosebomp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILE", file);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvodor.kidungwahyukolosebomp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvodor.kidungwahyukolosebomp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader broadcasts. Each branch acts on the current map only when the
     * download was started for the current cache file, or when its URL is also loaded in the
     * current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String itemFilename = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUDIO_CACHE_FILENAME");
            // download() stamps AUDIO_CACHE_FILENAME with currentFilename when it starts. If
            // another file has been made current since then, this is false even for a download
            // started by this service.
            boolean onCurrentFile = itemFilename != null && itemFilename.equals(currentFilename);

            if ("com.garvodor.kidungwahyukolosebomp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Broadcast from FileDownloader that a download to cache has started.
                String fromUri = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download stamped with another cache file still updates the current map
                    // when the same URL is loaded in it.
                    if (onCurrentFile || cacheMap.isLoaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        // Recorded as pending so the later DOWNLOADED, CANCELLED or ERROR for this
                        // URL is counted against activeDownloads.
                        trackPending(fromUri);
                        // Pass the broadcast on to listeners
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.garvodor.kidungwahyukolosebomp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Process broadcast from FileDownloader that a download to cache has finished.
                String fromUri = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (onCurrentFile || cacheMap.isLoaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.TO_PATH");
                        // The entry is marked downloaded before its status becomes DOWNLOADED, so
                        // anything reacting to the status change finds the entry already
                        // downloaded.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);


                        // The autoplay PendingIntent travels in the downloader broadcast. It is
                        // sent only after the map is updated, so its target finds the entry
                        // downloaded.
                        boolean autoplay = intent.getBooleanExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // The autoplay target is gone; nothing to do.
                                }
                            }
                        }

                        // Only downloads counted as active release the foreground state
                        boolean wasActive = onCurrentFile || isPending(fromUri);
                        // wasActive is computed before this removal, because afterwards isPending
                        // returns false. The URL is also removed before DOWNLOADED is broadcast,
                        // so receivers of that broadcast see it as no longer pending.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasActive) {
                            // For example, with two downloads active, the first completion takes
                            // the count to 1 and the service stays in the foreground. The second
                            // takes it to 0, which starts a save if dirty and then removes the
                            // notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Let AudioCacheUpdater record the download in the cache file it belongs to
                    if (!onCurrentFile) {
                        // Runs independently of the block above. A download stamped with another
                        // cache file can update the current map there and still be forwarded here.
                        // The updater gets every original extra plus KEY and PATH, and its results
                        // come back to AudioCacheUpdaterReceiver.
                        String toPath = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.TO_PATH");
                        if (itemFilename != null && !itemFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent copyIntent =
                                    new Intent("com.garvodor.kidungwahyukolosebomp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                            AudioCacheUpdater.class);
                            if (intent != null) {
                                copyIntent.putExtras(intent.getExtras());
                            }
                            copyIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUDIO_CACHE_FILENAME", itemFilename);
                            copyIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.KEY", fromUri);
                            copyIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.PATH", toPath);
                            // Started as a foreground service, like the saver, so it can run while
                            // the app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, copyIntent);
                        }
                    }

                }
            }

            if ("com.garvodor.kidungwahyukolosebomp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Broadcast from FileDownloader with a download progress update.
                String fromUri = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (onCurrentFile || cacheMap.isLoaded(fromUri)) {
                        long progress = intent.getLongExtra("com.garvodor.kidungwahyukolosebomp3.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.garvodor.kidungwahyukolosebomp3.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.TO_PATH");

                        // The notification text is the last path segment. For example,
                        // "/cache/audio/song.mp3" gives "song.mp3", a path using only backslashes
                        // is split at the last backslash, and a path with no separator is shown
                        // whole.
                        String title = "";
                        if (toPath != null) {
                            title = toPath;
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                title = toPath.substring(index + 1);
                            }
                        }

                        // The progress values arrive in bytes and are narrowed to int for
                        // setProgress. Missing extras default to 0.
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification = builder
                                .setContentText(title)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id that download() passes to startForeground, so each
                        // update replaces the foreground notification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.garvodor.kidungwahyukolosebomp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Process broadcast from FileDownloader that a download to cache was cancelled.
                String fromUri = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (onCurrentFile || cacheMap.isLoaded(fromUri)) {
                        // The status is always set to CANCELLED. The pending set and the counter
                        // are touched only when this download was counted, so a cancel for an
                        // untracked URL cannot push activeDownloads down.
                        cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
                        if (onCurrentFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.garvodor.kidungwahyukolosebomp3.FileDownloader.broadcast.ERROR".equals(action)) {
                // Process broadcast from FileDownloader that a download to cache has errored.
                String fromUri = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (onCurrentFile || cacheMap.isLoaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheStatus.ERROR);
                        String error = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            // The one-argument overload sends ERROR with the message and no FILE
                            // extra. A missing or empty message falls back to ERROR with an empty
                            // FILE and no message.
                            broadcastError(error);
                        } else {
                            broadcastEmptyError();
                        }
                        if (onCurrentFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are matched against savingFilename, so a late broadcast for another file is ignored.
     * Only SAVED moves lastSaveTime. All three outcomes clear savingFilename and then start any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvodor.kidungwahyukolosebomp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when SAVED arrives, so every change with an earlier lastChangeTime
                    // counts as saved from now on.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.garvodor.kidungwahyukolosebomp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME", filename);
                    // Re-broadcast under the AudioCache action, so listeners only need to follow
                    // this service's broadcasts.
                    localBroadcast.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        // loadFile already clears the queue when it starts that name. Clearing it
                        // here also covers a call that loadFile dropped because that name is
                        // already loading.
                        queuedFilename = "";
                    }
                }
            }

            if ("com.garvodor.kidungwahyukolosebomp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Listeners get the same CANCELLED broadcast that a cancelled load produces,
                    // carrying this filename.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.garvodor.kidungwahyukolosebomp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save is reported without a message, the same way as a failed load.
                    broadcastEmptyError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Loads flagged MERGE_AND_DELETE fold another cache file
     * into the current map. Other loads are applied only when they are for currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvodor.kidungwahyukolosebomp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In a merge-and-delete load, the registered map of the loaded file takes in
                    // the current entries, becomes current, and is registered under
                    // currentFilename. The file itself is then deleted and flagged not found, so
                    // isNotFound reports it afterwards.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.garvodor.kidungwahyukolosebomp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // Merging the current file into itself is skipped, and nothing happens
                        // when no map is registered under the loaded name.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getMap(filename);

                            if (map != null) {
                                // Re-pointed before the map becomes current, so its status changes
                                // and delete results reach this service.
                                map.mapListener = mapListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                AudioCacheService.registerMap(currentFilename, cacheMap);
                                File file = getFileStreamPath(filename);
                                String filepath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The deletion result is not used, and the file is flagged not
                                    // found whatever the outcome.
                                    FileDeleter deleter = new FileDeleter(new DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    });
                                    deleter.execute(new String[]{filepath});
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Removed from the registry under its own name, because the
                                    // same map is now registered under currentFilename.
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes the merged map dirty, so the next
                            // saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // loadingFilename is cleared only after switchMap. While it still holds
                        // this name, a loadFile call made by switchMap for an unregistered name is
                        // dropped as a duplicate.
                        switchMap(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A load that finished for a file which is no longer current only clears
                        // the marker; its result is not applied.
                        loadingFilename = "";
                    }
                }
            }

            if ("com.garvodor.kidungwahyukolosebomp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Only the load recorded in loadingFilename is reported. Stale cancels are
                    // ignored.
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.garvodor.kidungwahyukolosebomp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvodor.kidungwahyukolosebomp3.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge is recorded with markNotFound instead of reported, so
                // isNotFound answers true for it afterwards.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastEmptyError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.garvodor.kidungwahyukolosebomp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvodor.kidungwahyukolosebomp3.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently. Only the tracked ordinary load is
                // reported as an error.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastEmptyError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Makes the named file current. If no map is registered under it, a fresh empty map is
     * registered and loaded, and migrate has no effect. Otherwise the registered map is reused
     * and, when migrate is set, takes in the old map's entries. For example, switching from "a" to
     * "b" with "b" registered and migrate true merges a's map into b's map.
     */
    final void switchMap(String filename, boolean migrate) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if (migrate && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches after cacheMap changes, so currentFilename and cacheMap always
        // describe the same file once this returns.
        currentFilename = filename;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later, notifications need their channel to exist before they are
        // posted. IMPORTANCE_LOW plus disabled lights and vibration keep progress updates quiet,
        // and the secret visibility hides them on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies a map. This also replaces a map that is null or
        // equal to AudioCacheMap.EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // The initial map is created without a status listener, so it is attached here. Otherwise
        // status changes would not stamp lastChangeTime or broadcast.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvodor.kidungwahyukolosebomp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvodor.kidungwahyukolosebomp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // The markers are reset when each receiver is registered, so no leftover name
                // blocks the first save or load.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvodor.kidungwahyukolosebomp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvodor.kidungwahyukolosebomp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no result arrives mid-teardown. Then pending changes are
     * saved, which registers the map for the saver before cacheMap is set to null. Finally the
     * map's listeners are cleared so the registered map no longer calls this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, because startSaver registers and saves that
        // map.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY keeps the system from restarting the
     * service on its own after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.garvodor.kidungwahyukolosebomp3.AudioCache.action.START")) {
            // Nothing to do beyond starting the service.
        } else if (action.equals("com.garvodor.kidungwahyukolosebomp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.garvodor.kidungwahyukolosebomp3.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a cache that is not dirty is not saved. Without it, the
            // save always runs.
            if (!onlyIfChanged || isDirty()) {
                queueSave(filename);
            }
        } else if (action.equals("com.garvodor.kidungwahyukolosebomp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // This only starts the loader. Its LOADED result changes cacheMap only when the name
            // equals currentFilename, so loading another name leaves the current map as it is.
            loadFile(filename);
        } else if (action.equals("com.garvodor.kidungwahyukolosebomp3.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.garvodor.kidungwahyukolosebomp3.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garvodor.kidungwahyukolosebomp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.garvodor.kidungwahyukolosebomp3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or the
     * download was started. It returns false for an empty URL, a null map or no network. overwrite
     * only decides whether the cache check is skipped; FileDownloader is always given OVERWRITE
     * false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isPending(fromUri)) {
            return true;
        }

        // Step 1: Check the parameters
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // Step 2: If we're not overwriting, check that we don't already have it
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // A cached entry whose file no longer exists falls through and is downloaded
                // again.
                String cachePath = cacheMap.getCachePath(fromUri);
                File file = new File(cachePath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.garvodor.kidungwahyukolosebomp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI", fromUri);
                    intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.TO_PATH", cachePath);
                    localBroadcast.sendBroadcast(intent);
                    return true;
                }
            }

            // Step 3: If we're not connected, forget it
            if (NetworkUtils.isConnected()) {
                // The counter is raised and the service enters the foreground before
                // FileDownloader starts, so the matching decrement later balances it.
                Notification notification = addActiveDownload();
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheStatus.QUEUED);

                // Step 4: Make sure the cache directory exists and then generate the path to use
                File directory = new File(cacheMap.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                directory.mkdirs();
                // The path is generated and stored in the map first, so getCachePath below returns
                // it for TO_PATH.
                String toPath = cacheMap.createCachePath(fromUri);
                cacheMap.setPath(fromUri, toPath);


                // Step 5: Start the download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.TO_PATH", cacheMap.getCachePath(fromUri));
                intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUTOPLAY", autoplay);
                // The downloader echoes this back as AUDIO_CACHE_FILENAME, which
                // FileDownloaderReceiver compares with currentFilename.
                intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.OVERWRITE", false);
                // FileDownloader is given text/html as a MIME type it must not accept, in addition
                // to the audio Accept header.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.garvodor.kidungwahyukolosebomp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                trackPending(fromUri);

                result = true;
            }
        }
        return result;
    }

    /**
     * Clears the content text so the notification does not keep the file name from an earlier
     * progress update.
     */
    private Notification addActiveDownload() {
        activeDownloads++;
        return getNotificationBuilder()
                .setContentText("")
                .build();
    }

    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // True whenever the map reports the URL cached. The real delete result arrives later
            // as a DELETED or ERROR broadcast.
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getCachePath(fromUri);
                // An empty cache path returns true without changing the entry.
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        DeleteCallback callback = new DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean result) {
                                if (result) {
                                    // Reached only after a successful delete. The entry is reset
                                    // to not downloaded with status READY before DELETED is
                                    // broadcast.
                                    cacheMap.setDownloaded(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };
                        FileDeleter deleter = new FileDeleter(callback);
                        deleter.execute(new String[]{path});
                        return true;
                    } else {
                        // If the file is already gone, the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards the downloader's DOWNLOADING event under this service's own action with the same
     * URI and path.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvodor.kidungwahyukolosebomp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastError(String error) {
        Intent intent = new Intent();
        intent.setAction("com.garvodor.kidungwahyukolosebomp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.ERROR_MESSAGE", error);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Returns false for a null URL or while no download is tracked.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Handles results of AudioCacheUpdater jobs started for downloads stamped with another cache
     * file. DOWNLOADED is broadcast on SAVED whether or not the URL is still pending. Only a
     * pending URL is removed and lowers activeDownloads, because FileDownloaderReceiver may
     * already have done this when the URL was loaded in the current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvodor.kidungwahyukolosebomp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUTOPLAY", false);

                    if (autoplay) {
                        // The PendingIntent is read from this broadcast and sent before DOWNLOADED
                        // is broadcast.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // The autoplay target is gone; nothing to do.
                            }
                        }
                    }

                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            if ("com.garvodor.kidungwahyukolosebomp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled update releases the download's slot only if it is still counted.
                    // No broadcast is sent.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.garvodor.kidungwahyukolosebomp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A failed update is handled like a cancel: the slot is released if still
                    // pending and nothing is broadcast.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
