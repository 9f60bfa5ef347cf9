/*
 * Serves as the success step of a tag lookup. TagInfoTask wraps onTrackInfo in a Runnable that
 * TrackInfoTask runs on the main thread. This listener copies the item's title and description and
 * the fetched tags into the activity's fields, and then shows the info dialog.
 */
package com.calsavia.simi;

    /**
     * Receives fetched track info for one item, closes loading dialog 3, fills the info fields and
     * shows dialog 2.
     */
    final class TrackInfoLoadedListener implements TrackInfoListener {
        final Audio539063 activity;
        final AudioItem item;

        TrackInfoLoadedListener(Audio539063 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Remove dialog, update track info and remember it, then display it
            this.activity.removeDialog(3);
            Audio539063.clearLoadingState(this.activity);
            this.activity.trackInfoTitle = this.item.title;
            // With null info, artist, album and year are cleared so values from an earlier item
            // are not shown.
            if (trackInfo != null) {
                // The fields are copied as they are, so a tag missing from the file stays null
                // here; only the null branch writes empty strings. TagInfoTask always passes a new
                // TrackInfo, never null.
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            }
            else {
            	this.activity.trackInfoArtist = "";
            	this.activity.trackInfoAlbum = "";
            	this.activity.trackInfoYear = "";
            }
            // The SHOUTcast text is cleared on every call, so no earlier stream status stays in
            // it.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // refreshTrackInfo runs only after every field has been assigned, so it sees the
            // complete set for this item.
            Audio539063.refreshTrackInfo(this.activity);
            // The ready flag is set after the fields are refreshed and before the dialog is
            // prepared and shown.
            this.activity.showingTrackInfo = true;
            Audio539063.prepareTrackInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }
