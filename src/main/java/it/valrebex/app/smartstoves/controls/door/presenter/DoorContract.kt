/*
 * Defines the door screen's view and presenter contract, and the presenter that reads door and
 * temperature values from an asset. The presenter subscribes to AssetsManager property changes
 * when it is constructed and unsubscribes in onDestroy. Each change and each view attach redraws
 * the view from the asset. Door commands go through AssetsManager and report back to the view when
 * the callback fires.
 */
package it.valrebex.app.smartstoves.controls.door.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetValue
import it.valrebex.app.smartstoves.sdk.AssetsManager
import it.valrebex.app.smartstoves.sdk.Command
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKApiCallback

import kotlin.math.roundToInt

object DoorContract {
    interface DoorView : MvpContract.MvpView {
        fun showTemp3(value: String, descId: String)
        fun showTemp2(value: String, descId: String)
        fun showDoorStatus(status: Int, animate: Boolean)
        fun showLoading(show: Boolean)
        fun onCommandSent(exception: SmartStovesApiException?)
    }

    class DoorPresenter(private val asset: Asset) : MvpContract.MvpPresenter<DoorView>(),
            AssetsManager.OnAssetPropertiesChangedListener {
        init {
            AssetsManager.addOnAssetPropertiesChangedListener(this)
        }

        override fun onDestroy() {
            AssetsManager.removeOnAssetPropertiesChangedListener(this)
            super.onDestroy()
        }

        /**
         * Redraws from the asset given at construction; the asset argument is not read.
         */
        override fun onAssetPropertiesChanged(asset: Asset) {
            refreshView(true)
        }

        override fun onViewAttach() {
            super.onViewAttach()
            // There is no animation on attach, so the door appears directly in its current state.
            refreshView(false)
        }

        private fun refreshView(animate: Boolean) {
            view?.let {
                // Missing values fall back to defaults: a null door value becomes 0 and a null
                // temperature becomes "-". A present temperature is rounded, so 21.6 is shown as
                // "22". A missing air description becomes an empty name.
                it.showDoorStatus((asset.getValue(AssetValue.VALUE_DOOR) as Double?)?.toInt() ?: 0, animate)
                it.showTemp2((asset.getValue(AssetValue.VALUE_TEMP_SONDA_PRINCIPALE) as Double?)?.roundToInt()?.toString() ?: "-", asset.getValue(AssetValue.VALUE_DESC_TEMP_ARIA) as String? ?: "")
                it.showTemp3((asset.getValue(AssetValue.VALUE_TEMP_SONDA_USCITA_ARIA) as Double?)?.roundToInt()?.toString() ?: "-", "uscita_aria")
            }
        }

        fun openDoor() {
            sendCommand(true)
        }

        fun closeDoor() {
            sendCommand(false)
        }

        private fun sendCommand(open: Boolean) {
            // the door command takes 1 to open and 2 to close
            val value = if (open) AssetValue.VALUE_DOOR_OPENING else AssetValue.VALUE_DOOR_CLOSING
            view?.showLoading(true)
            AssetsManager.getInstance().sendCommand(asset, Command.SET_DOOR.withValues(value.toString()), object : SmartStovesSDKApiCallback<Boolean> {
                override fun onResult(b: Boolean?, e: SmartStovesApiException?) {
                    // If the view detached before the result arrived, view is null and the
                    // callback does nothing.
                    view?.let {
                        it.showLoading(false)
                        it.onCommandSent(e)
                    }
                }
            })
        }
    }
}
