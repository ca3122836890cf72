/*
 * Serial-entry screen: the button reads the text field and sends the serial back through the
 * router. Text starting with "http" goes to UserManager, whose callback gets the serial or an
 * error. Any other non-empty text is sent directly. The receiver reads the serial from result code
 * 800 under the key ASSOCIATE_SCAN_RESULT_KEY. The toolbar arrow exits with no result.
 */
package it.valrebex.app.smartstoves.associate

import android.content.Intent
import android.os.Bundle
import android.view.View
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.associate.presenter.AssociateScanContract
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.sdk.UserManager
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import kotlinx.android.synthetic.main.fragment_associate_scan.*

/**
 * Takes the serial printed on the stove's label, or the label's link, and hands the serial to the
 * stove list (result 800).
 */
class AssociateScanFragment : BaseFragment<AssociateScanContract.AssociateScanView, AssociateScanContract.AssociateScanPresenter>(),
        AssociateScanContract.AssociateScanView {

    companion object {
        @JvmStatic
        fun newInstance() = AssociateScanFragment()
    }

    override fun createPresenter() = AssociateScanContract.AssociateScanPresenter()

    override fun getLayoutResId() = R.layout.fragment_associate_scan

    override fun toolbarBuilder(): ToolbarBuilder = ToolbarBuilder.Builder()
            .withId(R.id.toolbar)
            .withImage(R.drawable.logo_toolbar)
            .withNavigationIcon(R.drawable.toolbar_ic_arrow_back) { router.exit() }
            .build()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        associateScanButton.setOnClickListener {
            // Trimmed so that spaces around a typed serial are dropped; blank text matches neither
            // branch, so the button does nothing.
            val code = associateScanSerialText.text.toString().trim()
            // The code on the label is the stove's short link: the cloud resolves it to the serial.
            if (code.startsWith("http")) {
                UserManager.getInstance().resolveShortLink(code) { serial, e ->
                    serial?.let { sendSerial(it) }
                    // On failure, the exception message is shown in an alert and nothing is sent
                    // back.
                    e?.let { showAlertDialog(getString(R.string.dialog_error_title), it.message, getString(R.string.dialog_ok)) }
                }
            } else if (code.isNotEmpty()) {
                // For example, " AB123 " is sent as "AB123".
                sendSerial(code)
            }
        }
    }

    // exitWithResult closes this screen and delivers code 800 with the serial in a new Intent.
    private fun sendSerial(serial: String) = router.exitWithResult(800, Intent().putExtra("ASSOCIATE_SCAN_RESULT_KEY", serial))
}
