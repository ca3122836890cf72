/*
 * Shows the step after a label has been saved, for the Asset passed in through newInstance. One
 * button continues to the WiFi scan with that same asset. The other calls router.finishChain().
 * The asset is read from the arguments only when a button is clicked.
 */
package it.valrebex.app.smartstoves.wizard

import android.os.Bundle
import android.view.View

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.wizard.presenter.SetlabelCompletedContract

import kotlinx.android.synthetic.main.fragment_wizard_setlabel_completed.*

class SetlabelCompletedFragment : BaseWifiFragment<SetlabelCompletedContract.SetlabelCompletedView, SetlabelCompletedContract.SetlabelCompletedPresenter>(), SetlabelCompletedContract.SetlabelCompletedView {

    companion object {
        private const val ARG_ASSET = "ARG_ASSET"

        @JvmStatic
        fun newInstance(asset: Asset) = SetlabelCompletedFragment().apply {
            // The asset is stored as a Serializable under ARG_ASSET, and the lazy asset property
            // reads it back from there.
            val bundle = Bundle()
            bundle.putSerializable(ARG_ASSET, asset)
            arguments = bundle
        }
    }

    // This is read only once, on first use. If the arguments or the key are missing, the non-null
    // cast throws.
    private val asset: Asset by lazy { arguments?.getSerializable(ARG_ASSET) as Asset }

    override fun createPresenter(): SetlabelCompletedContract.SetlabelCompletedPresenter = SetlabelCompletedContract.SetlabelCompletedPresenter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same Asset is passed on, so the scan step works on the stove that was just labelled.
        setLabelCompletedConnectWiFiButton.setOnClickListener { router.navigateTo(Screens.WIZARD_WIFI_SCAN, asset) }
        setLabelCompletedListButton.setOnClickListener { router.finishChain() }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_wizard_setlabel_completed
    }
}
