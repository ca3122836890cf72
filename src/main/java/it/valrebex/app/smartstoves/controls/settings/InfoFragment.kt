package it.valrebex.app.smartstoves.controls.settings

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.google.gson.Gson
import com.belvadex.library.widget.GridDividerItemDecoration

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.controls.settings.presenter.InfoContract.InfoPresenter
import it.valrebex.app.smartstoves.controls.settings.presenter.InfoContract.InfoView
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder

import kotlinx.android.synthetic.main.fragment_asset_infos.view.*

import java.io.InputStreamReader
import java.util.LinkedHashMap

class InfoFragment : BaseFragment<InfoView, InfoPresenter>(), InfoView {

    companion object {
        private var ARG_ASSET: String = "ARG_ASSET"

        @JvmStatic
        fun newInstance(asset: Asset): InfoFragment {
            val fragment = InfoFragment()
            val args = Bundle()

            // Stored as Serializable. The lazy asset property below casts it back and throws if it
            // is missing.
            args.putSerializable(ARG_ASSET, asset)
            fragment.arguments = args

            return fragment
        }
    }

    private val asset by lazy {
        arguments?.getSerializable(ARG_ASSET) as Asset
    }

    private val infoAdapter by lazy { InfoAdapter().apply {
            onIpAddressClick = { ip ->
                try {
                    // Any navigation error is printed, and the tap is otherwise ignored.
                    router.navigateTo(Screens.OPEN_EXTERNAL_URL, "http://$ip/")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun createPresenter() = InfoPresenter(asset)

    override fun getLayoutResId(): Int {
        return R.layout.fragment_asset_infos
    }

    override fun toolbarBuilder(): ToolbarBuilder {
        return ToolbarBuilder.Builder()
            .withId(R.id.toolbar)
            .withImage(R.drawable.logo_toolbar)
            .withNavigationIcon(R.drawable.toolbar_ic_arrow_back) { router.exit() }
            .build()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.infoRecyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = infoAdapter
            addItemDecoration(GridDividerItemDecoration(context!!))
        }
        // Without an asset, the adapter counts no rows even after infos is loaded.
        infoAdapter.asset = asset

        resources.openRawResource(R.raw.infos).use {
            // LinkedHashMap keeps the JSON key order, which becomes the section order on screen.
            // use closes the resource stream once parsing ends.
            infoAdapter.infos = Gson().fromJson(InputStreamReader(it), LinkedHashMap<String, List<String>>().javaClass)
        }
    }
}
