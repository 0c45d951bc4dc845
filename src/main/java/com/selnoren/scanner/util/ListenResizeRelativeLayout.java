/*
 * A RelativeLayout that reports each height change to an optional listener as larger or smaller,
 * before the normal size handling runs.
 */
package com.selnoren.scanner.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ListenResizeRelativeLayout extends RelativeLayout {

	public ListenResizeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private onSizeChanged onSizeChanged;

	public void setOnSizeChangedListener(onSizeChanged onSizeChanged){
		this.onSizeChanged = onSizeChanged;
	}
	
	public interface onSizeChanged{
		public void onLarger();
		public void onSmaller();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(onSizeChanged != null){
			// Only height is compared: an equal height, such as a width-only change, reports
			// onSmaller, and a first layout from oldh 0 reports onLarger.
			if(h>oldh){
				onSizeChanged.onLarger();
			}else{
				onSizeChanged.onSmaller();
			}
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	
}
