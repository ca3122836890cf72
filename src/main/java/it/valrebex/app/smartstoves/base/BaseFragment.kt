/*
 * Provides a base for MVP fragments that mirrors BaseActivity, with the layout, presenter and
 * toolbar setup supplied by the subclass. The presenter is attached in onViewCreated and detached
 * in onDestroyView, but destroyed only in onDestroy, so a single presenter spans view recreation
 * within the same fragment instance. The class also acts as the AlertDialogFragment listener with
 * empty defaults. showAlertDialog uses the child fragment manager, so the dialog finds this
 * fragment as its parent and reports back here.
 */
package it.valrebex.app.smartstoves.base

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.belvadex.library.ext.hideKeyboard
import com.belvadex.library.ext.inflate
import it.valrebex.app.smartstoves.SSApplication
import it.valrebex.app.smartstoves.base.presenter.MvpContract.MvpPresenter
import it.valrebex.app.smartstoves.base.presenter.MvpContract.MvpView
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import it.valrebex.app.smartstoves.utils.ToolbarManager
import ru.terrakok.cicerone.Router

abstract class BaseFragment<V : MvpView, out P : MvpPresenter<V>> : Fragment(), MvpView, AlertDialogFragment.AlertDialogFragmentListener {

    val router: Router = SSApplication.INSTANCE!!.router
    protected val progressDialog: ProgressDialogFragment = ProgressDialogFragment()
    val mvpPresenter: P by lazy { createPresenter() }
    protected var toolbar: Toolbar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container!!.inflate(getLayoutResId())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The toolbar is built from the inflated view before the presenter is attached, so the
        // presenter can rely on it.
        toolbar = ToolbarManager(toolbarBuilder(), view).prepareToolbar()
        mvpPresenter.attachView(this as V)
    }

    override fun onDestroyView() {
        mvpPresenter.detachView()
        // The keyboard is hidden while the view still exists, since it is needed to reach the
        // window.
        view?.hideKeyboard()
        super.onDestroyView()
    }

    override fun onDestroy() {
        mvpPresenter.onDestroy()
        super.onDestroy()
    }

    /** Support 28 has no Fragment.requireView. */
    fun requireView(): View = view!!

    @LayoutRes
    protected abstract fun getLayoutResId(): Int
    protected abstract fun createPresenter(): P
    protected abstract fun toolbarBuilder(): ToolbarBuilder

    /**
     * Each null argument leaves its key unset, so the dialog shows no text there, and a null
     * negativeButton hides that button; the request code is always stored, as 0 by default.
     */
    protected fun showAlertDialog(title: String? = null, message: String? = null, positiveButton: String? = null, negativeButton: String? = null, requestCode: Int = 0) {
        AlertDialogFragment.Builder().apply {
            title?.let { setTitle(it) }
            message?.let { setMessage(it) }
            positiveButton?.let { setPositive(it) }
            negativeButton?.let { setNegative(it) }
            setRequestCode(requestCode)
        }.show(childFragmentManager)
    }

    /**
     * This default ignores clicks; subclasses override it and tell dialogs apart by requestCode.
     */
    override fun onAlertDialogButtonClick(dialogFragment: AlertDialogFragment, requestCode: Int, button: Long) {
    }

    override fun onAlertDialogDismissed(dialogFragment: AlertDialogFragment, requestCode: Int) {
    }
}
