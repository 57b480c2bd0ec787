// Stand-in for Google Play services App Indexing's Action: it holds what the app indexes.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    final String texto;

    private Action(String texto) {
        this.texto = texto;
    }

    /**
     * webUrl is dropped in this stub, unlike the library, where the action keeps it as the URL of
     * the viewed item.
     */
    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action(type + " " + title + " " + appUri);
    }
}
