/*
 * Shows a text-entry dialog whose title, message, hint, starting text, button labels and request
 * code travel in an arguments Bundle filled by the nested Builder. On attach the parent fragment
 * or the activity becomes the listener, and it is cleared on detach. A button click reports the
 * request code, the button and, for the positive button only, the typed text, then dismisses the
 * dialog. Releasing the back key reports a dismissal instead. Builder.show does nothing once the
 * manager has saved its state.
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
import android.widget.LinearLayout
import it.valrebex.app.smartstoves.R
import kotlinx.android.synthetic.main.dialog_edit.*

@Suppress("unused")
class EditDialogFragment : DialogFragment() {

    // Button codes are passed as the Long button argument, so hosts can tell positive from
    // negative.
    companion object {
        const val DIALOG_NEGATIVE_BUTTON = 0L
        const val DIALOG_POSITIVE_BUTTON = 1L

        /**
         * Keys written by Builder and read back in onViewCreated; both sides must use the same
         * constant.
         */
        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_MESSAGE = "ARG_MESSAGE"
        private const val ARG_HINT = "ARG_HINT"
        private const val ARG_TEXT = "ARG_TEXT"
        private const val ARG_POSITIVE = "ARG_POSITIVE"
        private const val ARG_NEGATIVE = "ARG_NEGATIVE"
        private const val ARG_REQUESTCODE = "ARG_REQUESTCODE"
    }

    //----------
    // Listener
    //----------

    interface EditDialogFragmentListener {
        /**
         * text holds the edit field's content for the positive button and is null for the negative
         * one.
         */
        fun onEditDialogButtonClick(dialogFragment: EditDialogFragment, requestCode: Int, button: Long, text: String?)
        fun onEditDialogDismissed(dialogFragment: EditDialogFragment, requestCode: Int)
    }

    private var listener: EditDialogFragmentListener? = null
    // Stays 0 when no request code was set, because getInt falls back to 0.
    private var requestCode = 0

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // The parent fragment is checked first, so a dialog shown from a child fragment manager
        // reports to that fragment even if the activity also implements the interface. With
        // neither, attaching throws ClassCastException.
        listener = when {
            parentFragment is EditDialogFragmentListener -> parentFragment as EditDialogFragmentListener
            context is EditDialogFragmentListener -> context
            else -> throw ClassCastException("Calling activity or fragment must implement ${EditDialogFragmentListener::class.java.simpleName} interface")
        }
    }

    override fun onDetach() {
        // Cleared so that later callbacks hit the null-safe calls and are dropped.
        listener = null

        super.onDetach()
    }

    //-----------------
    // Fragment Cycle
    //-----------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The title bar is removed before the content is set, as requestWindowFeature requires;
        // the layout shows the title in its own text view.
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        // attachToRoot is false because DialogFragment places the returned view into the dialog
        // itself.
        return inflater.inflate(R.layout.dialog_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set scrolling movement + listeners
        dialogMessageText.movementMethod = ScrollingMovementMethod.getInstance()
        dialogPositiveButton.setOnClickListener {
            // The host is told before dismiss runs, so it receives the text while the dialog still
            // exists.
            listener?.onEditDialogButtonClick(this, requestCode, DIALOG_POSITIVE_BUTTON, dialogEditText.text.toString())
            dismiss()
        }
        dialogNegativeButton.setOnClickListener {
            // The negative button never reports the field's content.
            listener?.onEditDialogButtonClick(this, requestCode, DIALOG_NEGATIVE_BUTTON, null)
            dismiss()
        }

        // Bind
        arguments?.run {
            // A key that was never set reads as a null string, which leaves that view's text
            // empty.
            requestCode = getInt(ARG_REQUESTCODE, 0)

            dialogTitleText.text = getString(ARG_TITLE)
            dialogMessageText.text = getString(ARG_MESSAGE)
            dialogEditText.hint = getString(ARG_HINT)
            dialogEditText.setText(getString(ARG_TEXT))
            dialogPositiveButton.text = getString(ARG_POSITIVE)

            // For example, setNegative with a label of only spaces is blank, so the button is
            // hidden. Never calling setNegative gives null and also hides it, leaving only the
            // positive button.
            val negative = getString(ARG_NEGATIVE, null)
            dialogNegativeButton.text = negative
            if (negative == null || negative.isBlank()) {
                dialogNegativeButton.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (dialog != null) {
            // The window fills the screen with a transparent background, so the inflated layout
            // alone decides what is visible.
            dialog.window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // The listener is told on the key-up alone, so once per press. Returning false leaves
            // back handling to the dialog, which still dismisses it after the listener is told.
            dialog.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    listener?.onEditDialogDismissed(this, requestCode)
                }

                false
            }
        }
    }

    override fun onDestroyView() {
        // With retainInstance on, the dismiss message is cleared so that tearing down the view
        // does not dismiss the retained dialog.
        if (dialog != null && retainInstance) {
            dialog.setDismissMessage(null)
        }

        super.onDestroyView()
    }

    //---------
    // Builder
    //---------

    class Builder {
        /**
         * A single Bundle per Builder becomes the fragment's arguments, so a second show from the
         * same builder reuses this Bundle.
         */
        private val args = Bundle()

        @Suppress("unused")
        fun setTitle(title: String): Builder {
            args.putString(ARG_TITLE, title)
            return this
        }

        @Suppress("unused")
        fun setMessage(message: String): Builder {
            args.putString(ARG_MESSAGE, message)
            return this
        }

        @Suppress("unused")
        fun setHint(hint: String): Builder {
            args.putString(ARG_HINT, hint)
            return this
        }

        @Suppress("unused")
        fun setText(text: String): Builder {
            args.putString(ARG_TEXT, text)
            return this
        }

        @Suppress("unused")
        fun setPositive(positiveText: String): Builder {
            args.putString(ARG_POSITIVE, positiveText)
            return this
        }

        @Suppress("unused")
        fun setNegative(negativeText: String): Builder {
            args.putString(ARG_NEGATIVE, negativeText)
            return this
        }

        @Suppress("unused")
        fun setRequestCode(requestCode: Int): Builder {
            args.putInt(ARG_REQUESTCODE, requestCode)
            return this
        }

        @Suppress("unused")
        fun show(fragmentManager: FragmentManager) {
            // Once state is saved, committing the show transaction would throw
            // IllegalStateException, so the request is dropped rather than queued.
            if (fragmentManager.isStateSaved) {
                return
            }

            val dialogFragment = EditDialogFragment()
            dialogFragment.arguments = args
            dialogFragment.show(fragmentManager, EditDialogFragment::class.java.simpleName)

            // Runs the transaction now, so the fragment is added under its class-name tag by the
            // time show returns.
            fragmentManager.executePendingTransactions()
        }
    }
}
