/*
 * Checks the Audio467571 screen with the shipped track list: the first layout, shuffle and repeat
 * on the indicators and the menu, sharing, the current-track item, and state kept across a
 * rotation. It also checks TimeUtils.formatTime and AspectRatioImageView measuring. The screen is
 * built and pumped before each test, and the controller is kept so a test can destroy or recreate
 * it. click() pumps the host after each press, and shares are read back from the next started
 * activity.
 */
package com.garvodor.kidungwahyukolosebomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private Host host;
    private ActivityController<Audio467571> controller;
    private Audio467571 screen;

    @Before
    public void openScreen() {
        host = new Host();
        controller = Robolectric.buildActivity(Audio467571.class).setup();
        host.pump();
        screen = controller.get();
    }

    /**
     * Reads the text of a view on the current screen; the cast fails if the id is not a TextView.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /**
     * Takes the next activity the screen started, which must be a send intent, and returns its
     * text.
     */
    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTrackList() {
        assertEquals("Kidung Wahyu Kolo Sebo", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The shipped list has three tracks, each titled with its number after the app name.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Kidung Wahyu Kolo Sebo 2",
                ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.track_row_title)).getText());
        // Nothing is picked yet, so the status shows no track, zero times and the play button.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void modesCycleOnTheIndicatorsAndInTheMenuAndAreKept() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Modes set on the screen must reach the running AudioService.
        AudioService player = host.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        // Repeat starts off and cycles through current song, all songs, and off, with one toast
        // per step.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The menu sets a mode directly; the shuffle item turns shuffle back off after the
        // indicator turned it on.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        // The first screen is torn down and a new one built; its menu and indicator must show the
        // modes set last.
        controller.pause().stop().destroy();
        Audio467571 restarted = Robolectric.buildActivity(Audio467571.class).setup().get();
        host.pump();
        Menu menu = ((Toolbar) restarted.findViewById(R.id.toolbar)).getMenu();
        // Called by hand so the checked states are filled in from the current modes.
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // The repeat indicator must show the same pixels as the repeat-one icon.
        Bitmap repeatOne = ((BitmapDrawable) restarted.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)).getBitmap();
        assertTrue(repeatOne.sameAs(((BitmapDrawable) ((android.widget.ImageView) restarted.findViewById(R.id.indicator_repeat))
                .getDrawable()).getBitmap()));
    }

    @Test
    public void shareTellsWhatIsPlaying() {
        // With no track picked, the share names only the app; after the first row is clicked, it
        // names that track.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Kidung Wahyu Kolo Sebo", sharedText());
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Kidung Wahyu Kolo Sebo 1", sharedText());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShareNamesTheTrackWithItsAlbumArtistAndYear() {
        host.longPress(screen, 2);
        host.choose("Share");
        assertEquals("Listening to Kidung Wahyu Kolo Sebo 3", sharedText());

        // Edits the playlist's item in place; the suffix lists album, artist and year in that
        // order and drops a null or empty part.
        AudioItem item = host.service(AudioService.class).getPlaylist().getItem(2);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "1999";
        host.longPress(screen, 2);
        host.choose("Share");
        assertEquals("Listening to Kidung Wahyu Kolo Sebo 3 (Album, Artist, 1999)", sharedText());
        item.album = null;
        host.longPress(screen, 2);
        host.choose("Share");
        assertEquals("Listening to Kidung Wahyu Kolo Sebo 3 (Artist, 1999)", sharedText());
        item.artist = "";
        host.longPress(screen, 2);
        host.choose("Share");
        assertEquals("Listening to Kidung Wahyu Kolo Sebo 3 (1999)", sharedText());
    }

    @Test
    public void statusTextSurvivesARotation() {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Clicking row 1 starts it; after recreate, the new screen must show its title and the
        // pause button.
        host.pump();
        controller.recreate();
        host.pump();
        screen = controller.get();
        assertEquals("Kidung Wahyu Kolo Sebo 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void timeIsShownInMinutesAndSeconds() {
        assertEquals("0:00", TimeUtils.formatTime(0));
        // 65000 ms is 1:05; hours are put in front once reached, so 3723000 ms is 1 h 2 min 3 s,
        // shown as 1:02:03.
        assertEquals("1:05", TimeUtils.formatTime(65000));
        assertEquals("1:02:03", TimeUtils.formatTime(3723000));
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableToTheBoundsFromXml() {
        // With both bounds set, a 200 by 100 bitmap in at most 300 by 300 takes the full 300 width
        // and keeps its 2:1 ratio, giving a height of 150.
        AspectRatioImageView view = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bound, "width|height").build());
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
