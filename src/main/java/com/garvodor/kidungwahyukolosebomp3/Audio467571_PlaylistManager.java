/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status step is written to shared
 * preferences, so other components can poll it through the static is... helpers without binding to
 * the service. Load reads a stored playlist, rejects it if it is too old, and makes it the static
 * current playlist. Expand rebuilds the current playlist from four string-array resources and can
 * then save it. Cancel requests are handled on the main thread in onStartCommand, which sets flags
 * that the worker checks.
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio467571_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last passed to setStatus. Error and not-loaded broadcasts carry its name
	 * so receivers can tell which failure happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set from onStartCommand on the main thread and read by the worker thread. Nothing in this
	 * class clears it, so later load or expand intents handled by this instance report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance. It is replaced only by a successful load
	 * or expand, and it is what expand builds on and what save writes.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * The status extra is always present. Filename and playlist id are added only when non-null,
	 * so receivers must tolerate either one missing.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
	 * maxAgeMillis is above zero.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(ACTION_LOAD,
										 null, ctx, Audio467571_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.EXPANDING.equals(status);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.LOADING.equals(status) ||
			PlaylistStatus.EXPANDING.equals(status);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.SAVING.equals(status) ||
			PlaylistStatus.EXPANDING.equals(status);
	}

	/**
	 * Returns a playlist only on the FRESH path. Stale, missing, unreadable, cancelled or FAILED
	 * stores all return null. For example, with the one-day default and a timestamp 25 hours old,
	 * age is 90000000, which exceeds 86400000, so the result is STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// The clock is read before the load, so the time spent reading the file does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED) {
					final long age = now-playlistStore.timestamp;
					// A negative age means the stored timestamp is in the future, and that is also
					// treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Playlist too old.
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = new Playlist(playlistStore, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// No playlist file yet.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		// Read the persisted status from shared preferences.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				String statusString = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf( statusString );
			}
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return "com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A read or write still running is marked cancelled, except while saving, so an
		// in-progress save is allowed to finish writing its file.
		if (this.status != PlaylistStatus.SAVING && playlistStore != null &&
			(Playlist.PlaylistStore.StoreState.READING.equals(playlistStore.state) ||
			 Playlist.PlaylistStore.StoreState.WRITING.equals(playlistStore.state))) {
			playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		// Only a started or expanding expander is cancelled here. One that has already finished is
		// left alone.
		if (playlistExpander != null &&
			(Playlist.PlaylistExpander.ExpanderState.STARTED.equals(playlistExpander.state) ||
			 Playlist.PlaylistExpander.ExpanderState.EXPANDING.equals(playlistExpander.state))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The store and expander flags can be set by onStartCommand or onDestroy while
					// loadPlaylist runs. The expander checked here may be left over from an
					// earlier expand request.
					if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) ||
											 (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist activePlaylist = getCurrentPlaylist();
				if (activePlaylist != null) {
					final String currentPlaylistId = activePlaylist.id;
					// Resource ids that are missing from the intent default to 0.
					final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String destPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(destPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, activePlaylist.id);
					} else {
						final Resources res = getResources();
						if (res != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(activePlaylist.id,
																					   activePlaylist.name);
							if (this.playlistExpander != null) {
								final String[] filenames = res.getStringArray(resIdFiles);
								final String[] titles = res.getStringArray(resIdTitles);
								final String[] descriptions = res.getStringArray(resIdDescriptions);
								final String[] trackTypes = res.getStringArray(resIdTrackTypes);
								// The expander only receives the raw arrays, so settings, user
								// data, version and extras are carried over from the active
								// playlist here.
								this.playlistExpander.settings = activePlaylist.settings;
								this.playlistExpander.userData = activePlaylist.userData;
								this.playlistExpander.version = activePlaylist.version;
								this.playlistExpander.extras = activePlaylist.extras;
								playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander cancel takes priority. When this.cancelled was already set, the
					// error was broadcast above and nothing more is sent.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylistId);
					} else if (!this.cancelled) {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist. It becomes current only
							// below.
							AudioService.playlistExpanded(playlist);
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
							// The save runs after the EXPANDED broadcast, so receivers see the
							// expanded playlist before the status moves to SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(playlist, destPlaylistFilename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, savePlaylist reports ERROR_SAVING with the given
				// filename.
				this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes to the app's private files, replacing any existing file. Every failure path,
	 * including bad arguments, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.state = Playlist.PlaylistStore.StoreState.WRITING;

				DataOutputStream out = null;
				try {
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					playlistStore.write(out);
					playlistStore.state = Playlist.PlaylistStore.StoreState.WRITTEN;
				}
				catch (IOException e) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.FAILED;
					throw e;
				}
				finally {
					// Flush runs before close, and the nested finally closes the stream even if
					// the flush throws.
					if (out != null) {
						try {
							out.flush();
						}
						finally {
							out.close();
						}
					}
				}
				// Reached only when the write completed without an exception.
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				// commit writes synchronously, so a readStatus call from another component sees
				// the new value right away.
				ed.putString(PREF_STATUS, newStatus.name()).commit();
			}
		}
	}

	private static final String PREFS_NAME = "com.garvodor.kidungwahyukolosebomp3.Audio467571.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_PREFIX = "com.garvodor.kidungwahyukolosebomp3.PlaylistManager.extra";

	/**
	 * Actions share the broadcast prefix from getActionPrefix, while extras use the separate
	 * EXTRA_PREFIX.
	 */
	private static final String
		ACTION_LOAD = getActionPrefix() + "action.LOAD",
		ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
		ACTION_SAVE = getActionPrefix() + "action.SAVE",
		ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
		EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	public Audio467571_PlaylistManager() {
		super("Audio467571_PlaylistManager");
	}
}
