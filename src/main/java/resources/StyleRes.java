/*
 * Re-exports the DialogAnimation and DialogStyle style ids from R.
 */
package resources;

import com.tortalor.tortalor.R;

public final class StyleRes {
    public static final int dialogAnimation = R.style.DialogAnimation;
    public static final int dialogStyle = R.style.DialogStyle;
}
