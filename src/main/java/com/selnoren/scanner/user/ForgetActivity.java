/*
 * Asks for an account email, prefilled from the "email" extra, and requests a password reset from
 * "user/forget_pwd". On success it opens CheckEmailActivity with that email and flag 12. That
 * screen then shows the reset-password texts and resends through the same endpoint. HTTP failures
 * are logged and mapped to toasts by status code.
 */
package com.selnoren.scanner.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.GsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.sync.KokHttpClient;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.L;

import org.apache.http.client.HttpResponseException;

public class ForgetActivity extends SherlockActivity {

	private EditText mForgetEmail;
	private Button mSend;
	private ImageView mDelete;
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget);
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setDisplayShowCustomEnabled(true);
		supportActionBar.setCustomView(new KokActionBar(this, R.drawable.btn_back_selector));
		mForgetEmail = (EditText) findViewById(R.id.forget_email);
		mSend = (Button) findViewById(R.id.forget_send_email);
		mDelete = (ImageView) findViewById(R.id.forget_del_email);
		// The delete icon only empties the field.
		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mForgetEmail.setText("");
			}
		});
		mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		mForgetEmail.setText(getIntent().getStringExtra("email"));
		mActionBarCenterViewUtil.addActionbarMiddleView(this, R.string.forget_pwd);

		mSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Final so the success callback passes on the exact text that was sent, even if
				// the field changes meanwhile.
				final String email = mForgetEmail.getText().toString();
				RequestParams params = new RequestParams();
				params.put("email", email);
				// The text is not checked here: an empty or malformed address is sent as it is,
				// and the returned status decides what happens.
				KokHttpClient.get("user/forget_pwd", "type_sync", params,
						new GsonHttpResponseHandler<String>(String.class) {
							@Override
							public void onGsonSuccess(int statusCode, String result) {
								Intent intent = new Intent();
								intent.putExtra("email", email);
								intent.putExtra("intent_flag_action", 12);
								intent.setClass(ForgetActivity.this, CheckEmailActivity.class);
								ForgetActivity.this.startActivity(intent);
							}

							@Override
							public void onHttpFailure(HttpResponseException e, String content) {
								L.e("LoginActivity",
										String.format("%d %s %s", e.getStatusCode(), e.getMessage(), content));
								int status = e.getStatusCode();
								// 404 shows the not-registered toast, 409 the email-in-use message
								// and 500 the server-error message; any other status gets only the
								// log line above.
								switch (status) {
								case 404:
									shortToast(R.string.not_register_yet);
									break;
								case 409:
									Common.longToast(R.string.email_name_used);
									break;
								case 500:
									Common.longToast(R.string.server_error);
									break;
								default:
									break;
								}
							}
						});
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up closes the screen; super still runs afterwards.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
