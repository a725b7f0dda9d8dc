/*
 * Reads the player type stored under player_type in the default shared preferences, STREAM when
 * none is stored; an unknown stored name makes valueOf throw.
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
