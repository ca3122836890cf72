package it.valrebex.app.smartstoves.main.presenter

import com.belvadex.library.utils.RunMeOnce

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetsManager
import it.valrebex.app.smartstoves.sdk.SmartStovesSDK

/**
 * Contract between NotSignedInView and NotSignedInPresenter
 */
object NotSignedInContract {
    interface NotSignedInView : MvpContract.MvpView {
        /**
         * Called when scan is started
         */
        fun onScanStarted()
        /**
         * Called when scan is completed
         *
         * @param assetsFound if assets are found or not
         */
        fun onScanCompleted(assetsFound: Boolean)
        /**
         * Open the initial wizard view
         */
        fun showWizard()
        /**
         * Open the view for assets list
         */
        fun showAssetsList()
    }

    class NotSignedInPresenter : MvpContract.MvpPresenter<NotSignedInView>() {
        /**
         * The flag is never reset, so once any scan on this presenter finds assets it stays true
         * for later scans.
         */
        private var assetsFound = false

        /**
         * Call AssetManager to scan for assets
         */
        fun scanAssets() {
            val assetManager = AssetsManager.getInstance()
            assetManager.scanForAssets(object : AssetsManager.OnScanListener {
                // Completion runs once per scan: from the first non-empty batch, else from the manager.
                private var completed = false

                override fun onScanStarted() {
                    view?.onScanStarted()
                }
                override fun onAssetsFound(assets: List<Asset>) {
                    // Empty batches are ignored; the first non-empty batch reports completion at
                    // once, and the manager's own completion callback then finds it done.
                    if (assets.isNotEmpty()) {
                        assetsFound = true
                        onScanCompleted()
                    }
                }
                override fun onScanCompleted() {
                    if (completed) return
                    completed = true
                    view?.run {
                        onScanCompleted(assetsFound)
                        // The wizard or the asset list opens only when assets were found over
                        // WiFi; otherwise the view gets just the completion result.
                        if (assetsFound && AssetsManager.isAssetWiFi()) {
                            // The "first" flag is set before the wizard opens, so the wizard shows
                            // once per app install and any later completion shows the list.
                            if (!RunMeOnce.isRunned(SmartStovesSDK.getApplicationContext(), "first")) {
                                RunMeOnce.setRunned(SmartStovesSDK.getApplicationContext(), "first")
                                showWizard()
                            } else {
                                showAssetsList()
                            }
                        }
                    }
                }
            })
        }
    }

}
