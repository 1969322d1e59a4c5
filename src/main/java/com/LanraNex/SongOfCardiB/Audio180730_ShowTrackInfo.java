package com.LanraNex.SongOfCardiB;

/**
 * Shows the track info dialog for one item using only the item's title and description. It first
 * removes the progress dialog and the loading indicator, then blanks artist, album, year and
 * shoutcast so values from an earlier track are not shown.
 */
final class Audio180730_ShowTrackInfo implements Runnable {

	final Audio180730 activity;
	final AudioItem item;

	Audio180730_ShowTrackInfo(Audio180730 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio180730.DIALOG_GETTING_TRACK_INFO);
		this.activity.hideLoadingIndicator();
		// This runs before showingTrackInfo is set to true below, so the state update still sees
		// the previous flag.
		this.activity.updateTrackInfoState();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The views refresh only after every field is assigned, so the dialog opens with this
		// item's values.
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio180730.DIALOG_TRACK_INFO);
	}
}
