/*
 * Runs the single-fragment host screen, which routes between the signed-in assets list and
 * onboarding, handles account-activation links, and shows an alert when the user session expires.
 * The presenter decides the start screen through initView, which calls back into openAssetsView or
 * openNotSignedInView. After a sign-in or upgrade result, initView runs again on the next
 * onResumeFragments. The session-expiry listener is held only between onStart and onStop, and the
 * router result listeners only between onCreate and onDestroy.
 */
package it.valrebex.app.smartstoves.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.auth.SignInFragment
import it.valrebex.app.smartstoves.base.AlertDialogFragment
import it.valrebex.app.smartstoves.base.BaseActivity
import it.valrebex.app.smartstoves.base.ProgressDialogFragment
import it.valrebex.app.smartstoves.main.presenter.MainContract
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.UserManager
import it.valrebex.app.smartstoves.upgrade.FirmwareManager
import it.valrebex.app.smartstoves.upgrade.UpgradeFragment
import it.valrebex.app.smartstoves.utils.Defaults
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.isScreenReaderOn

class MainActivity : BaseActivity<MainContract.MainView, MainContract.MainPresenter>(), MainContract.MainView,
    AlertDialogFragment.AlertDialogFragmentListener, UserManager.OnSessionExpiredListener {

    companion object {
        @JvmStatic
        fun createIntent(context: Context) = Intent(context, MainActivity::class.java)
    }

    /**
     * Set by the router result listeners and cleared in onResumeFragments, so initView runs once
     * per returned result.
     */
    private var backFromResult = false
    private var fromBackground = false

    /**
     * Links the session-expired alert to its handling in onAlertDialogButtonClick.
     */
    private val RC_SESSION_EXP = 1000

    protected val progressDialog = ProgressDialogFragment()

    override fun getLayoutResId() = R.layout.activity_single_fragment

    /**
     * Any button on the session-expired alert resets the stack to the assets list; other request
     * codes, such as the activation alert's 100000, do nothing here.
     */
    override fun onAlertDialogButtonClick(dialogFragment: AlertDialogFragment, requestCode: Int, button: Long) {
        when (requestCode) {
            RC_SESSION_EXP -> router.newRootScreen(Screens.ASSETS_LIST)
        }
    }

    override fun onSessionExpired() {
        val alert = AlertDialogFragment.Builder().apply {
            setTitle(getString(R.string.app_name))
            setMessage(getString(R.string.user_session_expired))
            setPositive(getString(R.string.dialog_ok))
            setRequestCode(RC_SESSION_EXP)
        }

        alert.show(supportFragmentManager)
    }

    override fun onAlertDialogDismissed(dialogFragment: AlertDialogFragment, requestCode: Int) {
    }

    /**
     * The same dialog instance is shown and cancelled, so the calls toggle one dialog.
     */
    override fun showLoading(show: Boolean) {
        if (show) {
            progressDialog.show(supportFragmentManager)
        } else {
            progressDialog.cancel()
        }
    }

    /**
     * A null exception means activation succeeded; in both cases the alert is shown and initView
     * picks the screen again.
     */
    override fun onAccountActivated(exception: SmartStovesException?) {
        var message = getString(R.string.account_activated)

        if (exception != null) {
            message = getString(R.string.account_not_activated)
        }

        val alert = AlertDialogFragment.Builder().apply {
            setTitle(getString(R.string.app_name))
            setMessage(message)
            setPositive(getString(R.string.dialog_ok))
            // No case in onAlertDialogButtonClick matches this code, so the button only closes the
            // alert.
            setRequestCode(100000)
        }

        alert.show(supportFragmentManager)


        mvpPresenter.initView()
    }

    override fun openAssetsView() = router.newRootScreen(Screens.ASSETS_LIST)

    override fun openNotSignedInView() = router.newRootScreen(Screens.ONBOARDING)

    override fun createPresenter(): MainContract.MainPresenter {
        return MainContract.MainPresenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start; after recreation the fragment manager restores the current
        // screen.
        if (savedInstanceState == null) {
            mvpPresenter.initView()
        }

        fromBackground = savedInstanceState == null

        // Returning from sign-in or from the upgrade only sets a flag; onResumeFragments acts on it
        // once fragments are resumed.
        router.setResultListener(SignInFragment.RESULT_CODE_SIGN_IN) {
            backFromResult = true
        }

        router.setResultListener(UpgradeFragment.RESULT_CODE_UPGRADE) {
            backFromResult = true
        }

        // On first launch, enable the simple controls when a screen reader is active
        val hasCheckedVoiceOver = Defaults.sharedPreferences.getBoolean("checked_voice_over", false)
        // The flag is written first, so this check runs only once while the preferences persist.
        if (!hasCheckedVoiceOver) {
            Defaults.sharedPreferences.edit().putBoolean("checked_voice_over", true).apply()
            val isVoiceOverOn = isScreenReaderOn()
            Defaults.sharedPreferences.edit().putBoolean("simple_controls", isVoiceOverOn).apply()
        }

        // Passes the launch intent through the same path as later intents, so an activation link
        // that starts the app is handled too.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Activation link: the code is the second-to-last path segment
        intent?.data?.pathSegments?.let {
            if (it.size >= 2) {
                // For a path with segments [activate, abc123, confirm], size is 3 and the code is
                // abc123.
                val code = it[it.size - 2]
                mvpPresenter.activate(code)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwards results to whichever fragment is in the container.
        val f = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        f?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        if (backFromResult) {
            // Cleared before initView so a later resume does not route again.
            backFromResult = false
            mvpPresenter.initView()
        }
    }

    override fun onStart() {
        super.onStart()
        // Refreshed on each start, while the screen becomes visible.
        FirmwareManager.INSTANCE.refresh()
        UserManager.addOnSessionExpiredListener(this)
    }

    override fun onStop() {
        UserManager.removeOnSessionExpiredListener(this)
        super.onStop()
    }

    override fun onDestroy() {
        // Removes the listeners registered in onCreate.
        router.removeResultListener(SignInFragment.RESULT_CODE_SIGN_IN)
        router.removeResultListener(UpgradeFragment.RESULT_CODE_UPGRADE)
        super.onDestroy()
    }
}
