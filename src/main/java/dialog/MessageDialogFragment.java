/*
 * Builds a frameless dialog from a title, a scrolling message, an optional caller-supplied view
 * and up to three buttons, all set by setters before the dialog is shown. onCreate sets the style
 * and records screen metrics. onCreateView inflates the layout, shows or hides each part according
 * to the fields, then calls updateButtons to hide missing buttons and split the row's width among
 * the rest. The show and dismiss overrides print exceptions and swallow them, and tryShow reports
 * the outcome as a boolean.
 */
package dialog;

import resources.IdRes;
import resources.LayoutRes;
import resources.StyleRes;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.tortalor.tortalor.view.TortalorTextView;

public class MessageDialogFragment extends DialogFragment {

    /**
     * Attached in updateButtons; a null listener is skipped, not attached.
     */
    View.OnClickListener positiveListener , neutralListener , negativeListener;
    String title,message;

    Bundle savedState;
    View rootView , customView , dividerView;
    LayoutInflater inflater;
    ViewGroup container;
    LinearLayout contentLayout;
    Button positiveButton , neutralButton , negativeButton;
    float density;

    int screenHeight = 0;
    int screenWidth = 0;
    /**
     * 0 means none; it is used only when no title is set, and then the title view shows just this
     * background.
     */
    int titleBackgroundRes = 0;
    /**
     * The value -1 keeps the layout's background; only values above 0 are applied.
     */
    private int dividerBackgroundRes = -1;
    /**
     * The value -1 keeps the layout's text color; any value from 0 up is resolved through
     * ContextCompat.getColor for all three buttons.
     */
    private int buttonTextColorRes = -1;
    boolean hasPositive = false , hasNegative = false , hasNeutral = false;
    /**
     * An empty or null text keeps the label defined in the layout.
     */
    String positiveText = "" , negativeText = "" , neutralText = "";

    boolean paddingEnabled = true;
    /**
     * Passed to TextView.setTextSize, which reads it as scaled pixels.
     */
    int buttonTextSize = 16;

    @Override
    public void dismiss() {
        // Any exception from dismissing is printed and dropped, so callers never receive it.
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        // The window exists by onStart; getDialog is null when the fragment is not shown as a
        // dialog, hence the check.
        getDialog().getWindow().setWindowAnimations(StyleRes.dialogAnimation);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Exceptions, such as the one FragmentManager throws when committing after state is saved,
        // are printed and dropped; tryShow tells the caller whether showing worked.
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disablePadding(){
        paddingEnabled = false;
    }

    public void setCustomView(View view){
        this.customView = view;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public void setTitle(String title){
        this.title = title;
    }

    /**
     * Returns false, after printing the exception, if super.show throws. Returns true otherwise.
     */
    public boolean tryShow(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void updateButtons(){
        // The count starts at 3, drops to 2 without a positive button, then loses 1 for each other
        // missing button. For example, a dialog with only a negative button ends at 1 and gets
        // weight 6.
        int buttonCount = 3;
        if(!hasPositive){
            // The divider is hidden as soon as any one button is missing.
            rootView.findViewById(IdRes.dialogButtonDivider).setVisibility(View.GONE);
            positiveButton.setVisibility(View.GONE);
            buttonCount = 2;
        }
        if(!hasNeutral){
            rootView.findViewById(IdRes.dialogButtonDivider).setVisibility(View.GONE);
            neutralButton.setVisibility(View.GONE);
            buttonCount--;
        }
        if(!hasNegative){
            rootView.findViewById(IdRes.dialogButtonDivider).setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
            buttonCount--;
        }
        if(buttonCount > 0){
            // Share the button row's total weight of 6 among the visible buttons
            int weight = 6 / buttonCount;
            ((LinearLayout.LayoutParams)positiveButton.getLayoutParams()).weight = weight;
            ((LinearLayout.LayoutParams)neutralButton.getLayoutParams()).weight = weight;
            ((LinearLayout.LayoutParams)negativeButton.getLayoutParams()).weight = weight;
        }else{
            // With no buttons at all, the whole button row is hidden.
            dividerView.setVisibility(View.GONE);
        }
        if(positiveListener != null){
            positiveButton.setOnClickListener(positiveListener);
        }
        if(positiveText != null && !positiveText.equals("")){
            positiveButton.setText(positiveText);
        }
        if(negativeListener != null){
            negativeButton.setOnClickListener(negativeListener);
        }
        if(negativeText != null && !negativeText.equals("")){
            negativeButton.setText(negativeText);
        }
        if(neutralListener != null){
            neutralButton.setOnClickListener(neutralListener);
        }
        if(neutralText != null && !neutralText.equals("")){
            neutralButton.setText(neutralText);
        }
    }

    public void setPositiveButton(View.OnClickListener listener){
        hasPositive = true;
        positiveListener = listener;
    }

    public void setPositiveButtonWithText(View.OnClickListener listener , String text){
        hasPositive = true;
        positiveListener = listener;
        positiveText = text;
    }

    public void setNegativeButton(View.OnClickListener listener){
        hasNegative = true;
        negativeListener = listener;
    }

    public void setNegativeButtonWithText(View.OnClickListener listener , String text){
        hasNegative = true;
        negativeListener = listener;
        negativeText = text;
    }

    public void setNeutralButton(View.OnClickListener listener){
        hasNeutral = true;
        neutralListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog){
        // A cancel, such as a back press, clicks the first button present, checked in the order
        // positive, negative, neutral. The default cancel handling runs only when no button is
        // set.
        if(hasPositive) {
            positiveButton.performClick();
        }else if(hasNegative) {
            negativeButton.performClick();
        }else if(hasNeutral) {
            neutralButton.performClick();
        }else{
            super.onCancel(dialog);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only if called before the dialog is created, which is why it is in
        // onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, StyleRes.dialogStyle);
        WindowManager wm = this.getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Width and height are in pixels, and density is the pixels-per-dp factor.
        display.getMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
        this.density  = displayMetrics.density;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        this.savedState = savedInstanceState;
        // The view is inflated once per showing. Later calls reuse it until onDestroy, and changes
        // made to the fields after the inflation are not applied.
        if(rootView != null){
            return rootView;
        }
        rootView = inflater.inflate(LayoutRes.message_dialog, container, false);
        TortalorTextView titleText = (TortalorTextView) rootView.findViewById(IdRes.dialogTitle);
        // A title takes precedence. The background resource applies only without a title, and with
        // neither set, the title view is hidden.
        if(title != null){
            titleText.setText(title);
        }else if(titleBackgroundRes != 0){
            titleText.setBackgroundResource(titleBackgroundRes);
        }else{
            titleText.setVisibility(View.GONE);
        }
        TortalorTextView messageText = (TortalorTextView) rootView.findViewById(IdRes.dialogMessage);
        if(message != null) {
            messageText.setVerticalScrollBarEnabled(true);
            messageText.setMovementMethod(new ScrollingMovementMethod());
            messageText.setText(message);
        }else{
            messageText.setVisibility(View.GONE);
        }
        contentLayout = (LinearLayout) rootView.findViewById(IdRes.dialogContent);
        if(customView != null){
            // addView throws if customView still has a parent, which onDestroy prevents by
            // detaching it.
            contentLayout.addView(customView);
        }else{
            contentLayout.setVisibility(View.GONE);
        }
        if(!paddingEnabled) {
            contentLayout.setPadding(0, 0, 0, 0);
        }
        dividerView = rootView.findViewById(IdRes.dialogButtonLayout);
        if(dividerBackgroundRes > 0){
            dividerView.setBackgroundResource(dividerBackgroundRes);
        }
        positiveButton = (Button) rootView.findViewById(IdRes.dialogPositiveButton);
        positiveButton.setTextSize(buttonTextSize);
        neutralButton = (Button) rootView.findViewById(IdRes.dialogNeutralButton);
        neutralButton.setTextSize(buttonTextSize);
        negativeButton = (Button) rootView.findViewById(IdRes.dialogNegativeButton);
        negativeButton.setTextSize(buttonTextSize);
        if(buttonTextColorRes > -1){
            positiveButton.setTextColor(ContextCompat.getColor(getContext(),buttonTextColorRes));
            neutralButton.setTextColor(ContextCompat.getColor(getContext(),buttonTextColorRes));
            negativeButton.setTextColor(ContextCompat.getColor(getContext(),buttonTextColorRes));
        }
        // Runs last because it needs rootView, dividerView and all three button fields to be set.
        updateButtons();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Detaching the custom view leaves it with no parent, so it can be added to a layout
        // again, to the new view inflated when this dialog is shown again.
        if (this.customView != null) {
            this.contentLayout.removeAllViews();
        }
        // Clearing rootView makes the next onCreateView inflate a fresh layout and apply the
        // current fields.
        this.rootView = null;
        super.onDestroy();
    }
}
