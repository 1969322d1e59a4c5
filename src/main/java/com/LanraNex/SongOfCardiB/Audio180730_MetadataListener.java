package com.LanraNex.SongOfCardiB;

/**
 * Receives the outcome of a metadata fetch for one track of Audio180730. A result goes straight to
 * that screen's showTrackInfo together with the item. On error, only the description for certain
 * codes is kept, in the screen's lastHtml field.
 */
final class Audio180730_MetadataListener implements MetadataFetchTask.ResultListener {

	final Audio180730 activity;
	final AudioItem item;

	Audio180730_MetadataListener(Audio180730 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
        // The item captured at construction is passed along, so the result is shown against the
        // track that was asked about.
        this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String description, int errorCode) {
		// Codes -1 and -3 keep the description in lastHtml. Every other code, including 0 and -2,
		// is dropped silently.
		switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastHtml = description;
                return;
            case -2:
            case 0:
                return;
            default:
                return;
        }
	}
}
