package com.LanraNex.SongOfCardiB;

import android.widget.Toast;

/**
 * Runnable that removes the getting-track-info progress dialog and reports the failure in a long
 * toast.
 */
final class Audio180730_TrackInfoError implements Runnable {

	final Audio180730 activity;

	Audio180730_TrackInfoError(Audio180730 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio180730.DIALOG_GETTING_TRACK_INFO);
        // No track info dialog is shown here.
        Toast.makeText(
                this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
