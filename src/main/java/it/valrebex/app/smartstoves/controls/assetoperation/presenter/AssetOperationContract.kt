/*
 * Pairs a view that can only show or hide loading with a presenter that holds the asset; attaching
 * a view calls refreshView, whose body is empty.
 */
package it.valrebex.app.smartstoves.controls.assetoperation.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset

/**
 * Contract of the view and presenter that execute asset operations.
 */
object AssetOperationContract {

    interface AssetOperationView : MvpContract.MvpView {
        fun showLoading(show: Boolean)
    }

    class AssetOperationPresenter(private val asset: Asset) : MvpContract.MvpPresenter<AssetOperationView>() {

        override fun onDestroy() {
            super.onDestroy()
        }

        override fun onViewAttach() {
            super.onViewAttach()
            refreshView()
        }

        private fun refreshView() {

        }
    }
}
