/*
 * Settings screen that links to the profile, change-password and privacy screens, keeps a
 * "simple_controls" switch in shared preferences, and runs a two-step logout. Tapping logout calls
 * the presenter with true, which only calls back promptLogout to show a confirmation dialog tagged
 * with REQUEST_CODE_LOGOUT. A positive answer comes back through onAlertDialogButtonClick, which
 * calls logout(false). The presenter then signs out and calls onLogoutCompleted, which blanks the
 * stored credentials and switches to sign-in.
 */
package it.valrebex.app.smartstoves.profile

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.TextView

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.AlertDialogFragment
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.profile.presenter.UserSettingsContract
import it.valrebex.app.smartstoves.utils.Defaults
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder

class UserSettingsFragment : BaseFragment<UserSettingsContract.UserSettingsView, UserSettingsContract.UserSettingsPresenter>(), UserSettingsContract.UserSettingsView {

    /**
     * Tags the logout confirmation dialog so that onAlertDialogButtonClick can tell its answer
     * apart from other dialogs shown by this fragment.
     */
    private val REQUEST_CODE_LOGOUT : Int = 10


    override fun getLayoutResId(): Int {
        return R.layout.fragment_user_settings
    }

    /**
     * Only the positive button on the dialog tagged REQUEST_CODE_LOGOUT signs out. Any other
     * button or request code leaves the user signed in.
     */
    override fun onAlertDialogButtonClick(dialogFragment: AlertDialogFragment, requestCode: Int, button: Long) {
        super.onAlertDialogButtonClick(dialogFragment, requestCode, button)
        if(requestCode == REQUEST_CODE_LOGOUT) {
            if(button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON) {
                // Passing false skips the prompt branch in the presenter, so the dialog is not
                // shown a second time.
                mvpPresenter.logout(false)
            }
        }
    }

    override fun promptLogout() {
        showAlertDialog(getString(R.string.dialog_logout_title),
            getString(R.string.dialog_logout_message),
            getString(R.string.dialo_logout_ok),
            getString(R.string.dialog_logout_cancel),
            REQUEST_CODE_LOGOUT)
    }

    /**
     * Writes empty strings over the saved "username" and "password" keys rather than removing
     * them. It then makes sign-in the new root screen instead of pushing it on top of settings.
     */
    override fun onLogoutCompleted() {
        Defaults.sharedPreferences.edit().putString("username", "").apply()
        Defaults.sharedPreferences.edit().putString("password", "").apply()
        router.newRootScreen(Screens.SIGN_IN)
    }

    override fun createPresenter(): UserSettingsContract.UserSettingsPresenter {
        return UserSettingsContract.UserSettingsPresenter()
    }

    override fun toolbarBuilder(): ToolbarBuilder {
        return ToolbarBuilder.Builder()
            .withId(R.id.toolbar)
            .withImage(R.drawable.logo_toolbar)
            .withNavigationIcon(R.drawable.toolbar_ic_arrow_back) {
                router.exit()
            }
            .build()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.userSettingsProfileText).setOnClickListener {
            router.navigateTo(Screens.USER_PROFILE)
        }

        view.findViewById<TextView>(R.id.userSettingsChangePasswordText).setOnClickListener {
            router.navigateTo(Screens.CHANGE_PASSWORD)
        }

        view.findViewById<TextView>(R.id.userSettingsLogoutText).setOnClickListener {
           // True asks for confirmation first. The actual sign-out only happens after the dialog
           // answer in onAlertDialogButtonClick.
           mvpPresenter.logout(true)
        }

        view.findViewById<TextView>(R.id.userSettingsPrivacy).setOnClickListener {
            router.navigateTo(Screens.CHANGE_PRIVACY)
        }

        // A missing key reads as false. The state is set before the listener below is attached.
        view.findViewById<SwitchCompat>(R.id.userSettingsSimpleControlsSwitch).isChecked = Defaults.sharedPreferences.getBoolean("simple_controls", false)
        view.findViewById<SwitchCompat>(R.id.userSettingsSimpleControlsSwitch).setOnCheckedChangeListener { compoundButton, b ->
            // Only persist changes made by the user, not programmatic ones
            if(compoundButton.isPressed) {
                Defaults.sharedPreferences.edit().putBoolean("simple_controls", b).apply()
            }
        }
    }
}
