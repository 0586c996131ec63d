/*
 * Text view that swaps any requested typeface for the class's static typeface while keeping the
 * requested style.
 */
package com.tortalor.tortalor.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TortalorTextView extends AppCompatTextView {
    /**
     * Static and shared by every instance. It is a separate field from TortalorButton's typeface.
     */
    static Typeface typeface;

    private Context context;
    public TortalorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Both branches use the shared static typeface, so the caller's tf never applies and only
     * style is passed through.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        if (style == Typeface.BOLD)
            super.setTypeface(typeface, style);
        else
            super.setTypeface(typeface, style);
    }

    /**
     * This single-argument overload keeps the current shared typeface and changes only the style,
     * using the same rule as the two-argument form.
     */
    public void setTypeface(int style) {
        if (style == Typeface.BOLD)
            super.setTypeface(typeface, style);
        else
            super.setTypeface(typeface, style);
    }
}
