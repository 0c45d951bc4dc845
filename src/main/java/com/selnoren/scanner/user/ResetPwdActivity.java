/*
 * Checks the three password fields when the submit button is pressed, then sends the change
 * request and reports every outcome by toast. The screen closes only after success. onCreate wires
 * the views and adds an action-bar middle view, which onDestroy removes again. From sending until
 * the request's onFinish the submit button stays disabled, so it cannot be pressed again while a
 * request is pending.
 */
package com.selnoren.scanner.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.GsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.selnoren.scanner.App;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.sync.KokHttpClient;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.EncryptUtil;

import java.net.UnknownHostException;

import org.apache.http.client.HttpResponseException;

/**
 * Changes the logged-in user's password (Settings, "reset password"):
 * POST user/reset_pwd?token=T with old_pwd and new_pwd, both SHA-1 as login sends them.
 * A 4xx answer means the old password was wrong.
 */
public class ResetPwdActivity extends SherlockActivity implements View.OnClickListener {

	private EditText mEtOldPwd;
	private EditText mEtNewPwd;
	private EditText mEtNewPwdAgain;
	private Button mBtnSubmit;
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pwd);
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setDisplayShowCustomEnabled(true);
		supportActionBar.setCustomView(new KokActionBar(this, R.drawable.btn_back_selector));

		mEtOldPwd = (EditText) findViewById(R.id.reset_old_pwd);
		mEtNewPwd = (EditText) findViewById(R.id.reset_new_pwd);
		mEtNewPwdAgain = (EditText) findViewById(R.id.reset_new_pwd_again);
		mBtnSubmit = (Button) findViewById(R.id.btn_reset_pwd);
		mBtnSubmit.setOnClickListener(this);

		mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		mActionBarCenterViewUtil.addActionbarMiddleView(this, R.string.rst_pwd);
	}

	@Override
	public void onClick(View v) {
		// Only the submit button triggers the request; a click from any other view is ignored.
		if (v != mBtnSubmit) {
			return;
		}
		String oldPwd = mEtOldPwd.getText().toString();
		String newPwd = mEtNewPwd.getText().toString();
		// Both the old and the new password need at least 6 characters, so a 5-character old
		// password stops here before any network call. The repeated field needs no length check of
		// its own, because it must equal the new one.
		if (oldPwd.length() < 6 || newPwd.length() < 6) {
			shortToast(R.string.short_pwd);
			return;
		}
		if (!newPwd.equals(mEtNewPwdAgain.getText().toString())) {
			shortToast(R.string.pwd_not_same);
			return;
		}
		// getCurrentFocus can be null, and hideInputSoftWindow ignores a null view.
		Common.hideInputSoftWindow(getCurrentFocus());
		// The button is disabled before posting so a second tap cannot send a duplicate request;
		// onFinish enables it again.
		mBtnSubmit.setEnabled(false);

		RequestParams params = new RequestParams();
		params.put("old_pwd", EncryptUtil.SHA1(oldPwd));
		params.put("new_pwd", EncryptUtil.SHA1(newPwd));
		String url = String.format("user/reset_pwd?token=%s", App.get().getUserToken());
		KokHttpClient.post(url, "type_sync", params, new GsonHttpResponseHandler<String>(String.class) {
			@Override
			public void onGsonSuccess(int statusCode, String result) {
				shortToast(R.string.save_success);
				// Finishes only on success, so after any failure the typed passwords stay on
				// screen for another try.
				finish();
			}

			@Override
			public void onHttpFailure(HttpResponseException e, String content) {
				int status = e.getStatusCode();
				// For example, 401 or 403 gives the wrong-password toast, while 500 or any other
				// status outside 400–499 gives the longer server-error toast.
				if (status >= 400 && status < 500) {
					shortToast(R.string.wrong_email_or_pwd);
				} else {
					longToast(R.string.server_error);
				}
			}

			@Override
			public void onUnknownHost(UnknownHostException e, String content) {
				// An unknown host and a connection error (next method) show the same timeout
				// message.
				shortToast(R.string.sync_timeout);
			}

			@Override
			public void onConnectError(Exception error, String content) {
				shortToast(R.string.sync_timeout);
			}

			@Override
			public void onFinish() {
				// Runs after success and after each kind of failure, so the button is always
				// usable again.
				mBtnSubmit.setEnabled(true);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home arrow closes the screen without sending anything.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Removes the middle view that onCreate added, before the activity is torn down.
		mActionBarCenterViewUtil.removeActionbarMiddleView();
		super.onDestroy();
	}
}
