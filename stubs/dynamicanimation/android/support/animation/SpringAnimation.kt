// Stand-in for the support library's dynamic-animation (android.support.animation), not served here; written
// from BottomBarButton's calls. Kotlin: kotlinc 1.2 cannot read android.* types in Java sources' signatures.
package android.support.animation

import android.animation.TimeAnimator
import android.util.Property
import android.view.View

/** Drives a view property with a damped spring (unit mass) from its value now to the force's final position. */
class SpringAnimation(view: View, property: Property<View, Float>) {
    var startVelocity = 0f
    lateinit var spring: SpringForce
    private var velocity = 0f
    private val animator = TimeAnimator().apply {
        setTimeListener { _, _, deltaTime ->
            var value = property.get(view)
            val target = spring.finalPosition
            val damping = 2 * spring.dampingRatio * Math.sqrt(spring.stiffness.toDouble()).toFloat()
            for (ms in 0 until deltaTime) {
                velocity += (-spring.stiffness * (value - target) - damping * velocity) / 1000f
                value += velocity / 1000f
            }
            if (Math.abs(value - target) < 0.002f && Math.abs(velocity) < 0.02f) {
                value = target
                end()
            }
            property.set(view, value)
        }
    }

    fun start() {
        velocity = startVelocity
        animator.start()
    }

    fun cancel() = animator.cancel()

    companion object {
        @JvmField val SCALE_X: Property<View, Float> = View.SCALE_X
        @JvmField val SCALE_Y: Property<View, Float> = View.SCALE_Y
        @JvmField val TRANSLATION_Y: Property<View, Float> = View.TRANSLATION_Y
    }
}
