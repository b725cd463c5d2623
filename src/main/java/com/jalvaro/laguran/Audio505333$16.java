package com.jalvaro.laguran;

/**
 * Binds a track-info result to the item it was requested for.
 */
final class Audio505333$16 implements TrackInfoLoader.Callback {
	final /*synthetic*/ Audio505333 this$0;
	final /*synthetic*/ AudioItem val$item;

	Audio505333$16(final Audio505333 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	 @Override
	 public final void onLoaded(final PlaylistItem playlistItem) {
	 this.this$0.onTrackInfoLoaded(this.val$item, playlistItem);
	 }

	 @Override
	 public final void onError(final String errorMessage, final int code) {
	 // Only codes -3 and -1 store the message on the activity. Other error codes are dropped
	 // silently.
	 if (code == -3 || code == -1) this.this$0.errorMessage = errorMessage;
	 }
}
