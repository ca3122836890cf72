// Stand-in for the Cicerone 3.0.0 navigation library (ru.terrakok.cicerone), which is not served here;
// written from the callers in this tree.
package ru.terrakok.cicerone;

import java.util.LinkedList;
import java.util.Queue;

import ru.terrakok.cicerone.commands.Command;

/** Passes commands to the navigator; commands issued while none is set wait for the next one. */
class WaitingNavigatorHolder implements NavigatorHolder {
    private Navigator navigator;
    private final Queue<Command[]> pending = new LinkedList<>();

    @Override
    public void setNavigator(Navigator navigator) {
        this.navigator = navigator;
        while (this.navigator != null && !pending.isEmpty()) this.navigator.applyCommands(pending.poll());
    }

    @Override
    public void removeNavigator() {
        navigator = null;
    }

    void execute(Command[] commands) {
        if (navigator != null) navigator.applyCommands(commands);
        else pending.add(commands);
    }
}
