/*
 * Records freehand touch strokes into an offscreen ARGB bitmap and paints that bitmap on each
 * draw. allocateBuffer must run first; until then onTouch declines events and onDraw paints
 * nothing. A down event starts the shared path, each move extends it and stamps it into the
 * buffer, and an up event stamps it once more and empties it. Finished strokes therefore live only
 * in the bitmap, while onDraw overlays the path that is still in progress.
 */
package com.lanviza.engine.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View implements View.OnTouchListener {

    /**
     * Stroke widths in pixels. Only index 1, 15 px, is applied, and only in the constructor.
     */
    private int[] strokeWidths = {10,15, 40};

    private Path currentPath = new Path();
    private Paint strokePaint = new Paint();
    private Paint bitmapPaint;

    private Bitmap drawBuffer;
    private Canvas drawCanvas;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidths[1]);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
    }

    /**
     * Replaces any earlier buffer and canvas. The caller picks the size, so touch coordinates map
     * one to one onto bitmap pixels when the view has that same size.
     */
    void allocateBuffer(int width, int height){
        drawBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(drawBuffer);
    }

    /**
     * Clears previously drawn drawing on canvas
     */
    public void clearCanvas() {
        if(drawCanvas == null) return;
        // CLEAR mode sets every pixel to transparent, so whatever lies beneath this view shows
        // through.
        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
       if(drawBuffer != null) {
           canvas.drawBitmap(drawBuffer, 0, 0, bitmapPaint);
           canvas.drawPath(currentPath, strokePaint);
       }
    }

    
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (drawCanvas == null) return false;

        float touchX = event.getX();
        float touchY = event.getY();

        // getAction is not masked, so multi-touch pointer actions and cancel fall to the default
        // branch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentPath.moveTo(touchX, touchY);
                break;

            case MotionEvent.ACTION_MOVE:
                currentPath.lineTo(touchX, touchY);
                // Redraws the whole path so far onto the buffer, not only the newest segment.
                drawCanvas.drawPath(currentPath, strokePaint);
                break;

            case MotionEvent.ACTION_UP:
                drawCanvas.drawPath(currentPath, strokePaint);
                currentPath.reset();
                break;

            default:
                // Returning false leaves the event unconsumed and skips the invalidate below.
                return false;
        }

        invalidate();
        return true;
    }

}
