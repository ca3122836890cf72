/*
 * Shows scanned Wi-Fi networks in a RecyclerView, one row per WifiSSID, with its name, a signal
 * label and icon, and a lock icon for protected networks. Assigning items redraws every row, and a
 * tap on a row is passed to the WifiAdapterListener given at construction.
 */
package it.valrebex.app.smartstoves.wizard

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belvadex.library.ext.inflate
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.sdk.WifiSSID
import kotlinx.android.extensions.LayoutContainer

class WifiAdapter(private val listener: WifiAdapterListener) : RecyclerView.Adapter<WifiAdapter.WifiViewHolder>() {

    /**
     * Null means there is no list yet. getItemCount then reports 0, so onBindViewHolder is never
     * asked for a row and its items!! is not reached.
     */
    var items: List<WifiSSID>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class WifiViewHolder(override val containerView: View?) : RecyclerView.ViewHolder(containerView!!), LayoutContainer {

        fun bind(wifiSSID: WifiSSID, listener: WifiAdapterListener) {
            // The listener is set again on each bind, so a recycled row reports the network it now
            // shows.
            itemView.setOnClickListener { listener.onWifiClick(wifiSSID) }

            containerView!!.findViewById<TextView>(R.id.wifiNameText).text = wifiSSID.essid

            // Set quality level between 0 and 3 (high to low)
            val signal = wifiSSID.signal

            // The thresholds are tested from strongest down. For example, -50 fails >= -30 but
            // passes >= -67, giving quality 1; anything below -90 gives 3.
            val quality = when {
                signal >= -30 -> 0
                signal >= -67 -> 1
                signal >= -90 -> 2
                else -> 3
            }
            // The same index picks both the wifi_signals label and the wifi_quality_<n> drawable,
            // so that array needs at least four entries.
            containerView.findViewById<TextView>(R.id.wifiQualityText).text = containerView.findViewById<TextView>(R.id.wifiQualityText).context.resources.getStringArray(R.array.wifi_signals)[quality]
            // If no drawable with that name exists, getIdentifier returns 0 and the right-hand
            // icon is left empty.
            val signalResourceId = containerView.findViewById<TextView>(R.id.wifiQualityText).context.resources.getIdentifier("wifi_quality_$quality", "drawable", containerView.findViewById<TextView>(R.id.wifiQualityText).context.packageName)
            if (wifiSSID.isProtected)  {
                containerView.findViewById<TextView>(R.id.wifiQualityText).setCompoundDrawablesWithIntrinsicBounds(R.drawable.wifi_protected, 0, signalResourceId, 0)
            } else {
                containerView.findViewById<TextView>(R.id.wifiQualityText).setCompoundDrawablesWithIntrinsicBounds(0, 0, signalResourceId, 0)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiViewHolder {
        return WifiViewHolder(parent.inflate(R.layout.view_item_wifi))
    }

    override fun onBindViewHolder(holder: WifiViewHolder, position: Int) {
        holder.bind(items!![position], listener)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    interface WifiAdapterListener {
        fun onWifiClick(wifiSSID: WifiSSID)
    }
}
