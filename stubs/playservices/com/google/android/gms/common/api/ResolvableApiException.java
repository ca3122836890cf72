// Stand-in for Google Play services' location client (not on the host here); written from the app's callers,
// doing the work over Android's LocationManager.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

/** Location is off: the resolution is the system's location settings screen, its result goes to the activity. */
public class ResolvableApiException extends Exception {
    public ResolvableApiException() {
        super("Location is turned off");
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
