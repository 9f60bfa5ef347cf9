package com.calsavia.simi;

    /**
     * Receives fetched track info for one item, closes loading dialog 3, fills the info fields and
     * shows dialog 2.
     */
    final class Audio539063$17 implements TrackInfoListener {
        final Audio539063 this$0;
        final AudioItem val$item;

        Audio539063$17(Audio539063 activity, AudioItem audioitem) {
            this.this$0 = activity;
            this.val$item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Remove dialog, update track info and remember it, then display it
            this.this$0.removeDialog(3);
            Audio539063.clearLoadingState(this.this$0);
            this.this$0.trackInfoTitle = this.val$item.title;
            // With null info, artist, album and year are cleared so values from an earlier item
            // are not shown.
            if (trackInfo != null) {
                this.this$0.trackInfoArtist = trackInfo.artist;
                this.this$0.trackInfoAlbum = trackInfo.album;
                this.this$0.trackInfoYear = trackInfo.year;
            }
            else {
            	this.this$0.trackInfoArtist = "";
            	this.this$0.trackInfoAlbum = "";
            	this.this$0.trackInfoYear = "";
            }
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$item.description;
            Audio539063.refreshTrackInfo(this.this$0);
            // The ready flag is set after the fields are refreshed and before the dialog is
            // prepared and shown.
            this.this$0.showingTrackInfo = true;
            Audio539063.prepareTrackInfoDialog(this.this$0);
            this.this$0.showDialog(2);
        }
    }
