package it.valrebex.app.smartstoves.widget.whell

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import it.valrebex.app.smartstoves.widget.whell.adapters.ArrayWheelAdapter

/**
 * Vertical picker: the current item between its two neighbours. A vertical drag steps it one item
 * per item height; a tap on a neighbour selects that neighbour.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val changingListeners = mutableListOf<(wheel: WheelView, oldValue: Int, newValue: Int) -> Unit>()
    private var lastY = 0f
    private var dragged = false

    /**
     * A new adapter keeps the current index, clamped to its items.
     */
    var viewAdapter: ArrayWheelAdapter<*>? = null
        set(value) {
            field = value
            currentItem = currentItem.coerceIn(0, Math.max(0, (value?.itemsCount ?: 0) - 1))
            showItems()
        }

    var currentItem = 0
        private set

    init {
        orientation = VERTICAL
    }

    /**
     * Clamps the index to the items; the changing listeners hear every change, programmatic ones
     * too. The step is shown at once, animated or not.
     */
    fun setCurrentItem(index: Int, animated: Boolean) {
        val count = viewAdapter?.itemsCount ?: return
        val oldValue = currentItem
        currentItem = index.coerceIn(0, Math.max(0, count - 1))
        if (currentItem == oldValue) return
        showItems()
        changingListeners.forEach { it(this, oldValue, currentItem) }
    }

    fun addChangingListener(listener: (wheel: WheelView, oldValue: Int, newValue: Int) -> Unit) {
        changingListeners += listener
    }

    private fun showItems() {
        removeAllViews()
        val adapter = viewAdapter ?: return
        for (index in currentItem - 1..currentItem + 1) {
            addView(adapter.getItem(index, this).apply { alpha = if (index == currentItem) 1f else 0.3f })
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || height == 0) return false
        val itemHeight = height / 3f
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastY = event.y
                dragged = false
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val steps = ((lastY - event.y) / itemHeight).toInt()
                if (steps != 0) {
                    dragged = true
                    lastY -= steps * itemHeight
                    setCurrentItem(currentItem + steps, true)
                }
            }
            MotionEvent.ACTION_UP -> if (!dragged) setCurrentItem(currentItem + (event.y / itemHeight).toInt() - 1, true)
        }
        return true
    }
}
