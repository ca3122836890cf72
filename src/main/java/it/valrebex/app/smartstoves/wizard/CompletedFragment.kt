/*
 * Shows the result screen at the end of the Wi-Fi setup wizard and sends the user on to the next
 * screen. newInstance stores the success flag and the configured network in the fragment
 * arguments, and lazy properties read them back. onViewCreated fills the image, texts and button
 * label from two conditions: whether setup succeeded and whether a user is signed in. The click
 * handlers use the same two conditions to choose the next root screen.
 */
package it.valrebex.app.smartstoves.wizard

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.belvadex.library.ext.visible

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.sdk.UserManager
import it.valrebex.app.smartstoves.sdk.WifiSSID
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.wizard.presenter.CompletedContract

class CompletedFragment: BaseWifiFragment<CompletedContract.CompletedView, CompletedContract.CompletedPresenter>(), CompletedContract.CompletedView {

    /**
     * Falls back to false when the arguments or the key are missing, so the screen then shows the
     * failure state.
     */
    private val isSuccess: Boolean by lazy { arguments?.getBoolean(ARG_SUCCESS, false) ?: false }

    /**
     * Read lazily, so it is only read in the success branch, for the message text; newInstance
     * always stores a non-null value under this key.
     */
    private val wifiSSID: WifiSSID by lazy { arguments?.getSerializable(ARG_WIFISSID) as WifiSSID }

    override fun createPresenter(): CompletedContract.CompletedPresenter = CompletedContract.CompletedPresenter()

    override fun canGoBack(): Boolean = false

    override fun getLayoutResId(): Int = R.layout.fragment_wizard_completed

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The sign-in state is checked again at click time, not taken from view creation. Success
        // with no user opens sign-in, success with a user opens the assets list, and failure
        // restarts from the wizard welcome screen.
        view.findViewById<Button>(R.id.wizardCompletedButton).setOnClickListener {
            if(isSuccess) {
                if(UserManager.getInstance().currentUser == null) router.newRootScreen(Screens.PRESENT_SIGN_IN) else router.newRootScreen(Screens.ASSETS_LIST)
            } else {router.newRootScreen(Screens.WIZARD_WELCOME)}
        }
        // Lets a signed-out user reach the assets list without signing in. visible(true) is called
        // only in the success branch when no user is signed in.
        view.findViewById<TextView>(R.id.wizardCompletedSkipSignInText).setOnClickListener {
            router.newRootScreen(Screens.ASSETS_LIST)
        }
        if(isSuccess) {
            requireView().findViewById<ImageView>(R.id.wizardCompletedImage).setImageResource(R.drawable.wizard_completed_ok)
            requireView().findViewById<TextView>(R.id.wizardCompletedTitleText).setText(getString(R.string.wizard_completed_ok_title))
            requireView().findViewById<TextView>(R.id.wizardCompletedMessageText).setText(getString(R.string.wizard_completed_ok_message, wifiSSID.essid))
            // Chooses the hint text and button label to match where the button will lead when
            // clicked.
            if (UserManager.getInstance().currentUser == null) {
                requireView().findViewById<TextView>(R.id.wizardCompletedSkipSignInText).visible(true)
                requireView().findViewById<TextView>(R.id.wizardCompletedRetryText).setText(getString(R.string.wizard_completed_success_message_not_logged))
                requireView().findViewById<Button>(R.id.wizardCompletedButton).setText(getString(R.string.wizard_completed_success_button_not_logged))
            } else {
                requireView().findViewById<TextView>(R.id.wizardCompletedSkipSignInText).visible(false)
                requireView().findViewById<TextView>(R.id.wizardCompletedRetryText).setText(getString(R.string.wizard_completed_success_message_logged))
                requireView().findViewById<Button>(R.id.wizardCompletedButton).setText(getString(R.string.wizard_completed_success_button_logged))
            }
        } else {
            // The skip link is hidden on failure because the button here restarts the wizard.
            requireView().findViewById<TextView>(R.id.wizardCompletedSkipSignInText).visible(false)
            requireView().findViewById<ImageView>(R.id.wizardCompletedImage).setImageResource(R.drawable.wizard_completed_ko)
            requireView().findViewById<TextView>(R.id.wizardCompletedTitleText).setText(getString(R.string.wizard_completed_ko_title))
            requireView().findViewById<TextView>(R.id.wizardCompletedMessageText).setText(getString(R.string.wizard_completed_ko_message))
            requireView().findViewById<TextView>(R.id.wizardCompletedRetryText).setText(getString(R.string.wizard_completed_retry_message))
            requireView().findViewById<Button>(R.id.wizardCompletedButton).setText(getString(R.string.wizard_completed_retry_button))
        }
    }

    companion object {

        private const val ARG_SUCCESS = "ARG_SUCCESS"
        private const val ARG_WIFISSID = "ARG_WIFISSID"

        /**
         * Arguments are put in a Bundle so Android can restore them when it recreates the
         * fragment. putSerializable needs WifiSSID to be Serializable.
         */
        @JvmStatic
        fun newInstance(wifiSSID: WifiSSID, success: Boolean): CompletedFragment {
            val completedFragment = CompletedFragment()
            val args = Bundle()
            args.putBoolean(ARG_SUCCESS, success)
            args.putSerializable(ARG_WIFISSID, wifiSSID)
            completedFragment.arguments = args
            return completedFragment
        }

    }
}
