/*
 * Hosts a single-fragment layout that opens the asset settings screen for the asset passed in the
 * launching Intent. createIntent builds that Intent with the asset stored as an extra.
 */
package it.valrebex.app.smartstoves.controls.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseActivity
import it.valrebex.app.smartstoves.base.presenter.MvpContract.EmptyMvpPresenter
import it.valrebex.app.smartstoves.base.presenter.MvpContract.MvpView
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.utils.Screens

class SettingsActivity : BaseActivity<MvpView, EmptyMvpPresenter>(), MvpView {

    override fun createPresenter(): EmptyMvpPresenter {
        return EmptyMvpPresenter()
    }

    companion object {
        private var ARG_ASSET = "ARG_ASSET"

        @JvmStatic
        fun createIntent(context: Context, asset: Asset): Intent {
            val intent = Intent(context, SettingsActivity::class.java)
            intent.putExtra(ARG_ASSET, asset)
            return intent
        }
    }

    private val asset: Asset by lazy {
        // Throws if the Intent lacks the extra, for example when it was not built by createIntent.
        intent.getSerializableExtra(ARG_ASSET) as Asset
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the saved state is non-null and the root screen is not set again, so only
        // the first creation opens it.
        if (savedInstanceState == null) {
            router.newRootScreen(Screens.ASSET_SETTINGS, asset)
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_single_fragment
    }
}
