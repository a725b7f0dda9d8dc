/*
 * Runs the track-info flow from the long-press menu against a local HTTP server standing in for a
 * stream's host. serve() starts the server before each test and stop() closes it after; each test
 * then installs one track with TrackArrays and opens the screen through longPress(). Metadata for
 * assets and remote files comes from ShadowMediaMetadataRetriever, while a stream's status page is
 * fetched over HTTP. Because of that fetch, the hold latch can stall the server to test
 * cancelling. The last two tests call StreamInfoTask's parsing and fetch directly.
 */
package com.garvodor.kidungwahyukolosebomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.Uninterruptibles;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info from the long-press menu: the waiting dialog fetches a track's metadata or a live
 * stream's status page (served here), then shows the track-info dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class TrackInfoTest {

    private HttpServer server;
    private String base;
    /**
     * Fields in order: current listeners, status, peak, max, unique listeners, bitrate, then the
     * stream title, as the dialog text in showsALiveStreamsStatus reads them. Volatile because the
     * server thread reads it; null makes the server answer 404.
     */
    private volatile String statusPage = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
    /**
     * A count of zero lets the server answer at once; a test sets a count of one to hold every
     * answer until it counts down.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private Host host;
    private ActivityController<Audio467571> controller;

    @Before
    public void serve() throws Exception {
        // Port zero takes a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Uninterruptibles.awaitUninterruptibly(hold);
            // Only /7.html is served while the stream tracks point at base plus /stream, so the
            // status fetch must build that path from the stream's host; every other path gets a
            // 404.
            String page = exchange.getRequestURI().getPath().equals("/7.html") ? statusPage : null;
            byte[] body = (page != null ? page : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Opens the screen with the one track and long-presses it. */
    private void longPress(String... track) {
        // A fresh Host and screen are made on each call, after the track data is set, so the
        // screen reads the new track.
        TrackArrays.set(track);
        host = new Host();
        controller = Robolectric.buildActivity(Audio467571.class).setup();
        host.pump();
        // Track info must be the first item of the menu.
        assertEquals("Track info", host.longPress(controller.get(), 0).get(0));
    }

    private Dialog trackInfo(String... track) {
        longPress(track);
        host.choose("Track info");
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a section of the track-info dialog, or null when the section is hidden. */
    private static String section(Dialog dialog, int textId) {
        TextView text = dialog.findViewById(textId);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void showsAnAssetsMetadata() {
        // Every asset descriptor maps to the key "asset", so the metadata added under that key is
        // what the retriever returns.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Kidung");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        Dialog dialog = trackInfo("kidung_1.wav", "Asset", "", "asset");
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
        // The title section is the list title, a blank line, then the file's artist and title
        // joined by a dash; the artist section and the empty description stay hidden.
        assertEquals("Asset\n\nSinger - Kidung", section(dialog, R.id.title_text));
        assertNull(section(dialog, R.id.artist_text));
        assertNull(section(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.description_heading).getVisibility());
    }

    @Test
    public void showsARemoteFilesMetadata() {
        // A remote file's metadata is keyed by its URL as given.
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        Dialog dialog = trackInfo(base + "/song.mp3", "Remote", "A remote file", "url");
        assertEquals("Remote\n\nSong", section(dialog, R.id.title_text));
        assertEquals("A remote file", section(dialog, R.id.description_text));
    }

    @Test
    public void showsALiveStreamsStatus() {
        Dialog dialog = trackInfo(base + "/stream", "Radio", "", "stream");
        // The stream title and the status lines come from the served page; status 1 shows as
        // Stream is up.
        assertEquals("Radio\n\nArtist - Song", section(dialog, R.id.title_text));
        assertEquals("Stream is up\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", section(dialog, R.id.shoutcast_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void theDialogComesBackAfterRotation() {
        Dialog dialog = trackInfo("kidung_2.wav", "Asset", "Second part", "asset");
        controller.recreate();
        host.pump();
        // Robolectric does not keep showDialog dialogs across a recreate; Android shows the one that
        // was showing again, built and prepared by the new activity.
        controller.get().showDialog(2);
        // The new screen builds the dialog again from the track, so it is a different instance
        // with the same sections.
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, restored);
        assertTrue(restored.isShowing());
        assertEquals("Asset", section(restored, R.id.title_text));
        assertEquals("Second part", section(restored, R.id.description_text));
        assertNull(section(restored, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheWaitCancelsTheFetch() throws Exception {
        // Held before the screen opens, so the status request stalls until countDown.
        hold = new CountDownLatch(1);
        longPress(base + "/stream", "Radio", "", "stream");
        ExecutorService background = Executors.newSingleThreadExecutor();
        // Runs the AsyncTask work on a real thread, so the wait dialog stays up while the request
        // is held.
        ShadowPausedAsyncTask.overrideExecutor(background);
        host.choose("Track info");
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
        // Cancelled while the request is held; the server is then released and the thread drained
        // before pumping.
        waiting.cancel();
        hold.countDown();
        background.shutdown();
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        host.pump();
        // No info dialog replaced the cancelled wait dialog.
        assertSame(waiting, ShadowDialog.getLatestDialog());
        assertFalse(waiting.isShowing());
    }

    @Test
    public void anAssetThatCannotBeOpenedGivesItsToast() {
        // Opening the missing asset fails, so the wait dialog is the last one, no dialog with id 3
        // was made, and the toast shows the file name.
        assertTrue(trackInfo("missing.wav", "Missing", "", "asset") instanceof ProgressDialog);
        assertNull(shadowOf(controller.get()).getDialogById(3));
        assertEquals("missing.wav", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readsTheStatusPage() {
        // The escaped ampersand is decoded and the comma inside the title is kept, so only the
        // first six fields are split off.
        MediaInfo info = StreamInfoTask.parse("<html><body>3,0,7,50,2,64,A, B &amp; C</body></html>");
        assertEquals("3 0 7 50 2 64 A, B & C", info.currentListeners + " " + info.status + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getStreamTitle());
    }

    @Test
    public void aBadOrMissingPageGivesEmptyInfo() {
        // Too few fields, a non-numeric status and an empty page each give the shared empty
        // instance.
        assertSame(MediaInfo.empty(), StreamInfoTask.parse("<html><body>3,1,7,50</body></html>"));
        assertSame(MediaInfo.empty(), StreamInfoTask.parse("<html><body>3,up,7,50,2,64,Song</body></html>"));
        assertSame(MediaInfo.empty(), StreamInfoTask.parse(""));
        statusPage = null;
        // With the page gone the server answers 404, and the fetch also gives the empty instance.
        assertSame(MediaInfo.empty(), new StreamInfoTask(null).doInBackground(base + "/stream"));
    }
}
