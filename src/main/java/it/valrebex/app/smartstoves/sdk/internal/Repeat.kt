package it.valrebex.app.smartstoves.sdk.internal

import android.os.Handler
import android.os.Looper
import android.util.SparseArray

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger

/**
 * Setup a repeat interval. Repeat execution could run infinite, for a finite number of times or once.
 * The interval execution runs once started by [start] (the first execution happens after one full interval)
 *
 * @constructor Factory default method.
 * @param[interval] The interval
 * @param[mode] Call mode specifing whether to run the [observer] forever, a finite number of times or just only once.
 * @param[observer] The the closure to being executed
 *
 * @see Once
 * @see Every
 */
class Repeat(private var interval: Interval, private val mode: Mode = Mode.Infinite(), observer: (Repeat) -> Unit) {

    companion object {
        private var SECONDS_IN_MS = 1000
        /**
         * Minutes(2) becomes 2 × 60 × 1000 = 120000 ms.
         */
        private var MINUTES_IN_MS = SECONDS_IN_MS * 60
        private var HOUR_IN_MS = MINUTES_IN_MS * 60
        private var DAY_IN_MS = HOUR_IN_MS * 24

        /**
         * Setup a single repeat interval
         *
         * @param interval The interval
         * @param observer Event observer
         */
        fun Once(interval: Interval, observer: (Repeat) -> Unit): Repeat {
            return Repeat(interval, Mode.Once(), observer)
        }

        /**
         * Setup a repeating interval
         *
         * @param interval The interval
         * @param count Repeat until finite number of occurrencies: if null supposed to be infinite
         * @param observer Event observer
         */
        fun Every(interval: Interval, count: Int? = null, observer: (Repeat) -> Unit): Repeat {
            return Repeat(interval, if (count != null) Mode.Finite(count) else Mode.Infinite(), observer)
        }
    }

    /**
     * Construct on a thread that has a Looper. Observers and counter updates always run on that
     * thread, because timer ticks only post to this handler.
     */
    private val uiHandler: Handler = Handler(Looper.myLooper())
    private var timerTask: TimerTask? = null
    private var timer: Timer? = null
    private val observerCounter = AtomicInteger()
    internal val observers = SparseArray<(Repeat) -> Unit>(5)
    /**
     * Only Finite uses this count. Other modes start at 0 and never read it.
     */
    internal var countRemainingRepeat: Int = mode.getRepeatCount()

    /** Is this [Repeat] currently running  */
    var isRunning = false
        private set

    init {
        observe(observer)
    }

    internal fun resetCounters(interval: Interval? = null) {
        // With a null interval the remaining count is kept. Only a new interval refills it.
        if (interval != null) {
            this.interval = interval
            this.countRemainingRepeat = mode.getRepeatCount()
        }
    }

    /**
     * Observe repeat events and return the observer id, which can be passed to [removeObserver]
     *
     * @param[observer] Observer call
     * @return Observer id
     */
    fun observe(observer: (Repeat) -> Unit): Int {
        // Ids start at 1 and are never reused, even after removal.
        val ticket = this.observerCounter.incrementAndGet()
        observers.put(ticket, observer)
        return ticket
    }

    /**
     * Remove an observer subscribed by [observe] by passing its unique identifier
     *
     * @param[observerId] Observer pásed id has been returned from [observe]
     */
    fun removeObserver(observerId: Int) = observers.remove(observerId)

    /**
     * Remove all observers from this [Repeat]. Use with caution
     */
    fun removeAllObservers() = observers.clear()

    /**
     * Fire timer and if needed [pause] it
     *
     * @param[pause] Whether this [Repeat] should be paused once triggered
     */
    fun fire(pause: Boolean = false) {
        // Goes through the same path as a timer tick. It counts toward a Finite limit, and it ends
        // a Once run. Observers run later on the looper, after any pause below.
        timerFired()
        if (pause) {
            this.pause()
        }
    }

    /**
     * Pause, reset counters and restart this [Repeat].
     *
     * @param[interval] New interval to be set. If null the current interval and counters are maintained.
     */
    fun reset(interval: Interval? = null) {
        // Pause first so no tick lands while the counters change.
        pause()
        resetCounters(interval)
        start()
    }

    /**
     * Start scheduled interval execution skipping first execution
     *
     * @return `true` if started, `false` otherwise
     */
    fun start(): Boolean {
        // A second start while running returns false instead of scheduling another timer.
        if (isRunning) return false
        isRunning = true
        if (mode.isRepeating()) {
            val t = Timer("repeat")
            val dur = interval.value
            object : TimerTask() {
                override fun run() = timerFired()
            }.apply {
                // First run comes after one full interval, then once per interval. For example,
                // Seconds(5) gives a 5000 ms delay and a 5000 ms period.
                t.schedule(this, dur, dur)
                timerTask = this
                timer = t
            }
        } else {
            val t = Timer("repeat")
            val dur = interval.value
            object : TimerTask() {
                override fun run() = timerFired()
            }.apply {
                // Once mode schedules a single run. timerFired then pauses it.
                t.schedule(this, dur)
                timerTask = this
                timer = t
            }
        }
        return true
    }

    /**
     * Pause executing interval
     *
     * @return `true` in case succesfully stopped, `false` if already stopped
     */
    fun pause(): Boolean {
        if (!isRunning) return false
        isRunning = false
        timerTask?.cancel()
        // Cancelling the Timer ends its thread too; the next start makes a new one.
        timer?.cancel()
        return true
    }

    private fun timerFired() {
        // The timer thread only posts here, so observer calls and counter changes happen one at a
        // time on the looper thread.
        uiHandler.post(Runnable {
            val size = observers.size()
            // SparseArray keeps keys sorted, and ids only grow, so observers run in registration
            // order.
            for (i in 0..(size - 1)) {
                this.observers.valueAt(i).invoke(this)
            }

            when (mode) {
                is Repeat.Mode.Infinite -> return@Runnable
                is Repeat.Mode.Finite -> {
                    // Finite(3) fires after 1, 2 and 3 intervals, then pauses and refills the
                    // count to 3, so a later start runs three more times.
                    countRemainingRepeat -= 1
                    if (countRemainingRepeat <= 0) {
                        pause()
                        resetCounters(this.interval)
                    }
                }
                is Repeat.Mode.Once -> {
                    pause()
                    resetCounters(this.interval)
                }
            }
        })
    }

    sealed class Mode {
        class Infinite: Mode()
        class Finite(val repeat: Int): Mode()
        class Once: Mode()

        internal fun getRepeatCount(): Int = when (this) {
            is Finite -> repeat
            else -> 0
        }

        internal fun isRepeating(): Boolean = when(this) {
            is Once -> false
            else -> true
        }
    }

    /**
     * Timing interval type
     */
    sealed class Interval(val value: Long) {
        /**
         * Timer refractory time expressed in milliseconds
         *
         * @param ms Value expressed in milliseconds
         */
        class Milliseconds(ms: Long) : Interval(ms)

        /**
         * Timer refractory time expressed in seconds
         *
         * @param value Value expressed in seconds
         */
        class Seconds(value: Long) : Interval(value * SECONDS_IN_MS)

        /**
         * Timer refractory time expressed in minutes
         *
         * @param value Value expressed in minutes
         */
        class Minutes(value: Long) : Interval(value * MINUTES_IN_MS)

        /**
         * Timer refractory time expressed in hours
         *
         * @param value Value expressed in hours
         */
        class Hours(value: Long) : Interval(value * HOUR_IN_MS)

        /**
         * Timer refractory time expressed in days
         *
         * @param value Value expressed in days
         */
        class Days(value: Long) : Interval(value * DAY_IN_MS)
    }
}
