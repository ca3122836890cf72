/*
 * Drives the settings screen for one asset. It fills the view from the asset's state, sends the
 * label command, links or unlinks the asset for the logged-in user, and refreshes data through
 * three chained commands. Each asynchronous action pairs showLoading(true) with showLoading(false)
 * just before its completion callback. Every callback reaches the view only through view?.let, so
 * a result that arrives after the view detaches is dropped.
 */
package it.valrebex.app.smartstoves.controls.settings.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetsManager
import it.valrebex.app.smartstoves.sdk.Command
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKApiCallback
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKCallback
import it.valrebex.app.smartstoves.sdk.UserManager

object SettingsContract {

    interface SettingsView: MvpContract.MvpView {
        fun setName(name: String)
        fun setSerialNumber(serialNumber: String?)
        fun showProdInfo(show: Boolean)
        fun showLinkSwitch(show: Boolean, value: Boolean)

        fun showLoading(show: Boolean)
        fun onSetLabelCompleted(exception: SmartStovesApiException?)
        fun showLogin()
        fun prompForSerialNumber()
        fun onLinkCompleted(linked: Boolean, exception: SmartStovesException?)
        fun onRefreshCompleted(support: Boolean, exception: SmartStovesApiException?)
    }

    class SettingsPresenter(
        val asset: Asset) : MvpContract.MvpPresenter<SettingsView>(),
        AssetsManager.OnAssetPropertiesChangedListener {

        /**
         * The registration lasts from construction until onDestroy. A presenter that is never
         * destroyed stays in the AssetsManager listener list.
         */
        init {
            AssetsManager.addOnAssetPropertiesChangedListener(this)
        }

        override fun onDestroy() {
            AssetsManager.removeOnAssetPropertiesChangedListener(this)
            super.onDestroy()
        }

        /**
         * The asset parameter is ignored, so a change on any asset refreshes this presenter's
         * asset.
         */
        override fun onAssetPropertiesChanged(asset: Asset) {
            refreshView()
        }

        /**
         * Pushes the current state on each attach, because changes that arrived while no view was
         * attached were skipped by refreshView.
         */
        override fun onViewAttach() {
            super.onViewAttach()
            refreshView()
        }

        /**
         * Does nothing when no view is attached. A null serial is checked as an empty string,
         * which fails the regex, so the view gets null. For example, a valid serial with
         * connection type AP is shown, but production info stays hidden.
         */
        private fun refreshView() {
            view?.let {
                it.setName(asset.cbox?.label ?: "")
                it.setSerialNumber(if(isValidSerial(asset.serialNumber ?: "")) asset.serialNumber else null)
                it.showProdInfo(isValidSerial(asset.serialNumber ?: "") && asset.connectionType != Asset.ConnectionType.AP)
                // The switch's value is false when cbox is null, whatever canBeLinked returns.
                it.showLinkSwitch(asset.canBeLinked(), asset.cbox?.isLinked ?: false)
            }
        }

        /**
         * Only the error reaches the view, null on success. The Boolean result is ignored.
         */
        fun setAssetLabel(name: String) {
            view?.showLoading(true)
            AssetsManager.getInstance().sendCommand(asset, Command.SET_LABEL.withValues(name), object: SmartStovesSDKApiCallback<Boolean> {
                override fun onResult(result: Boolean?, error: SmartStovesApiException?) {
                    view?.let {
                        it.showLoading(false)
                        it.onSetLabelCompleted(error)
                    }
                }
            })
        }

        // "LT20" followed by 19 digits
        private fun isValidSerial(serialNumber: String): Boolean {
            // Regex.matches tests the whole string, so a valid serial is exactly 23 characters
            // long. Extra leading or trailing text fails, and so do 18 or 20 digits.
            val regex = Regex("LT20\\d{2}\\d{17}")
            return regex.matches(serialNumber)
        }

        /**
         * Returns true only when a user is logged in, the serial is valid and a request has
         * started. The lat and lng values are sent only when linking and are unused when
         * unlinking.
         */
        fun linkToInternet(serialNumber: String, link: Boolean, lat: String = "", lng: String = ""): Boolean {
            UserManager.getInstance().currentUser?.let {
                if(!isValidSerial(serialNumber)) {
                    view?.let {
                        it.prompForSerialNumber()
                    }
                    // Returns before any loading indicator is shown, so no completion callback
                    // follows.
                    return false
                }

                if(link) {
                    view?.showLoading(true)
                    UserManager.getInstance().associateAsset(asset, serialNumber, lat, lng, object : SmartStovesSDKCallback<MutableList<Asset>> {
                        override fun onResult(
                            assets: MutableList<Asset>?,
                            error: SmartStovesException?
                        ) {
                            view?.let {
                                it.showLoading(false)
                                // The first argument reports the requested direction, not the
                                // outcome. Failure is carried only by error, and the returned
                                // asset list is ignored.
                                it.onLinkCompleted(true, error)
                            }
                        }
                    })
                } else {
                    view?.showLoading(true)
                    UserManager.getInstance().deassociateAsset(asset, serialNumber, object : SmartStovesSDKCallback<MutableList<Asset>> {
                        override fun onResult(
                            assets: MutableList<Asset>?,
                            error: SmartStovesException?
                        ) {
                            view?.let {
                                it.showLoading(false)
                                it.onLinkCompleted(false, error)
                            }
                        }
                    })
                }
                return true
            }
            // Without a logged-in user, the view, if attached, is asked to show login. The result
            // is false either way.
            view?.let {
                it.showLogin()
                return false
            }
            return false
        }

        /**
         * The support flag is not sent with any command and is only echoed to onRefreshCompleted.
         * Each command starts only after the previous one succeeds, so the first error ends the
         * chain. Each call ends in exactly one completion callback if a view is attached.
         */
        fun refreshData(support: Boolean) {
            view?.showLoading(true)
            asset.sendCommand(Command.GET_STDT, object: SmartStovesSDKApiCallback<Boolean> {
                override fun onResult(result: Boolean?, error: SmartStovesApiException?) {
                    if(error == null) {
                        asset.sendCommand(Command.GET_ALLS, object: SmartStovesSDKApiCallback<Boolean> {
                            override fun onResult(result: Boolean?, error: SmartStovesApiException?) {
                                if(error == null) {
                                    asset.sendCommand(Command.GET_CNTR, object: SmartStovesSDKApiCallback<Boolean> {
                                        override fun onResult(result: Boolean?, error: SmartStovesApiException?) {
                                            // The final command's error is reported as is, whether
                                            // or not it is null.
                                            view?.let {
                                                it.showLoading(false)
                                                it.onRefreshCompleted(support, error)
                                            }
                                        }
                                    });
                                } else {
                                    view?.let {
                                        it.showLoading(false)
                                        it.onRefreshCompleted(support, error)
                                    }
                                }
                            }
                        })
                    } else {
                        view?.let {
                            it.showLoading(false)
                            it.onRefreshCompleted(support, error)
                        }
                    }
                }
            })
        }
    }
}
