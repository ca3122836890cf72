/*
 * Context helpers for short toasts, hiding the soft keyboard and finding string resources by name
 * at run time.
 */
package com.belvadex.library.ext

import android.content.Context
import android.support.annotation.StringRes
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

fun Context.toastShort(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

fun Context.toastShort(@StringRes resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

/**
 * Hides the keyboard of the window the given view is attached to, found through its window token.
 */
fun Context.hideKeyboard(view: View) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

/** The string resource with this name, or the name itself when there is none. */
fun Context.getStringByName(name: String): String {
    val id = resources.getIdentifier(name, "string", packageName)
    // getIdentifier returns 0 when no string of that name exists in this package.
    return if (id == 0) name else getString(id)
}
