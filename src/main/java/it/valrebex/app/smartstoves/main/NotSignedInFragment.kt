/*
 * Shows the screen for a user who is not signed in: the presenter scans for assets and reports
 * through onScanStarted and onScanCompleted, which switch the visible group between scanning,
 * assets found and assets not found. When a scan finds nothing, a timer of 15 seconds that calls
 * scanAssets is reset. The buttons only navigate through the router, to sign-in, sign-up, the
 * wizard, the assets list, external pages or email, and the guide link picks a page from the
 * device language.
 */
package it.valrebex.app.smartstoves.main

import android.os.Bundle
import android.support.constraint.Group
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.belvadex.library.ext.gone
import com.belvadex.library.ext.visible
import com.belvadex.library.utils.Repeat
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.main.presenter.NotSignedInContract
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import java.util.Locale

class NotSignedInFragment :
    BaseFragment<NotSignedInContract.NotSignedInView, NotSignedInContract.NotSignedInPresenter>(),
    NotSignedInContract.NotSignedInView {

    /**
     * Set up with Repeat.Once and a 15-second interval to call scanAssets; it is reset only after
     * a scan that found no assets.
     */
    private val scanTimer: Repeat = Repeat.Once(Repeat.Interval.Seconds(15), {
        mvpPresenter.scanAssets()
    })

    override fun getLayoutResId() = R.layout.fragment_not_signedin

    override fun showWizard() = router.navigateTo(Screens.PRESENT_WIZARD)

    override fun showAssetsList() = router.newRootScreen(Screens.ASSETS_LIST)

    override fun onScanStarted() {
        // The view!! calls throw if a presenter callback arrives after the view is destroyed.
        view!!.findViewById<Group>(R.id.mainScanGroup).visible()
        view!!.findViewById<Group>(R.id.mainAssetsFoundGroup).gone()
        view!!.findViewById<Group>(R.id.mainAssetsNotFoundGroup).gone()
    }

    override fun onScanCompleted(assetsFound: Boolean) {
        // All three groups are hidden first, so only one result group stays visible.
        view!!.findViewById<Group>(R.id.mainScanGroup).gone()
        view!!.findViewById<Group>(R.id.mainAssetsFoundGroup).gone()
        view!!.findViewById<Group>(R.id.mainAssetsNotFoundGroup).gone()

        if (assetsFound) {
            view!!.findViewById<Group>(R.id.mainAssetsFoundGroup).visible()
        } else {
            view!!.findViewById<Group>(R.id.mainAssetsNotFoundGroup).visible()

            scanTimer.reset()
        }
    }

    override fun createPresenter(): NotSignedInContract.NotSignedInPresenter {
        return NotSignedInContract.NotSignedInPresenter()
    }

    override fun toolbarBuilder(): ToolbarBuilder {
        return ToolbarBuilder.Builder().withId(R.id.toolbar).withImage(R.drawable.logo_toolbar).build()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.mainNotLoggedMessage).apply {
            // Puts the app name into the message's format placeholder; the sign-in button text is
            // built the same way.
            text = String.format(getString(R.string.main_not_logged_message), getString(R.string.app_name))
        }

        view.findViewById<Button>(R.id.mainSignInButton).apply {
            text = String.format(getString(R.string.not_signedin_signin), getString(R.string.app_name))
        }

        view.findViewById<Button>(R.id.mainSignInButton).setOnClickListener {
            router.navigateTo(Screens.PRESENT_SIGN_IN)
        }

        view.findViewById<Button>(R.id.mainSignUpButton).setOnClickListener {
            router.navigateTo(Screens.PRESENT_SIGN_UP)
        }

        view.findViewById<Button>(R.id.mainAssetsFoundButton).setOnClickListener {
            router.newRootScreen(Screens.ASSETS_LIST)
        }

        view.findViewById<Button>(R.id.mainAssetsNotFoundBuyButton).setOnClickListener {
            router.navigateTo(Screens.OPEN_EXTERNAL_URL, "http://cbox.example")
        }

        view.findViewById<Button>(R.id.mainAssetsNotFoundWizardButton).setOnClickListener {
            router.navigateTo(Screens.PRESENT_WIZARD)
        }

        // The language_code and guide_link arrays are read as parallel, with the same index in
        // each.
        view.findViewById<Button>(R.id.assetsGuideLinkText).setOnClickListener {
            context?.let { context ->
                val list = context.resources.getStringArray(R.array.language_code).asList()

                // A device language of "it" becomes "IT"; if the codes are [EN, IT] the index is 1
                // and the second guide is opened, while "fr" gives -1 and the first guide.
                val language = Locale.getDefault().language.toUpperCase()
                val index = list.indexOf(language)

                // Fall back to the first guide when the language is not listed
                val guide = context.resources
                    .getStringArray(R.array.guide_link)[if (index < 0) 0 else index]

                router.navigateTo(Screens.OPEN_EXTERNAL_URL, guide)
            }
        }

        view.findViewById<Button>(R.id.assetsSupportLinkText).apply {
            visible("app@stoves.example".isNotBlank())
        }

        view.findViewById<Button>(R.id.assetsSupportLinkText).setOnClickListener {
            router.navigateTo(Screens.SEND_EMAIL)
        }
    }

    /**
     * Both lifecycle overrides only call through to the base class.
     */
    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }
}
