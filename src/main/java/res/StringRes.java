/*
 * Re-exports seven string resource ids from R; apiUrl stands for api_url and the other six keep
 * their R names.
 */
package res;

import com.tortalor.tortalor.R;

public final class StringRes {
    public static final int apiUrl = R.string.api_url;
    public static final int google_login_error = R.string.google_login_error;
    public static final int one_store_purchase_path = R.string.one_store_purchase_path;
    public static final int app_id = R.string.app_id;
    public static final int back_press_exit = R.string.back_press_exit;
    public static final int screen_name = R.string.screen_name;
    public static final int app_open_error = R.string.app_open_error;
}
