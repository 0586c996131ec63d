/*
 * Re-exports six view ids from R under the same names; each constant equals its R.id value.
 */
package res;

import com.tortalor.tortalor.R;

public final class IdRes {
    public static final int webview = R.id.webview;
    public static final int multi_webview_container = R.id.multi_webview_container;
    public static final int loading_view = R.id.loading_view;
    public static final int reload_view = R.id.reload_view;
    public static final int root_view = R.id.root_view;
    public static final int facebook_login_button = R.id.facebook_login_button;
}
