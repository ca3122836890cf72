// Stand-in for the support library's dynamic-animation (android.support.animation), not served here; written
// from BottomBarButton's calls.
package android.support.animation;

import android.animation.TimeAnimator;
import android.util.Property;
import android.view.View;

/** Drives a view property with a damped spring (unit mass) from its value now to the force's final position. */
public class SpringAnimation {
    public static final Property<View, Float> SCALE_X = View.SCALE_X;
    public static final Property<View, Float> SCALE_Y = View.SCALE_Y;
    public static final Property<View, Float> TRANSLATION_Y = View.TRANSLATION_Y;

    private final TimeAnimator animator = new TimeAnimator();
    private SpringForce spring;
    private float startVelocity;
    private float velocity;

    public SpringAnimation(final View view, final Property<View, Float> property) {
        animator.setTimeListener((animation, totalTime, deltaTime) -> {
            float value = property.get(view);
            float target = spring.getFinalPosition();
            float damping = 2 * spring.getDampingRatio() * (float) Math.sqrt(spring.getStiffness());
            for (long ms = 0; ms < deltaTime; ms++) {
                velocity += (-spring.getStiffness() * (value - target) - damping * velocity) / 1000f;
                value += velocity / 1000f;
            }
            if (Math.abs(value - target) < 0.002f && Math.abs(velocity) < 0.02f) {
                value = target;
                animator.end();
            }
            property.set(view, value);
        });
    }

    public float getStartVelocity() { return startVelocity; }
    public void setStartVelocity(float startVelocity) { this.startVelocity = startVelocity; }
    public SpringForce getSpring() { return spring; }
    public void setSpring(SpringForce spring) { this.spring = spring; }

    public void start() {
        velocity = startVelocity;
        animator.start();
    }

    public void cancel() {
        animator.cancel();
    }
}
