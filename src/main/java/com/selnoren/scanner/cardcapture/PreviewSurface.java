/*
 * Transparent surface over the camera preview that outlines the capture frame with four corner
 * brackets and, when not shooting, with four blinking arrow images at the corners. initALinePoints
 * sets the frame. While the view is attached to a window, a background thread flips a draw flag
 * every 500 ms and requests a redraw, so the arrows show on every other half-second. Shooting
 * mode, set by setIsShotting and cleared by restore, colors the brackets blue and hides the
 * arrows. Detaching stops the blink thread and recycles the arrow bitmaps.
 */
package com.selnoren.scanner.cardcapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.util.L;

/**
 * 预览层
 */
public class PreviewSurface extends SurfaceView
{
    private final String             TAG = PreviewSurface.class.getSimpleName();
    
    /**
     * Sizes scale with App.sDensity; at a density of 2 the stroke is 10 px and each corner line is
     * 64 px.
     */
    private final float FRAME_LINE_WIDTH = 5.0f * App.sDensity;
    private final float FRAME_LINE_LENGTH = 32 * App.sDensity;//预览框四个角的线长
    /**
     * The diagonal of a square whose side is the corner line length, that is, the length times the
     * square root of 2; 64 px gives about 90.5, truncated to 90.
     */
    private final int   ARROWS_LENGTH = (int)Math.sqrt(2.0f * Math.pow(FRAME_LINE_LENGTH, 2));

    /**
     * Written on the UI thread and read by the blink thread, hence volatile.
     */
    private volatile boolean bRunning = false;
    private volatile Thread mToggleThread;
    /**
     * Flipped by the blink thread every 500 ms and read in onDraw; the arrows are drawn only while
     * it is true.
     */
    private boolean bNeedDraw;
    
    private final int shottingColor = 0xFF0D6BFF;
    private boolean bShotting;//是否在拍照状态
    private PorterDuffColorFilter shottingColorFilter = new PorterDuffColorFilter(shottingColor,
    		PorterDuff.Mode.MULTIPLY);
    
    private final Paint mPaint;
    private Rect mPreviewFrame;
    
    private Bitmap leftTopBitmap;
    private Bitmap leftDownBitmap;
    private Bitmap rightTopBitmap;
    private Bitmap rightDownBitmap;

    public PreviewSurface(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // A transparent format leaves every area that onDraw does not paint see-through.
        getHolder().setFormat(PixelFormat.TRANSPARENT);

        // Initialize these once for performance rather than calling them every time in onDraw().
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        leftTopBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.left_up_arrow);
        leftDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.left_down_arrow);
        rightTopBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.right_up_arrow);
        rightDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.right_down_arrow);
    }

    //------------------------------------------------------------------------
    // IMPLEMENTATION OF SurfaceView METHODS AND OTHER PUBLIC METHODS
    //------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Nothing is drawn until initALinePoints has supplied a frame.
        if (mPreviewFrame != null)
        {
        	mPaint.setStyle(Paint.Style.STROKE);
        	mPaint.setStrokeWidth(FRAME_LINE_WIDTH);
        	// The paint is shared between draws, so any color filter left from an earlier draw is
        	// cleared before the corners.
        	mPaint.setColorFilter(null);
        	
            if (bShotting)
            {
            	mPaint.setColor(shottingColor);
            }
            else
            {
            	mPaint.setColor(Color.WHITE);
            }
            drawCorner(canvas, mPaint, mPreviewFrame);
            
            // Arrows show only on ticks where the blink flag is true, and never while shooting.
            if (bNeedDraw && !bShotting)
            {
        		if (bShotting)
                {
        			mPaint.setColorFilter(shottingColorFilter);
                }
                else
                {
                	mPaint.setColor(Color.WHITE);
                }
                
                drawArrows(canvas, mPaint, mPreviewFrame);
            }
        }
    }
    
    /**
     * Each corner is an L of two strokes of FRAME_LINE_LENGTH meeting at the frame's corner point;
     * for a frame with left 100, top 200 and 64 px lines, the top-left path runs from (100, 264)
     * to (100, 200) to (164, 200).
     */
    private void drawCorner(Canvas canvas, Paint paint, Rect frame)
    {
        // 绘制框的四个角
        Path p1 = new Path();
        p1.moveTo(frame.left, frame.top + FRAME_LINE_LENGTH);
        p1.lineTo(frame.left, frame.top);
        p1.lineTo(frame.left + FRAME_LINE_LENGTH, frame.top);
        canvas.drawPath(p1, paint);

        Path p2 = new Path();
        p2.moveTo(frame.right - FRAME_LINE_LENGTH, frame.top);
        p2.lineTo(frame.right, frame.top);
        p2.lineTo(frame.right, frame.top + FRAME_LINE_LENGTH);
        canvas.drawPath(p2, paint);

        Path p3 = new Path();
        p3.moveTo(frame.left, frame.bottom - FRAME_LINE_LENGTH);
        p3.lineTo(frame.left, frame.bottom);
        p3.lineTo(frame.left + FRAME_LINE_LENGTH, frame.bottom);
        canvas.drawPath(p3, paint);

        Path p4 = new Path();
        p4.moveTo(frame.right - FRAME_LINE_LENGTH, frame.bottom);
        p4.lineTo(frame.right, frame.bottom);
        p4.lineTo(frame.right, frame.bottom - FRAME_LINE_LENGTH);
        canvas.drawPath(p4, paint);
    }
    
    private void drawArrows(Canvas canvas, Paint paint, Rect frame)
    {
    	// The source rectangle comes from the top-left bitmap and is reused for all four images,
    	// each scaled into an ARROWS_LENGTH square inside its frame corner.
    	Rect fromRect = new Rect(0, 0, leftTopBitmap.getWidth(), leftTopBitmap.getHeight());
    	
    	Rect leftTopRect = new Rect(frame.left, frame.top, frame.left + ARROWS_LENGTH,
                frame.top + ARROWS_LENGTH);
    	Rect leftDownRect = new Rect(frame.left, frame.bottom - ARROWS_LENGTH, frame.left + ARROWS_LENGTH,
                frame.bottom);
    	Rect rightTopRect = new Rect(frame.right - ARROWS_LENGTH, frame.top, frame.right,
                frame.top + ARROWS_LENGTH);
    	Rect rightDownRect = new Rect(frame.right - ARROWS_LENGTH, frame.bottom - ARROWS_LENGTH,
                frame.right, frame.bottom);
    	
    	canvas.drawBitmap(leftTopBitmap, fromRect, leftTopRect, paint);
    	canvas.drawBitmap(leftDownBitmap, fromRect, leftDownRect, paint);
    	canvas.drawBitmap(rightTopBitmap, fromRect, rightTopRect, paint);
    	canvas.drawBitmap(rightDownBitmap, fromRect, rightDownRect, paint);
    }

    /**
     * The frame is kept by reference and read on the next draw; setting it does not itself request
     * a redraw.
     */
    public void initALinePoints(Rect frame)
    {
        mPreviewFrame = frame;
    }

    public void restore()
    {
        bShotting = false;
    }
    
    void setIsShotting(boolean isShotting)
    {
    	bShotting = isShotting;
    }
    
    /**
     * Each bitmap is checked before recycling, so a repeated call does not recycle the same bitmap
     * twice.
     */
    private void release()
    {
    	if (null != leftDownBitmap && !leftDownBitmap.isRecycled())
    	{
    		leftDownBitmap.recycle();
    	}
    	if (null != leftTopBitmap && !leftTopBitmap.isRecycled())
    	{
    		leftTopBitmap.recycle();
    	}
    	if (null != rightDownBitmap && !rightDownBitmap.isRecycled())
    	{
    		rightDownBitmap.recycle();
    	}
    	if (null != rightTopBitmap && !rightTopBitmap.isRecycled())
    	{
    		rightTopBitmap.recycle();
    	}
    }

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		L.d(TAG, "onAttachedToWindow");
		
		// Toggle the arrows every half second while attached
		bRunning = true;
		mToggleThread = new Thread(new Runnable()
		{
			@Override
			public void run()
            {
				// The identity check lets a thread started by a later attach replace this one: the
				// old thread sees a different mToggleThread and exits.
				while (bRunning && mToggleThread == Thread.currentThread())
                {
					try
					{
						// An interrupt only cuts the sleep short; the loop still toggles the flag
						// and continues.
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
					bNeedDraw = !bNeedDraw;
					postInvalidate();
				}
			}
		});
		mToggleThread.start();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		L.d(TAG, "onDetachedFromWindow");
		
		// The blink thread exits at its next loop check, after its current sleep ends.
		bRunning = false;
		
		release();
	}
}
