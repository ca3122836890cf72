/*
 * Thanks screen. Both the toolbar arrow and the wizard button leave through the router, but only
 * the button carries result code 1000, with no intent data. The receiver therefore tells the two
 * apart by the code alone.
 */
package it.valrebex.app.smartstoves.associate

import android.os.Bundle
import android.view.View
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.associate.presenter.AssociateThanksContract
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import kotlinx.android.synthetic.main.fragment_associate_thanks.*

/**
 * Thanks page after a link; its button asks the stove list to open the set-up wizard (result 1000).
 */
class AssociateThanksFragment : BaseFragment<AssociateThanksContract.AssociateThanksView, AssociateThanksContract.AssociateThanksPresenter>(),
        AssociateThanksContract.AssociateThanksView {

    companion object {
        @JvmStatic
        fun newInstance() = AssociateThanksFragment()
    }

    override fun createPresenter() = AssociateThanksContract.AssociateThanksPresenter()

    override fun getLayoutResId() = R.layout.fragment_associate_thanks

    // The back arrow exits without a result, so it does not ask for the wizard.
    override fun toolbarBuilder(): ToolbarBuilder = ToolbarBuilder.Builder()
            .withId(R.id.toolbar)
            .withImage(R.drawable.logo_toolbar)
            .withNavigationIcon(R.drawable.toolbar_ic_arrow_back) { router.exit() }
            .build()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The data is null, so code 1000 is the whole message.
        associateThanksWizardButton.setOnClickListener { router.exitWithResult(1000, null) }
    }
}
