package com.calsavia.simi;

    /**
     * Listener bound to one item. It hands a loaded track to the activity together with that item.
     */
    final class Audio539063$16 implements TrackLoader.TrackListener {
        final Audio539063 this$0;
        final AudioItem val$item;

        Audio539063$16(Audio539063 activity, AudioItem audioitem) {
            this.this$0 = activity;
            this.val$item = audioitem;
        }

        @Override
        public final void onTrackLoaded(LoadedTrack loadedtrack) {
            Audio539063.applyLoadedTrack(this.this$0, this.val$item, loadedtrack);
        }

        @Override
        public final void onFilenameStatus(String statusAndFilename, int recent) {
            // Remember the string only for the status codes -3 and -1
            if (recent == -3 || recent == -1) {
                // Any other status code leaves the previously stored string in place.
                this.this$0.lastBadHtml = statusAndFilename;
            } 
        }
    }
