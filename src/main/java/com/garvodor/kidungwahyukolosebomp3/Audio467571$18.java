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
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackDetails = "";
		outer.trackExtra = "";
		outer.trackDescription = item.description;
		outer.configurePurchaseOrSubscribeButton();
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
