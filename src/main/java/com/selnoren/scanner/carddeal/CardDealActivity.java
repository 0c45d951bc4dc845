/*
 * Runs the card-processing screen: it loads a card picture from captured bytes in DataTruck or
 * from a file path, fits it to a 0.6 height/width card shape and shows it. A background thread
 * starts the recognition engine and, on capable devices, finds the card corners. With corners, a
 * crop animation plays and the enhanced pixels are then revealed row by row; without them, a
 * marker sweeps over the image. In recognition mode, an OCR broadcast and the end of the animation
 * each post a message to mHandler, and the audit screen opens only once both have arrived, in
 * either order. Other modes show buttons to save the result or take the picture again.
 */
package com.selnoren.scanner.carddeal;

import a_vcard.android.util.Log;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.selnoren.scanner.App;
import com.selnoren.scanner.CameraParameters;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.DataTruck;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardaudit.CardAuditActivity;
import com.selnoren.scanner.cardcapture.PreviewActivity;
import com.selnoren.scanner.cardcase.ContactDetailActivity;
import com.selnoren.scanner.engine.RecogEngine;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.ContactData;
import com.selnoren.scanner.util.Env;
import com.selnoren.scanner.util.FileHelper;
import com.selnoren.scanner.util.ImageTool;
import com.selnoren.scanner.util.JsonTool;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.widget.CustomizedDialog;
import com.selnoren.scanner.wxapi.SendToWxActivity;

import java.sql.Date;
import java.text.MessageFormat;
import java.util.concurrent.CountDownLatch;

public class CardDealActivity extends SherlockActivity implements View.OnClickListener {
	private static final String TAG = "CardDealActivity";
	private static final float HEIGHT_WIDTH_SCALE = 0.6f;// 标准名片 比例约为 0.6;
	/**
	 * Message codes for mHandler; the worker threads and the broadcast receiver post these so that
	 * all view changes run on the main thread.
	 */
	private static final int MSG_RECOG_SUC = 101;
	private static final int MSG_RECOG_FAIL = 102;
	private static final int MSG_CORNERS_FAIL = 103;// 获取边角信息失败;
	private static final int MSG_CORNERS_SUC = 104;
	private static final int MSG_ANIMA_CROP = 105;
	private static final int MSG_ANIMA_MARK = 106;
	private static final int MSG_ANIMA_END = 107;
	private static final int MSG_INIT_FAIL = 108;

	/**
	 * Base delay between progress ticks; getShowPro shifts it left to slow the display down when
	 * it gets ahead of the engine.
	 */
	private static final int THREAD_SLEEP_TIME = 64;// 64ms
	private static final int MAX_SLEEP_TIME = 5000;// 5 seconde;

	/**
	 * Progress thresholds used by getShowPro: the displayed value moves freely up to 25, then
	 * creeps more slowly in the 25–60, 60–85 and 85+ bands as it gets ahead of the real progress.
	 */
	private static final int ONE_HUNDRED = 100;
	private static final int INCREASE_UNIT = 3;
	private static final int INCREASE_FIRST_GATE = 12;
	private static final int INCREASE_SECOND_GATE = 6;
	private static final int INCREASE_THIRD_GATE = 3;
	private static final int FIRST_STAGE_PERCENT = 25;
	private static final int SECOND_STAGE_PERCENT = 60;
	private static final int THIRD_STAGE_PERCENT = 85;

	private TextView mTxtSchedule;
	private ImageView mImgAnim;
	private ImageView mImgMark;
	private ImageView mClearImg;
	private float[] mDst;
	private float[] mScale;
	private RelativeLayout mImgLayout;
	private RecogEngine mRecEngine;
	private Animation mScaleAnim;
	private AnimationSet mAdjustPicAnim;
	private ProgressBar mProgressBar;
	private Button mBtnBackShoot;
	private Button mBtnCancel;
	private Button mBtnComplete;
	private Button mBtnEdit;
	private Button mBtnReshoot;
	private Button mBtnRetry;
	/**
	 * Meeting flag between the recognition-success branch and the animation-end branch: the first
	 * of the two to arrive sets it, and the second calls handleSuc.
	 */
	private boolean isBranchFinished;
	private boolean isRecogTask;
	/**
	 * Shared with the progress threads and rewritten by getShowPro. It starts at 32 ms and is set
	 * to 10 ms outside recognition mode.
	 */
	private int mSleepTime = THREAD_SLEEP_TIME / 2;
	private int mDstHeight;
	private Bitmap mBitmap = null;
	private AlertDialog mCapFailDialog;
	/**
	 * Back presses are ignored until recognition fails or the non-recognition buttons appear.
	 */
	private boolean isBackClickable = false;
	/**
	 * Cleared by the OCR broadcast. This stops the reveal and sweep loops early so that the end
	 * message can be posted.
	 */
	private boolean isRecognizing = true;
	/**
	 * Taken from the "intent_flag_action" extra; 0 selects recognition mode, and 7 and 8 change
	 * where saving and finishing lead.
	 */
	private int mFlags;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isRecognizing = false;
			// The engine's rotation after OCR decides the outcome: a negative value is treated as
			// failure, and anything else as success.
			if (mRecEngine.getRotate() < 0) {
				mHandler.sendEmptyMessage(MSG_RECOG_FAIL);
			} else {
				mHandler.sendEmptyMessage(MSG_RECOG_SUC);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_deal);
		L.startRecord();

		String picPath = getIntent().getStringExtra("card_path");
		mFlags = getIntent().getIntExtra("intent_flag_action", 0);
		isRecogTask = (mFlags == 0);
		L.d(TAG, "------ onCreate ------" + picPath);

		// No path means the picture came from the camera and is read from DataTruck's captured
		// bytes.
		if (TextUtils.isEmpty(picPath)) {
			decodeCapturePic();
		} else {
			// The decoded path is written back to the intent so that the worker thread later hands
			// OCRService the same path that was decoded here.
			picPath = Uri.decode(picPath);
			getIntent().putExtra("card_path", picPath);
			decodeSelectPic(picPath);
		}
		L.d(TAG, "------ onCreate after get img:");

		// Either decode can leave mBitmap null. The screen then closes before the receiver is
		// registered, and the captured bytes are dropped.
		if (mBitmap == null) {
			longToast(R.string.read_picture_fail);
			L.d(TAG, "displayBm == null");
			safelyFinish();
			DataTruck.get().cleanCapImgData();
			return;
		}
		mRecEngine = RecogEngine.getInstance();

		// 更新图片比例;
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		L.d(TAG, "getBitmap:" + height + "," + width);
		// Only pictures wider than the card shape are stretched vertically; for example, 1000x500
		// becomes 1000x600. Taller pictures are kept as they are.
		if (width * HEIGHT_WIDTH_SCALE > height) {
			Bitmap bm = Bitmap.createScaledBitmap(mBitmap, width,
					(int) (width * HEIGHT_WIDTH_SCALE), false);
			L.d(TAG, "createScaledBitmap:" + bm.getHeight() + ","
					+ bm.getWidth());
			if (bm != mBitmap) {
				mBitmap.recycle();
				mBitmap = bm;
			}
		}

		mImgAnim = (ImageView) this.findViewById(R.id.img_animation);
		mImgMark = (ImageView) this.findViewById(R.id.card_deal_view_mark);
		mProgressBar = (ProgressBar) this.findViewById(R.id.progbar_deal);
		mTxtSchedule = (TextView) this.findViewById(R.id.txt_deal_step);
		mImgLayout = (RelativeLayout) findViewById(R.id.img_animation_layout);
		mClearImg = (ImageView) findViewById(R.id.clear_img);

		// The receiver is registered only in recognition mode, and onDestroy unregisters it under
		// the same condition.
		if (isRecogTask) {
			IntentFilter filter = new IntentFilter(
					"scanner.action.ocr_result");
			registerReceiver(mReceiver, filter);
		} else {
			mSleepTime = 10;
		}

		// Gives the view the bitmap's aspect at full screen width; for example, a 960x576 bitmap
		// on a 720-wide screen gets a height of 432.
		int dstHeight = App.sWidth * mBitmap.getHeight() / mBitmap.getWidth();
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, dstHeight);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mImgAnim.setLayoutParams(layoutParams);
		mImgAnim.setImageBitmap(mBitmap);
		// Worker thread order: engine init, then corner detection, then the OCR service start,
		// then either the crop animation or the corner-failure path. A failed init stops
		// everything before OCR starts.
		new Thread() {
			@Override
			public void run() {
				L.v(TAG, "excuteMainTask RUN!!!!");
				if (!initOCREngine()) {
					mHandler.sendEmptyMessage(MSG_INIT_FAIL);
					return;
				}

				// On other devices mDst stays null, so the flow always takes MSG_CORNERS_FAIL.
				if (Env.isGoodDev()) {
					mDst = CardAnimation.getCorners(mBitmap);
				}

				if (isRecogTask) {
					Intent intent = new Intent(CardDealActivity.this,
							OCRService.class);
					String path = getIntent().getStringExtra("card_path");
					intent.putExtra("card_path", path);
					startService(intent);
				}

				// mDst holds four corner x,y pairs. mScale normalizes them, with even indices
				// divided by the width and odd ones by the height; x=480 on a 960-wide bitmap
				// becomes 0.5. startAuditCard passes these as "card_corners".
				if (mDst != null) {
					mHandler.sendEmptyMessage(MSG_CORNERS_SUC);
					mScale = new float[mDst.length];
					for (int i = 0; i < mScale.length; i++) {
						if ((i & 0x1) == 0) {
							mScale[i] = mDst[i] / mBitmap.getWidth();
						} else {
							mScale[i] = mDst[i] / mBitmap.getHeight();
						}
					}
					// Still runs on this worker thread, so cropBitmap's animation must be started
					// through the handler.
					animation();
				} else {
					mHandler.sendEmptyMessage(MSG_CORNERS_FAIL);
				}
			}
		}.start();

		L.d(TAG, "------ onCreate after set contentview");
	}

	/**
	 * Uses the capture geometry from the camera parameters when they exist, and zeros otherwise.
	 */
	private boolean initOCREngine() {
		CameraParameters p = App.get().getCameraParameters();
		if (p != null) {
			return mRecEngine.engInit(p.getReImgW(), p.getReImgH(),
					p.getVGap(), p.getHGap());
		} else {
			return mRecEngine.engInit(0, 0, 0, 0);
		}
	}

	private void animation() {
		// The enhance thread computes pixels while the crop animation plays, but writes them only
		// after onAnimationEnd counts down the latch. By then mBitmap is the cropped bitmap that
		// the pixels are drawn into.
		final CountDownLatch latch = new CountDownLatch(1);
		new Thread() {
			@Override
			public void run() {
				final int[] pixels = CardAnimation.getEnhancedPixels(mBitmap,
						mDst);
				try {
					latch.await();
					enhance(pixels);
				} catch (InterruptedException e) {
					L.e(TAG, "enhance Thread: " + e.getLocalizedMessage());
				}
			}
		}.start();
		cropBitmap(latch);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		L.d(TAG, "---- onDestroy ----");
		// This can run a second time after showCapPicFailReason has already released everything;
		// mBitmap is null by then.
		releaseResource();

		// If onCreate returned early because the decode failed, the receiver was never registered,
		// and unregistering throws IllegalArgumentException.
		if (isRecogTask) {
			try {
				super.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, e.toString());
			}
		}
	}

	private void releaseResource() {
		if (mRecEngine != null) {
			L.d(TAG, "closeEngines");
			mRecEngine.engShut();
		}
		if (mImgAnim != null) {
			mImgAnim.setImageBitmap(null);
		}
		if (mImgMark != null) {
			mClearImg.setImageBitmap(null);
		}
		recycledBitmap(mBitmap);
		mBitmap = null;
	}

	private void decodeCapturePic() {
		byte[] picData = DataTruck.get().getCapImgData();
		if (picData == null || picData.length == 0) {
			return;
		}

		// Decode options are built for a 960x576 target, the size that saveEnhancedCard writes
		// out.
		int w = 960;
		int h = 576;
		BitmapFactory.Options options = ImageTool.getDecodeOpts(w, h, picData);
		mBitmap = BitmapFactory.decodeByteArray(picData, 0, picData.length,
				options);
	}

	private void decodeSelectPic(String path) {
		L.d(TAG, "decodeSelectPic ==> " + path);
		if (TextUtils.isEmpty(path)) {
			return;
		}

		int w = 960;
		int h = 576;
		BitmapFactory.Options options = ImageTool.getDecodeOpts(w, h, path);
		// Uses the source size from ImageTool's options: a portrait picture is turned 90 degrees
		// so that the card ends up landscape.
		boolean needRotate = options.outHeight > options.outWidth;

		mBitmap = BitmapFactory.decodeFile(path, options);
		if (mBitmap == null) {
			return;
		}
		L.d(TAG,
				"mBitmap: " + mBitmap.getWidth() + " " + mBitmap.getHeight());

		if (needRotate) {
			Bitmap bm = ImageTool.rotate(mBitmap, 90);
			// The old bitmap is recycled only when rotate returned a new instance.
			if (bm != mBitmap) {
				mBitmap.recycle();
				mBitmap = bm;
			}
			L.i(
					TAG,
					"rotate: " + mBitmap.getWidth() + " "
							+ mBitmap.getHeight());
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		switch (id) {
		// Buttons from the failure dialog and from the non-recognition bottom bar all share this
		// listener.
		case R.id.presentation_reshoot:// 重新拍摄
			L.d(TAG, "presentation_reshoot");
			recycledBitmap(mBitmap);
			CardDealActivity.this.finish();
			reCapture();
			mCapFailDialog.dismiss();
			break;

		case R.id.presentation_back:// 返回
			mCapFailDialog.dismiss();
			CardDealActivity.this.finish();
			break;

		// Skips recognition and opens manual contact entry with flag 13 and the caller's group id,
		// or -1 if none was given.
		case R.id.btn_carddeal_fail_edit: {
			final Intent intent = new Intent(this, NewContactEditActivity.class);
			intent.putExtra("intent_flag_action", 13);
			intent.putExtra("group_id", getIntent().getLongExtra("group_id", -1));
			startActivity(intent);
			CardDealActivity.this.finish();
		}
			break;

		case R.id.btn_deal_complete: {// 完成
			// Saves the current (cropped or enhanced) bitmap under the caller's name. The path is
			// null if the SD card is missing, and it is passed on to the detail screen with all
			// the original extras.
			String name = getIntent().getStringExtra("card_name_current");
			String path = saveEnhancedCard(Constants.PIC_PATH_IN_SDCARD, name,
					0);
			L.d(TAG, "btn_deal_complete: " + path);
			final Intent intent = new Intent(getIntent());
			intent.setClass(this, ContactDetailActivity.class);
			intent.putExtra("detail_host_page", 0);
			intent.putExtra("card_path", path);
			startActivity(intent);
			finish();
		}
			break;
		case R.id.btn_deal_retry: {// 重试
			// Goes back to the camera preview, keeping the incoming extras.
			final Intent intent = new Intent(getIntent());
			intent.setClass(this, PreviewActivity.class);
			startActivity(intent);
			finish();
		}
			break;
		case R.id.btn_deal_cancel:
			safelyFinish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		L.d(TAG, "onBackPressed:" + isBackClickable);
		// Presses before processing settles are swallowed so that the worker threads are not left
		// running against a finished screen.
		if (isBackClickable) {
			safelyFinish();
		}
	}

	private void enhance(final int[] pixels) {
		L.v(TAG, "enhance");
		// The tag holds the pre-crop bitmap stored by onAnimationEnd. It is recycled here, once
		// the enhance step no longer needs it, unless it is the same object as mBitmap.
		if (mImgAnim.getTag() instanceof Bitmap) {
			Bitmap b = (Bitmap) mImgAnim.getTag();
			if (b != mBitmap && !b.isRecycled()) {
				L.d(TAG, "recycled in enhance!!!");
				b.recycle();
			}
			mImgAnim.setTag(null);
		}

		if (pixels != null && mBitmap != null && !mBitmap.isRecycled()) {
			L.v(TAG, "enhance " + pixels.length);
			int showPro = 0;
			int last = 0;
			// Caps the rows at both the bitmap height and the rows actually present in pixels, so
			// setPixels never reads past the array.
			int max = Math.min(mBitmap.getHeight(),
					pixels.length / mBitmap.getWidth());
			int height = 0;
			try {
				while (height < max && isRecognizing) {
					showPro = getShowPro(showPro, mRecEngine.getRecProgress());
					mProgressBar.incrementProgressBy(showPro - last);
					last = showPro;
					// Reveals rows in proportion to the displayed progress; for example, max 576
					// at 50% writes the top 288 rows.
					height = (max * showPro) / ONE_HUNDRED;
					if (isRecognizing) {
						mBitmap.setPixels(pixels, 0, mBitmap.getWidth(), 0, 0,
								mBitmap.getWidth(), height);
						mClearImg.postInvalidate();
					}
					Thread.sleep(mSleepTime);
				}
			} catch (InterruptedException e) {
			}
		}

		// After the loop, whether it was cut short by the OCR broadcast or completed, the main
		// thread writes every row and tops up the bar.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mBitmap == null || mBitmap.isRecycled() || pixels == null) {
					return;
				}
				int max = Math.min(mBitmap.getHeight(),
						pixels.length / mBitmap.getWidth());
				mProgressBar.incrementProgressBy(ONE_HUNDRED);
				mBitmap.setPixels(pixels, 0, mBitmap.getWidth(), 0, 0,
						mBitmap.getWidth(), max);
				mClearImg.postInvalidate();
			}
		});
		// Posted even when pixels is null, so the end-of-animation branch always arrives.
		Message.obtain(mHandler, MSG_ANIMA_END).sendToTarget();
	}

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RECOG_SUC:// 识别成功
				L.d(TAG, "MSG_RECOG_SUC");
				// The first of MSG_RECOG_SUC and MSG_ANIMA_END only sets the flag; the second one
				// parses the result.
				if (!isBranchFinished) {
					isBranchFinished = true;
				} else {
					handleSuc();
				}
				break;

			case MSG_RECOG_FAIL:// 识别失败
				L.d(TAG, "MSG_RECOG_FAIL");
				// Back becomes usable once the failure dialog appears, because
				// showCapPicFailReason releases the bitmap and engine.
				isBackClickable = true;
				showCapPicFailReason();
				break;

			case MSG_CORNERS_FAIL:// 获取边角信息失败
				// With no corners there is no crop: the unmodified picture stays, and its view
				// height becomes the sweep range for updateProgress.
				L.d(TAG, "MSG_CORNERS_FAIL");
				mImgAnim.setImageBitmap(mBitmap);
				mDstHeight = mImgAnim.getHeight();

				if (!isRecogTask) {
					mHandler.sendEmptyMessage(MSG_ANIMA_END);
				} else {
					driveProgressBar();
				}
				break;

			case MSG_CORNERS_SUC:// 获取边角信息成功
				L.d(TAG, "MSG_CORNERS_SUC");
				findViewById(R.id.rel_deal_bottom).setVisibility(View.VISIBLE);
				break;

			case MSG_ANIMA_CROP:// 开始裁切动画-消息
				L.d(TAG, "MSG_ANIMA_CROP");
				// Both animations run for 1000 ms and keep their final state; the container
				// shrinks to 80% height while the image warps.
				mImgAnim.startAnimation(mAdjustPicAnim);
				mImgLayout.startAnimation(mScaleAnim);
				break;

			case MSG_ANIMA_MARK:// 进度条-消息
				L.d(TAG, "MSG_ANIMA_MARK: " + msg.arg1);
				updateProgress(msg.arg1);
				// The first sweep message (arg1 0) is what makes the marker visible.
				if (msg.arg1 == 0) {
					L.d(TAG,
							"MSG_ANIMA_MARK********setVisibility(View.VISIBLE)");
					mImgMark.setVisibility(View.VISIBLE);
				}
				break;

			case MSG_ANIMA_END:// 动画结束-消息
				L.d(TAG, "MSG_ANIMA_END: ");
				// Outside recognition mode, flag 7 saves a time-stamped JPEG to the WeChat folder
				// and forwards it; every other flag shows the cancel, complete and retry buttons.
				if (!isRecogTask) {// get camera card;
					if (mFlags == 7) {
						String name = MessageFormat.format(
								"{0,date,yyyy-MM-dd-HH-mm-ss-SSS}",
								new Date(System.currentTimeMillis()))
								+ ".jpg";
						String path = saveEnhancedCard(Constants.WX_PIC_PATH_IN_SDCARD, name,
								0);
						final Intent intent = getIntent();
						intent.putExtra("wx_pic_path", path);
						intent.setClass(CardDealActivity.this,
								SendToWxActivity.class);
						startActivity(intent);
						finish();
						break;
					}

					isBackClickable = true;
					mBtnCancel = (Button) findViewById(R.id.btn_deal_cancel);
					mBtnComplete = (Button) findViewById(R.id.btn_deal_complete);
					mBtnRetry = (Button) findViewById(R.id.btn_deal_retry);
					findViewById(R.id.lnr_deal_bottom)
							.setVisibility(View.VISIBLE);
					findViewById(R.id.rel_deal_bottom)
							.setVisibility(View.GONE);
					mBtnCancel.setOnClickListener(CardDealActivity.this);
					mBtnComplete.setOnClickListener(CardDealActivity.this);
					mBtnRetry.setOnClickListener(CardDealActivity.this);
				} else {// 更新进度条，结束动画
					// Fills the bar and hides the marker before the meeting check, so the bar
					// shows full even when the OCR branch is still pending.
					updateProgress(ONE_HUNDRED);// 进度条满格
					mImgMark.setVisibility(View.GONE);
					if (!isBranchFinished) {
						isBranchFinished = true;
					} else {
						handleSuc();
					}
				}
				break;

			case MSG_INIT_FAIL:
				Common.shortToast(R.string.pa_initeng_fail);
				finish();
				break;
			}
		}
	};

	private void showCapPicFailReason() {
		L.d(TAG, "showCapPicFailReason");
		// Resources are released first, so any later code that reads mBitmap finds it null.
		releaseResource();
		mCapFailDialog = CustomizedDialog.showFullScreenDialog(this,
				R.layout.cap_method);
		mBtnBackShoot = (Button) mCapFailDialog
				.findViewById(R.id.presentation_back);
		mBtnReshoot = (Button) mCapFailDialog
				.findViewById(R.id.presentation_reshoot);
		mBtnEdit = (Button) mCapFailDialog
				.findViewById(R.id.btn_carddeal_fail_edit);
		mBtnBackShoot.setOnClickListener(this);
		mBtnReshoot.setOnClickListener(this);
		mBtnEdit.setOnClickListener(this);

		// Dismissing the dialog without a button goes back to the camera preview.
		mCapFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				L.d(TAG, "CardDealActivity.this, PreviewActivity.class");
				reCapture();
			}
		});
	}

	/**
	 * Used only in recognition mode when no corners were found. It sends arg1 values only when
	 * they rise, then always ends with MSG_ANIMA_END, even after an interrupt.
	 */
	private void driveProgressBar() {
		L.v(TAG, "driveProgressBar");
		new Thread() {
			@Override
			public void run() {
				Message msg = mHandler.obtainMessage(MSG_ANIMA_MARK);
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
				int showPro = 0;
				int lastShowPro = 0;
				try {
					while (showPro < ONE_HUNDRED && isRecognizing) {
						int realPro = mRecEngine.getRecProgress();
						showPro = getShowPro(showPro, realPro);
						L.d(TAG, "getProgress:" + showPro + "," + realPro);
						if (showPro > lastShowPro) {
							msg = mHandler.obtainMessage(MSG_ANIMA_MARK);
							msg.arg1 = showPro;
							mHandler.sendMessage(msg);
						}
						lastShowPro = showPro;
						Thread.sleep(mSleepTime);
					}
				} catch (InterruptedException e) {
					L.e(TAG,
							"driveProgressBar:" + e.getLocalizedMessage());
				}
				mHandler.sendEmptyMessage(MSG_ANIMA_END);
			}
		}.start();
	}

	private void updateProgress(int pro) {
		// The marker's top edge moves down with progress; with mDstHeight 432 and pro 50, curPro
		// is 216. The min keeps values above 100 inside the image.
		int curPro = Math.min(mDstHeight * pro / ONE_HUNDRED, mDstHeight);
		// Half of any change in view height since mDstHeight was recorded, so the marker stays
		// centred over the image.
		int margin = (mImgAnim.getHeight() - mDstHeight) / 2;

		L.d(TAG, "updateProgress: " + pro + "--" + curPro + "--" + margin);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		layoutParams.setMargins(0, curPro + margin, 0, margin);
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,
				R.id.img_animation_layout);
		layoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
				R.id.img_animation_layout);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP,
				R.id.img_animation_layout);
		mImgMark.setLayoutParams(layoutParams);
	}

	private void cropBitmap(final CountDownLatch latch) {
		// 座标变换:
		int bmH = mBitmap.getHeight();
		final int bmW = mBitmap.getWidth();
		float viewH = mImgAnim.getHeight();
		float viewW = mImgAnim.getWidth();
		// Crop height follows the card shape: a 960-wide bitmap gives 576.
		final int dstHeight = (int) (bmW * HEIGHT_WIDTH_SCALE);
		L.i(TAG, "dstHeight=" + dstHeight + ", " + bmH + "," + bmW);
		Matrix matrix = new Matrix();
		float[] new_src = new float[] { 0, 0, viewW, 0, viewW, viewH, 0, viewH };
		// Corners are converted from bitmap to view coordinates; a 960x576 bitmap in a 720x432
		// view scales by 0.75, so (100,50) becomes (75,37.5).
		float scale_height = viewH / bmH;
		float scale_width = viewW / bmW;
		float[] new_dst = new float[] { mDst[0] * scale_width,
				mDst[1] * scale_height, mDst[2] * scale_width,
				mDst[3] * scale_height, mDst[4] * scale_width,
				mDst[5] * scale_height, mDst[6] * scale_width,
				mDst[7] * scale_height };

		// Maps the detected quadrilateral onto the whole view rectangle, so AdjPicAnimation warps
		// the card to fill the frame. This needs all eight mDst values.
		matrix.setPolyToPoly(new_dst, 0, new_src, 0, 4);

		AdjPicAnimation animation = new AdjPicAnimation(matrix);

		mScaleAnim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.8f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mScaleAnim.setDuration(1000);
		mScaleAnim.setFillAfter(true);
		mAdjustPicAnim = new AnimationSet(true);
		mAdjustPicAnim.addAnimation(animation);
		mAdjustPicAnim.setDuration(1000);
		mAdjustPicAnim.setFillAfter(true);
		mAdjustPicAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
				// Steps the bar by 100/8 = 12 at most 100/11 = 9 times, about 90 ms apart,
				// stopping early once the animation has ended.
				new Thread() {
					@Override
					public void run() {
						try {
							int startP = 0;
							// runs until the crop animation has ended or the step limit is reached
							while (startP < ONE_HUNDRED / 11
									&& !animation.hasEnded()) {
								mProgressBar.incrementProgressBy(ONE_HUNDRED / 8);
								Thread.sleep(90);
								startP++;
							}
						} catch (InterruptedException e) {
						}
					}
				}.start();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A failed recognition may already have released mBitmap (null): no crop then.
				Bitmap bm = ImageTool.cropBitmap(mBitmap,
						bmW, dstHeight, mDst);
				// The cropped bitmap moves to mClearImg, which enhance later redraws. The
				// uncropped one is parked in the tag so that enhance can recycle it.
				mImgAnim.setImageBitmap(null);
				if (bm != null) {
					mClearImg.setImageBitmap(bm);
					L.v(TAG, "onAnimationEnd reset");
					mClearImg.invalidate();
					mImgAnim.setTag(mBitmap);
					mBitmap = bm;
				}

				L.v(TAG, "onAnimationEnd");
				mProgressBar.setProgress(0);
				mTxtSchedule.setText(R.string.card_deal_step_enhance);
				// Releases the enhance thread that has been waiting since animation() started.
				latch.countDown();
			}
		});
		// Sent through the handler because this method runs on the worker thread.
		mHandler.sendEmptyMessage(MSG_ANIMA_CROP);
		L.d(TAG, "cropBitmap finished!!!");
	}

	private int getShowPro(int showPro, int realPro) {
		if (!isRecogTask) {
			// Outside recognition mode progress simply rises by 1 each tick.
			++showPro;
		} else if (showPro < FIRST_STAGE_PERCENT) {// < 25%
			L.d(TAG, "getShowPro:" + showPro + "," + realPro + "@"
					+ mSleepTime);
			++showPro;
		} else if (showPro < realPro) {
			// When behind the engine, jumps up to 3 points without passing it and resets the tick
			// to 32 ms.
			showPro = Math.min(realPro, (showPro + INCREASE_UNIT));
			mSleepTime = THREAD_SLEEP_TIME / 2;
			L.i(TAG, "getShowPro:" + showPro + "," + realPro + "@"
					+ mSleepTime);
		} else {
			// When ahead, the lead slows the ticks exponentially: showPro 50 with real 20 gives
			// dif 30 and 64<<2 = 256 ms, while showPro 70 with real 40 gives 64<<5 = 2048 ms.
			int dif = showPro - realPro;
			if (showPro < SECOND_STAGE_PERCENT) {
				++showPro;
				mSleepTime = THREAD_SLEEP_TIME << (dif / INCREASE_FIRST_GATE);
			} else if (showPro < THIRD_STAGE_PERCENT) {
				++showPro;
				mSleepTime = THREAD_SLEEP_TIME << (dif / INCREASE_SECOND_GATE);
			} else {
				// At 85 and above the value stops rising until the engine catches up. The shift is
				// done on a long, so 64<<(45/3) = 2097152 is computed without overflow before
				// being capped to 5000.
				mSleepTime = (int) Math.min((long) THREAD_SLEEP_TIME << (dif / INCREASE_THIRD_GATE),
						MAX_SLEEP_TIME);
			}
			mSleepTime = Math.min(mSleepTime, MAX_SLEEP_TIME);
			L.v(TAG, "getShowPro:" + showPro + "," + realPro + "@"
					+ mSleepTime);
		}
		return showPro;
	}

	private String saveEnhancedCard(String dir, String name, int rotateDegree) {
		String path = null;
		if (!Env.isSdCardAvailable()) {
			Common.shortToast(R.string.sdcard_is_not_available);
		} else {
			L.d(TAG, "saveEnhancedCard");
			if (mBitmap != null && !mBitmap.isRecycled()) {
				Bitmap bm = mBitmap;
				Matrix matrix = new Matrix();
				Canvas canvas = new Canvas();
				canvas.setMatrix(matrix);
				// rotate scale and save image;
				if (rotateDegree > 0 || mBitmap.getHeight() != 576
						|| mBitmap.getWidth() != 960) {
					bm = Bitmap.createBitmap(960, 576, Bitmap.Config.ARGB_8888);
					canvas.setBitmap(bm);
					// 90, 180 and 270 add a rotation. Any other positive degree still redraws
					// into a new 960x576 bitmap.
					if (rotateDegree == 90 || rotateDegree == 270 || rotateDegree == 180) {
						L.d(TAG, "rotateDegree: " + rotateDegree);
						matrix.postRotate(rotateDegree, mBitmap.getWidth() / 2,
								mBitmap.getHeight() / 2);
						// A quarter turn swaps the sides: the turned picture goes back to the
						// origin and is stretched so that the scaling below fills 960x576.
						if (rotateDegree != 180) {
							// Example: an 800x480 picture turned 90 degrees has 480x800 bounds.
							// Scaling by (800/480, 480/800) restores 800x480, and the next step
							// then scales both sides by 1.2 to reach 960x576.
							RectF turned = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
							matrix.mapRect(turned);
							matrix.postTranslate(-turned.left, -turned.top);
							matrix.postScale((float) mBitmap.getWidth() / mBitmap.getHeight(),
									(float) mBitmap.getHeight() / mBitmap.getWidth());
						}
					}

					if (mBitmap.getHeight() != 576
							|| mBitmap.getWidth() != 960) {
						matrix.postScale((960f / mBitmap.getWidth()),
								(576f / mBitmap.getHeight()));
					}
					canvas.drawBitmap(mBitmap, matrix, null);
				}

				// Saved at quality 100; the path is null if saving fails or is skipped. Only the
				// temporary copy is recycled, so mBitmap stays usable.
				path = FileHelper.saveFile(bm, dir, name, 100);
				L.d(TAG, "saveEnhancedCard after save Bitmap: " + path);
				if (bm != mBitmap) {
					bm.recycle();
				}
			}
		}
		return path;
	}

	private void reCapture() {
		Intent intent = getIntent();
		intent.setClass(CardDealActivity.this, PreviewActivity.class);
		// Restarts the preview with the current extras, dropping "pic_path".
		intent.removeExtra("pic_path");
		CardDealActivity.this.startActivity(intent);
		CardDealActivity.this.finish();
	}

	private void safelyFinish() {
		Intent intent = null;
		// Flags 7 and 8 return to the WeChat sender or the contact detail screen with the incoming
		// extras; other flags just close.
		switch (mFlags) {
		case 7:
			intent = new Intent(getIntent());
			intent.setClass(this, SendToWxActivity.class);
			startActivity(intent);
			break;
		case 8:
			intent = new Intent(getIntent());
			intent.setClass(this, ContactDetailActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		finish();
	}

	private void handleSuc() {
		// Runs on the main thread from mHandler. A result that cannot be parsed is sent back
		// through MSG_RECOG_FAIL, which shows the failure dialog.
		String recogResult = mRecEngine.getRecResult();
		L.d(TAG, "recogResult " + recogResult);
		L.d(TAG, "recog_engine_succeeded before PARSE");
		ContactData rResult = JsonTool.parseRecogResult(recogResult,
				mRecEngine.getRefeImg());
		L.d(TAG, "recog_engine_succeeded after PARSE");
		if (rResult == null) {
			mHandler.sendEmptyMessage(MSG_RECOG_FAIL);
		} else {
			DataTruck.get().setrResult(rResult);
			startAuditCard();
		}
	}

	private void startAuditCard() {
		L.d(TAG, "startAuditCard:");
		// Reuses the incoming intent and its extras for the audit screen, adding the normalized
		// corners only when they were found.
		final Intent in = getIntent();
		in.setClass(CardDealActivity.this, CardAuditActivity.class);
		if (mScale != null) {
			in.putExtra("card_corners", mScale);
		}

		// Writes a temporary copy turned by the engine's rotation; the path is null when the SD
		// card is unavailable.
		String path = saveEnhancedCard(Constants.PIC_PATH_IN_SDCARD, ".temp_pic",
				mRecEngine.getRotate());
		L.d(TAG, "path==" + path);
		in.putExtra("temp_pic_path", path);
		this.startActivity(in);
		Common.shortToast(R.string.recog_suc);
		if (!Env.isSdCardAvailable()) {
			Common.shortToast(R.string.sdcard_is_not_available);
		}
		finish();
	}
}
