// Stand-in for the hellocharts chart library's ValueShape (lecho.lib.hellocharts; the served 1.5.8 lacks members the app calls).
package lecho.lib.hellocharts.model;

/** The shape of a line's points. */
public enum ValueShape {
    /**
     * Only CIRCLE here; hellocharts also has SQUARE and DIAMOND.
     */
    CIRCLE
}
