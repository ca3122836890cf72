/*
 * Defines the assets screen view and a presenter that turns user actions into SDK calls and
 * reports each outcome back to the view. Scan events from the asset manager are forwarded
 * unchanged, and selecting an asset routes it by type to association, the operations page or a
 * connection attempt. Connecting checks firmware first and the cbox link second, while linking
 * needs a logged-in user. Every result reaches the view through the nullable view property, so one
 * that arrives after detach is dropped.
 */
package it.valrebex.app.smartstoves.controls.assets.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetsManager
import it.valrebex.app.smartstoves.sdk.Command
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKApiCallback
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKCallback
import it.valrebex.app.smartstoves.sdk.UserManager
import it.valrebex.app.smartstoves.upgrade.FirmwareManager

object AssetsContract {

    interface AssetsView : MvpContract.MvpView {
        fun showLoading(show: Boolean)

        fun showLogin()

        fun onScanStarted()

        fun onAssetsFound(assets: List<Asset>)

        fun onScanCompleted()

        fun onAssetRequireUpgrade(asset: Asset)

        fun onCBoxNotConnected()

        fun onAssetNotConnected()

        fun promptForSerialNumber()

        fun gotoAssociateAsset(asset: Asset)

        fun gotoBuyCBox()

        fun gotoAssetOperations(asset: Asset)

        fun onLinkCompleted(exception: SmartStovesException?, fromSerial: Boolean)

        fun onAssetConnected(asset: Asset, exception: SmartStovesApiException?)
    }

    class AssetsPresenter : MvpContract.MvpPresenter<AssetsView>() {

        fun scanAssets() {
            AssetsManager.getInstance().scanForAssets(object : AssetsManager.OnScanListener {
                override fun onScanStarted() {
                    view?.onScanStarted()
                }

                override fun onAssetsFound(assets: MutableList<Asset>) {
                    view?.onAssetsFound(assets)
                }

                override fun onScanCompleted() {
                    view?.onScanCompleted()
                }

            })
        }


        /**
         * Order matters: an asset needing an upgrade is stopped before any connection check,
         * whether the flag is set on the asset or the available firmware rates it CRITICAL; a
         * lesser upgrade type lets the connection go on.
         */
        fun connectToAsset(asset: Asset) {
            if (asset.isUpgradeRequired()) {
                view?.onAssetRequireUpgrade(asset)
                return
            } else if (asset.needsFirmwareUpgrade(FirmwareManager.INSTANCE.availableVersion) == Asset.UpgradeType.CRITICAL) {
                view?.onAssetRequireUpgrade(asset)
                return
            }
            val cbox = asset.cbox
            // A missing or disconnected cbox gives onCBoxNotConnected; a connected cbox without
            // the asset behind it gives onAssetNotConnected.
            if (cbox != null && cbox.isConnected) {
                if (asset.cbox?.isAssetConnected() == true) {
                    view?.showLoading(true)
                    // The command's Boolean result is ignored; only the exception, null on
                    // success, is passed on with the asset.
                    asset.sendCommand(Command.GET_ALLS, object : SmartStovesSDKApiCallback<Boolean?> {
                        override fun onResult(result: Boolean?, e: SmartStovesApiException?) {
                            view?.showLoading(false)
                            view?.onAssetConnected(asset, e)
                        }
                    })
                } else {
                    view?.onAssetNotConnected()
                }
            } else {
                view?.onCBoxNotConnected()
            }
        }

        /**
         * The serial is checked before any network call, and a bad one asks the user to type it
         * again; the empty lat and lng defaults go to the SDK as they are.
         */
        fun linkAsset(asset: Asset, serialNumber: String, lat: String = "", lng: String = "") {
            if (UserManager.getInstance().currentUser != null) {
                if (isValidSerial(serialNumber)) {
                    view?.showLoading(true)
                    UserManager.getInstance().associateAsset(asset, serialNumber, lat, lng, object : SmartStovesSDKCallback<List<Asset?>?> {
                        override fun onResult(result: List<Asset?>?, e: SmartStovesException?) {
                            view?.showLoading(false)
                            view?.onLinkCompleted(e, false)
                        }
                    })
                } else {
                    view?.promptForSerialNumber()
                }
            } else {
                view?.showLogin()
            }
        }

        /**
         * Unlike linkAsset, no asset is passed and the serial is not checked here; the true flag
         * tells the view the link came from a typed serial.
         */
        fun associateWithSerial(serialNumber: String, lat: String = "", lng: String = "") {
            if (UserManager.getInstance().currentUser != null) {
                view?.showLoading(true)
                UserManager.getInstance().associateAsset(null, serialNumber, lat, lng, object : SmartStovesSDKCallback<List<Asset?>?> {
                    override fun onResult(result: List<Asset?>?, e: SmartStovesException?) {
                        view?.showLoading(false)
                        view?.onLinkCompleted(e, true)
                    }
                })
            } else {
                view?.showLogin()
            }
        }

        /**
         * The whole string must match: LT20, then 2 digits, then 17 digits, so 23 characters with
         * 19 digits after the prefix; a lowercase prefix or an extra character fails.
         */
        private fun isValidSerial(serialNumber: String) = Regex("LT20\\d{2}\\d{17}").matches(serialNumber)

        fun onSelectAssetItem(asset: Asset) {
            // Any type not listed falls to connectToAsset and its upgrade and connection checks.
            when (asset.assetType) {
                Asset.AssetType.GHOST -> {
                    view?.gotoAssociateAsset(asset)
                }
                Asset.AssetType.ALMOST_GHOST, Asset.AssetType.NORMAL_OFFLINE -> {
                    view?.gotoAssetOperations(asset)
                }
                else -> {
                    connectToAsset(asset)
                }
            }
        }
    }
}
