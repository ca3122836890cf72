/*
 * Sends a new label to a given Asset through AssetsManager. The presenter rejects blank input
 * through the view; otherwise it shows loading, sends the SET_LABEL command and, when the SDK
 * callback arrives, hides loading and passes on the error, which is null on success.
 */
package it.valrebex.app.smartstoves.wizard.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetsManager
import it.valrebex.app.smartstoves.sdk.Command
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKApiCallback

object SetlabelContract {

    interface SetlabelView : MvpContract.MvpView {
        fun showLoading(show : Boolean)
        fun onSetLabelCompleted(exception: SmartStovesApiException?)
        fun onNameError()
    }

    class SetlabelPresenter(private val asset: Asset) : MvpContract.MvpPresenter<SetlabelView>() {
        fun setLabel(label: String) {
            // isBlank treats an empty string or whitespace-only input such as "  " as invalid, so
            // no command is sent.
            if(label.isBlank()) {
                view?.onNameError()
            } else {
                view?.run { showLoading(true) }
                AssetsManager.getInstance().sendCommand(asset, Command.SET_LABEL.withValues(label), object: SmartStovesSDKApiCallback<Boolean> {
                    // The Boolean result is ignored, and nothing is shown if the view has detached
                    // before the callback arrives.
                    override fun onResult(returnValue: Boolean?, error: SmartStovesApiException?) {
                        view?.run {
                            showLoading(false)
                            onSetLabelCompleted(error)
                        }
                    }

                })
            }
        }
    }
}
