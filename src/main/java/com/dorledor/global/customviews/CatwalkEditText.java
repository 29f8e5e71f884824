/*
 * EditText whose typeface is loaded from the assets path given in the font_name attribute of the
 * TextView styleable; without that attribute it keeps the default font.
 */
package com.dorledor.global.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dorledor.global.R;

/**
 * EditText which takes its font from the font_name attribute, like CatwalkTextView.
 */
public class CatwalkEditText extends EditText {

    public CatwalkEditText(Context context) {
        super(context);
        init(null);
    }

    public CatwalkEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CatwalkEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Skipped in the layout editor, so the preview draws with the default font.
        if (isInEditMode()) {
            return;
        }
        if(attrs != null){
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextView);
            String fontName = a.getString(R.styleable.TextView_font_name);
            if(fontName != null){
                // The path is relative to the assets folder; a missing asset makes createFromAsset
                // throw.
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
                setTypeface(typeface);
            }
            // Returns the TypedArray to the shared pool; it must not be read after this.
            a.recycle();
        }
    }
}
