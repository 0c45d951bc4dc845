/*
 * A horizontal menu that shows one selected AnimationButton framed by a left cap, a stretchable
 * back image and a right cap. A tap slides the other buttons out into a row; a second tap, or
 * DELAY_MILLIS of waiting, slides them back. initMenu must run before anything else: it measures
 * buttons and drawables, works out the anchor points, adds every child view and sizes the menu.
 * Taps go through mBtnListListener, which starts the expand or shrink animations. Listeners on
 * each button's animation then move the button to its final layout spot, flip its state and update
 * mCurrentState. Each AnimationButton holds its own state, while mCurrentState tracks the menu as
 * a whole.
 */
package com.selnoren.scanner.animationbutton;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnoren.scanner.util.L;

import java.util.ArrayList;
import java.util.List;

public class AnimationButtonMenu extends RelativeLayout {
	public static final int STATE_SHRINKED = 0;
	public static final int STATE_EXPANDED = 1;
	public static final int STATE_EXPANDING = 2;
	public static final int STATE_SHRINKING = 3;
	/**
	 * DELAY_MILLIS is how long the expanded row stays open before mAutoShrink closes it;
	 * DURATION_MILLIS is the length of every slide and scale.
	 */
	public static final int DELAY_MILLIS = 5000;
	public static final int DURATION_MILLIS = 150;

	private List<AnimationButton> mBtnList;
	private List<TextView> mSeparators;
	private ImageView mLeftImage;
	private ImageView mBackImage;
	private ImageView mRightImage;
	/**
	 * Full width of the expanded row, which initMenu gives to the menu's own layout params.
	 */
	private int mWidth;
	private int mBtnWidth;
	private int mBtnHeight;
	/**
	 * Index in mBtnList of the selected button, which is also that button's tag value.
	 */
	private int mCurrentTag;
	private int mCurrentState;
	/**
	 * mPoint0 is the left cap's origin; mPoint1 is where the back image and the selected button
	 * sit; mPoint2 is where the right cap sits and where buttons after the selection are parked.
	 */
	private Point mPoint0;
	private Point mPoint1;
	private Point mPoint2;
	AnimationButtonMenuListener mlistener;
	private Context mContext;

	private OnClickListener mBtnListListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Copies button 0's state onto every button, so the whole list is treated as being in
			// one state before the check below.
			for (AnimationButton button : mBtnList) {
				final int state = mBtnList.get(0).getCurrentState();
				button.setCurrentState(state);
			}
			// In the expanding or shrinking states neither branch runs, so taps made during an
			// animation are ignored; clicks are also disabled until each animation ends.
			if (mBtnList.get(0).getCurrentState() == STATE_SHRINKED) {
				for (AnimationButton button : mBtnList) {
					button.setClickable(false);
				}

				playExpandAnimation();
				postDelayed(mAutoShrink, DELAY_MILLIS);
			} else if (mBtnList.get(0).getCurrentState() == STATE_EXPANDED) {
				AnimationButton btn = (AnimationButton) v;
				// The new selection must be stored before playShrinkAnimation, because the hidden
				// points it slides toward are computed from mCurrentTag.
				mCurrentTag = (Integer) btn.getTag();
				for (AnimationButton button : mBtnList) {
					button.setClickable(false);
				}
				playShrinkAnimation();
				AnimationButtonMenu.this.getHandler().removeCallbacks(
						mAutoShrink);
				mlistener.onButtonClicked(btn, mCurrentTag);
			}
		}
	};

	Runnable mAutoShrink = new Runnable() {
		@Override
		public void run() {
			// Shrinks without changing mCurrentTag, so the button selected before stays in front.
			if (mBtnList != null
					&& mBtnList.get(0).getCurrentState() == STATE_EXPANDED) {
				for (AnimationButton button : mBtnList) {
					button.setClickable(false);
				}
				playShrinkAnimation();
				if (mAutoShrink != null && getHandler() != null) {
					getHandler().removeCallbacks(mAutoShrink);
				}
			}
		}
	};

	public AnimationButtonMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	/**
	 * Turns the three drawable resource IDs into drawables and hands them to the other initMenu.
	 */
	public void initMenu(int leftid, int backid, int rightid,
			List<AnimationButton> btnList,
			AnimationButtonMenuListener listener, int defaultID) {
		Drawable left = mContext.getResources().getDrawable(leftid);
		Drawable back = mContext.getResources().getDrawable(backid);
		Drawable right = mContext.getResources().getDrawable(rightid);

		initMenu(left, back, right, btnList, listener, defaultID);
	}

	public void initMenu(Drawable left, Drawable back, Drawable right,
			List<AnimationButton> btnList,
			AnimationButtonMenuListener listener, int defaultID) {
		// Picks the first button whose view ID equals defaultID; if none matches, the selection is
		// index 0.
		for (int i = 0; i < btnList.size(); i++) {
			if (btnList.get(i).getId() == defaultID) {
				mCurrentTag = i;
				break;
			}else {
				mCurrentTag = 0;
			}
		}
		mlistener = listener;
		mBtnList = btnList;
		int MaxW = 0;
		int MaxH = 0;
		// Each button is measured with UNSPECIFIED specs to get its natural size, and the largest
		// width and height become one shared cell size.
		for (AnimationButton btn : mBtnList) {
			btn.setBackgroundColor(0x00FFFFFF);
			btn.setGravity(Gravity.CENTER);
			btn.setPadding(0, 0, 0, 0);
			int w = 0;
			int h = 0;
			int WW = MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED);
			int HH = MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED);
			btn.measure(WW, HH);
			if (btn.getMeasuredWidth() > MaxW) {
				MaxW = btn.getMeasuredWidth();
			}
			if (btn.getMeasuredHeight() > MaxH) {
				MaxH = btn.getMeasuredHeight();
			}
		}

		L.d("anim_size", "max " + MaxW + "   " + MaxH);

		// 三张背景
		mLeftImage = new ImageView(mContext);
		mBackImage = new ImageView(mContext);
		mRightImage = new ImageView(mContext);
		mLeftImage.setBackgroundDrawable(left);
		mBackImage.setBackgroundDrawable(back);
		mRightImage.setBackgroundDrawable(right);

		// The cap images' widths become the margins left and right of the button cells.
		int leftmargin = mLeftImage.getBackground().getIntrinsicWidth();
		int rightmargin = mRightImage.getBackground().getIntrinsicWidth();

		// Cell width is the larger of the widest button and the back image; height is the larger
		// of the tallest button and the tallest of the three images.
		if (mBackImage.getBackground().getIntrinsicWidth() > MaxW) {
			MaxW = mBackImage.getBackground().getIntrinsicWidth();
		}
		mBtnWidth = MaxW;
		
		if (getMaxHeightOfImageView() > MaxH) {
			MaxH = getMaxHeightOfImageView();
		}
		mBtnHeight = MaxH;

		// For example, 3 buttons of width 60 with caps of 10 and 12 give 3*60+10+12 = 202.
		mWidth = mBtnList.size() * mBtnWidth + leftmargin + rightmargin;

		mPoint0 = new Point(0, 0);
		mPoint1 = new Point(leftmargin, 0);
		// The right cap starts just after one cell, which is the collapsed shape.
		mPoint2 = new Point(mBtnWidth + leftmargin, 0);

		addView(mLeftImage);
		mLeftImage.setLayoutParams(getLayoutParams(leftmargin, mBtnHeight,
				mPoint0));

		addView(mBackImage);
		mBackImage.setLayoutParams(getLayoutParams(mBtnWidth, mBtnHeight,
				mPoint1));

		addView(mRightImage);
		mRightImage.setLayoutParams(getLayoutParams(rightmargin, mBtnHeight,
				mPoint2));

		// add and position buttons
		for (int i = 0; i < mBtnList.size(); i++) {
			AnimationButton btn = mBtnList.get(i);
			btn.setStartPoint(mPoint1);
			btn.setEndPoint(createEndPoint(i));
			btn.setOnClickListener(mBtnListListener);
			btn.setCurrentState(STATE_SHRINKED);
			btn.setTag(i);

			addView(btn);

			if (i < mCurrentTag) {
				btnList.get(i).setLayoutParams(
						getLayoutParams(mBtnWidth, mBtnHeight, mPoint1));
				btnList.get(i).setVisibility(View.GONE);
			} else if (i > mCurrentTag) {
				btnList.get(i).setLayoutParams(
						getLayoutParams(mBtnWidth, mBtnHeight, mPoint2));
				btnList.get(i).setVisibility(View.GONE);
			} else {
				btnList.get(i).setLayoutParams(
						getLayoutParams(mBtnWidth, mBtnHeight, mPoint1));
			}
		}

		// add separators
		mSeparators = createSeparators(mBtnList);

		// Needs the menu to already have layout params, as when it is inflated from XML.
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		lp.width = mWidth;
		lp.height = mBtnHeight;
		this.setLayoutParams(lp);

		L.d("anim_size", "mBtn " + mBtnWidth + "   " + mBtnHeight);
	}

	/**
	 * Only acts while expanded; mAutoShrink then checks button 0's state itself before shrinking.
	 */
	public void restore() {
		if (mCurrentState == STATE_EXPANDED) {
			mCurrentState = STATE_SHRINKING;
			post(mAutoShrink);
		}
	}

	/**
	 * One view, 1 pixel wide, per button, placed at that button's end point, which is the left
	 * edge of its cell. The first is transparent because it sits at the row's left edge; the
	 * others are black. All start GONE and are shown when the expand ends.
	 */
	private List<TextView> createSeparators(List<AnimationButton> btnList) {
		List<TextView> list = new ArrayList<TextView>();
		TextView tv;
		for (int i = 0; i < btnList.size(); i++) {
			tv = new TextView(mContext);
			addView(tv);
			tv.setVisibility(View.GONE);
			tv.setBackgroundColor(i == 0 ? 0x00ffFFFF : 0xFF000000);
			tv.setLayoutParams(getLayoutParams(1, mBtnHeight,
					btnList.get(i).getEndPoint()));
			list.add(tv);
		}
		return list;
	}

	/**
	 * Left edge of cell i: with mPoint1.x 10 and width 60, i=2 gives (130,0). Passing the button
	 * count gives the right edge of the last cell.
	 */
	private Point createEndPoint(int i) {
		return new Point(mPoint1.x + mBtnWidth * i, mPoint1.y);
	}

	/**
	 * Where button i is parked after a shrink: buttons after the selection go to mPoint2, and the
	 * selection and those before it go to mPoint1.
	 */
	protected Point getHiddenPoint(int i) {
		Point p = null;
		if (i > mCurrentTag) {
			p = mPoint2;
		} else {
			p = mPoint1;
		}
		return p;
	}

	/**
	 * These params have no RelativeLayout rules, so the margins act as offsets from the menu's
	 * top-left corner.
	 */
	private LayoutParams getLayoutParams(int width, int height, Point pt) {
		LayoutParams params = new LayoutParams(width, height);
		params.topMargin = pt.y;
		params.leftMargin = pt.x;
		return params;
	}

	/**
	 * Returns the largest intrinsic height of the three background images.
	 */
	private int getMaxHeightOfImageView() {
		int MaxH = mLeftImage.getBackground().getIntrinsicHeight();
		if (MaxH <= mBackImage.getBackground().getIntrinsicHeight())
			MaxH = mBackImage.getBackground().getIntrinsicHeight();
		if (MaxH <= mRightImage.getBackground().getIntrinsicHeight())
			MaxH = mRightImage.getBackground().getIntrinsicHeight();
		return MaxH;
	}

	// ///////////////// Animations ///////////////////
	public int getcurrentTag() {
		return mCurrentTag;
	}

	/**
	 * Each button slides from its parked point to its end point. Every button except the selected
	 * one also scales from zero width, so it grows from its left edge while sliding. Button states
	 * are still STATE_SHRINKED here; they change only in onAnimationEnd.
	 */
	protected void playExpandAnimation() {
		playImageViewExpandAnimation();
		for (int i = 0; i < mBtnList.size(); i++) {
			AnimationSet animSet = new AnimationSet(true);

			Animation tAnimation = getTAnimation(i);
			Animation sAnimation = getSAnimation(i);

			if (i != mCurrentTag)
				animSet.addAnimation(sAnimation);
			animSet.addAnimation(tAnimation);

			AnimationListener animlistener = createButtonAnimationListner(i);
			animSet.setAnimationListener(animlistener);

			mBtnList.get(i).startAnimation(animSet);
		}
	}

	/**
	 * The code matches playExpandAnimation: getTAnimation and getSAnimation choose the direction
	 * from each button's state.
	 */
	protected void playShrinkAnimation() {
		playImageViewShrinkAnimation();
		for (int i = 0; i < mBtnList.size(); i++) {
			AnimationSet animSet = new AnimationSet(true);

			Animation tAnimation = getTAnimation(i);
			Animation sAnimation = getSAnimation(i);

			if (i != mCurrentTag)
				animSet.addAnimation(sAnimation);
			animSet.addAnimation(tAnimation);

			AnimationListener animlistener = createButtonAnimationListner(i);
			animSet.setAnimationListener(animlistener);

			mBtnList.get(i).startAnimation(animSet);
		}

	}

	/**
	 * The back image stretches from 1 to n cells about its left edge. The right cap moves by
	 * createEndPoint(n).x - mPoint2.x, which is (n-1) cell widths; for n=3 and width 60 that is
	 * 120. FillAfter keeps these views in their end pose, because their layout params never move.
	 */
	private void playImageViewExpandAnimation() {
		int n = mBtnList.size();
		Animation back = animScale(1.0f, n, DURATION_MILLIS);
		back.setFillAfter(true);
		back.setFillEnabled(true);
		mBackImage.startAnimation(back);
		Animation right = new TranslateAnimation(0,
				createEndPoint(n).x - mPoint2.x, 0, 0);
		right.setDuration(DURATION_MILLIS);
		right.setFillAfter(true);
		right.setFillEnabled(true);
		mRightImage.startAnimation(right);
	}

	/**
	 * Reverses the expand: the back image returns to one cell and the right cap slides back to
	 * mPoint2.
	 */
	private void playImageViewShrinkAnimation() {
		int n = mBtnList.size();
		Animation back = animScale(n, 1.0f, DURATION_MILLIS);
		back.setFillAfter(true);
		back.setFillEnabled(true);
		mBackImage.startAnimation(back);
		Animation right = new TranslateAnimation(
				createEndPoint(n).x - mPoint2.x, 0, 0, 0);
		right.setDuration(DURATION_MILLIS);
		right.setFillAfter(true);
		right.setFillEnabled(true);
		mRightImage.startAnimation(right);
	}

	/**
	 * TranslateAnimation is relative to the view's layout position. The button lies at its hidden
	 * point when shrinked and at its end point when expanded, so only the difference between the
	 * two points is used.
	 */
	private Animation getTAnimation(int i) {
		Animation t = null;
		AnimationButton btn = mBtnList.get(i);
		int state = btn.getCurrentState();
		Point hpoint = new Point(btn.getHiddenPoint(mCurrentTag, mBtnWidth));
		Point epoint = new Point(btn.getEndPoint());

		if (state == STATE_SHRINKED) {
			t = animTranslate(hpoint, epoint, DURATION_MILLIS);
		} else if (state == STATE_EXPANDED) {
			t = animTranslate(epoint, hpoint, DURATION_MILLIS);
		}
		return t;
	}

	private Animation getSAnimation(int i) {
		Animation s = null;
		AnimationButton btn = mBtnList.get(i);
		int state = btn.getCurrentState();
		if (state == STATE_SHRINKED) {
			s = animScale(0.0f, 1.0f, DURATION_MILLIS);
		} else if (state == STATE_EXPANDED) {
			s = animScale(1.0f, 0.0f, DURATION_MILLIS);
		}
		return s;
	}

	protected Animation animTranslate(Point fromPoint, Point toPoint,
			long durationMillis) {
		TranslateAnimation anTransformation = new TranslateAnimation(0,
				toPoint.x - fromPoint.x, 0, toPoint.y - fromPoint.y);
		anTransformation.setDuration(durationMillis);
		return anTransformation;
	}

	/**
	 * Y scale stays 1 and the pivot is (0,0), so only the width changes, anchored at the left
	 * edge.
	 */
	protected Animation animScale(float xfrom, float xto, long durationMillis) {
		ScaleAnimation anScale = new ScaleAnimation(xfrom, xto, 1f, 1f, 0f, 0f);
		anScale.setDuration(durationMillis);
		return anScale;
	}

	private AnimationListener createButtonAnimationListner(final int i) {
		// The state is captured before the animation starts, so onAnimationEnd knows which way the
		// animation ran even after the button's state changes.
		final int state = mBtnList.get(i).getCurrentState();
		AnimationListener listener = new AnimationListener() {
			AnimationButton btn = mBtnList.get(i);
			TextView separator = mSeparators.get(i);

			@Override
			public void onAnimationStart(Animation animation) {
				// Parked buttons are GONE, so they must be made visible before they can be seen
				// moving.
				btn.setVisibility(View.VISIBLE);
				separator.setVisibility(View.GONE);
				if (state == STATE_SHRINKED) {
					mCurrentState = STATE_EXPANDING;
				}
				if (state == STATE_EXPANDED) {
					mCurrentState = STATE_SHRINKING;
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Moves the button's real layout to where the animation left it, clears the
				// animation and re-enables clicks. Each button's listener sets mCurrentState, so
				// it ends in the value set by the last one to finish.
				if (state == STATE_EXPANDED) {
					btn.setLayoutParams(getLayoutParams(mBtnWidth, mBtnHeight,
							getHiddenPoint(i)));
					btn.clearAnimation();
					btn.setClickable(true);
					if (i != mCurrentTag)
						btn.setVisibility(View.GONE);
					btn.setCurrentState(STATE_SHRINKED);
					mCurrentState = STATE_SHRINKED;
				} else if (state == STATE_SHRINKED) {
					btn.setLayoutParams(getLayoutParams(mBtnWidth, mBtnHeight,
							btn.getEndPoint()));
					btn.clearAnimation();
					btn.setClickable(true);
					btn.setCurrentState(STATE_EXPANDED);
					separator.setVisibility(View.VISIBLE);
					mCurrentState = STATE_EXPANDED;
				}
			}
		};
		return listener;
	}

	// INTERFACE
	// //////////////////////////////////////////////////////////////////////
	public interface AnimationButtonMenuListener {
		/**
		 * Called on each tap made while the row is expanded, just after the shrink starts, with
		 * the tapped button and its index.
		 */
		void onButtonClicked(AnimationButton button, int tag);
	}
}
