/*
 * Collects toolbar settings, meaning Android resource IDs plus two click callbacks, into an
 * immutable value that ToolbarManager applies to a view. Values are made only through the nested
 * Builder. Each Builder setter returns the same Builder, so calls chain before a final build(). A
 * zero in any ID field means the feature was not requested, and the manager skips that feature.
 */
package it.valrebex.app.smartstoves.utils

import android.support.annotation.DrawableRes
import android.support.annotation.IdRes
import android.support.annotation.MenuRes
import android.support.annotation.StringRes
import android.support.v7.widget.Toolbar

class ToolbarBuilder private constructor(
        @IdRes val resId: Int,
        @StringRes val titleResId: Int,
        @DrawableRes val imageResId: Int,
        @DrawableRes val navigationIconResId: Int,
        val navigationIconClick: () -> Unit,
        @MenuRes val menuResId: Int,
        val menuItemClickListener: Toolbar.OnMenuItemClickListener) {


    companion object {
        @JvmField
        val NO_TOOLBAR = Builder().build()
    }

    class Builder {
        @IdRes private var resId = 0
        @StringRes private var titleResId = 0
        @DrawableRes private var imageResId = 0
        @DrawableRes private var navigationIconResId = 0
        @MenuRes private var menuResId = 0
        /**
         * These defaults keep a built value usable when a feature is never set. The click does
         * nothing, and the menu listener returns false, which reports item clicks as not handled.
         */
        private var navigationIconClick: () -> Unit = { }
        private var menuItemClickListener = Toolbar.OnMenuItemClickListener { false }


        fun withId(@IdRes resId: Int) = apply { this.resId = resId }
        fun withTitle(@StringRes titleResId: Int) = apply { this.titleResId = titleResId }
        fun withImage(@DrawableRes imageResId: Int) = apply { this.imageResId = imageResId }

        fun withNavigationIcon(@DrawableRes navigationIconResId: Int, navigationIconClick: () -> Unit) = apply {
            this.navigationIconResId = navigationIconResId
            this.navigationIconClick = navigationIconClick

        }

        fun withMenu(@MenuRes menuResId: Int, menuItemClickListener: Toolbar.OnMenuItemClickListener) = apply {
            this.menuResId = menuResId
            this.menuItemClickListener = menuItemClickListener
        }

        fun build() = ToolbarBuilder(resId, titleResId, imageResId, navigationIconResId, navigationIconClick, menuResId, menuItemClickListener)

    }
}
