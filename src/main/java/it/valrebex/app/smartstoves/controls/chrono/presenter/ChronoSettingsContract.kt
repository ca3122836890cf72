/*
 * Declares the chrono settings MVP pair: a view with no methods of its own and a presenter that
 * only keeps the asset.
 */
package it.valrebex.app.smartstoves.controls.chrono.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset

object ChronoSettingsContract {

    interface ChronoSettingsView : MvpContract.MvpView

    class ChronoSettingsPresenter(private val asset: Asset) : MvpContract.MvpPresenter<ChronoSettingsView>() {

        override fun onViewAttach() {
            super.onViewAttach()
        }
    }
}
