/*
 * Second step of the incident wizard. It offers two buttons, and both open the CREATE_INCIDENT
 * screen as after-sales requests. One is tagged with TECH_INFO_REQ_TYPE_CBOX_CONFIGURATION and the
 * other with TECH_INFO_REQ_TYPE_PRODUCT_SUPPORT. The string found in the arguments under
 * EXTRA_INFOS is passed unchanged into whichever bundle CreateIncidentFragment.createBundle
 * builds. The toolbar's back arrow leaves through router.exit().
 */
package it.valrebex.app.smartstoves.incident

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import it.valrebex.app.smartstoves.sdk.UserManager

class SelectIncidentCustomerFragment : BaseFragment<MvpContract.MvpView, MvpContract.EmptyMvpPresenter>(), MvpContract.MvpView {

    /**
     * Read lazily on first use, which is after newInstance has attached the arguments. If there
     * are no arguments, or no string under EXTRA_INFOS, the value becomes the empty string.
     */
    private val extraInfos: String by lazy {
        arguments?.getString(EXTRA_INFOS) ?: ""
    }

    companion object {
        private var EXTRA_INFOS = "EXTRA_INFOS"

        /**
         * Attaches the given bundle as it is, so the caller decides which keys exist. extraInfos
         * only finds a value if this bundle holds a string under EXTRA_INFOS.
         */
        fun newInstance(data: Bundle): SelectIncidentCustomerFragment {
            val fragment = SelectIncidentCustomerFragment()
            fragment.arguments = data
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
        return R.layout.fragment_wizard_select_incident_customer
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val incidentProductsTitle = requireView().findViewById<TextView>(R.id.incidentProductsTitle)
        // The title format takes the app name as its argument.
        incidentProductsTitle.text = getString(R.string.select_incident_products_first_title, getString(R.string.app_name))

        val incidentCustomerButton = requireView().findViewById<Button>(R.id.incidentCustomerButton)
        // Both buttons use type TECH_INFO_TYPE_AFTER_SALES and the same extraInfos. They differ
        // only in the request type.
        incidentCustomerButton.setOnClickListener {
            router.navigateTo(
                Screens.CREATE_INCIDENT,
                CreateIncidentFragment.createBundle(
                    extraInfos,
                    UserManager.TECH_INFO_TYPE_AFTER_SALES,
                    UserManager.TECH_INFO_REQ_TYPE_CBOX_CONFIGURATION
                )
            )
        }

        val incidentProductButton = requireView().findViewById<Button>(R.id.incidentProductButton)
        incidentProductButton.setOnClickListener {
            router.navigateTo(
                Screens.CREATE_INCIDENT,
                CreateIncidentFragment.createBundle(
                    extraInfos,
                    UserManager.TECH_INFO_TYPE_AFTER_SALES,
                    UserManager.TECH_INFO_REQ_TYPE_PRODUCT_SUPPORT
                )
            )
        }
    }
}
