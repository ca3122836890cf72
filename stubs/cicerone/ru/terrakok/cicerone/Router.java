// Stand-in for the Cicerone 3.0.0 navigation library (ru.terrakok.cicerone), which is not served here;
// written from the callers in this tree.
package ru.terrakok.cicerone;

import java.util.HashMap;
import java.util.Map;

import ru.terrakok.cicerone.commands.Back;
import ru.terrakok.cicerone.commands.BackTo;
import ru.terrakok.cicerone.commands.Command;
import ru.terrakok.cicerone.commands.Forward;
import ru.terrakok.cicerone.commands.Replace;

/** Turns navigation calls into commands and delivers screen results to their listeners. */
public class Router {
    final WaitingNavigatorHolder navigatorHolder = new WaitingNavigatorHolder();
    private final Map<Integer, ResultListener> resultListeners = new HashMap<>();

    public void navigateTo(String screenKey) {
        navigateTo(screenKey, null);
    }

    public void navigateTo(String screenKey, Object data) {
        execute(new Forward(screenKey, data));
    }

    public void newRootScreen(String screenKey) {
        newRootScreen(screenKey, null);
    }

    public void newRootScreen(String screenKey, Object data) {
        execute(new BackTo(null), new Replace(screenKey, data));
    }

    public void replaceScreen(String screenKey) {
        replaceScreen(screenKey, null);
    }

    public void replaceScreen(String screenKey, Object data) {
        execute(new Replace(screenKey, data));
    }

    /** Back to the last screen with this key, or to the root when it is not in the chain. */
    public void backTo(String screenKey) {
        execute(new BackTo(screenKey));
    }

    public void finishChain() {
        execute(new BackTo(null), new Back());
    }

    public void exit() {
        execute(new Back());
    }

    public void exitWithResult(int resultCode, Object result) {
        exit();
        sendResult(resultCode, result);
    }

    public void setResultListener(int resultCode, ResultListener listener) {
        resultListeners.put(resultCode, listener);
    }

    public void removeResultListener(int resultCode) {
        resultListeners.remove(resultCode);
    }

    protected boolean sendResult(int resultCode, Object result) {
        ResultListener listener = resultListeners.get(resultCode);
        if (listener == null) return false;
        listener.onResult(result);
        return true;
    }

    protected void execute(Command... commands) {
        navigatorHolder.execute(commands);
    }
}
