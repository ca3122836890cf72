/*
 * Static FAQ page of the wizard, which pairs the fragment_wizard_faq layout with a FaqPresenter
 * and adds no behaviour of its own beyond what BaseWifiFragment provides.
 */
package it.valrebex.app.smartstoves.wizard

import android.os.Bundle
import android.view.View

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.wizard.presenter.FaqContract

class FaqFragment : BaseWifiFragment<FaqContract.FaqView, FaqContract.FaqPresenter>(),
    FaqContract.FaqView {

    companion object {
        @JvmStatic
        fun newInstance(): FaqFragment {
            return FaqFragment()
        }
    }

    override fun createPresenter(): FaqContract.FaqPresenter {
        // Unlike the discovery presenter, it is built without a reference to this fragment.
        return FaqContract.FaqPresenter()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_wizard_faq
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
