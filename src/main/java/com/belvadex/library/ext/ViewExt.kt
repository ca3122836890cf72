/*
 * Visibility helpers and inflation for views: visible(false) and gone() both set GONE, so the view
 * gives up its layout space, while invisible() keeps it.
 */
package com.belvadex.library.ext

import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun View.visible(show: Boolean = true) {
    visibility = if (show) View.VISIBLE else View.GONE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * Delegates to the Context extension so that the window token comes from this view.
 */
fun View.hideKeyboard() = context.hideKeyboard(this)

/** Inflates the layout with this group's layout params, not attached unless asked. */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View =
        LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
