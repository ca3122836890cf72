package com.belvadex.library.ext

import android.content.res.Resources

/** Density-independent pixels to pixels, with the screen's density. */
fun Float.toDp(): Float = this * Resources.getSystem().displayMetrics.density

fun Int.toDp(): Float = toFloat().toDp()
