/*
 * A RecyclerView whose flings can be switched off. When isFlingAble is false, fling returns false
 * without calling the parent.
 */
package it.valrebex.app.smartstoves.widget

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

class FlingRecycleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr) {

    var isFlingAble = true

    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        return if (isFlingAble) super.fling(velocityX, velocityY) else false
    }
}
