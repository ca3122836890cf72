/*
 * Keeps at most one bookmarked asset, stored by its cbox MAC address under one key in private
 * "bookmarks" preferences. Bookmarking replaces the previous entry, and unbookmarking clears it
 * whichever asset is passed.
 */
package it.valrebex.app.smartstoves.utils

import android.content.Context
import android.content.SharedPreferences

import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.SmartStovesSDK

object Bookmarks {

    const val KEY = "asset"

    val sharedPreferences: SharedPreferences = SmartStovesSDK.getApplicationContext().getSharedPreferences("bookmarks", Context.MODE_PRIVATE)

    fun setBookmark(asset: Asset, bookmarked: Boolean) {
        val editor = sharedPreferences.edit()
        if (bookmarked) {
            editor.putString(KEY, asset.cbox?.macAddress)
        } else {
            editor.remove(KEY)
        }
        editor.apply()
    }

    fun isBookmarked(asset: Asset): Boolean {
        val bookmark = sharedPreferences.getString(KEY, "-")
        // The match on the MAC is exact and case-sensitive, and an asset without a cbox is never
        // bookmarked.
        return asset.cbox?.let { cbox -> bookmark.equals(cbox.macAddress, ignoreCase = false) } ?: false
    }
}
