/*
 * Defines the view and presenter contract for the light screen. The presenter registers itself as
 * an AssetsManager property listener when it is built and unregisters in onDestroy. On attach, and
 * on each property change, it reads the light and temperature values from its asset and pushes
 * them to the view. Light commands show loading, send SET_LIGHT through AssetsManager, and then
 * hide loading and forward any exception to the view.
 */
package it.valrebex.app.smartstoves.controls.light.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetValue
import it.valrebex.app.smartstoves.sdk.AssetsManager
import it.valrebex.app.smartstoves.sdk.AssetsManager.OnAssetPropertiesChangedListener
import it.valrebex.app.smartstoves.sdk.Command
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKApiCallback
import kotlin.math.roundToInt

object LightContract {

    interface LightView : MvpContract.MvpView {
        fun showTemp3(value: String, descId: String)
        fun showTemp2(value: String, descId: String)

        fun showLighStatus(on: Boolean)

        fun showLoading(show: Boolean)

        fun onCommandSent(exception: SmartStovesApiException?)

    }

    class LightPresenter(
        private val asset: Asset
    ) : MvpContract.MvpPresenter<LightView>(),OnAssetPropertiesChangedListener {

        init {
            AssetsManager.addOnAssetPropertiesChangedListener(this)
        }

        override fun onDestroy() {
            AssetsManager.removeOnAssetPropertiesChangedListener(this)
            super.onDestroy()
        }

        /**
         * The argument is not compared with the presenter's asset, so a change on any asset
         * refreshes this screen from its own asset.
         */
        override fun onAssetPropertiesChanged(asset:Asset) {
            refreshView()
        }
        override fun onViewAttach() {
            super.onViewAttach()
            refreshView()
        }

        private fun refreshView() {
            view?.run {

                // The light value is read as a Double and truncated before it is compared with
                // VALUE_LIGHT_ON. A missing value gives null, which shows the light as off.
                this.showLighStatus((asset.getValue(AssetValue.VALUE_LIGHT) as Double?)?.toInt() == AssetValue.VALUE_LIGHT_ON)

                // Rounds to the nearest whole number, for example 21.6 becomes "22". A missing
                // reading shows "-".
                val temp2 = (asset.getValue(AssetValue.VALUE_TEMP_SONDA_PRINCIPALE) as Double?)
                    ?.roundToInt()
                    ?.toString() ?: "-"

                this.showTemp2(
                    value = temp2,
                    descId = (asset.getValue(AssetValue.VALUE_DESC_TEMP_ARIA) as String? ?: "")
                )
                val temp3 = (asset.getValue(AssetValue.VALUE_TEMP_SONDA_USCITA_ARIA) as Double?)
                    ?.roundToInt()
                    ?.toString() ?: "-"

                // Unlike temp2, temp3's description name is a constant and not read from the
                // asset.
                this.showTemp3(
                    value = temp3,
                    descId=   "uscita_aria"
                )


            }

        }

        fun turnOnLight() {
            sendCommand(true)
        }

        fun turnOffLight() {
            sendCommand(false)
        }

        /**
         * The command value is VALUE_LIGHT_ON or VALUE_LIGHT_OFF converted to a string.
         */
        private fun sendCommand(on: Boolean) {
            view?.showLoading(true)

            AssetsManager.getInstance().sendCommand(
                asset, Command.SET_LIGHT.withValues((if (on) AssetValue.VALUE_LIGHT_ON else AssetValue.VALUE_LIGHT_OFF).toString()),
                object : SmartStovesSDKApiCallback<Boolean> {
                    // Only the exception decides success, and result is ignored. If the view has
                    // detached when the callback arrives, no UI update happens.
                    override fun onResult(result: Boolean?, exception: SmartStovesApiException?) {
                        view?.run {
                            showLoading(false)
                            onCommandSent(exception)
                        }

                    }
                }
            )
        }


    }

}
