// Stand-in for the support library's dynamic-animation (android.support.animation), not served here; written
// from BottomBarButton's calls.
package android.support.animation;

/** The spring: where it comes to rest, how stiff it is and how much it is damped (1 = no bounce). */
public class SpringForce {
    private float finalPosition;
    private float stiffness = 1500f;
    private float dampingRatio = 0.5f;

    public SpringForce(float finalPosition) {
        this.finalPosition = finalPosition;
    }

    public float getFinalPosition() { return finalPosition; }
    public SpringForce setFinalPosition(float finalPosition) { this.finalPosition = finalPosition; return this; }
    public float getStiffness() { return stiffness; }
    public void setStiffness(float stiffness) { this.stiffness = stiffness; }
    public float getDampingRatio() { return dampingRatio; }
    public void setDampingRatio(float dampingRatio) { this.dampingRatio = dampingRatio; }
}
