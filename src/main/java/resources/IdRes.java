/*
 * Re-exports ten view ids from R under the same names: the image view and progress bar of the
 * image dialog, and the title, message, content, divider, button row and three button ids of the
 * message dialog. Separate from res.IdRes.
 */
package resources;

import com.tortalor.tortalor.R;

public final class IdRes {
    public static final int imageDialogFragment_ImageView = R.id.imageDialogFragment_ImageView;
    public static final int imageDialogFragment_ProgressBar = R.id.imageDialogFragment_ProgressBar;
    public static final int dialogButtonDivider = R.id.dialogButtonDivider;
    public static final int dialogTitle = R.id.dialogTitle;
    public static final int dialogMessage = R.id.dialogMessage;
    public static final int dialogContent = R.id.dialogContent;
    public static final int dialogButtonLayout = R.id.dialogButtonLayout;
    public static final int dialogPositiveButton = R.id.dialogPositiveButton;
    public static final int dialogNeutralButton = R.id.dialogNeutralButton;
    public static final int dialogNegativeButton = R.id.dialogNegativeButton;
}
