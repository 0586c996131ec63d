/*
 * Re-exports the activity_webview layout resource id from R.
 */
package res;

import com.tortalor.tortalor.R;

public final class LayoutRes {
    public static final int activity_webview = R.layout.activity_webview;
}
