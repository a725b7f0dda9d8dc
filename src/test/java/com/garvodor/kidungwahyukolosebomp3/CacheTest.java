/*
 * Drives the playlist screen Audio467571 and AudioCacheService under Robolectric against a local
 * HTTP server on a free port, which answers every path with the same 150000-byte body, typed
 * audio/mpeg except for paths starting with /page. setUp points the three tracks at that server,
 * mounts external storage, records the short names of cache broadcasts in sent and gets the cache
 * service. Each test then starts the screen, long-presses rows through host, and checks cache
 * items, saved files, the order of broadcasts, and whether the service holds a foreground
 * notification. With pick and takeDownload, a test can hold a download intent back and deliver it
 * later to fix the order of events.
 */
package com.garvodor.kidungwahyukolosebomp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The long-press cache actions, the cache sync and the cache service's own work, with the tracks
 * served by a local HTTP server: song and other as audio, page as an HTML page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class CacheTest {

    /**
     * Prefix of every action and extra name; a cache broadcast is P, then AudioCache.broadcast.,
     * then a name.
     */
    private static final String P = "com.garvodor.kidungwahyukolosebomp3.";
    /**
     * File name of the shared cache, compared with cache.currentFilename and read back through
     * saved.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * Sent as every response body, so a downloaded file can be compared with it byte for byte.
     */
    private static final byte[] BODY = new byte[150000];

    private Host host;
    private HttpServer server;
    private String song;
    private String other;
    private ActivityController<Audio467571> screen;
    private AudioCacheService cache;
    /**
     * Short broadcast names in arrival order; the tests check its last entries.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        host = new Host();
        // Port 0 lets the system pick a free port, which is read back below to build the urls.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths under /page get text/html, which the download test on row 2 expects to be
            // refused; everything else is audio/mpeg.
            boolean page = exchange.getRequestURI().getPath().startsWith("/page");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        song = base + "song.mp3";
        other = base + "other.mp3";
        // Rows 0, 1 and 2 are song, other and the page url, matching the positions the tests
        // long-press.
        TrackArrays.set(new String[]{song, "Song", "One", "url"}, new String[]{other, "Other", "Two", "url"},
                new String[]{base + "page.mp3", "Page", "Three", "url"});
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // Strips P and the 21 characters of AudioCache.broadcast., so an action ending in
        // AudioCache.broadcast.SAVED is recorded as SAVED.
        host.listen(filter, intent -> sent.add(intent.getAction().substring(P.length() + 21)));
        // This instance is the one every test queries and checks for a foreground notification.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Audio467571 start() {
        screen = Robolectric.buildActivity(Audio467571.class).setup();
        // Runs the work queued during start-up before the test looks at the screen.
        host.pump();
        return screen.get();
    }

    /** Picks a context menu item without delivering the intents it starts. */
    private static void pick(String title) {
        // The latest dialog is the context menu that the preceding longPress opened.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); ++i) {
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                shadowOf(menu).performItemClick(i);
                // Idling the main looper runs the click handler.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing title fails the test instead of passing silently.
        throw new AssertionError("no context menu item " + title);
    }

    private Intent takeDownload() {
        Intent intent = shadowOf(host.app).getNextStartedService();
        // Fails unless the next queued service start is the FileDownloader, which the test then
        // delivers itself.
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private boolean inForeground() {
        // A null last foreground notification is read as the cache service not holding the
        // foreground.
        return shadowOf(cache).getLastForegroundNotification() != null;
    }

    private AudioCacheMap saved(String filename) throws IOException {
        // A new map with no listener reads the file as it was saved, apart from the service's
        // memory.
        AudioCacheMap map = new AudioCacheMap(null);
        map.load(host.app, filename);
        return map;
    }

    private void startCacheService(String action, String fromUri) {
        // Every call sets ONLY_IF_CHANGED to true; pump then runs the request.
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", fromUri).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.pump();
    }

    @Test
    public void downloadThenPlayPauseStopAndDelete() throws IOException {
        Audio467571 activity = start();
        // Before any download, row 0 offers the download and stream actions but none that need a
        // local copy.
        List<String> menu = host.longPress(activity, 0);
        assertTrue(menu.containsAll(Arrays.asList("Download and play", "Download", "Stream", "Reset progress")));
        assertFalse(menu.contains("Play") || menu.contains("Delete download") || menu.contains("Cancel download"));
        host.choose("Download");
        CacheItem item = cache.getItem(song);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        // The cached file holds exactly the served bytes.
        assertArrayEquals(BODY, Files.readAllBytes(new File(item.localPath).toPath()));
        assertTrue(saved(SHARED).getItem(song).downloaded);
        // DOWNLOADED must come just before SAVED, as the last two broadcasts.
        assertEquals(Arrays.asList("DOWNLOADED", "SAVED"), sent.subList(sent.size() - 2, sent.size()));
        // With no download left, the service has dropped the foreground.
        assertFalse(inForeground());

        menu = host.longPress(activity, 0);
        // After the download, the menu offers Play and Delete download instead of Download and
        // Stream.
        assertTrue(menu.containsAll(Arrays.asList("Play", "Reset progress", "Delete download")));
        assertFalse(menu.contains("Download") || menu.contains("Stream"));
        host.choose("Play");
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // Not streaming means playback reads the local copy.
        assertFalse(player.isStreaming());
        host.longPress(activity, 0);
        host.choose("Pause");
        assertTrue(player.isPaused());
        host.longPress(activity, 0);
        host.choose("Stop");
        assertTrue(player.isStopped());

        // Deleting removes the file, clears the flag, sends DELETED last and brings back the
        // download actions.
        host.longPress(activity, 0);
        host.choose("Delete download");
        assertFalse(new File(item.localPath).exists());
        assertFalse(cache.getItem(song).downloaded);
        assertEquals("DELETED", sent.get(sent.size() - 1));
        assertTrue(host.longPress(activity, 0).containsAll(Arrays.asList("Download", "Stream")));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        Audio467571 activity = start();
        host.longPress(activity, 1);
        // Row 1 is downloaded first and then played from the file, not streamed.
        host.choose("Download and play");
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(other, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        assertTrue(cache.getItem(other).downloaded);
    }

    @Test
    public void cancelDropsAQueuedDownload() {
        Audio467571 activity = start();
        host.longPress(activity, 0);
        // pick leaves the FileDownloader intent queued, so the cancel can happen before it runs.
        pick("Download");
        Intent queued = takeDownload();
        assertTrue(host.longPress(activity, 0).contains("Cancel download"));
        host.choose("Cancel download");
        // The held download arrives after the cancel and must end CANCELLED, with no file, no
        // foreground and no cancel action left.
        host.deliver(queued);
        host.pump();
        CacheItem item = cache.getItem(song);
        assertEquals(CacheItem.CacheStatus.CANCELLED, item.status);
        assertFalse(item.downloaded);
        assertFalse(new File(item.localPath).exists());
        assertFalse(inForeground());
        assertFalse(host.longPress(activity, 0).contains("Cancel download"));
    }

    @Test
    public void streamAndResetProgress() {
        Audio467571 activity = start();
        host.longPress(activity, 0);
        host.choose("Stream");
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
        // Stored progress of 900 and 500 ms is set while song streams.
        cache.setProgress(song, 900);
        cache.setProgress(other, 500);
        // Advancing the main looper by one second lets playback reach at least 1000 ms.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(player.getPosition() >= 1000);
        host.longPress(activity, 0);
        host.choose("Reset progress");
        // Resetting the playing row moves the player back below 500 ms and clears song's stored
        // progress.
        assertTrue(player.getPosition() < 500);
        assertEquals(0, cache.getItem(song).progress);
        host.longPress(activity, 1);
        // Resetting a row that is not playing clears only its stored progress, and song keeps
        // playing.
        host.choose("Reset progress");
        assertEquals(0, cache.getItem(other).progress);
        assertTrue(player.isPlaying());
    }

    @Test
    public void syncAfterADownloadedFileIsRemoved() {
        Audio467571 activity = start();
        host.longPress(activity, 0);
        host.choose("Download");
        host.longPress(activity, 1);
        host.choose("Download");
        host.longPress(activity, 0);
        host.choose("Play");
        // Records other's status at each redraw of the list.
        final List<CacheItem.CacheStatus> drawn = new ArrayList<>();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        drawn.add(cache.getItem(other).status);
                    }
                });
        // The file of other is deleted while the screen is stopped, so the sync on restart finds
        // it gone.
        screen.stop();
        assertTrue(new File(cache.getItem(other).localPath).delete());
        screen.start();
        host.pump();
        // Sync resets the missing download to NONE but leaves the playing song PLAYING.
        assertEquals(CacheItem.CacheStatus.NONE, cache.getItem(other).status);
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getItem(song).status);
        // The last redraw already shows NONE, so the list was refreshed after the sync.
        assertEquals(CacheItem.CacheStatus.NONE, drawn.get(drawn.size() - 1));
        List<String> menu = host.longPress(activity, 1);
        assertTrue(menu.contains("Stream"));
        assertFalse(menu.contains("Delete download"));
    }

    @Test
    public void syncRestartsAQueuedDownloadOnWifiOnly() throws IOException {
        AudioCacheMap left = new AudioCacheMap(null); // by a download the app was closed during
        left.setPath(song, left.createCachePath(song));
        left.setStatus(song, CacheItem.CacheStatus.QUEUED);
        left.save(host.app, SHARED);
        // The first restart runs without a Wi-Fi network, and the queued item must stay QUEUED.
        start();
        screen.stop();
        screen.start();
        host.pump();
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem(song).status);
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network makes the next restart download the queued track.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        screen.stop();
        screen.start();
        host.pump();
        assertTrue(cache.getItem(song).downloaded);
        assertTrue(new File(cache.getCachePath(song)).exists());
    }

    @Test
    public void serviceIntentsDownloadDeleteSaveAndLoad() throws IOException, InterruptedException {
        start();
        // DOWNLOAD sent through an explicit service intent writes the file at the cache path.
        startCacheService("DOWNLOAD", song);
        String path = cache.getCachePath(song);
        assertTrue(new File(path).exists());
        Thread.sleep(5); // the service stamps changes and saves by the real clock, in milliseconds
        startCacheService("DELETE", song);
        assertFalse(new File(path).exists());
        assertEquals("DELETED", sent.get(sent.size() - 1));
        // The saved file keeps song as loaded but no longer downloaded.
        startCacheService("SAVE_CACHE", null);
        assertFalse(saved(SHARED).getItem(song).downloaded);
        assertTrue(saved(SHARED).isLoaded(song));

        // other is written into the file as downloaded, reusing song's deleted path; LOAD_CACHE
        // must then send LOADED and report other as downloaded while song stays loaded.
        AudioCacheMap written = saved(SHARED);
        written.setPath(other, path);
        written.setDownloaded(other, true);
        written.save(host.app, SHARED);
        startCacheService("LOAD_CACHE", null);
        assertEquals("LOADED", sent.get(sent.size() - 1));
        assertTrue(cache.getItem(other).downloaded);
        assertTrue(cache.isLoaded(song));
    }

    @Test
    public void oldScreenCacheIsMergedIntoTheSharedOneAndDeleted() throws IOException {
        // A per-screen cache file named after the activity holds a song with a real downloaded
        // file.
        File file = new File(new AudioCacheMap(null).getDirectory(), "old.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(song, file.getPath());
        old.setDownloaded(song, true);
        old.setStatus(song, CacheItem.CacheStatus.DOWNLOADED);
        old.save(host.app, "Audio467571_cache.dat");

        Audio467571 activity = start();
        // Starting the screen merges that file into the shared cache: LOADED is sent, the old file
        // is gone and reported not found, and song plays from its copy.
        assertTrue(sent.contains("LOADED"));
        assertFalse(Arrays.asList(host.app.fileList()).contains("Audio467571_cache.dat"));
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio467571_cache.dat"));
        assertTrue(cache.getItem(song).downloaded);
        assertTrue(host.longPress(activity, 0).contains("Play"));
        host.choose("Play");
        assertFalse(host.service(AudioService.class).isStreaming());
    }

    @Test
    public void downloadFinishingUnderAnotherCacheFile() throws IOException {
        cache.switchMap("other.dat", false); // as another screen with its own cache file would
        host.pump();
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class);
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", song).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 0, play, 0)));
        // Delivers the next started service intent before the screen exists.
        host.deliver(shadowOf(host.app).getNextStartedService());
        start(); // switches the service to the shared file before the download runs
        assertEquals(SHARED, cache.currentFilename);
        // The finished download is recorded in other.dat, the file that was current when the
        // download was queued.
        CacheItem item = saved("other.dat").getItem(song);
        assertTrue(item.downloaded);
        assertArrayEquals(BODY, Files.readAllBytes(new File(item.localPath).toPath()));
        // The shared map, now current, has no loaded entry for song.
        assertFalse(cache.isLoaded(song));
        assertTrue(sent.contains("DOWNLOADED"));
        assertFalse(inForeground());
        assertTrue(host.service(AudioService.class).isPlaying());
    }

    @Test
    public void mergeKeepsOneDownloadOfEachUrl() throws IOException {
        File dir = new File(new AudioCacheMap(null).getDirectory());
        dir.mkdirs();
        final List<String> deleted = new ArrayList<>();
        // mine records each deletion its merge makes as a path and a result.
        AudioCacheMap mine = new AudioCacheMap((url, path, result) -> deleted.add(path + " " + result));
        AudioCacheMap theirs = new AudioCacheMap(null);
        String[] paths = new String[4];
        for (int i = 0; i < 4; ++i) {
            paths[i] = new File(dir, i + ".mp3").getPath();
            Files.write(new File(paths[i]).toPath(), BODY);
        }
        // For song, only theirs has a download, so mine takes their path and flag.
        mine.setPath(song, paths[0]);
        theirs.setPath(song, paths[1]);
        theirs.setDownloaded(song, true);
        // For other, both maps have a download; mine keeps its own file, and theirs is deleted.
        mine.setPath(other, paths[2]);
        mine.setDownloaded(other, true);
        theirs.setPath(other, paths[3]);
        theirs.setDownloaded(other, true);
        // A url that only theirs knows is copied over with its progress of 5.
        theirs.setProgress("http://x/new.mp3", 5);
        mine.mergeFrom(theirs);
        // The deletion report is checked only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paths[1], mine.getCachePath(song));
        assertTrue(mine.getItem(song).downloaded);
        assertEquals(paths[2], mine.getCachePath(other));
        assertTrue(new File(paths[2]).exists());
        assertFalse(new File(paths[3]).exists());
        assertEquals(Arrays.asList(paths[3] + " true"), deleted);
        assertEquals(5, mine.getItem("http://x/new.mp3").progress);
    }

    @Test
    public void refusedMimeTypeLeavesNoFile() {
        Audio467571 activity = start();
        // Cleared so that the ERROR checked below comes from this download.
        sent.clear();
        host.longPress(activity, 2);
        host.choose("Download");
        // Row 2's url, built from song's url by swapping the name.
        CacheItem item = cache.getItem(song.replace("song", "page"));
        assertEquals(CacheItem.CacheStatus.ERROR, item.status);
        assertTrue(sent.contains("ERROR"));
        // Neither the file nor a .part file beside it exists.
        assertFalse(new File(item.localPath).exists());
        assertFalse(new File(item.localPath + ".part").exists());
        assertFalse(inForeground());
    }

    @Test
    public void foregroundCountFollowsTheDownloads() {
        Audio467571 activity = start();
        // A result of a download this service instance never counted
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FROM_URI", song + "?old")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", SHARED));
        // This stray result must not change the foreground count checked below.
        host.pump();
        host.longPress(activity, 0);
        pick("Download");
        Intent first = takeDownload();
        host.longPress(activity, 0);
        pick("Download"); // already pending
        // A second Download on a pending row starts nothing new.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.longPress(activity, 1);
        pick("Download");
        Intent second = takeDownload();
        // After the first of two downloads ends, the service is still in the foreground; after the
        // second, it leaves.
        host.deliver(first);
        host.pump();
        assertTrue(cache.getItem(song).downloaded);
        assertTrue(inForeground());
        host.deliver(second);
        host.pump();
        assertTrue(cache.getItem(other).downloaded);
        assertFalse(inForeground());
    }

    @Test
    public void offlineDownloadHoldsNoForeground() throws IOException {
        Audio467571 activity = start();
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the download must not put the service in the foreground.
        shadowOf(network).setActiveNetworkInfo(null);
        host.longPress(activity, 0);
        host.choose("Download");
        assertFalse(inForeground());
        // Back online, another download also ends without the foreground and is saved as
        // downloaded.
        shadowOf(network).setActiveNetworkInfo(online);
        host.longPress(activity, 1);
        host.choose("Download");
        assertFalse(inForeground());
        assertTrue(saved(SHARED).getItem(other).downloaded);
    }
}
