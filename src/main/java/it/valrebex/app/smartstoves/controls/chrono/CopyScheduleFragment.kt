/*
 * Runs a copy session on a ChronoView showing the asset's chrono, starting as soon as the view is
 * created. Each schedule tap refreshes the copy button and the prompt from the view's
 * hasDaysToCopy and hasEdited flags. Pressing the button stops the session, and the view's
 * completion callback asks the presenter to send the timer. The presenter then drives showLoading
 * and onChronoLoaded, while the close icon leaves without sending anything.
 */
package it.valrebex.app.smartstoves.controls.chrono

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.controls.chrono.presenter.ChronoContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import it.valrebex.app.smartstoves.widget.ChronoView

class CopyScheduleFragment :
    BaseFragment<ChronoContract.ChronoView, ChronoContract.ChronoPresenter>(),
    ChronoContract.ChronoView {
    /**
     * Read lazily because the arguments exist only once newInstance has set them, and
     * createPresenter reads this too. If the argument is missing, casting null to Asset throws.
     */
    private val asset: Asset by lazy {
        arguments?.getSerializable(ARG_ASSET) as Asset
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Leaves the screen without sending anything.
        requireView().findViewById<ImageView>(R.id.chronoCopyClose).setOnClickListener {
            router.exit()
        }
        requireView().findViewById<ChronoView>(R.id.chronoChronoCopyView).chrono = asset.chrono
        // The button starts disabled and dimmed to 0.3 alpha until a tap leaves days to copy.
        requireView().findViewById<Button>(R.id.chronoCopyButton).isEnabled = false
        requireView().findViewById<Button>(R.id.chronoCopyButton).alpha = .3f
        requireView().findViewById<Button>(R.id.chronoCopyButton).setOnClickListener {
            // The button only ends the session; the upload starts from onCopySessionCompleted
            // below.
            requireView().findViewById<ChronoView>(R.id.chronoChronoCopyView).stopCopySession(true)
        }
        requireView().findViewById<ChronoView>(R.id.chronoChronoCopyView).onCopySessionStarted = {
            requireView().findViewById<TextView>(R.id.chronoCopyMessage).text =
                getString(R.string.chrono_copy_start_copy)
        }
        requireView().findViewById<ChronoView>(R.id.chronoChronoCopyView).onCopySessionCompleted = {
            mvpPresenter.sendTimer()
        }
        // Recomputed on every tap: if hasDaysToCopy is true the button is enabled at alpha 1,
        // otherwise it is disabled at 0.3. The prompt switches to the copy-to text once hasEdited
        // is true.
        requireView().findViewById<ChronoView>(R.id.chronoChronoCopyView).onScheduleClick = { day, time ->
            requireView().findViewById<Button>(R.id.chronoCopyButton).isEnabled =
                requireView().findViewById<ChronoView>(R.id.chronoChronoCopyView).hasDaysToCopy
            requireView().findViewById<Button>(R.id.chronoCopyButton).alpha =
                if (requireView().findViewById<Button>(R.id.chronoCopyButton).isEnabled) 1f else .3f
            requireView().findViewById<TextView>(R.id.chronoCopyMessage).text =
                if (requireView().findViewById<ChronoView>(R.id.chronoChronoCopyView).hasEdited) {
                    getString(R.string.chrono_copy_copy_to)
                } else {
                    getString(R.string.chrono_copy_start_copy)
                }
        }
        // Started last, after every callback is assigned, so anything the start fires already has
        // its handler.
        requireView().findViewById<ChronoView>(R.id.chronoChronoCopyView).startCopySession()
    }

    override fun showLoading(show: Boolean) {
        // Shows progressDialog in the child fragment manager while a presenter call runs and
        // cancels it when the call returns.
        if (show) progressDialog.show(childFragmentManager) else progressDialog.cancel()
    }

    /**
     * An error shows a dialog and the user stays here with the copy kept; only a success closes
     * the screen.
     */
    override fun onChronoLoaded(exception: SmartStovesApiException?) {
        if (exception != null) {
            showAlertDialog(
                title = getString(R.string.dialog_error_title),
                message = exception.message,
                positiveButton = getString(R.string.dialog_ok)
            )
        } else {
            router.finishChain()
        }
    }

    override fun createPresenter() = ChronoContract.ChronoPresenter(asset)

    override fun toolbarBuilder(): ToolbarBuilder = ToolbarBuilder.NO_TOOLBAR

    override fun getLayoutResId(): Int = R.layout.fragment_chrono_copy

    companion object {
        private const val ARG_ASSET = "ARG_ASSET"

        @JvmStatic
        fun newInstance(asset: Asset): CopyScheduleFragment {
            val instance = CopyScheduleFragment()
            val args = Bundle()
            // Stored under ARG_ASSET and read back by the lazy asset property.
            args.putSerializable(ARG_ASSET, asset)
            instance.arguments = args
            return instance
        }
    }
}
