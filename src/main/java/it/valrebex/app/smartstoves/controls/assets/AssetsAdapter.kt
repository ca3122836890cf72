/*
 * Shows the user's assets in a RecyclerView list, together with an empty placeholder row or a
 * trailing add row. The adapter sizes the list from items and the Wi-Fi mode reported by
 * AssetsManager, and picks a view type for each position. The view type picks one of three view
 * holders, whose bind methods copy asset data into the row views. Each tap goes back out through
 * AssetsAdapterListener. Assigning items is the only way to refresh the rows.
 */
package it.valrebex.app.smartstoves.controls.assets

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.belvadex.library.ext.gone
import com.belvadex.library.ext.inflate
import com.belvadex.library.ext.invisible
import com.belvadex.library.ext.visible

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetsManager
import it.valrebex.app.smartstoves.upgrade.FirmwareManager
import it.valrebex.app.smartstoves.utils.Bookmarks

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.view_item_asset.view.*
import kotlinx.android.synthetic.main.view_item_assets_add.view.*

class AssetsAdapter(private val listener: AssetsAdapterListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Assets shown in order; position n of an asset row reads items[n].
    var items: List<Asset> = emptyList()
        set(value) {
            // The setter redraws every row with no diffing, so replacing the list, even with equal
            // content, always rebinds all holders.
            field = value
            notifyDataSetChanged()
        }

    private var VIEW_TYPE_EMPTY: Int = 0
    private val VIEW_TYPE_ASSET = 1
    private val VIEW_TYPE_ASSET_OLD = 2
    private val VIEW_TYPE_ADD = 3

    // Outside Wi-Fi mode a count of 1 is only the trailing row, so no assets are listed; in Wi-Fi
    // mode an empty list still has its placeholder row.
    fun isEmpty(): Boolean {
        return if (AssetsManager.isAssetWiFi()) {
            items.isEmpty()
        } else {
            itemCount == 1
        }
    }

    // View types map to holders. The empty type falls through to else, which reuses
    // AddAssetViewHolder with the empty-assets layout, so that row's add button also reports
    // onAddAssetClick.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            VIEW_TYPE_ADD -> {
                AddAssetViewHolder(parent.inflate(R.layout.view_item_assets_add))
            }
            VIEW_TYPE_ASSET -> {
                AssetViewHolder(parent.inflate(R.layout.view_item_asset))
            }
            VIEW_TYPE_ASSET_OLD -> {
                AssetOldViewHolder(parent.inflate(R.layout.view_item_asset_old))
            }
            else -> {
                AddAssetViewHolder(parent.inflate(R.layout.view_item_empty_assets))
            }
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Asset holders are created only for positions below items.size, so items[position] stays
        // in range. The empty and add rows need no asset.
        when (holder) {
            is AssetViewHolder -> holder.bind(items[position], listener)
            is AssetOldViewHolder -> holder.bind(items[position], listener)
            is AddAssetViewHolder -> holder.bind(listener)
        }
    }

    // Outside Wi-Fi mode one extra row is always added. With 3 assets that gives 4 rows, the last
    // being the add row. In Wi-Fi mode a non-empty list gets no extra row, and an empty list gets
    // 1 row, the placeholder.
    override fun getItemCount() = items.size + (if (items.isNotEmpty() && AssetsManager.isAssetWiFi()) 0 else 1)

    // Checked in order. An empty list makes every position the empty type. A position inside the
    // list picks the old or normal asset row from isUpgradeRequired. Anything past the list is the
    // add row; with 2 assets, position 2 is the add row.
    override fun getItemViewType(position: Int): Int = when {
        isNullOrEmpty(items) -> VIEW_TYPE_EMPTY
        position < items.size -> {
            if (items[position].isUpgradeRequired) {
                VIEW_TYPE_ASSET_OLD
            } else {
                VIEW_TYPE_ASSET
            }
        }
        else -> VIEW_TYPE_ADD
    }

    private fun isNullOrEmpty(list: List<Any>?): Boolean = list == null || list.isEmpty()

    // Callbacks that the rows fire on taps. The adapter only forwards the bound Asset and never
    // changes it.
    interface AssetsAdapterListener {
        fun onAssetClick(asset: Asset)
        fun onAssetOperations(asset: Asset)
        fun onWifiLinkAssetClick(asset: Asset)
        fun onInternetLinkAssetClick(asset: Asset)
        fun onAddAssetClick()
        fun onBookmarkAssetClick(asset: Asset, checked: Boolean)
        fun onAssetUpgrade(asset: Asset)
        fun onAssetAssociateClick(asset: Asset)
        fun onBuyOrConfigureCBoxClick(asset: Asset)
    }

    // Full asset row. Holders are recycled, so bind must set every view state itself instead of
    // relying on layout defaults.
    class AssetViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(asset: Asset, listener: AssetsAdapterListener) {
            itemView.setOnClickListener {
                listener.onAssetClick(asset)
            }

            // Tapping the image opens operations only when the asset has a serial number.
            // Otherwise the tap does nothing.
            itemView.assetImageView?.setOnClickListener {
                if (!asset.serialNumber.isNullOrBlank()) {
                    listener.onAssetOperations(asset)
                }
            }

            // A light grey tint with RGB 230, 230, 230 marks assets without a serial number. Other
            // assets get a filter colour of 0.
            itemView.assetImageView.setColorFilter(
                if (asset.serialNumber.isNullOrBlank())
                    Color.rgb(230, 230, 230)
                else
                    0
            )

            itemView.assetNameText?.text = asset.name

            itemView.assetSerialText.text = asset.getSerialNumberOrSKU()
            // The serial group is hidden when neither a serial number nor a SKU is available.
            itemView.assetSerialGroup.visible(!asset.getSerialNumberOrSKU().isNullOrBlank())

            // No cbox leaves the MAC text null.
            itemView.assetMacAddressText.text = asset.cbox?.macAddress

            itemView.assetBookmarkCheck.isChecked = Bookmarks.isBookmarked(asset)
            // The isPressed check lets only user touches report a bookmark change. Setting
            // isChecked in code, including on a recycled holder whose old listener is still
            // attached, does not call onBookmarkAssetClick.
            itemView.assetBookmarkCheck.setOnCheckedChangeListener { check, checked ->
                if (check.isPressed) {
                    listener.onBookmarkAssetClick(
                        asset,
                        checked
                    )
                }
            }
            // These resets undo what a previous bind of a recycled holder may have hidden or
            // shown.
            itemView.assetBookmarkCheck.visible()

            itemView.assetLinkTypeGroup.visible()
            itemView.assetMacaddressGroup.visible()
            itemView.assetWarningText.gone()

            // The connection type sets the link icon and label. It also gives the shared warning
            // text its message and tap action. AP always shows the warning. HOME shows it only
            // when canBeLinked() is true. The linked and remote types hide it.
            when (asset.connectionType) {
                Asset.ConnectionType.AP -> {
                    itemView.assetLinkTypeImageView.setImageResource(R.drawable.ic_ap_asset)
                    itemView.assetWarningText.setOnClickListener { listener.onWifiLinkAssetClick(asset) }
                    itemView.assetWarningText.setText(R.string.asset_ap_warning)
                    itemView.assetWarningText.visible(true)
                    itemView.assetLinkTypeLabel.setText(R.string.asset_connection_ap)
                }
                Asset.ConnectionType.HOME -> {
                    itemView.assetLinkTypeImageView.setImageResource(R.drawable.ic_local_asset)
                    itemView.assetWarningText.setOnClickListener { listener.onInternetLinkAssetClick(asset) }
                    itemView.assetWarningText.setText(R.string.asset_internet_link_warning)
                    itemView.assetWarningText.visible(asset.canBeLinked())
                    itemView.assetLinkTypeLabel.setText(R.string.asset_connection_local)
                }
                Asset.ConnectionType.HOME_WEB -> {
                    itemView.assetLinkTypeImageView.setImageResource(R.drawable.ic_local_linked_asset)
                    itemView.assetWarningText.visible(false)
                    itemView.assetLinkTypeLabel.setText(R.string.asset_connection_local_linked)
                }
                Asset.ConnectionType.WEB -> {
                    itemView.assetLinkTypeImageView.setImageResource(R.drawable.ic_remote_asset)
                    itemView.assetWarningText.visible(false)
                    itemView.assetLinkTypeLabel.setText(R.string.asset_connection_remote)
                }
                else -> {
                }
            }

            // Runs after the connection block, so GHOST and ALMOST_GHOST replace the warning text,
            // the tap action and the visibility set above. Both hide the bookmark, link and MAC
            // groups. NORMAL_OFFLINE hides the groups and the warning.
            when (asset.assetType) {
                Asset.AssetType.NORMAL -> {
                    itemView.assetBookmarkCheck.visible()
                }
                Asset.AssetType.ALMOST_GHOST -> {
                    itemView.assetBookmarkCheck.invisible()
                    itemView.assetLinkTypeGroup.visible(false)
                    itemView.assetMacaddressGroup.visible(false)
                    itemView.assetWarningText.alpha = 1.0f // HACK: questa assetWarningText è usata anche nella sezione sopra!! UN CASINO'
                    itemView.assetWarningText.setText(R.string.action_asset_info)
                    itemView.assetWarningText.visible(true)
                    itemView.assetWarningText.setOnClickListener { listener.onBuyOrConfigureCBoxClick(asset) }
                }
                Asset.AssetType.GHOST -> {
                    itemView.assetBookmarkCheck.invisible()
                    itemView.assetLinkTypeGroup.visible(false)
                    itemView.assetMacaddressGroup.visible(false)
                    itemView.assetWarningText.setText(R.string.action_associate_asset)
                    itemView.assetWarningText.visible(true)
                    itemView.assetWarningText.alpha = 1.0f // HACK: questa assetWarningText è usata anche nella sezione sopra!! UN CASINO'
                    itemView.assetWarningText.setOnClickListener { listener.onAssetAssociateClick(asset) }
                }
                Asset.AssetType.NORMAL_OFFLINE -> {
                    itemView.assetBookmarkCheck.visible()
                    itemView.assetLinkTypeGroup.visible(false)
                    itemView.assetMacaddressGroup.visible(false)
                    itemView.assetWarningText.visible(false)
                }
                else -> {
                }
            }

            // Runs last, so a CRITICAL or MINOR firmware upgrade, measured against
            // FirmwareManager's available version, takes over the warning text and its tap action
            // from every earlier block. Other results leave the warning as set above.
            when (asset.needsFirmwareUpgrade(FirmwareManager.INSTANCE.availableVersion)) {
                Asset.UpgradeType.CRITICAL -> {
                    itemView.assetWarningText.setOnClickListener(null)
                    itemView.assetWarningText.setOnClickListener { listener.onAssetUpgrade(asset) }
                    itemView.assetWarningText.setText(R.string.asset_upgrade_firmware)
                    itemView.assetWarningText.visible(true)
                }
                Asset.UpgradeType.MINOR -> {
                    itemView.assetWarningText.setOnClickListener(null)
                    itemView.assetWarningText.setOnClickListener { listener.onAssetUpgrade(asset) }
                    itemView.assetWarningText.setText(R.string.asset_upgrade_firmware_minor)
                    itemView.assetWarningText.visible(true)
                }
                else -> {
                }
            }
        }

    }

    // Also serves as the placeholder row when the list is empty.
    class AddAssetViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(listener: AssetsAdapterListener) {
            itemView.assetsAddAssetButton.setOnClickListener {
                listener.onAddAssetClick()
            }
        }
    }

    // Row for assets with isUpgradeRequired. It shows only a fixed stove image and the cbox label,
    // or an empty string when there is no cbox. A tap goes to onAssetClick.
    class AssetOldViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(asset: Asset, listener: AssetsAdapterListener) {
            itemView.assetImageView.setImageResource(R.drawable.ic_asset_stove)
            itemView.assetNameText.text = asset.cbox?.label ?: ""
            itemView.setOnClickListener { listener.onAssetClick(asset) }
        }
    }

}
