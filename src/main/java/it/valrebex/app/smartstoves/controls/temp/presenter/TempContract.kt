/*
 * Drives a temperature control screen for one asset. On each asset property change, and when a
 * view attaches, it re-reads the asset's readings and flags and pushes them to the view. Setpoint
 * steps go through a SliderSelector: its immediate callback updates the view and its debounced
 * callback sends the setpoint command. Each command shows a loading state, and on failure the view
 * is refreshed from the asset before the error is reported. The presenter registers with
 * AssetsManager when constructed and unregisters only in onDestroy.
 */
package it.valrebex.app.smartstoves.controls.temp.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetFlag
import it.valrebex.app.smartstoves.sdk.AssetValue
import it.valrebex.app.smartstoves.sdk.AssetsManager
import it.valrebex.app.smartstoves.sdk.Command
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKApiCallback
import it.valrebex.app.smartstoves.utils.SliderSelector
import kotlin.math.roundToInt

object TempContract {

    interface TempView : MvpContract.MvpView {
        fun showLoading(show: Boolean)
        fun showStatus(descId: String, isError: Boolean)
        fun showTemp1(show: Boolean, value: String, descId: String)
        fun showTemp2(value: String, descId: String)
        fun showTemp3(show: Boolean, value: String, descId: String)
        fun showSetpoints(enabled: Boolean, min: Int, max: Int, value: Int, temp: Int)
        fun showIgnitionStatus(show: Boolean, on: Boolean)
        fun onCommandSent(exception: SmartStovesApiException?)
        fun onTempChange(value: Int)
    }

    class TempPresenter(private val asset: Asset) : MvpContract.MvpPresenter<TempView>(),
        AssetsManager.OnAssetPropertiesChangedListener {

        /**
         * Holds the setpoint while the user steps it. Every refresh overwrites its bounds and
         * value from the asset's setpoint readings, or sets them to 0 when setpoint editing is
         * off.
         */
        private var tempRange = SliderSelector(0, 50, -1, 500)

        init {
            AssetsManager.addOnAssetPropertiesChangedListener(this)
        }

        init {
            // onChange moves the view's label on each step. onChangeDebounced calls setTemp, so
            // the command is sent from the debounced value rather than from every step.
            tempRange.onChange = { temp ->
                view?.onTempChange(temp)
            }
            tempRange.onChangeDebounced = { temp ->
                setTemp(temp)
            }
        }

        override fun onAssetPropertiesChanged(asset: Asset) {
            refreshView()
        }

        override fun onDestroy() {
            // Unregistered before super.onDestroy, so no later property change can start a refresh
            // on this presenter.
            AssetsManager.removeOnAssetPropertiesChangedListener(this)

            super.onDestroy()
        }

        override fun onViewAttach() {
            super.onViewAttach()

            // Fills a newly attached view from the asset's current state without waiting for a
            // property change.
            refreshView()
        }

        fun setOn() {
            sendCommand(Command.SET_ON)
        }

        fun setOff() {
            sendCommand(Command.SET_OFF)
        }

        fun setTemp(value: Int) {
            sendCommand(Command.SET_SETPOINT.withValues(value.toString()))
        }

        fun incrementTemp() {
            tempRange.increment()
        }

        fun decrementTemp() {
            tempRange.decrement()
        }

        fun canDecrement(): Boolean {
            return tempRange.canDecrement()
        }

        fun canIncrement(): Boolean {
            return tempRange.canIncrement()
        }

        /**
         * Does nothing while no view is attached. Each numeric reading is a nullable Double,
         * rounded to an Int and shown as text, so 21.6 becomes "22". A missing reading or
         * description shows "-".
         */
        private fun refreshView() {
            view?.run {

                val isHydro = asset.getFlag(AssetFlag.FLAG_TIPOLOGIA_IDRO)

                // TEMP 1
                var value = (asset.getValue(AssetValue.VALUE_TEMP_SONDA_T1_IDRO) as Double?)?.roundToInt()?.toString() ?: "-"
                var desc = (asset.getValue(AssetValue.VALUE_DESC_SONDA_T1_IDRO) as String?) ?: "-"
                showTemp1(
                    isHydro,
                    value,
                    desc
                )

                // TEMP 2
                if (asset.getFlag(AssetFlag.FLAG_TIPOLOGIA_IDRO)){


                    // For hydro assets the raw UICONFIG value picks the probe. 1 reads raw T2, 10
                    // reads raw T5, and any other or missing value falls back to the main probe.
                    // For example, UICONFIG 10.0 with T5 at 45.4 shows "45".
                    value = when((asset.getRawValue<Any>("UICONFIG") as Double?)?.toInt()){
                        1 -> {
                            (asset.getRawValue("T2") as Double?)?.roundToInt()
                        }

                        10 -> {
                            (asset.getRawValue("T5") as Double?)?.roundToInt()
                        }

                        else -> {
                            (asset.getValue(AssetValue.VALUE_TEMP_SONDA_PRINCIPALE) as Double?)?.roundToInt()
                        }
                    }?.toString() ?: "-"

                    desc = (asset.getValue(AssetValue.VALUE_DESC_TEMP_IDRO) as String?) ?: "-"

                } else {
                    value = (asset.getValue(AssetValue.VALUE_TEMP_SONDA_PRINCIPALE) as Double?)?.roundToInt()?.toString() ?: "-"
                    desc = (asset.getValue(AssetValue.VALUE_DESC_TEMP_ARIA) as String?) ?: "-"
                }
                showTemp2(value, desc)

                // The setpoint row and slider are enabled only when this flag is set. Missing
                // readings default to 0 here, so a missing maximum gives a range of min..0.
                if (asset.getFlag(AssetFlag.FLAG_IMPOSTAZIONE_SETPOINT)) {
                    value = (asset.getValue(AssetValue.VALUE_SETPOINT_IMPOSTATO) as Double?)?.roundToInt()?.toString() ?: "-"
                    showTemp3(
                        true,
                        value,
                        "setpoint"
                    )

                    val temp1 = (asset.getValue(AssetValue.VALUE_TEMP_SONDA_PRINCIPALE) as Double?)?.roundToInt() ?: 0
                    val current = (asset.getValue(AssetValue.VALUE_SETPOINT_IMPOSTATO) as Double?)?.roundToInt() ?: 0
                    val min = (asset.getValue(AssetValue.VALUE_SETPOINT_MINIMO) as Double?)?.roundToInt() ?: 0
                    val max = (asset.getValue(AssetValue.VALUE_SETPOINT_MASSIMO) as Double?)?.roundToInt() ?: 0

                    showSetpoints(
                        true,
                        min = min,
                        max = max,
                        value = current,
                        temp = temp1
                    )

                    // The range is updated before the value, so the value is applied against the
                    // bounds just read.
                    tempRange.setRange(min, max)
                    tempRange.setValue(current)

                } else {
                    showTemp3(
                        false,
                        "-",
                        ""
                    )
                    showSetpoints(false, 0, 0, 0,0)

                    tempRange.setRange(0, 0)
                    tempRange.setValue(0)
                }

                if (asset.getFlag(AssetFlag.FLAG_ACCENSIONE_MACCHINA)) {
                    showIgnitionStatus(
                        true,
                        (asset.getValue(AssetValue.VALUE_ACCENSIONE_MACCHINA) as Boolean?) ?: false
                    )
                } else {
                    showIgnitionStatus(false, false)
                }

                // A missing status defaults to 8, so the view always gets a key of the form
                // "status_<n>". A status of 3.0, for example, gives "status_3".
                value = (asset.getValue(AssetValue.VALUE_STATUS) as Double?)?.toInt()?.toString() ?: "8"
                showStatus("status_$value", asset.getFlag(AssetFlag.FLAG_PRESENZA_ERRORE_MACCHINA))
            }
        }

        private fun sendCommand(command: Command) {
            view?.showLoading(true)
            asset.sendCommand(command, object : SmartStovesSDKApiCallback<Boolean> {
                override fun onResult(result: Boolean?, exception: SmartStovesApiException?) {
                    // On failure the view is re-read from the asset, so values the user changed,
                    // such as the setpoint label, show the asset's state again.
                    if (null != exception) {
                        refreshView()
                    }
                    // The result Boolean is ignored. Loading is cleared in both cases, and
                    // onCommandSent gets null when the command succeeded.
                    view?.run {
                        showLoading(false)
                        onCommandSent(exception)
                    }
                }
            })
        }

    }

}
