/*
 * Ties a SHOUTcast lookup to one screen and one item. A loaded track goes to
 * Audio539063.applyLoadedTrack together with that item, and the text that comes with the two
 * failure codes is kept in the activity's lastBadHtml field.
 */
package com.calsavia.simi;

    /**
     * Listener bound to one item. It hands a loaded track to the activity together with that item.
     */
    final class ShoutcastInfoListener implements TrackLoader.TrackListener {
        final Audio539063 activity;
        final AudioItem item;

        ShoutcastInfoListener(Audio539063 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(LoadedTrack loadedTrack) {
            // Under ShoutcastInfoTask this runs on the main thread, from the Runnable that
            // onPostExecute executes. It also runs after a failure, with the empty track that
            // TrackLoader.load returns.
            Audio539063.applyLoadedTrack(this.activity, this.item, loadedTrack);
        }

        @Override
        public final void onFilenameStatus(String statusAndFilename, int recent) {
            // Remember the string only for the status codes -3 and -1
            if (recent == -3 || recent == -1) {
                // Any other status code leaves the previously stored string in place.
                this.activity.lastBadHtml = statusAndFilename;
            } 
        }
    }
