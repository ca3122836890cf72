/*
 * Pairs a view interface with a presenter that adds no behaviour to the base presenter.
 */
package it.valrebex.app.smartstoves.associate.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract

object AssociateScanContract {

    interface AssociateScanView : MvpContract.MvpView

    class AssociateScanPresenter : MvpContract.MvpPresenter<AssociateScanView>()

}
