/*
 * Single-fragment activity with no presenter logic that picks its first screen from the launch
 * intent. The thanks flag in the intent selects the thanks screen, and its absence selects serial
 * entry. The router then owns every later move between screens.
 */
package it.valrebex.app.smartstoves.associate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseActivity
import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.utils.Screens

/**
 * Hosts the link-a-stove screens: the serial entry, or the thanks page.
 */
class AssociateActivity : BaseActivity<MvpContract.MvpView, MvpContract.EmptyMvpPresenter>() {

    companion object {
        private const val EXTRA_THANKS = "EXTRA_THANKS"

        @JvmStatic
        fun createIntent(context: Context) = Intent(context, AssociateActivity::class.java)

        /**
         * Same intent as createIntent plus the thanks flag; onCreate reads the flag with false as
         * its default.
         */
        @JvmStatic
        fun createIntentForThanks(context: Context): Intent = createIntent(context).putExtra(EXTRA_THANKS, true)
    }

    override fun createPresenter() = MvpContract.EmptyMvpPresenter()

    override fun getLayoutResId() = R.layout.activity_single_fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a first start: after a recreation the fragment manager restores the screens, and
        // a second newRootScreen would reset them.
        if (savedInstanceState == null) {
            router.newRootScreen(if (intent.getBooleanExtra(EXTRA_THANKS, false)) Screens.ASSOCIATE_THANKS else Screens.ASSOCIATE_SCAN)
        }
    }
}
