/*
 * Runs a firmware update for one stove asset and reports its progress to the view. startUpdate
 * builds an AssetUpdater from the asset's local IP and cbox MAC address and forwards each status
 * callback to the attached view. isUpdating and stopUpdate use that same updater, and onDestroy
 * stops it before the base teardown.
 */
package it.valrebex.app.smartstoves.upgrade.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.upgrade.AssetUpdater

object UpgradeContract {
    interface UpgradeView : MvpContract.MvpView {
        fun onStatusChange(status: AssetUpdater.UpdateStatus)
    }

    class UpgradePresenter(private val asset: Asset) : MvpContract.MvpPresenter<UpgradeView>() {
        private var updater: AssetUpdater? = null

        /**
         * False until startUpdate has created an updater.
         */
        val isUpdating: Boolean
            get() = updater?.isUpdating() ?: false

        override fun onDestroy() {
            stopUpdate()
            super.onDestroy()
        }

        fun startUpdate(lastWaitMinutes: Int) {
            // Without a local IP nothing happens and any earlier updater is kept. A missing cbox
            // gives an empty MAC, and 5 minutes becomes a 300-second timeout.
            asset.localIpAddress?.let {
                val mac = asset.cbox?.macAddress ?: ""
                updater = AssetUpdater(
                    host = it,
                    macAddress = mac,
                    // minutes to seconds
                    lastAttemptTimeout = lastWaitMinutes * 60
                ).also { updater ->
                    updater.update { status ->
                        view?.onStatusChange(status)
                    }
                }
            }
        }

        fun stopUpdate() {
            updater?.stopUpdate()
        }
    }
}
