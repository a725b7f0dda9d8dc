package com.garvodor.kidungwahyukolosebomp3;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithItsTrackList() {
        Host host = new Host();
        ActivityController<Audio467571> controller = Robolectric.buildActivity(Audio467571.class).setup();
        host.pump();
        Audio467571 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("Track info", host.longPress(activity, 0).get(0));
    }
}
