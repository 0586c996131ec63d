/*
 * Re-exports push_popup_screen as pushPopUpScreen; separate from app.res.Strings.
 */
package res;

import com.tortalor.tortalor.R;

public final class Strings {
    public static final int pushPopUpScreen = R.string.push_popup_screen;
}
