/*
 * Hands a playback listener's track info to Audio467571.showTrackInfo, together with the item it
 * was built for, and records a reported file path on the activity for the results the switch
 * accepts.
 */
package com.garvodor.kidungwahyukolosebomp3;

final class Audio467571_TrackInfoListener implements PlaybackListener.Listener {
	final Audio467571 outer;
	final AudioItem item;

	Audio467571_TrackInfoListener(Audio467571 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final MediaInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onFilePathResult(final String path, final int valueOfResult) {
		// Only results -3 and -1 store the path. Any other value leaves trackFilePath unchanged.
		switch (valueOfResult) {
		case -3:
		case -1:
			outer.trackFilePath = path;
			break;
		default:
			break;
		}
	}
}
