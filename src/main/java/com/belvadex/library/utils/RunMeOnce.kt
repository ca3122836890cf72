package com.belvadex.library.utils

import android.content.Context

/** Remembers, across runs, the keys of things that must run only once. */
object RunMeOnce {
    private fun prefs(context: Context) = context.getSharedPreferences("run_me_once", Context.MODE_PRIVATE)

    @JvmStatic
    fun isRunned(context: Context, key: String) = prefs(context).getBoolean(key, false)

    @JvmStatic
    fun setRunned(context: Context, key: String) = prefs(context).edit().putBoolean(key, true).apply()
}
