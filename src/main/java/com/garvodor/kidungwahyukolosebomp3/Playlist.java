/*
 * Holds a list of AudioItem tracks with a current index, and next and previous walk it in
 * sequential or shuffled order according to the repeat mode. PlaylistExpander builds a Playlist
 * from parallel string arrays and can fetch M3U files over HTTP, splicing their entries in place
 * of the playlist entry. PlaylistStore writes a Playlist as JSON, saving the shuffled order as
 * indexes into items. Its load reads such JSON back, so that the Playlist(store, context)
 * constructor can rebuild the playlist.
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks, the order they play in and the current one. Its id is the path of its asset
 * folder, so two playlists with the same id are the same playlist.
 */
public class Playlist {

    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    enum UpdateMode {
        AUTOMATIC
    }

    enum AdvanceReason {
        /** The user asked for another track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_ENDED
    }

    String id;
    String name;
    /** How the tracks were made: the name of the expander's state (STATIC or EXPANDED). */
    String source;
    /** The asset folder of the playlist's bundled tracks. */
    String folder;
    /** The class that made the playlist. */
    String origin;
    int version;
    String settings;
    String userData;
    String extras;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Holds the same tracks as items, in play order, for SHUFFLE mode; it stays null until shuffle
     * runs or a store supplies one.
     */
    List<AudioItem> shuffledItems;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    UpdateMode updateMode = UpdateMode.AUTOMATIC;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist a store has loaded.
     */
    Playlist(PlaylistStore store, Context context) {
        // Needs a store whose load has parsed the file, because json is assigned only there.
        JSONObject json = store.json;
        // optString with a null fallback gives null for an absent key, so fields that write left
        // out come back as null rather than as empty strings.
        id = json.optString("id", null);
        name = json.optString("name", null);
        source = json.optString("source", null);
        folder = json.optString("folder", null);
        origin = json.optString("origin", null);
        version = json.optInt("version");
        settings = json.optString("settings", null);
        userData = json.optString("userData", null);
        extras = json.optString("extras", null);
        // An absent key keeps the default, but a stored name that this enum lacks makes valueOf
        // throw IllegalArgumentException.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        updateMode = UpdateMode.valueOf(json.optString("updateMode", updateMode.name()));
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject entry = array.optJSONObject(i);
            // Unlike the other fields, type has no fallback, so each entry needs a type name that
            // valueOf accepts.
            AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                    entry.optString("description", null), AudioItem.Type.valueOf(entry.optString("type")));
            item.album = entry.optString("album", null);
            item.artist = entry.optString("artist", null);
            item.year = entry.optString("year", null);
            items.add(item);
        }
        // The shuffled order is rebuilt from indexes into items, so it must follow items; getItem
        // turns an index outside items into a null element.
        array = json.optJSONArray("shuffled");
        if (array != null) {
            shuffledItems = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i) {
                shuffledItems.add(getItem(array.optInt(i)));
            }
        }
        // Set last, after items are loaded, because setCurrentIndex checks the index against
        // size().
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * True when the screen's track list holds an entry that must be expanded, such as a remote
     * playlist file.
     */
    static boolean isExpandable(Context context) {
        // A single PLAYLIST type in the resource array is enough to return true.
        for (String type : context.getResources().getStringArray(R.array.Audio467571_track_types)) {
            if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * The playlist the player holds, or null.
     */
    static Playlist getActive() {
        AudioService service = AudioService.instance;
        return service != null ? service.getPlaylist() : null;
    }

    int size() {
        // A null items list counts as empty.
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Example: with 3 items, both 5 and -2 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    boolean matches(Playlist other) {
        // Identity is by id only, so a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    void shuffle() {
        shuffledItems = new ArrayList<>(items);
        // Each call draws a new order; currentIndex points into items and so is not changed.
        Collections.shuffle(shuffledItems);
    }

    /**
     * Moves to the track after the current one in play order. A track that ended plays again in
     * ONE_TRACK mode; past the last track the order starts over only in ALL_TRACKS mode. False
     * when there is no track to move to.
     */
    boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Staying on the same track makes it play again; a MANUAL advance still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<AudioItem> order = getOrder();
        // The position is looked up in play order, so in SHUFFLE mode next follows shuffledItems;
        // with no current track it starts at order position 0.
        int position = isValidIndex(currentIndex) ? order.indexOf(items.get(currentIndex)) + 1 : 0;
        // Example: with 3 tracks and the last one in order current, position 3 wraps to 0 in
        // ALL_TRACKS; otherwise next returns false and the index is unchanged.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // Maps the chosen track back to its index in items, which is what currentIndex holds.
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    /**
     * Moves to the track before the current one in play order, or to the first when none is
     * current. Before the first track the order wraps only in ALL_TRACKS mode.
     */
    boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<AudioItem> order = getOrder();
        int position = isValidIndex(currentIndex) ? order.indexOf(items.get(currentIndex)) - 1 : 0;
        // Example: when the first track in order is current, -1 becomes order.size() - 1 only in
        // ALL_TRACKS.
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    private List<AudioItem> getOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one whose size differs from items, is redrawn before use.
            if (shuffledItems == null || shuffledItems.size() != size()) {
                shuffle();
            }
            return shuffledItems;
        }
        return items;
    }

    /**
     * Builds a playlist from the track arrays, either as they stand or expanded.
     */
    static final class PlaylistExpander {

        enum ExpanderState {
            STATIC,
            STARTED,
            EXPANDING,
            EXPANDED,
            FAILED,
            CANCELLED
        }

        /**
         * Starts at STARTED; expand moves it to EXPANDING and then to EXPANDED or FAILED, and
         * cancel sets CANCELLED. It is volatile, so a cancel made on another thread is seen by the
         * loops in expand and readM3u.
         */
        volatile ExpanderState state = ExpanderState.STARTED;
        /**
         * The id and asset folder of the playlist that build makes.
         */
        String path;
        String name;
        String ownerClassName;
        int version;
        String settings;
        String userData;
        String extras;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(Context context) {
            // With no id, the built playlist matches no other playlist by id.
            this(null, context.getString(R.string.Audio467571_activity_title));
        }

        PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /**
         * The arrays are parallel: files sets the count, and each of the other arrays needs at
         * least as many entries.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; ++i) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i])));
            }
        }

        /**
         * Turns the arrays into tracks, fetching each entry of type "playlist" (an M3U file) and
         * adding its entries in its place.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.EXPANDING;
            items.clear();
            try {
                // A cancel stops before the next entry, and tracks added so far stay in items.
                for (int i = 0; i < files.length && !isCancelled(); ++i) {
                    AudioItem.Type type = AudioItem.Type.fromString(types[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        readM3u(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from any one M3U abandons the rest of the arrays, and build then
                // returns null.
                state = ExpanderState.FAILED;
            }
            // Only a run that was neither cancelled nor failed becomes EXPANDED; a cancel during
            // expand leaves the state CANCELLED.
            if (state == ExpanderState.EXPANDING) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        /**
         * An entry whose #EXTINF length is -1 is a live stream; the others are files.
         */
        private void readM3u(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                boolean live = false;
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The length sits between 'EXTINF:' and the first comma; a leading minus,
                        // as in '#EXTINF:-1,Radio', marks the next URI as live.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        // Everything after the comma is the display title, so '#EXTINF:-1,Radio'
                        // gives 'Radio'.
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative line resolves against the M3U URL, so a bare file name lands
                        // in the same folder as the playlist file; absolute URLs stay as they are.
                        String entryUri = new URL(new URL(url), line).toString();
                        // An empty or missing #EXTINF title falls back to the title of the
                        // playlist entry.
                        items.add(new AudioItem(entryUri,
                                entryTitle != null && entryTitle.length() > 0 ? entryTitle : title, description,
                                live ? AudioItem.Type.STREAM : AudioItem.Type.URL));
                        // Reset so that an #EXTINF line applies only to the one URI after it.
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The playlist, or null when the expansion failed.
         */
        Playlist build() {
            if (state == ExpanderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.name = name;
            // Records the expander's state at build time, so an expansion cut short by a cancel
            // shows as CANCELLED.
            playlist.source = state.name();
            playlist.origin = ownerClassName;
            playlist.version = version;
            playlist.settings = settings;
            playlist.userData = userData;
            playlist.extras = extras;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A copy, so a later expand or setTracks on this expander does not change the built
            // playlist's list.
            playlist.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // When SHUFFLE is set, the shuffled order is drawn at build time.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Writes a playlist as JSON and reads one back.
     */
    static final class PlaylistStore {

        enum StoreState {
            IDLE,
            READING,
            READ,
            WRITING,
            WRITTEN,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so a CANCELLED value set on another thread is seen by the read loop in load.
         */
        volatile StoreState state = StoreState.IDLE;
        /** When the playlist was written. */
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads the app file of that name; FileNotFoundException when there is none. A file that
         * is not a playlist leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = StoreState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput reads from the app's private files directory.
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancelled read leaves json unset and the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp key also ends in FAILED.
                timestamp = json.getLong("timestamp");
                state = StoreState.READ;
            } catch (JSONException e) {
                e.printStackTrace();
                state = StoreState.FAILED;
            }
        }

        /**
         * Needs the playlist passed to PlaylistStore(Playlist).
         */
        void write(DataOutputStream out) throws IOException {
            try {
                // Stamped at write time; load reads the same value back into timestamp.
                timestamp = System.currentTimeMillis();
                // JSONObject removes a key put with a null value, so null fields are left out and
                // read back as null through optString's fallback.
                JSONObject root = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("source", playlist.source)
                        .put("folder", playlist.folder)
                        .put("origin", playlist.origin)
                        .put("version", playlist.version)
                        .put("settings", playlist.settings)
                        .put("userData", playlist.userData)
                        .put("extras", playlist.extras)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("updateMode", playlist.updateMode.name())
                        .put("currentIndex", playlist.getCurrentIndex());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year)
                            .put("type", item.type.name()));
                }
                root.put("items", items);
                if (playlist.shuffledItems != null) {
                    JSONArray shuffled = new JSONArray();
                    for (AudioItem item : playlist.shuffledItems) {
                        // The shuffled order is saved as positions in items, and the constructor
                        // maps them back with getItem.
                        shuffled.put(playlist.items.indexOf(item));
                    }
                    root.put("shuffled", shuffled);
                }
                // The stream is not closed here.
                out.write(root.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors are wrapped as IOException, the only checked exception that write
                // declares.
                throw new IOException(e);
            }
        }
    }
}
