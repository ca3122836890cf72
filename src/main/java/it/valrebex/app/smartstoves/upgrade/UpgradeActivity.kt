/*
 * Hosts the upgrade flow in a single-fragment layout: the Asset from the launch intent becomes the
 * argument of the root upgrade welcome screen, and the fragment on screen gets the first chance at
 * each back press.
 */
package it.valrebex.app.smartstoves.upgrade

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseActivity
import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.widget.OnBackPressedListener


/**
 * Serves as a top level [Fragment] container for the upgrade process.
 */
class UpgradeActivity : BaseActivity<MvpContract.MvpView, MvpContract.EmptyMvpPresenter>(), MvpContract.MvpView {

    companion object {
        private val EXTRA_ASSET = "EXTRA_ASSET"

        @JvmStatic
        fun createIntent(context: Context, asset: Asset): Intent = Intent(context, UpgradeActivity::class.java).apply { putExtra(EXTRA_ASSET, asset) }
    }

    // region BaseActivity<MvpContract.MvpView, MvpContract.EmptyMvpPresenter>(), MvpContract.MvpView

    override fun createPresenter(): MvpContract.EmptyMvpPresenter = MvpContract.EmptyMvpPresenter()

    override fun getLayoutResId(): Int = R.layout.activity_single_fragment

    // endregion

    // region AppCompatActivity()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Routing runs only on a fresh launch, so a recreated activity keeps its restored
        // fragment; the cast needs an intent built by createIntent.
        if (savedInstanceState == null) router.newRootScreen(Screens.UPGRADE_WELCOME, intent.getSerializableExtra(EXTRA_ASSET) as Asset)
    }

    override fun onBackPressed() {
        supportFragmentManager.findFragmentById(R.id.fragmentContainer).let {
            // The press is consumed only when the container's fragment implements
            // OnBackPressedListener and returns true; otherwise default back handling runs.
            if (it is OnBackPressedListener && it.onBackPressed()) {
                return
            }
        }
        super.onBackPressed()
    }

    // endregion
}
