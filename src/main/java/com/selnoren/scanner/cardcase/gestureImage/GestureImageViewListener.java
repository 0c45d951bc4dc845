package com.selnoren.scanner.cardcase.gestureImage;

/**
 * Reports what the user does to a GestureImageView: a touch (view coordinates), the zoom factor
 * (1 = fitted to the view) and the picture's position after a pan or zoom (its top-left corner in
 * view coordinates).
 */
public interface GestureImageViewListener {

	public void onTouch(float x, float y);

	public void onScale(float scale);

	public void onPosition(float x, float y);
}
