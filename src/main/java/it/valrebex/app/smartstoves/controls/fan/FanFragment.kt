/*
 * Shows the fan controls for one stove asset: mode buttons, speed increment and decrement, an
 * on/off switch, a horizontal gallery for choosing which fan to drive, and up to three temperature
 * readouts. User actions go straight to the presenter, and the presenter calls back into the show
 * methods, onFanChange, showLoading and onCommandSent to update the views. The asset must arrive
 * in the arguments, as newInstance puts it there, because createPresenter reads it. The gallery's
 * selected position is written into the presenter's currentFan, and the fan count is read from the
 * presenter once, when the view is created.
 */
package it.valrebex.app.smartstoves.controls.fan

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belvadex.library.ext.getStringByName
import com.belvadex.library.ext.inflate
import com.belvadex.library.ext.toastShort
import com.belvadex.library.ext.visible
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.controls.fan.presenter.FanContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetValue
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.utils.formatDegrees
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import it.valrebex.app.smartstoves.widget.GalleryLayoutManager
import kotlinx.android.synthetic.main.fragment_control_fan.view.*
import kotlin.math.abs

class FanFragment : BaseFragment<FanContract.FanView, FanContract.FanPresenter>(), FanContract.FanView {

    companion object {
        private val ARG_ASSET = "ARG_ASSET"

        @JvmStatic
        fun newInstance(asset: Asset): FanFragment {
            val fragment = FanFragment()
            val args = Bundle()
            args.putSerializable(ARG_ASSET, asset)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Read on first access, which is createPresenter. If the arguments or the key are missing, the
     * cast of null to the non-null Asset type throws.
     */
    private val asset: Asset by lazy { arguments?.getSerializable(ARG_ASSET) as Asset }

    override fun createPresenter(): FanContract.FanPresenter = FanContract.FanPresenter(asset)

    override fun toolbarBuilder() = ToolbarBuilder.NO_TOOLBAR

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().controlFanProportionalButton.setOnClickListener { mvpPresenter.setProportialMode() }
        requireView().controlFanAutoButton.setOnClickListener { mvpPresenter.setAutoMode() }
        requireView().controlFanHightButton.setOnClickListener { mvpPresenter.setHightMode() }
        requireView().controlFanSilentAllButton.setOnClickListener { mvpPresenter.setSilentAllMode() }

        // After each step the button is re-enabled from the presenter's bound, so it greys out at
        // the limit. The opposite button is refreshed later by onFanChange.
        requireView().assetFanIncrementButton.setOnClickListener {
            mvpPresenter.incrementFan()
            requireView().assetFanIncrementButton.isEnabled = mvpPresenter.canIncrement()
        }
        requireView().assetFanDecrementButton.setOnClickListener {
            mvpPresenter.decrementFan()
            requireView().assetFanDecrementButton.isEnabled = mvpPresenter.canDecrement()
        }

        // The isPressed check keeps programmatic changes from showStatus from sending setOn or
        // setOff back to the presenter. Setting isChecked fires this listener too.
        requireView().assetFanOnOffSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                if (isChecked) {
                    mvpPresenter.setOn()
                } else {
                    mvpPresenter.setOff()
                }
            }
        }

        // With flinging off, the gallery moves one item at a time, so a selection always matches a
        // single fan.
        requireView().assetFanRecyclerView.isFlingAble = false
        with(requireView().assetFanRecyclerView) {
            val mgr = GalleryLayoutManager(RecyclerView.HORIZONTAL)
            mgr.setCallbackInFling(false)
            mgr.attach(this)
            // direction is the item's offset from the centre. At 0 the item has scale 1 and alpha
            // 1. At 0.5 it has scale 0.9 and alpha 0.7, and at 1 it has scale 0.8 and alpha 0.4.
            // The pivot is set to the middle so the item shrinks around its centre.
            mgr.setItemTransformer { _, item, direction ->
                item.pivotX = item.width / 2f
                item.pivotY = item.height / 2f
                val scale = 1 - 0.2f * abs(direction)
                item.scaleX = scale
                item.scaleY = scale
                item.alpha = 1 - 0.6f * abs(direction)

            }
            // The position is zero-based, so the first fan sets currentFan to 0.
            mgr.setOnItemSelectedListener { _, _, position ->
                mvpPresenter.currentFan = position
            }

            layoutManager = mgr
        }

        // Tapping a fan name only scrolls the gallery to that position. currentFan changes only in
        // the selection listener above.
        requireView().assetFanRecyclerView.adapter = FansAdapter {
            requireView().assetFanRecyclerView.smoothScrollToPosition(it)
        }.apply {
            // Set inside apply, before the adapter is assigned, so the first layout already uses
            // the presenter's count without needing a change notification.
            numOfFans = mvpPresenter.numberOfFans()
        }
    }

    override fun getLayoutResId() = R.layout.fragment_control_fan

    /**
     * All three mode buttons are cleared first, so at most one stays selected. Any other mode
     * value leaves them all unselected and the value text unchanged.
     */
    override fun showAssetInMode(mode: Int) {
        requireView().controlFanProportionalButton.isSelected = false
        requireView().controlFanAutoButton.isSelected = false
        requireView().controlFanHightButton.isSelected = false
        when (mode) {
            AssetValue.MODE_FAN_HIGH -> {
                requireView().controlFanHightButton.isSelected = true
                requireView().assetFanValueText.text = "H"
            }
            AssetValue.MODE_FAN_AUTO -> {
                requireView().controlFanAutoButton.isSelected = true
                requireView().assetFanValueText.text = "A"
            }
            AssetValue.MODE_FAN_PROPORTIONAL -> {
                requireView().controlFanProportionalButton.isSelected = true
                requireView().assetFanValueText.text = "P"
            }
        }
    }

    override fun showZeroSpeedFanMode(show: Boolean) {
        requireView().controlFanSilentAllButton.visible(show)
    }

    override fun showAutoMode(show: Boolean) {
        requireView().controlFanAutoButton.visible(show)
    }

    override fun showHighMode(show: Boolean) {
        requireView().controlFanHightButton.visible(show)
    }

    override fun showProportionalMode(show: Boolean) {
        requireView().controlFanProportionalButton.visible(show)
    }

    /**
     * The text is filled even when show is false. descId is a string resource name resolved at run
     * time, and context!! throws if the fragment is detached.
     */
    override fun showTemp1(show: Boolean, value: String, descId: String) {
        requireView().assetTemp1Value.visible(show)
        requireView().assetTemp1Value.text = value.formatDegrees()
        requireView().assetTemp1Desc.visible(show)
        requireView().assetTemp1Desc.text = context!!.getStringByName(descId)
    }

    /**
     * Unlike the other readouts, this one has no visibility flag and is never hidden here.
     */
    override fun showTemp2(value: String, descId: String) {
        requireView().assetTemp2Value.text = value.formatDegrees()
        requireView().assetTemp2Desc.text = context!!.getStringByName(descId)
    }

    override fun showTemp3(show: Boolean, value: String, descId: String) {
        requireView().assetTemp3Value.visible(show)
        requireView().assetTemp3Value.text = value.formatDegrees()
        requireView().assetTemp3Desc.visible(show)
        requireView().assetTemp3Desc.text = context!!.getStringByName(descId)
    }

    /**
     * For example, value 0 gives "OFF", value 1 with max 1 gives "ON", and value 3 with max 5
     * gives "3". This overwrites any mode letter set by showAssetInMode, so the last of the two
     * calls decides the text.
     */
    override fun onFanChange(value: Int, max: Int) {
        with(requireView().assetFanValueText) {
            text = when {
                value == 0 -> {
                    "OFF"
                }
                value == max && max == 1 -> {
                    "ON"
                }
                else -> {
                    value.toString()
                }
            }
        }

        requireView().assetFanIncrementButton.isEnabled = mvpPresenter.canIncrement()
        requireView().assetFanDecrementButton.isEnabled = mvpPresenter.canDecrement()
    }

    override fun showStatus(on: Boolean) {
        requireView().assetFanOnOffSwitch.isChecked = on
    }

    /**
     * While loading, both speed buttons are disabled regardless of bounds. Once loading ends, they
     * return to what the presenter allows.
     */
    override fun showLoading(show: Boolean) {
        if (show) {
            progressDialog.show(childFragmentManager)
        } else {
            progressDialog.cancel()
        }
        requireView().assetFanIncrementButton.isEnabled = !show && mvpPresenter.canIncrement()
        requireView().assetFanDecrementButton.isEnabled = !show && mvpPresenter.canDecrement()
    }

    /**
     * A null exception means the command succeeded and shows a toast. Otherwise the exception's
     * message is shown in an alert dialog.
     */
    override fun onCommandSent(exception: SmartStovesApiException?) {
        if (exception != null) {
            showAlertDialog(
                getString(R.string.dialog_error_title), exception.message,
                getString(R.string.dialog_ok)
            )
        } else {
            context!!.toastShort(R.string.command_sent)
        }
    }

    /**
     * Lists one name per fan and reports taps through clickListener with the tapped position.
     */
    inner class FansAdapter(private val clickListener: (Int) -> Unit) :
        RecyclerView.Adapter<FansAdapter.TextViewHolder>() {

        /**
         * Stays at 1, a single item, until the fragment sets it from the presenter.
         */
        var numOfFans: Int = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
            val inflatedView = parent.inflate(R.layout.view_item_fan_name)
            return TextViewHolder(inflatedView)
        }

        override fun getItemCount() = numOfFans

        override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
            holder.bind(position, clickListener)
        }

        inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(position: Int, clickListener: (Int) -> Unit) {
                val view = itemView as TextView
                // Names are looked up by resource name with a one-based suffix, so position 0 uses
                // "fan_name_1".
                view.text = view.context.getStringByName("fan_name_" + (position + 1))
                // adapterPosition is read at click time, so the reported position follows the
                // holder even if items move after binding.
                itemView.setOnClickListener { clickListener(adapterPosition) }
            }
        }
    }
}
