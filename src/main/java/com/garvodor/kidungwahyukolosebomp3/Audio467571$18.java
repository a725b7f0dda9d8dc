package com.garvodor.kidungwahyukolosebomp3;

final class Audio467571$18 implements Runnable {
	final Audio467571 outer;
	final AudioItem item;

	Audio467571$18(Audio467571 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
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
		outer.showDialog(2);
	}
}
