/*
 * An ImageButton that animates with springs when its selected state changes. Selecting it grows it
 * to 1.2 times its size and lifts it by a tenth of its height, and deselecting springs it back to
 * normal scale and position. setSelected drives both directions, cancelling the running animations
 * and restarting them toward the new targets. onLayout re-applies the current state whenever the
 * layout changes, since the lift depends on the height.
 */
package it.valrebex.app.smartstoves.widget

import android.content.Context
import android.support.animation.SpringAnimation
import android.support.animation.SpringForce
import android.util.AttributeSet
import android.widget.ImageButton

class BottomBarButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): ImageButton(context, attrs, defStyleAttr) {

    private val scaleXAnimation = SpringAnimation(this, SpringAnimation.SCALE_X).apply {
        startVelocity = 1F
    }
    private val scaleYAnimation = SpringAnimation(this, SpringAnimation.SCALE_Y).apply {
        startVelocity = 1F
    }
    private val translateYAnimation = SpringAnimation(this, SpringAnimation.TRANSLATION_Y).apply {
        startVelocity = 1F
    }
    /**
     * One force object serves both scale animations. setFinalPosition changes it in place and
     * returns it, so X and Y always share the same target.
     */
    private val scaleSpringForce = SpringForce(1.2F).apply {
        stiffness = 1500F
        dampingRatio = 0.4F
    }
    private val translateSpringForce = SpringForce(0F).apply {
        stiffness = 1500F
        dampingRatio = 0.4F
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            this.isSelected = this.isSelected
        }
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Before layout there is no height to compute the lift from, so the state is stored
        // without animating. onLayout calls back here once the view is sized.
        if (height == 0) return
        if (selected) {
            // Scaling up animation
            scaleXAnimation.cancel()
            scaleYAnimation.cancel()
            scaleXAnimation.spring = scaleSpringForce.setFinalPosition(1.2F)
            scaleYAnimation.spring = scaleSpringForce.setFinalPosition(1.2F)
            scaleXAnimation.start()
            scaleYAnimation.start()
            // Translating up animation
            translateYAnimation.cancel()
            // A negative translation moves the button up, so a 100px-tall button settles at -10px.
            translateYAnimation.spring = translateSpringForce.setFinalPosition(-height * 0.1F)
            translateYAnimation.start()
        } else {
            // Scaling down animation
            scaleXAnimation.cancel()
            scaleYAnimation.cancel()
            scaleXAnimation.spring = scaleSpringForce.setFinalPosition(1.0F)
            scaleYAnimation.spring = scaleSpringForce.setFinalPosition(1.0F)
            scaleXAnimation.start()
            scaleYAnimation.start()
            // Translating down animation
            translateYAnimation.cancel()
            translateYAnimation.spring = translateSpringForce.setFinalPosition(0F)
            translateYAnimation.start()
        }

    }
}
