/*
 * Serves as the noInfo step of a tag lookup and runs on the main thread. It closes the loading
 * dialog, fills the activity's track info fields from the item alone and shows the info dialog.
 */
package com.calsavia.simi;

    /**
     * Fallback that shows dialog 2 with only the item's title and description.
     */
    final class TrackInfoFallback implements Runnable {
        final Audio539063 activity;
        final AudioItem item;

        TrackInfoFallback(Audio539063 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Remove dialog and show the track info without fetched details
            this.activity.removeDialog(3);
            Audio539063.clearLoadingState(this.activity);
            // Here prepareTrackInfoDialog runs before the fields are filled, while
            // TrackInfoLoadedListener calls it after them, so moving the call changes what that
            // method sees.
            Audio539063.prepareTrackInfoDialog(this.activity);
            this.activity.trackInfoTitle = this.item.title;
            // Artist, album and year are cleared so values from an earlier item do not carry over.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            Audio539063.refreshTrackInfo(this.activity);
            // The flag is set before showDialog, which calls onCreateDialog and onPrepareDialog,
            // so both already see it true.
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }
