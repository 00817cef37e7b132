// Stand-in for the hellocharts chart library's SliceValue (lecho.lib.hellocharts; the served 1.5.8 lacks members the app calls).
package lecho.lib.hellocharts.model;

/** One slice of a pie; tag is free for the caller's own data. */
public class SliceValue {

    public Object tag;
    private final float value;
    private final int color;
    private String label;

    public SliceValue(float value, int color) {
        this.value = value;
        this.color = color;
    }

    public float getValue() {
        return value;
    }

    public SliceValue setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getLabel() {
        return label;
    }
}
