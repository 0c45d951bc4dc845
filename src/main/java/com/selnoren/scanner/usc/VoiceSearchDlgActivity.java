/*
 * Dialog-style voice search screen that records once, collects the recognized Chinese characters
 * in a buffer and returns them. Recording starts on the first window focus. Each result is
 * filtered and appended to mRecogniseResult, and stop() sets bStoped so that an onEnd without an
 * error finishes with the buffer under recog_result and code 1000. Unlike VoiceDlgActivity, it has
 * no editable field, filtering always applies and every silence timeout stops recording.
 */
package com.selnoren.scanner.usc;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gardario.common.USCError;
import cn.gardario.profession.USCRecognizer;
import cn.gardario.profession.USCRecognizerListener;

import com.selnoren.scanner.BaseActivity;
import com.selnoren.scanner.R;

import java.util.ArrayList;

public class VoiceSearchDlgActivity extends BaseActivity implements View.OnClickListener, USCRecognizerListener {
	private ImageView micNor, micAnim;
	private ImageView recognizingImg;
	private TextView tips;
	private Button canelBtn;
	private Button doneBtn;
	private AnimationDrawable micAnimationDrawable;
	private AnimationDrawable recognizingAnimationDrawable;
	private USCRecognizer professionRecognizer;
	/**
	 * Ensures start() runs only on the first focus gain; nothing else calls start().
	 */
	private boolean bFirst;
	
	/**
	 * Never cleared; with only one session per screen, it holds all filtered fragments of that
	 * session.
	 */
	private StringBuilder mRecogniseResult;
	/**
	 * Set by stop() and by the Done branch, and cleared only by start(); onEnd, onClick and
	 * onDestroy all read it.
	 */
	private boolean bStoped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉窗口标题
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.voice_search_dlg);
		
		mRecogniseResult = new StringBuilder();
		professionRecognizer = new USCRecognizer(this, "YOUR_USC_APP_KEY");
		professionRecognizer.setListener(this);
		
		initView();
		bFirst = true;
	}

	private void initView() {
		micNor = (ImageView) findViewById(R.id.voice_search_dlg_mic_nor);
		micAnim = (ImageView) findViewById(R.id.voice_search_dlg_mic_anim);
		recognizingImg = (ImageView) findViewById(R.id.voice_search_dlg_recognizing);
		canelBtn = (Button) findViewById(R.id.voice_search_dlg_btn_canel);
		doneBtn = (Button) findViewById(R.id.voice_search_dlg_btn_done);
		tips = (TextView) findViewById(R.id.voice_search_dlg_tips);

		micNor.setOnClickListener(this);
		micAnim.setOnClickListener(this);
		recognizingImg.setOnClickListener(this);
		canelBtn.setOnClickListener(this);
		doneBtn.setOnClickListener(this);

		micAnimationDrawable = (AnimationDrawable) micAnim.getDrawable();
		recognizingAnimationDrawable = (AnimationDrawable) recognizingImg.getDrawable();
	}

	@Override
	public void onUpdateVolumn(double volumn) {
	}

	@Override
	public void onRecognizerStart() {
		recognizingImg.setVisibility(View.VISIBLE);
		if (!recognizingAnimationDrawable.isRunning()) {
			recognizingAnimationDrawable.start();
		}
	}

	@Override
	public void onRecordingStop(ArrayList arg0) {
	}

	@Override
	public void onResult(String result, boolean isFinal) {
		if (!TextUtils.isEmpty(result)) {
			// Always filtered: "北京 Beijing 2" becomes "北京", then the R.string.en text is removed.
			String tempRst = result.replaceAll("[^\u4E00-\u9FA5]", "");
			tempRst = tempRst.replace(getString(R.string.en), "");
			mRecogniseResult.append(tempRst);
		}
	}

	@Override
	public void onEnd(USCError arg0) {
		// Returns the images to the idle state before deciding whether to finish.
		micNor.setVisibility(View.VISIBLE);
		micAnim.setVisibility(View.INVISIBLE);
		recognizingImg.setVisibility(View.INVISIBLE);
		
		if (micAnimationDrawable.isRunning()) {
			micAnimationDrawable.stop();
		}

		if (recognizingAnimationDrawable.isRunning()) {
			recognizingAnimationDrawable.stop();
		}
		
		// stop() always sets bStoped, so every stop, whether Done, Cancel or a silence timeout,
		// ends in done() when the recognizer finishes without an error. An error is shown in the
		// tips instead (-70002: network error), and Cancel leaves.
		if (arg0 != null) {
			tips.setText(arg0.code == -70002 ? getString(R.string.usc_net_err) : arg0.msg);
		} else if (bStoped){
			done();
		}
	}

	@Override
	public void onVADTimeout() {
		// There is no flag here: a silence timeout always stops recording, and onEnd then finishes
		// with the text.
		stop();
	}

	@Override
	public void onUploadUserData(USCError arg0) {
		
	}

	private void start(){
		bStoped = false;
		micAnim.setVisibility(View.VISIBLE);
		micNor.setVisibility(View.INVISIBLE);
		recognizingImg.setVisibility(View.INVISIBLE);
		tips.setText(R.string.voice_search_tips);
		micAnimationDrawable.start();
		professionRecognizer.start();
	}
	
	private void stop(){
		// Shows the recognizing spinner while the final result is pending; onEnd hides it.
		tips.setText(R.string.voice_tips_recognise);
		recognizingImg.setVisibility(View.VISIBLE);
		micNor.setVisibility(View.VISIBLE);
		micAnim.setVisibility(View.INVISIBLE);
		if (micAnimationDrawable.isRunning()) {
			micAnimationDrawable.stop();
		}
		
		if (!recognizingAnimationDrawable.isRunning()) {
			recognizingAnimationDrawable.start();
		}
		
		professionRecognizer.stop();
		bStoped = true;
	}
	
	/**
	 * Finishes at once with RESULT_OK and no recog_result. The stop() before it in onClick sets
	 * bStoped, so onDestroy does not stop again.
	 */
	private void canel(){
		Intent data = new Intent();
		setResult(RESULT_OK, data);
		finish();
	}
	
	private void done(){
		Intent data = new Intent();
		data.putExtra("recog_result", mRecogniseResult.toString());
		// Result code 1000 with the buffer, which is empty if nothing Chinese was recognized.
		setResult(1000, data);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		// Only the two buttons have cases; taps on the mic and spinner images match none.
		switch (v.getId()) {
		case R.id.voice_search_dlg_btn_canel:
			stop();
			canel();
			break;
		case R.id.voice_search_dlg_btn_done:
			// When the idle mic is visible and no stop is pending, nothing is recording, so the
			// collected text is returned at once. After stop() the final result is awaited in onEnd.
			if (bStoped) {
				doneBtn.setEnabled(false);
			} else if (micNor.getVisibility() == View.VISIBLE) {
				done();
			} else {
				doneBtn.setEnabled(false);
				bStoped = true;
				stop();
			}
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && bFirst) {
			bFirst = false;
			start();
		}
	}

	@Override
	protected void onDestroy() {
		// Skips the stop when stop() already ran, since bStoped records that.
		if (!bStoped) {
			professionRecognizer.stop();
		}
		super.onDestroy();
	}
}
