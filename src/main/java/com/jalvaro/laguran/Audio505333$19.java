package com.jalvaro.laguran;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of any track info.
 */
final class Audio505333$19 implements Runnable {
	final /*synthetic*/ Audio505333 this$0;

	Audio505333$19(final Audio505333 this$0) {
		this.this$0 = this$0;
	}

	 @Override
	 public final void run() {
	 this.this$0.removeDialog(3);
	 Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	 }

}
