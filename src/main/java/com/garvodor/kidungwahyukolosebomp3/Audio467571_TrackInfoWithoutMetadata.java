/*
 * Runnable for an item with no metadata: it closes the waiting dialog and fills the activity's
 * track fields from the item's title and description, leaving artist, album, year and shoutcast
 * blank. It then sets showingTrackInfo and opens TRACK_INFO_DIALOG.
 */
package com.garvodor.kidungwahyukolosebomp3;

final class Audio467571_TrackInfoWithoutMetadata implements Runnable {
	final Audio467571 outer;
	final AudioItem item;

	Audio467571_TrackInfoWithoutMetadata(Audio467571 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio467571.WAITING_DIALOG);
		outer.updateResumeStatus();
		outer.showNewSubscriptionLayouts();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.configurePurchaseOrSubscribeButton();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio467571.TRACK_INFO_DIALOG);
	}
}
