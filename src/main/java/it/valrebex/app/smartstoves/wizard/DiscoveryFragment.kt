/*
 * Runs the Wi‑Fi discovery step of the wizard. When the presenter calls startScan, the fragment
 * checks the location settings, then the fine‑location permission, and only then registers a
 * broadcast receiver, turns Wi‑Fi on and starts a scan. Scan results go to the listener the
 * presenter supplied; network changes are checked against the presenter's expected SSID. If either
 * check is refused, an alert dialog appears, and its button restarts the location check. onPause
 * unregisters the receiver, and the presenter reports the outcome through onScanCompleted, which
 * picks the next screen.
 */
package it.valrebex.app.smartstoves.wizard

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.support.constraint.Group
import android.support.v4.content.PermissionChecker
import android.view.View
import android.widget.TextView

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.belvadex.library.ext.visible

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.AlertDialogFragment
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.wizard.presenter.DiscoveryContract

class DiscoveryFragment :
    BaseWifiFragment<DiscoveryContract.DiscoveryView, DiscoveryContract.DiscoveryPresenter>(),
    DiscoveryContract.DiscoveryView, DiscoveryContract.WifiProvider {

    companion object {
        /**
         * Request code for the location‑settings resolution screen, matched in onActivityResult.
         */
        var REQUEST_CODE_LOCATION = 10001
            private set

        @JvmStatic
        fun newInstance(): DiscoveryFragment {
            return DiscoveryFragment()
        }
    }

    /**
     * Set once a location‑settings resolution has been launched, so that the delayed initial scan
     * in onViewCreated does not also start.
     */
    private var requestPermission: Boolean = false
    /**
     * Supplied by startScan; returning false from it asks for a fresh scan cycle.
     */
    private var scanListener: ((List<ScanResult>) -> Boolean)? = null

    private val REQUEST_CODE_PERMISSION = 1000
    private val REQUEST_CODE_DIALOG = 1001

    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context, intent: Intent) {
            when (intent.action) {
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                    // A null manager yields an empty list, so the listener is still called.
                    val scanResults = wifiManager?.scanResults ?: emptyList()
                    scanListener?.let { scanListener ->
                        if (!scanListener(scanResults)) {
                            // Unregisters first because startWifi() registers the receiver again
                            // by default, which keeps a single registration while a new scan
                            // starts.
                            stopWifi()
                            startWifi()
                        }
                    }
                }
                WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    val networkInfo = intent
                        .getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)

                    // Only Wi‑Fi network events are considered; other network types are ignored.
                    if (networkInfo?.type == ConnectivityManager.TYPE_WIFI) {
                        val connectedWifiInfo = wifiManager?.connectionInfo
                        val ssidConnected =
                            mvpPresenter.connectedToSSID(connectedWifiInfo?.ssid)

                        if (!ssidConnected) {
                            // The receiver is already registered here, so passing false only
                            // triggers a new scan without a second registration.
                            startWifi(false)
                        }
                    }
                }
            }
        }
    }

    /**
     * lazy caches its first result, so if the fragment is detached on first access this stays null
     * for the fragment's lifetime.
     */
    private val wifiManager: WifiManager? by lazy {
        context?.getSystemService(Context.WIFI_SERVICE) as WifiManager?
    }

    private val client: SettingsClient by lazy {
        // Throws if it is first used while the fragment has no context.
        LocationServices.getSettingsClient(context!!)
    }

    private val builder: LocationSettingsRequest.Builder by lazy {
        LocationSettingsRequest.Builder().apply {
            val locationRequest = LocationRequest
                .create()
                .apply {
                    // Intervals are in milliseconds (60000 and 5000); the request only feeds the
                    // settings check and never asks for location updates.
                    interval = 60000
                    fastestInterval = 5000
                    priority = LocationRequest.PRIORITY_LOW_POWER
                }

            addLocationRequest(locationRequest)
        }
    }

    override fun onAlertDialogButtonClick(dialogFragment: AlertDialogFragment, requestCode: Int, button: Long) {
        super.onAlertDialogButtonClick(dialogFragment, requestCode, button)

        // Any button on the permission dialog restarts the whole check, so the dialog keeps
        // returning until the settings and the permission are both satisfied.
        if (requestCode == REQUEST_CODE_DIALOG) {
            checkLocation()
        }
    }

    /**
     * Interface implementation
     */
    override fun startScan(listener: (List<ScanResult>) -> Boolean) {
        // Stored before the checks so it is already in place when the first scan broadcast
        // arrives.
        scanListener = listener

        checkLocation()
    }

    private fun checkLocation() {
        // Chain: settings satisfied leads to the permission check, a resolvable failure opens the
        // system resolution screen (answered in onActivityResult), and any other failure shows the
        // dialog.
        client
            .checkLocationSettings(builder.build())
            .addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
                override fun onSuccess(response: LocationSettingsResponse?) {
                    requestPermission()
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    if (exception is ResolvableApiException) {
                        // Set before the resolution launches so the 500 ms delayed scan in
                        // onViewCreated skips the presenter call.
                        requestPermission = true

                        try {
                            exception.startResolutionForResult(activity!!, REQUEST_CODE_LOCATION)
                        } catch (ex: IntentSender.SendIntentException) {}
                    } else {
                        promptForPermissions()
                    }
                }
            })
    }

    private fun requestPermission() {
        // Does nothing while the fragment has no context.
        context?.let { context ->
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                startWifi()
            } else {
                // Uses the fragment's own requestPermissions so the answer arrives in
                // onRequestPermissionsResult below.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    REQUEST_CODE_PERMISSION
                )
            }
        }
    }

    /**
     * Permission
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_LOCATION) {
            when {
                // RESULT_OK continues to the permission step; a cancelled resolution leads to the
                // dialog.
                resultCode == Activity.RESULT_OK -> {
                    requestPermission()
                }
                else -> {
                    promptForPermissions()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CODE_PERMISSION) {
            // Exactly one granted entry is required; an empty array, as from an interrupted
            // request, counts as a denial.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startWifi()
            } else {
                promptForPermissions()
            }
        }
    }

    private fun promptForPermissions() {
        context?.let {
            showAlertDialog(
                getString(R.string.dialog_permission_title),
                getString(R.string.dialog_persmission_location_for_wifi_message),
                getString(R.string.dialog_permission_ok),
                null,
                REQUEST_CODE_DIALOG
            )
        }
    }

    /**
     * Callers that are already inside the receiver pass false to avoid registering it twice.
     */
    private fun startWifi(registerBroadcastReceiver: Boolean = true) {
        if (registerBroadcastReceiver) {
            context!!.registerReceiver(
                broadCastReceiver, IntentFilter().apply {
                    addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                    addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                })
        }

        wifiManager?.apply {
            // Wi‑Fi is switched on before scanning because the scan needs the radio enabled.
            if (!isWifiEnabled) {
                isWifiEnabled = true
            }

            // Results are not returned here; they arrive through the SCAN_RESULTS_AVAILABLE_ACTION
            // broadcast.
            startScan()
        }
    }

    override fun stopScan() {
        // Only unregisters the receiver; Wi‑Fi is left on.
        stopWifi()
    }

    /**
     * Wifi
     */
    override fun connectToSSID(wifiConfiguration: WifiConfiguration) {
        wifiManager?.apply {
            val networkId = addNetwork(wifiConfiguration)
            // Disconnects, then enables the new network with disableOthers set, then reconnects;
            // the outcome is seen through NETWORK_STATE_CHANGED_ACTION in the receiver.
            disconnect()
            enableNetwork(networkId, true)
            reconnect()
        }
    }

    /**
     * View
     */
    override fun onScanStarted() {
        // Shows the scanning group and hides the not‑found text.
        view!!.findViewById<Group>(R.id.discoveryScanGroup).visible(true)
        view!!.findViewById<TextView>(R.id.discoveryNotFoundText).visible(false)
    }

    override fun onScanCompleted(asset: Asset?) {
        view!!.findViewById<Group>(R.id.discoveryScanGroup).visible(false)
        // A null asset shows the not-found text. An asset that needs an upgrade ends the current chain before
        // opening the upgrade screen.
        view!!.findViewById<TextView>(R.id.discoveryNotFoundText).visible(asset == null)

        asset?.let {
            if (it.isUpgradeRequired()) {
                router.finishChain()
                router.navigateTo(Screens.PRESENT_UPGRADE, it)
            } else {
                router.navigateTo(Screens.WIZARD_SETLABEL, it)
            }
        }
    }

    override fun createPresenter(): DiscoveryContract.DiscoveryPresenter {
        // Hands this fragment to the presenter, which reaches both the view and Wi‑Fi provider
        // roles through it.
        return DiscoveryContract.DiscoveryPresenter(this)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_wizard_discovery
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // After super.onViewCreated, this.view is the same view passed in.
        val messageText = this.view!!.findViewById<TextView>(R.id.discoveryMessageText)
        messageText.text =
            String.format(getString(R.string.wizard_discovery_message_text), "connbox000")

        // Shows the scanning state at once, before any permission or settings check.
        onScanStarted()

        // The presenter scan starts 500 ms later unless a location resolution is already pending.
        view.postDelayed({
            if (!requestPermission) {
                startWifiScan()
            }
        }, 500)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        // Unregisters before super.onPause so that no broadcasts reach the paused fragment; the
        // next startWifi registers again.
        stopWifi()

        super.onPause()
    }

    private fun stopWifi() {
        try {
            // Unregistering a receiver that is not registered throws, which happens when stopWifi
            // runs twice in a row.
            context!!.unregisterReceiver(broadCastReceiver)
        } catch (ex: Exception) {
            // Ignored when the receiver is not registered.
        }
    }

    private fun startWifiScan() {
        // Delegates to the presenter; the fragment's own Wi‑Fi work begins only when the presenter
        // calls startScan.
        mvpPresenter.scanWifiNetworks()
    }
}
