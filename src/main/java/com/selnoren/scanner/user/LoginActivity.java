/*
 * Signs a user in with an email and a password. A login click checks the password length and the
 * email format, then asks for confirmation, with a warning message when the email differs from the
 * stored "last_email". After that it shows a cancelable progress dialog and posts the email with a
 * hashed password to "user/login". On success it clears local data if the account changed, stores
 * the returned payment status, uuid and token along with the login state and account name, marks
 * the account logged in, starts the sync and message services, and closes. The progress dialog and
 * the response callbacks share isLoginCanceled, so answers that arrive after a cancel are ignored.
 */
package com.selnoren.scanner.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.GsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.selnoren.scanner.App;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.sync.KokHttpClient;
import com.selnoren.scanner.sync.MsgService;
import com.selnoren.scanner.sync.SyncService;
import com.selnoren.scanner.user.vo.RegisterResponse;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.EncryptUtil;

import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpResponseException;

public class LoginActivity extends SherlockActivity implements View.OnClickListener, TextView.OnEditorActionListener {

	private EditText mEtEmail;
	private EditText mEtPwd;
	private Button mBtnLogin;
	private Button mBtnRegister;
	private TextView mForget;
	private ImageView mDelEmail;
	private ImageView mDelPwd;
	private RelativeLayout mPrivilege;
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;
	private ProgressDialog progressDialog;
	private String email;
	private String pwd;
	/**
	 * Set only when the progress dialog is canceled and never cleared, because the activity
	 * finishes at that moment.
	 */
	private boolean isLoginCanceled = false;


	public static Intent getIntent(Context context) {
		return new Intent(context, LoginActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setDisplayShowCustomEnabled(true);
		supportActionBar.setCustomView(new KokActionBar(this, R.drawable.btn_back_selector));
		mEtEmail = (EditText) findViewById(R.id.et_email);
		mEtEmail.setOnClickListener(this);
		mEtEmail.setOnEditorActionListener(this);
		mEtPwd = (EditText) findViewById(R.id.et_pwd);
		mEtPwd.setOnClickListener(this);
		mEtPwd.setOnEditorActionListener(this);
		// Prefills the last email used, if one is stored.
		if (getPreferenceValue("last_email") != null) {
			mEtEmail.setText(getPreferenceValue("last_email"));
		}

		mBtnLogin = (Button) findViewById(R.id.btn_login);
		mBtnLogin.setOnClickListener(this);
		mBtnRegister = (Button) findViewById(R.id.btn_register);
		mBtnRegister.setOnClickListener(this);
		mForget = (TextView) findViewById(R.id.txt_forget);
		mForget.setOnClickListener(this);

		mDelEmail = (ImageView) findViewById(R.id.user_del_email);
		mDelEmail.setOnClickListener(this);
		mDelPwd = (ImageView) findViewById(R.id.user_del_pwd);
		mDelPwd.setOnClickListener(this);

		mPrivilege = (RelativeLayout) findViewById(R.id.user_privilege);
		mPrivilege.setOnClickListener(this);

		mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		mActionBarCenterViewUtil.addActionbarMiddleView(this, R.string.login);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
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
		switch (v.getId()) {
		case R.id.user_del_email:
			mEtEmail.setText("");
			break;
		case R.id.user_del_pwd:
			mEtPwd.setText("");
			break;

		case R.id.btn_login:
			email = mEtEmail.getText().toString();
			pwd = mEtPwd.getText().toString();
			// The password is checked first: fewer than 6 characters stops here before the email
			// is looked at.
			if (pwd.length() < 6) {
				shortToast(R.string.short_pwd);
				break;
			}
			if (!isEmail(email)) {
				shortToast(R.string.wrong_email_address);
				break;
			} else {
				Common.hideInputSoftWindow(mEtPwd);
				// The email and pwd fields set above are what the confirmation dialog compares and
				// what it hands to login.
				showStartSyncDialog();
			}

			break;

		case R.id.btn_register: {
			// Passes the current field texts, even empty ones, so registration starts from what
			// was typed.
			Intent intent = RegisterActivity.getIntent(this);
			intent.putExtra("email", mEtEmail.getText().toString());
			intent.putExtra("pwd", mEtPwd.getText().toString());
			startActivity(intent);
		}

			break;
		case R.id.txt_forget:
			Intent intent = new Intent();
			intent.setClass(this, ForgetActivity.class);
			intent.putExtra("email", mEtEmail.getText().toString());
			startActivity(intent);
			break;

		case R.id.user_privilege:
			// show() comes before setContentView because AlertDialog builds its own content on
			// creation, which would replace a layout set earlier; the back button is only found
			// after that.
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.show();
			dialog.setContentView(R.layout.user_privilege);
			Button back = (Button) dialog.findViewById(R.id.user_privilege_back);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		}
	}

	private void showStartSyncDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm_login_title);
		// The different-account message needs a stored email that differs from this one; on a
		// first login, with no stored email, the plain message is used.
		if (getPreferenceValue("last_email") != null
				&& !getPreferenceValue("last_email").equals(email)) {
			builder.setMessage(R.string.confirm_login_content_dif_account);
		} else {
			builder.setMessage(R.string.confirm_login_content);
		}
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				progressDialog = new ProgressDialog(LoginActivity.this);
				progressDialog.setTitle(R.string.login_ing);
				progressDialog.setMessage(getString(R.string.login_ing));
				progressDialog.show();
				// Only the back key can cancel this dialog; touching outside it cannot.
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The flag is set before finish, so callbacks still in flight skip all
						// their UI work.
						isLoginCanceled = true;
						shortToast(R.string.login_canceled);
						finish();
					}
				});
				login(email, pwd);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void login(final String email, String pwd) {

		RequestParams params = new RequestParams();
		params.put("email", mEtEmail.getText().toString());
		// The fields are read again here, and the password goes out only as EncryptUtil.SHA1 of
		// the typed text.
		params.put("pwd", EncryptUtil.SHA1(mEtPwd.getText().toString()));
		KokHttpClient.post("user/login", "type_sync", params,
				new GsonHttpResponseHandler<RegisterResponse>(RegisterResponse.class) {
					@Override
					public void onGsonSuccess(int statusCode, RegisterResponse result) {
						if (!isLoginCanceled) {
							// a different account than the last one: clear the local data
							if (getPreferenceValue("last_email") != null
									&& !getPreferenceValue("last_email").equals(email)) {
								DB.get().deleteAllData();
							}
							// Credentials and the login state are written to preferences before
							// the account's login() runs and before the services start.
							Common.editPreference("login_pay_state", result.payment_status);
							Common.editPreference("login_uuid", result.uuid);
							Common.editPreference("login_token", result.token);
							Common.editPreference("login_state", "login_state_in");
							Common.editPreference("login_account_name", mEtEmail.getText().toString());

							App.get().getKokAccount().login();
							progressDialog.dismiss();
							Intent intent = new Intent(LoginActivity.this, SyncService.class);
							startService(intent);
							// Resets the shared progress counter and turns on the sync progress
							// display for the sync just started.
							App.progress = 0;
							App.showSyncProgress = true;
							LoginActivity.this.finish();
							shortToast(R.string.login_success);
							startService(MsgService.getIntent(LoginActivity.this));
						}
					}

					@Override
					public void onHttpFailure(HttpResponseException e, String content) {
						// Every HTTP error status, not only rejected credentials, shows the
						// wrong-email-or-password toast.
						if (!isLoginCanceled) {
							progressDialog.dismiss();
							shortToast(R.string.wrong_email_or_pwd);
						}
					}

					@Override
					public void onUnknownHost(UnknownHostException e, String content) {
						// After a cancel, network failures are dropped entirely, including the
						// superclass handling.
						if (!isLoginCanceled) {
							shortToast(R.string.sync_timeout);
							progressDialog.dismiss();
							super.onUnknownHost(e, content);
						}
					}

					@Override
					public void onConnectError(Exception error, String content) {
						if (!isLoginCanceled) {
							shortToast(R.string.sync_timeout);
							progressDialog.dismiss();
							super.onConnectError(error, content);
						}
					}
				});
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// The editor action on the email field moves focus to the password; on the password field
		// it hides the keyboard. Returning false leaves the event unconsumed, so the default
		// handling still runs.
		if (v == mEtEmail) {
			mEtPwd.requestFocus();
		} else if (v == mEtPwd) {
			Common.hideInputSoftWindow(mEtPwd);
		}
		return false;
	}

	private boolean isEmail(String strEmail) {
		String strPattern = "[\\w\\.\\-\\_]+@([\\w\\-\\_]+\\.)+[\\w\\-\\_\\.]+";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}

}
