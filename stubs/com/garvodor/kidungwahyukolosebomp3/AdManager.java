package com.garvodor.kidungwahyukolosebomp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad and leaves the ad layout empty.
 */
final class AdManager {

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
