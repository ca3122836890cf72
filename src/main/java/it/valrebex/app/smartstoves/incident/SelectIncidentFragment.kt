/*
 * First step of the incident wizard. A title and two buttons choose between two paths. The
 * after-sales path moves on to the SELECT_INCIDENT_CUSTOMER screen and carries the forwarded
 * infos. The pre-sales path goes straight to CREATE_INCIDENT without them. newInstance stores the
 * caller's string under EXTRA_INFOS, extraInfos reads it back lazily, and both buttons build their
 * bundles with CreateIncidentFragment.createBundle using request type TECH_INFO_REQ_TYPE_OTHER.
 */
package it.valrebex.app.smartstoves.incident

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.belvadex.library.ext.bundleOf
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import it.valrebex.app.smartstoves.sdk.UserManager

class SelectIncidentFragment : BaseFragment<MvpContract.MvpView, MvpContract.EmptyMvpPresenter>(), MvpContract.MvpView {

    /**
     * Falls back to the empty string when there are no arguments or no string under EXTRA_INFOS.
     */
    private val extraInfos: String by lazy {
        arguments?.getString(EXTRA_INFOS) ?: ""
    }

    companion object {
        private var EXTRA_INFOS = "EXTRA_INFOS"

        /**
         * Wraps the single string in a new bundle under the EXTRA_INFOS key.
         */
        fun newInstance(infos: String): SelectIncidentFragment {
            val fragment = SelectIncidentFragment()
            fragment.arguments = bundleOf(
                EXTRA_INFOS to infos
            )
            return fragment
        }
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

    override fun createPresenter(): MvpContract.EmptyMvpPresenter = MvpContract.EmptyMvpPresenter()

    override fun getLayoutResId(): Int {
        return R.layout.fragment_wizard_select_incident
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val incidentProductsTitle = requireView().findViewById<TextView>(R.id.incidentProductsTitle)
        incidentProductsTitle.text = getString(R.string.select_incident_products_title, getString(R.string.app_name))

        val incidentCustomerButton = requireView().findViewById<Button>(R.id.incidentCustomerButton)
        incidentCustomerButton.setOnClickListener {
            // This bundle is built with CreateIncidentFragment.createBundle but is sent to
            // SELECT_INCIDENT_CUSTOMER, not to CREATE_INCIDENT. It keeps extraInfos together with
            // the after-sales type.
            router.navigateTo(
                Screens.SELECT_INCIDENT_CUSTOMER,
                CreateIncidentFragment.createBundle(
                    extraInfos,
                    UserManager.TECH_INFO_TYPE_AFTER_SALES,
                    UserManager.TECH_INFO_REQ_TYPE_OTHER
                )
            )
        }

        val incidentProductButton = requireView().findViewById<Button>(R.id.incidentProductButton)
        incidentProductButton.setOnClickListener {
            // The pre-sales path drops extraInfos and passes an empty string in its place.
            router.navigateTo(
                Screens.CREATE_INCIDENT,
                CreateIncidentFragment.createBundle(
                    "",
                    UserManager.TECH_INFO_TYPE_PRE_SALES,
                    UserManager.TECH_INFO_REQ_TYPE_OTHER
                )
            )
        }
    }
}
