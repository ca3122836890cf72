/*
 * Stores and reads typed values in one private SharedPreferences file through index syntax, as
 * Defaults[key] = value and Defaults[key, default]. The file is opened in init on first use, so
 * SSApplication.INSTANCE must already be set.
 */
package it.valrebex.app.smartstoves.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import it.valrebex.app.smartstoves.SSApplication

object Defaults {
    private var PREFS_NAME = "it.valrebex.app.smartstoves"
    lateinit var sharedPreferences: SharedPreferences

    init {
        sharedPreferences = SSApplication.INSTANCE!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    @SuppressLint("CommitPrefEdits")
    operator fun <T> set(key: String, value: T) {
        val editor = sharedPreferences.edit()

        // Null removes the key. Long, Int, Boolean and Float keep their type, and anything else is
        // saved via toString(), so the Double 1.5 is stored as "1.5".
        if (value == null) editor.remove(key).apply()
        else when (value) {
            is Long -> editor.putLong(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }.apply()
    }

    /**
     * The runtime type of the default picks the getter; any other default reads the key as a
     * string.
     */
    inline operator fun <reified T> get(key: String, value: T): T {
        return with(sharedPreferences) {
            // A null default falls to the else branch and uses "null" as the fallback string.
            return@with when (value) {
                is Long -> getLong(key, value)
                is Int -> getInt(key, value)
                is Boolean -> getBoolean(key, value)
                is Float -> getFloat(key, value)
                else -> getString(key, value.toString())
            } as T
        }
    }

}
