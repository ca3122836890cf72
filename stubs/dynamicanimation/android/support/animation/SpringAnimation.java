// Stand-in for the support library's dynamic-animation (android.support.animation), not served here; written
// from BottomBarButton's calls. The public signatures take Object: kotlinc 1.2 cannot read android.view.View from
// a Java source (and a Kotlin class in an android.* package fails under Robolectric's class loader).
package android.support.animation;

import android.animation.TimeAnimator;
import android.util.Property;
import android.view.View;

/** Drives a view property with a damped spring (unit mass) from its value now to the force's final position. */
public class SpringAnimation {
    public static final Object SCALE_X = View.SCALE_X;
    public static final Object SCALE_Y = View.SCALE_Y;
    public static final Object TRANSLATION_Y = View.TRANSLATION_Y;

    private final TimeAnimator animator = new TimeAnimator();
    private SpringForce spring;
    private float startVelocity;
    private float velocity;

    @SuppressWarnings("unchecked")
    public SpringAnimation(Object view, Object viewProperty) {
        final View target = (View) view;
        final Property<View, Float> property = (Property<View, Float>) viewProperty;
        animator.setTimeListener((animation, totalTime, deltaTime) -> {
            float value = property.get(target);
            float finalPosition = spring.getFinalPosition();
            float damping = 2 * spring.getDampingRatio() * (float) Math.sqrt(spring.getStiffness());
            for (long ms = 0; ms < deltaTime; ms++) {
                velocity += (-spring.getStiffness() * (value - finalPosition) - damping * velocity) / 1000f;
                value += velocity / 1000f;
            }
            if (Math.abs(value - finalPosition) < 0.002f && Math.abs(velocity) < 0.02f) {
                value = finalPosition;
                animator.end();
            }
            property.set(target, value);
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
