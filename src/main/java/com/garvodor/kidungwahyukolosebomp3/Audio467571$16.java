package com.garvodor.kidungwahyukolosebomp3;

final class Audio467571$16 implements PlaybackListener.Listener {
	final Audio467571 outer;
	final AudioItem item;

	Audio467571$16(Audio467571 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final MediaInfo info) {
		Audio467571$16.this.outer.showTrackInfo(item, info);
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
