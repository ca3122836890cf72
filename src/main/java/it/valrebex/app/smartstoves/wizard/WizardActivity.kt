/*
 * Hosts the wizard screens in one fragment container and picks the first screen from the intent
 * extras. The companion factories set those extras: a plain intent opens the welcome screen, the
 * pre-select intent carries an associate flag, and the Wi-Fi intent carries an asset for the scan
 * step. The activity also forwards activity results to whichever wizard fragment is showing.
 */
package it.valrebex.app.smartstoves.wizard

import android.content.Context
import android.content.Intent
import android.os.Bundle

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseActivity
import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.utils.Screens

class WizardActivity : BaseActivity<MvpContract.MvpView, MvpContract.EmptyMvpPresenter>(), MvpContract.MvpView {

    override fun createPresenter(): MvpContract.EmptyMvpPresenter {
        return MvpContract.EmptyMvpPresenter()
    }

    override fun getLayoutResId(): Int = R.layout.activity_single_fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sets the root screen only on first creation, so recreating the activity keeps the
        // current step instead of restarting the wizard.
        if (savedInstanceState == null) {
            // The Wi-Fi step takes priority over pre-select when both flags are set. Example:
            // createIntentForWifi sets EXTRA_WIFI_STEP and EXTRA_ASSET, which opens the scan
            // screen with that asset.
            if (intent.getBooleanExtra(EXTRA_WIFI_STEP, false)) {
                router.newRootScreen(Screens.WIZARD_WIFI_SCAN, intent.getSerializableExtra(EXTRA_ASSET) as Asset)
            } else if (intent.getBooleanExtra(EXTRA_PRE_SEL, false)) {
                // A missing associate flag counts as false.
                router.newRootScreen(Screens.WIZARD_PRE_SEL, intent.getBooleanExtra(EXTRA_PRE_SEL_ASSOCIATE, false))
            } else {
                router.newRootScreen(Screens.WIZARD_WELCOME)
            }
        }
    }

    /**
     * Passes the result only to the fragment now in the container, so a wizard step that started
     * an activity receives its result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        fragment?.onActivityResult(requestCode, resultCode, data)
    }

    companion object {

        const val EXTRA_PRE_SEL = "EXTRA_PRE_SEL"
        const val EXTRA_PRE_SEL_ASSOCIATE = "EXTRA_PRE_SEL_ASSOCIATE"
        const val EXTRA_WIFI_STEP = "EXTRA_WIFI_STEP"
        const val EXTRA_ASSET = "EXTRA_ASSET"

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, WizardActivity::class.java)
        }

        @JvmStatic
        fun createIntentPreSelect(context: Context, associate: Boolean): Intent {
            val intent = Intent(context, WizardActivity::class.java)
            intent.putExtra(EXTRA_PRE_SEL, true)
            intent.putExtra(EXTRA_PRE_SEL_ASSOCIATE, associate)
            return intent
        }

        @JvmStatic
        fun createIntentForWifi(context: Context, asset: Asset): Intent {
            val intent = Intent(context, WizardActivity::class.java)
            intent.putExtra(EXTRA_WIFI_STEP, true)
            intent.putExtra(EXTRA_ASSET, asset)
            return intent
        }
    }
}
