/*
 * Draws a route as a thick white line through a list of points, with start and stop icons centred
 * on its first and last points. setPoints rebuilds the Path and requests a redraw. onDraw paints
 * into an offscreen layer, so the line can be erased under each icon before the icon is drawn.
 */
package com.dorledor.global.customviews.winterduel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.dorledor.global.R;

import java.util.List;

public class RouteDrawer extends View {
    private Paint routePaint;
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap startPointBitmap;
    private Bitmap endPointBitmap;
    private Path routePath;
    /**
     * Kept by reference: onDraw reads the end points from this list at draw time, while the Path
     * reflects the list only as it was in setPoints.
     */
    private List<PointF> points;

    public RouteDrawer(Context context) {
        super(context);
        init();
    }

    public RouteDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        startPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_start);
        endPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_stop);
        routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        routePaint.setStyle(Paint.Style.STROKE);
        routePaint.setStrokeCap(Paint.Cap.ROUND);
        routePaint.setStrokeJoin(Paint.Join.ROUND);
        routePaint.setStrokeWidth(10);
        routePaint.setColor(Color.WHITE);
        routePath = new Path();

        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setPoints(List<PointF> points){
        // Lists with fewer than two points are ignored, which leaves the previous route on screen.
        if(points.size() >= 2){
            this.points = points;

            // rewind empties the Path of earlier segments while keeping its allocated storage.
            routePath.rewind();
            PointF startPoint = points.get(0);
            routePath.moveTo(startPoint.x, startPoint.y);
            int pointCount = points.size();
            for(int i = 1; i < pointCount; i++){
                routePath.lineTo(points.get(i).x, points.get(i).y);
            }
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if((points != null) && (points.size() >= 2)){
            // The layer confines the CLEAR circles below to the line's own pixels; drawn straight
            // onto the canvas, they would also erase whatever was already painted beneath this
            // view.
            canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

            canvas.drawPath(routePath, routePaint);

            // Clear from where we draw points
            canvas.drawCircle(points.get(0).x, points.get(0).y, startPointBitmap.getWidth() / 2.0f,
                    clearPaint);
            canvas.drawCircle(points.get(points.size() - 1).x, points.get(points.size() - 1).y,
                    endPointBitmap.getWidth() / 2.0f, clearPaint);

            // Draw points
            canvas.drawBitmap(startPointBitmap, points.get(0).x - startPointBitmap.getWidth() / 2.0f,
                    points.get(0).y - startPointBitmap.getHeight() / 2.0f, bitmapPaint);
            // Icons are centred by subtracting half their width and height. For example, a
            // 40-pixel end icon at (100, 200) is drawn with its top-left at (80, 180), exactly
            // over the disc of radius 20 that was cleared for it.
            canvas.drawBitmap(endPointBitmap, points.get(points.size() - 1).x - endPointBitmap.getWidth() / 2.0f,
                    points.get(points.size() - 1).y - endPointBitmap.getHeight() / 2.0f, bitmapPaint);

            // restore composites the layer, with its cleared discs and icons, back onto the view's
            // canvas.
            canvas.restore();
        }
    }
}
