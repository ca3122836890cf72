package it.valrebex.app.smartstoves.base.presenter

import android.support.annotation.UiThread

import java.lang.ref.WeakReference

/**
 * @brief The model-view-presenter template
 */
object MvpContract {

    /**
     * An empty interface extended by any view
     */
    interface MvpView

    /**
     * A MVP presenter to be used to communicate between the data layer and a view
     @param <V> the class of the view, must extend {@link MvpView} */
    abstract class MvpPresenter<V : MvpView> {

        /**
         * a weak reference to the current view, so that no memory leak can happens
         * when a view is destroyed. The view must be attached and detached as required
         * Since Android mainly works on a single UI Thread, no synchronisation is required here */
        private var viewRef: WeakReference<V>? = null

        /** @return the view attached to the presenter */
        val view: V?
            @UiThread
            get() = viewRef?.get()

        /** @return true if the view attached to the presenter is not null and exists, false otherwise */
        @UiThread
        fun isViewAttached(): Boolean {
            // The reference object can outlive its view once the view is garbage-collected, so
            // both the reference and its target must be non-null.
            return viewRef != null && viewRef?.get() != null
        }

        /** @param view a view to be attached to the presenter*/
        @UiThread
        fun attachView(view: V) {
            // The reference is set before onViewAttach runs, so overrides can already read view.
            // Attaching again replaces the old reference without calling onViewDetach.
            viewRef = WeakReference(view)
            onViewAttach()
        }

        /** Detach the view from the presenter */
        @UiThread
        fun detachView() {
            // The guard makes repeated detach calls harmless: onViewDetach fires only once per
            // attach.
            if (viewRef != null) {
                viewRef?.clear()
                viewRef = null
                onViewDetach()
            }
        }

        open fun onDestroy() {

        }

        open fun onViewAttach() {

        }

        open fun onViewDetach() {

        }
    }

    /**
     * An empty {@link MvpPresenter} used as default when no real presenter need to be initialised.
     */
    class EmptyMvpPresenter : MvpPresenter<MvpView>()
}
