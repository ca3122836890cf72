/*
 * A bare view interface paired with a presenter that inherits everything from the base presenter.
 */
package it.valrebex.app.smartstoves.associate.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract

object AssociateThanksContract {

    interface AssociateThanksView : MvpContract.MvpView

    class AssociateThanksPresenter : MvpContract.MvpPresenter<AssociateThanksView>()

}
