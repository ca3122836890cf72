/*
 * Shows a form for sending a support request. The user types text and, for the pre-sales type
 * only, picks a category from a bottom-sheet list. On send, non-blank text goes to the presenter
 * along with a fixed subject, the extra info and tech type from the arguments, and a request type.
 * That type comes from the chosen category, or from the arguments for other tech types. The
 * presenter reports back through showLoading and onCreateIncidentCompleted, and clicking the
 * resulting alert's button closes the screen.
 */
package it.valrebex.app.smartstoves.incident

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.belvadex.library.ext.bundleOf
import com.belvadex.library.ext.visible
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.AlertDialogFragment
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.base.ListBottomSheetDialogFragment
import it.valrebex.app.smartstoves.incident.presenter.CreateIncidentContract
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import it.valrebex.app.smartstoves.sdk.UserManager

class CreateIncidentFragment : BaseFragment<CreateIncidentContract.CreateIncidentView, CreateIncidentContract.CreateIncidentPresenter>(), CreateIncidentContract.CreateIncidentView, ListBottomSheetDialogFragment.ListBottomSheetDialogListener {

    private val RC_SUCCESS = 100

    /**
     * Index into the category list, 0 until the user picks one. An untouched pre-sales form
     * therefore sends the product information type.
     */
    private var categorySelected = 0

    /**
     * Read from the arguments on first use. It is empty when the arguments or the key are missing.
     */
    private val extraInfos: String by lazy {
        arguments?.getString(EXTRA_INFOS) ?: ""
    }

    /**
     * Falls back to pre-sales when the arguments, the key or its value is missing.
     */
    private val techType: String by lazy {
        arguments?.getString(EXTRA_TECH_TYPE, UserManager.TECH_INFO_TYPE_PRE_SALES) ?: UserManager.TECH_INFO_TYPE_PRE_SALES
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.createIncidentSendButton).setOnClickListener {
            createIncident()
        }

        // The category label and picker are shown only for pre-sales requests. Other types take
        // their request type from the arguments instead.
        view.findViewById<TextView>(R.id.createIncidentContentCategoryLabel).visible(techType == UserManager.TECH_INFO_TYPE_PRE_SALES)
        view.findViewById<TextView>(R.id.createIncidentContentCategory).visible(techType == UserManager.TECH_INFO_TYPE_PRE_SALES)
        view.findViewById<TextView>(R.id.createIncidentContentCategory).setOnClickListener {
            chooseCategory()
        }
    }

    private fun chooseCategory() {

        val categories = context?.resources?.getStringArray(R.array.incident_categoryies)?.toList() ?: emptyList()

        val checkedItem = view!!.findViewById<TextView>(R.id.createIncidentContentCategory).text
        // indexOf gives -1 when the label text equals no category. That index is passed as the
        // pre-checked item.
        val currentItem = categories.indexOf(checkedItem)

        ListBottomSheetDialogFragment.Builder()
                .setItems(categories, currentItem)
                .setRequestCode(REQUEST_CODE_CATEGORY)
                .show(childFragmentManager)
    }

    override fun onListItemChanged(dialogFragment: BottomSheetDialogFragment, requestCode: Int, position: Int, item: Any) {
        when (requestCode) {
            REQUEST_CODE_CATEGORY -> {
                // Only the position is kept. createIncident maps it to a request type, so the
                // category array's order must match that mapping.
                categorySelected = position
                view!!.findViewById<TextView>(R.id.createIncidentContentCategory).text = item.toString()

            }
        }
    }

    /**
     * Dismissing the list without picking keeps the previous category.
     */
    override fun onDismissed(dialogFragment: BottomSheetDialogFragment, requestCode: Int) {
        // do nothing
    }

    override fun onAlertDialogButtonClick(dialogFragment: AlertDialogFragment, requestCode: Int, which: Long) {
        super.onAlertDialogButtonClick(dialogFragment, requestCode, which)

        when (requestCode) {
            // Any button of the result alert closes the screen, since which is never checked.
            RC_SUCCESS -> router.exit()
        }
    }

    private fun createIncident() {

        val text = view!!.findViewById<EditText>(R.id.createIncidentContentText).text.toString()

        // Blank or whitespace-only text returns without sending and without any message.
        if (text.isBlank()) return

        // Pre-sales maps the position: 0 to product information, 1 to product support, anything
        // else to other (position 2 gives other). Other tech types use the argument value,
        // defaulting to product support.
        val techReqType = if (techType == UserManager.TECH_INFO_TYPE_PRE_SALES) {
            when (categorySelected) {
                0 -> UserManager.TECH_INFO_REQ_TYPE_PRODUCT_INFORMATION
                1 -> UserManager.TECH_INFO_REQ_TYPE_PRODUCT_SUPPORT
                else -> UserManager.TECH_INFO_REQ_TYPE_OTHER
            }
        }
        else {
            arguments?.getString(EXTRA_TECH_REQ_TYPE, UserManager.TECH_INFO_REQ_TYPE_PRODUCT_SUPPORT) ?: UserManager.TECH_INFO_REQ_TYPE_PRODUCT_SUPPORT
        }

        mvpPresenter.createIncident(text, getString(R.string.support_email_subject), extraInfos, techType, techReqType)
    }

    override fun createPresenter(): CreateIncidentContract.CreateIncidentPresenter {
        return CreateIncidentContract.CreateIncidentPresenter()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_create_incident
    }

    override fun showLoading(show: Boolean) {
        if (show) {
            progressDialog.show(childFragmentManager)
        } else {
            progressDialog.cancel()
        }
    }

    override fun onCreateIncidentCompleted(success: Boolean) {
        if (success) {
            // Success and failure both use RC_SUCCESS, so either alert closes the screen when its
            // button is clicked.
            showAlertDialog(
                    message = getString(R.string.dialog_create_incident_success_message),
                    positiveButton = getString(android.R.string.ok),
                    requestCode = RC_SUCCESS)
        }
        else
        {
            showAlertDialog(
                    message = getString(R.string.dialog_create_incident_error_message),
                    positiveButton = getString(android.R.string.ok),
                    requestCode = RC_SUCCESS)
        }
    }

    override fun toolbarBuilder(): ToolbarBuilder {
        return ToolbarBuilder.Builder()
                .withId(R.id.toolbar)
                .withImage(R.drawable.logo_toolbar)
                .withNavigationIcon(R.drawable.toolbar_ic_arrow_back) { router.exit() }
                .build()
    }

    companion object {

        const val EXTRA_INFOS = "EXTRA_INFOS"
        const val EXTRA_TECH_TYPE = "EXTRA_TECH_TYPE"
        const val EXTRA_TECH_REQ_TYPE = "EXTRA_TECH_REQ_TYPE"

        /**
         * Request code that routes the category list's callbacks into onListItemChanged.
         */
        private var REQUEST_CODE_CATEGORY = 1234

        /**
         * Builds arguments under the same keys that the lazy properties and createIncident read.
         * Pass the result to newInstance.
         */
        fun createBundle(
            infos: String,
            techType: String,
            techReqType: String
        ): Bundle {
            return bundleOf(
                    EXTRA_INFOS to infos,
                    EXTRA_TECH_TYPE to techType,
                    EXTRA_TECH_REQ_TYPE to techReqType
            )
        }

        fun newInstance(data: Bundle): CreateIncidentFragment {
            val fragment = CreateIncidentFragment()
            fragment.arguments = data
            return fragment
        }
    }
}
