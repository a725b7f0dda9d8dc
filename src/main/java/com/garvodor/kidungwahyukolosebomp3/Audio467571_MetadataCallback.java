package com.garvodor.kidungwahyukolosebomp3;

final class Audio467571_MetadataCallback implements TrackInfoCallback {
	final Audio467571 outer;
	final AudioItem item;

	Audio467571_MetadataCallback(Audio467571 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
		outer.removeDialog(Audio467571.WAITING_DIALOG);
		outer.updateResumeStatus();
		outer.trackInfoTitle = item.title;
		// Null metadata clears artist, album and details, so values from an earlier track never
		// remain.
		if (trackMetadata != null) {
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoYear = trackMetadata.details;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.configurePurchaseOrSubscribeButton();
		// The flag is set only after every track field and the purchase button are ready, and
		// before the layouts and the track-info dialog are shown.
		outer.showingTrackInfo = true;
		outer.showNewSubscriptionLayouts();
		outer.showDialog(Audio467571.TRACK_INFO_DIALOG);
	}
}
