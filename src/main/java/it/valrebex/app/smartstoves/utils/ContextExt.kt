/*
 * Reports whether any spoken-feedback accessibility service, such as a screen reader, is enabled.
 */
package it.valrebex.app.smartstoves.utils

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager

fun Context.isScreenReaderOn(): Boolean {
    val manager = getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
    // A missing or disabled manager returns false without listing any services.
    return if (manager?.isEnabled == true) {
        manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isNotEmpty()
    } else false
}
