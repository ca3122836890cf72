/*
 * Lists the signed-in user's assets through UserManager and hands them to an AssetScanner
 * listener. scan runs inside a coroutine on the UI dispatcher, replacing any earlier one, and stop
 * cancels it and notifies the listener kept from the last scan.
 */
package it.valrebex.app.smartstoves.sdk

import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class RemoteScanner : AssetScanner {

    private var job: Job? = null
    private var assetScannerListener: AssetScanner.AssetScannerListener? = null

    override fun scan(assetScannerListener: AssetScanner.AssetScannerListener) {
        this.assetScannerListener = assetScannerListener
        job?.cancel()
        job = launch(UI) {
            val logger = SmartStovesSDK.getConfiguration().logger

            if (UserManager.getInstance().currentUser == null) {
                logger.log("Remote scanner skipped", null)
                assetScannerListener.onScanCompleted()
                return@launch
            }

            logger.log("Remote scanner started", null)
            val startTime = System.currentTimeMillis()
            UserManager.getInstance().assets(object : SmartStovesSDKCallback<List<Asset>> {
                override fun onResult(result: List<Asset>?, error: SmartStovesException?) {
                    // A null result only skips onAssetsFound, and onScanCompleted is still called
                    // in that case.
                    result?.let { assets ->
                        assetScannerListener.onAssetsFound(assets)
                    }
                    logger.log("Remote scanner completed in ${System.currentTimeMillis() - startTime}", null)
                    assetScannerListener.onScanCompleted()
                }
            })
        }
    }

    override fun stop() {
        SmartStovesSDK.getConfiguration().logger.log("Lan scanner stopped", null)
        job?.cancel()
        // Completion is reported even when no scan is in progress, but before the first scan the
        // listener is null and nothing is called.
        assetScannerListener?.onScanCompleted()
    }
}
