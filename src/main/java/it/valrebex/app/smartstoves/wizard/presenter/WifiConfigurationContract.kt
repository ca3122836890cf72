/*
 * Checks WiFi settings typed for a stove asset, asks the SDK to join that network, then confirms
 * the join by scanning for the same device again. connectToWiFi validates the input, shows loading
 * and calls connectToWiFiSSID; its callback waits 25 seconds on the UI dispatcher, zeroes
 * retryCount and starts repeat, whose action is startScanDiscovery. Each scan clears foundAsset,
 * keeps the first matching device and, when it completes, either pauses repeat and reports success
 * or resets repeat for another try. Once retryCount reaches kRetryLimit, failure is reported
 * instead. retryCount and foundAsset are shared across these callbacks.
 */
package it.valrebex.app.smartstoves.wizard.presenter

import com.belvadex.library.utils.Repeat
import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetsManager
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKApiCallback
import it.valrebex.app.smartstoves.sdk.WifiSSID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

object WifiConfigurationContract {

    interface WifiConfigurationView : MvpContract.MvpView {

        fun onIpAddressError()
        fun onIpMaskError()
        fun onIpGatewayError()
        fun onPasswordError()

        fun showLoading(show: Boolean)
        fun onSetWifiCompleted(success: Boolean)
    }

    class WifiConfigurationPresenter constructor(private val asset: Asset, private val wifiSSID: WifiSSID) : MvpContract.MvpPresenter<WifiConfigurationView>() {

        private val REPEAT_EVERY = 5L // secs
        private val kRetryLimit = 3

        private var foundAsset: Asset? = null

        /**
         * Counts scan attempts since the last connect; with kRetryLimit 3, scans run at counts 0,
         * 1 and 2, and the fourth call reports failure.
         */
        private var retryCount = 0

        private val repeat = Repeat.Once(Repeat.Interval.Seconds(REPEAT_EVERY), {
            startScanDiscovery()
        })

        fun connectToWiFi(password: String, dhcp: Boolean, ipAddress: String, ipMask: String, ipGateway: String) {

            // A blank password is rejected only for a protected network; an open one accepts any
            // text.
            if (wifiSSID.isProtected() && password.isBlank()) {
                view?.onPasswordError()
                return
            }

            if (!dhcp) {
                if (ipAddress.length < 7) {
                    view?.onIpAddressError()
                    return
                }
                if (ipMask.length < 7) {
                    view?.onIpMaskError()
                    return
                }
                if (ipGateway.length < 7) {
                    view?.onIpGatewayError()
                    return
                }
            }

            view?.showLoading(true)

            AssetsManager.getInstance().connectToWiFiSSID(asset, wifiSSID, password, dhcp, ipAddress, ipMask, ipGateway, object : SmartStovesSDKApiCallback<Boolean> {
                override fun onResult(b: Boolean?, e: SmartStovesApiException?) {
                    // Runs whatever the result or exception, so success is judged only by the
                    // later scans.
                    launch(UI) {
                        delay(25, TimeUnit.SECONDS)

                        retryCount = 0
                        repeat.start()
                    }
                }
            })
        }

        private fun startScanDiscovery() {

            // Checked before the increment, so exactly kRetryLimit scans run before giving up.
            if (retryCount >= kRetryLimit) {

                view?.showLoading(false)
                view?.onSetWifiCompleted(false)
                return
            }
            retryCount += 1

            AssetsManager.getInstance().scanForAssets(true, object : AssetsManager.OnScanListener {
                override fun onScanStarted() {

                    // Clears a match left by an earlier scan, so each attempt is judged on its own
                    // results.
                    foundAsset = null
                }
                override fun onAssetsFound(assets: MutableList<Asset>) {

                    if (assets.isNotEmpty()) {
                        // Matches the MAC case-insensitively and skips a device still reached over
                        // its own WiFi. An empty batch leaves any earlier match in place.
                        foundAsset = assets.firstOrNull { it.cbox?.macAddress.equals(asset.cbox?.macAddress ?: "", true) && !it.isConnectedToAssetWiFi() }
                    }
                }
                override fun onScanCompleted() {

                    if (foundAsset != null) {
                        repeat.pause()

                        view?.showLoading(false)
                        view?.onSetWifiCompleted(true)
                    } else {
                        // On a miss the repeat is reset instead of paused. The retryCount check
                        // stops the attempts.
                        repeat.reset()
                    }
                }
            })
        }
    }
}
