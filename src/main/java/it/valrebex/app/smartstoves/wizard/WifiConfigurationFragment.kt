/*
 * Collects the password and optional static IP settings for one chosen Wi-Fi network and hands
 * them to a WifiConfigurationPresenter built from the asset and network in the fragment arguments.
 * Input is read from the views only when the Go On button is pressed. The presenter answers
 * through the view callbacks, which mark one field with an error, toggle the progress dialog, or
 * move to the completion screen with the outcome. Instances must come from newInstance so that
 * both arguments are present.
 */
package it.valrebex.app.smartstoves.wizard

import android.os.Bundle
import android.support.constraint.Group
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.CardView
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.github.florent37.expansionpanel.ExpansionLayout
import com.belvadex.library.ext.visible
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.WifiSSID
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.wizard.presenter.WifiConfigurationContract

class WifiConfigurationFragment : BaseWifiFragment<WifiConfigurationContract.WifiConfigurationView, WifiConfigurationContract.WifiConfigurationPresenter>(), WifiConfigurationContract.WifiConfigurationView {

    /**
     * Read lazily from the arguments set by newInstance. If an argument is absent, the cast of
     * null throws on first access, which createPresenter triggers.
     */
    private val asset: Asset by lazy { arguments?.getSerializable(ARG_ASSET) as Asset }
    private val wifiSSID: WifiSSID by lazy { arguments?.getSerializable(ARG_WIFISSID) as WifiSSID }

    override fun createPresenter(): WifiConfigurationContract.WifiConfigurationPresenter {
        return WifiConfigurationContract.WifiConfigurationPresenter(asset, wifiSSID)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_wizard_wifi_configuration
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup views
        requireView().findViewById<TextView>(R.id.wifiConfigurationMessageText).text = getString(R.string.wizard_wifi_configuration_message, wifiSSID.essid)
        // The password box is shown only for protected networks, and the DHCP box stays hidden in
        // every case.
        requireView().findViewById<CardView>(R.id.wifiConfigurationPwdBox).visible(wifiSSID.isProtected)
        requireView().findViewById<CardView>(R.id.wifiConfigurationDhcpBox).visible(false)
        // state is true while the advanced panel is expanded, so the title then offers to hide it,
        // and otherwise to show it.
        requireView().findViewById<ExpansionLayout>(R.id.wifiConfigurationAdvanceLayout).addListener { _, state ->
            requireView().findViewById<TextView>(R.id.wifiConfigurationAdvanceTitleText).text = if(state) getString(R.string.wizard_wifi_configuration_advance_title_hide) else getString(R.string.wizard_wifi_configuration_advance_title_show)
        }
        // The static address fields are visible only while the Static radio button is the checked
        // one.
        requireView().findViewById<RadioGroup>(R.id.wifiConfigurationAdvanceDHCPRadioGroup).setOnCheckedChangeListener { _, selectedId ->
            requireView().findViewById<Group>(R.id.wifiConfigurationAdvanceView).visible(requireView().findViewById<RadioButton>(R.id.wifiConfigurationAdvanceDHCPStatic).id == selectedId)
        }
        requireView().findViewById<Button>(R.id.wifiConfigurationGoOnButton).setOnClickListener {
            connectToWifi()
        }
    }

    /**
     * The dialog is shown on the child fragment manager while work is pending and is cancelled
     * when the presenter reports it is done.
     */
    override fun showLoading(show: Boolean) {
        if (show) {
            progressDialog.show(childFragmentManager)
        } else {
            progressDialog.cancel()
        }
    }

    override fun onPasswordError() {
        // Focus moves to the field before the error is set, so the user lands on the field that
        // failed. The IP callbacks below keep the same order.
        requireView().findViewById<TextInputEditText>(R.id.wifiConfigurationPasswordText).requestFocus()
        requireView().findViewById<TextInputEditText>(R.id.wifiConfigurationPasswordText).error = getString(R.string.wizard_wifi_configuration_password_error)
    }

    override fun onIpAddressError() {
        requireView().findViewById<TextInputEditText>(R.id.wifiConfigurationAdvanceIpAddressText).requestFocus()
        requireView().findViewById<TextInputEditText>(R.id.wifiConfigurationAdvanceIpAddressText).error = getString(R.string.wizard_wifi_configuration_ip_address_error)
    }

    override fun onIpMaskError() {
        requireView().findViewById<TextInputEditText>(R.id.wifiConfigurationAdvanceIpMaskText).requestFocus()
        requireView().findViewById<TextInputEditText>(R.id.wifiConfigurationAdvanceIpMaskText).error = getString(R.string.wizard_wifi_configuration_ip_mask_error)
    }

    override fun onIpGatewayError() {
        requireView().findViewById<TextInputEditText>(R.id.wifiConfigurationAdvanceIpGatewayText).requestFocus()
        requireView().findViewById<TextInputEditText>(R.id.wifiConfigurationAdvanceIpGatewayText).error = getString(R.string.wizard_wifi_configuration_ip_gateway_error)
    }

    override fun onSetWifiCompleted(success: Boolean) {
        // Success and failure both go to the same completion screen, and the flag travels in the
        // bundle so that screen can tell which happened.
        router.navigateTo(Screens.WIZARD_COMPLETED, Bundle().also {
            it.putSerializable(Screens.DATA_WIFISSID, wifiSSID)
            it.putBoolean(Screens.DATA_SUCCESS, success)
        })
    }

    /**
     * All five values are read on each press, including the password when its box is hidden and
     * the static fields when DHCP is automatic. The second argument is true only when the Auto
     * radio button is checked.
     */
    private fun connectToWifi() {
        mvpPresenter.connectToWiFi(
                requireView().findViewById<TextInputEditText>(R.id.wifiConfigurationPasswordText).text.toString(),
                requireView().findViewById<RadioButton>(R.id.wifiConfigurationAdvanceDHCPAuto).isChecked,
                requireView().findViewById<TextInputEditText>(R.id.wifiConfigurationAdvanceIpAddressText).text.toString(),
                requireView().findViewById<TextInputEditText>(R.id.wifiConfigurationAdvanceIpMaskText).text.toString(),
                requireView().findViewById<TextInputEditText>(R.id.wifiConfigurationAdvanceIpGatewayText).text.toString()
        )
    }

    companion object {
        private const val ARG_ASSET = "ARG_ASSET"
        private const val ARG_WIFISSID = "ARG_WIFISSID"

        /**
         * Both objects are stored as Serializable under the keys the lazy properties above read
         * back.
         */
        @JvmStatic
        fun newInstance(asset: Asset, wifiSSID: WifiSSID): WifiConfigurationFragment {
            val fragment = WifiConfigurationFragment()
            val bundle = Bundle()
            bundle.putSerializable(ARG_ASSET, asset)
            bundle.putSerializable(ARG_WIFISSID, wifiSSID)
            fragment.arguments = bundle
            return fragment
        }
    }
}
