/*
 * Tests the playlist manager service, the screen's playlist expansion and refresh, and Playlist's
 * next and previous rules. A loopback HTTP server serves one M3U, counting each request and
 * holding every response until the gate latch opens, which lets a test freeze an expansion
 * mid-fetch. TrackArrays, a shadow, replaces the screen's track table before the Host and screen
 * are made. Every manager broadcast lands in broadcasts through a receiver registered in setup,
 * and last() reduces the newest to "ACTION STATUS". send and open pump after starting, so the
 * manager's worker has finished before a test asserts.
 */
package com.garvodor.kidungwahyukolosebomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class PlaylistTest {

    private static final String MANAGER = "com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager.";
    private static final String EXTRA = "com.garvodor.kidungwahyukolosebomp3.PlaylistManager.extra.";
    /**
     * Two entries: a 120 s "Song" at a path relative to the list, and a "Radio" with duration -1;
     * the expansion test expects them as URL and STREAM items.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:120,Song\nsong.mp3\n#EXTINF:-1,Radio\nlive\n";

    private Host host;
    private HttpServer server;
    /**
     * Counts requests so tests can prove a reload did not fetch the list again.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Volatile because the server thread reads it while a test swaps in a new latch; a count of 0
     * lets every request through at once.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void serveTheM3u() throws Exception {
        // Port 0 asks for any free port; url() reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            fetches.incrementAndGet();
            try {
                // Blocks the server thread until the current gate opens, keeping the expansion in
                // progress.
                gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            byte[] body = M3U.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which here equals the character count since the
            // text is ASCII.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Each row gives source, title, a third text and a type; the second row's source is this
        // server's list.
        TrackArrays.set(new String[]{"kidung_1.wav", "Kidung 1", "Bundled", "asset"},
                new String[]{url("/list.m3u"), "Web list", "From the web", "playlist"});
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // The receiver sees only these five manager broadcasts, so last() and index lookups
            // count nothing else.
            filter.addAction(MANAGER + "broadcast." + action);
        }
        host.listen(filter, broadcasts::add);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String last() {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        // The ten extra characters are "broadcast.", so MANAGER + "broadcast.ERROR" with status
        // ERROR_LOADING yields "ERROR ERROR_LOADING", and a missing status reads "null".
        return intent.getAction().substring(MANAGER.length() + 10) + " " + intent.getStringExtra(EXTRA + "STATUS");
    }

    private void send(String action, String filename, long maxAge) {
        Intent intent = new Intent(MANAGER + "action." + action, null, host.app, Audio467571_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
        // A negative maxAge leaves the extra out; tests pass -1 for that.
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        host.app.startService(intent);
        host.pump();
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            // Yields e.g. "Song/URL".
            titles.add(item.title + "/" + item.type);
        }
        return titles;
    }

    private ActivityController<Audio467571> open() {
        ActivityController<Audio467571> controller = Robolectric.buildActivity(Audio467571.class).setup();
        host.pump();
        return controller;
    }

    private static int rows(Audio467571 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void managerLoadsSavesAndTellsItsStatus() throws Exception {
        send("LOAD", "missing.json", -1);
        // A file that does not exist is reported as not loaded, not as an error.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
        send("LOAD", "", -1);
        // An empty filename is expected to end in the error broadcast instead.
        assertEquals("ERROR ERROR_LOADING", last());
        try (OutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "bad.json"))) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        send("LOAD", "bad.json", -1);
        // Unparsable content is expected as not loaded with status LOADING.
        assertEquals("PLAYLIST_NOT_LOADED LOADING", last());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("folder/list", "List");
        expander.setTracks(new String[]{"a.wav", "http://x/b.mp3"}, new String[]{"A", "B"},
                new String[]{"a", "b"}, new String[]{"asset", "url"});
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = expander.build();
        saved.setCurrentIndex(1);
        // The artist is changed after build, so the round trip must carry per-item edits as well
        // as modes and index.
        saved.getItem(1).artist = "Artist";
        Audio467571_PlaylistManager.setCurrentPlaylist(saved);
        send("SAVE", "list.json", -1);
        assertEquals("PLAYLIST_SAVED null", last());
        assertEquals(PlaylistStatus.SAVED, Audio467571_PlaylistManager.readStatus(host.app));

        Audio467571_PlaylistManager.setCurrentPlaylist(null);
        send("LOAD", "list.json", -1);
        assertEquals("PLAYLIST_LOADED null", last());
        assertEquals(PlaylistStatus.FRESH, Audio467571_PlaylistManager.readStatus(host.app));
        Playlist loaded = Audio467571_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        // Both the plain and the shuffled order must survive saving and loading.
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffledItems, loaded.shuffledItems);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("folder/list", loaded.folder);

        // Five milliseconds make the file older than the 1 ms limit below, giving STALE; a limit
        // of 0 is expected to load regardless.
        Thread.sleep(5);
        send("LOAD", "list.json", 1);
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        send("LOAD", "list.json", 0);
        assertEquals("PLAYLIST_LOADED null", last());
    }

    @Test
    public void screenExpandsItsPlaylistWithTheSpinnerRunningAndKeepsIt() {
        // Until the playlist is there, Next has none to move in
        ActivityController<Audio467571> controller = Robolectric.buildActivity(Audio467571.class).setup();
        // Clicked before any pump, while the expansion has not yet run, so the screen has no
        // playlist to move in.
        controller.get().findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        host.pump();
        Audio467571 screen = controller.get();
        // The asset row plus the two M3U entries, in file order.
        assertEquals(Arrays.asList("Kidung 1/ASSET", "Song/URL", "Radio/STREAM"),
                titles(host.service(AudioService.class).getPlaylist()));
        // The relative song.mp3 is resolved against the list's URL.
        assertEquals(url("/song.mp3"), host.service(AudioService.class).getPlaylist().getUri(1));
        assertEquals(3, rows(screen));
        assertTrue(new File(host.app.getFilesDir(), "Audio467571_playlist.json").exists());
        int fetched = fetches.get();

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's expanded action view is the spinner; it shows until the refresh
        // finishes and collapses after the pump.
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        // A refresh fetches the list exactly once more.
        assertEquals(fetched + 1, fetches.get());

        // Saved on stop, then loaded on restart and by a new screen without fetching again
        controller.pause().stop();
        host.pump();
        assertEquals(PlaylistStatus.SAVED, Audio467571_PlaylistManager.readStatus(host.app));
        broadcasts.clear();
        controller.restart();
        host.pump();
        assertEquals("PLAYLIST_LOADED null", broadcasts.get(0).getAction().substring(MANAGER.length() + 10) + " null");
        broadcasts.clear();
        assertEquals(3, rows(open().get()));
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
        // No fetch happened since the refresh.
        assertEquals(fetched + 1, fetches.get());
    }

    @Test
    public void refreshSpinnerSurvivesARotationWhileExpanding() throws Exception {
        ActivityController<Audio467571> controller = open();
        // Holds the server's response so the expansion stays under way.
        gate = new CountDownLatch(1);
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // The expand intent is taken off the queue and delivered by hand, because pump would
        // settle the manager and wait on a worker that is blocked on the gate.
        Intent expand = shadowOf(host.app).getNextStartedService();
        Audio467571_PlaylistManager manager = host.service(Audio467571_PlaylistManager.class);
        manager.onStartCommand(expand, 0, 1);
        // The manager's worker runs on its own thread, so the test polls until the expansion flag
        // is set.
        while (!Audio467571_PlaylistManager.isExpanding(host.app)) {
            Thread.sleep(10);
        }
        // The recreated screen must show the spinner from the flag alone, since no new refresh was
        // clicked.
        controller.recreate();
        MenuItem refresh = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());

        // Cancelling the expansion under way leaves the playlist as it was
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, host.app,
                Audio467571_PlaylistManager.class), 0, 2);
        gate.countDown();
        // Opening the gate lets the fetch return; settle idles the worker looper until the
        // expansion and the cancel are both handled.
        host.settle(manager);
        assertEquals("ERROR CANCELLED_EXPANDING", last());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio467571_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void playForAPlaylistWithNoFileWaitsForTheScreenToExpandIt() {
        open();
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(null);
        // With the player's playlist and the saved file both gone, the load intent cannot supply a
        // playlist.
        new File(host.app.getFilesDir(), "Audio467571_playlist.json").delete();
        Intent load = Audio467571_PlaylistManager.createLoadIntent(host.app, "Audio467571_playlist.json");
        host.app.startService(new Intent(player.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.garvodor.kidungwahyukolosebomp3.extra.TRACK_INDEX", 1)
                .putExtra("com.garvodor.kidungwahyukolosebomp3.extra.PLAYLIST_ID", "Audio467571/playlist_895656_417767_467571")
                .putExtra("com.garvodor.kidungwahyukolosebomp3.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, load, 0)));
        host.pump();
        // The expansion broadcast comes second to last, so the screen's expansion is what the
        // player waits for.
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        assertEquals(AudioService.State.Playing, player.getState());
        // Index 1 in the expanded list is the M3U's "Song".
        assertEquals("Song", player.getCurrentItem().title);
    }

    @Test
    public void aPlaylistThatCannotBeFetchedIsAnExpansionError() {
        // Only a list the server has no context for, so the request gets a 404.
        TrackArrays.set(new String[]{url("/gone.m3u"), "Gone", "Not there", "playlist"});
        Audio467571 screen = open().get();
        assertEquals("ERROR ERROR_EXPANDING", last());
        assertFalse(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        // A failed expansion leaves the player without a playlist and the spinner collapsed.
        assertNull(host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndTheShuffleOrder() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("folder", "List");
        expander.setTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"asset", "asset", "asset"});
        // Three items with the default repeat and shuffle modes.
        Playlist playlist = expander.build();
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        // The first manual next is expected to land on index 0, and previous from 0 to fail.
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        // At the last item, with no repeat, neither a track end nor a manual next moves on.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 when the track ends, yet a manual next still moves on, as from
        // 1 to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0, and previous from 0 wraps back to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order is items 1, 2, 0, so from index 1 next gives 2, then 0, then wraps to
        // 1, and previous from 1 returns to 0.
        playlist.shuffledItems = Arrays.asList(playlist.getItem(1), playlist.getItem(2), playlist.getItem(0));
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }
}
