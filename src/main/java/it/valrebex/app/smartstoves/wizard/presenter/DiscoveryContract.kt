/*
 * Finds a device's setup Wi-Fi network, joins it, then looks for the device as an Asset.
 * scanWifiNetworks has WifiProvider connect to the first scan result whose SSID starts with
 * "connbox". Once connectedToSSID sees that network, Wi-Fi scanning stops and a delayed asset scan
 * is scheduled through repeat. The AssetsManager callbacks share the asset field, report it to the
 * view and reschedule the scan until an asset is found over Wi-Fi.
 */
package it.valrebex.app.smartstoves.wizard.presenter

import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import com.belvadex.library.utils.Repeat
import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetsManager
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

object DiscoveryContract {

    interface DiscoveryView : MvpContract.MvpView {
        fun onScanStarted()
        fun onScanCompleted(asset : Asset?)
    }

    interface WifiProvider {
        fun startScan(listener : (List<ScanResult>) -> Boolean)
        fun stopScan()
        fun connectToSSID(wifiConfiguration: WifiConfiguration)
    }

    class DiscoveryPresenter(private val wifiProvider: WifiProvider) : MvpContract.MvpPresenter<DiscoveryView>() {

        /**
         * First asset from the latest scan; cleared when each scan starts, so a scan that finds
         * nothing reports null rather than an earlier result.
         */
        private var asset : Asset? = null

        // Runs the asset scan once after a 6 second interval each time it is started
        private val repeat = Repeat.Once(Repeat.Interval.Seconds(6), {
            scanAssets()
        })

        fun scanWifiNetworks() {
            // The listener returns true only when a matching network was found and passed to
            // connectToSSID, and false otherwise.
            wifiProvider.startScan { list ->
                // The SSID may be reported with or without surrounding quotes
                val scanResult = list.firstOrNull { result ->
                    result.SSID.startsWith("connbox", true) || result.SSID.startsWith("\"connbox", true)
                }
                scanResult?.run {
                    wifiProvider.connectToSSID(
                        WifiConfiguration().apply {
                            SSID = scanResult.SSID
                            status = WifiConfiguration.Status.ENABLED
                            preSharedKey = "\"connbox000\""
                        })
                    true
                } ?: false
            }
        }

        /**
         * Only the quoted form matches: connbox1 wrapped in quote characters returns true, while a
         * bare connbox1 or null returns false and leaves Wi-Fi scanning running.
         */
        fun connectedToSSID(ssid : String?) : Boolean {
            return if(ssid?.startsWith("\"connbox", true) == true) {
                wifiProvider.stopScan()

                // Start the delayed asset scan
                launch(UI) {
                    repeat.start()
                }

                true

            } else { false }
        }

        private fun scanAssets() {
            AssetsManager.getInstance().scanForAssets(true, object : AssetsManager.OnScanListener {
                override fun onScanStarted() {
                    asset = null
                    view?.onScanStarted()
                }

                override fun onAssetsFound(assets: MutableList<Asset>) {
                    assets.run {
                        if(isNotEmpty()) {
                            // Only the first asset is kept; AssetsManager then calls
                            // onScanCompleted.
                            asset = assets.first()
                        }
                    }
                }

                override fun onScanCompleted() {
                    // With no view attached, nothing is reported and repeat is neither restarted
                    // nor paused, so polling stops here.
                    view?.run {
                        // An asset is reported only when AssetsManager says it was reached over
                        // Wi-Fi; otherwise the view gets null and another scan is scheduled.
                        if (AssetsManager.isAssetWiFi()) {
                            onScanCompleted(asset)
                            // Keep rescheduling while nothing was found, and pause once an asset
                            // has been reported.
                            if(asset == null) {
                                repeat.start()
                            } else {
                                repeat.pause()
                            }
                        } else {
                            onScanCompleted(null)
                            repeat.start()
                        }
                    }
                }
            })
        }
    }

}
