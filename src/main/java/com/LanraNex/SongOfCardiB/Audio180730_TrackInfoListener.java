package com.LanraNex.SongOfCardiB;

/**
 * Fills Audio180730's track info fields when a track info lookup for one item completes, then
 * opens the track info dialog. Title and description always come from the item captured at
 * construction; artist, album and year come from the loaded TrackInfo.
 */
final class Audio180730_TrackInfoListener implements TrackInfoListener {

	final Audio180730 activity;
	final AudioItem item;

	Audio180730_TrackInfoListener(Audio180730 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Clears the progress dialog and the loading indicator before the fields are filled and the
		// track info dialog is shown.
		this.activity.removeDialog(Audio180730.DIALOG_GETTING_TRACK_INFO);
		this.activity.hideLoadingIndicator();
		this.activity.trackInfoTitle = this.item.title;
		// A null trackInfo still shows the dialog, with artist, album and year left empty. Title
		// and description always come from the item.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Shoutcast text is always cleared, so a value left by an earlier track never appears in
		// this dialog.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		// The state update runs after showingTrackInfo becomes true, so it sees the dialog as
		// showing.
		this.activity.updateTrackInfoState();
		this.activity.showDialog(Audio180730.DIALOG_TRACK_INFO);
	}
}
