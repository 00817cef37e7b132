// Stand-in for the hellocharts chart library's ValueShape (lecho.lib.hellocharts, not served by any registry).
package lecho.lib.hellocharts.model;

/** The shape of a line's points. */
public enum ValueShape {
    CIRCLE
}
