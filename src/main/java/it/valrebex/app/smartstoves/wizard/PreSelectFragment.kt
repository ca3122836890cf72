/*
 * Shows the wizard step that comes before pairing, and its content depends on the boolean argument
 * set by newInstance. When the argument is true, the second button leads to the associate scan.
 * When it is false or missing, the step shows the buy texts and its button opens an external URL
 * screen. The go-on button is the same in both cases.
 */
package it.valrebex.app.smartstoves.wizard

import android.os.Bundle
import android.view.View

import com.belvadex.library.ext.bundleOf

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import it.valrebex.app.smartstoves.wizard.presenter.WelcomeContract

import kotlinx.android.synthetic.main.fragment_wizard_pre_select.*

class PreSelectFragment : BaseFragment<MvpContract.MvpView, MvpContract.EmptyMvpPresenter>(), WelcomeContract.WelcomeView {
    companion object {
        private const val ARGS_ASSOCIATE = "ARGS_ASSOCIATE"

        @JvmStatic
        fun newInstance(showAssociate: Boolean) = PreSelectFragment().apply {
            // The flag is stored under ARGS_ASSOCIATE so that onViewCreated can read it back and
            // pick a variant.
            arguments = bundleOf(ARGS_ASSOCIATE to showAssociate)
        }
    }


    // The toolbar's back arrow calls router.exit() and does not go through canGoBack.
    override fun toolbarBuilder(): ToolbarBuilder {
        return ToolbarBuilder.Builder().withId(R.id.toolbar)
            .withImage(R.drawable.logo_toolbar)
            .withNavigationIcon(R.drawable.toolbar_ic_arrow_back) { router.exit() }
            .build()
    }

    override fun createPresenter(): MvpContract.EmptyMvpPresenter = MvpContract.EmptyMvpPresenter()

    override fun getLayoutResId(): Int {
        return R.layout.fragment_wizard_pre_select
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This button leads to WIZARD_WELCOME whatever the associate flag is.
        wifiPreGoOnButton.setOnClickListener {
            router.navigateTo(Screens.WIZARD_WELCOME)
        }

        // A missing ARGS_ASSOCIATE key is read as false, so it gets the buy variant, the same as
        // an explicit false.
        arguments?.let {
            if (it.getBoolean(ARGS_ASSOCIATE, false)) {
                wifiPreGoScanTitle.setText(R.string.wifi_pre_scan_title)
                wifiPreGoScanMessage.setText(R.string.wifi_pre_scan_message)
                wifiPreGoScanButton.setText(R.string.wifi_pre_scan_button)
                wifiPreGoScanButton.setOnClickListener {
                    // This is the only button here that uses replaceScreen rather than navigateTo.
                    router.replaceScreen(Screens.PRESENT_ASSOCIATE_SCAN)
                }
            } else {
                wifiPreGoScanTitle.setText(R.string.wifi_pre_buy_title)
                wifiPreGoScanMessage.setText(R.string.wifi_pre_buy_message)
                wifiPreGoScanButton.setText(R.string.wifi_pre_buy_button)
                wifiPreGoScanButton.setOnClickListener {
                    router.navigateTo(Screens.OPEN_EXTERNAL_URL, "http://cbox.example")
                }
            }
        } ?: run {
            wifiPreGoScanTitle.setText(R.string.wifi_pre_buy_title)
            wifiPreGoScanMessage.setText(R.string.wifi_pre_buy_message)
            wifiPreGoScanButton.setText(R.string.wifi_pre_buy_button)
            wifiPreGoScanButton.setOnClickListener {
                router.navigateTo(Screens.OPEN_EXTERNAL_URL, "http://cbox.example")
            }
        }
    }
}
