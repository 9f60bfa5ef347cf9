package com.calsavia.simi;

import android.widget.Toast;

    /**
     * Failure path: closes loading dialog 3 and shows a long toast. The track info fields are left
     * untouched.
     */
    final class Audio539063$19 implements Runnable {
        final Audio539063 this$0;

        Audio539063$19(Audio539063 activity) {
            this.this$0 = activity;
        }

        @Override
        public final void run() {
            // Remove loading dialog, notify user
            this.this$0.removeDialog(3);
            Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
