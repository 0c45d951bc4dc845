/*
 * Tells the user to check an inbox and offers two actions: open a webmail site guessed from the
 * address, or request the email again after a countdown. The integer extra "intent_flag_action"
 * picks the mode. Flag 12, which ForgetActivity sends, shows the reset-password texts and resends
 * through "user/forget_pwd"; flag 11 shows the other texts and uses "user/send_verify_email". Any
 * other flag sets no texts, and sendEmail then sends nothing. A Handler-posted runnable and the
 * shared sec field drive the countdown shown on the resend button.
 */
package com.selnoren.scanner.user;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.GsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.sync.KokHttpClient;

import org.apache.http.client.HttpResponseException;

public class CheckEmailActivity extends SherlockActivity implements View.OnClickListener {

	private Button mCheckEmail;
	private Button mSendAgain;
	private TextView mCheckRegHead;
	private TextView mCheckRegEmail;
	private TextView mCheckRegTail;
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;
	private int mFlags;
	private String email;
	/**
	 * Seconds left in the resend countdown; runnable decrements it and a resend click sets it back
	 * to 60.
	 */
	private int sec = 60;

	private String mTimeRemain = "(" + sec + ")";
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The check uses the value before the decrement. Starting from 60, the label shows 59
			// down to 0, once a second. The next run sees 0, leaves sec at -1 and re-enables the
			// button, about 61 seconds after the first post.
			if (sec-- > 0) {
				mTimeRemain = "(" + sec + ")";
				mSendAgain.setText(getString(R.string.send_email_again) + mTimeRemain);
				handler.postDelayed(runnable, 1000);
			} else {
				mSendAgain.setEnabled(true);
				mSendAgain.setText(R.string.send_email_again);
				handler.removeCallbacks(runnable);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_register);
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setDisplayShowCustomEnabled(true);
		supportActionBar.setCustomView(new KokActionBar(this, R.drawable.btn_back_selector));
		mCheckEmail = (Button) findViewById(R.id.check_email);
		mSendAgain = (Button) findViewById(R.id.send_email_again);
		mCheckRegHead = (TextView) findViewById(R.id.check_reg_text_head);
		mCheckRegEmail = (TextView) findViewById(R.id.check_reg_text_email);
		mCheckRegTail = (TextView) findViewById(R.id.check_reg_text_tail);
		mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		// get the flags
		mFlags = getIntent().getIntExtra("intent_flag_action", 0);
		if (mFlags == 11) {
			mCheckRegHead.setText(R.string.check_reg_head_act);
			mCheckRegEmail.setText(getIntent().getStringExtra("email"));
			mCheckRegTail.setText(R.string.check_reg_tail_act);
			mActionBarCenterViewUtil.addActionbarMiddleView(this, R.string.act_by_email);
		} else if (mFlags == 12) {
			mCheckRegHead.setText(R.string.check_reg_head_rst);
			mCheckRegEmail.setText(getIntent().getStringExtra("email"));
			mCheckRegTail.setText(R.string.check_reg_tail_rst);
			mActionBarCenterViewUtil.addActionbarMiddleView(this, R.string.rst_pwd);
		}
		// onClick needs this to be non-null, both to build the webmail address and to resend.
		email = getIntent().getStringExtra("email");
		mCheckEmail.setOnClickListener(this);
		mSendAgain.setOnClickListener(this);
		mSendAgain.setText(getString(R.string.send_email_again) + mTimeRemain);
		// Starts the countdown; the label already reads "(60)" from the line above.
		handler.postDelayed(runnable, 1000);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up closes this screen; super still runs afterwards.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v == mCheckEmail) {
			int index = email.indexOf("@");
			String mWebAdd = "http://mail." + email.substring(index + 1, email.length());
			// Any address ending in "gmail.com" goes to the Gmail site instead of the guessed one.
			if (email.endsWith("gmail.com")) {
				mWebAdd = "http://gmail.com";
			}
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mWebAdd)));
			} catch (ActivityNotFoundException e) {
				shortToast(R.string.go_to_check_fail);
			}
		} else if (v == mSendAgain) {
			// Restarts the countdown from 60 and keeps the button disabled until runnable
			// re-enables it.
			sec = 60;
			mTimeRemain = "(" + sec + ")";
			mSendAgain.setText(getString(R.string.send_email_again) + mTimeRemain);
			mSendAgain.setTextColor(0xffdddddd);
			mSendAgain.setEnabled(false);
			handler.postDelayed(runnable, 1000);
			shortToast(R.string.email_sending);
			sendEmail();
		}
	}

	private void sendEmail() {
		String url = null;
		if (mFlags == 11) {
			url = "user/send_verify_email";
		} else if (mFlags == 12) {
			url = "user/forget_pwd";
		}
		if (url != null) {
			RequestParams params = new RequestParams();
			params.put("email", email);
			// The request runs asynchronously; success and HTTP failure each only show a long
			// toast.
			KokHttpClient.get(url, "type_sync", params, new GsonHttpResponseHandler<String>(String.class) {

				@Override
				public void onGsonSuccess(int statusCode, String result) {
					longToast(R.string.email_send_tip);
				}

				@Override
				public void onHttpFailure(HttpResponseException e, String content) {
					longToast(R.string.server_error);
				}
			});
		}
	}
}
