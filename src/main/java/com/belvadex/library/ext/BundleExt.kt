/*
 * Builds a Bundle from key-value pairs, storing each value as Serializable.
 */
package com.belvadex.library.ext

import android.os.Bundle
import java.io.Serializable

fun bundleOf(vararg pairs: Pair<String, Any?>) = Bundle().apply {
    pairs.forEach { (key, value) -> putSerializable(key, value as Serializable?) }
}
