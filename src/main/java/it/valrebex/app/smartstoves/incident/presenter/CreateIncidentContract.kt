/*
 * Pairs a view with a presenter for submitting an incident. The presenter first checks for a
 * current user through UserManager, then calls UserManager's createIncident. It reports the
 * outcome to the view as a plain success flag.
 */
package it.valrebex.app.smartstoves.incident.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKCallback
import it.valrebex.app.smartstoves.sdk.UserManager

object CreateIncidentContract {
    interface CreateIncidentView: MvpContract.MvpView {
        fun showLoading(show: Boolean)
        
        fun onCreateIncidentCompleted(success: Boolean)
    }

    class CreateIncidentPresenter : MvpContract.MvpPresenter<CreateIncidentView>() {

        /**
         * With no current user it reports failure at once and never shows the loading state.
         * Otherwise loading is shown before the SDK call and hidden in the callback before the
         * result is delivered.
         */
        fun createIncident(content: String, subject: String, additionalInformations: String, techType: String, techReqType: String) {
            if (UserManager.getInstance().getCurrentUser() == null) {
                view?.onCreateIncidentCompleted(false)
                return
            }

            view?.showLoading(true)
            UserManager.getInstance().createIncident(content, subject, additionalInformations, techType, techReqType, SmartStovesSDKCallback<Boolean> { success: Boolean?, _: SmartStovesException? ->
                view?.apply {
                    showLoading(false)
                    onCreateIncidentCompleted(success == true)
                }
            })
        }
    }
}
