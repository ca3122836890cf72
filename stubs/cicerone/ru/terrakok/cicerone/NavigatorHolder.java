// Stand-in for the Cicerone 3.0.0 navigation library (ru.terrakok.cicerone), which is not served here;
// written from the callers in this tree.
package ru.terrakok.cicerone;

public interface NavigatorHolder {
    void setNavigator(Navigator navigator);

    void removeNavigator();
}
