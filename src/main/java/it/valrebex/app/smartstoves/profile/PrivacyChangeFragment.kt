/*
 * Shows the account privacy screen: it opens localized privacy and terms links, mirrors the
 * current user's technical and marketing consents on two switches, and asks for confirmation
 * before turning the main switch off leads to account deletion. Switch changes go to the
 * presenter, which answers through onPrivacyTechUpdated, onPrivacyMarketUpdated and
 * onDeleteAccount. On error, the first two callbacks flip their switch back. The deactivation
 * dialog's answer is matched by a request code, and cancelling turns the main switch on again.
 */
package it.valrebex.app.smartstoves.profile

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.TextView

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.AlertDialogFragment
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.profile.presenter.PrivacyChangeContract.PrivacyChangePresenter
import it.valrebex.app.smartstoves.profile.presenter.PrivacyChangeContract.PrivacyChangeView
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.UserManager
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder

import java.util.Locale

class PrivacyChangeFragment : BaseFragment<PrivacyChangeView, PrivacyChangePresenter>(), PrivacyChangeView {
    /**
     * Ties the deactivation confirmation dialog to its answer in onAlertDialogButtonClick.
     */
    private val REQUEST_CODE_DEACTIVATE = 10

    override fun createPresenter(): PrivacyChangePresenter {
        return PrivacyChangePresenter()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_change_privacy
    }

    override fun toolbarBuilder(): ToolbarBuilder {
        return ToolbarBuilder.Builder()
                .withId(R.id.toolbar)
                .withImage(R.drawable.logo_toolbar)
                .withNavigationIcon(R.drawable.toolbar_ic_arrow_back) { router.exit() }
                .build()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.privacyInfoText)
                .setOnClickListener {
                    context?.let {
                        // get link from resources
                        val array = it.resources.getStringArray(R.array.language_code).asList()
                        // Looks up the upper-cased device language in language_code and reads
                        // privacy_link at the same position, so index 2 gives the third link. A
                        // language not in the list gives -1, which falls back to the first link.
                        val index = array.indexOf(Locale.getDefault().language.toUpperCase())
                        val link = it.resources.getStringArray(R.array.privacy_link)[if (index < 0) 0 else index]
                        router.navigateTo(Screens.OPEN_EXTERNAL_URL, link)
                    }
                }

        requireView().findViewById<TextView>(R.id.privacyTosText)
                .setOnClickListener {
                    context?.let {
                        // get link from resources
                        val array = it.resources.getStringArray(R.array.language_code).asList()
                        // Same language lookup as for the privacy link, applied to tos_link.
                        val index = array.indexOf(Locale.getDefault().language.toUpperCase())
                        val link = it.resources.getStringArray(R.array.tos_link)[if (index < 0) 0 else index]
                        router.navigateTo(Screens.OPEN_EXTERNAL_URL, link)
                    }
                }

        val userManager = UserManager.getInstance()
        // With no signed-in user, both switches keep their layout state. parseBoolean is true only
        // for the text "true" in any case; other text or null gives false.
        userManager.currentUser?.let { user ->
            val techSwitch = requireView().findViewById<SwitchCompat>(R.id.privacyChangeTechSwitch)
            techSwitch.isChecked = java.lang.Boolean.parseBoolean(user.privacyInformations.technical)
            val marketSwitch = requireView().findViewById<SwitchCompat>(R.id.privacyChangeMarketSwitch)
            marketSwitch.isChecked = java.lang.Boolean.parseBoolean(user.privacyInformations.marketing)
        }
        // Only a change made by the user's touch that turns the switch off opens the dialog.
        // Programmatic isChecked changes, such as the revert after cancel, have isPressed false
        // and are ignored.
        requireView().findViewById<SwitchCompat>(R.id.privacyChangeMainSwitch)
                .setOnCheckedChangeListener { button, state ->
                    if (button.isPressed and !state) {
                        val builder = AlertDialogFragment.Builder()
                        builder.setTitle(getString(R.string.app_name))
                        builder.setMessage(getString(R.string.deactivate_account_alert_message))
                        builder.setPositive(getString(R.string.dialog_deactivate_account_ok))
                        builder.setNegative(getString(R.string.dialog_cancel))
                        builder.setRequestCode(REQUEST_CODE_DEACTIVATE)
                        builder.show(childFragmentManager)
                    }
                }
        // The isPressed check skips the programmatic flip done in onPrivacyTechUpdated, so a
        // revert does not send another update. The new value is read from the button rather than
        // from the state argument.
        requireView().findViewById<SwitchCompat>(R.id.privacyChangeTechSwitch)
                .setOnCheckedChangeListener { button, state ->
                    if (button.isPressed)
                        mvpPresenter.updatePrivacyTech(button.isChecked)
                }

        requireView().findViewById<SwitchCompat>(R.id.privacyChangeMarketSwitch)
                .setOnCheckedChangeListener { button, state ->
                    if (button.isPressed)
                        // Same pressed-only rule as the technical switch, reverted by
                        // onPrivacyMarketUpdated.
                        mvpPresenter.updatePrivacyMarket(button.isChecked)
                }
    }

    override fun onAlertDialogButtonClick(dialogFragment: AlertDialogFragment, requestCode: Int, button: Long) {
        super.onAlertDialogButtonClick(dialogFragment, requestCode, button)
        // Other request codes are left to the base class through the super call above.
        if (requestCode == REQUEST_CODE_DEACTIVATE) {
            if (button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON) {
                mvpPresenter.deleteAccount()
            } else if (button == AlertDialogFragment.DIALOG_NEGATIVE_BUTTON) { // REVERT SWITCH STATE
                // Undoes the user's switch-off. Because this change is not a press, the main
                // switch listener does not reopen the dialog.
                requireView().findViewById<SwitchCompat>(R.id.privacyChangeMainSwitch).isChecked = true
            }
        }
    }

    override fun onDeleteAccount(result: Boolean) {
        // A true result (deleted) closes the screen; false shows the error dialog.
        if (!result)
            showAlertDialog(getString(R.string.dialog_error_title), getString(R.string.delete_contact_error), getString(R.string.dialog_ok))
        else
            router.exit()
    }

    override fun onPrivacyTechUpdated(exception: SmartStovesException?) {
        if (exception != null)
            // A failed update inverts the switch, putting it back where it was before the user's
            // toggle. On success, the switch stays as the user set it.
            requireView().findViewById<SwitchCompat>(R.id.privacyChangeTechSwitch).isChecked =
                    !requireView().findViewById<SwitchCompat>(R.id.privacyChangeTechSwitch).isChecked
    }

    override fun onPrivacyMarketUpdated(exception: SmartStovesException?) {
        if (exception != null)
            // Same revert on failure for the marketing switch.
            requireView().findViewById<SwitchCompat>(R.id.privacyChangeMarketSwitch).isChecked =
                    !requireView().findViewById<SwitchCompat>(R.id.privacyChangeMarketSwitch).isChecked
    }

    /**
     * Show or hide progress dialog
     *
     * @param show whether should be shown or hidden
     */
    override fun showLoading(show: Boolean) {
        // progressDialog comes from the base fragment and is shown in this fragment's child
        // fragment manager, the same one used for the deactivation dialog.
        if (show) {
            progressDialog.show(childFragmentManager)
        } else {
            progressDialog.cancel()
        }
    }

}
