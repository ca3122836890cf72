/*
 * Lets an implementer report handling a back press; unhandled by default.
 */
package it.valrebex.app.smartstoves.widget

interface OnBackPressedListener {
    fun onBackPressed(): Boolean {
        return false
    }
}
