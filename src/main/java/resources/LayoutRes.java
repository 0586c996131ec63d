/*
 * Re-exports the layout ids of the image and plain message dialogs.
 */
package resources;

import com.tortalor.tortalor.R;

public final class LayoutRes {
    public static final int message_dialog_image = R.layout.message_dialog_image;
    public static final int message_dialog = R.layout.message_dialog;
}
