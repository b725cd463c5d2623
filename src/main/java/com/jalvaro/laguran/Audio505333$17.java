package com.jalvaro.laguran;

final class Audio505333$17 implements MetadataCallback {
	final /*synthetic*/ Audio505333 this$0;
	final /*synthetic*/ AudioItem val$item;

	Audio505333$17(final Audio505333 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	 @Override
	 public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
	 // Title and description always come from the item. Only artist, album and year come from the
	 // metadata.
	 this.this$0.removeDialog(3);
	 this.this$0.clearTrackInfo();
	 this.this$0.trackTitle = this.val$item.title;
	 if (trackMetadata != null) {
	 this.this$0.trackArtist = trackMetadata.artist;
	 this.this$0.trackAlbum = trackMetadata.album;
	 this.this$0.trackYear = trackMetadata.year;
	 }
	 else {
	 // Null metadata blanks these fields rather than keeping values from an earlier track.
	 this.this$0.trackArtist = "";
	 this.this$0.trackAlbum = "";
	 this.this$0.trackYear = "";
	 }
	 this.this$0.trackComment = "";
	 this.this$0.trackDescription = this.val$item.description;
	 this.this$0.formatTrackInfo();
	 // Set before preparing and showing dialog 2, so the dialog sees the request as made.
	 this.this$0.trackInfoRequested = true;
	 this.this$0.prepareTrackInfoDialog();
	 this.this$0.showDialog(2);
	 Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	 }

}
