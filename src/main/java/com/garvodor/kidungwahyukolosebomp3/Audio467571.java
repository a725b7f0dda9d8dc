/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * lets the user play, pause, skip, shuffle, repeat, download, share or set tracks as phone sounds.
 * Playback runs in a bound AudioService and download state lives in a bound AudioCacheService.
 * Both are bound in onStart and unbound in onStop, and three local broadcast receivers registered
 * in that same pair carry player and playlist-manager events back into the UI. A playlist marked
 * expandable is loaded from a saved JSON file through Audio467571_PlaylistManager, or expanded
 * again from resource arrays when no file loads; any other playlist is built directly in onCreate.
 * Shuffle and repeat modes persist in shared preferences and are pushed to both the local and the
 * service playlists, while Playlist.matches decides whether the service is playing this screen's
 * list.
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio467571 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * Returns the entries of the activity_000_classes array. onCreate searches this same array to
     * find activityIndex, so both read one list.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this
                .getResources()
                .getStringArray(
                        R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static boolean sEnabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key shown.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour received in onToolbarSwatchReady, which also paints it onto the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Position of this class's name inside activity_000_classes. It stays -1 until onCreate finds
     * it, and also stays -1 if no entry matches. The share actions pass it to
     * ActivityTitles.getTitle to build a fallback share line.
     */
    int activityIndex = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Kept from onCreate so onStart and onStop register and unregister the three receivers on the
     * same manager. A LocalBroadcastManager only delivers broadcasts sent within this app's
     * process through that manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice, and onStop sets each back to null after
     * unregistering it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A new task is created every time the cache service connects, and onStop cancels and drops
     * it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Sets up the controls and list, finds activityIndex, restores saved fields and then obtains
     * the playlist. A static playlist is built at once from resource arrays; an expandable one is
     * requested from the playlist manager, whose answer arrives later through
     * PlaylistManagerReceiver. Colours are applied last with -1, meaning the toolbar theme decides
     * until a swatch colour arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored before any receiver can be registered; onStart and onStop rely on this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio467571_activity_title);

        // Set up music controls
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. setInflatedId(View.NO_ID) keeps the
        // inflated root's own id instead of giving it the stub's id. A null inflate result hides
        // the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton are looked up lazily here and again in
        // updatePlayPauseButtons, so whichever runs first caches them.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up previous/next buttons
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        // Previous, next, shuffle and repeat all route to onClick, which branches on the view id.
        // A button missing from the layout is skipped without error.
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // relaying itself out on each update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index among the parent activity classes
        if (activityIndex == -1) {
            // Compares the runtime class name against package name + "." + each entry. For
            // example, an entry "Audio467571" in package p matches the class p.Audio467571. The -1
            // guard makes the search run once per instance.
            String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            String activityName = this.getClass().getName();
            String rootActivityName = this.getPackageName() + ".";
            int index = 0;
            for (String name : activityNames) {
                if (activityName.equals(rootActivityName + name)) {
                    activityIndex = index;
                    break;
                }
                ++index;
            }
        }

        // Restore state
        boolean showingTrackInfo = false;
        // Reads back the fields that onSaveInstanceState writes, under the same keys. If a key
        // changes in one place but not the other, the value silently returns as null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The field gets the saved flag, while the local copy is also forced true below when a
            // fetch was pending. The playlist age check later reads both.
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch that was in progress counts as showing track info, which makes
            // the playlist request below use a max age of 0.
            if (gettingTrackInfo != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view at once instead of waiting for
            // the service to report it again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags drive the refresh action. needRefreshAction keeps the refresh menu item,
            // and startProgressWhenActionReady starts its spinner once onCreateOptionsMenu runs.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get parameters
        Intent intent = this.getIntent();
        // -1 means no track should auto-play. A non-negative value is used once, in
        // onServiceConnected or refreshList, and then reset to -1. startPlayback is cleared just
        // below, and those same two places start track 0 only while it is true.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Get playlist
        startPlayback = false;
        // When the manager is already loading or expanding, no new request is sent. This screen
        // waits for that run's broadcast instead.
        if (Audio467571_PlaylistManager.isLoadingOrExpanding(this)) {
            // Loading/expanding already in progress
            if (savedInstanceState == null) {
                // On a fresh start both flags come from the playlist definition; after a restore
                // the saved values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // Only an expansion gets the toolbar spinner here; a plain load in progress does not.
            if (Audio467571_PlaylistManager.isExpanding(this)) {
                // Make sure the progress spinner runs while the playlist is being expanded
                startRefreshing();
            }
        } else {
            // Load or expand the playlist
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Determine maximum age of saved playlist file we will accept
                long maxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours
                // Either the restored field or the local flag (also true for a pending fetch)
                // switches the request to a max age of 0.
                if (this.showingTrackInfo || showingTrackInfo) {
                    // Track info is being displayed or fetched
                    maxAgeMillis = 0L;
                }
                // Asynchronous. The manager replies with PLAYLIST_LOADED, or with
                // PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call expandPlaylist.
                loadPlaylistFromFile(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously, so the list exists before
                // onCreate returns and no broadcast is awaited.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets this identical path on its expander.
                expander.path = "Audio467571/playlist_895656_417767_467571";
                expander.state = Playlist.PlaylistExpander.ExpanderState.STATIC;

                // Load playlist from resource arrays
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio467571_track_files);
                String[] titles = resources.getStringArray(R.array.Audio467571_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio467571_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio467571_track_types);
                // The four arrays are handed over together. Their element order is whatever the
                // resource arrays hold.
                expander.setTracks(files, titles, descriptions, types);

                // Build playlist
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Modes come from preferences, so a rebuilt playlist keeps the user's last shuffle
                // and repeat choices.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                // Attaches the adapter and restores the scroll row. Auto-play is only attempted
                // inside refreshList when audioService is already set.
                refreshList();
            }
        }

        // Set volume control stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display content ads, if enabled
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // displayRotation stays -1 if no display is returned.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar colour yet, so applyColors takes the toolbar theme's foreground.
        // onToolbarSwatchReady calls it again with a real colour.
        applyColors(-1);
    }

    // AudioCache service

    private boolean cacheBound;
    /**
     * Connection for the AudioCacheService bound in onStart. cacheBound tells onStop whether
     * unbindService is due.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, final IBinder binder) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            // Set at once, so onStop knows to unbind this connection.
            cacheBound = true;

            // Set up cache
            AudioCacheService cacheService = audioCacheService;
            // Switching rules. If the service already holds a map under another non-empty name,
            // that map is registered and queued for saving under its own name, then the service
            // switches to the shared file with false. If the map has no name, switchMap gets true.
            // If there is no map at all, switchMap gets false.
            final String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {
                if (cacheService.cacheMap != null) {
                    // Switch to the shared cache file
                    if (!cacheFileName.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0) {
                            // The old map is registered and its save queued before switchMap moves
                            // the service away from it.
                            AudioCacheService.registerMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.queueSave(cacheService.currentFilename);
                            cacheService.switchMap(cacheFileName, false);
                        } else {
                            cacheService.switchMap(cacheFileName, true);
                        }
                    }
                } else {
                    // Start using the shared cache file
                    cacheService.switchMap(cacheFileName, false);
                }
            }

            // Merge Audio467571 cache into the shared cache
            cacheService = audioCacheService;
            final String defaultCacheFileName = "Audio467571_cache.dat";
            // Runs only when the service knows the per-screen cache file (isNotFound is false) and
            // that file is not already the active one. AudioCacheLoader is asked to merge it into
            // the active cache and then delete it.
            if (defaultCacheFileName.length() > 0 && !AudioCacheService.isNotFound(cacheService, defaultCacheFileName) && !defaultCacheFileName.equals(cacheService.currentFilename)) {
                Intent addCacheIntent = new Intent(cacheService, AudioCacheLoader.class);
                addCacheIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FILENAME", defaultCacheFileName);
                addCacheIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.MERGE_AND_DELETE", true);
                cacheService.startService(addCacheIntent);
            }

            // Reconcile the cache with the files and the player
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this back-reference on its
            // background thread.
            cacheSyncTask.activity = Audio467571.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Reconciles cache entries with the files on storage and with what the player is doing, off
     * the main thread. onPostExecute redraws the list only when some entry changed. Raw AsyncTask
     * types mean the result travels as an Object that holds a Boolean.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio467571 activity;

        @Override
        protected final Object doInBackground(Object[] noParams) {
            Playlist playlist = activity.playlist;
            boolean cacheChanged = false;

            // Without a playlist or a connected cache service, nothing is checked and the result
            // is false.
            if (playlist != null && activity.audioCacheService != null) {
                // Do quick checks outside the for loop for speed
                boolean isExternalStorageMounted = false;
                // Storage state and Wi-Fi are read once rather than per item. Read-only mounted
                // storage still counts, because cached files only need to be found.
                final String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    isExternalStorageMounted = true;
                }
                boolean onWifi = NetworkUtils.isOnWifi();

                // With a player connected, the full sync also corrects play statuses. Without one,
                // only file availability is checked, in the else branch.
                if (activity.audioService != null) {
                    // matches decides whether the service is on this screen's list. If it is not,
                    // an empty AudioItem is used as the current item.
                    boolean playingFromPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentMediaItem = null;
                    if (playingFromPlaylist) {
                        currentMediaItem = activity.audioService.getCurrentItem();
                    } else {
                        currentMediaItem = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();
                    cacheChanged = false;
                    // isCancelled is checked on every pass, so onStop's cancel ends the scan at
                    // the next item.
                    for (int position = 0; position < playlistSize && !this.isCancelled(); ++position) {
                        // Get playlist item
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            // Check items in cache
                            String uriString = item.uri;
                            boolean uriIsCurrentMedia = false;
                            // URIs are compared after normalizeUri and ignoring case, so two
                            // spellings that normalize alike both count as the current track.
                            if (currentMediaItem != null && item.uri != null && currentMediaItem.uri != null) {
                                uriIsCurrentMedia = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentMediaItem.uri));
                            }
                            if (activity.audioCacheService.isCached(uriString)) {
                                // Item is in cache
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                // A local entry whose file is gone, or whose storage is not
                                // mounted, is marked not downloaded. For remote entries only
                                // DOWNLOADED ones are rechecked.
                                if (cacheItem.isLocal) {
                                    // Local file
                                    if (!(isExternalStorageMounted && activity.isCachedFileAvailable(cacheItem.localPath))) {
                                        // Need to remove this item from the active cache
                                        activity.audioCacheService.setDownloaded(uriString, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // Remote file
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // A present file is marked downloaded again and a missing
                                        // one is reset to NONE; either outcome counts as a change.
                                        if (isExternalStorageMounted && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                            // Item is downloaded
                                            activity.audioCacheService.setDownloaded(uriString, true);
                                        } else {
                                            // Reset to 'none'
                                            activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }

                                // Restart download if Wi-Fi is up & item is queued
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are sent to the download queue again only on Wi-Fi,
                                // and only when downloadable and not a live stream. A PLAYING or
                                // STREAMING entry that is no longer this list's current track
                                // becomes STOPPED.
                                if (onWifi && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playingFromPlaylist || !uriIsCurrentMedia) {
                                        // Item not playing anymore, update status accordingly
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // Restore status if item is playing/paused
                            if (playingFromPlaylist && uriIsCurrentMedia) {
                                // The current track's entry is overwritten with the player's real
                                // state: STREAMING or PLAYING while playing, PAUSED while paused.
                                // A stopped player leaves the entry as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // Update cache map with streaming status
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        // Update cache map with playing status
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only sync cache availability
                    cacheChanged = false;
                    // Same availability rules as the branch above, without the queue restart and
                    // the play-state steps.
                    int playlistSize = activity.playlist.size();
                    for (int position = 0; position < playlistSize && !this.isCancelled(); ++position) {
                        // Get playlist item
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            // Check item in cache
                            String uriString = item.uri;
                            if (activity.audioCacheService.isCached(uriString)) {
                                // Item is in cache
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                if (cacheItem.isLocal) {
                                    // Local file
                                    boolean cacheItemAvailable = isExternalStorageMounted && activity.isCachedFileAvailable(cacheItem.localPath);
                                    if (!cacheItemAvailable) {
                                        // Need to remove this item from the active cache
                                        activity.audioCacheService.setDownloaded(uriString, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // Remote file
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean cacheItemAvailable = isExternalStorageMounted && activity.isCachedFileAvailable(cacheItem.localPath);
                                        if (cacheItemAvailable) {
                                            // Item is downloaded
                                            activity.audioCacheService.setDownloaded(uriString, true);
                                        } else {
                                            // Reset to 'none'
                                            activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task's raw types return Object; onPostExecute unboxes it.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // A cancelled task never touches the adapter. Otherwise every row is rebound, so the
            // rows show the new cache statuses.
            if (!this.isCancelled() && ((Boolean)changed).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Audio service

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Turns AudioService broadcasts into UI updates. Every broadcast is dropped unless the
         * service is on this screen's playlist, so another list's playback never moves these
         * controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio467571.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.garvodor.kidungwahyukolosebomp3.broadcast.STATE_CHANGED".equals(action)) {
                // Update UI for state
                String stateName = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.STATE");
                intent.getIntExtra("com.garvodor.kidungwahyukolosebomp3.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a State constant,
                // and NullPointerException for a missing extra. The sender must put an exact
                // constant name in the extra.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's status text, shows the pause button, stops any
                    // blink and zeroes the seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getStatusText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar may have been cleared in onStop, so it is looked up again. The
                    // title is blanked unless it already reads "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi reloads duration, position and title and restarts the
                    // once-a-second progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // The current time blinks until a later Preparing, Stopped or Playing state
                    // calls stopTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Each state change rebinds all rows, so they reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvodor.kidungwahyukolosebomp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Update UI for current position
                if (seekBar != null) {
                    // The extra is a position in milliseconds, the same unit as the seek bar
                    // maximum taken from getDuration.
                    int seekPosition = intent.getIntExtra("com.garvodor.kidungwahyukolosebomp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeUtils.formatTime(seekPosition));
                }
            } else if ("com.garvodor.kidungwahyukolosebomp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get status text
                String nowPlaying = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "no track" string. Otherwise, while the
                // service is stopped, the text is blanked unless the title already shows "no
                // track".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.State state = audioService.getState();
                    if (state == AudioService.State.Stopped) {
                        // Clear the status text unless it is already set to 'No track'
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                // Update UI for now-playing text
                setTrackTitle(nowPlaying);
            } else if ("com.garvodor.kidungwahyukolosebomp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvodor.kidungwahyukolosebomp3.broadcast.ERROR".equals(action)) {
                // Get status text
                String error = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvodor.kidungwahyukolosebomp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvodor.kidungwahyukolosebomp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Audio Playlist Manager service

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles Audio467571_PlaylistManager results. A loaded or expanded playlist replaces this
         * screen's list, keeps the preference modes, goes to the service and rebinds the adapter.
         * A missing saved file triggers expansion. Only an expansion error needs handling, to stop
         * the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list. It
                // stays true only when the service is connected and either has no playlist or is
                // on one matching the old list; then the service is moved to the new list too.
                boolean playQueued = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    playQueued = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static current playlist, not the
                // intent; null leaves everything unchanged.
                Playlist loadedPlaylist = Audio467571_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and player state over to the new list,
                    // then installs it on the service.
                    setPlaylistOnService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the load path saves here; the expand request already asks the manager
                    // to save once it has expanded.
                    savePlaylist();
                    if (playQueued) {
                        audioService.setPlaylist(playlist);
                        audioService.queuedTrackIndex = 0;
                    }

                    // Refreshes the controls for the new list. If the service is paused on it, the
                    // time blinks again, as the Paused broadcast would make it do.
                    refreshPlaybackUi();

                    // Need to start time blink?
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }

            } else if ("com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get new list into master playlist (which is linked to the adapter)
                boolean playQueued = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    playQueued = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio467571_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playQueued) {
                        audioService.setPlaylist(playlist);
                        audioService.queuedTrackIndex = 0;
                    }
                }

                // Stop progress spinner in toolbar
                stopRefreshing();
            } else if ("com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle error...
                String name = intent.getStringExtra("com.garvodor.kidungwahyukolosebomp3.PlaylistManager.extra.STATUS");
                // The extra is a PlaylistStatus constant name; valueOf throws for anything else.
                // Only ERROR_EXPANDING acts, stopping the spinner that expandPlaylist started.
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The share item is pinned to the toolbar with its icon when enabled, and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and it is stored in refreshItem
     * so startRefreshing can expand it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed, by startRefreshing while refreshItem
            // was null, starts now.
            if (this.startProgressWhenActionReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private MenuItem refreshItem;
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    /**
     * Preference keys under which the shuffle and repeat mode names are stored in getPrefs().
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Checks the submenu entry that matches the current mode each time the menu opens, so the
     * entry follows changes made with the toolbar buttons. Any shuffle mode other than SEQUENTIAL
     * checks "on", and repeat falls back to "off" for unlisted values.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu submenu = mi.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                mi = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu submenu = mi.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = submenu.findItem(menuItemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * These hold the dialog text and scroll offset. They are saved and restored, so the dialog can
     * be refilled after the screen is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Ids for the managed showDialog and removeDialog calls. Preparing WAITING_DIALOG starts the
     * fetch, and TRACK_INFO_DIALOG shows its result.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int WAITING_DIALOG = 3;
    /**
     * The item whose info is being fetched. It is non-null only while a fetch is pending, and it
     * is saved so a recreated screen restarts the wait.
     */
    AudioItem gettingTrackInfo;
    MediaInfoTask trackInfoTask;
    /**
     * Volatile, so a write made on one thread is seen by reads on another. isNewBadHtml compares
     * URIs against it.
     */
    volatile String lastBadHtml;

    /**
     * Result target for the info tasks. Pending state is cleared at once, and the dialog work is
     * posted to handler, which was built on the main thread with the activity, so the call may
     * come from any thread.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo mediaInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(WAITING_DIALOG);
                    String title;
                    String shoutcastAdditional;
                    // With metadata, the stream title goes under the item title after a blank
                    // line. For example, title "Radio" and stream title "Song" give "Radio", an
                    // empty line, then "Song". Five lines of status, listeners and bitrate follow
                    // in the stats text. Without metadata, only the item title shows and the empty
                    // stats text hides that section.
                    if (mediaInfo != null && mediaInfo != MediaInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (mediaInfo.getStreamTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + mediaInfo.getStreamTitle();
                        } else {
                            title = item.title;
                        }
                        shoutcastAdditional = getString(
                                mediaInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        lineSeparator + getString(R.string.metadata_current_listeners, mediaInfo.currentListeners, mediaInfo.uniqueListeners) +
                                        lineSeparator + getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners) +
                                        lineSeparator + getString(R.string.metadata_max_listeners, mediaInfo.maxListeners) +
                                        lineSeparator + getString(R.string.metadata_bitrate, mediaInfo.bitrate);
                    } else {
                        title = item.title;
                        shoutcastAdditional = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows for
                    // this dialog.
                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastAdditional;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True while the info dialog is up; its OK and cancel handlers clear it. onCreate uses it to
     * ask for a max age of 0.
     */
    boolean showingTrackInfo;
    String trackFilePath;

    // This screen has no resume status, purchase button or subscription layout.
    void updateResumeStatus() {
    }

    void configurePurchaseOrSubscribeButton() {
    }

    void showNewSubscriptionLayouts() {
    }

    /**
     * Each managed dialog is created once per id. Its content is filled in onPrepareDialog, which
     * runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it. The reference is
                // kept for onPrepareDialog and for saving the scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case WAITING_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and removes the dialog, so the
                // next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(WAITING_DIALOG);
                        }
                    }

                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For TRACK_INFO_DIALOG, each section (artist, album, year, stats, description) shows its
     * heading, divider and text only when its string is non-empty, and the title falls back to a
     * "no title" string. For WAITING_DIALOG, preparing the dialog is what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out, when the restored trackInfoScrollY has content to move over.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case WAITING_DIALOG: {
                // A null item means there is nothing to fetch, so the spinner is removed on the
                // next pass of the main loop.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // A live stream is fetched with StreamInfoTask unless its URI equals
                    // lastBadHtml, in which case an empty MediaInfo is shown at once. Other items
                    // use AssetInfoTask for assets and UrlInfoTask for everything else.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfo = item;
                            MediaInfoTask.Callback likely404Callback = new MediaInfoTask.Callback() {

                                @Override
                                public void onResult(MediaInfo mediaInfo) {
                                    showTrackInfo(item, mediaInfo);
                                }

                            };
                            StreamInfoTask streamTask = new StreamInfoTask(likely404Callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, MediaInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        MediaInfoTask.Callback callback = new MediaInfoTask.Callback() {

                            @Override
                            public void onResult(MediaInfo mediaInfo) {
                                showTrackInfo(item, mediaInfo);
                            }

                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                // Asset paths get the playlist folder as a prefix when one is set.
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(WAITING_DIALOG);
                                            showingTrackInfo = false;
                                            showToast(item.uri);
                                        }

                                    });
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(WAITING_DIALOG);
                            }

                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI is new.
     */
    private boolean isNewBadHtml(String urlString) {
        if (urlString == null) {
            return false;
        }
        return !urlString.equals(lastBadHtml);
    }

    /**
     * One Toast is reused, so a new message replaces the old text instead of queuing behind it.
     * Null or empty text shows nothing.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467571_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Inflates audio_main. Most lookups in this class check for null, but recyclerView in onCreate
     * does not.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the content ad into the same container onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves scroll and playback state every time the screen leaves the foreground.
     * retainingInstance is set again only by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Writes the keys onCreate reads. GettingTrackInfo is put only while a fetch is pending, so a
     * restore without it reads null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's ScrollView only while the dialog shows;
        // otherwise no value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A defaultColor of -1 means there is no swatch colour, and the music controls keep their
     * background. primaryColor goes to applyColors, where -1 again falls back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int primaryColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(primaryColor);
    }

    /**
     * A named preference file, readable by any screen that opens the same name. This differs from
     * getPreferences in savePlaybackState, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.garvodor.kidungwahyukolosebomp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences default to SEQUENTIAL, so mode is null only when getPrefs returns null; the
     * playlist and service fallbacks apply only then. valueOf throws IllegalArgumentException if
     * the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Try to load from preferences
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Use playlist's mode or else default to current service setting
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default name under REPEAT_MODE.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Try to load from preferences
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        // Use playlist's mode or else default to current service setting
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to this screen's playlist and the service's playlist, updates the
     * indicator, saves the name under PLAYLIST_MODE, then shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                      String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling the local list first produces the order that may be copied to the
                // service below.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Copy the shuffled items from this activity's playlist, if they match the service playlist
                boolean copiedShuffledItems = false;
                // The service list reuses this screen's shuffled order when it is empty or has the
                // same size, so both show one order. For example, 12 shuffled items against 12
                // service items are copied; against 10, the service shuffles on its own.
                if (playlist != null) {
                    if (playlist.shuffledItems != null &&
                            (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                    (playlist.shuffledItems.size() == servicePlaylist.items.size()))) {
                        // Make modifiable copy of the items list
                        servicePlaylist.shuffledItems = new ArrayList<AudioItem>(playlist.shuffledItems);
                        copiedShuffledItems = true;
                    }
                }
                if (!copiedShuffledItems) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Save mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously. The mode is saved even when no playlist exists.
                prefsEditor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode instead of a direct
     * write to its playlist field. The name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Items not marked handled go to the superclass, and false is returned only if it declines
     * too. The shuffle cases leave handled false, so after acting they still reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Stop is requested as a start-service intent carrying the service's stop action.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text priority: first the service's loaded track (status text, plus the URI
                // when shouldShareUri allows); then this playlist's current item through
                // getNowPlayingText; and when both give nothing, a "listening to" line with the
                // activity title.
                String shareString = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    // Listening to selected service item
                    String serviceStatusText = audioService.getStatusText();
                    if (serviceStatusText != null && serviceStatusText.length() > 0 && !serviceStatusText.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, serviceStatusText);
                    }
                    AudioItem serviceNowPlaying = audioService.getCurrentItem();
                    if (serviceNowPlaying != null) {
                        if (serviceNowPlaying.shouldShareUri()) {
                            if (shareString.length() > 0) {
                                shareString += " ";
                            }
                            shareString += serviceNowPlaying.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Listening to selected playlist item
                    shareString = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Always shows the "no current track" toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // Saves scroll and playback state first, then asks for a fresh expansion, which also
            // starts the spinner.
            case R.id.refresh:
                // Expand playlist again and refresh
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                // Not handled by AndromoActivity
                return false;
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds both services and registers the receivers; onStop undoes each step. The player type
     * read from PodcastPreferences is stored in playerType.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested keeps a second bind from being issued while the first connection is
        // still pending.
        if (!serviceBound && !serviceBindRequested) {
            // Get audio service
            serviceBindRequested = true;
            Intent audioIntent = new Intent(
                    "com.garvodor.kidungwahyukolosebomp3.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not already running.
        bindService(new Intent("com.garvodor.kidungwahyukolosebomp3.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register broadcast receiver for action states
        if (audioServiceReceiver == null) {
            // Each filter also lists CATEGORY_DEFAULT. Broadcasts sent without categories still
            // match, because a filter only has to cover the categories the intent carries.
            IntentFilter filter = new IntentFilter("com.garvodor.kidungwahyukolosebomp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register broadcast receiver for ringtone
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvodor.kidungwahyukolosebomp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register broadcast receiver for playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh the UI
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable) {
            // Saves only expandable playlists, and not while the manager is already saving or
            // expanding.
            if (!Audio467571_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel cache sync operation
        if (cacheSyncTask != null) {
            // cancel(true) ends the scan at its next isCancelled check and keeps onPostExecute
            // from running.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped, so they are looked up again later.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any pending start.
        stopRefreshing();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's playlist to the service and sends its current
                // index, or 0 without a playlist, through the play action.
                audioService.setPlaylist(playlist);
                audioService.queuedTrackIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // While the service is on this list, previous and next go to the service. Otherwise
            // only the selection in the local playlist moves, and the rows rebind.
            if (isPlayingPlaylist()) {
                // Currently playing the playlist; send previous request to service
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Move selection to previous track
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                // Currently playing the playlist; send next request to service
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Move selection to next track
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI
     * when shouldShareUri allows, and wraps the result in listening_to. For example, title "Song",
     * artist "Band", year "1999" and no album give "Song (Band, 1999)". Without a title only the
     * URI is used, and a null item gives listening_to around an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                if (item.shouldShareUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Handles the AudioService binding from onStart or playTrack. It refreshes the UI and then
     * reconciles the lists. If the service holds a non-empty list matching this one, this screen
     * adopts the service's object, so both share one current index. If the service has no list or
     * an empty one, this list is handed over.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Refresh the UI
            refreshPlaybackUi();

            // Need to start time blink?
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.queuedTrackIndex = 0;
                        audioService.setResetPosition(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.queuedTrackIndex = 0;
                    audioService.setResetPosition(false);
                }
                // A track requested by the launching intent takes precedence over startPlayback,
                // and each is used only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    playTrack(0);
                    startPlayback = false;
                }
            }

            // Update shuffle/repeat indicators to reflect current mode
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private TextView trackTitleView;
    private String statusText;
    private boolean startPlayback;

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState and the "no
     * track" checks see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;

        // Get track title text view
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Both colours start as mostly opaque white (alpha 0xdf) until applyColors runs.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Given a colour, that colour becomes the active one. Given -1, the toolbar theme's foreground
     * is used when the theme attribute resolves; otherwise the previous active colour stays. The
     * inactive colour is the theme's secondary colour derived from the active one, and it tints
     * only the shuffle and repeat buttons.
     */
    @SuppressWarnings("deprecation")
    private void applyColors(int color) {
        if (color != -1) {
            activeColor = color;
        } else {
            int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                activeColor = color;
            }
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
        }
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Looked up again on each refreshPlaybackUi and cleared in onStop; the receiver handles it
     * being null.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Created with the activity on the main thread, so the runnables that showTrackInfo and
     * onPrepareDialog post run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each run flips the current-time view between visible and invisible. startTimeBlink schedules
     * it on the helper's handler at the helper's interval.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Blink the time
            if (currentTimeView != null) {
                int visibility;
                if (timeBlinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private void startTimeBlink() {
        if (blinkHelper != null) {
            BlinkHelper helper = blinkHelper;
            // The running flag keeps repeated calls from posting the runnable more than once.
            if (!helper.running) {
                helper.handler.postDelayed(helper.runnable, helper.intervalMillis);
                helper.running = true;
            }
        }
    }

    /**
     * Does nothing while the time view has not been looked up. Otherwise it removes pending posts
     * and leaves the time visible.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            BlinkHelper helper = blinkHelper;
            helper.handler.removeCallbacks(helper.runnable);
            helper.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the transport area from the service. When the service is on this list, the seek bar
     * is enabled and filled with duration and position, where -1 from the service shows 0:00. The
     * updater starts if playing, and a user drag seeks. Otherwise everything resets to 0:00 and
     * "no track", the blink stops and the rows rebind.
     */
    private void refreshPlaybackUi() {
        // Get seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // Track is loaded
                    seekBar.setMax(audioService.getDuration());
                    // The service's status text replaces the title only when the view is not yet
                    // cached, no text is set, or the title reads "no track". Otherwise text
                    // already shown, such as an error, stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // Update track title text view
                        setTrackTitle(audioService.getStatusText());
                    }
                    int seekPositionMillis = audioService.getPosition();
                    String timeString;
                    if (seekPositionMillis != -1) {
                        // Update seek position
                        seekBar.setProgress(seekPositionMillis);

                        // Update current time text view
                        timeString = TimeUtils.formatTime(seekPositionMillis);
                        setCurrentTimeText(timeString);
                    } else {
                        // Reset seek position
                        seekBar.setProgress(0);

                        // Update current time text view
                        timeString = "0:00";
                        setCurrentTimeText(timeString);
                    }

                    // Update total time text view
                    int durationMillis = audioService.getDuration();
                    timeString = "0:00";
                    if (durationMillis != -1) {
                        timeString = TimeUtils.formatTime(durationMillis);
                    }
                    setTotalTimeText(timeString);

                    // Start seek bar updater, if needed
                    if (audioService.isPlaying()) {
                        // From here progressUpdater reschedules itself every 1000 ms for as long
                        // as the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Reset seek position
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only user drags act: they seek while the
                // service is on this list, and the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Seek to new position
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update current time text view
                            setCurrentTimeText(TimeUtils.formatTime(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                // Reset seek bar
                seekBar.setProgress(0);

                // Reset play/pause buttons
                updatePlayPauseButtons(false);

                // Reset current time text view
                setCurrentTimeText("0:00");

                // Reset total time text view
                setTotalTimeText("0:00");

                // Reset track title text view
                setTrackTitle(getString(R.string.no_track));

                // Turn off time blink
                stopTimeBlink();

                // Update adapter selection
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private boolean timeBlinkOn = false;
    /**
     * The list the adapter shows. It may be replaced by the service's own object on connect, or by
     * the manager's result.
     */
    private Playlist playlist;
    /**
     * Used both as pendingType values and as permission request codes, so
     * onRequestPermissionsResult can map an answer back to a sound type.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    /**
     * The sound type and row waiting on a permission answer. -1 means none is pending, and each
     * outcome path resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * On a grant, the stored row is saved as the matching sound type; on a denial nothing is
     * saved. Both pending fields are reset in every case, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    saveAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    saveAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    saveAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * True only when the service is connected and on a playlist that matches this one, whether or
     * not audio is actually playing.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = false;
        if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist())) {
            isPlayingPlaylist = true;
        }
        return isPlayingPlaylist;
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack.
     */
    @Override
    public void onItemClick(int position) {
        // Handle element click
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action in the group id and the row position in the item id, and
     * onContextItemSelected switches on the group. The ringtone entry needs telephony;
     * notification, alarm and share depend only on their flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        if (item != null) {
            // The cache actions, each under the conditions its handler checks
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
            // A download whose file is gone counts as none: the player would stream it. A
            // downloaded track is not offered for download, which would neither fetch nor play it.
            boolean downloaded = cacheItem.downloaded && isCachedFileAvailable(cacheItem.localPath);
            if (item.isDownloadable() && !item.type.isLiveStream() && !downloaded) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Cancel is offered only while the entry is queued or downloading, the same check the
            // handler repeats against the live map.
            if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Assets and present downloads are labelled play; everything else is labelled stream.
            // Both actions go to playTrack.
            if (item.isAsset() || downloaded) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            } else {
                menu.add(15, position, 0, R.string.audio_context_menu_stream);
            }
            // Pause and stop are offered only for the track the service is on from this list.
            if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset progress needs only a connected player; the handler rewinds the track if it is
            // the current one.
            if (audioService != null) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
            }
            // Delete is offered only while the downloaded file still exists.
            if (downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * A menu item with an item id of INVALID_POSITION (-1) is not one of this screen's entries and
     * goes straight to the superclass. So does any unknown group, through handled = false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int itemId = menuItem.getItemId();
        if (itemId == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Each sound type first needs WRITE_SETTINGS access. With access, the storage
            // permission step follows; without it, the user is sent to the system settings screen
            // and the request is remembered.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(SET_RINGTONE, itemId);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettings(SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    // Display intent app selector
                    Intent shareIntent = null;
                    // getNowPlayingText always wraps its text in listening_to, so the share line
                    // is never empty here.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String shareString = getNowPlayingText(item);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Display track info dialog
                        gettingTrackInfo = item;
                        showDialog(WAITING_DIALOG);
                    }
                }
                break;
            // Only downloadable, non-live items qualify. A pending play intent is built for the
            // cache service to fire: it carries the row index, the player type, the playlist id
            // when present, the manager's action prefix, the title when non-empty, and a pending
            // intent for loading the saved playlist file.
            case 11: // download & play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Queue an intent for autoplay
                        int autoPlayCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.garvodor.kidungwahyukolosebomp3.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio467571_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio467571_PlaylistManager.createLoadIntent(this,
                                "Audio467571_playlist.json");
                        playIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Each PendingIntent gets a fresh request code from RequestCodes.next, so
                        // the system does not treat it as an earlier one with an equal intent.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayCode, playIntent, 0);

                        // Download the item
                        if (autoPlayIntent != null) {
                            // With the cache service connected, the download goes through it
                            // directly. Otherwise the same request is sent as a DOWNLOAD intent
                            // carrying the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.garvodor.kidungwahyukolosebomp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.garvodor.kidungwahyukolosebomp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // The status is checked again against the live cache map. The cancel goes to
                // FileDownloader with the URI, a timestamp and the current cache filename.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uriString = item.uri;
                        if (cacheService.cacheMap != null && uriString != null && uriString.length() > 0) {
                            CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(uriString);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.garvodor.kidungwahyukolosebomp3.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI", uriString);
                                cancelIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14: // play
            case 15: // stream
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.queuedTrackIndex = 0;
                        audioService.setResetPosition(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.queuedTrackIndex = 0;
                        audioService.setResetPosition(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // If the row is this list's current track in the service, the player seeks to 0 and
            // the cache progress is zeroed. Otherwise only the cache progress is zeroed, which
            // needs the cache service. Rows rebind only when something changed.
            case 18: // set progress = 0
                if (audioService != null && playlist != null) {
                    boolean notifyChanged = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // Rewind the current track
                        audioService.queuedTrackIndex = 0;
                        audioService.setResetPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        notifyChanged = true;
                    } else if (audioCacheService != null) {
                        // Set progress = 0
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        notifyChanged = true;
                    }
                    if (notifyChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete from cache
                // Deletes through the connected cache service, or else sends a DELETE intent with
                // the same URI.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.garvodor.kidungwahyukolosebomp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). Earlier versions grant the access with
     * the install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues from there.
     * Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // onActivityResult declares the same literal 50; the two must stay
                                // equal.
                                final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garvodor.kidungwahyukolosebomp3"));
                                startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * The result code from the settings screen is not used. Access is checked again with
     * canWriteSettings, and the stored request continues only when both pending fields are still
     * set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        saveWithPermission(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lazily caches the view. Unlike the title view, the time views are never cleared in onStop.
     */
    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active colour with different icons. OFF and unlisted modes
     * use the plain repeat icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to the active colour. SEQUENTIAL and unlisted modes reset the
     * icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists, the
     * request is remembered, and onCreateOptionsMenu starts it.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            // Start progress once the refresh action is available
            startProgressWhenActionReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * The playlist reaches the manager through its static current playlist, set just before the
     * SAVE request. The filename is the same one used for loading and expanding.
     */
    private void savePlaylist() {
        // Save playlist to file
        Intent intent = new Intent("com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager.action.SAVE",
                null, this, Audio467571_PlaylistManager.class);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.PlaylistManager.extra.FILENAME", "Audio467571_playlist.json");
        Audio467571_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the player state
     * name and current index, in this activity's own preferences. refreshList scrolls back to
     * listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Get first visible row
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save playback state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll row. With the service connected, a pending auto-play track or startPlayback plays
     * only if the service is stopped, or paused on another list, so it never takes over this
     * list's own paused playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Set up adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean queued = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !queued)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (startPlayback) {
                    boolean queued = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !queued)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so the method returns before clearing startPlayback.
                    return;
                }
                startPlayback = false;
            }
        }
    }

    /**
     * serviceBindRequested marks a bind in flight, and serviceBound is set when the connection
     * arrives. onStop clears both after unbinding.
     */
    private boolean serviceBindRequested = false;

    private boolean serviceBound = false;

    /**
     * Builds an expander playlist without calling setTracks and makes it the manager's current
     * playlist. It then sends the four track array resource ids for the manager to expand and
     * save. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        // Expand playlist from resource arrays in the playlist manager service
        Intent intent = new Intent("com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio467571_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio467571/playlist_895656_417767_467571";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio467571_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467571_track_files);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467571_track_titles);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467571_track_descriptions);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467571_track_types);
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.PlaylistManager.extra.FILENAME", "Audio467571_playlist.json");
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    // PlaylistManager service

    private void loadPlaylistFromFile(long maxAgeMillis) {
        // Load playlist from file
        Intent intent = new Intent("com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager.action.LOAD",
                null, this, Audio467571_PlaylistManager.class);
        // Same filename as savePlaylist and expandPlaylist. maxAgeMillis goes along as the
        // manager's limit on the saved file's age.
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.PlaylistManager.extra.FILENAME", "Audio467571_playlist.json");
        intent.putExtra("com.garvodor.kidungwahyukolosebomp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On a return from the stopped state, an expandable list is refreshed according to the
     * manager's last status: expanded again after an expansion, or reloaded with a 24-hour limit
     * after a save. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio467571_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(1000 * 60 * 60 * 24); // 24 hours
            }
        }
    }

    /**
     * Cancels any pending info fetch and drops the fetch and service references before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Installs newPlaylist on the service. If the service list differs from this screen's list
     * field, by identity or by any of the ten compared fields, it must still match newPlaylist or
     * nothing changes. The service's current track is then located in newPlaylist, first by item
     * equality and then by URI ignoring case, and set as its current index. Whenever the service
     * had a list, its player state is copied over.
     */
    private void setPlaylistOnService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getActive();
                // Do the playlists match?
                Playlist currentPlaylist = playlist;
                boolean tracksChanged = true;
                if (currentPlaylist == servicePlaylist) {
                    tracksChanged = false;
                } else if (currentPlaylist != null) {
                    if (ObjectUtils.equal(servicePlaylist.updateMode, currentPlaylist.updateMode) &&
                            ObjectUtils.equal(servicePlaylist.id, currentPlaylist.id) &&
                            ObjectUtils.equal(servicePlaylist.source, currentPlaylist.source) &&
                            ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder) &&
                            ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode) &&
                            ObjectUtils.equal(servicePlaylist.origin, currentPlaylist.origin) &&
                            ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode) &&
                            ObjectUtils.equal(servicePlaylist.version, currentPlaylist.version) &&
                            ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items) &&
                            ObjectUtils.equal(servicePlaylist.shuffledItems, currentPlaylist.shuffledItems)) {
                        tracksChanged = false;
                    }
                }
                if (tracksChanged) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find matching track on the new playlist
                    int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index counts only if it points at the item the service is
                    // playing. For example, if index 3 holds a different item than getCurrentItem
                    // returns, the search below runs.
                    if (servicePlaylistTrackIndex == -1 ||
                            !AudioItem.same(servicePlaylist.getItem(servicePlaylistTrackIndex),
                                    audioService.getCurrentItem())) {
                        servicePlaylistTrackIndex = -1;
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            if (newPlaylist.items != null) {
                                for (int index = 0, count = newPlaylist.items.size();
                                     index < count; ++index) {
                                    if (audioItem.equals(
                                            newPlaylist.items.get(index))) {
                                        servicePlaylistTrackIndex = index;
                                        break;
                                    }
                                }
                            }
                            if (servicePlaylistTrackIndex == -1) {
                                String uri = audioItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int index = 0,
                                         count = newPlaylist.items.size();
                                         index < count; ++index) {
                                        if (uri.
                                                equalsIgnoreCase(
                                                        newPlaylist.items.get(index).uri)) {
                                            servicePlaylistTrackIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistTrackIndex)) {
                        // Set current track index on new list
                        newPlaylist.setCurrentIndex(
                                servicePlaylistTrackIndex);
                    }
                }
                // Get current player state from service
                newPlaylist.playerState = audioService.getState();
            }

            // Assign playlist to service
            audioService.setPlaylist(newPlaylist);
            // Clear queued track index
            audioService.queuedTrackIndex = 0;
        }
    }

    /**
     * Sets the index on this list, then reads the item through the adapter's playlist. A missing
     * item or an unconnected service returns here, after the index has already changed. Otherwise
     * the service gets this list and a play intent for the position. With no binding yet, the same
     * intent is used to bind, so onServiceConnected refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Get audio item at position
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(position);
        }
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        // Clear queued track index
        audioService.queuedTrackIndex = 0;
        audioService.setResetPosition(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.extra.TRACK_INDEX", position);
        startService(playIntent);
        // With trackTitleView cleared, refreshPlaybackUi replaces the title with the service's
        // status text for the new track.
        trackTitleView = null;
        if (!serviceBound) {
            // Bind to service
            serviceBindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; with no
     * telephony service it still counts as one.
     */
    private boolean isPhone() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. If it is missing, the request goes out with the sound type as
     * its request code, directly or after a rationale dialog when the system says one should be
     * shown, and the answer arrives in onRequestPermissionsResult. If it is already granted, the
     * sound is saved now and the pending fields are cleared.
     */
    private void saveWithPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        // Check runtime permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio467571.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is granted
            switch (type) {
                case SET_RINGTONE:
                    saveAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND:
                    saveAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND:
                    saveAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Feature switches for the context and options menu entries. All start true, and
     * onContextItemSelected checks them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Requires writable mounted storage, a playlist, a valid row and an item that is not a live
     * stream; a ringtone also needs telephony. The item, playlist folder and sound type go to
     * SetRingtoneService, and each refusal shows its own toast.
     */
    private void saveAsSound(int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Don't attempt to set a live stream as the ringtone
                    if (!item.type.isLiveStream()) {
                        if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Start service to set the sound
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.garvodor.kidungwahyukolosebomp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getTypeName(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    /**
     * The cache path is resolved through the service's getLocalPath before existence is checked.
     * No cache service, a null path or an empty path all count as unavailable.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    private AudioCacheApi cacheApi;
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    /**
     * OK and Cancel share one listener, which switches on the button id; dismissal by back press
     * goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service is on this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = false;
        if (isPlaying && isPlayingPlaylist()) {
            isPlayingPlaylist = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs from the seek bar's queue once per second while the service plays. Each pass copies the
     * position to the seek bar and time label, and a -1 position shows 0:00. The chain ends when
     * playback stops or when onStop clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeUtils.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
