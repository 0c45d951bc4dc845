/*
 * Drives a form for creating one new contact by hand. onCreateView builds the label choices, finds
 * the views and adds a default set of ContactEditItem rows, each tagged with a field key. More
 * rows come from the add dialog, and tapping a row's label opens a list of labels that is read
 * from and written back to the "selnoren_setting" preferences. A portrait can come from the camera
 * or the gallery; it goes through a square crop and is saved as a 100x100 JPEG whose path is
 * stored on the contact's first name card. The save menu item reads the rows back into a Contact,
 * drops empty entries, stores a non-empty result through DB, starts a sync and hands control back
 * to the host activity.
 */
package com.selnoren.scanner.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardcase.ContactEditItem;
import com.selnoren.scanner.cardcase.ContactEditItem.OnLabelClick;
import com.selnoren.scanner.carddeal.NewContactEditActivity;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Email;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Im;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.NameCard;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Note;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Organization;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Phone;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredName;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredPostal;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Website;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.model.ContactUtils;
import com.selnoren.scanner.sync.SyncService;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.DefaultCard;
import com.selnoren.scanner.util.Env;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.ListenResizeRelativeLayout;
import com.selnoren.scanner.util.ListenResizeRelativeLayout.onSizeChanged;
import com.selnoren.scanner.widget.CustomizedDialog;
import com.selnoren.scanner.widget.CustomizedDialog.CustomizeDialogClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * 名片编辑界面
 * 
 */
public class NewContactEditFragment extends SherlockFragment implements OnClickListener,
		OnLabelClick {
	
	/**
	 * request code for cap portrait
	 */
	private static final int REQUEST_CODE_CAP_PORTRAIT = 101;
	/**
	 * request code for crop portrait
	 */
	private static final int REQUEST_CODE_CROP_PORTRAIT = 102;
	/**
	 * request code for selecting portrait
	 */
	private static final int REQUEST_CODE_SEL_PORTRAIT = 103;

	/**
	 * View tags naming the field each ContactEditItem row holds. updateContact uses them to pair
	 * rows (a COMPANY row with the TITLE row right after it, an ADDRESS row with the POSTCODE row
	 * right after it), and onLabelClick uses them to pick which label list to show.
	 */
	private static final String NAME = "name";
	private static final String PHONE = "phone";
	private static final String ADDRESS = "address";
	private static final String POSTCODE = "postcode";
	private static final String EMAIL = "email";
	private static final String TITLE = "title";
	private static final String COMPANY = "company";
	private static final String WEBSITE = "website";
	private static final String NOTE = "note";
	private static final String IM = "im";
	
	private static final String TAG = "ContactEditActivity";

	private ImageButton mImgBtnAdd;
	private ImageButton mImgBtnDelete;
	private ImageButton mImgBtnExport;
	private LinearLayout mNameLayout;
	private LinearLayout mOrgLayout;
	private LinearLayout mEmailLayout;
	private LinearLayout mPhoneLayout;
	private LinearLayout mWebsiteLayout;
	private LinearLayout mAddressLayout;
	private LinearLayout mNoteLayout;
	private LinearLayout mIMLayout;
	/**
	 * Hidden while the resize layout reports that it has shrunk, and shown again when it grows
	 * back.
	 */
	private LinearLayout mBottomBtns;
	/**
	 * Last portrait saved by savePortrait and shown in mThumb; it is recycled when a newer
	 * portrait replaces it.
	 */
	private Bitmap mPortraitBM;
	private Resources mResources;
	private ImageView mThumb;
	private TextView mTopName;
	/**
	 * Contact that saveContact finally stores. initParams creates it, savePortrait attaches the
	 * portrait name card to it, and setNewValues copies the field values onto it at save time.
	 */
	private Contact mContact;
	private ArrayAdapter<String> mFieldsAdapter;
	/**
	 * Backing list of mFieldsAdapter, filled from R.array.edit_all_fields. addItem maps a clicked
	 * position to a field only by its index, so the array order must match the switch there.
	 */
	private ArrayList<String> mEmptyFields;
	private ListenResizeRelativeLayout mResizeRelativeLayout;
	private ActionBarCenterViewUtil util;
	/**
	 * Phone number given through setExtraPhone. It prefills the first phone row only if it was set
	 * before onCreateView runs onAddContact. On save inside NewContactEditActivity, a non-empty
	 * value also shows the success toast.
	 */
	private String mExtraPhone;
	/**
	 * Kept so onDestroyView can restore the soft input mode on the same window.
	 */
	private Window mWindow;

	/**
	 * Label choices for each field kind, built by initItemType. onLabelClick appends the custom
	 * entry and any new custom labels to these same lists, so those changes last for the life of
	 * the fragment.
	 */
	private ArrayList<String> mPhoneType;

	private ArrayList<String> mOrgType;

	private ArrayList<String> mEmailType;

	private ArrayList<String> mAddressType;

	private ArrayList<String> mWebSiteType;

	private ArrayList<String> mImType;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWindow = getActivity().getWindow();
		// The resize mode shrinks the window while the soft keyboard is shown, which is what lets
		// mResizeRelativeLayout report size changes; onDestroyView switches back to pan mode.
		mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		View v = inflater.inflate(R.layout.contact_edit, null);
		// mResources must be set before initItemType and initParams, which read string arrays from
		// it. findViews must run before initParams, setListeners and onAddContact, which use the
		// views it finds.
		mResources = getResources();
		initItemType();
		initActionBar();
		findViews(v);
		initParams();
		setListeners();

		// Builds the default empty rows. mExtraPhone must already be set for the phone row to be
		// prefilled.
		onAddContact();
		
		// add action bar contaction view
	    util = new ActionBarCenterViewUtil();
	    util.addActionbarMiddleView(getActivity(), R.string.edit);
	    
	    // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
	    // fragment, and the save item would not appear.
	    setHasOptionsMenu(true);
	    
	    return v;
	}

	@Override
	public void onDestroyView() {
		// Returns the window to pan mode so that screens shown after this one are not left in
		// resize mode.
		mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// remove action bar contaction view
	    util.removeActionbarMiddleView();
		super.onDestroyView();
	}
	
	/**
	 * Takes the action bar from whichever of the two host activity types holds this fragment and
	 * turns on its up affordance.
	 */
	private void initActionBar() {
		ActionBar actionBar = null;
		if (getActivity() instanceof PanelActivity) {
			actionBar = ((PanelActivity)getSherlockActivity()).getSupportActionBar();		
		}
		else if (getActivity() instanceof NewContactEditActivity) {
			actionBar = ((NewContactEditActivity)getSherlockActivity()).getSupportActionBar();		
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onPause() {
		// Hides the keyboard of the focused view so it does not stay open after the fragment
		// pauses.
		Common.hideInputSoftWindow(getActivity().getCurrentFocus());
		super.onPause();
	}

	/**
	 * Builds the label choices for each field type from the "selnoren_setting" preferences. Needs
	 * mResources to be set first.
	 */
	private void initItemType() {
		
		// Each key holds either nothing, in which case the resource array supplies the defaults,
		// or the labels joined with the key string itself as separator, as written by
		// onLabelClick. For example, "Home" + key + "Work" splits back into Home and Work. Empty
		// pieces and repeated labels are dropped while splitting, and the same steps repeat below
		// for each field kind.
		SharedPreferences p = getActivity().getSharedPreferences(
				"selnoren_setting", Context.MODE_PRIVATE);
		String phoneTypes = p.getString("selnoren_phone_types",
				null);
		mPhoneType = new ArrayList<String>();
		if (TextUtils.isEmpty(phoneTypes)) {
			Collections.addAll(mPhoneType, mResources
					.getStringArray(R.array.type_phone));
		} else {
			String[] types = phoneTypes.split("selnoren_phone_types");
			for (String type : types) {
				if (!TextUtils.isEmpty(type)
						&& !mPhoneType.contains(type)) {
					mPhoneType.add(type);
				}
			}
		}
		
		String orgTypes = p
				.getString("selnoren_org_types", null);
		mOrgType = new ArrayList<String>();
		if (TextUtils.isEmpty(orgTypes)) {
			Collections.addAll(mOrgType, mResources
					.getStringArray(R.array.type_organization));
		} else {
			String[] types = orgTypes.split("selnoren_org_types");
			for (String type : types) {
				if (!TextUtils.isEmpty(type) && !mOrgType.contains(type)) {
					mOrgType.add(type);
				}
			}
		}
		String emailTypes = p.getString(
				"selnoren_email_types", null);
		mEmailType = new ArrayList<String>();
		if (TextUtils.isEmpty(emailTypes)) {
			Collections.addAll(mEmailType, mResources
					.getStringArray(R.array.type_email));
		} else {
			String[] types = emailTypes.split("selnoren_email_types");
			for (String type : types) {
				if (!TextUtils.isEmpty(type) && !mEmailType.contains(type)) {
					mEmailType.add(type);
				}
			}
		}
		String addressTypes = p
				.getString("selnoren_address_types", null);
		mAddressType = new ArrayList<String>();
		if (TextUtils.isEmpty(addressTypes)) {
			Collections.addAll(mAddressType, mResources
					.getStringArray(R.array.type_address));
		} else {
			String[] types = addressTypes.split("selnoren_address_types");
			for (String type : types) {
				if (!TextUtils.isEmpty(type)
						&& !mAddressType.contains(type)) {
					mAddressType.add(type);
				}
			}
		}
		String websiteTypes = p.getString(
				"selnoren_website_types", null);
		mWebSiteType = new ArrayList<String>();
		if (TextUtils.isEmpty(websiteTypes)) {
			Collections.addAll(mWebSiteType, mResources
					.getStringArray(R.array.type_website));
		} else {
			String[] types = websiteTypes.split("selnoren_website_types");
			for (String type : types) {
				if (!TextUtils.isEmpty(type)
						&& !mWebSiteType.contains(type)) {
					mWebSiteType.add(type);
				}
			}
		}
		String imTypes = p.getString("selnoren_im_types",
				null);
		mImType = new ArrayList<String>();
		if (TextUtils.isEmpty(imTypes)) {
			Collections.addAll(mImType, mResources
					.getStringArray(R.array.type_im));
		} else {
			for (String type : imTypes.split("selnoren_im_types")) {
				if (!TextUtils.isEmpty(type) && !mImType.contains(type)) {
					mImType.add(type);
				}
			}
		}
	}

	private void findViews(View v) {
		mImgBtnAdd = (ImageButton) v.findViewById(R.id.imgBtn_edit_add);
		mImgBtnDelete = (ImageButton) v.findViewById(R.id.imgBtn_edit_delete);
		mImgBtnExport = (ImageButton) v.findViewById(R.id.imgBtn_edit_export);
		mNameLayout = (LinearLayout) v.findViewById(R.id.lnr_edit_name2);
		mIMLayout = (LinearLayout) v.findViewById(R.id.lnr_edit_im);
		mNoteLayout = (LinearLayout) v.findViewById(R.id.rel_edit_note);
		mEmailLayout = (LinearLayout) v.findViewById(R.id.lnr_edit_email);
		mPhoneLayout = (LinearLayout) v.findViewById(R.id.lnr_edit_phone);
		mWebsiteLayout = (LinearLayout) v.findViewById(R.id.lnr_edit_website);
		mAddressLayout = (LinearLayout) v.findViewById(R.id.lnr_edit_address);
		mOrgLayout = (LinearLayout) v.findViewById(R.id.lnr_edit_org);
		mThumb = (ImageView) v.findViewById(R.id.contact_edit_thumb);
		mTopName = (TextView) v.findViewById(R.id.display_name);
		mResizeRelativeLayout = (ListenResizeRelativeLayout) v.findViewById(R.id.contact_edit_resize_layout);
		mBottomBtns = (LinearLayout) v.findViewById(R.id.edit_bottom_btns);
		// Kept in the layout but hidden on this screen.
		v.findViewById(R.id.show_img).setVisibility(View.INVISIBLE);
	}

	/**
	 * Adds one empty row to each section and sets the header to the name placeholder. The company
	 * row is followed by its title row, and the address row by its postcode row; updateContact
	 * relies on this order to pair them. The delete and export buttons are hidden in this creation
	 * mode.
	 */
	private void onAddContact() {
		mImgBtnDelete.setVisibility(View.GONE);
		mImgBtnExport.setVisibility(View.GONE);
		mTopName.setText(R.string.name);
		ContactEditItem ei = new ContactEditItem(getActivity(),true);
		ei.getLabel().setText(R.string.name);
		ei.setTag(NAME);
		ei.setOnLabelClickListener(this);
		mNameLayout.addView(ei);
		// Mirrors the name row into the header text as the user types, so the header always shows
		// the current name.
		ei.getContent().addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s == null) {
					mTopName.setText(s);
				}
				else {
					mTopName.setText(s.toString());
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				

			}
			
			@Override
			public void afterTextChanged(Editable s) {

				
			}
		});

		ContactEditItem ei1 = new ContactEditItem(getActivity(),true);
		ei1.getLabel().setText(R.string.company);
		ei1.setTag(COMPANY);
		ei1.setOnLabelClickListener(this);
		mOrgLayout.addView(ei1);

		ContactEditItem ei3 = new ContactEditItem(getActivity(),true);
		ei3.getLabel().setText(R.string.position);
		ei3.setTag(TITLE);
		ei3.setOnLabelClickListener(this);
		mOrgLayout.addView(ei3);

		ContactEditItem ei4 = new ContactEditItem(getActivity(),true);
		ei4.getLabel().setText(R.string.mobile);
		// The phone row keeps its mobile label and starts filled only when a phone number was
		// handed in.
		if (!TextUtils.isEmpty(mExtraPhone)) {
			ei4.getContent().setText(mExtraPhone);
		}
		ei4.setTag(PHONE);
		ei4.setOnLabelClickListener(this);
		mPhoneLayout.addView(ei4);

		ContactEditItem ei5 = new ContactEditItem(getActivity(),true);
		ei5.getLabel().setText(R.string.email);
		ei5.setTag(EMAIL);
		ei5.setOnLabelClickListener(this);
		mEmailLayout.addView(ei5);
		
		ContactEditItem ei6 = new ContactEditItem(getActivity(),true);
		ei6.getLabel().setText(R.string.qq);
		ei6.setTag(IM);
		ei6.setOnLabelClickListener(this);
		mIMLayout.addView(ei6);

		ContactEditItem ei7 = new ContactEditItem(getActivity(),true);
		ei7.getLabel().setText(R.string.web);
		ei7.setTag(WEBSITE);
		ei7.setOnLabelClickListener(this);
		mWebsiteLayout.addView(ei7);

		ContactEditItem ei8 = new ContactEditItem(getActivity(),true);
		ei8.getLabel().setText(R.string.address);
		ei8.setTag(ADDRESS);
		ei8.setOnLabelClickListener(this);
		mAddressLayout.addView(ei8);

		ContactEditItem ei9 = new ContactEditItem(getActivity(),true);
		ei9.getLabel().setText(R.string.postcode);
		ei9.setTag(POSTCODE);
		ei9.setOnLabelClickListener(this);
		mAddressLayout.addView(ei9);

		ContactEditItem ei10 = new ContactEditItem(getActivity(),true);
		ei10.getLabel().setText(R.string.edit_note);
		ei10.setTag(NOTE);
		ei10.setOnLabelClickListener(this);
		mNoteLayout.addView(ei10);
	}
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first leaves only the contact_edit items, whatever the host activity or an
		// earlier pass had added.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(
				R.menu.contact_edit, menu);
		super.onPrepareOptionsMenu(menu);
	};
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		L.v(TAG, "onOptionsItemSelected: " + item.getItemId());
		
		switch (item.getItemId()) {
		case R.id.menu_edit:
			// The keyboard is hidden before saving, because saving can finish the activity or
			// switch to another fragment.
			Common.hideInputSoftWindow(getActivity().getCurrentFocus());
			saveContact();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			// The thumbnail opens the portrait choices, and the add button opens the dialog that
			// adds a field.
			switch (v.getId()) {
			case R.id.contact_edit_thumb:	
				editPortrait();
				break;
			case R.id.imgBtn_edit_add:
				addItem();
				break;
			}
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Portrait flow in three steps: a camera capture or a gallery pick each leads to
		// cropImage, and only the crop result is saved.
		switch (requestCode) {
		case REQUEST_CODE_CAP_PORTRAIT:
			if (resultCode != Activity.RESULT_OK) {
				shortToast(R.string.edit_portrait_failure);
			} else {
				// The camera wrote its picture to .temp_pic under HEADPIC_PATH_IN_SDCARD, the file
				// that startTakePic passed as EXTRA_OUTPUT, so the crop works on that file.
				File f = new File(Constants.HEADPIC_PATH_IN_SDCARD);
				if (!f.exists()) f.mkdirs();
				cropImage(Uri.fromFile(new File(Constants.HEADPIC_PATH_IN_SDCARD, ".temp_pic")));
			}
			break;
		case REQUEST_CODE_CROP_PORTRAIT:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getExtras() != null) {
					// cropImage asks for return-data, so the cropped bitmap comes back in the
					// extras under "data". When the extras hold no bitmap, savePortrait shows the
					// failure toast.
					Bitmap b = data.getExtras().getParcelable("data");
					savePortrait(b);
				}
			}
			break;
		case REQUEST_CODE_SEL_PORTRAIT:
			if (data != null && resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				if (uri == null) {
					shortToast(R.string.edit_portrait_failure);
				} else {
					// The picked content Uri is turned into a file path through the DATA column so
					// it can be cropped as a file Uri. The cursor is closed on every path, and an
					// empty cursor leads to no crop at all.
					Cursor c = MediaStore.Images.Media.query(getActivity()
							.getContentResolver(), uri,
							new String[] { MediaStore.Images.ImageColumns.DATA });
					if (c != null) {
						try {
							if (c.moveToFirst()) {
								String imgPath = c.getString(0);
								cropImage(Uri.fromFile(new File(imgPath)));
							}
						} finally {
							c.close();
						}
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Offers camera or gallery in a list dialog. Choices 0 and 1 follow the order of
	 * R.array.edit_portrait_types, and the title changes once a portrait exists.
	 */
	private void editPortrait() {
		AlertDialog.Builder builder = new Builder(getActivity());
		builder.setTitle(
				// 如果已经存在名片照片，则编辑头像
				mPortraitBM == null ? R.string.edit_add_portrait
						: R.string.edit_edit_portrait).setItems(
				R.array.edit_portrait_types,
				new DialogInterface.OnClickListener() {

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
		Dialog dialog = builder.create();
	    
		dialog.show();
	}
	
	private void startTakePic() {
		// Two storage checks run in turn: Env.isSdCardAvailable first, then the mounted state.
		// Failing the second check only shows the generic failure toast.
		if (!Env.isSdCardAvailable()) {
			shortToast(R.string.sdcard_is_not_available);
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dirPath = new File(Constants.HEADPIC_PATH_IN_SDCARD);
			if (!dirPath.exists()) {
				dirPath.mkdirs();
			}
			// The camera writes its picture to this file. It is created up front so that
			// readability and writability can be tested before the camera starts.
			File file = new File(dirPath, ".temp_pic");
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					L.e("LTZ", "createNewFile "+e.getLocalizedMessage());
				}
			}
			if (file.canWrite() && file.canRead()) {// 判断文件能否操作
				try {
					Uri uri = Uri.fromFile(file);
					L.e(TAG, "Uri:" + uri);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, REQUEST_CODE_CAP_PORTRAIT);
				} catch (ActivityNotFoundException e) {
					// Both toasts are shown when no camera app handles the capture intent.
					Common.shortToast(R.string.no_camera);
					Common.shortToast(R.string.edit_portrait_failure);
				}
			} else {
				Common.shortToast(R.string.sdcard_is_not_writable);
			}
			return;
		}
		Common.shortToast(R.string.edit_portrait_failure);
	}
	
	/**
	 * Asks the system crop activity for a square region scaled to 100x100, returned inline as a
	 * bitmap. The result arrives under REQUEST_CODE_CROP_PORTRAIT.
	 */
	private void cropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_CROP_PORTRAIT);
	}
	
	private void startSelectPic() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		try {
			// When no app handles the pick, a toast is shown in its place.
			startActivityForResult(intent, REQUEST_CODE_SEL_PORTRAIT);
		} catch (ActivityNotFoundException e) {
			shortToast(R.string.selpic_nopicsoftwareexception_protext);
		}
	}
	
	/**
	 * Writes the bitmap as a 100x100 JPEG to the contact's default thumbnail path, shows it in
	 * mThumb and records that path on the first name card, creating the card list when absent.
	 * Returns the absolute path. Returns null for a null bitmap, a directory or file that cannot
	 * be made, or an IOException.
	 */
	private String savePortrait(Bitmap b) {
		L.d(TAG, "savePortrait==>");
		String path = null;
		if (b == null) {
			shortToast(R.string.edit_portrait_failure);
		} else {
			L.d(TAG, "savePortrait==>"+b.getHeight()+","+b.getWidth());
			FileOutputStream fos = null;
			File dirPath = new File(Constants.PIC_PATH_IN_SDCARD);
			// The picture directory is created when missing; if that fails, the bitmap is recycled
			// and nothing is written.
			if (dirPath.exists() || dirPath.mkdirs()) {
				File file = new File(mContact.getDefaultThumbPicPath());
				try {
					if (file.exists() || file.createNewFile()) {
						fos = new FileOutputStream(file);
						// 转换成100x100的图片
						if (b.getWidth() != 100 || b.getHeight() != 100) {
							Bitmap src = Bitmap
									.createScaledBitmap(b, 100, 100, false);
							if (b != src) {
								b.recycle();
								b = src;
							}
						}
						// 100 is the highest JPEG quality setting, so this step adds no further
						// loss beyond the scaling.
						b.compress(CompressFormat.JPEG, 100, fos);
						fos.flush();
						mThumb.setImageBitmap(b);
						
						// The old portrait is recycled only after mThumb has switched to the new
						// one, so the view never draws a recycled bitmap.
						recycledBitmap(mPortraitBM);
						mPortraitBM = b;
						
						// Only the thumbnail of the first card is set here; saveContact later
						// fills in that card's front picture.
						if (mContact.getNameCards() == null) {
							ArrayList<NameCard> cards = new ArrayList<NameCard>();
							cards.add(new NameCard(file.getAbsolutePath()));
							mContact.setNameCards(cards);
						} else {
							mContact.getNameCards().get(0).setThumbnail(
									file.getAbsolutePath());
						}
						path = file.getAbsolutePath();
					} else {
						shortToast(R.string.edit_portrait_failure);
						b.recycle();
					}
				} catch (IOException e) {
					L.e(TAG, "savePortrait: "+e.getLocalizedMessage());
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							L.e(TAG, "savePortrait: "+e.getLocalizedMessage());
						}
					}
				}
			} else {
				shortToast(R.string.edit_portrait_failure);
				b.recycle();
			}
		}
		return path;
	}

	/**
	 * Each choice adds a row to the matching section, labelled with the first entry of that kind's
	 * label list. Company and address choices also add a title or postcode row right after, which
	 * keeps the pairs that updateContact expects.
	 */
	private void addItem() {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.contact_edit_add_dialog);

		ListView itemList = (ListView) dialog.findViewById(R.id.contact_edit_add_list);
		itemList.setAdapter(mFieldsAdapter);
		itemList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				ContactEditItem ei = new ContactEditItem(getActivity(),true);
				// ei2 is attached only in the company and address cases; in the other cases it is
				// never added to a layout.
				ContactEditItem ei2 = new ContactEditItem(getActivity(),true);
				
				ei.setOnLabelClickListener(NewContactEditFragment.this);
				ei2.setOnLabelClickListener(NewContactEditFragment.this);
				switch (position) {
				case 0://手机
					ei.getLabel().setText(mPhoneType.get(0));
					ei.setTag(PHONE);
					mPhoneLayout.addView(ei);
					break;
				case 1://公司
					ei.getLabel().setText(mOrgType.get(0));
					ei.setTag(COMPANY);
					ei2.getLabel().setText(R.string.job_title);
					ei2.getLabel().setBackgroundColor(Color.TRANSPARENT);
					ei2.setTag(TITLE);
					mOrgLayout.addView(ei);
					mOrgLayout.addView(ei2);
					break;
				case 2:
					ei.getLabel().setText(mEmailType.get(0));
					ei.setTag(EMAIL);
					mEmailLayout.addView(ei);
					break;
				case 3://地址
					ei.getLabel().setText(mAddressType.get(0));
					ei.setTag(ADDRESS);
					ei2.getLabel().setText(R.string.postcode);
					ei2.getLabel().setBackgroundColor(Color.TRANSPARENT);
					ei2.setTag(POSTCODE);
					mAddressLayout.addView(ei);
					mAddressLayout.addView(ei2);
					break;
				case 4:
					ei.getLabel().setText(mWebSiteType.get(0));
					ei.setTag(WEBSITE);
					mWebsiteLayout.addView(ei);
					break;
				case 5:
					ei.getLabel().setText(R.string.edit_note);
					ei.getLabel().setBackgroundColor(Color.TRANSPARENT);
					ei.setTag(NOTE);
					mNoteLayout.addView(ei);
					break;
				case 6:
					ei.getLabel().setText(mImType.get(0));
					ei.setTag(IM);
					mIMLayout.addView(ei);
					break;
				}
				dialog.dismiss();
				// Focus moves to the new row's text so the user can type right away.
				ei.getContent().requestFocus();
			}
		});
		dialog.show();
	}

	private void setListeners() {
		mImgBtnAdd.setOnClickListener(this);
		mImgBtnDelete.setOnClickListener(this);
		mImgBtnExport.setOnClickListener(this);
		mThumb.setOnClickListener(this);
		// When the resized window makes room for the keyboard, this layout shrinks and the bottom
		// buttons are hidden; they come back when the layout grows again.
		mResizeRelativeLayout.setOnSizeChangedListener(new onSizeChanged(){
			@Override
			public void onSmaller() {
				mBottomBtns.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onLarger() {
				mBottomBtns.setVisibility(View.VISIBLE);
			}
		});  
	}

	private void initParams() {
		mContact = new Contact();
		
		// These fields are what addItem lists, shown through the same item layout as the label
		// lists.
		mEmptyFields = new ArrayList<String>();
		String[] fields = mResources.getStringArray(R.array.edit_all_fields);
		Collections.addAll(mEmptyFields, fields);
		mFieldsAdapter = new ArrayAdapter<String>(
				getActivity(), 
				R.layout.card_audit_spinner_item, 
				R.id.cas_item_txt, 
				mEmptyFields);
	}

	/**
	 * Save path: read the rows, trim empty entries, reject an empty contact with a toast, then
	 * copy the values onto mContact, prepare the card picture, store it, assign the group, start a
	 * sync and return to the host.
	 */
	private void saveContact() {
		Contact c = updateContact();
		// Empty entries are removed before the emptiness test, so only rows with content reach the
		// stored contact.
		trimBeforeSave(c);
		if (isEmptyContact(c)) {
			shortToast(R.string.edit_contact_empty);
		} else {
			// Values go onto mContact rather than c, so the name card set by savePortrait is kept.
			setNewValues(c);
			if (Env.isSdCardAvailable()) {
				// Without a name card, DefaultCard.generateDefaultCard is called with
				// PIC_PATH_IN_SDCARD plus the sync id plus ".jpg", and a card pointing at the
				// default front picture path is added only when it returns a non-empty string.
				// With a card, the call targets the default front path and that card's front
				// picture is set to it.
				if (ArrayUtils.isEmpty(mContact.getNameCards())) {
					String targetPicPath = Constants.PIC_PATH_IN_SDCARD
							+ mContact.getSyncId() + ".jpg";
					String defaultCard = DefaultCard
							.generateDefaultCard(mContact, targetPicPath);
					if (!TextUtils.isEmpty(defaultCard)) {
						mContact.addNameCard(new NameCard("", mContact.getDefaultFrontPicPath(), ""));
					}
				}
				else if (mContact.getNameCards().get(0) != null){
					NameCard nameCard = mContact.getNameCards().get(0);
					
					String targetPicPath = mContact.getDefaultFrontPicPath();
					DefaultCard.generateDefaultCard(mContact, targetPicPath);
					nameCard.setFrontPicture(mContact.getDefaultFrontPicPath());
				}
			}
			mContact.setSyncExtraState(2);
			mContact.setCardSource(3);
			Contact ret = DB.get().addContact(mContact, false);
			
			// The group comes from the host intent's "group_id" extra. The default of -1, or any
			// value not above zero, skips adding the contact to a group.
			long id = getActivity().getIntent().getLongExtra("group_id", -1);
			if (id > 0) {
				DB.get().addContactToGroup(ret.getId(), id);
			}
			
			// 通知同步后台行为
			getActivity().startService(SyncService.getIntent(getActivity()));
			// In PanelActivity, the switch back to the navigation fragment runs after 200 ms and
			// the switch to the card case after 400 ms. Both delays count from now, so the second
			// switch always runs after the first.
			if (getActivity() instanceof PanelActivity) {
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						((PanelActivity)getSherlockActivity()).switchToNavFragment();
					}
				}, 200);
				Common.shortToast(R.string.manual_creat_card_success);
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						((PanelActivity)getSherlockActivity()).getNav().switchToCardCase();
					}
				}, 400);
			}
			else if (getActivity() instanceof NewContactEditActivity) {
				// The broadcast carries the new id and the group, both as a one-element array (or
				// null) and as the raw id. A non-empty mExtraPhone adds a success toast before the
				// activity finishes.
				getActivity().sendBroadcast(new Intent("scanner.action.local_add").putExtra("contact_id", ret.getId())
						.putExtra("group_id_list", id > 0 ? new long[] { id } : null).putExtra("group_id", id));
				if (!TextUtils.isEmpty(mExtraPhone)) {
					Common.shortToast(R.string.save_success);
				}
				getActivity().finish();
			}
			
		}
	}

	/**
	 * Replaces each field list on mContact with the one from c rather than merging them; name
	 * cards and other state on mContact stay as they are.
	 */
	private void setNewValues(Contact c) {
		mContact.setName(c.getName());
		mContact.setEmails(c.getEmails());
		mContact.setPhones(c.getPhones());
		mContact.setOrganizations(c.getOrganizations());
		mContact.setNote(c.getNote());
		mContact.setWebsites(c.getWebsites());
		mContact.setIms(c.getIms());
		mContact.setStructuredPostals(c.getStructuredPostals());
	}

	/**
	 * Rebuilds a Contact from the rows as they stand, reading each section in child order. For
	 * example, org rows [COMPANY "X", TITLE "CEO", COMPANY "Y"] give two organizations: X with
	 * title CEO and Y with none, because a TITLE right after a COMPANY is consumed by moving i
	 * forward. The name comes only from the first child of mNameLayout.
	 */
	private Contact updateContact() {
		Contact c = new Contact();
		ContactEditItem eiName = (ContactEditItem) mNameLayout.getChildAt(0);
		c.setName(new StructuredName(eiName.getContent().getText().toString()));

		ArrayList<Organization> orgs = new ArrayList<Organization>();
		ContactEditItem ei,ei2;
		for (int i = 0; i < mOrgLayout.getChildCount(); i++) {
			 ei = (ContactEditItem) mOrgLayout.getChildAt(i);
			if (ei.getTag().equals(COMPANY)) {
				Organization org = new Organization(ei.getContent()
						.getText().toString(), "", 0, ei.getLabel().getText().toString());
				if (i + 1 < mOrgLayout.getChildCount()) {
					ei2 = (ContactEditItem) mOrgLayout
							.getChildAt(i + 1);
					if (ei2.getTag().equals(TITLE)) {
						org.setTitle(ei2.getContent().getText().toString());
						i++;
					}
				}
				orgs.add(org);
			} else {
				Organization org = new Organization("",ei.getContent().getText().toString(),0,"");
				orgs.add(org);
			}
		}
		c.setOrganizations(orgs);

		ArrayList<Phone> phones = new ArrayList<Phone>();
		for (int i = 0; i < mPhoneLayout.getChildCount(); i++) {
			ei = (ContactEditItem) mPhoneLayout.getChildAt(i);
			Phone phone = new Phone(ei.getContent().getText().toString(), ei
					.getLabel().getText().toString());
			phones.add(phone);
		}
		c.setPhones(phones);
		
		ArrayList<Im> ims = new ArrayList<Im>();
		for (int i = 0; i < mIMLayout.getChildCount(); i++) {
			ei = (ContactEditItem) mIMLayout.getChildAt(i);
			// Im takes the label first and the content second, the reverse order of Phone, Email
			// and Website.
			Im im = new Im(ei.getLabel().getText()
					.toString(), ei.getContent().getText().toString());
			ims.add(im);
		}
		c.setIms(ims);

		ArrayList<Email> emails = new ArrayList<Email>();
		for (int i = 0; i < mEmailLayout.getChildCount(); i++) {
			ei = (ContactEditItem) mEmailLayout.getChildAt(i);
			Email email = new Email(ei.getContent().getText().toString(), ei.getLabel()
					.getText().toString());
			emails.add(email);
		}
		c.setEmails(emails);

		ArrayList<StructuredPostal> postals = new ArrayList<StructuredPostal>();
		for (int i = 0; i < mAddressLayout.getChildCount(); i++) {
			ei = (ContactEditItem) mAddressLayout.getChildAt(i);
			if (ei.getTag().equals(ADDRESS)) {
				StructuredPostal postal = new StructuredPostal(ei
						.getContent().getText().toString(), "", "", "", "", 0, ei
						.getLabel().getText().toString());
				if (i + 1 < mAddressLayout.getChildCount()) {
					 ei2 = (ContactEditItem) mAddressLayout
							.getChildAt(i + 1);
					if (ei2.getTag().equals(POSTCODE)) {
						postal.setPostcode(ei2.getContent().getText().toString());
						i++;
					}
				}
				postals.add(postal);
			} else {
				StructuredPostal postal = new StructuredPostal(
						"", "", "", "", ei.getContent()
								.getText().toString(), 0, "");
				postals.add(postal);
			}
		}
		c.setStructuredPostals(postals);

		ArrayList<Website> websites = new ArrayList<Website>();
		for (int i = 0; i < mWebsiteLayout.getChildCount(); i++) {
			ei = (ContactEditItem) mWebsiteLayout.getChildAt(i);
			Website website = new Website(ei.getContent().getText().toString(), ei
					.getLabel().getText().toString());
			websites.add(website);
		}
		c.setWebsites(websites);

		ArrayList<Note> notes = new ArrayList<Note>();
		for (int i = 0; i < mNoteLayout.getChildCount(); i++) {
			ei = (ContactEditItem) mNoteLayout.getChildAt(i);
			Note note = new Note(ei.getContent().getText().toString());
			notes.add(note);
		}
		c.setNote(notes);
		return c;
	}

	/**
	 * A contact counts as empty when its name is null or blank and every entry of every list
	 * passes its ContactUtils empty test; null or empty lists count as empty. A non-blank name on
	 * its own makes the contact non-empty, whatever the lists hold.
	 */
	private boolean isEmptyContact(Contact c) {
		if (c == null) {
			return true;
		}
		if (c.getName() == null || TextUtils.isEmpty(c.getName()
						.getDisplayName())) {
			if (!ArrayUtils.isEmpty(c.getPhones())) {
				for (Phone phone : c.getPhones()) {
					if (!ContactUtils.isPhoneEmpty(phone)) {
						return false;
					}
				}
			}

			if (!ArrayUtils.isEmpty(c.getStructuredPostals())) {
				for (StructuredPostal postal : c.getStructuredPostals()) {
					if (!ContactUtils.isStructuredPostalEmpty(postal)) {
						return false;
					}
				}
			}
			if (!ArrayUtils.isEmpty(c.getEmails())) {
				for (Email email : c.getEmails()) {
					if (!ContactUtils.isEmailEmpty(email)) {
						return false;
					}
				}
			}
			if (!ArrayUtils.isEmpty(c.getWebsites())) {
				for (Website website : c.getWebsites()) {
					if (!ContactUtils.isWebsiteEmpty(website)) {
						return false;
					}
				}
			}
			if (!ArrayUtils.isEmpty(c.getNote())) {
				for (Note note : c.getNote()) {
					if (!ContactUtils.isNoteEmpty(note)) {
						return false;
					}
				}
			}
			if (!ArrayUtils.isEmpty(c.getOrganizations())) {
				for (Organization org : c.getOrganizations()) {
					if (!ContactUtils.isOrganizationEmpty(org)) {
						return false;
					}
				}
			}
			if (!ArrayUtils.isEmpty(c.getIms())) {
				for (Im im : c.getIms()) {
					if (!ContactUtils.isImEmpty(im)) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Removes in place, through each list's iterator, every entry that its ContactUtils test finds
	 * empty; null lists are left alone. For example, two phone rows with one left blank leave a
	 * single Phone.
	 */
	private void trimBeforeSave(Contact c) {
		L.d(TAG, "trimBeforeSave");
		if (c != null) {
			if (!ArrayUtils.isEmpty(c.getPhones())) {
				Iterator<Phone> iteratorPhone = c.getPhones().iterator();
				while (iteratorPhone.hasNext()) {
					Phone phone = iteratorPhone.next();
					if (ContactUtils.isPhoneEmpty(phone)) {
						iteratorPhone.remove();
					}
				}
			}

			if (!ArrayUtils.isEmpty(c.getEmails())) {
				Iterator<Email> iteratorEmail = c.getEmails().iterator();
				while (iteratorEmail.hasNext()) {
					Email email = iteratorEmail.next();
					if (ContactUtils.isEmailEmpty(email)) {
						iteratorEmail.remove();
					}
				}
			}

			if (!ArrayUtils.isEmpty(c.getStructuredPostals())) {
				Iterator<StructuredPostal> iteratorPostal = c
						.getStructuredPostals().iterator();
				while (iteratorPostal.hasNext()) {
					StructuredPostal postal = iteratorPostal.next();
					if (ContactUtils.isStructuredPostalEmpty(postal)) {
						iteratorPostal.remove();
					}
				}
			}

			if (!ArrayUtils.isEmpty(c.getWebsites())) {
				Iterator<Website> iteratorWebsite = c.getWebsites().iterator();
				while (iteratorWebsite.hasNext()) {
					Website website = iteratorWebsite.next();
					if (ContactUtils.isWebsiteEmpty(website)) {
						iteratorWebsite.remove();
					}
				}
			}
			
			if (!ArrayUtils.isEmpty(c.getOrganizations())) {
				Iterator<Organization> iteratorOrg = c.getOrganizations().iterator();
				while (iteratorOrg.hasNext()) {
					Organization org = iteratorOrg.next();
					if (ContactUtils.isOrganizationEmpty(org)) {
						iteratorOrg.remove();
					}
				}
			}
			
			if (!ArrayUtils.isEmpty(c.getIms())) {
				Iterator<Im> iteratorIM = c.getIms().iterator();
				while (iteratorIM.hasNext()) {
					Im im = iteratorIM.next();
					if (ContactUtils.isImEmpty(im)) {
						iteratorIM.remove();
					}
				}
			}
			
			if (!ArrayUtils.isEmpty(c.getNote())) {
				Iterator<Note> iteratorNote = c.getNote().iterator();
				while (iteratorNote.hasNext()) {
					Note note = iteratorNote.next();
					if (ContactUtils.isNoteEmpty(note)) {
						iteratorNote.remove();
					}
				}
			}
		}
	}

	/**
	 * Opens the label list for phone, company, email, address, website and IM rows. Name, title,
	 * postcode and note rows return without opening any dialog.
	 */
	@Override
	public void onLabelClick(final ContactEditItem ei) {
		ArrayList<String> types = null;
		final String key;
		if (ei.getTag().equals(PHONE)) {
			types = mPhoneType;
			key = "selnoren_phone_types";
		} else if (ei.getTag().equals(COMPANY)) {
			types = mOrgType;
			key = "selnoren_org_types";
		} else if (ei.getTag().equals(EMAIL)) {
			types = mEmailType;
			key = "selnoren_email_types";
		} else if (ei.getTag().equals(ADDRESS)) {
			types = mAddressType;
			key = "selnoren_address_types";
		} else if (ei.getTag().equals(WEBSITE)) {
			types = mWebSiteType;
			key = "selnoren_website_types";
		} else if (ei.getTag().equals(IM)) {
			types = mImType;
			key = "selnoren_im_types";
		}else{
			key=null;
			return;
		}

		if (types != null) {
			final ArrayList<String> fTypes = types;
			final String custom = getString(R.string.custom_name);
			// The custom entry is kept as the last item of the shared list, so position size()-1
			// always means custom. It is added on the first click and stays there.
			if (!fTypes.contains(custom)) {
				fTypes.add(custom);
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), 
					R.layout.card_audit_spinner_item, 
					R.id.cas_item_txt,
					fTypes);
			
			ListView list = new ListView(getActivity());
			list.setAdapter(adapter);
			final Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(list);
			dialog.show();
			
			list.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Choosing custom asks for a new label in a second dialog and leaves the list
					// dialog open underneath it.
					if (position == fTypes.size() - 1) {
						// 自定义类型
						final EditText edt = new EditText(getActivity());
						int padding = (int) App.get().getResources().getDimension(R.dimen.dialog_edit_text_padding);
						int paddingLeft = (int) App.get().getResources().getDimension(R.dimen.dialog_edit_text_padding_left);
						edt.setPadding(paddingLeft, padding, padding, padding);
						edt.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.get().getResources().getDimension(R.dimen.dialog_edit_text_size));
						
						CustomizedDialog.
							Builder(getActivity(), 
									// title
									getString(R.string.input_custom_name), 
									// content
									edt,
									new CustomizeDialogClickListener() {
							
							@Override
							public void onPositiveClick(View v, Dialog dialog) {
								dialog.dismiss();
								String t = edt.getText().toString();
								if (TextUtils.isEmpty(t)) 
									shortToast(R.string.cannot_empty);
								else {
									if (!fTypes.contains(t)) {
										ei.getLabel().setText(t);
										// Inserts at size()-2. For example, [Home, Work, custom]
										// becomes [Home, t, Work, custom].
										fTypes.add(fTypes.size() - 2, t);
										// Rebuilds the stored string from every entry except the
										// trailing custom one, joined with key as initItemType
										// expects. The example above is stored as Home + key + t +
										// key + Work.
										StringBuilder sb = new StringBuilder();
										sb.append(fTypes.get(0));
										for (int i = 1; i < fTypes.size() - 1; ++i) {
											sb.append(key).append(fTypes.get(i));
										}
										// stored in the same file that initItemType reads from
										SharedPreferences p = getActivity().getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE);
										p.edit().putString(key, sb.toString()).commit();
									}
									else {
										shortToast(R.string.custom_name_existed);
									}
								}
								// Hides the keyboard that the input dialog opened, whatever the
								// outcome.
								Common.hideInputSoftWindow(mNameLayout);
							}
							
							@Override
							public void onNegativeClick(View v, Dialog dialog) {
								Common.hideInputSoftWindow(mNameLayout);
							}
						}).show();
					} else {
						// A normal pick only sets the row's label; nothing is written to
						// preferences.
						ei.getLabel().setText(fTypes.get(position));
						dialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Must be called before onCreateView for the number to appear in the phone row.
	 */
	public void setExtraPhone(String phone) {
		mExtraPhone = phone;
	}
	/**
	 * Recycles only a non-null bitmap that is not already recycled, so passing the initial null
	 * portrait has no effect.
	 */
	private void recycledBitmap(Bitmap bitmap) {
		if (null != bitmap && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

}
