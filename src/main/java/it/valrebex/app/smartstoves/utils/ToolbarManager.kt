/*
 * Applies a ToolbarBuilder to the Toolbar found in a container view and returns that Toolbar. It
 * returns null when the builder's toolbar ID is zero. Each optional feature is applied only when
 * its resource ID is non-zero, so unset features keep whatever the layout defines.
 */
package it.valrebex.app.smartstoves.utils

import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import it.valrebex.app.smartstoves.R

class ToolbarManager(private var builder: ToolbarBuilder, private var container: View) {

    fun prepareToolbar() = if (builder.resId != 0) {
        // The toolbar's layout must contain views with the ids toolbarTitle, toolbarSubtitle and
        // toolbarImage. The subtitle always gets the fixed text set below.
        container.findViewById<Toolbar>(builder.resId).also { toolbar ->
            val titleTv = toolbar.findViewById<TextView>(R.id.toolbarTitle)
            val subtitleTv = toolbar.findViewById<TextView>(R.id.toolbarSubtitle)
            val imageView = toolbar.findViewById<ImageView>(R.id.toolbarImage)
            subtitleTv.text = "v. 5.2.0"

            with(builder) {
                if (titleResId != 0) {
                    titleTv.setText(titleResId)
                }
                if (imageResId != 0) {
                    imageView.setImageResource(imageResId)
                }
                if (navigationIconResId != 0) {
                    toolbar.setNavigationIcon(navigationIconResId)
                    toolbar.setNavigationOnClickListener {
                        // The callback is read through the manager's builder property when the
                        // icon is tapped, not when the listener is set.
                        this@ToolbarManager.builder.navigationIconClick.invoke()
                    }
                }
                if (menuResId != 0) {
                    toolbar.inflateMenu(menuResId)
                    toolbar.setOnMenuItemClickListener(menuItemClickListener)
                }
            }
        }
    } else null
}
