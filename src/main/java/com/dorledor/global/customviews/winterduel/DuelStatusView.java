/*
 * Custom view that prepares a white text paint of size 15 in a font asset named by a string
 * resource and decodes the image_bg drawable. It also holds two images scaled to fit inside that
 * background.
 */
package com.dorledor.global.customviews.winterduel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.dorledor.global.R;

public class DuelStatusView extends View {
    private Paint textPaint;
    private Paint progressRectPaint;
    private Bitmap imageBackgroundBitmap;
    private Bitmap image1;
    private Bitmap image2;
    private static final float IMAGE_PADDING = 10;

    public DuelStatusView(Context context) {
        super(context);
        init();
    }

    public DuelStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DuelStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface dinotFont = Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.DINOT_BOLD));
        textPaint.setTypeface(dinotFont);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(15);

        imageBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_bg);
    }

    public void setImages(Bitmap image1, Bitmap image2){
        // The images become squares whose side is the background width less 10 on each side, so a
        // background 120 pixels wide gives 100 by 100.
        int bitmapSize = (int)(imageBackgroundBitmap.getWidth() - (IMAGE_PADDING * 2));
        this.image1 = Bitmap.createScaledBitmap(image1, bitmapSize, bitmapSize, true);
        this.image2 = Bitmap.createScaledBitmap(image2, bitmapSize, bitmapSize, true);

        // createScaledBitmap can hand back the source itself when no scaling is needed, so a
        // source is recycled only when a new copy replaced it. Callers must not use the bitmaps
        // they passed in afterwards.
        if(this.image1 != image1){
            image1.recycle();
        }
        if(this.image2 != image2){
            image2.recycle();
        }
    }


}
