// Stand-in for Google Play services App Indexing: with no indexing service here, start and end only log the action.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Object API = "AppIndex.API";

    public static final class AppIndexApi {

        /**
         * Returns nothing in this stub; the library's start returns a PendingResult of Status.
         */
        public static void start(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "start " + action.texto);
        }

        public static void end(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "end " + action.texto);
        }
    }
}
