/*
 * Pairs a view interface with no methods with a presenter that relies entirely on the MvpContract
 * base.
 */
package it.valrebex.app.smartstoves.wizard.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract

object WelcomeContract {

    interface WelcomeView : MvpContract.MvpView

    class WelcomePresenter : MvpContract.MvpPresenter<WelcomeView>()
}
