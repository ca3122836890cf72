/*
 * Hosts a single fragment in fragmentContainer, chosen by boolean extras that the three companion
 * factories set: copy, scenarios, or one schedule of a day. Each factory also puts the Asset, and
 * the schedule factory adds the day and the schedule index, which onCreate reads back to build the
 * fragment. A back press is offered first to the hosted fragment if it implements
 * OnBackPressedListener.
 */
package it.valrebex.app.smartstoves.controls.chrono

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseActivity
import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.widget.OnBackPressedListener

class ChronoSettingsActivity : BaseActivity<MvpContract.MvpView, MvpContract.EmptyMvpPresenter>(), MvpContract.MvpView {

    private val asset: Asset by lazy {
        intent.getSerializableExtra(ARG_ASSET) as Asset
    }

    override fun createPresenter() = MvpContract.EmptyMvpPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only on first creation; after recreation the fragment manager restores the hosted
        // fragment, and replacing it again would swap in a new instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(
                R.id.fragmentContainer, when {

                    // Flags are checked in this order and the first one equal to true wins; a
                    // missing key reads as null, which is not equal to true.
                    intent.extras[ARG_SHOW_COPY] == true -> CopyScheduleFragment.newInstance(asset)

                    intent.extras[ARG_SHOW_SCENARIOS] == true -> ScenariosSettingsFragment.newInstance(asset)

                    // A missing schedule extra makes the Int cast throw, and a missing day becomes
                    // the string null through toString.
                    intent.extras[ARG_SHOW_SCHED] == true -> ScheduleSettingsFragment.newInstance(
                        asset,
                        intent.extras[ARG_DAY].toString(),
                        intent.extras[ARG_SCHED] as Int
                    )

                    else -> Fragment()
                }).commit()
        }
    }

    override fun onBackPressed() {

        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

        if (fragment is OnBackPressedListener) {
            // A true return means the fragment consumed the back press, so the default back
            // handling is skipped.
            if (fragment.onBackPressed()) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun getLayoutResId() = R.layout.activity_single_fragment

    companion object {

        private var ARG_SHOW_SCENARIOS = "ARG_SHOW_SCENARIOS"
        private var ARG_SHOW_COPY = "ARG_SHOW_COPY"
        private var ARG_SHOW_SCHED = "ARG_SHOW_SCHED"
        private var ARG_ASSET = "ARG_ASSET"
        private var ARG_DAY = "ARG_DAY"
        private var ARG_SCHED = "ARG_SCHED"

        /**
         * Each factory sets just one show flag, so the when in onCreate picks a single branch.
         */
        @JvmStatic
        fun createIntentForScenarios(context: Context, asset: Asset): Intent {
            return Intent(context, ChronoSettingsActivity::class.java).apply {
                putExtra(ARG_SHOW_SCENARIOS, true)
                putExtra(ARG_ASSET, asset)
            }
        }

        @JvmStatic
        fun createIntentForCopy(context: Context, asset: Asset): Intent {
            return Intent(context, ChronoSettingsActivity::class.java).apply {
                putExtra(ARG_SHOW_COPY, true)
                putExtra(ARG_ASSET, asset)
            }
        }

        @JvmStatic
        fun createIntentForSchedule(context: Context, asset: Asset, day: String, schedule: Int): Intent {
            return Intent(context, ChronoSettingsActivity::class.java).apply {
                putExtra(ARG_SHOW_SCHED, true)
                putExtra(ARG_DAY, day)
                putExtra(ARG_SCHED, schedule)
                putExtra(ARG_ASSET, asset)
            }
        }
    }
}
