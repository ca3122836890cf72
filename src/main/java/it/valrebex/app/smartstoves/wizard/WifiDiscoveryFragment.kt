/*
 * Runs the wizard step that scans for Wi-Fi networks, lists them and passes the chosen one on to
 * the configuration screen. Scans start on pull-to-refresh, on resume when the list is empty, and
 * on the "retry" button of the low-signal dialog. Results come back through onScanCompleted. A tap
 * only goes to the presenter; navigation starts from onWifiSelected, or from onWifiWarning
 * followed by the dialog's "go on" button. wifiSSID is the state these paths share, and
 * connectToWifiSSID reads it.
 */
package it.valrebex.app.smartstoves.wizard

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.belvadex.library.widget.GridDividerItemDecoration

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.AlertDialogFragment
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.sdk.WifiSSID
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.wizard.presenter.WifiDiscoveryContract

/**
 * Controller of [R.layout.fragment_wizard_wifi_discovery]
 */
class WifiDiscoveryFragment : BaseWifiFragment<WifiDiscoveryContract.WifiDiscoveryView, WifiDiscoveryContract.WifiDiscoveryPresenter>(), WifiDiscoveryContract.WifiDiscoveryView, WifiAdapter.WifiAdapterListener {

    /**
     * Tags the low-signal dialog, so onAlertDialogButtonClick reacts only to that dialog's
     * buttons.
     */
    private val REQUEST_CODE_WIFI = 10

    /**
     * Network last passed to onWifiSelected or onWifiWarning; it stays set while the warning
     * dialog is open, and while it is null connectToWifiSSID does nothing.
     */
    private var wifiSSID: WifiSSID? = null

    /**
     * The fragment passes itself as the listener, so adapter taps arrive in onWifiClick.
     */
    private val wifiAdapter by lazy { WifiAdapter(this) }

    /**
     * Comes from the arguments set by newInstance; if the argument is missing, the non-null cast
     * throws on first access.
     */
    private val asset: Asset by lazy { arguments?.getSerializable(ARG_ASSET) as Asset }

    override fun onAlertDialogButtonClick(dialogFragment: AlertDialogFragment,
                                          requestCode: Int,
                                          button: Long) {
        super.onAlertDialogButtonClick(dialogFragment, requestCode, button)

        if (requestCode == REQUEST_CODE_WIFI) {
            // Retry only rescans and leaves wifiSSID set; "go on" proceeds with the weak network
            // stored by onWifiWarning; other buttons do nothing.
            if (button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON) { // OK
                scanWifi()
            } else if (button == AlertDialogFragment.DIALOG_NEGATIVE_BUTTON) { // No
                connectToWifiSSID()
            }
        }
    }

    override fun onWifiSelected(wifiSSID: WifiSSID) {
        this.wifiSSID = wifiSSID
        connectToWifiSSID()
    }

    /**
     * The network is stored before the dialog opens, so the "go on" answer can still connect to
     * it.
     */
    override fun onWifiWarning(wifiSSID: WifiSSID) {
        this.wifiSSID = wifiSSID

        showAlertDialog(
                null,
                getString(R.string.dialog_wizard_wifi_low_signal),
                getString(R.string.dialog_wizard_retry_scan),
                getString(R.string.dialog_wizard_no_retry_scan_goon),
                REQUEST_CODE_WIFI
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
     * Stops the refresh spinner and replaces the list even when the scan failed; a null list
     * counts as empty in onResume, so the next resume scans again.
     */
    override fun onScanCompleted(list: List<WifiSSID>?, exception: SmartStovesApiException?) {
        val wifiRefreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.wifiDiscoverySwipeRefreshLayout)
        wifiRefreshLayout.isRefreshing = false
        wifiAdapter.items = list

        if (exception != null) {
            showAlertDialog(
                    getString(R.string.dialog_error_title),
                    exception.message,
                    getString(R.string.dialog_ok)
            )
        }
    }

    /**
     * Forwards the tap only; storing the network and navigating happen in onWifiSelected and
     * onWifiWarning.
     */
    override fun onWifiClick(wifiSSID: WifiSSID) {
        mvpPresenter.selectWifi(wifiSSID)
    }

    /**
     * The presenter gets the asset from the arguments, so those must be set before the presenter
     * is created.
     */
    override fun createPresenter(): WifiDiscoveryContract.WifiDiscoveryPresenter {
        return WifiDiscoveryContract.WifiDiscoveryPresenter(asset)
    }

    override fun getLayoutResId(): Int = R.layout.fragment_wizard_wifi_discovery

    override fun canGoBack(): Boolean {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup SwipeRefreshLayout
        val wifiRefreshLayout = this.view!!.findViewById<SwipeRefreshLayout>(R.id.wifiDiscoverySwipeRefreshLayout)
        // Pull-to-refresh starts a new scan; onScanCompleted clears the spinner.
        wifiRefreshLayout.setOnRefreshListener { scanWifi() }

        // FAQ 'link'
        val wifiFaqTextView = this.view!!.findViewById<TextView>(R.id.wifiDiscoveryFaqText)
        // The FAQ text works as a link to the FAQ screen.
        wifiFaqTextView.setOnClickListener { router.navigateTo(Screens.WIZARD_WIFI_FAQ) }

        // RecyclerView
        val recyclerView = this.view!!.findViewById<RecyclerView>(R.id.wifiDiscoveryWifiRecyclerView)
        val decoration = GridDividerItemDecoration(context!!)
        decoration.setDrawable(ContextCompat.getDrawable(context!!, R.drawable.divider_wifi)!!)
        recyclerView.addItemDecoration(decoration)
        recyclerView.layoutManager = LinearLayoutManager(context!!)
        recyclerView.adapter = wifiAdapter
    }

    override fun onResume() {
        super.onResume()

        // Scans only when items is null or empty, so earlier results remain when the user returns,
        // e.g. from the FAQ. Example: items null gives size null, which becomes 0, so a scan
        // starts.
        if ((wifiAdapter.items?.size ?: 0) == 0) {
            scanWifi()
        }
    }

    //region Local methods

    private fun scanWifi() {
        mvpPresenter.scanWifi()
    }

    private fun connectToWifiSSID() {
        if (wifiSSID == null) {
            return
        }

        // Navigation runs 250 ms later. The runnable reads wifiSSID when it runs, not when it is
        // posted, and sends the asset and the network to the configuration screen.
        view!!.postDelayed({
            val data = Bundle()
            data.putSerializable(Screens.DATA_ASSET, asset)
            data.putSerializable(Screens.DATA_WIFISSID, wifiSSID)

            router.navigateTo(Screens.WIZARD_WIFI_CONF, data)
        }, 250)
    }

    //endregion

    companion object {

        private var ARG_ASSET = "ARG_ASSET"

        /**
         * The only shown way to supply the asset that this fragment and its presenter need.
         */
        @JvmStatic
        fun newInstance(asset: Asset): WifiDiscoveryFragment {
            val fragment = WifiDiscoveryFragment()

            val args = Bundle()
            args.putSerializable(ARG_ASSET, asset)
            fragment.arguments = args

            return fragment
        }
    }
}
