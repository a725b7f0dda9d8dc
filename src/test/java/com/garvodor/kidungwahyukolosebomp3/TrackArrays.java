package com.garvodor.kidungwahyukolosebomp3;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Other track data than the shipped list, for tests that need remote tracks: with
 * {@code @Config(shadows = TrackArrays.class)}, set() replaces the Audio467571_track_* arrays for
 * the screen and the services alike. The data outlives a test, so each test of such a class sets
 * its own.
 */
@Implements(Resources.class)
public class TrackArrays extends ShadowResources {

    private static final Map<Integer, String[]> arrays = new HashMap<>();

    @RealObject
    private Resources real;

    /**
     * One row per track: file, title, description, type.
     */
    static void set(String[]... tracks) {
        int[] ids = {R.array.Audio467571_track_files, R.array.Audio467571_track_titles,
                R.array.Audio467571_track_descriptions, R.array.Audio467571_track_types};
        for (int column = 0; column < ids.length; ++column) {
            String[] values = new String[tracks.length];
            for (int row = 0; row < tracks.length; ++row) {
                values[row] = tracks[row][column];
            }
            arrays.put(ids[column], values);
        }
    }

    @Implementation
    protected String[] getStringArray(int id) {
        String[] values = arrays.get(id);
        return values != null ? values.clone() : reflector(ResourcesReflector.class, real).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }
}
