/*
 * Runnable that closes the waiting dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.widget.Toast;

final class Audio467571_TrackInfoFailure implements Runnable {
	final Audio467571 outer;

	Audio467571_TrackInfoFailure(Audio467571 activity) { outer = activity; }

	@Override
	public final void run() {
		outer.removeDialog(Audio467571.WAITING_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				   Toast.LENGTH_LONG).show();
	}
}
