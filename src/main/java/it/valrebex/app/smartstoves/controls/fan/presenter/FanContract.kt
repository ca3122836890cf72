/*
 * Presents and controls a stove's fans over an MVP contract. FanPresenter reads temperatures,
 * flags and fan speeds from an Asset into FanView, and it sends fan commands back through the same
 * asset. It redraws the view when a view attaches, when AssetsManager reports changed properties,
 * and when currentFan is set. A SliderSelector holds the speed of the selected fan: each change
 * updates the view at once, and only the debounced change sends a command. The presenter registers
 * with AssetsManager when it is built, so onDestroy must be called to unregister it.
 */
package it.valrebex.app.smartstoves.controls.fan.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.base.presenter.MvpContract.MvpPresenter
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetFlag
import it.valrebex.app.smartstoves.sdk.AssetFlag.*
import it.valrebex.app.smartstoves.sdk.AssetValue
import it.valrebex.app.smartstoves.sdk.AssetValue.*
import it.valrebex.app.smartstoves.sdk.AssetsManager
import it.valrebex.app.smartstoves.sdk.AssetsManager.OnAssetPropertiesChangedListener
import it.valrebex.app.smartstoves.sdk.Command
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKApiCallback
import it.valrebex.app.smartstoves.utils.SliderSelector
import kotlin.math.roundToInt

object FanContract {

    interface FanView : MvpContract.MvpView {
        fun showLoading(show: Boolean)
        fun showStatus(on: Boolean)
        fun onFanChange(value: Int, max: Int)
        fun onCommandSent(exception: SmartStovesApiException?)
        fun showTemp1(show: Boolean, value: String, descId: String)
        fun showTemp2(value: String, descId: String)
        fun showTemp3(show: Boolean, value: String, descId: String)
        fun showAutoMode(show: Boolean)
        fun showHighMode(show: Boolean)
        fun showProportionalMode(show: Boolean)
        fun showAssetInMode(mode: Int)
        fun showZeroSpeedFanMode(show: Boolean)
    }

    class FanPresenter(private val asset: Asset): MvpPresenter<FanView>(), OnAssetPropertiesChangedListener {
        
        /**
         * Holds the speed of the fan chosen by currentFan. Its range is replaced from the asset's
         * limits whenever currentFan is set.
         */
        private var fanRange = SliderSelector(0, 5, -1, 500)
        /**
         * Indexed by currentFan, in the same order as fanCommands, so a given index reads and
         * writes the same fan.
         */
        private val fanValues = listOf<AssetValue>(
            AssetValue.VALUE_FAN_FIRST,
            AssetValue.VALUE_FAN_THIRD,
            AssetValue.VALUE_FAN_SECOND
        )
        private val fanCommands = listOf(
            Command.SET_FAN_FIRST,
            Command.SET_FAN_THIRD,
            Command.SET_FAN_SECOND
        )
        /**
         * Must stay within 0..2, because it indexes fanValues and fanCommands. Setting it also
         * needs the limits list to have at least 2 * value + 2 entries.
         */
        var currentFan = 0
            set(value) {
                field = value

                // Limits are stored as consecutive min/max pairs, one pair per fan
                asset.getValue<List<Double>>(VALUE_FAN_LIMITS)?.let {
                    // For example, fan 1 takes its minimum from index 2 and its maximum from index
                    // 3.
                    fanRange.setRange(it[field * 2].toInt(), it[field * 2 + 1].toInt())
                }

                // The view is redrawn even if the asset reports no limits, in which case the
                // previous range is kept.
                refreshView()
            }

        init {
            AssetsManager.addOnAssetPropertiesChangedListener(this)

            // Fires on every step, so the view follows the slider without waiting for the device.
            fanRange.onChange = {
                view?.onFanChange(it, fanRange.maximumValue)
            }
            // Only the settled value is sent, so a run of quick increments produces one command.
            fanRange.onChangeDebounced = {
                sendFanCommand(it)
            }
        }

        /**
         * Unregisters from AssetsManager before the base teardown. Without this, the manager would
         * keep calling refreshView on a finished presenter.
         */
        override fun onDestroy() {
            AssetsManager.removeOnAssetPropertiesChangedListener(this)
            super.onDestroy()
        }

        override fun onAssetPropertiesChanged(asset: Asset) {
            refreshView()
        }

        override fun onViewAttach() {
            super.onViewAttach()
            refreshView()
        }

        fun setProportialMode() {
            sendFanCommand(VALUE_FAN_PROPORTIONAL)
        }

        fun setAutoMode() {
            sendFanCommand(VALUE_FAN_AUTO)
        }

        fun setHightMode() {
            sendFanCommand(VALUE_FAN_HIGH)
        }

        fun setSilentAllMode() {
            sendSilentAllCommand()
        }

        fun setOff() {
            sendFanCommand(VALUE_FAN_OFF)
        }

        fun setOn() {
            // Turning the fan on sends the upper limit of the currently selected fan.
            sendFanCommand(fanRange.maximumValue)
        }

        private fun refreshView() {
            view?.let {
                it.showTemp1(
                    asset.getFlag(FLAG_TIPOLOGIA_IDRO),
                    "${asset.getValue<Double>(VALUE_TEMP_SONDA_T1_IDRO)?.roundToInt() ?: "-"}",
                    "${asset.getValue<String>(VALUE_DESC_SONDA_T1_IDRO) ?: "-"}"
                )

                // Hydro stoves choose the probe from UICONFIG and use the hydro description. Other
                // stoves always use the main probe with the air description.
                val (temp, tempDesc) = if (asset.getFlag(FLAG_TIPOLOGIA_IDRO)) {
                    // UICONFIG selects which probe is shown as the main temperature
                    val tempElement = when (asset.getRawValue<Double>("UICONFIG")?.toInt()) {
                        1 -> asset.getRawValue<Double>("T2")
                        10 -> asset.getRawValue<Double>("T5")
                        else -> asset.getValue<Double>(VALUE_TEMP_SONDA_PRINCIPALE)
                    }
                    tempElement?.roundToInt() to asset.getValue<String>(VALUE_DESC_TEMP_IDRO)
                } else {
                    asset.getValue<Double>(VALUE_TEMP_SONDA_PRINCIPALE)?.roundToInt() to asset.getValue<String>(VALUE_DESC_TEMP_ARIA)
                }

                it.showTemp2(
                    "${temp ?: "-"}",
                    "${tempDesc ?: "-"}"
                )

                // The setpoint takes priority over the air outlet temperature. If neither flag is
                // set, the third temperature is hidden.
                if (asset.getFlag(FLAG_IMPOSTAZIONE_SETPOINT)) {
                    it.showTemp3(true, "${asset.getValue<Double>(VALUE_SETPOINT_IMPOSTATO)?.roundToInt() ?: "-"}", "setpoint")
                }
                else if (asset.getFlag(FLAG_PRESENZA_TEMP_USCITA_ARIA)) {
                    it.showTemp3(true, "${asset.getValue<Double>(VALUE_TEMP_SONDA_USCITA_ARIA)?.roundToInt() ?: "-"}", "uscita_aria")
                } else {
                    it.showTemp3(false, "-", "")
                }

                // A missing speed falls back to the slider minimum, so the slider always receives
                // a value.
                fanRange.setValue(asset.getValue<Double>(fanValues[currentFan])?.toInt() ?: fanRange.minimumValue)

                if (currentFan == 0) {
                    val fanMode = asset.getValue<Double>(VALUE_FAN_FUNCTION)?.toInt() ?: MODE_FAN_NONE

                    // When fan 0 runs in any mode other than MODE_FAN_NONE, the slider is shown at
                    // fan 0's upper limit, which is index 1 of the limits list, instead of the
                    // reported speed.
                    if ((fanMode != MODE_FAN_NONE)) {
                        asset.getValue<List<Double>>(VALUE_FAN_LIMITS)?.let {
                            fanRange.setValue(it[1].toInt())
                        }
                    }

                    it.showAutoMode(asset.getFlag(FLAG_MODALITA_VENTILATORE_AUTO))
                    it.showHighMode(asset.getFlag(FLAG_MODALITA_VENTILATORE_HIGH))
                    it.showProportionalMode(asset.getFlag(FLAG_MODALITA_VENTILATORE_PROP))

                    it.showAssetInMode(fanMode)
                }

                else {
                    it.showAutoMode(false)
                    it.showHighMode(false)
                    it.showProportionalMode(false)
                }

                // A missing speed counts as 0, so the fan is shown as off.
                it.showStatus((asset.getValue<Double>(fanValues[currentFan])?.toInt() ?: 0) != 0)
                it.showZeroSpeedFanMode(asset.getFlag(FLAG_PRESENZA_ZERO_SPEED_FAN))
            }
        }

        /**
         * Counts the fan presence flags, giving a result from 0 to 3.
         */
        fun numberOfFans(): Int {
            return (if (asset.getFlag(AssetFlag.FLAG_PRESENZA_VENTILATORE_1)) 1 else 0) +
                   (if (asset.getFlag(AssetFlag.FLAG_PRESENZA_VENTILATORE_2)) 1 else 0) +
                   (if (asset.getFlag(AssetFlag.FLAG_PRESENZA_VENTILATORE_3)) 1 else 0)
        }

        fun incrementFan() {
            fanRange.increment()
        }

        fun decrementFan() {
            fanRange.decrement()
        }

        fun canDecrement(): Boolean {
            return fanRange.canDecrement()
        }

        fun canIncrement(): Boolean {
            return fanRange.canIncrement()
        }

        /**
         * The value is sent as a string through the command of the selected fan.
         */
        private fun sendFanCommand(value: Int) {
            view?.showLoading(true)
            asset.sendCommand(fanCommands[currentFan].withValues(value.toString()), object : SmartStovesSDKApiCallback<Boolean> {
                override fun onResult(result: Boolean?, exception: SmartStovesApiException?) {
                    // On failure, the slider goes back to the speed the asset reports, so it does
                    // not keep a value the device never took.
                    exception?.let {
                        fanRange.setValue(asset.getValue<Double>(fanValues[currentFan])?.toInt() ?: fanRange.minimumValue)
                    }
                    view?.let {
                        it.showLoading(false)
                        // A null exception means the command succeeded.
                        it.onCommandSent(exception)
                    }
                }
            })
        }

        /**
         * Sends one command without values. A failure is handled as in sendFanCommand, resetting
         * only the selected fan's slider.
         */
        private fun sendSilentAllCommand() {
            view?.showLoading(true)
            asset.sendCommand(Command.SET_FAN_SILENT_ALL, object : SmartStovesSDKApiCallback<Boolean> {
                override fun onResult(result: Boolean?, exception: SmartStovesApiException?) {
                    exception?.let {
                        fanRange.setValue(asset.getValue<Double>(fanValues[currentFan])?.toInt() ?: fanRange.minimumValue)
                    }
                    view?.let {
                        it.showLoading(false)
                        it.onCommandSent(exception)
                    }
                }
            })
        }

    }
}
