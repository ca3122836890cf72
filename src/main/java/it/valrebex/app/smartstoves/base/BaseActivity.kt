/*
 * Provides a base for MVP activities in which the subclass supplies the layout and the presenter.
 * The presenter is created lazily, attached to this activity after the content view is set, then
 * detached and destroyed in onDestroy. The router and navigator holder come from the application
 * singleton, so SSApplication.INSTANCE must be set before any activity is constructed. The
 * navigator is bound in onResumeFragments and removed in onPause, so navigation commands are
 * executed only while the activity is resumed. Each lifecycle step is logged, and the screen is
 * kept on.
 */
package it.valrebex.app.smartstoves.base

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.SSApplication
import it.valrebex.app.smartstoves.base.presenter.MvpContract.MvpPresenter
import it.valrebex.app.smartstoves.base.presenter.MvpContract.MvpView
import it.valrebex.app.smartstoves.utils.AppNavigator
import ru.terrakok.cicerone.NavigatorHolder
import ru.terrakok.cicerone.Router
import timber.log.Timber

abstract class BaseActivity<V : MvpView, out P : MvpPresenter<V>> : AppCompatActivity(), MvpView {

    protected val router: Router = SSApplication.INSTANCE!!.router
    protected val navigator: NavigatorHolder = SSApplication.INSTANCE!!.navigatorHolder
    /**
     * The first access, in onCreate, triggers createPresenter, so subclasses must be ready to
     * build the presenter by then.
     */
    protected val mvpPresenter: P by lazy { createPresenter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(getLayoutResId())
        // Attaching after setContentView lets the presenter reach the views as soon as it is
        // attached.
        mvpPresenter.attachView(this as V)
        Timber.d("${this.javaClass.simpleName}::onCreate")
    }

    override fun onStart() {
        super.onStart()
        Timber.d("${this.javaClass.simpleName}::onStart")
    }

    override fun onRestart() {
        super.onRestart()
        Timber.d("${this.javaClass.simpleName}::onRestart")
    }

    override fun onResume() {
        super.onResume()
        Timber.d("${this.javaClass.simpleName}::onResume")
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        Timber.d("${this.javaClass.simpleName}::onResumeFragments")
        // Binding here rather than in onResume lets fragment state finish restoring before the
        // navigator runs fragment transactions.
        navigator.setNavigator(AppNavigator(R.id.fragmentContainer, this))
    }

    override fun onPause() {
        navigator.removeNavigator()
        Timber.d("${this.javaClass.simpleName}::onPause")
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        Timber.d("${this.javaClass.simpleName}::onSaveInstanceState")
    }

    override fun onStop() {
        Timber.d("${this.javaClass.simpleName}::onStop")
        super.onStop()
    }

    override fun onDestroy() {
        Timber.d("${this.javaClass.simpleName}::onDestroy")
        // The view is detached before the presenter is destroyed, so the presenter does not call
        // back into a finished activity.
        mvpPresenter.detachView()
        mvpPresenter.onDestroy()
        super.onDestroy()
    }

    @LayoutRes
    protected abstract fun getLayoutResId(): Int

    protected abstract fun createPresenter(): P
}
