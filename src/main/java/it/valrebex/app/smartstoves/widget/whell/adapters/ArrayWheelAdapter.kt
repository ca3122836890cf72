package it.valrebex.app.smartstoves.widget.whell.adapters

import android.content.Context
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * The items of a WheelView, each shown as item.toString() in the TextView that the item resource
 * inflates; an index outside the items shows an empty row.
 */
class ArrayWheelAdapter<T>(private val context: Context, private val items: Array<T>) {

    @LayoutRes
    private var itemResource = 0

    val itemsCount: Int get() = items.size

    fun setItemResource(@LayoutRes itemResource: Int) {
        this.itemResource = itemResource
    }

    fun getItem(index: Int, parent: ViewGroup): View =
        (LayoutInflater.from(context).inflate(itemResource, parent, false) as TextView).apply {
            text = items.getOrNull(index)?.toString() ?: ""
        }
}
