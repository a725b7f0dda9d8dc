/*
 * Drives the player screen and its real AudioService end to end under Robolectric, with Host
 * standing in for the system. Each test gets a fresh Host, a fully set-up screen and a pump, so
 * the screen's binding and any intents it started have settled before the test keeps the service
 * instance the host holds. The helpers tap, click and play all end with host.pump, so intents
 * started by a UI action reach their services and the main looper drains before any assertion.
 * Every track lasts Host.TRACK_MILLIS, 3000 ms, which is where values such as "0:03" come from.
 */
package com.garvodor.kidungwahyukolosebomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static final String PREFIX = "com.garvodor.kidungwahyukolosebomp3.";

    /**
     * A new Host per test clears the broadcast manager, cache and current-playlist singletons, so
     * nothing carries over from an earlier test.
     */
    private Host host;
    private Audio467571 screen;
    private AudioService player;

    @Before
    public void openScreen() {
        host = new Host();
        screen = Robolectric.buildActivity(Audio467571.class).setup().get();
        // Setup binds to the services and starts intents; without this pump the player field below
        // could be fetched before they are delivered.
        host.pump();
        // This is the same instance the host binds and delivers to, as long as it has not stopped
        // itself, because settle drops a stopped service and a later intent would create a new
        // one.
        player = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int position) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position)
                .itemView.performClick();
        host.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void play(long millis) {
        // Moves the main looper clock forward by millis and runs whatever becomes due, including
        // the shadow MediaPlayer's progress and completion; the pump then delivers intents started
        // meanwhile.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.pump();
    }

    @Test
    public void tapOnARowPlaysItsTrack() {
        tap(1);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Kidung Wahyu Kolo Sebo 2", text(R.id.track_title));
        // 3000 ms shows as 0 minutes 3 seconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(screen.getResources().getColor(R.color.current_track),
                ((ColorDrawable) list.findViewHolderForAdapterPosition(1).itemView.getBackground()).getColor());
        // A row that is not current is expected to carry a transparent background, colour 0.
        assertEquals(0, ((ColorDrawable) list.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());
    }

    @Test
    public void pauseResumesWherePausedAndStopEndsPlayback() {
        tap(0);
        // One second of playback makes the position check after resuming meaningful: resuming must
        // keep at least 1000 ms.
        play(1000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        play(500);
        // Half a second into the pause the test expects the elapsed-time text to be hidden;
        // resuming makes it visible again.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(AudioService.State.Playing, player.getState());
        assertTrue(player.getPosition() >= 1000);

        // A reset position restarts the track instead
        click(R.id.pause);
        player.setResetPosition(true);
        // Calling onStartCommand directly skips Host.deliver, so the following pump only drains
        // the main looper; track index 0 is the track already loaded.
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", 0), 0, 1);
        host.pump();
        // Below 1000 ms means the track restarted rather than resuming from the earlier position.
        assertTrue(player.getPosition() < 1000);

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(-1, player.getDuration());
    }

    @Test
    public void nextAndPreviousMoveThePlayerOrTheSelection() {
        // Captured before the player is detached, so it stays the screen's playlist afterwards.
        Playlist playlist = player.getPlaylist();
        tap(1);
        click(R.id.next);
        assertEquals("Kidung Wahyu Kolo Sebo 3", player.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        // Index 1, then next to 2, then previous twice back to 0, the first title.
        assertEquals("Kidung Wahyu Kolo Sebo 1", player.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, player.getState());

        // While the player holds another playlist, only the selection moves
        player.setPlaylist(null);
        // With the player holding no playlist, the expected result is that the screen's index
        // moves from 0 to 1 while the player keeps playing the first track.
        click(R.id.next);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Kidung Wahyu Kolo Sebo 1", player.getCurrentItem().title);
    }

    @Test
    public void seekBarSeeksAndTheTimeFollows() {
        tap(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as if the user dragged the thumb, with fromUser true, rather than
        // setting progress.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.pump();
        assertEquals(1000, player.getPosition());
        assertEquals("0:01", text(R.id.time_current));
        play(1000);
        assertTrue(seekBar.getProgress() > 1500);
        // About 2000 ms gives "0:02"; the single-digit format works only because a track is
        // shorter than 10 seconds.
        assertEquals("0:0" + seekBar.getProgress() / 1000, text(R.id.time_current));
    }

    @Test
    public void endOfTrackMovesOnByTheRepeatMode() {
        tap(2);
        // Index 2 is the last of three rows, since repeat-all later wraps from it to 0; with the
        // default repeat mode playback is expected to stop there.
        play(Host.TRACK_MILLIS);
        assertEquals(AudioService.State.Stopped, player.getState());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        tap(2);
        play(Host.TRACK_MILLIS);
        assertEquals(2, player.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, player.getState());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The mode is switched while index 2 plays again, so this track's end must wrap to index
        // 0.
        play(Host.TRACK_MILLIS);
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        assertEquals("Kidung Wahyu Kolo Sebo 1", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackPlaysOnceBound() {
        Intent intent = new Intent(host.app, Audio467571.class).putExtra("AutoPlayTrack", 2);
        // A second screen in the same host binds to the same AudioService, so player sees the
        // auto-play request; the pump lets the bind complete first.
        Robolectric.buildActivity(Audio467571.class, intent).setup();
        host.pump();
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(2, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playForAPlaylistItDoesNotHoldLoadsItFirst() {
        // The screen leaves its playlist saved; a new player knows none
        Audio467571_PlaylistManager.setCurrentPlaylist(player.getPlaylist());
        host.app.startService(new Intent(Audio467571_PlaylistManager.getActionPrefix() + "action.SAVE", null,
                host.app, Audio467571_PlaylistManager.class)
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio467571_playlist.json"));
        host.pump();
        // The player forgets its playlist, so the play intent must go through
        // PLAYLIST_LOAD_INTENT.
        player.setPlaylist(null);

        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        host.listen(filter, broadcasts::add);
        Intent load = Audio467571_PlaylistManager.createLoadIntent(host.app, "Audio467571_playlist.json");
        // The PendingIntent wraps the manager's load intent; Host routes started PendingIntents to
        // the real service like any started intent.
        host.app.startService(new Intent(player.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio467571/playlist_895656_417767_467571")
                .putExtra(PREFIX + "extra.TITLE", "Loading")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        host.pump();

        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Kidung Wahyu Kolo Sebo 2", player.getCurrentItem().title);
        // Broadcasts are kept in arrival order: the first carries the TITLE extra as now-playing
        // text, the third the track index and the last the final state.
        assertEquals("Loading", broadcasts.get(0).getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertEquals(1, broadcasts.get(2).getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        assertEquals("Playing", broadcasts.get(broadcasts.size() - 1).getStringExtra(PREFIX + "extra.STATE"));
    }
}
