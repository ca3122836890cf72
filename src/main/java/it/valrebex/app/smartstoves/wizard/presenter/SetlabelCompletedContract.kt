/*
 * Declares a view interface with no methods and a presenter that only inherits the MvpContract
 * base behavior.
 */
package it.valrebex.app.smartstoves.wizard.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract

object SetlabelCompletedContract {

    interface SetlabelCompletedView : MvpContract.MvpView

    class SetlabelCompletedPresenter : MvpContract.MvpPresenter<SetlabelCompletedView>()
}
