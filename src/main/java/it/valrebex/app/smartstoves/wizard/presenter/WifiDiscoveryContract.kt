/*
 * Lists the WiFi networks an asset can see and screens the user's pick by signal strength.
 * scanWifi shows loading, asks the SDK to scan, then passes the list and any exception to the
 * view. selectWifi routes the chosen network to either a warning or a selection.
 */
package it.valrebex.app.smartstoves.wizard.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetsManager
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKApiCallback
import it.valrebex.app.smartstoves.sdk.WifiSSID

object WifiDiscoveryContract {

    interface WifiDiscoveryView : MvpContract.MvpView {

        fun showLoading(show: Boolean)

        fun onScanCompleted(networks: List<WifiSSID>?, exception: SmartStovesApiException?)
        fun onWifiSelected(wifiSSID: WifiSSID)
        fun onWifiWarning(wifiSSID: WifiSSID)
    }

    class WifiDiscoveryPresenter constructor(private val asset: Asset) : MvpContract.MvpPresenter<WifiDiscoveryView>() {

        fun selectWifi(wifiSSID: WifiSSID) {

            // A signal in the adapter's weakest band (below -90) warns instead of selecting.
            if (wifiSSID.signal < -90) {
                // The test is strict, so a signal of exactly -90 still selects.
                view?.onWifiWarning(wifiSSID)
            } else {
                view?.onWifiSelected(wifiSSID)
            }
        }

        fun scanWifi() {
            view?.showLoading(true)

            AssetsManager.getInstance().scanWifiSSID(asset, object : SmartStovesSDKApiCallback<MutableList<WifiSSID>> {
                override fun onResult(list: MutableList<WifiSSID>?, e: SmartStovesApiException?) {
                    // With no view attached, nothing is called. Otherwise loading is hidden first,
                    // then the list, which may be null, and the exception go to the view
                    // unchanged.
                    view?.let {
                        it.showLoading(false)

                        it.onScanCompleted(list, e)
                    }
                }
            })
        }
    }
}
