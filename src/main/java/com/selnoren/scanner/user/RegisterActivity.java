/*
 * Checks the registration form when the button is tapped, then sends the request and reacts to how
 * it ends. While the request runs the button stays disabled so only one request is pending;
 * onFinish turns it back on. Success moves on to CheckEmailActivity and closes this screen; every
 * failure shows a toast and leaves the form as it was.
 */
package com.selnoren.scanner.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.GsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.sync.KokHttpClient;
import com.selnoren.scanner.user.vo.RegisterResponse;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.EncryptUtil;
import com.selnoren.scanner.util.RegexUtil;

import java.net.UnknownHostException;

import org.apache.http.client.HttpResponseException;

/**
 * Creates an account: POST user/register with email and the SHA-1 of the password (as login
 * sends it). On success the server mails an activation link and the user goes on to
 * CheckEmailActivity (flag 11); 409 means the address is already registered.
 * Extras "email" and "pwd" prefill the form from the login screen.
 */
public class RegisterActivity extends SherlockActivity implements View.OnClickListener {

	private EditText mEtEmail;
	private EditText mEtPwd;
	private EditText mEtPwdAgain;
	private Button mBtnRegister;
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;

	/**
	 * Returns an intent with no extras, so the form opens empty; callers who want it prefilled add
	 * "email" and "pwd" themselves.
	 */
	public static Intent getIntent(Context context) {
		return new Intent(context, RegisterActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setDisplayShowCustomEnabled(true);
		supportActionBar.setCustomView(new KokActionBar(this, R.drawable.btn_back_selector));

		mEtEmail = (EditText) findViewById(R.id.reg_email);
		mEtPwd = (EditText) findViewById(R.id.reg_pwd);
		mEtPwdAgain = (EditText) findViewById(R.id.reg_pwd_again);
		mBtnRegister = (Button) findViewById(R.id.btn_reg);
		mBtnRegister.setOnClickListener(this);

		// A missing extra gives null, which leaves the field empty.
		mEtEmail.setText(getIntent().getStringExtra("email"));
		mEtPwd.setText(getIntent().getStringExtra("pwd"));

		mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		mActionBarCenterViewUtil.addActionbarMiddleView(this, R.string.register);
	}

	@Override
	public void onClick(View v) {
		// Only the register button is wired to this listener.
		if (v != mBtnRegister) {
			return;
		}
		// The email is trimmed but the password is not, so leading or trailing spaces count as
		// password characters.
		final String email = mEtEmail.getText().toString().trim();
		String pwd = mEtPwd.getText().toString();
		// The checks run in order and stop at the first failure; for example a valid address with
		// password "abc" fails the length check, shows short_pwd and sends nothing.
		if (!RegexUtil.isEmail(email)) {
			shortToast(R.string.wrong_email_address);
			return;
		}
		if (pwd.length() < 6) {
			shortToast(R.string.short_pwd);
			return;
		}
		if (!pwd.equals(mEtPwdAgain.getText().toString())) {
			shortToast(R.string.pwd_not_same);
			return;
		}
		Common.hideInputSoftWindow(getCurrentFocus());
		register(email, pwd);
	}

	private void register(final String email, String pwd) {
		// Disabling the button stops a second tap from sending a duplicate request; onFinish
		// enables it again when the request ends.
		mBtnRegister.setEnabled(false);
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("pwd", EncryptUtil.SHA1(pwd));
		KokHttpClient.post("user/register", "type_sync", params,
				new GsonHttpResponseHandler<RegisterResponse>(RegisterResponse.class) {
					@Override
					public void onGsonSuccess(int statusCode, RegisterResponse result) {
						Intent intent = new Intent(RegisterActivity.this, CheckEmailActivity.class);
						intent.putExtra("email", email);
						intent.putExtra("intent_flag_action", 11);
						startActivity(intent);
						// Finishing means going back from CheckEmailActivity does not return to
						// the filled-in form.
						finish();
					}

					@Override
					public void onHttpFailure(HttpResponseException e, String content) {
						// 409 is the address already in use; any other HTTP status gets the
						// generic server error toast.
						if (e.getStatusCode() == 409) {
							longToast(R.string.email_name_used);
						} else {
							longToast(R.string.server_error);
						}
					}

					@Override
					public void onUnknownHost(UnknownHostException e, String content) {
						// An unknown host and a connection error both show the same timeout toast.
						shortToast(R.string.sync_timeout);
					}

					@Override
					public void onConnectError(Exception error, String content) {
						shortToast(R.string.sync_timeout);
					}

					@Override
					public void onFinish() {
						mBtnRegister.setEnabled(true);
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		mActionBarCenterViewUtil.removeActionbarMiddleView();
		super.onDestroy();
	}
}
