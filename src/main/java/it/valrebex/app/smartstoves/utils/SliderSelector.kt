/*
 * Keeps an integer inside a minimum–maximum range and reports changes to it. setValue rejects
 * out-of-range values, calls onChange on each real change and, when asked, calls onChangeDebounced
 * once after a quiet period. increment and decrement go through push, which commits via setValue
 * with debouncing on, while the can variants only test the bounds. Debouncing uses a main-looper
 * Handler, so delayed callbacks run on the main thread.
 */
package it.valrebex.app.smartstoves.utils

import android.os.Handler
import android.os.Looper

class SliderSelector(
    from: Int, to: Int, value: Int, private var debounceDelayMillisec: Long = 0
) {

    private var handler = Handler(Looper.getMainLooper())

    var minimumValue = from
        private set
    var maximumValue = to
        private set

    var value = value
        private set

    var onChange: ((value: Int) -> Unit)? = null
    var onChangeDebounced: ((value: Int) -> Unit)? = null

    /**
     * Returns false for from > to and leaves the range unchanged; the current value is not
     * clamped, so it may lie outside the new range.
     */
    fun setRange(from: Int, to: Int) : Boolean  {
        if(from > to) {
            return false
        }
        this.minimumValue = from
        this.maximumValue = to
        return true
    }

    fun setValue(value: Int, debounce: Boolean = false) : Boolean {
        if(value < this.minimumValue || value > this.maximumValue) {
            return false
        }
        // Setting the same value still returns true, but it fires no callback and does not restart
        // the debounce timer.
        val changed = this.value != value
        this.value = value
        if(changed) {
            this.onChange?.invoke(this.value)
            if(debounce) {
                debounce(debounceDelayMillisec) {
                    // Reads this.value only when the delay ends, so it reports the latest value
                    // rather than the one that scheduled it.
                    onChangeDebounced?.invoke(this.value)
                }
            }
        }
        return true
    }

    fun increment() : Boolean {
        return push(1)
    }

    fun decrement()  : Boolean {
        return push(-1)
    }

    fun canIncrement() : Boolean {
        return push(1, false)
    }

    fun canDecrement() : Boolean {
        return push(-1, false)
    }

    private fun push(increment: Int, commit: Boolean = true) : Boolean {
        val push = this.value + increment
        // When committing, commit (true) is passed as the debounce flag, so stepping always
        // debounces; e.g. value 5 in 0..5 with push(1) gives 6, setValue returns false and nothing
        // changes.
        return if(commit) this.setValue(push, commit) else (push >= this.minimumValue && push <= this.maximumValue)
    }

    // Drops any pending action so only the latest one runs after the delay
    private fun debounce(delay: Long, action: () -> Unit) {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ action() }, delay)
    }

}
