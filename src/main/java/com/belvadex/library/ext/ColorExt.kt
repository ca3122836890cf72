package com.belvadex.library.ext

import android.animation.ArgbEvaluator

object ColorExt {
    /** The colour at fraction (0 to 1) of the way from startColor to endColor. */
    @JvmStatic
    fun colorFromGradient(startColor: Int, endColor: Int, fraction: Float) =
            ArgbEvaluator().evaluate(fraction, startColor, endColor) as Int
}
