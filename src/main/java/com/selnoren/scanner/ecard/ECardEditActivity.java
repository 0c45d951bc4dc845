/*
 * Lets the signed-in user edit their e-card profile and portrait. onCreate reads a UserProfile
 * stored as JSON in preferences under the user's uuid and fills the form with it. Custom
 * label/content pairs appear as EcardEditItem rows that can be added or deleted. Touching a
 * social-account field runs a social SDK sign-in and puts the fetched profile URL into that field.
 * The menu action submit() copies the trimmed fields back into mUserProfile, and update() posts it
 * as JSON; the profile is saved locally only on status 200, and only then is a newly cropped
 * portrait saved and uploaded. Portrait editing sends either a camera capture or a gallery pick
 * into a crop activity, and the cropped bitmap stays in mPortrait until that save.
 */
package com.selnoren.scanner.ecard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.GsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.fragment.ECardFragment;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.sync.KokHttpClient;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.FileHelper;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.P;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SnsAccount;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * Implements OnImageButtonClick so that custom rows report delete and label taps back here, and
 * OnClickListener for the add-row button.
 */
public class ECardEditActivity extends SherlockActivity implements EcardEditItem.OnImageButtonClick, View.OnClickListener {
	private final String TAG = ECardEditActivity.class.getSimpleName();
	/**
	 * The portrait file of the user signed in now, named by the user's email.
	 */
	public static String ecardHeadPath() {
		// The path is rebuilt on every call from the current user's email, so each account reads
		// and writes its own portrait file.
		return Constants.ECARD_PIC_PATH_IN_SDCARD + "ecard_head_" + App.get().getUserEmail() + ".png";
	}

	/**
	 * Request codes that onActivityResult switches on: both capture (101) and gallery selection
	 * (103) lead on to a crop (102).
	 */
	private static final int REQUEST_CODE_CAP_PORTRAIT = 101;
	private static final int REQUEST_CODE_CROP_PORTRAIT = 102;
	private static final int REQUEST_CODE_SEL_PORTRAIT = 103;

	/**
	 * Limits that addEditLengthLimit applies: 30 characters for the motto and 4 for each custom
	 * row label.
	 */
	private static final int MAX_MOTTO_LENGTH = 30;
	private static final int MAX_LABEL_LENGTH = 4;

	private UserProfile mUserProfile;

	private ImageView mEcardEditHead;
	/**
	 * mPortrait holds the freshly cropped bitmap that is not yet saved. mPortraitBM holds the
	 * bitmap shown from disk and, after savePortrait, the one last saved.
	 */
	private Bitmap mPortrait, mPortraitBM;
	/**
	 * The camera writes its full-size capture to this file through EXTRA_OUTPUT, and the crop then
	 * reads it.
	 */
	private String mTempPortraitPath = Constants.ECARD_PIC_PATH_IN_SDCARD + ".temp_ecard_head.png";
	/**
	 * Set only when the crop returns a bitmap. It decides whether a successful update also saves
	 * and uploads the portrait.
	 */
	private boolean mHasPortraitEdit;

	private ProgressDialog mProgressDialog;

	private EditText mEcardEditName;
	private EditText mEcardEditMotto;
	private EditText mEcardEditIntro;

	private EditText mEcardEditLocation;
	private EditText mEcardEditCollege;
	private EditText mEcardEditCompany;
	private EditText mEcardEditPosition;

	private LinearLayout mEcardEditItemCustom;

	private EditText mEcardEditSina;
	private EditText mEcardEditDouBan;
	private EditText mEcardEditTencent;

	private ActionBarCenterViewUtil mActionBarCenterViewUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ecard_edit);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(new KokActionBar(this, R.drawable.btn_back_selector));

		// initialize data
		String user_profile_gsonString = P.getString("user_profile_" + App.get().getUserUuid(), "");
		// An empty or missing stored string makes Gson return null, and that case falls back to a
		// blank profile below.
		Gson gson = new Gson();
		mUserProfile = gson.fromJson(user_profile_gsonString, UserProfile.class);
		if (mUserProfile == null) {
			mUserProfile = new UserProfile();
		}

		// fill information
		fillViewByUserProfile(mUserProfile);
		mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		mActionBarCenterViewUtil.addActionbarMiddleView(this, R.string.edit);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing before inflating stops menu items from being added twice when the menu is
		// prepared again.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.ecard_edit, menu);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		Common.hideInputSoftWindow(getCurrentFocus());
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.ecard_edit_menu:
			submit();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		Common.hideInputSoftWindow(getCurrentFocus());
		super.onPause();
	}

	/**
	 * Binds every form view and fills it from the profile. It must run before submit(), which
	 * reads these fields, and before any touch on a social field, which uses mProgressDialog.
	 */
	private void fillViewByUserProfile(UserProfile userProfile) {
		// fill basic information
		mEcardEditHead = (ImageView) findViewById(R.id.ecard_edit_head);
		mEcardEditHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editPortrait();
			}
		});

		// show portrait
		if (!TextUtils.isEmpty(ecardHeadPath())) {
			// decodeFile returns null when no portrait has been saved yet, and the view then keeps
			// its layout image.
			mPortraitBM = BitmapFactory.decodeFile(ecardHeadPath());
		}

		if (mPortraitBM != null) {
			mEcardEditHead.setImageBitmap(mPortraitBM);
		}

		/*
		 * load user information
		 */
		// load progress dialog
		initProgressDialog();

		// load name
		mEcardEditName = (EditText) findViewById(R.id.ecard_edit_name);
		mEcardEditName.setText(userProfile.name);

		// load motto
		mEcardEditMotto = (EditText) findViewById(R.id.ecard_edit_motto);
		// The limit listener is attached before setText, so the stored motto also passes through
		// the length check.
		addEditLengthLimit(mEcardEditMotto, MAX_MOTTO_LENGTH);
		mEcardEditMotto.setText(userProfile.motto);

		// load intro
		mEcardEditIntro = (EditText) findViewById(R.id.ecard_edit_intro);
		mEcardEditIntro.setText(userProfile.intro);

		/*
		 * load basic information
		 */
		mEcardEditLocation = (EditText) findViewById(R.id.ecard_edit_location_content);
		mEcardEditLocation.setText(userProfile.location);

		// load company
		mEcardEditCompany = (EditText) findViewById(R.id.ecard_edit_company_content);
		mEcardEditCompany.setText(userProfile.company);

		// load college
		mEcardEditCollege = (EditText) findViewById(R.id.ecard_edit_education_content);
		mEcardEditCollege.setText(userProfile.school);

		// load position
		mEcardEditPosition = (EditText) findViewById(R.id.ecard_edit_job_title_content);
		mEcardEditPosition.setText(userProfile.title);

		/*
		 * load sso
		 */
		mEcardEditSina = (EditText) findViewById(R.id.ecard_edit_sina_weibo_content);
		mEcardEditSina.setText(userProfile.sina_weibo);

		mEcardEditDouBan = (EditText) findViewById(R.id.ecard_edit_douban_content);
		mEcardEditDouBan.setText(userProfile.douban);

		mEcardEditTencent = (EditText) findViewById(R.id.ecard_edit_tencent_content);
		mEcardEditTencent.setText(userProfile.qq_weibo);

		// fulfill information
		fulfillSsoByUm(mEcardEditSina, SHARE_MEDIA.SINA);
		fulfillSsoByUm(mEcardEditDouBan, SHARE_MEDIA.DOUBAN);
		fulfillSsoByUm(mEcardEditTencent, SHARE_MEDIA.TENCENT);

		/*
		 * load custom information
		 */
		mEcardEditItemCustom = (LinearLayout) findViewById(R.id.ecard_edit_item_custom);
		// Each stored custom item becomes a row with an editable label and a delete button. isNew
		// is false so loading does not move focus.
		for (int i = 0; i < userProfile.getCustomContentList().size(); i++) {
			UserProfile.CustomItem temp = userProfile.getCustomContentList().get(i);
			addItem(mEcardEditItemCustom, temp.label, temp.content, true, true, false);
		}

		// With no rows the divider is hidden. addItem shows it again, and onDeleteClick hides it
		// when the last row goes.
		if (userProfile.getCustomContentList().size() == 0) {
			findViewById(R.id.ecard_edit_custom_item_divider).setVisibility(View.GONE);
		}

		// add add-custom-item button click event
		findViewById(R.id.ecard_edit_add_item).setOnClickListener(this);
	}

	private void initProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(R.string.please_wait);
		mProgressDialog.setMessage(getString(R.string.getting_account));
	}

	/**
	 * If the text captured in beforeTextChanged is longer than length, the field is cut back to
	 * its first length characters, the cursor goes to the end and a toast gives the limit. For
	 * example, with length 4, "abcde" becomes "abcd".
	 */
	private void addEditLengthLimit(final EditText editText, final int length) {
		editText.addTextChangedListener(new TextWatcher() {
			CharSequence previousText;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				previousText = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (previousText.length() > length) {
					editText.setText(previousText.subSequence(0, length));
					editText.setSelection(length);
					Common.shortToast(String.format(getString(R.string.string_length_limit), length));
				}
			}
		});
	}

	/**
	 * bLabelEditable chooses between an editable label limited to 4 characters and a fixed label
	 * text. bShowDeleteButton false hides the delete button. isNew focuses the label so the user
	 * can type at once.
	 */
	private void addItem(LinearLayout parent, String label, String content, boolean bLabelEditable, boolean bShowDeleteButton, boolean isNew) {
		// After this call at least one row exists, so the divider is always shown here.
		findViewById(R.id.ecard_edit_custom_item_divider).setVisibility(View.VISIBLE);

		EcardEditItem ecardEditItem = new EcardEditItem(this);

		if (bLabelEditable) {
			addEditLengthLimit(ecardEditItem.getLabel(), MAX_LABEL_LENGTH);
			ecardEditItem.getLabel().setVisibility(View.VISIBLE);
			ecardEditItem.getLabel().setText(label);
			ecardEditItem.getLabelText().setVisibility(View.INVISIBLE);
		} else {
			ecardEditItem.getLabel().setVisibility(View.INVISIBLE);
			ecardEditItem.getLabelText().setText(label);
			ecardEditItem.getLabelText().setVisibility(View.VISIBLE);
		}

		if (!bShowDeleteButton) {
			ecardEditItem.getDeleteButton().setVisibility(View.INVISIBLE);
			ecardEditItem.setOnImageButtonClickListener(this);
		}

		ecardEditItem.getContent().setText(content);
		ecardEditItem.setOnImageButtonClickListener(this);

		// add to parent
		parent.addView(ecardEditItem);

		if (isNew) {
			ecardEditItem.getLabel().requestFocus();
		}
	}

	@Override
	public void onDeleteClick(EcardEditItem ei) {
		// The count is read before removal, so 1 means the row being removed is the last one and
		// the divider must be hidden.
		if (((ViewGroup) ei.getParent()).getChildCount() == 1) {
			findViewById(R.id.ecard_edit_custom_item_divider).setVisibility(View.GONE);
		}

		((ViewGroup) ei.getParent()).removeView(ei);
	}

	@Override
	public void onLabelClick(EcardEditItem ei) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ecard_edit_add_item:
			// A new row is blank, with an editable label and a delete button, and it takes focus.
			addItem(mEcardEditItemCustom, "", "", true, true, true);
			break;
		}
	}

	/**
	 * On finger lift, signs in to the given network. On status 200 it fetches the user info while
	 * showing the progress dialog, and it writes the account's profile URL into the field.
	 */
	private void fulfillSsoByUm(final EditText editText, final SHARE_MEDIA media) {
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// get access token
					UMServiceFactory.getUMSocialService("", RequestType.SOCIAL).login(ECardEditActivity.this, media, new SocializeListeners.SocializeClientListener() {
						@Override
						public void onStart() {
						}

						@Override
						public void onComplete(int statusCode, SocializeEntity entity) {
							if (statusCode != 200) return; // sign-in refused: the field keeps its text
							// get user information
							UMServiceFactory.getUMSocialService("", RequestType.SOCIAL).getUserInfo(ECardEditActivity.this, new SocializeListeners.FetchUserListener() {
								@Override
								public void onStart() {
									if (!mProgressDialog.isShowing()) {
										mProgressDialog.show();
									}
								}

								@Override
								public void onComplete(int statusCode, SocializeUser user) {
									// account is null when the fetch fails or returns no user. The
									// field then stays as it is, but the dialog is still
									// dismissed.
									SnsAccount account = (statusCode == 200 && user != null) ? user.loginAccount : null;
									if (account != null) {
										editText.setText(account.getProfileUrl());
									}

									if (mProgressDialog.isShowing()) {
										mProgressDialog.dismiss();
									}
								}
							});
						}
					});
				}

				// Returning false lets the EditText still take focus and edit text normally after
				// the touch.
				return false;
			}
		});
	}

	/**
	 * Reads every field trimmed, so whitespace-only input is stored as an empty string.
	 */
	private void submit() {
		mUserProfile.name = mEcardEditName.getText().toString().trim();
		mUserProfile.motto = mEcardEditMotto.getText().toString().trim();
		mUserProfile.intro = mEcardEditIntro.getText().toString().trim();
		mUserProfile.location = mEcardEditLocation.getText().toString().trim();
		mUserProfile.school = mEcardEditCollege.getText().toString().trim();
		mUserProfile.company = mEcardEditCompany.getText().toString().trim();
		mUserProfile.title = mEcardEditPosition.getText().toString().trim();
		mUserProfile.sina_weibo = mEcardEditSina.getText().toString().trim();
		mUserProfile.douban = mEcardEditDouBan.getText().toString().trim();
		mUserProfile.qq_weibo = mEcardEditTencent.getText().toString().trim();

		// dynamic custom item
		mUserProfile.getCustomContentList().clear();

		int customItemCount = mEcardEditItemCustom.getChildCount();

		for (int i = 0; i < customItemCount; i++) {
			EcardEditItem currItem = (EcardEditItem) mEcardEditItemCustom.getChildAt(i);

			String label = currItem.getLabel().getText().toString().trim();
			String content = currItem.getContent().getText().toString().trim();

			// A row is kept when either side has text. For example, label "" with content "x" is
			// kept, but a row with both sides empty is dropped.
			if (!TextUtils.isEmpty(label) || !TextUtils.isEmpty(content)) {
				mUserProfile.addCustomContentList(label, content);
			}
		}

		// When the edited profile equals a newly constructed one, nothing is sent and a toast
		// shows instead.
		if (new UserProfile().equals(mUserProfile)) {
			Common.shortToast(R.string.empty_ecard);
		} else {
			update(mUserProfile);
		}

	}

	private void update(UserProfile userProfile) {
		if (userProfile != null) {
			Gson gson = new Gson();
			// The two lists are turned into JSON strings in their own fields before the whole
			// profile is serialized, so the request body carries them as strings.
			userProfile.mCustomContentJson = gson.toJson(userProfile.getCustomContentList(), new TypeToken<ArrayList<UserProfile.CustomItem>>() {
			}.getType());
			userProfile.mCustomLinkJson = gson.toJson(userProfile.getCustomLinkList(), new TypeToken<ArrayList<UserProfile.CustomItem>>() {
			}.getType());

			String json = gson.toJson(userProfile);
			
			StringEntity entity = null;
			try {
				entity = new StringEntity(json, "UTF-8");
				entity.setContentType("application/json");
				entity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
			} catch (UnsupportedEncodingException e) {
				L.printStackTrace(e);
			}

			if (entity != null) {
				String token = App.get().getUserToken();
				String url = String.format("profile/updateInfo?token=%s", token);
				KokHttpClient.post(App.get(), url, "type_ecard", entity, null, new GsonHttpResponseHandler<String>(String.class) {
					@Override
					public void onGsonSuccess(int statusCode, String result) {
						if (statusCode == 200) {
							// save
							P.putString("user_profile_" + App.get().getUserUuid(), new Gson().toJson(mUserProfile));
							Common.hideInputSoftWindow(getCurrentFocus());
							Common.shortToast(R.string.edit_ecard_success);

							// The portrait is saved and uploaded only after the profile update
							// succeeds. The upload runs on its own, and the activity finishes
							// without waiting for it.
							if (mHasPortraitEdit) {
								String savePath = savePortrait(mPortrait);
								if (savePath != null) {
									uploadHead(savePath);
								}
							}

							// Tells the caller that the profile was saved before this screen
							// closes.
							setResult(ECardFragment.RESULT_SAVE);
							finish();
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						super.onFailure(e, response);
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_CAP_PORTRAIT:
			if (resultCode != RESULT_OK) {
				shortToast(R.string.edit_portrait_failure);
				return;
			}

			// The camera wrote its capture to the temp file, so that file, not the intent data, is
			// what gets cropped.
			File file = new File(mTempPortraitPath);
			cropImage(Uri.fromFile(file));
			break;

		case REQUEST_CODE_CROP_PORTRAIT:
			if (resultCode != RESULT_OK)
				return;

			// With return-data set, the crop returns a bitmap under the "data" extra. The previous
			// unsaved crop is recycled before it is replaced.
			if (data != null && data.getExtras() != null) {
				if (mPortrait != null) {
					mPortrait.recycle();
				}
				mPortrait = data.getExtras().getParcelable("data");
				mEcardEditHead.setImageBitmap(mPortrait);

				mHasPortraitEdit = true;
			}
			break;

		case REQUEST_CODE_SEL_PORTRAIT:
			if (null == data || resultCode != RESULT_OK) {
				return;
			}
			Uri uri = data.getData();

			if (null == uri) {
				shortToast(R.string.edit_portrait_failure);
				return;
			}

			// Looks up the DATA column to turn the picked content URI into a file path, which is
			// then cropped as a file URI. If no row or path is found, nothing more happens.
			Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), uri, new String[] { MediaStore.Images.ImageColumns.DATA });
			if (null != cursor) {
				try {
					if (cursor.moveToFirst()) {
						String path = cursor.getString(0);
						if (path != null) {
							uri = Uri.fromFile(new File(path));
							cropImage(uri);
						}
					}
				} finally {
					// The cursor is closed on every path, including when moveToFirst fails.
					cursor.close();
				}
			}
			break;
		}
	}

	/**
	 * Sends the saved portrait as a multipart "file" field, and only when the file exists. A
	 * FileNotFoundException while adding it stops the upload.
	 */
	private void uploadHead(String localPath) {
		File file = new File(localPath);

		if (file.exists()) {
			RequestParams params = null;

			try {
				params = new RequestParams();
				params.put("file", file);
			} catch (FileNotFoundException e) {
				L.printStackTrace(e);
				return;
			}

			String token = App.get().getUserToken();
			String url = String.format("profile/upload?token=%s", token);
			KokHttpClient.post(url, "type_ecard", params, new GsonHttpResponseHandler<String>(String.class) {
				@Override
				public void onGsonSuccess(int statusCode, String result) {
					if (200 == statusCode) {
						Common.shortToast("上传头像成功");
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					super.onFailure(e, response);
				}
			});
		}
	}

	/**
	 * Item 0 opens the camera and item 1 the gallery. The title depends on whether a portrait was
	 * loaded from disk.
	 */
	private void editPortrait() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.edit_portrait_types, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					startTakePic();
					break;
				case 1:
					startSelectPic();
					break;
				}

				dialog.dismiss();
			}
		});
		builder.setTitle(mPortraitBM == null ? R.string.edit_add_portrait : R.string.edit_edit_portrait);

		Dialog dialog = builder.create();
		dialog.show();
	}

	private void startTakePic() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			shortToast(R.string.sdcard_is_not_available);
			return;
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// filePath
			File temp = FileHelper.createFile(mTempPortraitPath);

			// The temp file must exist and be readable and writable before the camera is asked to
			// write into it.
			if (temp == null || !temp.exists()) {
				Common.shortToast(R.string.edit_portrait_failure);
				return;
			}

			if (!temp.canWrite() || !temp.canRead()) {
				Common.shortToast(R.string.sdcard_is_not_writable);
				return;
			}

			try {
				Uri uri = Uri.fromFile(temp);
				L.e(TAG, "Uri:" + uri);

				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

				startActivityForResult(intent, REQUEST_CODE_CAP_PORTRAIT);
				// A successful launch returns here. The failure toast below is reached only after
				// ActivityNotFoundException or when storage is not mounted.
				return;
			} catch (ActivityNotFoundException e) {
				Common.shortToast(R.string.no_camera);
			}
		}

		Common.shortToast(R.string.edit_portrait_failure);
	}

	private void cropImage(Uri uri) {
		// Asks for a square 1:1 crop scaled to 100 by 100 pixels. With return-data true the bitmap
		// comes back in the result intent, which the REQUEST_CODE_CROP_PORTRAIT case reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		// set crop properties
		intent.putExtra("crop", "true");
		// aspect ratio
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// output size
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("outputFormat", "JPEG");
		// disable face detection
		intent.putExtra("noFaceDetection", true);
		// return data as Bitmap
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, REQUEST_CODE_CROP_PORTRAIT);
	}

	private void startSelectPic() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");

		try {
			// When no app can pick an image, a toast is shown instead of a crash.
			startActivityForResult(intent, REQUEST_CODE_SEL_PORTRAIT);
		} catch (ActivityNotFoundException e) {
			shortToast(R.string.selpic_nopicsoftwareexception_protext);
		}
	}

	/**
	 * Saves the portrait to ecardHeadPath().
	 * 
	 * @param bm the portrait to save
	 * @return Save path, or null on failure
	 */
	private String savePortrait(Bitmap bm) {
		L.d(TAG, "savePortrait==>");

		// A null bitmap means no crop was returned, so nothing is written and the caller skips the
		// upload.
		if (null == bm) {
			shortToast(R.string.edit_portrait_failure);
			return null;
		}

		L.d(TAG, "savePortrait==>" + bm.getHeight() + "," + bm.getWidth());

		FileOutputStream fos = null;
		// HEADPIC_PATH_IN_SDCARD is created first. The parent of ecardHeadPath() is created
		// separately below.
		File directory = new File(Constants.HEADPIC_PATH_IN_SDCARD);
		if (!directory.exists()) {
			// If the directory cannot be created, the bitmap is recycled and null returned, so the
			// caller skips the upload.
			if (!directory.mkdirs()) {
				shortToast(R.string.edit_portrait_failure);
				bm.recycle();
				return null;
			}
		}

		File file = new File(ecardHeadPath());
		String savePath = null;
		try {
			File parentFile = file.getParentFile();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}

			if (!file.exists()) {
				if (!file.createNewFile()) {
					shortToast(R.string.edit_portrait_failure);
					bm.recycle();
					return null;
				}
			}

			fos = new FileOutputStream(file);
			// The bitmap is written as JPEG at full quality into the existing file, replacing what
			// was there.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();

			// The previously shown bitmap is recycled and replaced by bm, so after a save
			// mPortraitBM and mPortrait refer to the same bitmap.
			if (mPortraitBM != null && !mPortraitBM.isRecycled()) {
				mPortraitBM.recycle();
				mPortraitBM = null;
			}

			mPortraitBM = bm;
			savePath = file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return savePath;
	}
}
