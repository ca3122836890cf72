/*
 * Pairs an empty view interface with a presenter that registers itself as a global asset property
 * listener when constructed and unregisters in onDestroy, so each presenter must be destroyed to
 * leave the listener list. Attaching a view and every property change, from any asset, both route
 * to refreshView.
 */
package it.valrebex.app.smartstoves.controls.settings.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetsManager

object InfoContract {

    interface InfoView: MvpContract.MvpView {}

    class InfoPresenter(
        private val asset: Asset) : MvpContract.MvpPresenter<InfoView>(),
        AssetsManager.OnAssetPropertiesChangedListener {

        init {
            AssetsManager.addOnAssetPropertiesChangedListener(this)
        }

        override fun onDestroy() {
            AssetsManager.removeOnAssetPropertiesChangedListener(this)
            super.onDestroy()
        }

        override fun onAssetPropertiesChanged(asset: Asset) {
            refreshView()
        }

        override fun onViewAttach() {
            super.onViewAttach()
            refreshView()
        }

        private fun refreshView() {
        }

        fun refreshData() {
        }
    }
}
