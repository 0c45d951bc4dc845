/*
 * Full-screen recording screen that keeps the display on, starts recognition as soon as it is
 * created and returns the recognized text. Results append to a scrolling text view. When the
 * recognizer ends, non-empty text, optionally reduced to Chinese characters, finishes the screen
 * with code 1000 under recog_result. Empty text switches the screen to an error state with a Retry
 * button. Over stops recording and shows a progress bar, Cancel returns an empty recog_result with
 * RESULT_OK, and destroying the screen cancels the recognizer.
 */
package com.selnoren.scanner.usc;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.gardario.common.USCError;
import cn.gardario.profession.USCRecognizer;
import cn.gardario.profession.USCRecognizerListener;

import com.selnoren.scanner.BaseActivity;
import com.selnoren.scanner.R;

import java.util.ArrayList;

/**
 * 语音识别界面
 *
 */

public class VoiceRecordActivity extends BaseActivity implements View.OnClickListener,
		USCRecognizerListener {
	private final String TAG = VoiceRecordActivity.class.getSimpleName();
	private final String TAG_USC = "usc";
	private USCRecognizer professionRecognizer;
	private AnimationDrawable mVoiceAnim;
	private ImageView mImgVoiceAnim, mImgRecogMic;
	private Button mVoiceBtnCancel2, mVoiceBtnRetry, mVoiceBtnOver;
	private ProgressBar mProgbar;
	private TextView mVoiceTips;
	private TextView mVoiceRecogResult;
	/**
	 * Caller extra, default true: whether a silence timeout stops recording as if Over were
	 * pressed.
	 */
	private boolean bVADTimeout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉窗口标题
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.layout_voice_record);

		String apikey = "YOUR_USC_APP_KEY";// 填写申请的appkey
		professionRecognizer = new USCRecognizer(this, apikey);
		professionRecognizer.setListener(this);

		mImgVoiceAnim = (ImageView) findViewById(R.id.imgVoiceAnim);
		mImgRecogMic = (ImageView) findViewById(R.id.imgRecogMic);
		mProgbar = (ProgressBar) findViewById(R.id.progbar);
		mVoiceTips = (TextView) findViewById(R.id.voiceTips);
		mVoiceBtnCancel2 = (Button) findViewById(R.id.voiceBtnCancel2);
		mVoiceBtnRetry = (Button) findViewById(R.id.voiceBtnRetry);
		mVoiceBtnOver = (Button) findViewById(R.id.voiceBtnOver);

		mImgVoiceAnim.setOnClickListener(this);
		mImgRecogMic.setOnClickListener(this);
		mVoiceBtnCancel2.setOnClickListener(this);
		mVoiceBtnRetry.setOnClickListener(this);
		mVoiceBtnOver.setOnClickListener(this);
		mVoiceAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.voice_anim);
		// The animation is started in onRecognizerStart and stopped in stop().
		mImgVoiceAnim.setBackgroundDrawable(mVoiceAnim);

		// Recording begins in onCreate, unlike the dialog screens, which wait for window focus.
		professionRecognizer.start();

		bVADTimeout = getIntent().getBooleanExtra("bVADTimeout", true);
		
		mVoiceRecogResult = (TextView) findViewById(R.id.voiceRecogResult);
		mVoiceRecogResult.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 取消按钮
		case R.id.voiceBtnCancel2:
			professionRecognizer.cancel();
			onCancel();
			finish();
			break;
		// 重试按钮
		case R.id.voiceBtnRetry:
			// Retry does not clear mVoiceRecogResult: if filtering reduced earlier English-only
			// text to empty, that raw text stays and new results append after it.
			professionRecognizer.start();
			break;
		// 完成按钮
		case R.id.voiceBtnOver:
			stop();
			break;
		}
	}

	/**
	 * Switches to the waiting state: the progress bar and the static mic are shown, and the mic is
	 * disabled until onRecognizerStart enables it again.
	 */
	private void stop(){
		professionRecognizer.stop();// 完成录制
		mImgVoiceAnim.setVisibility(View.GONE);
		mImgRecogMic.setVisibility(View.VISIBLE);
		mProgbar.setVisibility(View.VISIBLE);
		mVoiceBtnRetry.setVisibility(View.GONE);
		mVoiceBtnOver.setVisibility(View.VISIBLE);
		mVoiceTips.setText(R.string.usc_recog);
		mVoiceAnim.stop();
		mImgRecogMic.setEnabled(false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {
		professionRecognizer.cancel();
		super.onDestroy();
	}

	/**
	 * 取消按钮按下执行的操作
	 */
	public void onCancel() {
		// Sets an empty recog_result with RESULT_OK, so callers get a string but a different code
		// from the 1000 used for success.
		Intent data = new Intent();
		data.putExtra("recog_result", "");
		setResult(RESULT_OK, data);
	}

	@Override
	public void onUpdateVolumn(double volumn) {
	}

	@Override
	public void onRecognizerStart() {
		mImgVoiceAnim.setVisibility(View.VISIBLE);
		mImgRecogMic.setVisibility(View.GONE);
		mProgbar.setVisibility(View.GONE);
		mVoiceBtnRetry.setVisibility(View.GONE);
		mVoiceBtnOver.setVisibility(View.VISIBLE);
		// Restores the normal mic image, which the error branch of onEnd may have replaced.
		mImgRecogMic.setImageResource(R.drawable.voice_recog_mic);
		mVoiceTips.setText(getString(R.string.usc_speak));
		mVoiceAnim.start();
		mImgRecogMic.setEnabled(true);
	}

	@Override
	public void onRecordingStop(ArrayList arg0) {
	}

	@Override
	public void onResult(String result, boolean isLast) {
		String strRecord = result;
		// 显示在页面上
		if (strRecord == null) {
			strRecord = "";
		}
		mVoiceRecogResult.append(strRecord);
	}

	@Override
	public void onEnd(USCError arg0) {
		// Reads the whole text view, so the returned text holds every fragment appended since the
		// screen opened, including earlier sessions.
		String result = mVoiceRecogResult.getText().toString();
		if (getIntent().getBooleanExtra("bFilter", false)){
			// Same filter as the dialogs: "张三 Tom" becomes "张三", and the R.string.en text is
			// removed.
			result = result.replaceAll("[^\u4E00-\u9FA5]", "");
			result = result.replace(getString(R.string.en), "");
		}
		
		if (!TextUtils.isEmpty(result)) { // 正常
			Intent data = new Intent();
			data.putExtra("recog_result", result);
			setResult(1000, data);
			finish();
			return;
		} else { // 异常
			// Error state: the generic cannot-recognize tip stays unless the recognizer passed an
			// error. An error replaces it with the network message or the error's own text.
			mImgVoiceAnim.setVisibility(View.GONE);
			mImgRecogMic.setVisibility(View.VISIBLE);
			mImgRecogMic.setImageResource(R.drawable.voice_canot_error);
			mProgbar.setVisibility(View.GONE);
			mVoiceBtnRetry.setVisibility(View.VISIBLE);
			mVoiceBtnOver.setVisibility(View.GONE);
			mVoiceTips.setText(getString(R.string.usc_canot));
			if (arg0 != null) {
				// -70002: 网络错误
				if (arg0.code == -70002) {
					mImgRecogMic.setImageResource(R.drawable.voice_net_error);
					mVoiceTips.setText(getString(R.string.usc_net_err));
				} else {
					mVoiceTips.setText(arg0.msg);
				}
			}
		}
	}

	@Override
	public void onVADTimeout() {
		if (bVADTimeout){
			stop();
		}
	}

	@Override
	public void onUploadUserData(USCError arg0) {
		
	}
}
