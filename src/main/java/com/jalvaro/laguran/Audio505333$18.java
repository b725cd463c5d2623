package com.jalvaro.laguran;

final class Audio505333$18 implements Runnable {
	final /*synthetic*/ Audio505333 this$0;
	final /*synthetic*/ AudioItem val$item;

	Audio505333$18(final Audio505333 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	 @Override
	 public final void run() {
	 // Same result as missing metadata, except that here prepareTrackInfoDialog runs before the
	 // fields are filled. In the metadata callback it runs after them.
	 this.this$0.removeDialog(3);
	 this.this$0.clearTrackInfo();
	 this.this$0.prepareTrackInfoDialog();
	 this.this$0.trackTitle = this.val$item.title;
	 this.this$0.trackArtist = "";
	 this.this$0.trackAlbum = "";
	 this.this$0.trackYear = "";
	 this.this$0.trackComment = "";
	 this.this$0.trackDescription = this.val$item.description;
	 this.this$0.formatTrackInfo();
	 this.this$0.trackInfoRequested = true;
	 this.this$0.showDialog(2);
	 Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	 }

}
