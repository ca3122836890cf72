/*
 * Edits the chrono settings of one Asset: the sync-clock and eco-start switches, and the setpoints
 * of the "economy", "comfort" and "warm" scenarios. Each setpoint is picked from a horizontal
 * gallery of whole temperatures running from the asset's minimum to its maximum setpoint. User
 * edits are written straight into asset.chrono as they happen. The save button asks the presenter
 * to send the timer, and the presenter answers through showLoading and onChronoLoaded. The Asset
 * comes from the arguments set by newInstance, and the presenter is handed that same lazily read
 * instance.
 */
package it.valrebex.app.smartstoves.controls.chrono

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.belvadex.library.ext.gone
import com.belvadex.library.ext.inflate

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.controls.chrono.presenter.ChronoContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetFlag
import it.valrebex.app.smartstoves.sdk.AssetValue
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import it.valrebex.app.smartstoves.utils.formatDegrees
import it.valrebex.app.smartstoves.widget.GalleryLayoutManager

import kotlin.math.roundToInt

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_chrono_scenarios_settings.view.*
import kotlinx.android.synthetic.main.view_item_chrono_scenario_temp.view.*

class ScenariosSettingsFragment : BaseFragment<ChronoContract.ChronoView, ChronoContract.ChronoPresenter>(),
    ChronoContract.ChronoView {

    companion object {

        /**
         * Key that newInstance writes the Asset under and the lazy asset property reads it back
         * from.
         */
        private val ARG_ASSET = "ARG_ASSET"

        @JvmStatic
        fun newInstance(asset: Asset) = ScenariosSettingsFragment().apply {
            // Passing the asset through the argument Bundle lets the fragment get it back when
            // Android recreates it from its saved arguments.
            arguments = Bundle().apply {
                putSerializable(ARG_ASSET, asset)
            }
        }
    }

    private val asset: Asset by lazy {
        // Read on first use; if the argument is missing, the cast of null to the non-null Asset
        // throws.
        arguments?.getSerializable(ARG_ASSET) as Asset
    }

    // Shared by all three galleries, with the pivot at the bottom centre so that shrinking keeps
    // items on one baseline. A fraction of 0 leaves an item at full size and opaque, while a
    // fraction of 1 gives scale 0.9 and alpha 0.8.
    private val transformer = GalleryLayoutManager.ItemTransformer { _, item, fraction ->
        item.pivotX = item.width / 2f
        item.pivotY = item.height.toFloat()

        // Calculate compressing factor
        val scale = 1 - Math.abs(fraction) * 0.1f
        item.scaleX = scale
        item.scaleY = scale

        item.alpha = 1 - Math.abs(fraction) * 0.2f
    }

    override fun showLoading(show: Boolean) {
        if (show) {
            // The dialog is shown in the child fragment manager, so it belongs to this fragment.
            progressDialog.show(childFragmentManager)
        } else {
            progressDialog.cancel()
        }
    }

    // A null exception means the send succeeded, and the screen chain is closed; otherwise the
    // error message is shown and the user stays here.
    override fun onChronoLoaded(exception: SmartStovesApiException?) {
        if (exception != null) {
            showAlertDialog(getString(R.string.dialog_error_title), exception.message, getString(R.string.dialog_ok))
        } else {
            router.finishChain()
        }
    }

    override fun createPresenter() = ChronoContract.ChronoPresenter(asset)

    override fun getLayoutResId() = R.layout.fragment_chrono_scenarios_settings

    override fun toolbarBuilder() = ToolbarBuilder.NO_TOOLBAR

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the asset lacks the feature flag, the label and switch are hidden and the setting
        // is left untouched.
        if (asset.getFlag(AssetFlag.FLAG_SINCRONIZZAZIONE_ORARIO)) {
            getView()!!.scenarioSyncClockSwitch.isChecked = asset.chrono.isSyncClockEnabled
            getView()!!.scenarioSyncClockSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    asset.chrono.isSyncClockEnabled = isChecked
                }
            }
        } else {
            getView()!!.scenarioSyncClockLabel.gone()
            getView()!!.scenarioSyncClockSwitch.gone()
        }

        if (asset.getFlag(AssetFlag.FLAG_MODALITA_ECOSTART)) {
            getView()!!.scenarioEcoStartSwitch.isChecked = asset.chrono.isEcoStartEnabled
            getView()!!.scenarioEcoStartSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    asset.chrono.isEcoStartEnabled = isChecked
                }
            }
        } else {
            getView()!!.scenarioEcoStartLabel.gone()
            getView()!!.scenarioEcoStartSwitch.gone()
        }

        getView()!!.chronoScenariosClose.setOnClickListener {
            // Leaves without sending, but edits already written into asset.chrono stay in that
            // object.
            router.exit()
        }

        getView()!!.chronoScenariosSave.setOnClickListener {
            saveSettings()
        }

        // A missing bound reads as 0, and decimal bounds are rounded; a value of another type
        // would fail the cast to Double.
        val minTemp = (asset.getValue(AssetValue.VALUE_SETPOINT_MINIMO) as Double?)?.roundToInt() ?: 0
        val maxTemp = (asset.getValue(AssetValue.VALUE_SETPOINT_MASSIMO) as Double?)?.roundToInt() ?: 0

        // The lists hold tempsDelta + 1 entries starting at minTemp. For example, min 15 and max 25
        // give 11 items, 15 to 25, with position 0 meaning minTemp. A negative delta makes List
        // throw IllegalArgumentException.
        val tempsDelta = maxTemp - minTemp

        getView()!!.chronoScenariosEconomyRecyclerView.isFlingAble = true

        getView()!!.chronoScenariosEconomyRecyclerView.apply {
            layoutManager = GalleryLayoutManager(RecyclerView.HORIZONTAL).apply {
                setCallbackInFling(false)
                attach(getView()!!.chronoScenariosEconomyRecyclerView)
                setItemTransformer(transformer)
                // The selected position maps back to a temperature: with min 15, position 4 stores
                // "19". A missing scenario makes this a no-op.
                setOnItemSelectedListener { recyclerView, _, position ->
                    asset
                        .chrono
                        .getScenario("economy")
                        ?.setpoint = (minTemp + position).toString()
                }

            }

            // Tapping an item scrolls the gallery to it.
            adapter = TempAdapter(List(tempsDelta + 1) { minTemp + it }) { position ->
                getView()!!.chronoScenariosEconomyRecyclerView.smoothScrollToPosition(position)
            }
        }

        // A missing scenario or setpoint (read as "") gives 0; a decimal one is rounded.
        val ecoTemp = asset
            .chrono
            .getScenario("economy")
            ?.setpoint?.toDoubleOrNull()?.roundToInt() ?: 0

        // Starts the gallery on the current setpoint: "21.6" rounds to 22, so with min 15 it
        // scrolls to position 7.
        getView()!!.chronoScenariosEconomyRecyclerView.smoothScrollToPosition(ecoTemp - minTemp)

        getView()!!.chronoScenariosComfortRecyclerView.isFlingAble = true

        getView()!!.chronoScenariosComfortRecyclerView.apply {
            // Set up the same way as the economy gallery, but the selection is written to the
            // "comfort" scenario.
            layoutManager = GalleryLayoutManager(RecyclerView.HORIZONTAL).apply {
                setCallbackInFling(false)
                attach(getView()!!.chronoScenariosComfortRecyclerView)
                setItemTransformer(transformer)
                setOnItemSelectedListener { recyclerView, _, position ->
                    asset
                        .chrono
                        .getScenario("comfort")
                        ?.setpoint = (minTemp + position).toString()
                }

            }

            adapter = TempAdapter(List(tempsDelta + 1) { minTemp + it }) { position ->
                getView()!!.chronoScenariosComfortRecyclerView.smoothScrollToPosition(position)
            }
        }

        val comfortTemp = asset
            .chrono
            .getScenario("comfort")
            ?.setpoint?.toDoubleOrNull()?.roundToInt() ?: 0

        // Same mapping as economy: position is comfort setpoint minus minTemp.
        getView()!!.chronoScenariosComfortRecyclerView.smoothScrollToPosition(comfortTemp - minTemp)

        getView()!!.chronoScenariosWarmRecyclerView.isFlingAble = true

        getView()!!.chronoScenariosWarmRecyclerView.apply {
            // Set up the same way as the other galleries, but the selection is written to the
            // "warm" scenario.
            layoutManager = GalleryLayoutManager(RecyclerView.HORIZONTAL).apply {
                setCallbackInFling(false)
                attach(getView()!!.chronoScenariosWarmRecyclerView)
                setItemTransformer(transformer)
                setOnItemSelectedListener { recyclerView, _, position ->
                    asset
                        .chrono
                        .getScenario("warm")
                        ?.setpoint = (minTemp + position).toString()
                }

            }

            adapter = TempAdapter(List(tempsDelta + 1) { minTemp + it }) { position ->
                getView()!!.chronoScenariosWarmRecyclerView.smoothScrollToPosition(position)
            }
        }


        val warmTemp = asset.chrono.getScenario("warm")?.setpoint?.toDoubleOrNull()?.roundToInt() ?: 0

        // Same mapping as economy: position is warm setpoint minus minTemp.
        getView()!!.chronoScenariosWarmRecyclerView.smoothScrollToPosition(warmTemp - minTemp)

    }

    // Sends through the presenter; progress and the result come back via showLoading and
    // onChronoLoaded.
    private fun saveSettings() {
        mvpPresenter.sendTimer()
    }

    // Shows a list of whole-number temperatures and reports taps by adapter position, not by
    // value.
    class TempAdapter(
        private val items: List<Int>,
        private val clickListener: (position: Int) -> Unit
    ) : RecyclerView.Adapter<TempAdapter.TextViewHolder>() {

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextViewHolder(
            parent.inflate(R.layout.view_item_chrono_scenario_temp)
        )

        override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
            holder.apply {
                // Only the position is passed; the holder reads the value from items itself.
                bind(position, clickListener)
            }
        }


        inner class TextViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
            LayoutContainer {

            fun bind(
                position: Int,
                clickListener: (position: Int) -> Unit
            ) {
                // The integer at this position is shown as degree text.
                containerView.chronoTempText.text = "${items[position]}".formatDegrees()

                itemView.setOnClickListener {
                    // adapterPosition is read at click time, so the position passed matches the
                    // item's current place rather than the one it was bound at.
                    clickListener(adapterPosition)
                }

            }
        }

    }
}
