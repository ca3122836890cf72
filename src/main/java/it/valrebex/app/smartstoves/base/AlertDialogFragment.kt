/*
 * Shows a full-screen dialog with a transparent background, a title, a scrollable message, a
 * positive button and an optional negative button. Builder packs the texts and a request code into
 * the fragment's arguments, and onViewCreated reads them back into the layout. onAttach picks a
 * listener from the parent fragment first and then the host context, and it throws if neither
 * implements the interface. Each button click reports the request code and a button constant, then
 * dismisses the dialog. A back-key release reports a dismissal instead, and onDetach drops the
 * listener.
 */
package it.valrebex.app.smartstoves.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.text.method.ScrollingMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import it.valrebex.app.smartstoves.R

class AlertDialogFragment : DialogFragment() {

    /**
     * The button argument is DIALOG_NEGATIVE_BUTTON (0) or DIALOG_POSITIVE_BUTTON (1), and
     * requestCode repeats the Builder's value, or 0 if none was set.
     */
    interface AlertDialogFragmentListener {
        fun onAlertDialogButtonClick(dialogFragment: AlertDialogFragment, requestCode: Int, button: Long)
        fun onAlertDialogDismissed(dialogFragment: AlertDialogFragment, requestCode: Int)
    }

    class Builder {
        /**
         * Only the keys whose setter was called are present, and onViewCreated falls back to null
         * texts or request code 0 for the rest.
         */
        private val args = Bundle()

        fun setTitle(title: String): Builder {
            args.putString(ARG_TITLE, title)
            return this
        }

        fun setMessage(message: String): Builder {
            args.putString(ARG_MESSAGE, message)
            return this
        }

        fun setPositive(positiveText: String): Builder {
            args.putString(ARG_POSITIVE, positiveText)
            return this
        }

        fun setNegative(negativeText: String): Builder {
            args.putString(ARG_NEGATIVE, negativeText)
            return this
        }

        fun setRequestCode(requestCode: Int): Builder {
            args.putInt(ARG_REQUESTCODE, requestCode)
            return this
        }

        fun show(fragmentManager: FragmentManager) {
            // A fragment transaction committed after the state is saved would throw
            // IllegalStateException, so the dialog is silently not shown in that case.
            if (fragmentManager.isStateSaved) {
                return
            }
            AlertDialogFragment().apply {
                arguments = args
                // Every dialog uses the same tag, the class's simple name.
                show(fragmentManager, AlertDialogFragment::class.java.simpleName)
            }
            // Running the pending transaction here attaches the dialog before show returns,
            // instead of on a later loop pass.
            fragmentManager.executePendingTransactions()
        }
    }

    companion object {
        const val DIALOG_NEGATIVE_BUTTON = 0L
        const val DIALOG_POSITIVE_BUTTON = 1L

        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_MESSAGE = "ARG_MESSAGE"
        private const val ARG_POSITIVE = "ARG_POSITIVE"
        private const val ARG_NEGATIVE = "ARG_NEGATIVE"
        private const val ARG_REQUESTCODE = "ARG_REQUESTCODE"
    }

    private var listener: AlertDialogFragmentListener? = null
    private var requestCode: Int = 0

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The parent fragment wins over the activity, so a dialog shown through a fragment's child
        // manager (as BaseFragment does) reports to that fragment.
        listener = when {
            parentFragment is AlertDialogFragmentListener -> {
                parentFragment as AlertDialogFragmentListener
            }
            context is AlertDialogFragmentListener -> {
                context
            }
            else -> {
                throw ClassCastException("Calling activity or fragment must implement ${AlertDialogFragmentListener::class.java.simpleName} interface")
            }
        }
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout draws its own title text, so the window's title bar is removed before the
        // view is inflated.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.dialogMessageText).movementMethod = ScrollingMovementMethod.getInstance()
        requireView().findViewById<Button>(R.id.dialogPositiveButton).setOnClickListener {
            listener?.onAlertDialogButtonClick(this, requestCode, DIALOG_POSITIVE_BUTTON)
            // dismissAllowingStateLoss avoids the exception a plain dismiss would raise if the
            // click arrives after state was saved.
            dismissAllowingStateLoss()
        }
        requireView().findViewById<Button>(R.id.dialogNegativeButton).setOnClickListener {
            listener?.onAlertDialogButtonClick(this, requestCode, DIALOG_NEGATIVE_BUTTON)
            dismissAllowingStateLoss()
        }
        // If there are no arguments, the texts stay as the layout defines them and requestCode
        // stays 0.
        arguments?.let {
            requestCode = it.getInt(ARG_REQUESTCODE, 0)
            requireView().findViewById<TextView>(R.id.dialogTitleText).text = it.getString(ARG_TITLE)
            requireView().findViewById<TextView>(R.id.dialogMessageText).text = it.getString(ARG_MESSAGE)
            requireView().findViewById<Button>(R.id.dialogPositiveButton).text = it.getString(ARG_POSITIVE)
            (it.getString(ARG_NEGATIVE, null)).also {
                requireView().findViewById<Button>(R.id.dialogNegativeButton).text = it
                if (it == null || it.isBlank()) {
                    requireView().findViewById<Button>(R.id.dialogNegativeButton).visibility = View.GONE
                }
            }
        }
    }

    /** Support 28 has no Fragment.requireView. */
    fun requireView(): View = view!!

    override fun onResume() {
        super.onResume()
        dialog?.let {
            // The window is stretched to the whole screen and made transparent, so the inflated
            // layout supplies all visible framing.
            it.window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            it.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The listener is told on the key-up alone, so once per press. Returning false keeps
            // the default back handling, so the dialog still closes after the listener is told.
            it.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    listener?.onAlertDialogDismissed(this, requestCode)
                }
                false
            }
        }
    }

    override fun onDestroyView() {
        // For a retained instance, the dismiss message is cleared so that tearing the view down on
        // a configuration change does not dismiss the dialog.
        if (dialog != null && retainInstance) {
            dialog.setDismissMessage(null)
        }
        super.onDestroyView()
    }
}
