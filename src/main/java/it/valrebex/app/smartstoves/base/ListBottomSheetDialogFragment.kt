/*
 * Shows a bottom sheet with a vertically scrolling list of items and reports the chosen item and
 * the sheet's dismissal back to its host. The nested Builder packs title, items, starting index
 * and request code into the fragment's arguments, and onCreateDialog reads them back when it
 * builds the sheet. onAttach must find the host first, as the parent fragment or else the context,
 * because the selection and dismiss callbacks go through that stored listener. A tap on a row only
 * scrolls to it; the host hears about it when the layout manager reports the new selection. Every
 * callback carries the request code, so one host can tell several sheets apart.
 */
package it.valrebex.app.smartstoves.base

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.belvadex.library.ext.inflate

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.widget.FlingRecycleView
import it.valrebex.app.smartstoves.widget.GalleryLayoutManager

import java.io.Serializable

import kotlin.properties.Delegates

import kotlinx.android.extensions.LayoutContainer

class ListBottomSheetDialogFragment : BottomSheetDialogFragment() {

    interface ListBottomSheetDialogListener {
        fun onDismissed(dialogFragment: BottomSheetDialogFragment, requestCode: Int)
        fun onListItemChanged(dialogFragment: BottomSheetDialogFragment, requestCode: Int, position: Int, item: Any)
    }

    companion object {
        private val ARG_TITLE = "ARG_TITLE"
        private val ARG_ITEMS = "ARG_ITEMS"
        private val ARG_SELECTED_ITEM = "ARG_SELECTED_ITEM"
        private val ARG_REQUESTCODE = "ARG_REQUESTCODE"
    }

    private var requestCode = 0
    private var listener: ListBottomSheetDialogListener? = null

    /**
     * Dismisses the fragment once the sheet reports the hidden state, so that the dialog does not
     * stay open with nothing visible.
     */
    private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, @BottomSheetBehavior.State newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            //do nothing
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        val fragment = parentFragment
        // The parent fragment wins over the activity, so a sheet shown from a child fragment
        // manager reports to that fragment; if neither implements the listener, attaching fails
        // with ClassCastException.
        when (fragment) {
            is ListBottomSheetDialogListener -> listener = fragment
            else -> if (context is ListBottomSheetDialogListener) {
                listener = context
            } else {
                throw ClassCastException("Calling activity or fragment must implement "+ListBottomSheetDialogListener::class.java.simpleName+" interface")
            }
        }
    }

    /**
     * Dropping the reference stops later callbacks from reaching a host that is no longer
     * attached.
     */
    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        val contentView = View.inflate(context, R.layout.dialog_sheet, null)
        dialog.setContentView(contentView)

        // BottomSheetDialog wraps the content in a parent view that carries the behavior, so the
        // lookup has to use the parent and not contentView.
        val behavior = BottomSheetBehavior.from(contentView.parent as View)
        behavior.setBottomSheetCallback(bottomSheetBehaviorCallback)
        behavior.isHideable = false
        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        contentView.findViewById<ImageView>(R.id.dialogClose).setOnClickListener { dismiss() }

        // Bundle.getInt returns 0 when the key is absent, so a sheet built without setItems starts
        // at index 0.
        val selectedItem = arguments?.getInt(ARG_SELECTED_ITEM) ?: 0

        contentView.findViewById<FlingRecycleView>(R.id.dialogRecyclerView).apply {
            isFlingAble = true

            val layoutManager = GalleryLayoutManager(RecyclerView.VERTICAL)
            layoutManager.setCallbackInFling(false)
            layoutManager.attach(
                contentView.findViewById(R.id.dialogRecyclerView),
                selectedItem
            )
            // Rows shrink and fade as the absolute fraction grows: a fraction of 0.5 gives scale
            // 0.9 and alpha 0.7, and 1.0 gives scale 0.8 and alpha 0.4, with the pivot kept at the
            // row's centre.
            layoutManager.setItemTransformer { _, item, fraction ->
                item.pivotX = item.width / 2f
                item.pivotY = item.height / 2f
                val scale = 1f - Math.abs(fraction) * 0.2f
                item.scaleX = scale
                item.scaleY = scale
                item.alpha = 1f - Math.abs(fraction) * 0.6f
            }
            // The cast requires the adapter to be a ListItemAdapter, which is set on the same view
            // just below.
            layoutManager.setOnItemSelectedListener { recyclerView, item, position ->
                val selected = (recyclerView.adapter as ListItemAdapter).items[position]
                listener?.onListItemChanged(
                    this@ListBottomSheetDialogFragment,
                    requestCode,
                    position,
                    selected
                )
            }
            setLayoutManager(layoutManager)
        }

        contentView.findViewById<FlingRecycleView>(R.id.dialogRecyclerView).apply {
            val adapter = ListItemAdapter(object: ListItemAdapter.ListItemAdapterListener {
                override fun onItemClick(position: Int, item: Any) {
                    // A click does not report the item; it only scrolls there, and the selection
                    // listener above sends the item to the host.
                    contentView.findViewById<FlingRecycleView>(R.id.dialogRecyclerView).smoothScrollToPosition(position)
                }
            })
            // Unchecked cast of the deserialized list; with no arguments or no items key the list
            // is empty.
            adapter.items = arguments?.getSerializable(ARG_ITEMS) as List<Any>? ?: emptyList()
            setAdapter(adapter)
        }

        arguments?.let {
            // requestCode is assigned only here, so it stays 0 when the fragment has no arguments.
            requestCode = it.getInt(ARG_REQUESTCODE)
            // The two-argument getString falls back to the dialog_list_choose text when no title
            // was set.
            contentView.findViewById<TextView>(R.id.dialogTitleText).text = it.getString(
                ARG_TITLE,
                getString(R.string.dialog_list_choose)
            )
        }

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // The host is told before the base class tears the dialog down, together with the request
        // code read from the arguments.
        listener?.onDismissed(this, requestCode)
        super.onDismiss(dialog)
    }

    class Builder {
        private val args = Bundle()

        fun setTitle(title: String): Builder {
            args.putString(ARG_TITLE, title)
            return this
        }

        fun setItems(items: List<Any>, selectedItem: Int = 0): Builder {
            // The list must itself be Serializable (an ArrayList is) or this cast throws
            // ClassCastException.
            args.putSerializable(ARG_ITEMS, items as Serializable)
            args.putInt(ARG_SELECTED_ITEM, selectedItem)
            return this
        }

        fun setRequestCode(requestCode: Int): Builder {
            args.putInt(ARG_REQUESTCODE, requestCode)
            return this
        }

        fun show(fragmentManager: FragmentManager) {
            // After the manager has saved its state, a commit would throw, so show returns without
            // displaying anything.
            if (fragmentManager.isStateSaved) {
                return
            }

            val dialogFragment = ListBottomSheetDialogFragment()
            dialogFragment.arguments = args
            dialogFragment.show(
                fragmentManager,
                ListBottomSheetDialogFragment::class.java.simpleName
            )

            // Runs the add transaction at once, so the fragment is in the manager by the time show
            // returns.
            fragmentManager.executePendingTransactions()
        }
    }

    class ListItemAdapter(private val listener: ListItemAdapterListener) : RecyclerView.Adapter<ListItemViewHolder>() {
        /**
         * Any assignment to items redraws the whole list through notifyDataSetChanged.
         */
        var items by Delegates.observable(emptyList<Any>()) { _, _, _ -> notifyDataSetChanged() }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ListItemViewHolder(parent.inflate(R.layout.view_item_dialog_sheet))
        override fun onBindViewHolder(holder: ListItemViewHolder, position: Int) = holder.bind(items[position], listener)
        override fun getItemCount() = items.size

        interface ListItemAdapterListener {
            fun onItemClick(position: Int, item: Any)
        }
    }

    class ListItemViewHolder(override val containerView: View?) : RecyclerView.ViewHolder(containerView!!), LayoutContainer {

        fun bind(item: Any, listener: ListItemAdapter.ListItemAdapterListener) {
            (containerView as TextView).text = item.toString()
            // adapterPosition is read when the click happens, not when the row is bound, so it
            // follows later changes to the row's position.
            containerView?.setOnClickListener { listener.onItemClick(adapterPosition, item) }
        }
    }
}
