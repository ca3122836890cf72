/*
 * Pairs a view interface with no methods with a presenter that adds no behavior.
 */
package it.valrebex.app.smartstoves.wizard.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract

object FaqContract {

    interface FaqView : MvpContract.MvpView

    class FaqPresenter : MvpContract.MvpPresenter<FaqView>()
}
