/*
 * Draws a bitmap through a 21 by 21 grid of mesh points that can be pulled toward a point, giving
 * a sucked-in distortion. init stores the bitmap and lays out the undistorted grid, and it must
 * run before the view draws. mess then shifts the drawing and warps the grid around a given point,
 * and onDraw renders the bitmap through the warped points.
 */
package com.selnoren.scanner.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;

public class SuckingView extends View {
	private static final int WIDTH = 20;
	private static final int HEIGHT = 20;
	private static final int COUNT = (WIDTH + 1) * (HEIGHT + 1);
	private final Matrix mapMatrix = new Matrix();
	private Bitmap mBitmap = null;
	private final Matrix matrix = new Matrix();
	/**
	 * orig keeps the undistorted grid and verts holds the drawn one, both as x,y pairs: 441
	 * points, 882 floats.
	 */
	private final float[] orig = new float[COUNT * 2];
	private final float[] verts = new float[COUNT * 2];
	private int mEndY;

	public SuckingView(Context context) {
		super(context);
		setFocusable(true);
	}

	public SuckingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
	}

	private static void setXY(float[] array, int index, float x, float y) {
		array[index * 2 + 0] = x;
		array[index * 2 + 1] = y;
	}

	private void warp(float cx, float cy) {
		// Reads only from orig, so each warp replaces the previous one rather than adding to it.
		final float[] src = orig;
		final float[] dst = verts;

		for (int i = 0; i < COUNT * 2; i += 2) {
			float x = src[i + 0];
			float y = src[i + 1];
			float dx = cx - x;
			float dy = cy - y;
			float dd = dx * dx + dy * dy;
			float d = FloatMath.sqrt(dd);
			// Pull falls with the cube of the distance. At 100 px it is 30, so the point snaps
			// onto the centre; at 1000 px it is 0.03, so the point moves 3% of the way. A point
			// exactly on the centre gets an infinite pull and also snaps.
			float pull = 30000000 / (dd * d);

			if (pull >= 1) {
				dst[i + 0] = cx;
				dst[i + 1] = cy;
			} else {
				dst[i + 0] = x + dx * pull;
				dst[i + 1] = y + dy * pull;
			}
		}
	}

	/**
	 * The grid spans the whole bitmap, so cell size follows the bitmap's width and height divided
	 * by 20.
	 */
	public void init(Bitmap bitmap, int endY) {
		mBitmap = bitmap;

		mEndY = endY;

		// construct our mesh
		int index = 0;
		float h = mBitmap.getHeight();
		float w = mBitmap.getWidth();

		for (int y = 0; y <= HEIGHT; y++) {
			float fy = h * y / HEIGHT;
			for (int x = 0; x <= WIDTH; x++) {
				float fx = w * x / WIDTH;
				setXY(verts, index, fx, fy);
				setXY(orig, index, fx, fy);
				index += 1;
			}
		}

		setBackgroundColor(Color.TRANSPARENT);
	}

	public void mess(int x, int y) {
		float[] mappoints = new float[2];
		mappoints[0] = x;
		mappoints[1] = y;
		matrix.setTranslate(10, mEndY - y);
		mapMatrix.mapPoints(mappoints);
		warp(mappoints[0], mappoints[1]);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.concat(matrix);
		canvas.drawBitmapMesh(mBitmap, WIDTH, HEIGHT, verts, 0, null, 0, null);
	}
}
