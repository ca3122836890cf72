/*
 * Runs callbacks after a delay: once, a set number of times, or without end, using java.util.Timer
 * for timing. Each timer tick only posts work to a Handler bound to the Looper of the thread that
 * built the Repeat. Observers, the Finite countdown and the automatic pause therefore all run on
 * that thread. start creates a fresh Timer and pause cancels it, while reset chains pause, a
 * counter reset and start. Fired and completed observers live in two SparseArrays keyed by ids
 * from one shared counter.
 */
package com.belvadex.library.utils

import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger

class Repeat(private var interval: Interval, private val mode: Mode = Mode.Infinite,
             onFired: (Repeat) -> Unit,
             onCompleted: ((Repeat) -> Unit)? = null) {

    /**
     * Captures the constructing thread's Looper once; every tick is dispatched through it.
     */
    private val uiHandler: Handler = Handler(Looper.myLooper())
    /**
     * One counter feeds both observer maps, so an id is never in both, and removeObserver can
     * remove from each without checking which.
     */
    private val observerCounter = AtomicInteger()
    private val onFiredObservers = SparseArray<(Repeat) -> Unit>(5)
    private val onCompletedObservers = SparseArray<(Repeat) -> Unit>(5)
    /**
     * Finite(3) starts at 3; Once and Infinite start at 0 and never count down.
     */
    private var countRemainingRepeat = mode.getRepeatCount()

    var isRunning = false
        private set

    init {
        observeOnFired(onFired)

        if (null != onCompleted) {
            observeOnCompleted(onCompleted)
        }
    }

    private var timerTask: TimerTask? = null
    private var timer: Timer? = null


    /**
     * Does nothing when interval is null, so reset() with no argument keeps both the interval and
     * the remaining count.
     */
    private fun resetCounters(interval: Interval? = null) {

        interval?.let {
            this.interval = interval
            countRemainingRepeat = mode.getRepeatCount()
        }

    }

    /**
     * Returns the id to pass to removeObserver; SparseArray keeps keys sorted, so observers run in
     * ascending id order.
     */
    fun observeOnFired(onFired: (Repeat) -> Unit): Int {
        val id = observerCounter.incrementAndGet()
        onFiredObservers.put(id, onFired)

        return id
    }

    fun observeOnCompleted(onCompleted: (Repeat) -> Unit): Int {
        val id = observerCounter.incrementAndGet()
        onCompletedObservers.put(id, onCompleted)

        return id
    }

    fun removeObserver(observerId: Int) {
        onCompletedObservers.remove(observerId)
        onFiredObservers.remove(observerId)
    }

    fun removeAllObservers() {
        onCompletedObservers.clear()
        onFiredObservers.clear()
    }

    /**
     * Counts as a tick, including toward a Finite count, but runs later on the handler thread; a
     * requested pause happens at once, before that posted tick runs.
     */
    fun fire(pause: Boolean = false) {
        timerFired()

        if (pause)
            pause()
    }

    fun reset(interval: Interval? = null) {
        pause()
        resetCounters(interval)
        start()
    }

    /**
     * Returns false without rescheduling if already running.
     */
    fun start(): Boolean {

        if (isRunning) {
            return false
        }

        isRunning = true

        if (mode.isRepeating()) {
            val timerTask = object : TimerTask() {
                override fun run() {
                    timerFired()
                }
            }
            // The first tick comes one interval after start, then one every interval. Each start
            // makes a new Timer thread, which pause cancels.
            val timer = Timer("repeat")
            timer.schedule(timerTask, interval.value, interval.value)
            this.timerTask = timerTask
            this.timer = timer
        } else {
            // Once mode schedules a single tick after one interval; the completion branch in
            // timerFired then pauses.
            val timerTask = object : TimerTask() {
                override fun run() {
                    timerFired()
                }
            }
            val timer = Timer("repeat")
            timer.schedule(timerTask, interval.value)
            this.timerTask = timerTask
            this.timer = timer
        }

        return true
    }

    /**
     * Cancelling the Timer ends its thread; a later start builds a new one.
     */
    fun pause(): Boolean {

        if (!isRunning) {
            return false
        }

        isRunning = false
        timerTask?.cancel()
        timer?.cancel()
        return true
    }

    private fun dispatchOnFired() {
        for (i in 0 until onFiredObservers.size()) {
            val onFired = onFiredObservers.valueAt(i)
            onFired(this)
        }
    }

    private fun dispatchOnCompleted() {
        for (i in 0 until onCompletedObservers.size()) {
            val onCompleted = onCompletedObservers.valueAt(i)
            onCompleted(this)
        }
    }

    // Observers are always notified on the thread that created this Repeat
    private fun timerFired() {
        uiHandler.post(object : Runnable {
            override fun run() {
                dispatchOnFired()

                when (mode) {
                    is Mode.Infinite -> {
                        // keeps firing until paused
                    }

                    is Mode.Finite -> {
                        // With Finite(3), the third tick brings this to 0, which pauses, restores
                        // the count to 3 and notifies completion; Finite(0) completes on its first
                        // tick.
                        countRemainingRepeat--

                        if (countRemainingRepeat <= 0) {
                            pause()
                            // Passing the current interval, not null, is what refills the count,
                            // so a later start repeats the full count.
                            resetCounters(interval)
                            dispatchOnCompleted()
                        }
                    }

                    is Mode.Once -> {
                        pause()
                        resetCounters(interval)
                        dispatchOnCompleted()
                    }
                }
            }
        })
    }


    companion object {

        /**
         * These are Int products, so a day is 86,400,000 ms; each Interval widens to Long by
         * multiplying with a Long.
         */
        private var SECONDS_IN_MS = 1000
        private var MINUTES_IN_MS = SECONDS_IN_MS * 60
        private var HOUR_IN_MS = MINUTES_IN_MS * 60
        private var DAY_IN_MS = HOUR_IN_MS * 24

        fun Once(interval: Interval, onFired: (Repeat) -> Unit, onCompleted: ((Repeat) -> Unit)? = null): Repeat {
            return Repeat(interval, Mode.Once, onFired, onCompleted)
        }

        fun Every(interval: Interval, count: Int? = null, onFired: (Repeat) -> Unit, onCompleted: ((Repeat) -> Unit)? = null): Repeat {

            // A null count means endless repeat; Every(Seconds(2), 3, ...) fires three times, two
            // seconds apart.
            val mode: Mode = count?.let { Mode.Finite(count) } ?: Mode.Infinite

            return Repeat(interval, mode, onFired, onCompleted)
        }
    }


    sealed class Interval(val value: Long) {
        class Milliseconds(milliseconds: Long) : Interval(milliseconds)
        /**
         * Seconds(2).value is 2000.
         */
        class Seconds(seconds: Long) : Interval(SECONDS_IN_MS * seconds)
        class Minutes(minutes: Long) : Interval(MINUTES_IN_MS * minutes)
        class Hours(hours: Long) : Interval(HOUR_IN_MS * hours)
        class Days(days: Long) : Interval(DAY_IN_MS * days)
    }

    sealed class Mode {
        object Once : Mode()
        object Infinite : Mode()
        class Finite(val repeat: Int) : Mode()

        internal fun isRepeating(): Boolean {
            return when (this) {
                Mode.Once -> false
                else -> true
            }
        }

        internal fun getRepeatCount(): Int {
            return when (this) {
                is Mode.Finite -> repeat
                else -> 0
            }
        }
    }

}
