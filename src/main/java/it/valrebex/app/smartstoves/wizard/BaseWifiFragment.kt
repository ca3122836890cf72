/*
 * Base class for the Wi-Fi wizard screens that sets up a shared toolbar with a logo and the wizard
 * menu. It adds a back arrow unless a subclass's canGoBack returns false. The close menu item
 * opens a confirmation dialog tagged with a private request code. When that dialog's answer comes
 * back as the negative button, navigation restarts at the assets list.
 */
package it.valrebex.app.smartstoves.wizard

import android.support.v7.widget.Toolbar
import android.view.MenuItem

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.AlertDialogFragment
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder

/**
 * Base fragment for the Wi-Fi wizard screens.
 *
 * @see [BaseFragment]
 */
abstract class BaseWifiFragment<V : MvpContract.MvpView, P : MvpContract.MvpPresenter<V>> :
    BaseFragment<V, P>(), Toolbar.OnMenuItemClickListener {

    private val REQUEST_CODE_CLOSE_WIFI_WIZ = 1000

    override fun onAlertDialogButtonClick(dialogFragment: AlertDialogFragment, requestCode: Int, button: Long) {
        super.onAlertDialogButtonClick(dialogFragment, requestCode, button)
        // Only the negative button of this dialog's request code leaves the wizard, replacing the
        // whole navigation stack with the assets list; other buttons and codes get only the
        // superclass handling.
        if (requestCode == REQUEST_CODE_CLOSE_WIFI_WIZ && button == AlertDialogFragment.DIALOG_NEGATIVE_BUTTON) {
            router.newRootScreen(Screens.ASSETS_LIST)
        }
    }

    override fun toolbarBuilder(): ToolbarBuilder {
        val builder = ToolbarBuilder.Builder()
            .withId(R.id.toolbar)
            .withImage(R.drawable.logo_toolbar)
            .withMenu(R.menu.menu_wizard, this)
        // The back arrow calls router.exit, and it is added only while canGoBack returns true.
        if (canGoBack()) {
            builder.withNavigationIcon(R.drawable.toolbar_ic_arrow_back) {
                router.exit()
            }
        }
        return builder.build()
    }

    protected fun onCloseClick() {
        showAlertDialog(
            getString(R.string.dialog_wizard_close_title),
            getString(R.string.dialog_wizard_close_message),
            getString(R.string.dialog_wizard_close_ok),
            getString(R.string.dialog_wizard_close_ko),
            REQUEST_CODE_CLOSE_WIFI_WIZ
        )
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.actionClose) {
            onCloseClick()
        }
        // Returns false for every item, the close item included, so no click is reported as
        // consumed.
        return false
    }

    /**
     * Subclasses override this to hide the toolbar back arrow.
     */
    protected open fun canGoBack(): Boolean {
        return true
    }
}
