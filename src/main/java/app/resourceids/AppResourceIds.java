/*
 * Holds one mutable static resource id, iconResId, which any code can read or reassign.
 */
package app.resourceids;

public abstract class AppResourceIds {

    public static int iconResId = 2131231241;
}
