/*
 * Decides which control screens a stove asset offers and handles linking the asset to the
 * signed-in user. ControlsPresenter listens to AssetsManager for property changes and I/O errors
 * from construction until onDestroy, and it polls the asset only while a view is attached. Each
 * refresh turns asset flags into enable calls and turns the connection type into a link warning
 * code from the constants at the bottom. linkAsset checks login and serial format before calling
 * UserManager, and it reports the outcome through onLinkCompleted.
 */
package it.valrebex.app.smartstoves.controls.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetFlag
import it.valrebex.app.smartstoves.sdk.AssetsManager
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.SmartStovesIOException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKCallback
import it.valrebex.app.smartstoves.sdk.UserManager
import it.valrebex.app.smartstoves.utils.Screens

/**
 * This class is the provider of the contract between the view and its Presenter.
 */
object ControlsContract {
    /**
     * Besides the enable flags, the view receives navigation calls: setInitialView takes a Screens
     * key, and showLinkWarning takes one of the link type constants.
     */
    interface ControlsView : MvpContract.MvpView {
        fun showLinkWarning(type: Int)
        fun setAssetName(name: String)
        fun enableDoorControl(hasDoor: Boolean)
        fun enableLightControl(hasLight: Boolean)
        fun enableTempControl(hasTemp: Boolean)
        fun enableFanControl(hasFan: Boolean)
        fun enableChronoControl(hasChrono: Boolean)
        fun enablePowerControl(hasPower: Boolean)
        fun showLogin()
        fun prompForSerialNumber()
        fun onLinkCompleted(exception: SmartStovesException?)
        fun showLoading(show: Boolean)
        fun onIOError()
        fun setInitialView(key: String)
    }

    class ControlsPresenter(private val asset: Asset) :
        MvpContract.MvpPresenter<ControlsView>(), AssetsManager.OnAssetPropertiesChangedListener,
        AssetsManager.OnIOErrorListener {
        /**
         * Registration happens before any view attaches, so early events reach refreshView, which
         * does nothing without a view.
         */
        init {
            AssetsManager.addOnAssetPropertiesChangedListener(this)
            AssetsManager.addOnIOErrorListener(this)
        }

        override fun onDestroy() {
            AssetsManager.removeOnAssetPropertiesChangedListener(this)
            AssetsManager.removeOnIOErrorListener(this)
            super.onDestroy()
        }

        override fun onAssetPropertiesChanged(asset: Asset) {
            refreshView()
        }

        /**
         * The exception is not passed on; the view only learns that an I/O error happened.
         */
        override fun onIOError(exception: SmartStovesIOException) {
            view?.onIOError()
        }

        /**
         * The view is filled from the current state before polling starts, so it does not wait for
         * the first poll.
         */
        public override fun onViewAttach() {
            super.onViewAttach()
            refreshView()
            AssetsManager.getInstance().startPolling(asset)
        }

        /**
         * Stopping here ties polling to the period when a view is attached.
         */
        override fun onViewDetach() {
            AssetsManager.getInstance().stopPolling()
            super.onViewDetach()
        }

        /**
         * Picks the first available control in a fixed order: door, light, temperature, fan,
         * chrono, then power. An asset with none of these makes no setInitialView call at all.
         */
        fun setInitialView() {
            if (hasDoor() == true) {
                view?.setInitialView(Screens.DOOR_CONTROL)
            } else if (hasLight() == true) {
                view?.setInitialView(Screens.LIGHT_CONTROL)
            } else if (hasTemp() == true) {
                view?.setInitialView(Screens.TEMP_CONTROL)
            } else if (hasFan() == true) {
                view?.setInitialView(Screens.FAN_CONTROL)
            } else if (hasChrono() == true) {
                view?.setInitialView(Screens.CHRONO_CONTROL)
            } else if (lacksPowerControl() != true) {
                view?.setInitialView(Screens.POWER_CONTROL)
            }
        }

        /**
         * Links the asset passed in, not the presenter's own. The checks run in order: a missing
         * user asks for login, a malformed serial prompts for it again, and only then is the
         * request sent with the loading indicator on.
         */
        fun linkAsset(asset: Asset, serialNumber: String, lat: String = "", lng: String = "") {
            val userManager = UserManager.getInstance()
            if (userManager.getCurrentUser() == null) {
                view?.showLogin()
            } else if (!isValidSerial(serialNumber)) {
                view?.prompForSerialNumber()
            } else {
                view?.showLoading(true)
                userManager.associateAsset(
                    asset,
                    serialNumber,
                    lat,
                    lng,
                    object : SmartStovesSDKCallback<List<Asset>?> {
                        // Loading is cleared and the result reported only if a view is still
                        // attached; the returned list is not used.
                        override fun onResult(result: List<Asset>?, exception: SmartStovesException?) {
                            view?.let { view ->
                                view.showLoading(false)
                                view.onLinkCompleted(exception)
                            }
                        }
                    })
            }
        }

        /**
         * Public so that callers can force a refresh; the asset name falls back to an empty string
         * when cbox is null.
         */
        fun refreshView() {
            view?.let { view ->
                view.showLinkWarning(getLinkType())
                view.enableDoorControl(hasDoor())
                view.enableLightControl(hasLight())
                view.enableTempControl(hasTemp())
                view.enableFanControl(hasFan())
                view.enableChronoControl(hasChrono())
                view.setAssetName(asset.cbox?.label ?: "")
                // Power is the only control derived from an absence flag, hence the negation.
                view.enablePowerControl(!lacksPowerControl())
            }
        }

        private fun hasLight(): Boolean {
            return asset.getFlag(AssetFlag.FLAG_PRESENZA_LUCI)
        }

        private fun hasDoor(): Boolean {
            return asset.getFlag(AssetFlag.FLAG_PRESENZA_PORTA)
        }

        /**
         * Temperature control is offered if either the setpoint flag or the ignition flag is set.
         */
        private fun hasTemp(): Boolean {
            return asset.getFlag(AssetFlag.FLAG_IMPOSTAZIONE_SETPOINT) ||
                    asset.getFlag(AssetFlag.FLAG_ACCENSIONE_MACCHINA)
        }

        private fun hasFan(): Boolean {
            return asset.getFlag(AssetFlag.FLAG_PRESENZA_VENTILATORE)
        }

        private fun hasChrono(): Boolean {
            return asset.getFlag(AssetFlag.FLAG_PRESENZA_CHRONO)
        }

        private fun lacksPowerControl(): Boolean {
            return asset.getFlag(AssetFlag.FLAG_ASSENZA_REGOLAZIONE_POTENZA)
        }

        /**
         * AP connections always give WIFI_LINK_TYPE, and HOME connections give INTERNET_LINK_TYPE
         * only when canBeLinked is true. Every other case yields NONE_LINK_TYPE.
         */
        private fun getLinkType(): Int {
            var linkType = NONE_LINK_TYPE
            when (asset.connectionType) {
                Asset.ConnectionType.AP -> linkType =
                    WIFI_LINK_TYPE
                Asset.ConnectionType.HOME -> if (asset.canBeLinked()) {
                    linkType =
                        INTERNET_LINK_TYPE
                }
                else -> {}
            }
            return linkType
        }

        /**
         * matches requires the whole string to fit: LT20, then two digits, then seventeen more,
         * for 23 characters in total. Leading or trailing spaces make it fail.
         */
        private fun isValidSerial(serialNumber: String): Boolean {
            return serialNumber.matches("LT20\\d{2}\\d{17}".toRegex())
        }
    }

    /**
     * Codes that getLinkType hands to showLinkWarning.
     */
    const val NONE_LINK_TYPE = -1
    const val INTERNET_LINK_TYPE = 0
    const val WIFI_LINK_TYPE = 1
}
