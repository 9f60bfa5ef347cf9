package com.calsavia.simi;

    /**
     * Fallback that shows dialog 2 with only the item's title and description.
     */
    final class Audio539063$18 implements Runnable {
        final Audio539063 this$0;
        final AudioItem val$item;

        Audio539063$18(Audio539063 activity, AudioItem audioitem) {
            this.this$0 = activity;
            this.val$item = audioitem;
        }

        @Override
        public final void run() {
            // Remove dialog and show the track info without fetched details
            this.this$0.removeDialog(3);
            Audio539063.clearLoadingState(this.this$0);
            Audio539063.prepareTrackInfoDialog(this.this$0);
            this.this$0.trackInfoTitle = this.val$item.title;
            // Artist, album and year are cleared so values from an earlier item do not carry over.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$item.description;
            Audio539063.refreshTrackInfo(this.this$0);
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
        }
    }
