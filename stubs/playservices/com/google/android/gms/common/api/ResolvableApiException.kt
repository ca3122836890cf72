// Stand-in for Google Play services' location client (not on the host here); written from the app's callers,
// doing the work over Android's LocationManager. Kotlin here: kotlinc 1.2 cannot read android.app.Activity from a Java source.
package com.google.android.gms.common.api

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.provider.Settings

/**
 * Location is off: the resolution is the system's location settings screen, its result goes to the activity;
 * a fragment starts the resolution's intent sender itself to have the result.
 */
class ResolvableApiException(val resolution: PendingIntent) : Exception("Location is turned off") {
    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode)
    }
}
