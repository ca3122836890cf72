/*
 * Shows the first wizard screen. Its single button moves on to device discovery, and canGoBack
 * returns false.
 */
package it.valrebex.app.smartstoves.wizard

import android.os.Bundle
import android.view.View

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.wizard.presenter.WelcomeContract

import kotlinx.android.synthetic.main.fragment_wizard_welcome.*

class WelcomeFragment : BaseWifiFragment<WelcomeContract.WelcomeView, WelcomeContract.WelcomePresenter>(), WelcomeContract.WelcomeView {
    companion object {
        @JvmStatic
        fun newInstance() = WelcomeFragment()
    }

    override fun createPresenter(): WelcomeContract.WelcomePresenter = WelcomeContract.WelcomePresenter()

    override fun getLayoutResId(): Int {
        return R.layout.fragment_wizard_welcome
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        welcomeGoOnButton.setOnClickListener {
            // navigateTo is used here, as in the other steps, to move on to the discovery step.
            router.navigateTo(Screens.WIZARD_DISCOVERY)
        }
    }

    // This blocks going back out of the welcome screen.
    override fun canGoBack(): Boolean {
        return false
    }

}
