/*
 * Draws notebook-style ruling behind the text of an EditText: two thin vertical margin lines near
 * the left edge, a thicker line at the top offset, then horizontal rules spaced one text line
 * apart. At least 40 rules are drawn, and more when the text has more lines, so an empty note
 * still looks ruled.
 */
package com.selnoren.scanner.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.util.Common;

public class LineEditText extends EditText {
	
	private static final int DEFAULT_LINES = 40;
	private static final int DEFAULT_PADDING = 3;	
	/**
	 * This is read once when the class loads, so the App instance must exist before the first
	 * LineEditText is created.
	 */
	private static final int TOP_PADDING = App.get().getResources().getDimensionPixelSize(R.dimen.height_note_mic);
	
	private Paint mPaint;

	public LineEditText(Context context) {
		
		super(context);
		initPaint();
	}

	public LineEditText(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		initPaint();
	}

	public LineEditText(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		initPaint();
	}	
	
	private void initPaint() {
		
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.rgb(201, 154, 26));
	}

	@Override
	public void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);

		// Example: with a line height of 50 px and a top offset of 100 px, the first rule lands at
		// y 150 and the 40th at y 2100.
		int count = Math.max(getLineCount(), DEFAULT_LINES);
		int lineHeight = getLineHeight();
		
		// The left padding keeps the text clear of the margin lines drawn at 15 and 18 dp.
		setPadding(Common.dip2px(App.get(), 20), TOP_PADDING, 0, 0);
		
		mPaint.setStrokeWidth(1);
		
		canvas.drawLine(Common.dip2px(App.get(), 15), 0, Common.dip2px(App.get(), 15), getLineHeight() * count, mPaint);
		canvas.drawLine(Common.dip2px(App.get(), 18), 0, Common.dip2px(App.get(), 18), getLineHeight() * count, mPaint);
		
		mPaint.setStrokeWidth(2);
		
		canvas.drawLine(DEFAULT_PADDING, TOP_PADDING, getRight(), TOP_PADDING, mPaint);
		
		int y = lineHeight + TOP_PADDING;
		
		mPaint.setStrokeWidth(2);
		
		for (int i = 0; i < count; i++) {
			
			canvas.drawLine(DEFAULT_PADDING, y, getRight() - DEFAULT_PADDING, y, mPaint);
			y += lineHeight;
		}
	}
}
