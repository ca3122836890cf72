/*
 * Drives a power slider and three temperature readouts for one stove asset. PowerPresenter
 * registers with AssetsManager when it is built. On every property change or view attach it pushes
 * the stored power into a SliderSelector and reads probe values and flags into the view. User
 * increments and decrements go through the same selector: its onChange echoes each value to the
 * view, and its onChangeDebounced callback sends a SET_POWER command. The command result hides the
 * loading state and, on failure, restores the selector from the asset; onDestroy must run to
 * unregister the listener.
 */
package it.valrebex.app.smartstoves.controls.power.presenter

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

/**
 * This class is the provider of the contract between the view and its Presenter.
 */
object PowerContract {
    /**
     * Each temperature slot takes an already formatted value and a description key, with "-"
     * standing in when a reading is missing.
     */
    interface PowerView : MvpContract.MvpView {
        fun showTemp1(show: Boolean, value: String, descId: String)
        fun showTemp2(value: String, descId: String)
        fun showTemp3(show: Boolean, value: String, descId: String)
        fun onPowerChange(value: Int)
        fun showLoading(show: Boolean)
        fun onCommandSent(exception: SmartStovesApiException?)
    }

    class PowerPresenter(private val asset: Asset) :
        MvpContract.MvpPresenter<PowerView>(), AssetsManager.OnAssetPropertiesChangedListener {
        /**
         * Holds the power value the user is editing; it is overwritten from the asset on each
         * refresh and after a failed command.
         */
        private var powerRange = SliderSelector(1, 5, -1, 500)

        init {
            AssetsManager.addOnAssetPropertiesChangedListener(this)
            // Every selector change is mirrored to the view, if one is attached.
            powerRange.onChange = { view?.onPowerChange(it) }
            // This is the only place a power command is sent, so increment and decrement never
            // talk to the stove directly.
            powerRange.onChangeDebounced = { this.sendPowerCommand() }
        }

        /**
         * Unregistering here balances the registration in init; otherwise the static manager would
         * keep calling refreshView on this presenter.
         */
        override fun onDestroy() {
            AssetsManager.removeOnAssetPropertiesChangedListener(this)
            super.onDestroy()
        }

        /**
         * The changed asset passed in is ignored, and the refresh reads the asset held by this
         * presenter.
         */
        override fun onAssetPropertiesChanged(asset: Asset) {
            refreshView()
        }

        public override fun onViewAttach() {
            super.onViewAttach()
            refreshView()
        }

        private fun refreshView() {
            // Stored power is rounded, so 3.6 becomes 4; with no value the selector falls back to
            // its minimum.
            powerRange.setValue(
                (asset.getValue(AssetValue.VALUE_POWER_IMPOSTATO) as Double?)?.roundToInt()
                    ?: powerRange.minimumValue
            )


            // Nothing is shown while no view is attached, though the selector above is still
            // updated.
            view?.let { it ->

                it.showTemp1(
                    asset.getFlag(AssetFlag.FLAG_TIPOLOGIA_IDRO),
                    (asset.getValue(AssetValue.VALUE_TEMP_SONDA_T1_IDRO) as Double?)?.roundToInt()?.toString() ?: "-",
                    (asset.getValue(AssetValue.VALUE_DESC_SONDA_T1_IDRO) as String?) ?: "-"
                )
                val vDesc: String?
                if (asset.getFlag(AssetFlag.FLAG_TIPOLOGIA_IDRO)) {
                    // For hydro stoves the second readout's source depends on the raw UICONFIG
                    // value: 1 reads T2, 10 reads T5, and any other or missing value reads the
                    // main probe.
                    val temp: Int?

                    when ((asset.getRawValue("UICONFIG") as Double?)?.toInt()) {
                        1 -> {
                            temp = (asset.getRawValue("T2") as Double?)?.roundToInt()
                        }
                        10 -> {
                            temp = (asset.getRawValue("T5") as Double?)?.roundToInt()
                        }
                        else -> {
                            temp = (asset.getValue(AssetValue.VALUE_TEMP_SONDA_PRINCIPALE) as Double?)?.roundToInt()
                        }
                    }
                    vDesc = asset.getValue(AssetValue.VALUE_DESC_TEMP_IDRO) as String?
                    it.showTemp2(temp?.toString() ?: "-", vDesc ?: "-")
                } else {
                    // Air stoves always show the main probe with the air description.
                    val sonda = (asset.getValue(AssetValue.VALUE_TEMP_SONDA_PRINCIPALE) as Double?)?.roundToInt()
                    vDesc = asset.getValue(AssetValue.VALUE_DESC_TEMP_ARIA) as String?
                    it.showTemp2(sonda?.toString() ?: "-", vDesc ?: "-")
                }
                // The third slot prefers the setpoint over the air outlet probe, and it is hidden
                // when neither flag is set.
                if (asset.getFlag(AssetFlag.FLAG_IMPOSTAZIONE_SETPOINT)) {
                    val v = (asset.getValue(AssetValue.VALUE_SETPOINT_IMPOSTATO) as Double?)?.roundToInt()
                    it.showTemp3(true, v?.toString() ?: "-", "setpoint")
                } else if (asset.getFlag(AssetFlag.FLAG_PRESENZA_TEMP_USCITA_ARIA)) {
                    val v = (asset.getValue(AssetValue.VALUE_TEMP_SONDA_USCITA_ARIA) as Double?)?.roundToInt()
                    it.showTemp3(true, v?.toString() ?: "-", "uscita_aria")
                } else {
                    it.showTemp3( false, "-", "")
                }
            }

        }


        /**
         * Changes only the local selector; the command follows through onChangeDebounced.
         */
        fun incrementPower() {
            powerRange.increment()
        }

        fun decrementPower() {
            powerRange.decrement()
        }

        /**
         * Lets the view enable or disable its buttons from the selector's state.
         */
        fun canDecrement(): Boolean {
            return powerRange.canDecrement()
        }

        fun canIncrement(): Boolean {
            return powerRange.canIncrement()
        }

        /**
         * Sends the selector's current value as text, so power 3 is sent as "3".
         */
        private fun sendPowerCommand() {
            view?.showLoading(true)

            asset.sendCommand(
                    Command.SET_POWER.withValues(powerRange.value.toString()),
                    object : SmartStovesSDKApiCallback<Boolean?> {
                        override fun onResult(
                            result: Boolean?,
                            exception: SmartStovesApiException?
                        ) {
                            // On failure the selector goes back to the power the asset reports, so
                            // the slider does not keep a value that was never confirmed.
                            if (exception != null) {
                                /**
                                 * The command failed, so reset to the
                                 * currently set power
                                 */
                                powerRange.setValue(
                                    (asset.getValue(AssetValue.VALUE_POWER_IMPOSTATO) as Double?)?.roundToInt()
                                        ?: powerRange.minimumValue
                                )
                            }
                            // The view may have detached while the request was pending, so it is
                            // looked up again; exception is null on success.
                            this@PowerPresenter.view?.let {
                                it.showLoading(false)
                                it.onCommandSent(exception)
                            }
                        }
                    })
        }
    }
}
