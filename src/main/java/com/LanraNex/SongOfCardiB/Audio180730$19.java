package com.LanraNex.SongOfCardiB;

import android.widget.Toast;

final class Audio180730$19 implements Runnable {

	final Audio180730 activity;

	Audio180730$19(Audio180730 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No track info dialog is shown here.
        Toast.makeText(
                this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
