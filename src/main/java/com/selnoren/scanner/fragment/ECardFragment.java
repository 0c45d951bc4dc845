/*
 * Shows the signed-in user's e-card profile. onResume reads a JSON profile cached in preferences
 * under the user uuid. If that profile equals a default UserProfile, getInfo fetches it from the
 * server behind a progress dialog, unpacks its custom-content and custom-link JSON, fills the
 * views and caches it again. fillViewByUserProfile shows or hides each field row, rebuilds the
 * custom rows and hands the head value to setIcon, which reads a cached file or downloads the
 * image. Menu items open the edit or search screens, and a saved edit reloads the profile from the
 * server through onActivityResult.
 */
package com.selnoren.scanner.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.GsonHttpResponseHandler;
import com.selnoren.scanner.App;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.ecard.ECardEditActivity;
import com.selnoren.scanner.ecard.ECardSearchActivity;
import com.selnoren.scanner.ecard.UserProfile;
import com.selnoren.scanner.sync.KokHttpClient;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.P;
import com.selnoren.scanner.widget.CustomizedDialog;
import com.slidingmenu.lib.view.ExpandableTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ECardFragment extends SherlockFragment {
	/**
	 * Request code for the edit screen; onActivityResult reloads from the server only when this
	 * request returns RESULT_SAVE.
	 */
	private static final int REQUEST_EDIT = 100;
	public static final int RESULT_SAVE = 200;
	public static final int RESULT_CANCEL = 201;

	/**
	 * Extra key under which mUserProfile is passed to the search screen.
	 */
	public static final String USER_PROFILE_DATA = "user_profile_data";

	private View mView;
	/**
	 * Profile last shown by fillViewByUserProfile; it stays null until the first fill, so the
	 * search screen can receive a null extra before then.
	 */
	private UserProfile mUserProfile;
	private ImageView mIcon;
	/**
	 * Limits the "no profile yet" prompt in getInfo to at most one showing per fragment instance.
	 */
	private boolean mFirstTimeIn = true;
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Only RESULT_SAVE for REQUEST_EDIT triggers getInfo; every other result code just reaches the
	 * superclass, and other request codes fall through to the final super call.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_EDIT:
			switch (resultCode) {
			case RESULT_SAVE:
				getInfo();
				super.onActivityResult(requestCode, resultCode, data);
				break;

			case RESULT_CANCEL:
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_ecard_edit:
			// The start is posted to a Handler with a 100 ms delay instead of running inside the
			// menu callback.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					startActivityForResult(new Intent(getActivity(), ECardEditActivity.class),
							REQUEST_EDIT);
				}
			}, 100);
			break;
		case R.id.menu_ecard_search:
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// putExtra accepts the profile only because UserProfile is Serializable or
					// Parcelable; the search screen gets whatever mUserProfile holds when the
					// delay ends.
					startActivity(new Intent(getActivity(), ECardSearchActivity.class).putExtra(
							USER_PROFILE_DATA, mUserProfile));
				}
			}, 100);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.ecard, null);
		// Enables the options menu so that onPrepareOptionsMenu inflates the edit and search
		// items.
		setHasOptionsMenu(true);

		mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		mActionBarCenterViewUtil.addActionbarMiddleView(getSherlockActivity(), R.string.me);
		return mView;
	}

	@Override
	public void onResume() {
		// The bottom layout is hidden again on every resume.
		mView.findViewById(R.id.ecard_bottom_layout).setVisibility(View.GONE);

		Gson gson = new Gson();
		// The key is per user, "user_profile_" followed by the uuid; a missing entry defaults to
		// the JSON of an empty UserProfile.
		String jsondata = P.getString("user_profile_" + App.get().getUserUuid(),
				gson.toJson(new UserProfile()));
		UserProfile localProfile = gson.fromJson(jsondata, UserProfile.class);
		// Comparing with the JSON of a fresh UserProfile catches both a missing entry and a cached
		// empty profile; either case fetches from the server instead of showing the cached one.
		if (jsondata.equals(gson.toJson(new UserProfile()))) {
			getInfo();
		} else {
			fillViewByUserProfile(mView, localProfile);
		}
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the action bar middle view added in onCreateView.
		mActionBarCenterViewUtil.removeActionbarMiddleView();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first stops items from piling up each time the menu is prepared.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.ecard, menu);
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores result as mUserProfile and toggles each row: an empty field hides its row, a
	 * non-empty one fills it and shows it.
	 */
	private void fillViewByUserProfile(View view, UserProfile result) {
		mUserProfile = result;

		boolean isBasicInfoEmpty = true;

		((TextView) view.findViewById(R.id.ecard_name)).setText(result.name);
		((TextView) view.findViewById(R.id.ecard_motto)).setText(result.motto);
		((ExpandableTextView) view.findViewById(R.id.ecard_intro)).getTextView().setText(
				result.intro);

		if (TextUtils.isEmpty(result.location)) {
			view.findViewById(R.id.ecard_item_location).setVisibility(View.GONE);
		} else {
			isBasicInfoEmpty = false;
			((ExpandableTextView) view.findViewById(R.id.ecard_item_location_content)).getTextView()
					.setText(result.location);
			view.findViewById(R.id.ecard_item_location).setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(result.company)) {
			view.findViewById(R.id.ecard_item_company).setVisibility(View.GONE);
		} else {
			isBasicInfoEmpty = false;
			((ExpandableTextView) view.findViewById(R.id.ecard_item_company_content)).getTextView()
					.setText(result.company);
			view.findViewById(R.id.ecard_item_company).setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(result.school)) {
			view.findViewById(R.id.ecard_item_education).setVisibility(View.GONE);
		} else {
			isBasicInfoEmpty = false;
			((ExpandableTextView) view.findViewById(R.id.ecard_item_education_content))
					.getTextView().setText(result.school);
			view.findViewById(R.id.ecard_item_education).setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(result.title)) {
			view.findViewById(R.id.ecard_item_job_title).setVisibility(View.GONE);
		} else {
			isBasicInfoEmpty = false;
			((ExpandableTextView) view.findViewById(R.id.ecard_item_job_title_content))
					.getTextView().setText(result.title);
			view.findViewById(R.id.ecard_item_job_title).setVisibility(View.VISIBLE);
		}

		// The basic-info divider is hidden when location, company, school and title are all
		// empty, and shown otherwise.
		if (isBasicInfoEmpty) {
			view.findViewById(R.id.basic_info_divider).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.basic_info_divider).setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(result.sina_weibo)) {
			view.findViewById(R.id.ecard_item_sina_weibo).setVisibility(View.GONE);
		} else {
			((TextView) view.findViewById(R.id.ecard_item_sina_weibo_content))
					.setText(result.sina_weibo);
			view.findViewById(R.id.ecard_item_sina_weibo).setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(result.douban)) {
			view.findViewById(R.id.ecard_item_douban).setVisibility(View.GONE);
		} else {
			((TextView) view.findViewById(R.id.ecard_item_douban_content)).setText(result.douban);
			view.findViewById(R.id.ecard_item_douban).setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(result.qq_weibo)) {
			view.findViewById(R.id.ecard_item_tencent).setVisibility(View.GONE);
		} else {
			((TextView) view.findViewById(R.id.ecard_item_tencent_content)).setText(result.qq_weibo);
			view.findViewById(R.id.ecard_item_tencent).setVisibility(View.VISIBLE);
		}

		LinearLayout ecard_item_custom = (LinearLayout) view.findViewById(R.id.ecard_item_custom);
		ecard_item_custom.removeAllViews();
		// The custom section and its divider are made visible inside the loop, so an empty list
		// leaves them untouched until the check below.
		for (int i = 0; i < result.getCustomContentList().size(); i++) {
			ecard_item_custom.setVisibility(View.VISIBLE);
			view.findViewById(R.id.custom_info_divider).setVisibility(View.VISIBLE);
			addCustomItem(ecard_item_custom, result.getCustomContentList().get(i));
		}
		// addCustomItem adds nothing while the fragment is detached, so the child count, not the
		// list size, decides whether the section is hidden.
		if (ecard_item_custom.getChildCount() == 0) {
			ecard_item_custom.setVisibility(View.GONE);
			view.findViewById(R.id.custom_info_divider).setVisibility(View.GONE);
		}

		mIcon = (ImageView) view.findViewById(R.id.ecard_head);
		setIcon(result.head);

	}

	/**
	 * The head image is cached at ECardEditActivity.ecardHeadPath() whatever value head holds. Once
	 * that file exists it is always read from disk and never downloaded again. The download URL is
	 * head with ".jpg" appended.
	 */
	private void setIcon(String head) {
		final String pathname = ECardEditActivity.ecardHeadPath();
		final File file = new File(pathname);
		File parentFile = file.getParentFile();
		// Creates the cache directory first so the FileOutputStream opened after download can
		// create the file.
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}

		if (!file.exists()) {
			// With no cached file and no head value there is nothing to load, and mIcon keeps
			// whatever image it already shows.
			if (TextUtils.isEmpty(head)) {
				return;
			}
			String url = head + ".jpg";

			KokHttpClient.post(App.get(), url, "type_ecard_head", null, null,
					new BinaryHttpResponseHandler() {
						public void onSuccess(byte[] binaryData) {
							Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0,
									binaryData.length);
							mIcon.setImageBitmap(bitmap);
							try {
								FileOutputStream fos = new FileOutputStream(file);
								// Writing the file at JPEG quality 100 means later calls read it
								// from disk instead of downloading.
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							super.onSuccess(binaryData);
						};
					});
		} else {
			Bitmap bitmap = BitmapFactory.decodeFile(pathname);
			mIcon.setImageBitmap(bitmap);
		}
	}

	private void addCustomItem(LinearLayout parent, UserProfile.CustomItem customItem) {
		// Nothing is added when the fragment has no activity, because every view below needs it as
		// context.
		if (getSherlockActivity() != null) {
			LinearLayout itemContainer = new LinearLayout(getSherlockActivity());
			itemContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			itemContainer.setOrientation(LinearLayout.HORIZONTAL);
			itemContainer.setGravity(Gravity.TOP);
			// Padding is given in dp and converted to pixels: 15 on the left, 5 on the top, right
			// and bottom.
			itemContainer.setPadding(Common.dip2px(getActivity(), 15), Common.dip2px(getActivity(), 5),
					Common.dip2px(getActivity(), 5), Common.dip2px(getActivity(), 5));

			TextView labelTextView = new TextView(getSherlockActivity());
			ExpandableTextView extendableTextView = new ExpandableTextView(getSherlockActivity());
			TextView contentTextView = extendableTextView.getTextView();

			contentTextView.setText(customItem.content);

			Resources resources = getResources();
			labelTextView.setTextColor(resources.getColor(R.color.color_ecard_label));
			contentTextView.setTextColor(resources.getColor(R.color.white));
			// The dimension is read in pixels and converted back to sp, so setting it in sp gives
			// the same size as the resource.
			labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					Common.px2sp(getSherlockActivity(),
							getResources().getDimension(R.dimen.ecard_content_size)));
			contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					Common.px2sp(getSherlockActivity(),
							getResources().getDimension(R.dimen.ecard_content_size)));

			// With an empty label the label view stays blank and the content gets no indent; with
			// a label the content is indented by 10 dp.
			if (!TextUtils.isEmpty(customItem.label)) {
				labelTextView.setText(customItem.label);
				contentTextView.setPadding(Common.dip2px(getActivity(), 10), 0, 0, 0);
			}

			itemContainer.addView(labelTextView);
			itemContainer.addView(extendableTextView);

			parent.addView(itemContainer);
		}
	}

	private void getInfo() {
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(R.string.please_wait);
		progressDialog.setMessage(getString(R.string.getting_my_ecard));
		progressDialog.show();

		// The token is put into the query string as it is, without URL encoding.
		String url = String.format("profile/getInfo?token=%s", App.get().getUserToken());

		KokHttpClient.get(url, "type_ecard", null,
				new GsonHttpResponseHandler<UserProfile>(UserProfile.class) {

					@Override
					public void onGsonSuccess(int statusCode, UserProfile result) {
						progressDialog.dismiss();
						// For any status other than 200 only the progress dialog is dismissed, and
						// the views keep what they showed.
						if (statusCode == 200) {
							// A null result or one equal to an empty UserProfile counts as no
							// profile and leads to the prompt below.
							if (result != null && !(new UserProfile().equals(result))) {

								Gson gson = new Gson();
								// The custom fields arrive as JSON strings inside the profile;
								// each is parsed into a CustomItem list and copied into result,
								// and a null parse, as for a null string, is skipped.
								ArrayList<UserProfile.CustomItem> customContentList = gson
										.fromJson(
												result.mCustomContentJson,
												new TypeToken<ArrayList<UserProfile.CustomItem>>() {
												}.getType());
								if (customContentList != null) {
									for (int i = 0; i < customContentList.size(); i++) {
										result.addCustomContentList(customContentList.get(i).label,
												customContentList.get(i).content);
									}
								}

								ArrayList<UserProfile.CustomItem> customLinkList = gson.fromJson(
										result.mCustomLinkJson,
										new TypeToken<ArrayList<UserProfile.CustomItem>>() {
										}.getType());
								if (customLinkList != null) {
									for (int i = 0; i < customLinkList.size(); i++) {
										// Links keep only their content; the parsed labels are
										// dropped.
										result.addCustomLinkList(customLinkList.get(i).content);
									}
								}

								fillViewByUserProfile(mView, result);

								// Caches the filled profile, so the next onResume shows it without
								// making a request.
								P.putString("user_profile_" + App.get().getUserUuid(), new Gson()
										.toJson(result));
								
								if(!TextUtils.isEmpty(result.head)){
									setIcon(result.head);
								}
								
							} else {
								// Shown only on the first empty fetch; later empty fetches do
								// nothing.
								if (mFirstTimeIn) {
									mFirstTimeIn = false;
									Dialog dialog = CustomizedDialog.Builder(getActivity(),
											getString(R.string.hint),
											getString(R.string.ecard_hint_user_hint),
											new CustomizedDialog.CustomizeDialogClickListener() {

												@Override
												public void onPositiveClick(View v, Dialog dialog) {
													// The positive choice opens the editor; the negative
													// choice or cancelling the dialog goes back to the
													// navigation fragment.
													startActivityForResult(new Intent(getActivity(),
															ECardEditActivity.class), REQUEST_EDIT);
													dialog.dismiss();
												}

												@Override
												public void onNegativeClick(View v, Dialog dialog) {
													((PanelActivity) getSherlockActivity())
															.switchToNavFragment();
													dialog.dismiss();
												}
											});
									dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
										
										@Override
										public void onCancel(DialogInterface dialog) {
											((PanelActivity) getSherlockActivity()).switchToNavFragment();
										}
									});
									dialog.show();
								}
							}
						}
					}

					@Override
					public void onFailure(Throwable e, String responseString) {
						// On failure only the progress dialog is dismissed, and the views keep
						// their previous content.
						super.onFailure(e, responseString);

						progressDialog.dismiss();
					}
				});
	}
}
