/*
 * Edits or adds one contact field. The "item_tag" extra picks the field kind and the "type" extra
 * picks edit or add mode. The label button opens a list of type names for that kind, read from
 * preferences or from resource defaults. Users can append custom names, and these are written back
 * to preferences. Saving returns RESULT_SAVE with a data intent, deleting returns RESULT_DEL
 * without one, and the card image above is zoomed to the field's rect.
 */
package com.selnoren.scanner.cardcase;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selnoren.scanner.App;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.widget.CustomizedDialog;

import java.util.ArrayList;
import java.util.Collections;

public class EditItemActivity extends SherlockActivity implements View.OnClickListener {
	/**
	 * Result codes: 100 comes with the edited values, 101 asks the caller to delete the field.
	 */
	public static final int RESULT_SAVE = 100;
	public static final int RESULT_DEL = 101;
	private String mTag;
	private Button mLabel;
	private Button mSubLabel;
	private ImageButton mDel;
	private EditText mContent;
	private EditText mSubContent;
	private RelativeLayout mSubLayout;
	private Intent mIntent;
	private ActionBarCenterViewUtil util;
	private ArrayList<String> mPhoneType;
	private ArrayList<String> mOrgType;
	private ArrayList<String> mEmailType;
	private ArrayList<String> mAddressType;
	private ArrayList<String> mWebSiteType;
	private ArrayList<String> mImType;
	private Resources mResources;
	private ContactEditAnimation mEditAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_edit);
		mIntent = getIntent();
		mTag = mIntent.getStringExtra("item_tag");
		mResources = getResources();
		initActionBar();
		// findViews must run before initPic and setItem, which use the views. initItemType must
		// run before setItem, which reads index 0 of the lists in add mode.
		findViews();
		initPic();
		initItemType();
		setItem();
	}

	// Stored type lists are joined with their preference key as the separator.
	private void initItemType() {
		// Each of the six lists follows the same rule. A missing or empty stored string loads the
		// resource array; otherwise the string is split on its key, and empty pieces and
		// duplicates are dropped.
		SharedPreferences sp = getSharedPreferences("selnoren_setting",
				MODE_PRIVATE);
		String str = sp.getString("selnoren_phone_types", null);
		mPhoneType = new ArrayList<String>();
		if (TextUtils.isEmpty(str)) {
			Collections.addAll(mPhoneType, mResources
					.getStringArray(R.array.type_phone));
		} else {
			// Example: "Mobile" + key + "Work" splits to [Mobile, Work]. The keys hold only
			// letters and underscores, so the regex split matches them literally.
			String[] temp = str.split("selnoren_phone_types");
			for (String s : temp) {
				if (!TextUtils.isEmpty(s) && !mPhoneType.contains(s)) {
					mPhoneType.add(s);
				}
			}
		}
		str = sp.getString("selnoren_org_types", null);
		mOrgType = new ArrayList<String>();
		if (TextUtils.isEmpty(str)) {
			Collections.addAll(mOrgType, mResources
					.getStringArray(R.array.type_organization));
		} else {
			String[] temp = str.split("selnoren_org_types");
			for (String s : temp) {
				if (!TextUtils.isEmpty(s) && !mOrgType.contains(s)) {
					mOrgType.add(s);
				}
			}
		}
		str = sp.getString("selnoren_email_types", null);
		mEmailType = new ArrayList<String>();
		if (TextUtils.isEmpty(str)) {
			Collections.addAll(mEmailType, mResources
					.getStringArray(R.array.type_email));
		} else {
			String[] temp = str.split("selnoren_email_types");
			for (String s : temp) {
				if (!TextUtils.isEmpty(s) && !mEmailType.contains(s)) {
					mEmailType.add(s);
				}
			}
		}
		str = sp.getString("selnoren_address_types", null);
		mAddressType = new ArrayList<String>();
		if (TextUtils.isEmpty(str)) {
			Collections.addAll(mAddressType, mResources
					.getStringArray(R.array.type_address));
		} else {
			String[] temp = str.split("selnoren_address_types");
			for (String s : temp) {
				if (!TextUtils.isEmpty(s) && !mAddressType.contains(s)) {
					mAddressType.add(s);
				}
			}
		}
		str = sp.getString("selnoren_website_types", null);
		mWebSiteType = new ArrayList<String>();
		if (TextUtils.isEmpty(str)) {
			Collections.addAll(mWebSiteType, mResources
					.getStringArray(R.array.type_website));
		} else {
			String[] temp = str.split("selnoren_website_types");
			for (String s : temp) {
				if (!TextUtils.isEmpty(s) && !mWebSiteType.contains(s)) {
					mWebSiteType.add(s);
				}
			}
		}
		str = sp.getString("selnoren_im_types", null);
		mImType = new ArrayList<String>();
		if (TextUtils.isEmpty(str)) {
			Collections.addAll(mImType, mResources
					.getStringArray(R.array.type_im));
		} else {
			String[] temp = str.split("selnoren_im_types");
			for (String s : temp) {
				if (!TextUtils.isEmpty(s) && !mImType.contains(s)) {
					mImType.add(s);
				}
			}
		}
	}

	private void setItem() {
		// The type extra is required; if it is missing, this line throws a NullPointerException.
		if (mIntent.getStringExtra("type").equals("edit")) {
			mLabel.setText(mIntent.getCharSequenceExtra("label"));
			mContent.setText(mIntent.getCharSequenceExtra("content"));
			// These kinds keep a fixed label, so the label button is disabled and no picker opens.
			if (mTag.equals("note") || mTag.equals("name")
					|| mTag.equals("title") || mTag.equals("postcode")) {
				mLabel.setEnabled(false);
			}
			if (mTag.equals("name")) {
				mDel.setVisibility(View.INVISIBLE);
			}
		} else if (mIntent.getStringExtra("type").equals("add")) {
			// There is nothing to delete while adding.
			mDel.setVisibility(View.INVISIBLE);
			// New items get the first type of their kind. Company and address also show a second
			// row with a fixed sub-label; website and note use fixed label strings.
			if (mTag.equals("phone")) {
				mLabel.setText(mPhoneType.get(0));
			} else if (mTag.equals("company")) {
				mSubLayout.setVisibility(View.VISIBLE);
				mLabel.setText(mOrgType.get(0));
				mSubLabel.setText(R.string.position);
			} else if (mTag.equals("email")) {
				mLabel.setText(mEmailType.get(0));
			} else if (mTag.equals("address")) {
				mSubLayout.setVisibility(View.VISIBLE);
				mLabel.setText(mAddressType.get(0));
				mSubLabel.setText(R.string.postcode);
			} else if (mTag.equals("website")) {
				mLabel.setText(R.string.web);
			} else if (mTag.equals("note")) {
				mLabel.setText(R.string.remark);
				mLabel.setEnabled(false);
			} else if (mTag.equals("im")) {
				mLabel.setText(mImType.get(0));
			}
		}
		mLabel.setOnClickListener(this);
		mDel.setOnClickListener(this);
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(new KokActionBar(this, R.drawable.btn_back_selector));
		util = new ActionBarCenterViewUtil();
		util.addActionbarMiddleView(this, R.string.modify);
	}
	
	@Override
	protected void onDestroy() {
		// Removes the middle view that initActionBar added.
		util.removeActionbarMiddleView();
		super.onDestroy();
	}

	protected void onPause() {
		Common.hideInputSoftWindow(getCurrentFocus());
		super.onPause();
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared on every prepare so that inflating again does not duplicate the items.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.contact_edit, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_edit:
			confirmEdit();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * In add mode, an item whose content and sub-content are both empty is refused. In edit mode
	 * an empty content is still saved. Sub-fields are returned only for company and address.
	 */
	private void confirmEdit() {
		if (mIntent.getStringExtra("type").equals("add")
				&& TextUtils.isEmpty(mContent.getText())
				&& TextUtils.isEmpty(mSubContent.getText())) {
			Common.shortToast(R.string.cannot_add_empty_item);
		} else {
			Intent intent = new Intent();
			intent.setClass(this, ContactEditActivity.class);
			intent.putExtra("item_tag", mTag);
			intent.putExtra("label", mLabel.getText() == null ? null : mLabel
					.getText().toString());
			intent.putExtra("content", mContent.getText() == null ? null
					: mContent.getText().toString());
			if (mTag.equals("company") || mTag.equals("address")) {
				intent.putExtra("sub_label",
						mSubLabel.getText() == null ? null : mSubLabel
								.getText().toString());
				intent.putExtra("sub_content",
						mSubContent.getText() == null ? null : mSubContent
								.getText().toString());
			}
			setResult(RESULT_SAVE, intent);
			finish();
		}
	}

	private void initPic() {
		// When the file can't be decoded the result is null, and the whole image area is hidden.
		Bitmap bm = BitmapFactory.decodeFile(mIntent.getStringExtra("pic_path"));
		if (null != bm) {
			mEditAnimation.setCardImage(bm);
			// Zooming waits for layout, because the default rect needs the view's size. A null
			// "rect" extra leads to the fit-then-default-band path.
			mEditAnimation
					.setOnZoomingLayoutListener(new ContactEditAnimation.onZoomingLayoutListener() {

						@Override
						public void onLayoutFinish() {
							mEditAnimation.startEditItemAnim((RectF) mIntent
									.getParcelableExtra("rect"));
						}
					});
		} else {
			mEditAnimation.setVisibility(View.GONE);
		}
	}

	private void findViews() {
		mEditAnimation = (ContactEditAnimation) findViewById(R.id.card_img_layout);
		mLabel = (Button) findViewById(R.id.edit_item_label);
		mSubLabel = (Button) findViewById(R.id.edit_item_label2);
		mDel = (ImageButton) findViewById(R.id.edit_item_del);
		mContent = (EditText) findViewById(R.id.edit_item_edit);
		mSubContent = (EditText) findViewById(R.id.edit_item_edit2);
		mSubLayout = (RelativeLayout) findViewById(R.id.edit_item_second_layout);
	}

	/**
	 * Maps the tag to its list and preference key: title shares the organization list and postcode
	 * shares the address list. Other tags get no picker.
	 */
	public void onLabelClick() {
		ArrayList<String> fTypes = null;
		String key = null;
		if (mTag.equals("phone")) {
			fTypes = mPhoneType;
			key = "selnoren_phone_types";
		} else if (mTag.equals("company") || mTag.equals("title")) {
			fTypes = mOrgType;
			key = "selnoren_org_types";
		} else if (mTag.equals("email")) {
			fTypes = mEmailType;
			key = "selnoren_email_types";
		} else if (mTag.equals("address") || mTag.equals("postcode")) {
			fTypes = mAddressType;
			key = "selnoren_address_types";
		} else if (mTag.equals("website")) {
			fTypes = mWebSiteType;
			key = "selnoren_website_types";
		}else if (mTag.equals("im")) {
			fTypes = mImType;
			key = "selnoren_im_types";
		}
		if (null != fTypes) {
			final ArrayList<String> types = fTypes;
			final String split = key;
			final String tag = getString(R.string.custom_name);
			// The last entry opens the custom name input
			if(!types.contains(tag)){
				types.add(tag);
			}
			// The adapter wraps the same list object, so names added later appear the next time
			// the picker opens.
			ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this,
					R.layout.card_audit_spinner_item, R.id.cas_item_txt, fTypes);
			ListView list = new ListView(this);
			list.setAdapter(mAdapter);
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(list);
			dialog.show();
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					if (position == types.size() - 1) {
						final EditText edt = new EditText(EditItemActivity.this);
						// getDimension returns pixels, which is why the text size is set with
						// COMPLEX_UNIT_PX.
						int padding = (int) App.get().getResources().getDimension(R.dimen.dialog_edit_text_padding);
						int leftPadding = (int) App.get().getResources().getDimension(R.dimen.dialog_edit_text_padding_left);
						edt.setPadding(leftPadding, padding, padding, padding);
						edt.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.get().getResources().getDimension(R.dimen.dialog_edit_text_size));
						CustomizedDialog.Builder(EditItemActivity.this, getString(R.string.input_custom_name), edt, new CustomizedDialog.CustomizeDialogClickListener() {
										
									@Override
									public void onPositiveClick(View v, Dialog input) {
										// Both the input dialog and the list close before
										// validating, so empty input closes them too.
										input.dismiss();
										dialog.dismiss();
										String edtTxt = edt.getText().toString();
										if(TextUtils.isEmpty(edtTxt)){
											shortToast(R.string.cannot_empty);
										}else{
											// A duplicate name only shows a toast and leaves the
											// label unchanged.
											if(!types.contains(edtTxt)){
												mLabel.setText(edtTxt);
												// Example: [A, B, Custom] has size 3, so the name
												// goes in at index 1, giving [A, New, B, Custom].
												types.add(types.size()-2, edtTxt);
												// The last entry is skipped, so the stored string is
												// "A" + key + "New" + key + "B", the format
												// initItemType splits.
												StringBuilder sb = new StringBuilder();
												sb.append(types.get(0));
												for(int i=1;i<types.size()-1;i++){
													sb.append(split).append(types.get(i));
												}
												SharedPreferences sp =  getSharedPreferences("selnoren_setting", MODE_PRIVATE);
												// commit() writes synchronously, so the next
												// initItemType reads the new list.
												sp.edit().putString(split, sb.toString()).commit();
											}else{
												shortToast(R.string.custom_name_existed);
											}
										}
									}
									
									@Override
									public void onNegativeClick(View v, Dialog input) {
										input.dismiss();
									}
								}).show();
					} else {
						// A regular entry just becomes the label and closes the list.
						mLabel.setText(types.get(position));
						dialog.dismiss();
					}
				}
			});

		}
	}

	@Override
	public void onClick(View v) {

		if (v == mLabel) {
			onLabelClick();
		} else if (v == mDel) {
			onDelClick();
		}

	}

	private void onDelClick() {
		// No data intent is attached; the result code alone asks for deletion.
		setResult(RESULT_DEL);
		finish();
	}
}
