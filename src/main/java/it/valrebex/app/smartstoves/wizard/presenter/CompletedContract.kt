/*
 * Pairs a view interface with no methods with a presenter that adds nothing to the MvpContract
 * base.
 */
package it.valrebex.app.smartstoves.wizard.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract

object CompletedContract {

    interface CompletedView : MvpContract.MvpView

    class CompletedPresenter : MvpContract.MvpPresenter<CompletedView>()
}
