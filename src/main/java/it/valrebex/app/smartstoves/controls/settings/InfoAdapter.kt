/*
 * Shows an asset's info as a flat list of sections. Each key of infos becomes a header row, and
 * each string in its list becomes a row below it, whose value is read from the asset by that
 * string. Positions are mapped back to sections by walking infos in iteration order in two places:
 * getItemViewType picks the layout, which doubles as the view type, and getKey picks the label.
 * Rows for the keys EADR and WADR pass their value to onIpAddressClick when tapped, unless the
 * value is excluded below.
 */
package it.valrebex.app.smartstoves.controls.settings

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.ViewHolder
import android.view.View
import android.view.ViewGroup

import com.belvadex.library.ext.getStringByName
import com.belvadex.library.ext.inflate

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.sdk.Asset

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.view_item_assets_info_header.*
import kotlinx.android.synthetic.main.view_item_assets_info_row.*

class InfoAdapter : RecyclerView.Adapter<ViewHolder>() {

    // Setting it redraws every row. Until it is set, getItemCount returns 0, so nothing shows even
    // when infos is filled.
    var asset: Asset? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var onIpAddressClick: (String) -> Unit = {}

    // Maps each section key to the row keys below it. The map's iteration order is the on-screen
    // section order, and setting it redraws every row.
    var infos: Map<String, List<String>> = mapOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            R.layout.view_item_assets_info_header -> {
                InfoHeaderViewholder(parent.inflate(viewType))
            }
            else -> {
                InfoRowViewholder(parent.inflate(viewType))
            }
        }
    }

    override fun getItemCount(): Int {
        var count = 0
        asset?.run {
            // Counts one row per section header plus one per entry. For {A: [x, y], B: [z]} this
            // is 2 + 3 = 5.
            count = infos.keys.size + infos.keys.sumBy { infos[it]?.size ?: 0 }
        }
        return count
    }

    // Each section is a header row followed by one row per entry
    override fun getItemViewType(position: Int): Int {
        var index = 0
        infos.forEach {
            // The range is inclusive, so it spans the header and all its entries. A with two
            // entries covers 0..2, and B then starts at 3.
            val section = index..index + it.value.size
            index += it.value.size + 1
            if (position in section) {
                return when (position) {
                    section.start -> R.layout.view_item_assets_info_header
                    else -> R.layout.view_item_assets_info_row
                }
            }
        }
        return -1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val key = getKey(position)
        when (holder) {
            is InfoHeaderViewholder -> {
                holder.bind(key)
            }
            is InfoRowViewholder -> {
                // Holders are recycled, so any listener left from an earlier address row is
                // cleared before the click rule is decided anew.
                holder.itemView.setOnClickListener(null)
                val value = asset?.getRawValue<Any>(key).toString()

                // Only usable ethernet/wifi addresses are clickable
                when {
                    key == "EADR" && !value.isBlank() && value != "0.0.0.0" && value != "192.168.0.177" -> {
                        holder.itemView.setOnClickListener { onIpAddressClick(value) }
                    }
                    key == "WADR" && !value.isBlank() && value != "0.0.0.0" -> {
                        holder.itemView.setOnClickListener { onIpAddressClick(value) }
                    }
                }
                holder.bind(key, value)
            }
        }
    }

    private fun getKey(position: Int): String {
        var index = 0
        infos.forEach {
            val section = index..index + it.value.size
            index += it.value.size + 1
            if (position in section) {
                // Entry rows skip the header. Position 4 in B, which starts at 3, gives index (4 -
                // 1) - 3 = 0, which is entry z.
                return when (position) {
                    section.start -> it.key
                    else -> it.value[(position - 1) - section.start]
                }
            }
        }
        // Only reached for positions past the last section.
        return "--"
    }

    class InfoHeaderViewholder(override val containerView: View) : ViewHolder(containerView),
        LayoutContainer {
        /**
         * Labels come from string resources named "Info_" plus the key.
         */
        fun bind(label: String) {
            infoHeaderLabel.text =
                    infoHeaderLabel.context.getStringByName("Info_" + label)
        }
    }

    class InfoRowViewholder(override val containerView: View) : ViewHolder(containerView),
        LayoutContainer {
        fun bind(label: String, value: String) {
            infoLabel.text = infoLabel.context.getStringByName("Info_" + label)
            infoValue.text = value
        }
    }
}
