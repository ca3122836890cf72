/*
 * Shows asset operations as a web page inside a WebView, for the asset passed in through the
 * fragment arguments. The page address carries the user's access token, the asset serial number
 * and the device language as query parameters. A progress dialog is shown before the first load
 * and hidden when a page finishes, and every link the page opens is handed to another app instead
 * of loading in place. WebView history is written into the saved state and read back from it when
 * the fragment is recreated.
 */
package it.valrebex.app.smartstoves.controls.assetoperation

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.controls.assetoperation.presenter.AssetOperationContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.UserManager
import it.valrebex.app.smartstoves.utils.ToolbarBuilder

import java.util.Locale

/**
 * Fragment hosting a WebView to execute asset operations.
 */
class AssetOperationsFragment : BaseFragment<AssetOperationContract.AssetOperationView
        , AssetOperationContract.AssetOperationPresenter>(), AssetOperationContract.AssetOperationView {

    // Read on first use; the cast throws when the arguments hold no asset, so the fragment is
    // meant to be built with newInstance.
    private val asset: Asset by lazy { arguments?.getSerializable(ARG_ASSET) as Asset }

    override fun createPresenter() = AssetOperationContract.AssetOperationPresenter(asset)

    override fun toolbarBuilder(): ToolbarBuilder {
        return ToolbarBuilder.Builder()
                .withId(R.id.toolbar)
                .withImage(R.drawable.logo_toolbar)
                .withNavigationIcon(R.drawable.toolbar_ic_arrow_back) { router.exit() }
                .build()
    }

    override fun showLoading(show: Boolean) {
        if (show) {
            progressDialog.show(childFragmentManager)
        } else {
            progressDialog.cancel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // JavaScript and DOM storage are turned on so the operations page can run its scripts and
        // keep local data.
        requireView().findViewById<WebView>(R.id.webView)?.apply {
            settings?.apply {
                javaScriptEnabled = true
                defaultTextEncodingName = "utf-8"
                domStorageEnabled = true
                builtInZoomControls = false
                pluginState = WebSettings.PluginState.ON
                setUserAgentString("User-Agent")
            }
        }
        requireView().findViewById<WebView>(R.id.webView)?.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // Returning true keeps the WebView from following any link itself; each one is sent
            // out as an ACTION_VIEW intent instead.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val intent = Intent(Intent.ACTION_VIEW, request!!.url)
                // A link no installed app opens is left alone.
                try { view!!.context.startActivity(intent) } catch (e: ActivityNotFoundException) { }
                return true
            }

            // Closes the dialog shown before the first load.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                showLoading(false)
            }
        }
        requireView().findViewById<WebView>(R.id.webView)?.apply { webChromeClient = WebChromeClient() }
        // The page is requested on first creation, or when the saved state holds no page to
        // restore; otherwise the WebView takes back the pages it had.
        if (savedInstanceState == null || requireView().findViewById<WebView>(R.id.webView)?.restoreState(savedInstanceState) == null) {
            // appendQueryParameter encodes each value, so a token or serial with reserved
            // characters stays intact; lang is a language code such as it or en.
            val uri = Uri.parse("https://operations.example")
                    .buildUpon()
                    .appendQueryParameter("token", UserManager.getInstance().accessToken)
                    .appendQueryParameter("serialnumber", asset.serialNumber)
                    .appendQueryParameter("lang", Locale.getDefault().language)
                    .build()
            showLoading(true)
            requireView().findViewById<WebView>(R.id.webView)?.loadUrl(uri.toString())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the WebView history into the same bundle that onViewCreated later passes to
        // restoreState.
        view?.findViewById<WebView>(R.id.webView)?.saveState(outState)
    }

    override fun getLayoutResId() = R.layout.fragment_webview_operation_asset


    companion object {

        private var ARG_ASSET = "ARG_ASSET"

        /**
         * Creates a new fragment, sets any static parameters from a static constructor.
         */
        @JvmStatic
        fun newInstance(asset: Asset): AssetOperationsFragment = AssetOperationsFragment().apply {
            // The asset is stored as a Serializable and read back by the lazy asset property.
            arguments = Bundle().also { it.putSerializable(ARG_ASSET, asset) }
        }
    }
}
