// Stand-in for Google Play services' GoogleApiClient (play-services-appindexing is not served, and the real
// client needs the Google Play services app on the device): there is no service to connect to, so it only
// lets the app's code run.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    public void connect() {
    }

    public void disconnect() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /**
         * The API is ignored in this stub, while the library's Builder records it and build()
         * refuses a builder with no API added.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
