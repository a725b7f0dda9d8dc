/*
 * Plays one Playlist at a time. Start commands (play, pause, stop, next, previous) arrive in
 * onStartCommand, and bound clients query or adjust playback through the getters and setters. Each
 * change of state, track, status text or seek position goes out as a local broadcast. A PLAY
 * naming a playlist the service doesn't hold waits in queuedPlaylistId and queuedTrackIndex until
 * the playlist manager hands that playlist over. A remote track downloaded to the shared cache
 * plays from its file instead of streaming.
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer and broadcasts each change of its state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is the initial state and follows
     * stop, player errors and failed starts.
     */
    enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.garvodor.kidungwahyukolosebomp3.";
    /**
     * The shared cache file the screen points the cache service at; a track downloaded there plays
     * from its file.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running service, to which the playlist manager hands the playlists it loads.
     */
    static AudioService instance;

    /**
     * The track to play once the playlist named by a PLAY request arrives.
     */
    int queuedTrackIndex;
    /**
     * Non-null only while a PLAY request waits for its playlist; cleared when that playlist
     * arrives or its load intent turns out canceled.
     */
    private String queuedPlaylistId;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * True while the current remote track plays from its URL rather than a downloaded file; reset
     * whenever the player is released.
     */
    private boolean streaming;
    /**
     * When set, a PLAY for the paused track starts it over instead of resuming it.
     */
    private boolean resetPosition;
    private String statusText = "";
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so posted handovers run on the main thread, like onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    /**
     * playlistLoaded and playlistExpanded behave the same: either delivery of the awaited playlist
     * starts playback.
     */
    static void playlistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    static void playlistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * The manager calls from its worker thread; the player is driven from the main thread.
     */
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a playlist whose id matches the queued one is taken; any other arrival,
                    // or one after the queue was cleared, is ignored. Example: PLAY with
                    // PLAYLIST_ID "a" and TRACK_INDEX 3 queues ("a", 3); when playlist "a"
                    // arrives, track 3 plays and the queued index returns to 0.
                    if (newPlaylist.id != null && newPlaylist.id.equals(service.queuedPlaylistId)) {
                        service.queuedPlaylistId = null;
                        service.playlist = newPlaylist;
                        service.play(service.queuedTrackIndex);
                        service.queuedTrackIndex = 0;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static reference only while it still points at this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the command does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // Queueing happens only when the request names a playlist other than the loaded one;
            // with no id, or the same id, the index plays in the current playlist at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Have the playlist loaded first; handOver plays the track once it arrives.
                queuedPlaylistId = playlistId;
                queuedTrackIndex = index;
                String title = intent.getStringExtra(PREFIX + "extra.TITLE");
                if (title != null) {
                    setStatusText(title);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A canceled load intent means the playlist will never arrive, so the
                        // queue is cleared and any later arrival is ignored.
                        queuedPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // The playlist decides whether it can move; only when next or previous returns true is
            // its new current index played.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver nothing.
        return START_NOT_STICKY;
    }

    /**
     * Plays a track of the playlist: a paused track resumes unless the position is to be reset;
     * any other starts from its beginning.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.error_no_track_to_play));
            return;
        }
        playlist.setCurrentIndex(index);
        // Resuming needs the same track by equals, which compares every field; an item with the
        // same address but different text counts as another track and starts over.
        if (state == State.Paused && !resetPosition && AudioItem.same(item, currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // The earlier player is released before a new one is built, so at most one MediaPlayer
        // exists at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                String path = getDownloadedPath(item.uri);
                // A remote track plays from its cache file when one is downloaded, and otherwise
                // streams from its URL; streaming records which.
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
        } catch (IOException e) {
            // A missing asset or an unreadable source leaves the service Stopped and broadcasts an
            // error naming the track's title.
            e.printStackTrace();
            releasePlayer();
            setState(State.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, item.title));
            return;
        }
        setStatusText(item.title);
        Intent intent = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        // TRACK_CHANGED carries the new index and is sent before preparation starts, so lists can
        // highlight the row early.
        broadcastManager.sendBroadcast(intent);
        setState(State.Preparing);
        player.prepareAsync();
    }

    /**
     * The file of a track downloaded to the shared cache, or null.
     */
    static String getDownloadedPath(String uri) {
        // Only the shared cache file's map is consulted, and only while it is registered with the
        // cache service; a download recorded in another cache file is not used.
        AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILENAME);
        if (cache != null && cache.getItem(uri).downloaded) {
            File file = new File(cache.getCachePath(uri));
            // An entry can say downloaded after its file was removed from storage, so the file's
            // existence is checked; a missing file falls back to streaming.
            if (file.exists()) {
                return file.getPath();
            }
        }
        return null;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    /**
     * Moves on by the repeat and shuffle modes; past the last track with repeat off it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void stop() {
        releasePlayer();
        setStatusText("");
        setState(State.Stopped);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance to the next track.
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(State.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, title));
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored on the playlist, so code that holds only the playlist can read
            // it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatusText(String text) {
        statusText = text;
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isStreaming() {
        return streaming;
    }

    boolean isTrackLoaded() {
        // A track counts as loaded only after preparation: while Preparing, the player exists but
        // its duration and position are not read.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /**
     * The length of the loaded track in milliseconds, or -1.
     */
    int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /**
     * The position in the loaded track in milliseconds, or -1.
     */
    int getPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int millis) {
        if (isTrackLoaded()) {
            // Seeks are ignored unless a track is loaded; POSITION_CHANGED carries the requested
            // milliseconds, not a position read back from the player.
            player.seekTo(millis);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    String getStatusText() {
        return statusText;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    void setResetPosition(boolean reset) {
        resetPosition = reset;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
