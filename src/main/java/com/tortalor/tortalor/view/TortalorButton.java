/*
 * Button that loads one font file from the app assets and draws all its text with it, keeping only
 * the requested style.
 */
package com.tortalor.tortalor.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class TortalorButton extends AppCompatButton {
    Context context;
    /**
     * Static, so the first button built loads the asset and every later button reuses it.
     */
    static Typeface typeface;

    public TortalorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initTypeface();
    }

    public void initTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/NanumGothic.mp3");
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Both branches pass the shared typeface, so the tf argument is dropped and only style
        // takes effect.
        if (style == Typeface.BOLD)
            super.setTypeface(typeface, style);
        else
            super.setTypeface(typeface, style);
    }
}
