/*
 * Hosts the control screen for one asset: a row of buttons picks which control screen fills an
 * inner container, while the presenter decides which buttons appear, which screen opens first and
 * when to warn that the asset is not linked. Two routers work here: the inherited router leaves
 * this screen for sign-in, wizards, copies and upgrades, while a private Cicerone router drives
 * the inner container and is bound only between onResume and onPause. Tapping the internet-link
 * warning starts a chain of permission check, location settings check and a single location fix,
 * which ends by asking the presenter to link the asset, with coordinates when a fix arrives and
 * with empty ones when permission, settings or the fix are missing. The selected button is saved
 * in the instance state and restored without asking the presenter again.
 */
package it.valrebex.app.smartstoves.controls

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.PermissionChecker
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.belvadex.library.ext.gone
import com.belvadex.library.ext.visible
import com.belvadex.library.utils.Repeat

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.AlertDialogFragment
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.base.EditDialogFragment
import it.valrebex.app.smartstoves.controls.presenter.ControlsContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.upgrade.FirmwareManager
import it.valrebex.app.smartstoves.utils.ControlsNavigator
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder

import kotlinx.android.synthetic.main.fragment_controls.view.*

import ru.terrakok.cicerone.Cicerone
import ru.terrakok.cicerone.NavigatorHolder
import ru.terrakok.cicerone.Router

class ControlsFragment : BaseFragment<ControlsContract.ControlsView, ControlsContract.ControlsPresenter>(), ControlsContract.ControlsView, Toolbar.OnMenuItemClickListener, EditDialogFragment.EditDialogFragmentListener {
    /**
     * Request codes that tell apart the serial dialog, the upgrade alert and the IO-error alert in
     * the shared dialog callbacks.
     */
    private val REQUEST_CODE_SERIAL = 20
    private val REQUEST_CODE_UPGRADE = 200
    private val REQUEST_CODE_IO_ERROR = 201

    // Configurazione Navigator per la navigazione interna delle fragment di Controllo
    private val cicerone: Cicerone<Router> by lazy { Cicerone.create() }
    /**
     * navigatorHolder and router are read while fields initialize, so the lazy Cicerone is
     * actually built when the fragment is constructed.
     */
    private val controlsNavigationHolder: NavigatorHolder = cicerone.navigatorHolder
    private val controlsRouter: Router = cicerone.router
    /**
     * Needs an attached activity because of activity!!; it is only used in onResume, when that
     * holds.
     */
    private val controlsNavigator: ControlsNavigator by lazy { ControlsNavigator(R.id.fragmentContainer, childFragmentManager, activity!!) }

    /**
     * Bundle key for the selected control name, written by onSaveInstanceState and read in
     * onViewCreated.
     */
    private val STATE_CURRENT_CONTROL = "STATE_CURRENT_CONTROL"

    // l'asset passato negli argomenti
    private val asset: Asset by lazy { arguments?.getSerializable(ARG_ASSET) as Asset }

    companion object {
        private val ARG_ASSET = "ARG_ASSET"

        /**
         * Supplies ARG_ASSET, which the asset field casts on first use, so a fragment built
         * without this argument fails as soon as asset is read.
         */
        @JvmStatic
        fun newInstance(asset: Asset): ControlsFragment {
            val fragment = ControlsFragment()
            val args = Bundle()
            args.putSerializable(ARG_ASSET, asset)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_controls

    /**
     * Reading asset here resolves the lazy argument, so the bundle must already be set when the
     * presenter is created.
     */
    override fun createPresenter(): ControlsContract.ControlsPresenter {
        return ControlsContract.ControlsPresenter(asset)
    }

    /**
     * The navigation icon leaves this screen through the outer router, not the inner control
     * router.
     */
    override fun toolbarBuilder(): ToolbarBuilder = ToolbarBuilder.Builder()
            .withId(R.id.toolbar)
            .withImage(R.drawable.logo_toolbar)
            .withNavigationIcon(R.drawable.toolbar_ic_home) { router.exit() }
            .withMenu(R.menu.menu_controls, this)
            .build()

    /**
     * Returns false for every item, handled ones included; asset settings go through the inner
     * router while both chrono items leave through the outer one.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionAssetSettings -> openAssetSettings()
            R.id.actionChronoCopy -> router.navigateTo(Screens.PRESENT_CHRONO_COPY, asset)
            R.id.actionChronoTempSettings -> router.navigateTo(Screens.PRESENT_CHRONO_SCENARIOS, asset)
        }
        return false
    }

    override fun showLogin() {
        router.navigateTo(Screens.PRESENT_SIGN_IN)
    }

    /**
     * Goes through the same path as a button tap, so buttons, menu and inner screen all change
     * together.
     */
    override fun setInitialView(key: String) {
        changeControlView(key)
    }

    override fun showLoading(show: Boolean) {
        if (show) {
            progressDialog.show(childFragmentManager)
        } else {
            progressDialog.cancel()
        }
    }

    override fun setAssetName(name: String) {
        view!!.assetNameText.text = name
    }

    override fun enableDoorControl(hasDoor: Boolean) {
        view!!.controlDoorButton.visible(hasDoor)
    }

    override fun enableLightControl(hasLight: Boolean) {
        view!!.controlLightButton.visible(hasLight)
    }

    override fun enableTempControl(hasTemp: Boolean) {
        view!!.controlTempButton.visible(hasTemp)
    }

    override fun enableFanControl(hasFan: Boolean) {
        view!!.controlFanButton.visible(hasFan)
    }

    override fun enableChronoControl(hasChrono: Boolean) {
        view!!.controlChronoButton.visible(hasChrono)
    }

    override fun enablePowerControl(hasPower: Boolean) {
        view!!.controlPowerButton.visible(hasPower)
    }

    /**
     * With showControlTopbars off, name and warning both stay hidden whatever type is passed. The
     * internet type makes the warning start the location and linking chain, the WiFi type makes it
     * open the WiFi wizard, and any other type clears the warning.
     */
    override fun showLinkWarning(type: Int) {
        if (!context!!.resources.getBoolean(R.bool.showControlTopbars)) {
            view!!.assetNameText.gone()
            view!!.assetWarningText.gone()
            return
        }
        when (type) {
            ControlsContract.INTERNET_LINK_TYPE -> {
                view!!.assetNameText.gone()
                view!!.assetWarningText.visible()
                view!!.assetWarningText.setText(R.string.asset_internet_link_warning)
                view!!.assetWarningText.setOnClickListener(View.OnClickListener {
                    requestLocationPermission()
                })
            }
            ControlsContract.WIFI_LINK_TYPE -> {
                view!!.assetNameText.gone()
                view!!.assetWarningText.visible()
                view!!.assetWarningText.setText(R.string.asset_ap_warning)
                view!!.assetWarningText.setOnClickListener(View.OnClickListener {
                    startWiFiWizard()
                })
            }
            else -> {
                // The warning goes first: the name shows only while no warning does.
                view!!.assetWarningText.gone()
                showNameIfPossibile()
            }
        }
    }

    /**
     * Restored in onCreate and saved in onSaveInstanceState; set to true just before the system
     * location settings dialog is launched.
     */
    private var requestingLocationUpdates = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            requestingLocationUpdates = savedInstanceState.getBoolean(REQUESTING_LOCATION_UPDATES_KEY, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The key exists only if some button was selected when the state was saved.
        val currentControl = savedInstanceState?.getString(STATE_CURRENT_CONTROL)
        if (savedInstanceState != null && currentControl != null) {
            // Restoring only redraws buttons and menu; the inner screen is not pushed again here
            // and the presenter is not asked for an initial view.
            updateButtons(currentControl)
        } else {
            // Fresh start or nothing saved: the presenter chooses, and answers through
            // setInitialView.
            mvpPresenter.setInitialView()
        }

        this.view!!.controlDoorButton.setOnClickListener { changeControlView(Screens.DOOR_CONTROL) }
        this.view!!.controlLightButton.setOnClickListener { changeControlView(Screens.LIGHT_CONTROL) }
        this.view!!.controlTempButton.setOnClickListener { changeControlView(Screens.TEMP_CONTROL) }
        this.view!!.controlPowerButton.setOnClickListener { changeControlView(Screens.POWER_CONTROL) }
        this.view!!.controlFanButton.setOnClickListener { changeControlView(Screens.FAN_CONTROL) }
        this.view!!.controlChronoButton.setOnClickListener { changeControlView(Screens.CHRONO_CONTROL) }

    }

    /**
     * updateMenu runs on every resume so the settings icon reflects the current firmware check
     * each time the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        updateMenu()
        // controlsRouter commands reach the child fragment manager only while this navigator is
        // bound, that is between resume and pause.
        controlsNavigationHolder.setNavigator(controlsNavigator)
    }

    override fun onPause() {
        // Location updates stop on every pause, which also pauses the fallback timer and hides the
        // progress dialog, even when no request was running.
        controlsNavigationHolder.removeNavigator()
        stopLocationUpdates()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The first selected button wins; if none is selected, or the view is gone (this fragment
        // waits on the back stack), nothing is stored and the presenter chooses the screen again on
        // restore.
        val tag = when {
            view?.controlDoorButton?.isSelected == true -> Screens.DOOR_CONTROL
            view?.controlLightButton?.isSelected == true -> Screens.LIGHT_CONTROL
            view?.controlTempButton?.isSelected == true -> Screens.TEMP_CONTROL
            view?.controlPowerButton?.isSelected == true -> Screens.POWER_CONTROL
            view?.controlFanButton?.isSelected == true -> Screens.FAN_CONTROL
            view?.controlChronoButton?.isSelected == true -> Screens.CHRONO_CONTROL
            else -> null
        }
        tag?.let { outState.putString(STATE_CURRENT_CONTROL, it) }
        // Stored every time, unlike the control name.
        outState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, requestingLocationUpdates)
        super.onSaveInstanceState(outState)
    }

    private fun openAssetSettings() {
        // Uses the inner router, so settings open through the control navigator rather than the
        // outer one.
        controlsRouter.navigateTo(Screens.PRESENT_ASSET_SETTINGS, asset)
    }

    /**
     * Selection and menu are updated first, then newRootScreen replaces whatever the inner
     * container held with the chosen control.
     */
    private fun changeControlView(controlName: String) {
        updateButtons(controlName)
        controlsRouter.newRootScreen(controlName, asset)
    }

    /**
     * Each null-safe step skips silently when the toolbar, its menu or the settings item is
     * missing.
     */
    private fun updateMenu() {
        this@ControlsFragment.toolbar?.let {
            it.menu?.let {
                it.findItem(R.id.actionAssetSettings)?.let {
                    // Any upgrade type other than NONE, checked against FirmwareManager's
                    // available version, gets the badged icon.
                    when (asset.needsFirmwareUpgrade(FirmwareManager.INSTANCE.availableVersion)) {
                        Asset.UpgradeType.NONE -> {
                            it.setIcon(R.drawable.toolbar_ic_settings_asset)
                        }
                        else -> {
                            it.setIcon(R.drawable.toolbar_ic_settings_badge_asset)
                        }
                    }
                }
            }
        }
    }

    /**
     * Chrono gets its own menu; every other name, null included, gets the controls menu.
     * updateMenu follows because a freshly inflated menu carries the icon from its layout, not the
     * badge.
     */
    private fun updateButtons(controlName: String?) {
        if (Screens.CHRONO_CONTROL.equals(controlName, ignoreCase = true)) {
            toolbar?.let {
                it.menu?.clear()
                it.inflateMenu(R.menu.menu_chrono)
            }
        } else {
            toolbar?.let {
                it.menu?.clear()
                it.inflateMenu(R.menu.menu_controls)
            }
        }
        updateMenu()
        // Each button is selected only when its screen name matches, ignoring case; a null or
        // unknown name leaves all six unselected.
        view!!.controlDoorButton.isSelected = Screens.DOOR_CONTROL.equals(controlName, ignoreCase = true)
        view!!.controlLightButton.isSelected = Screens.LIGHT_CONTROL.equals(controlName, ignoreCase = true)
        view!!.controlTempButton.isSelected = Screens.TEMP_CONTROL.equals(controlName, ignoreCase = true)
        view!!.controlPowerButton.isSelected = Screens.POWER_CONTROL.equals(controlName, ignoreCase = true)
        view!!.controlFanButton.isSelected = Screens.FAN_CONTROL.equals(controlName, ignoreCase = true)
        view!!.controlChronoButton.isSelected = Screens.CHRONO_CONTROL.equals(controlName, ignoreCase = true)
        // Runs after the flags are set because it reads the chrono button's selection.
        showNameIfPossibile()
    }

    /**
     * The name shows only when topbars are enabled, the chrono control is not selected and no
     * warning is visible; showLinkWarning hides the warning before calling this so the check sees
     * it gone.
     */
    private fun showNameIfPossibile() {
        if (!context!!.resources.getBoolean(R.bool.showControlTopbars)) {
            view!!.assetNameText.gone()
            return
        }
        view!!.assetNameText.visible(view!!.controlChronoButton != null && !view!!.controlChronoButton.isSelected && view!!.assetWarningText.visibility == View.GONE)
    }

    override fun onIOError() {
        // The IO-error code makes any button of this alert leave the screen in
        // onAlertDialogButtonClick.
        showAlertDialog(getString(R.string.dialog_error_title), getString(R.string.error_io), getString(R.string.dialog_ok), requestCode = REQUEST_CODE_IO_ERROR)
    }

    override fun onAlertDialogButtonClick(dialogFragment: AlertDialogFragment, requestCode: Int, button: Long) {
        super.onAlertDialogButtonClick(dialogFragment, requestCode, button)
        // The upgrade screen needs the positive button, while the IO-error alert exits on
        // whichever button is pressed.
        if (requestCode == REQUEST_CODE_UPGRADE && button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON) {
            router.navigateTo(Screens.PRESENT_UPGRADE, asset)
        } else if (requestCode == REQUEST_CODE_IO_ERROR) {
            router.exit()
        }
    }

    override fun onEditDialogButtonClick(dialogFragment: EditDialogFragment, requestCode: Int, button: Long, text: String?) {
        // lat and lng hold whatever an earlier fix stored, or empty strings if none came.
        if (requestCode == REQUEST_CODE_SERIAL && button == EditDialogFragment.DIALOG_POSITIVE_BUTTON) {
            // linkAsset con il seriale inserito manualmente
            linkAsset(text, lat, lng)
        }
    }

    override fun onEditDialogDismissed(dialogFragment: EditDialogFragment, requestCode: Int) {
    }

    private fun startWiFiWizard() {
        router.navigateTo(Screens.PRESENT_WIZARD_WIFI, asset)
    }

    /**
     * Receives the outcome of the presenter's link call started from linkAsset; an error shows its
     * message, success shows the link dialog.
     */
    override fun onLinkCompleted(exception: SmartStovesException?) {
        if (exception != null) {
            // l'errore ritornato da mvpPresenter.linkAsset
            showAlertDialog(getString(R.string.dialog_error_title), exception.message, getString(R.string.dialog_ok))
        } else {
            showAlertDialog(getString(R.string.dialog_link_title), getString(R.string.dialog_link_success), getString(R.string.dialog_ok))
            // adesso l'asset è stato linkato: aggiorno la vista
            mvpPresenter.refreshView()
        }
    }

    // lancia richiesta di linking dell'asset, con l'eventuale seriale alternativo
    private fun linkAsset(sn: String? = null, lat: String = "", lng: String = "") {
        // The serial falls back from the typed text to the asset's serial and then to an empty
        // string; e.g. linkAsset() on an asset with serial "A1" sends "A1" with empty coordinates.
        mvpPresenter.linkAsset(asset, sn ?: asset.serialNumber ?: "", lat, lng)
    }

    /**
     * The positive answer comes back through onEditDialogButtonClick under REQUEST_CODE_SERIAL.
     */
    override fun prompForSerialNumber() {
        // mostro un dialog per l'inserimento del seriale dell'asset
        val builder = EditDialogFragment.Builder()
        builder.setTitle(getString(R.string.dialog_serial_title))
        builder.setMessage(getString(R.string.dialog_serial_message))
        builder.setHint(getString(R.string.dialog_serial_hint))
        builder.setPositive(getString(R.string.dialog_serial_ok))
        builder.setNegative(getString(R.string.dialog_serial_cancel))
        builder.setRequestCode(REQUEST_CODE_SERIAL)
        builder.show(childFragmentManager)
    }

    private val REQUESTING_LOCATION_UPDATES_KEY = "REQUESTING_LOCATION_UPDATES_KEY"
    private val REQUEST_CODE_LOCATION_PERMISSION = 1001
    private val REQUEST_CODE_LOCATION = 1002
    /**
     * Kept as text and empty until the location callback fills them; nothing here clears them, so
     * a later link reuses the last fix.
     */
    private var lat = ""
    private var lng = ""

    private fun requestLocationPermission() {
        // A granted permission goes straight to the settings check; otherwise the answer arrives
        // in onRequestPermissionsResult.
        if (PermissionChecker.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            checkLocationService()
        else
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE_LOCATION_PERMISSION)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result of the location settings dialog: accepted starts updates, anything else links
        // without coordinates.
        if (requestCode == REQUEST_CODE_LOCATION)
            if (resultCode == Activity.RESULT_OK)
                startLocationUpdates()
            else
                linkAsset()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION)
            // Anything but exactly one granted result, such as a denial or an empty array from an
            // interrupted request, links without coordinates.
            if (grantResults.size != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                linkAsset()
            else
                checkLocationService()
    }

    private val locationSettingsClient by lazy { LocationServices.getSettingsClient(context!!) }
    /**
     * Asks for a fix every 5 s, no faster than every 2 s, at balanced power accuracy; the callback
     * stops updates after the first usable result.
     */
    private val locationRequest by lazy { LocationRequest.create().apply { interval = 5000; fastestInterval = 2000; priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY } }
    private val locationSettingsRequestBuilder by lazy { LocationSettingsRequest.Builder().addLocationRequest(locationRequest) }
    /**
     * Lazy, so the settings check runs once per fragment instance; later calls of
     * checkLocationService add listeners to that same task.
     */
    private val taskLocationSettings by lazy { locationSettingsClient.checkLocationSettings(locationSettingsRequestBuilder.build())}
    // se entro 10 secondi non arriva una posizione, linko l'asset senza coordinate
    private val repeat = Repeat.Once(Repeat.Interval.Seconds(10), { stopLocationUpdates(); linkAsset() })
    /**
     * Settings already fit: updates start. A resolvable failure launches the system dialog under
     * REQUEST_CODE_LOCATION. Any other failure links without coordinates.
     */
    private fun checkLocationService() {
        taskLocationSettings.run {
            addOnSuccessListener { startLocationUpdates() }
            addOnFailureListener { exception ->
                if (exception is ResolvableApiException) {
                    requestingLocationUpdates = true
                    try {
                        exception.startResolutionForResult(activity!!, REQUEST_CODE_LOCATION)
                    } catch (e: IntentSender.SendIntentException) { }
                }
                else linkAsset()
            }
        }
    }

    /**
     * Reached only after the permission check succeeded or after the settings dialog answered,
     * hence the suppression.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // The progress dialog stays up until stopLocationUpdates runs, on the first fix, from the
        // timer's action or on pause.
        showLoading(true)
        LocationServices.getFusedLocationProviderClient(context!!).requestLocationUpdates(locationRequest, locationCallback, null)
        repeat.start()
    }

    private fun stopLocationUpdates() {
        // Called from the fix callback, from the timer's own action and from onPause, so it must
        // cope with no request running.
        repeat.pause()
        LocationServices.getFusedLocationProviderClient(context!!).removeLocationUpdates(locationCallback)
        showLoading(false)
    }

    /**
     * Only the first location of a batch is used; a null result or an empty batch is ignored and
     * updates keep running.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            locationResult ?: return

            locationResult.locations.firstOrNull()?.let {
                // Coordinates become strings through toString, e.g. 45.5 and 9.25 give "45.5" and
                // "9.25".
                lat = it.latitude.toString()
                lng = it.longitude.toString()
                // Updates are removed before linking, so one request produces one link call with
                // these coordinates.
                stopLocationUpdates()
                linkAsset(null, lat, lng)
            }
        }
    }
}
