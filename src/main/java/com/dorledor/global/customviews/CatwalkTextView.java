/*
 * TextView that applies a font file from the app's assets when layout XML names one through the
 * font_name attribute of the TextView styleable. It uses the same lookup that CatwalkButton uses
 * at construction.
 */
package com.dorledor.global.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorledor.global.R;

public class CatwalkTextView extends TextView {
    public CatwalkTextView(Context context) {
        super(context);
        init(null);
    }

    public CatwalkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CatwalkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Editor previews keep the default typeface.
        if (isInEditMode()) {
            return;
        }
        if(attrs != null){
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextView);
            String fontName = a.getString(R.styleable.TextView_font_name);
            // Without font_name, the inherited typeface is left untouched.
            if(fontName != null){
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
                setTypeface(typeface);
            }
            a.recycle();
        }
    }
}
