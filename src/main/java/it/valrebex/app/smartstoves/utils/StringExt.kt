/*
 * Builds a Spannable from the string followed by a degree sign wrapped in superscript and
 * relativeSize(0.7f) blocks.
 */
package it.valrebex.app.smartstoves.utils

import android.text.Spannable

fun String.formatDegrees(): Spannable {
    return span {
        +this@formatDegrees
        superscript {
            relativeSize(0.7f) {
                + "°"
            }
        }
    }.build()
}
