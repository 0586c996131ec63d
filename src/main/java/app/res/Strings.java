/*
 * Re-exports seven string resource ids from R under short names: the default, server error,
 * request failed, empty response and request error messages, the main path and the OS name.
 */
package app.res;

import com.tortalor.tortalor.R;

public final class Strings {
    public static final int defaultMessage = R.string.default_message;
    public static final int serverErrorMessage = R.string.server_error_message;
    public static final int requestFailedMessage = R.string.request_failed_message;
    public static final int emptyResponseMessage = R.string.empty_response_message;
    public static final int requestErrorMessage = R.string.request_error_message;
    public static final int mainPath = R.string.main_path;
    public static final int osName = R.string.os_name;
}
