/*
 * Shows the settings screen for one asset, sends the user's actions to the presenter, and updates
 * its views when the presenter calls back through the SettingsView methods. Turning the link
 * switch on starts a chain of steps: a location permission check, then a location settings check,
 * then location updates, until either the first fix arrives or the timer runs out. Each path ends
 * in linkAsset, which reads the switch state and calls linkToInternet; the answer comes back in
 * onLinkCompleted. Turning the switch off links at once, with no coordinates. The two edit dialogs
 * report back through onEditDialogButtonClick, told apart by their request codes.
 */
package it.valrebex.app.smartstoves.controls.settings

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.PermissionChecker
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.TextView

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.belvadex.library.ext.gone
import com.belvadex.library.ext.visible
import com.belvadex.library.utils.Repeat

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.base.EditDialogFragment
import it.valrebex.app.smartstoves.controls.settings.presenter.SettingsContract.SettingsPresenter
import it.valrebex.app.smartstoves.controls.settings.presenter.SettingsContract.SettingsView
import it.valrebex.app.smartstoves.incident.CreateIncidentFragment
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.UserManager
import it.valrebex.app.smartstoves.upgrade.FirmwareManager
import it.valrebex.app.smartstoves.utils.EmailUtils
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder

import java.io.InputStreamReader

/**
 * The presenter gets to the view only through SettingsView calls, and those calls reach for
 * view!!, so they must arrive while the view exists.
 */
class SettingsFragment :  BaseFragment<SettingsView, SettingsPresenter>(),
    SettingsView, EditDialogFragment.EditDialogFragmentListener {

    companion object {
        private val ARG_ASSET = "ARG_ASSET"

        /**
         * The only way shown to create the fragment, since the asset is read back from these
         * arguments.
         */
        @JvmStatic
        fun newInstance(asset: Asset) =
            SettingsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_ASSET, asset)
                }
            }
    }

    /**
     * Request codes that tell the label dialog and the serial-number dialog apart when their
     * buttons are clicked.
     */
    private val REQUEST_CODE_LABEL = 10
    private val REQUEST_CODE_SERIAL = 11

    /**
     * The cast to a non-null Asset throws on first access if the arguments are missing, so the
     * fragment must be built through newInstance.
     */
    private val asset: Asset by lazy { arguments?.getSerializable(ARG_ASSET) as Asset }

    private val REQUESTING_LOCATION_UPDATES_KEY = "REQUESTING_LOCATION_UPDATES_KEY"
    private val REQUEST_CODE_LOCATION_PERMISSION = 1000
    private val REQUEST_CODE_LOCATION = 1001
    /**
     * These stay empty strings until a location fix arrives, and they are reused later when a
     * serial number is typed in.
     */
    private var lat = ""
    private var lng = ""

    private val locationSettingsClient: SettingsClient  by lazy { LocationServices.getSettingsClient(context!!) }
    private val locationRequest: LocationRequest by lazy {
        LocationRequest.create().apply {
            // Updates are asked for every 5000 ms, but may come as often as every 2000 ms.
            interval = 5000L
            fastestInterval = 2000L
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }
    }
    private val locationSettingsRequestBuilder: LocationSettingsRequest.Builder by lazy {
        LocationSettingsRequest.Builder().apply { addLocationRequest(locationRequest) }
    }
    /**
     * Because this is lazy, the settings check runs once, on first access, and each later
     * checkLocationService call adds listeners to that same task.
     */
    private val taskLocationSettings: Task<LocationSettingsResponse> by lazy {
        locationSettingsClient.checkLocationSettings(locationSettingsRequestBuilder.build())
    }
    private var requestingLocationUpdates = false

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            // Only the first location in the batch is used. Updates and the timer are stopped
            // before linking, so a later batch or the timeout does not link a second time.
            locationResult?.let { result ->
                result.locations.firstOrNull()?.let { location ->
                    lat = location.latitude.toString()
                    lng = location.longitude.toString()
                    stopLocationUpdates()
                    linkAsset(lat = lat, lng = lng)
                }
            }
        }
    }

    // Gives up waiting for a location fix after 10 seconds and links without coordinates
    private val repeat: Repeat = Repeat.Once(Repeat.Interval.Seconds(10), { stopLocationUpdates(); linkAsset() })

    override fun getLayoutResId(): Int = R.layout.fragment_asset_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the flag that onSaveInstanceState wrote, and defaults to false on a fresh
        // start.
        savedInstanceState?.run{requestingLocationUpdates = getBoolean(REQUESTING_LOCATION_UPDATES_KEY, false)}
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.assetSettingsNameLabel).setOnClickListener { prompForName() }
        view.findViewById<TextView>(R.id.assetSettingsNameText).setOnClickListener { prompForName() }
        // Checking isPressed skips the changes that code makes to the switch, so only a tap by the
        // user starts linking or unlinking. On goes through the location steps, off links straight
        // away.
        view.findViewById<SwitchCompat>(R.id.assetSettingsLinkSwitch).setOnCheckedChangeListener { button, isChecked ->  if (button.isPressed) if (isChecked) requestLocationPermission() else linkAsset() }
        // The false flag leads onRefreshCompleted to open the asset info screen, while true, on
        // the support text, leads it to the support email.
        view.findViewById<TextView>(R.id.assetSettingsInfoLabel).setOnClickListener { mvpPresenter.refreshData(false) }
        view.findViewById<TextView>(R.id.assetSettingSupportText).visible("support@stoves.example".isNotBlank())
        view.findViewById<TextView>(R.id.assetSettingSupportText).setOnClickListener { mvpPresenter.refreshData(true) }
        view.findViewById<TextView>(R.id.assetSettingProdInfoText).setOnClickListener { router.navigateTo(Screens.ASSET_OPERATION, asset) }
        view.findViewById<TextView>(R.id.assetSettingsUpgradeLabel).setOnClickListener { router.replaceScreen(Screens.PRESENT_UPGRADE, asset) }
        // The upgrade entry is shown for any upgrade type other than NONE.
        when (asset.needsFirmwareUpgrade(FirmwareManager.INSTANCE.availableVersion)) { Asset.UpgradeType.NONE -> view.findViewById<TextView>(R.id.assetSettingsUpgradeLabel).gone() else -> view.findViewById<TextView>(R.id.assetSettingsUpgradeLabel).visible() }
    }

    override fun onEditDialogButtonClick(dialogFragment: EditDialogFragment, requestCode: Int, button: Long, text: String?) {
        // The label is only saved on the positive button. A null text is saved as an empty string.
        if (requestCode == REQUEST_CODE_LABEL && button == EditDialogFragment.DIALOG_POSITIVE_BUTTON) { mvpPresenter.setAssetLabel(text ?: "")
        } else if (requestCode == REQUEST_CODE_SERIAL) {
            if (button == EditDialogFragment.DIALOG_POSITIVE_BUTTON) {
                // The typed serial is sent with whatever coordinates were collected before, or
                // with empty strings if none were.
                linkAsset(text, lat, lng)
            } else if (button == EditDialogFragment.DIALOG_NEGATIVE_BUTTON) {
                // A negative answer flips the switch back, so it no longer shows the state the
                // user just asked for.
                view!!.findViewById<SwitchCompat>(R.id.assetSettingsLinkSwitch).isChecked = (!view!!.findViewById<SwitchCompat>(R.id.assetSettingsLinkSwitch).isChecked)
            }
        }
    }

    override fun onEditDialogDismissed(dialogFragment: EditDialogFragment, requestCode: Int) { }

    /**
     * Checked from top to bottom, so an error shows a dialog and stops both the email and the
     * navigation.
     */
    override fun onRefreshCompleted(support: Boolean, exception: SmartStovesApiException?) {
        when {
            exception != null -> showAlertDialog(getString(R.string.dialog_error_title), exception.message, getString(R.string.dialog_ok))
            support -> sendEmail()
            !support -> router.navigateTo(Screens.ASSET_INFOS, asset)
        }
    }

    /**
     * Unchecks the switch first, so it shows the asset as not linked while the sign-in screen is
     * open.
     */
    override fun showLogin() { view!!.findViewById<SwitchCompat>(R.id.assetSettingsLinkSwitch).isChecked = false
        router.navigateTo(Screens.PRESENT_SIGN_IN) }

    override fun prompForSerialNumber() {
        EditDialogFragment
            .Builder()
            .apply {
                setTitle(getString(R.string.dialog_serial_title))
                setMessage(getString(R.string.dialog_serial_message))
                setHint(getString(R.string.dialog_serial_hint))
                setPositive(getString(R.string.dialog_serial_ok))
                setNegative(getString(R.string.dialog_serial_cancel))
                setRequestCode(REQUEST_CODE_SERIAL)
            }
            .show(childFragmentManager)
    }

    /**
     * On error, the switch is set to the opposite of linked. Otherwise it is set to linked, and
     * the matching link or unlink success message is shown.
     */
    override fun onLinkCompleted(linked: Boolean, exception: SmartStovesException?) {
        when {
            exception != null -> { showAlertDialog(getString(R.string.dialog_error_title), exception.message, getString(R.string.dialog_ok))
                view!!.findViewById<SwitchCompat>(R.id.assetSettingsLinkSwitch).isChecked = (!linked) }
            else -> {
                if (linked) showAlertDialog(getString(R.string.dialog_link_title), getString(R.string.dialog_link_success), getString(R.string.dialog_ok)) else showAlertDialog(getString(R.string.dialog_link_title), getString(R.string.dialog_unlink_success), getString(R.string.dialog_ok))
                view!!.findViewById<SwitchCompat>(R.id.assetSettingsLinkSwitch).isChecked = linked
            }
        }
    }

    /**
     * The separator, the label and the switch are shown or hidden together. The checked state is
     * set in code, so the switch listener ignores it.
     */
    override fun showLinkSwitch(show: Boolean, value: Boolean) {
        view!!.findViewById<View>(R.id.assetSettingsSeparator3).visible(show)
        view!!.findViewById<TextView>(R.id.assetSettingsLinkLabel).visible(show)
        view!!.findViewById<SwitchCompat>(R.id.assetSettingsLinkSwitch).visible(show)
        view!!.findViewById<SwitchCompat>(R.id.assetSettingsLinkSwitch).isChecked = value
    }

    override fun showProdInfo(show: Boolean) {
        view!!.findViewById<TextView>(R.id.assetSettingProdInfoText).visible(show)
        view!!.findViewById<View>(R.id.assetSettingsSeparator5).visible(show)
    }

    /**
     * Both starting and stopping location updates call this, so the progress dialog covers the
     * whole time spent waiting for a fix.
     */
    override fun showLoading(show: Boolean) { if (show){ progressDialog.show(childFragmentManager) } else { progressDialog.cancel() }  }

    override fun onSetLabelCompleted(exception: SmartStovesApiException?) { if (exception != null) showAlertDialog(getString(R.string.dialog_error_title), exception.message, getString(R.string.dialog_ok)) }

    override fun setName(name: String) { view!!.findViewById<TextView>(R.id.assetSettingsNameText).text = name }

    /**
     * The serial label and text are hidden when the value is null or blank. For example, "  "
     * hides both.
     */
    override fun setSerialNumber(serialNumber: String?) {
        view!!.findViewById<TextView>(R.id.assetSettingsSerialLabel).visible(!serialNumber.isNullOrBlank())
        view!!.findViewById<AppCompatTextView>(R.id.assetSettingsSerialText).visible(!serialNumber.isNullOrBlank())
        view!!.findViewById<AppCompatTextView>(R.id.assetSettingsSerialText).text = serialNumber
    }

    override fun createPresenter(): SettingsPresenter = SettingsPresenter(asset)

    override fun toolbarBuilder() = ToolbarBuilder.Builder().withId(R.id.toolbar).withImage(R.drawable.logo_toolbar)
        .withNavigationIcon(R.drawable.toolbar_ic_arrow_back) { router.exit() }.build()

    private fun prompForName() {
        EditDialogFragment
            .Builder()
            .apply {
                setTitle(getString(R.string.dialog_label_title))
                setMessage(getString(R.string.dialog_label_message))
                setHint(getString(R.string.dialog_label_hint))
                // The current label is put in the field ahead of time, or an empty field is shown
                // when the asset has no cbox or label.
                setText(asset.cbox?.label ?: "")
                setPositive(getString(R.string.dialog_label_ok))
                setNegative(getString(R.string.dialog_label_cancel))
                setRequestCode(REQUEST_CODE_LABEL)
            }
            .show(childFragmentManager)
    }

    /**
     * The serial comes from the argument, then asset.serialNumber, then "". The link state comes
     * from the switch. For example, with the switch on and no serial known, linkToInternet gets
     * "", true, "", "".
     */
    private fun linkAsset(serialNumber: String? = null, lat: String = "", lng: String = "") {
        mvpPresenter.linkToInternet(serialNumber ?: asset.serialNumber ?:  "", view!!.findViewById<SwitchCompat>(R.id.assetSettingsLinkSwitch).isChecked, lat, lng)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only answers to the location-settings dialog are handled here. If the user declines,
        // linking goes ahead without coordinates; if they accept, updates start.
        if (requestCode == REQUEST_CODE_LOCATION) { if (resultCode != Activity.RESULT_OK) linkAsset() else startLocationUpdates() }
    }

    override fun onDestroyView() {
        // Leaving the screen drops a pending position request and its timer, whose link would
        // reach for this view once it is gone.
        stopLocationUpdates()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the flag so that onCreate can read it back when the fragment is re-created.
        outState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, requestingLocationUpdates)
        super.onSaveInstanceState(outState)
    }

    private fun requestLocationPermission() {
        // If the permission is already granted, the settings check runs at once. If not, the
        // answer arrives in onRequestPermissionsResult.
        if (PermissionChecker.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) checkLocationService()
        else requestPermissions( arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE_LOCATION_PERMISSION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as when the request is cancelled, or a denial both lead to linking
        // without coordinates.
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) { if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) checkLocationService() else linkAsset() }
    }

    private fun checkLocationService() {
        // If the settings are fine, updates start. If they can be fixed, the system dialog opens.
        // Any other failure links without coordinates.
        taskLocationSettings.addOnSuccessListener { startLocationUpdates() }
        taskLocationSettings.addOnFailureListener { exception ->
            when (exception) {
                is ResolvableApiException -> {
                    requestingLocationUpdates = true
                    // Started from this fragment, so the answer comes back to its onActivityResult.
                    try { startIntentSenderForResult(exception.resolution.intentSender, REQUEST_CODE_LOCATION, null, 0, 0, 0, null) } catch (sendEx: IntentSender.SendIntentException) { }
                }
                else -> linkAsset()
            }
        }
    }

    /**
     * Every path that reaches this method passes through the ACCESS_FINE_LOCATION check in
     * requestLocationPermission or onRequestPermissionsResult first.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        showLoading(true)
        LocationServices.getFusedLocationProviderClient(context!!).requestLocationUpdates(locationRequest, locationCallback, null)
        // Starts the 10-second timeout, which links without coordinates if no fix arrives in time.
        repeat.start()
    }

    /**
     * This runs after a fix, on timeout and in onDestroyView. It removes the callback, hides the
     * progress dialog and pauses the timer, so nothing from the old request fires again.
     */
    private fun stopLocationUpdates() {
        LocationServices.getFusedLocationProviderClient(context!!).removeLocationUpdates(locationCallback)
        showLoading(false)
        repeat.pause()
    }

    /**
     * Reads the raw info resource as JSON, and both the stream and the reader are closed by use.
     * The result is passed to EmailUtils.fullInfos with the asset, and the app then moves to the
     * incident screen with the after-sales and product-support types.
     */
    private fun sendEmail() {
        // The raw resource maps each section to its list of raw keys. LinkedHashMap keeps the
        // file's key order when passed to fullInfos.
        resources.openRawResource(R.raw.infos).use { stream ->  InputStreamReader(stream).use { reader -> Gson().fromJson<LinkedHashMap<String, List<String>>>(reader, LinkedHashMap<String, List<String>>().javaClass).let {  router.navigateTo(Screens.CREATE_INCIDENT, CreateIncidentFragment.createBundle(EmailUtils.fullInfos(asset, it), UserManager.TECH_INFO_TYPE_AFTER_SALES, UserManager.TECH_INFO_REQ_TYPE_PRODUCT_SUPPORT) ) } } }
    }
}
