/*
 * Pairs a chrono view, which only shows a loading state and receives one completion call, with a
 * presenter that reads or writes the asset's chrono through AssetsManager. The presenter registers
 * itself as a properties listener when built and removes itself in onDestroy. readTimer and
 * sendTimer both show loading, then in the callback hide it and hand the exception to
 * onChronoLoaded, so a null exception means success for either call.
 */
package it.valrebex.app.smartstoves.controls.chrono.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetsManager
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKApiCallback

object ChronoContract {

    interface ChronoView : MvpContract.MvpView {
        fun showLoading(show: Boolean)
        fun onChronoLoaded(exception: SmartStovesApiException?)
    }

    class ChronoPresenter(private val asset: Asset) : MvpContract.MvpPresenter<ChronoView>(), AssetsManager.OnAssetPropertiesChangedListener {

        init {
            // Registered on construction and removed in onDestroy, so the registration spans
            // exactly the presenter's lifetime.
            AssetsManager.addOnAssetPropertiesChangedListener(this)
        }

        override fun onDestroy() {
            AssetsManager.removeOnAssetPropertiesChangedListener(this)
            super.onDestroy()
        }

        override fun onViewAttach() {
            super.onViewAttach()
        }

        fun readTimer() {
            view?.showLoading(true)
            AssetsManager.getInstance().getChrono(
                asset,
                object : SmartStovesSDKApiCallback<Boolean> {
                    override fun onResult(result: Boolean?, exception: SmartStovesApiException?) {
                        // If the view has detached before the SDK answers, the result is dropped
                        // and nothing is shown.
                        view?.apply {
                            showLoading(false)
                            onChronoLoaded(exception)
                        }
                    }
                }
            )
        }

        fun sendTimer() {
            view?.showLoading(true)
            AssetsManager.getInstance().setChrono(
                asset,
                object : SmartStovesSDKApiCallback<Boolean> {
                    override fun onResult(result: Boolean?, exception: SmartStovesApiException?) {
                        view?.apply {
                            showLoading(false)
                            onChronoLoaded(exception)
                        }
                    }
                }
            )
        }

        override fun onAssetPropertiesChanged(asset: Asset) {
        }
    }
}
