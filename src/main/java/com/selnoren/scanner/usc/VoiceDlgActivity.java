/*
 * Dialog-style screen that records speech and types the recognized text into an editable field,
 * where the user can correct it before returning it. Recording starts automatically on the first
 * window focus. start() and stop() drive the recognizer and the mic images, while the recognizer
 * callbacks append text and onEnd restores the idle state. Pressing Done while a session runs sets
 * bStoped, and onEnd then finishes with the text. Done returns result code 1000 with the text
 * under recog_result, and Cancel returns RESULT_OK with no text.
 */
package com.selnoren.scanner.usc;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gardario.common.USCError;
import cn.gardario.profession.USCRecognizer;
import cn.gardario.profession.USCRecognizerListener;

import com.selnoren.scanner.BaseActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.util.Common;

import java.util.ArrayList;

public class VoiceDlgActivity extends BaseActivity implements View.OnClickListener, USCRecognizerListener {

	private ImageView micNor, micAnim;
	private ImageView recognizingImg;
	private ImageView inputDelete;
	private EditText input;
	private TextView tips;
	private Button canelBtn;
	private Button doneBtn;
	private AnimationDrawable micAnimationDrawable;
	private AnimationDrawable recognizingAnimationDrawable;
	private USCRecognizer professionRecognizer;
	/**
	 * Lets onWindowFocusChanged start recording only on the first focus gain, not every time the
	 * window regains focus.
	 */
	private boolean bFirst;
	/**
	 * Caller extra, default true: when set, a silence timeout from the recognizer stops recording.
	 */
	private boolean bVADTimeout;
	/**
	 * Caller extra, default false: when set, results are reduced to Chinese characters before they
	 * are appended.
	 */
	private boolean bFilter;
	/**
	 * True only after Done was pressed during a session; onEnd then calls done(), and start()
	 * clears it.
	 */
	private boolean bStoped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉窗口标题
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.voice_dlg);

		String apikey = "YOUR_USC_APP_KEY";// 填写申请的appkey
		professionRecognizer = new USCRecognizer(this, apikey);
		professionRecognizer.setListener(this);

		bVADTimeout = getIntent().getBooleanExtra("bVADTimeout", true);
		bFilter = getIntent().getBooleanExtra("bFilter", false);
		initView();
		bFirst = true;
	}

	private void initView() {
		micNor = (ImageView) findViewById(R.id.voice_dlg_mic_nor);
		micAnim = (ImageView) findViewById(R.id.voice_dlg_mic_anim);
		input = (EditText) findViewById(R.id.voice_dlg_input);
		recognizingImg = (ImageView) findViewById(R.id.voice_dlg_recognizing);
		inputDelete = (ImageView) findViewById(R.id.voice_dlg_input_delete);
		tips = (TextView) findViewById(R.id.voice_dlg_tips);
		canelBtn = (Button) findViewById(R.id.voice_dlg_btn_canel);
		doneBtn = (Button) findViewById(R.id.voice_dlg_btn_done);

		micNor.setOnClickListener(this);
		micAnim.setOnClickListener(this);
		input.setOnClickListener(this);
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The delete icon shows only while the field holds text; INVISIBLE keeps its
				// layout space.
				if (!TextUtils.isEmpty(input.getText())) {
					inputDelete.setVisibility(View.VISIBLE);
				} else {
					inputDelete.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		recognizingImg.setOnClickListener(this);
		canelBtn.setOnClickListener(this);
		doneBtn.setOnClickListener(this);
		inputDelete.setOnClickListener(this);

		// Both image drawables must be AnimationDrawable in the layout, or these casts throw
		// ClassCastException.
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
		micNor.setVisibility(View.VISIBLE);
		micAnim.setVisibility(View.INVISIBLE);
		micAnimationDrawable.stop();
	}

	@Override
	public void onResult(String result, boolean isFinal) {
		if (!TextUtils.isEmpty(result)) {
			if (bFilter){
				// Keeps only the characters U+4E00 to U+9FA5, so a result such as "张三 Tom 3"
				// becomes "张三". The R.string.en text is then removed as well.
				result = result.replaceAll("[^\u4E00-\u9FA5]", "");
				result = result.replace(getString(R.string.en), "");
			}
			// Appending keeps earlier fragments and any user edits, so text from several sessions
			// builds up in the field.
			input.append(result);
		}
	}

	@Override
	public void onEnd(USCError arg0) {
		micNor.setVisibility(View.VISIBLE);
		micAnim.setVisibility(View.INVISIBLE);
		if (micAnimationDrawable.isRunning()) {
			micAnimationDrawable.stop();
		}
		recognizingImg.setVisibility(View.INVISIBLE);
		if (recognizingAnimationDrawable.isRunning()) {
			recognizingAnimationDrawable.stop();
		}
		// Re-enables Done, which onClick disables while waiting, and the field, which start()
		// disabled. The Done branch in onClick reads input.isEnabled() to tell that the session
		// has ended.
		canelBtn.setEnabled(true);
		doneBtn.setEnabled(true);
		input.setEnabled(true);
		tips.setText(R.string.voice_tips_start_talk);
		if (bStoped){
			done();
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

	private void start(){
		bStoped = false;
		tips.setText(R.string.voice_tips_edit);
		micNor.setVisibility(View.INVISIBLE);
		micAnim.setVisibility(View.VISIBLE);
		micAnimationDrawable.start();
		// A disabled field marks a running session until onEnd enables it again.
		input.setEnabled(false);
		professionRecognizer.start();
	}
	
	/**
	 * Only the mic images change here; the recognizing spinner and the buttons stay as they are
	 * until onEnd resets them.
	 */
	private void stop(){
		micNor.setVisibility(View.VISIBLE);
		micAnim.setVisibility(View.INVISIBLE);
		if (micAnimationDrawable.isRunning()) {
			micAnimationDrawable.stop();
		}
		professionRecognizer.stop();
	}
	
	private void canel(){
		Common.hideInputSoftWindow(input);
		Intent data = new Intent();
		// RESULT_OK with no extra; callers can tell a cancel from a result by the code, since
		// done() uses 1000.
		setResult(RESULT_OK, data);
		this.finish();
	}
	
	private void done(){
		Common.hideInputSoftWindow(input);
		Intent data = new Intent();
		data.putExtra("recog_result", input.getText().toString());
		setResult(1000, data);
		this.finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.voice_dlg_mic_nor:
			start();
			break;
		case R.id.voice_dlg_mic_anim:
			stop();
			break;
		case R.id.voice_dlg_input_delete:
			input.setText("");
			break;
		case R.id.voice_dlg_recognizing:
			// The spinner stops recording only while the animated mic shows that a recording is
			// live.
			if (micAnim.getVisibility() == View.VISIBLE) {
				stop();
			}
			break;
		case R.id.voice_dlg_btn_canel:
			// Recording is stopped first, then the screen finishes without waiting for onEnd.
			stop();
			canel();
			break;
		case R.id.voice_dlg_btn_done:
			// When the idle mic is visible and onEnd has enabled the field again, nothing is
			// recording or pending, so finish now. Otherwise wait for onEnd. The button is disabled
			// to block repeat taps, and onEnd enables it again.
			if (micNor.getVisibility() == View.VISIBLE && input.isEnabled()) {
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
		// Stops recording and detaches this listener before the activity's views are released.
		professionRecognizer.stop();
		professionRecognizer.setListener(null);
		super.onDestroy();
	}

}
