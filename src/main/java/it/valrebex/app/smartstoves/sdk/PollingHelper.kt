/*
 * Sends a polling command for one asset on a repeating timer; start picks the interval and stop
 * pauses it.
 */
package it.valrebex.app.smartstoves.sdk

import it.valrebex.app.smartstoves.sdk.internal.Repeat

object PollingHelper {

    lateinit var asset: Asset
    private var repeat = Repeat.Every(Repeat.Interval.Seconds(30L)) {
        AssetsManager.getInstance().sendPollingCommand(asset)
    }

    fun start(asset: Asset) {
        // Stored before the timer is reset because the timer callback reads this field each time
        // it fires.
        this.asset = asset
        // Remote assets are polled less often than local ones
        val interval = if (asset.isRemote()) Repeat.Interval.Seconds(30L)
        else Repeat.Interval.Seconds(5L)
        repeat.reset(interval)
    }

    fun stop() = repeat.pause()

    fun isStarted() = repeat.isRunning
}
