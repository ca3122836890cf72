// Stand-in for the Cicerone 3.0.0 navigation library (ru.terrakok.cicerone), which is not served here;
// written from the callers in this tree.
package ru.terrakok.cicerone;

/** Holds one router and the navigator holder its commands go through. */
public class Cicerone<T extends Router> {
    private final T router;

    private Cicerone(T router) {
        this.router = router;
    }

    public static Cicerone<Router> create() {
        return new Cicerone<>(new Router());
    }

    public T getRouter() {
        return router;
    }

    public NavigatorHolder getNavigatorHolder() {
        return router.navigatorHolder;
    }
}
