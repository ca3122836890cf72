/*
 * Shows the list of assets found by the presenter's scan, with bookmarked ones first, and turns
 * taps on each row into navigation, link or connect requests. Linking first tries to get a
 * location. The steps are a permission check, then a location-settings check, then one fix from
 * the fused provider, guarded by a timeout. Every path ends in the private linkAsset, which sends
 * the pending asset or serial to the presenter, with or without coordinates. The presenter answers
 * through the view callbacks. The fields asset, serialNumberToAssociate, lat, lng and
 * requestingLocationUpdates carry state between these asynchronous steps.
 */
package it.valrebex.app.smartstoves.controls.assets

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.PermissionChecker
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Button

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.belvadex.library.ext.toastShort
import com.belvadex.library.ext.visible
import com.belvadex.library.utils.Repeat

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.AlertDialogFragment
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.base.EditDialogFragment
import it.valrebex.app.smartstoves.controls.assets.presenter.AssetsContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.UserManager
import it.valrebex.app.smartstoves.utils.Bookmarks
import it.valrebex.app.smartstoves.utils.EmailUtils
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder

import java.util.Locale

class AssetsFragment : BaseFragment<AssetsContract.AssetsView, AssetsContract.AssetsPresenter>(), AssetsContract.AssetsView,
    Toolbar.OnMenuItemClickListener, EditDialogFragment.EditDialogFragmentListener {

    /**
     * Asset waiting for an internet link while the location chain runs; set by linkAsset(asset)
     * and cleared by onLinkCompleted.
     */
    private var asset: Asset? = null
    /**
     * Kept by onAssetRequireUpgrade so the positive button of the REQUEST_CODE dialog can navigate
     * to the upgrade screen with it.
     */
    private var assetToUpgrade: Asset? = null
    /**
     * Set just before the location-settings resolution screen opens; onResume reads it to skip one
     * automatic scan, and it is saved across recreation.
     */
    private var requestingLocationUpdates = false
    /**
     * Serial read from the scan-screen result (listener 800); the private linkAsset sends it to
     * associateWithSerial.
     */
    private var serialNumberToAssociate: String? = null

    /**
     * Request code given to the serial edit dialog and matched in onEditDialogButtonClick.
     */
    private val REQUEST_CODE_SERIAL = 11
    /**
     * Any button on the dialog carrying this code starts a new scan.
     */
    private val REQUEST_CODE_NOT_CONNECTED = 12
    /**
     * Stays true until a completed scan finds a bookmarked asset and is never set back, so
     * auto-connect happens at most once per fragment instance.
     */
    private var startBookmark = true
    /**
     * One-shot timer: scheduleScanIfNeeded resets it after an empty scan, and scanAssets and
     * onPause pause it.
     */
    private val scanTimer = Repeat.Once(Repeat.Interval.Seconds(15), onFired = { scanAssets() }) // 15 seconds
    private val RC_THANKS = 11
    /**
     * Request code of the upgrade-required dialog, checked in onAlertDialogButtonClick.
     */
    private val REQUEST_CODE = 10

    /**
     * Lazy, so the adapter is built on first use in onViewCreated. Each callback looks up the
     * swipe layout again and ignores the tap while a scan shows as refreshing.
     */
    internal val assetsAdapter: AssetsAdapter by lazy {
        AssetsAdapter(object : AssetsAdapter.AssetsAdapterListener {
            override fun onAssetUpgrade(asset: Asset) {
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.assetsSwipeRefreshLayout)
                if (refreshLayout != null && !refreshLayout.isRefreshing) {
                    router.navigateTo(Screens.PRESENT_UPGRADE, asset)
                }
            }

            override fun onBookmarkAssetClick(asset: Asset, checked: Boolean) {
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.assetsSwipeRefreshLayout)
                if (refreshLayout != null && !refreshLayout.isRefreshing) {
                    // notifyDataSetChanged only redraws the rows; bookmarked rows move to the top
                    // only when onAssetsFound sorts the next scan result.
                    Bookmarks.setBookmark(asset, checked)
                    assetsAdapter.notifyDataSetChanged()
                }
            }

            override fun onAssetClick(asset: Asset) {
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.assetsSwipeRefreshLayout)
                if (refreshLayout != null && !refreshLayout.isRefreshing) {
                    mvpPresenter.onSelectAssetItem(asset)
                }
            }

            override fun onAssetOperations(asset: Asset) {
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.assetsSwipeRefreshLayout)
                if (refreshLayout != null && !refreshLayout.isRefreshing) {
                    gotoAssetOperations(asset)
                }
            }

            override fun onAssetAssociateClick(asset: Asset) {
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.assetsSwipeRefreshLayout)
                if (refreshLayout != null && !refreshLayout.isRefreshing) {
                    // The flags are compared with == true, so a null flag counts as false and
                    // leads to the associate screen.
                    if (asset.isRemoteControlCapable == true && asset.pendingAssociation == true) {
                        router.navigateTo(Screens.PRESENT_WIZARD_PRE_SEL, true)
                    } else {
                        gotoAssociateAsset(asset)
                    }
                }
            }

            override fun onBuyOrConfigureCBoxClick(asset: Asset) {
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.assetsSwipeRefreshLayout)
                if (refreshLayout != null && !refreshLayout.isRefreshing) {
                    //regardless of the Asset, the destination is the SAME screen
                    router.navigateTo(Screens.PRESENT_WIZARD_PRE_SEL, false)
                }
            }

            override fun onInternetLinkAssetClick(asset: Asset) {
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.assetsSwipeRefreshLayout)
                if (refreshLayout != null && !refreshLayout.isRefreshing) {
                    linkAsset(asset)
                }
            }

            override fun onWifiLinkAssetClick(asset: Asset) {
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.assetsSwipeRefreshLayout)
                if (refreshLayout != null && !refreshLayout.isRefreshing) {
                    router.navigateTo(Screens.PRESENT_WIZARD_WIFI, asset)
                }
            }

            override fun onAddAssetClick() {
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.assetsSwipeRefreshLayout)
                if (refreshLayout != null && !refreshLayout.isRefreshing) {
                    router.navigateTo(Screens.PRESENT_WIZARD_PRE_SEL, true)
                }
            }
        })
    }

    override fun createPresenter(): AssetsContract.AssetsPresenter {
        return AssetsContract.AssetsPresenter()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_assets
    }

    override fun toolbarBuilder(): ToolbarBuilder {
        return ToolbarBuilder.Builder()
            .withId(R.id.toolbar)
            .withImage(R.drawable.logo_toolbar)
            .withMenu(R.menu.menu_assets, this)
            .build()
    }

    override fun onCBoxNotConnected() {
        showAlertDialog(
            getString(R.string.dialog_error_title),
            getString(R.string.dialog_error_cbox_not_connected),
            getString(R.string.dialog_ok)
        )
    }

    override fun onAssetNotConnected() {
        showAlertDialog(
            getString(R.string.dialog_error_title),
            getString(R.string.dialog_error_asset_not_connected),
            getString(R.string.dialog_ok),
            null,
            REQUEST_CODE_NOT_CONNECTED
        )
    }

    override fun gotoAssociateAsset(asset: Asset) {
        router.navigateTo(Screens.PRESENT_ASSOCIATE_SCAN)
    }

    override fun gotoAssetOperations(asset: Asset) {
        router.navigateTo(Screens.ASSET_OPERATION, asset)
    }

    override fun gotoBuyCBox() {
        router.navigateTo(Screens.OPEN_EXTERNAL_URL, "http://cbox.stoves.example")
    }

    override fun showLogin() {
        router.navigateTo(Screens.PRESENT_SIGN_IN)
    }

    /**
     * Both pending targets are cleared first, so a later linkAsset call finds nothing to send. On
     * success the same dialog is shown and a rescan starts whether or not the link came from a
     * serial.
     */
    override fun onLinkCompleted(exception: SmartStovesException?, fromSerial: Boolean) {
        serialNumberToAssociate = null
        asset = null

        if (exception != null) {
            showAlertDialog(getString(R.string.dialog_error_title), exception.message, getString(R.string.dialog_ok))
        } else if (fromSerial) {
            showAlertDialog(getString(R.string.dialog_link_title), getString(R.string.dialog_link_success), getString(R.string.dialog_ok))
            mvpPresenter.scanAssets()
        } else {
            showAlertDialog(getString(R.string.dialog_link_title), getString(R.string.dialog_link_success), getString(R.string.dialog_ok))
            mvpPresenter.scanAssets()
        }
    }

    /**
     * The entered text comes back through onEditDialogButtonClick with REQUEST_CODE_SERIAL.
     */
    override fun promptForSerialNumber() {
        val builder = EditDialogFragment.Builder()
        builder.setTitle(getString(R.string.dialog_serial_title))
        builder.setMessage(getString(R.string.dialog_serial_message))
        builder.setHint(getString(R.string.dialog_serial_hint))
        builder.setPositive(getString(R.string.dialog_serial_ok))
        builder.setNegative(getString(R.string.dialog_serial_cancel))
        builder.setRequestCode(REQUEST_CODE_SERIAL)
        builder.show(childFragmentManager)
    }

    /**
     * Positive on the upgrade dialog opens the upgrade screen for assetToUpgrade. Any button on
     * the not-connected dialog rescans.
     */
    override fun onAlertDialogButtonClick(dialogFragment: AlertDialogFragment, requestCode: Int, button: Long) {
        super.onAlertDialogButtonClick(dialogFragment, requestCode, button)

        if (requestCode == RC_THANKS && button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON) {

        } else if (requestCode == REQUEST_CODE && button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON) {
            if (assetToUpgrade != null) {
                router.navigateTo(Screens.PRESENT_UPGRADE, assetToUpgrade!!)
            }
        } else if (requestCode == REQUEST_CODE_NOT_CONNECTED) {
            scanAssets()
        }
    }

    override fun onAssetRequireUpgrade(asset: Asset) {
        assetToUpgrade = asset
        showAlertDialog(
            getString(R.string.dialog_upgrade_required_title),
            getString(R.string.dialog_upgrade_required_message),
            getString(R.string.dialog_upgrade_required_ok),
            getString(R.string.dialog_upgrade_required_later),
            REQUEST_CODE
        )
    }

    override fun showLoading(show: Boolean) {
        if (show) {
            progressDialog.show(childFragmentManager)
        } else {
            progressDialog.cancel()
        }
    }

    /**
     * A failed connection reuses the not-connected dialog, and closing that dialog starts a
     * rescan.
     */
    override fun onAssetConnected(asset: Asset, exception: SmartStovesApiException?) {
        if (exception == null) {
            router.navigateTo(Screens.CONTROL_ASSET, asset)
        } else {
            onAssetNotConnected()
        }
    }

    /**
     * The method returns false whichever item was handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionProfile -> openProfile()
            R.id.actionRefresh -> {
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.assetsSwipeRefreshLayout)
                if (refreshLayout != null && !refreshLayout.isRefreshing) {
                    scanAssets()
                }
            }
        }
        return false
    }

    override fun onScanStarted() {
        // The presenter calls this when a scan begins. The resulting refreshing state is what
        // blocks adapter taps and the refresh menu item.
        requireView().findViewById<SwipeRefreshLayout>(R.id.assetsSwipeRefreshLayout).isRefreshing = true
    }

    /**
     * sortedBy on a Boolean puts false before true, so bookmarked assets (key false) come first,
     * and the stable sort keeps the order within each group. For example, [A, B*, C] with B
     * bookmarked becomes [B*, A, C].
     */
    override fun onAssetsFound(assets: List<Asset>) {
        assetsAdapter.items = assets.sortedBy { !Bookmarks.isBookmarked(it) }
    }

    override fun onScanCompleted() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.assetsSwipeRefreshLayout).isRefreshing = false
        // Items are already sorted, so the asset that is auto-connected is the first bookmarked
        // one in the list.
        assetsAdapter.items.forEach { asset ->
            if (Bookmarks.isBookmarked(asset) && startBookmark) {
                startBookmark = false
                connectToAsset(asset)
            }
        }
        // Runs after the refreshing flag is cleared, so a timer-driven rescan starts from an idle
        // list.
        scheduleScanIfNeeded()
    }

    override fun onEditDialogDismissed(dialogFragment: EditDialogFragment, requestCode: Int) {

    }

    override fun onEditDialogButtonClick(dialogFragment: EditDialogFragment, requestCode: Int, button: Long, text: String?) {
        if (requestCode == REQUEST_CODE_SERIAL && button == EditDialogFragment.DIALOG_POSITIVE_BUTTON) {
            // The entered text overrides the pending asset's own serial. lat and lng are whatever
            // the last location fix stored in the fields.
            linkAsset(text, lat, lng)
        }
    }

    /**
     * A scan that found assets leaves the timer idle, so rescans repeat only while the list stays
     * empty.
     */
    private fun scheduleScanIfNeeded() {
        if (assetsAdapter.isEmpty()) {
            scanTimer.reset()
        }
    }

    private fun scanAssets() {
        // Pausing first stops a pending timer tick from starting a second scan on top of this one.
        scanTimer.pause()
        mvpPresenter.scanAssets()
    }

    private fun openAppSettings() {
        context?.toastShort("TODO: app settings")
    }

    private fun openProfile() {
        if (UserManager.getInstance().currentUser != null) {
            router.navigateTo(Screens.USER_SETTINGS)
        } else {
            router.navigateTo(Screens.PRESENT_SIGN_IN)
        }
    }

    private fun connectToAsset(asset: Asset) {
        mvpPresenter.connectToAsset(asset)
    }

    /**
     * Starts the location chain; the asset waits in the field until the private linkAsset sends
     * it.
     */
    internal fun linkAsset(asset: Asset) {
        this.asset = asset
        requestLocationPermission()
    }

    private fun associateWithSerial(serialNumber: String) {
        // The serial waits in the field until the location chain ends in the private linkAsset.
        this.serialNumberToAssociate = serialNumber
        requestLocationPermission()
    }

    private fun sendEmail() {
        // Sends the info of all listed assets to the incident screen.
        router.navigateTo(Screens.SELECT_INCIDENT, EmailUtils.infos(assetsAdapter.items))
    }

    private val REQUEST_CODE_LOCATION_PERMISSION = 1000
    private val REQUEST_CODE_LOCATION = 1001

    private var lat: String = ""
    private var lng: String = ""

    /**
     * Sends each target that is pending, so both are sent if both are set. The asset's serial is
     * the argument, else the asset's own serial, else empty. For example, the timeout calls
     * linkAsset() with an asset pending, which sends presenter.linkAsset(asset,
     * asset.serialNumber, "", ""). The fields are not cleared here.
     */
    private fun linkAsset(serialNumber: String? = null, lat: String = "", lng: String = "") {
        asset?.let { mvpPresenter.linkAsset(it, serialNumber ?: it.serialNumber ?: "", lat, lng) }
        serialNumberToAssociate?.let { mvpPresenter.associateWithSerial(it, lat, lng) }
    }

    /**
     * Result of the location-settings resolution screen. If the user declines, the link goes ahead
     * without coordinates. If the user accepts, location updates start.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_LOCATION) {
            if (resultCode != Activity.RESULT_OK) {
                linkAsset()
            } else {
                startLocationUpdates()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so that a recreated fragment still skips the scan on return from the resolution
        // screen.
        outState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, requestingLocationUpdates)

        super.onSaveInstanceState(outState)
    }

    /**
     * First step of the chain. With the permission already granted it goes on to the settings
     * check. Otherwise the request is answered in onRequestPermissionsResult.
     */
    private fun requestLocationPermission() {
        if (PermissionChecker.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
            checkLocationService()
        } else {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE_LOCATION_PERMISSION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
            // Only a single granted result continues the chain. A denial, or an empty array from a
            // cancelled request, links without a location.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationService()
            } else {
                linkAsset()
            }
        }
    }

    private val REQUESTING_LOCATION_UPDATES_KEY = "REQUESTING_LOCATION_UPDATES_KEY"

    /**
     * The lazy fields below hold on to the context and activity of their first use.
     */
    private val locationSettingsClient: SettingsClient by lazy { LocationServices.getSettingsClient(context!!) }

    /**
     * One request object serves both the settings check and the fused updates: 5 s interval, 2 s
     * fastest, balanced power accuracy.
     */
    private val locationRequest: LocationRequest by lazy {
        val locationRequest = LocationRequest.create()
        locationRequest.interval = 5000
        locationRequest.fastestInterval = 2000
        locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        locationRequest
    }

    private val locationSettingsRequestBuilder: LocationSettingsRequest.Builder by lazy {
        val locationSettingsRequestBuilder = LocationSettingsRequest.Builder()
        locationSettingsRequestBuilder.addLocationRequest(locationRequest)
        locationSettingsRequestBuilder
    }

    /**
     * Lazy, so the settings check runs once on first access. Later calls to checkLocationService
     * add listeners to that same task, and those listeners receive its first outcome.
     */
    private val taskLocationSettings: Task<LocationSettingsResponse> by lazy {
        locationSettingsClient.checkLocationSettings(locationSettingsRequestBuilder.build())
    }

    /**
     * Second step. Suitable settings start location updates. A resolvable failure opens the system
     * resolution screen. Any other failure links without coordinates.
     */
    private fun checkLocationService() {
        taskLocationSettings.addOnSuccessListener {
            startLocationUpdates()
        }

        taskLocationSettings.addOnFailureListener { exception ->
            if (exception is ResolvableApiException) {
                // Set before leaving for the resolution screen so that onResume skips the
                // automatic scan on return.
                requestingLocationUpdates = true
                try {
                    exception.startResolutionForResult(activity!!, REQUEST_CODE_LOCATION)
                } catch (e: IntentSender.SendIntentException) {
                    // ignore this error
                }

            } else {
                linkAsset()
            }
        }
    }

    /**
     * Uses the first location of a batch, stores it as strings, and stops updates and the timeout
     * before linking, so only one fix is used. An empty or null batch is ignored, and waiting goes
     * on until the timeout.
     */
    private val locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            locationResult?.let {
                val location = it.locations.firstOrNull() ?: return@let

                lat = location.latitude.toString()
                lng = location.longitude.toString()

                stopLocationUpdates()
                linkAsset(lat = lat, lng = lng)
            }
        }
    }

    /**
     * Reached only from the settings check or its resolution result, and both follow a granted
     * location permission.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        showLoading(true)
        LocationServices.getFusedLocationProviderClient(context!!).requestLocationUpdates(locationRequest, locationCallback, null)
        // Starts the timeout that links without coordinates if no fix arrives.
        repeat.start()
    }

    /**
     * Also pauses the timeout and hides the loading dialog. onPause calls it even when no updates
     * are running.
     */
    private fun stopLocationUpdates() {
        LocationServices.getFusedLocationProviderClient(context!!).removeLocationUpdates(locationCallback)
        showLoading(false)
        repeat.pause()
    }

    // gives up waiting for a location after 10 seconds and links without coordinates
    private val repeat = Repeat.Once(Repeat.Interval.Seconds(10), onFired = {
        stopLocationUpdates()
        linkAsset()
    })

    /**
     * Wires pull-to-refresh, the guide and support links, the adapter and the username label to
     * the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SwipeRefreshLayout>(R.id.assetsSwipeRefreshLayout).setOnRefreshListener { scanAssets() }
        requireView().findViewById<Button>(R.id.assetsGuideLinkText).setOnClickListener {
            context?.let {
                // The device language, upper-cased, is looked up in language_code, and the same
                // index picks the entry in guide_link. No match (-1) falls back to index 0. For
                // example, "it" becomes "IT"; if that sits at index 2, guide_link[2] opens.
                val languageIndex = it.resources.getStringArray(R.array.language_code).asList()
                    .indexOf(Locale.getDefault().language.toUpperCase())
                val guideLink = it.resources.getStringArray(R.array.guide_link)[if (languageIndex < 0) 0 else languageIndex]

                router.navigateTo(Screens.OPEN_EXTERNAL_URL, guideLink)
            }
        }
        requireView().findViewById<Button>(R.id.assetsSupportLinkText).visible("support@stoves.example".isNotBlank())
        requireView().findViewById<Button>(R.id.assetsSupportLinkText).setOnClickListener { sendEmail() }

        requireView().findViewById<RecyclerView>(R.id.assetsRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = assetsAdapter
        }
        // The username label is shown only when a user is signed in, and then holds that user's
        // name.
        requireView().findViewById<AppCompatTextView>(R.id.assetsUsernameText).visible(UserManager.getInstance().currentUser != null)
        UserManager.getInstance().currentUser?.let { requireView().findViewById<AppCompatTextView>(R.id.assetsUsernameText).text = it.username }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Result 800 carries an Intent from the scan screen. A non-blank serial starts the
        // association through the location chain.
        router.setResultListener(800) {
            if (it is Intent) {
                val result = it.getStringExtra("ASSOCIATE_SCAN_RESULT_KEY").orEmpty()
                if (result.isNotBlank()) {
                    associateWithSerial(result)
                }
            }
        }

        // Result 1000 opens the wizard, whatever its payload.
        router.setResultListener(1000) {
            router.navigateTo(Screens.PRESENT_WIZARD)
        }

        // Restores the skip flag so the return from the resolution screen does not trigger a scan
        // after recreation.
        savedInstanceState?.run {
            requestingLocationUpdates = savedInstanceState.getBoolean(REQUESTING_LOCATION_UPDATES_KEY, false)
        }
    }

    override fun onResume() {
        super.onResume()

        // The automatic scan is skipped once, on the return from the location-settings resolution
        // screen. The scan is posted 150 ms after resume.
        if (!requestingLocationUpdates) {
            // Posted on the view, so the scan runs on the main thread after the delay.
            requireView().postDelayed({
                scanAssets()
            }, 150)
        }
        requestingLocationUpdates = false
    }

    override fun onPause() {
        // Pausing stops both the location request and its timeout, and hides the loading dialog,
        // and the timed rescan, which would cut short another screen's scan; resuming scans again.
        stopLocationUpdates()
        // Pausing the rescan timer means no timer-driven scan fires while the fragment is not
        // resumed.
        scanTimer.pause()

        super.onPause()
    }
}
