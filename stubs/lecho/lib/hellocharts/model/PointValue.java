// Stand-in for the hellocharts chart library's PointValue (lecho.lib.hellocharts; the served 1.5.8 lacks members the app calls).
package lecho.lib.hellocharts.model;

/** One point of a Line. */
public class PointValue {

    private final float x;
    private final float y;

    public PointValue(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Only y can be read here; hellocharts' PointValue also has getX.
     */
    public float getY() {
        return y;
    }
}
