/*
 * Shows one contact's fields as rows of editable items, grouped by field kind. Rows can be edited,
 * added or deleted through EditItemActivity, and the portrait can be replaced by taking or picking
 * a photo and cropping it. On save, the contact is rebuilt from the rows. Empty entries are
 * trimmed, the result is written through DB, SyncService is started when the network is up, and a
 * local add or edit broadcast is sent. onCreate must bind views before initParams and load the
 * contact before fulfillContact builds rows. mEditItem carries the tapped row from onEditClick to
 * onActivityResult. Row order inside each layout decides how company/title and address/postcode
 * pairs are read back.
 */
package com.selnoren.scanner.cardcase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardcase.ContactEditAnimation.onAnimationListener;
import com.selnoren.scanner.cardcase.ContactEditItem.OnImageButtonClick;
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
import com.selnoren.scanner.export.ExportUtils;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.model.ContactUtils;
import com.selnoren.scanner.sync.SyncService;
import com.selnoren.scanner.sync.SyncUtil;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.DefaultCard;
import com.selnoren.scanner.util.Env;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.widget.CustomizedDialog;
import com.selnoren.scanner.widget.CustomizedDialog.CustomizeDialogClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * 名片详情页面的编辑界面，用于编辑名片详情，可对名片详情上的已有的项进行编辑或删除，或添加其他未有的项。
 * @see EditItemActivity
 */
public class ContactEditActivity extends SherlockActivity implements OnClickListener, OnImageButtonClick {

	private static final String TAG = "ContactEditActivity";
	/**
	 * Request codes for startActivityForResult, switched on in onActivityResult. Both the capture
	 * and the gallery-selection results lead into a crop request. Only the crop result is saved as
	 * the portrait.
	 */
	private static final int REQUEST_CODE_CAP_PORTRAIT = 101;
	private static final int REQUEST_CODE_CROP_PORTRAIT = 102;
	private static final int REQUEST_CODE_SEL_PORTRAIT = 103;
	private static final int REQUEST_CODE_EDIT = 104;
	private static final int REQUEST_CODE_ADD = 105;
	
	/**
	 * Extra keys exchanged with EditItemActivity. The field keys also serve as the tag stored on
	 * each ContactEditItem row, and updateContact and the add-result branch route rows by
	 * comparing tags with these strings.
	 */
	public static final String CONTENT = "content";
	public static final String NAME = "name";
	public static final String COMPANY = "company";
	public static final String TITLE = "title";
	public static final String EDIT = "edit";
	public static final String ADD = "add";
	public static final String PHONE = "phone";
	public static final String LABEL = "label";
	public static final String TYPE = "type";
	public static final String RECT = "rect";
	public static final String ITEM_TAG = "item_tag";
	public static final String PIC_PATH = "pic_path";
	public static final String SUB_LABEL = "sub_label";
	public static final String SUB_CONTENT = "sub_content";
	public static final String ADDRESS = "address";
	public static final String EMAIL = "email";
	public static final String IM = "im";
	public static final String POSTCODE = "postcode";
	public static final String WEBSITE = "website";
	public static final String NOTE = "note";

	/**
	 * One container per field group, each holding ContactEditItem rows. updateContact reads them
	 * back in child order, so a COMPANY row directly followed by a TITLE row, or an ADDRESS row
	 * directly followed by a POSTCODE row, is merged into one record.
	 */
	private LinearLayout mPhoneLayout;
	private LinearLayout mEmailLayout;
	private LinearLayout mIMLayout;
	private LinearLayout mAddressLayout;
	private LinearLayout mWebsiteLayout;
	private LinearLayout mOrgLayout;
	private LinearLayout mNoteLayout;
	private LinearLayout mNameLayout;
	
	/**
	 * Header text mirroring the name row; it is set when the contact loads and again when an
	 * edited NAME item comes back.
	 */
	private TextView mTopName;

	private ImageButton mImgBtnAdd;
	private ImageButton mImgBtnDelete;
	private ImageButton mImgBtnExport;

	/**
	 * Labels from the edit_all_fields string array shown in the add dialog. addItem maps list
	 * positions 0 to 6 to tags by index, so the array order must match that switch.
	 */
	private ArrayList<String> mEmptyFields;
	private ArrayAdapter<String> mFieldsAdapter;

	private Resources mResources;

	/**
	 * Read from the intent_flag_action extra, defaulting to 0. The value 13 selects the add flow
	 * in fulfillContact and saveContact, and 3 selects the edit flow in saveContact. Any other
	 * value makes saveContact only finish.
	 */
	private int mIntentFlag;
	/**
	 * Loaded from DB when contact_id is positive, or created empty when the flag is 13;
	 * saveContact copies the rebuilt field lists into this object before writing it.
	 */
	private Contact mContact;
	/**
	 * Bitmap currently shown in mThumb. editPortrait picks its dialog title from whether this is
	 * null, and savePortrait recycles the old bitmap when it installs a new one.
	 */
	private Bitmap mPortraitBM;
	private ImageView mThumb;
	/**
	 * Same list object the contact holds: it is either read from it or attached with setNameCards.
	 * Adding or changing the first card in savePortrait therefore changes the contact's cards
	 * directly.
	 */
	private ArrayList<NameCard> mNameCards;
	/**
	 * Row most recently tapped. onEditClick sets it, and the REQUEST_CODE_EDIT result uses it to
	 * rewrite that row's text or to animate and remove the row.
	 */
	private ContactEditItem mEditItem;
	
	/**
	 * Value of the contact_id extra, or -1 when absent; it is sent with export, the edit and
	 * delete broadcasts, and the edit result.
	 */
	private long mContactId;
	/**
	 * Field lists exactly as loaded from the contact, kept so deleteOldInfo can mark stored
	 * entries for deletion before the rebuilt lists replace them. A list stays null when the
	 * contact had none of that kind. mName is only kept when its display name is non-empty.
	 */
	private StructuredName mName;
	private ArrayList<Phone> mPhones;
	private ArrayList<Im> mIMs;
	private ArrayList<Email> mEmails;
	private ArrayList<Organization> mOrganizations;
	private ArrayList<StructuredPostal> mPostals;
	private ArrayList<Note> mNotes;
	private ArrayList<Website> mWebsites;
	
	/**
	 * Toggles the card-image animation; initParams hides it when the front card picture cannot be
	 * decoded.
	 */
	private ImageButton mShowImage;
	private ContactEditAnimation mEditAnimation;
	private ScrollView mScrollView;
	
	private ActionBarCenterViewUtil util;
	
	/**
	 * Setup order matters. findViews must precede initParams, which uses mEditAnimation and
	 * mShowImage, and setListeners, which needs the bound buttons. initParams must precede
	 * fulfillContact, which reads mContact and mIntentFlag to build the rows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mResources = getResources();
		initActionBar();
		setContentView(R.layout.contact_edit);
		findViews();
		initParams();
		setListeners();
		fulfillContact();
		util = new ActionBarCenterViewUtil();
        util.addActionbarMiddleView(this, R.string.edit);

	}
	
	/**
	 * Installs a KokActionBar as the custom action bar view; its button reports clicks to this
	 * activity's onClick. Home-as-up is enabled as well and is handled in onOptionsItemSelected.
	 */
	private void initActionBar() {
    	ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true); // back
    	actionBar.setDisplayShowCustomEnabled(true);
    	KokActionBar kok = new KokActionBar(this, R.drawable.btn_back_selector);
    	actionBar.setCustomView(kok);
    	kok.setButtonOnClickListener(this);
    }

	/**
	 * Each lookup depends on setContentView having already inflated contact_edit.
	 */
	private void findViews() {

		mImgBtnAdd = (ImageButton) findViewById(R.id.imgBtn_edit_add);
		mImgBtnDelete = (ImageButton) findViewById(R.id.imgBtn_edit_delete);
		mImgBtnExport = (ImageButton) findViewById(R.id.imgBtn_edit_export);

		mIMLayout = (LinearLayout) findViewById(R.id.lnr_edit_im);
		mNoteLayout = (LinearLayout) findViewById(R.id.rel_edit_note);
		mEmailLayout = (LinearLayout) findViewById(R.id.lnr_edit_email);
		mPhoneLayout = (LinearLayout) findViewById(R.id.lnr_edit_phone);
		mWebsiteLayout = (LinearLayout) findViewById(R.id.lnr_edit_website);
		mAddressLayout = (LinearLayout) findViewById(R.id.lnr_edit_address);
		mOrgLayout = (LinearLayout) findViewById(R.id.lnr_edit_org);
		mThumb = (ImageView) findViewById(R.id.contact_edit_thumb);
		mNameLayout = (LinearLayout) findViewById(R.id.lnr_edit_name2);
		
		mShowImage = (ImageButton) findViewById(R.id.show_img);
		mEditAnimation = (ContactEditAnimation) findViewById(R.id.anim_layout);
		
		mTopName = (TextView) findViewById(R.id.display_name);
		
		mScrollView = (ScrollView) findViewById(R.id.scroll_edit);

	}

	/**
	 * 当为添加Contact的时候，向界面添加一系列EditItem，由ContactEditItem类封装。
	 */
	private void onAddContact() {
		
		// A new contact has no stored record to delete or export, so both buttons and the two
		// dividers between the bottom buttons are hidden.
		mImgBtnDelete.setVisibility(View.GONE);
		mImgBtnExport.setVisibility(View.GONE);
		hideBottomDivider();
		
		// One blank row is added per field kind, each tagged with the key updateContact uses to
		// rebuild it. Company is placed directly before title, and address directly before
		// postcode, so each pair is read back as one record.
		ContactEditItem ei;
		ei = new ContactEditItem(this);
		ei.getLabel().setText(R.string.name);
		ei.setTag(NAME);
		ei.setOnImageButtonClickListener(this);
		mNameLayout.addView(ei);

		ei = new ContactEditItem(this);
		ei.getLabel().setText(R.string.company);
		ei.setTag(COMPANY);
		ei.setOnImageButtonClickListener(this);
		mOrgLayout.addView(ei);

		ei = new ContactEditItem(this);
		ei.getLabel().setText(R.string.position);
		ei.setTag(TITLE);
		ei.setOnImageButtonClickListener(this);
		mOrgLayout.addView(ei);

		ei = new ContactEditItem(this);
		ei.getLabel().setText(R.string.mobile);
		ei.setTag(PHONE);
		ei.setOnImageButtonClickListener(this);
		mPhoneLayout.addView(ei);

		ei = new ContactEditItem(this);
		ei.getLabel().setText(R.string.email);
		ei.setTag(EMAIL);
		ei.setOnImageButtonClickListener(this);
		mEmailLayout.addView(ei);

		ei = new ContactEditItem(this);
		ei.getLabel().setText(R.string.im);
		ei.setTag(IM);
		ei.setOnImageButtonClickListener(this);
		mIMLayout.addView(ei);

		ei = new ContactEditItem(this);
		ei.getLabel().setText(R.string.web);
		ei.setTag(WEBSITE);
		ei.setOnImageButtonClickListener(this);
		mWebsiteLayout.addView(ei);

		ei = new ContactEditItem(this);
		ei.getLabel().setText(R.string.address);
		ei.setTag(ADDRESS);
		ei.setOnImageButtonClickListener(this);
		mAddressLayout.addView(ei);

		ei = new ContactEditItem(this);
		ei.getLabel().setText(R.string.postcode);
		ei.setTag(POSTCODE);
		ei.setOnImageButtonClickListener(this);
		mAddressLayout.addView(ei);

		ei = new ContactEditItem(this);
		ei.getLabel().setText(R.string.edit_note);
		ei.setTag(NOTE);
		ei.setOnImageButtonClickListener(this);
		mNoteLayout.addView(ei);
		// The note layout is made visible here because fulfillContact only shows it for contacts
		// that carry a note list.
		mNoteLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * 初始化Contact对象，生成数据
	 */
	private void fulfillContact() {
		// Without a loaded contact no rows are built, not even the name row.
		if (mContact == null)
			return;

		// If the contact has card records and a first-card thumbnail path, that thumbnail is
		// decoded as the portrait and the cap_img view is hidden. If it has no card records, an
		// empty list is attached so savePortrait can append the first card.
		mNameCards = mContact.getNameCards();
		if (mNameCards != null) {
			if (!TextUtils.isEmpty(mContact.getFirstCardThumbnail())) {
				mPortraitBM = BitmapFactory.decodeFile(mContact.getFirstCardThumbnail());
				if (mPortraitBM != null) {
					mThumb.setImageBitmap(mPortraitBM);
					findViewById(R.id.cap_img).setVisibility(View.INVISIBLE);

				}

			}
		} else {
			mNameCards = new ArrayList<NameCard>();
			mContact.setNameCards(mNameCards);
		}

		// 13: adding a new contact
		if (mIntentFlag == 13) {
			onAddContact();
			return;
		}
		// The name row is added even when the name is empty, because updateContact reads child 0
		// of mNameLayout unconditionally.
		ContactEditItem eiName = new ContactEditItem(this);
		eiName.getLabel().setText(R.string.name);
		if (mContact.getName() != null && !TextUtils.isEmpty(mContact.getName().getDisplayName())) {
			mName = mContact.getName();
			eiName.getContent().setText(mName.getDisplayName());
			//update top name
			mTopName.setText(mName.getDisplayName());
		}
		eiName.setTag(NAME);
		eiName.setOnImageButtonClickListener(this);
		mNameLayout.addView(eiName);

		// Each group below adds a row only for entries with non-empty text, labelled with the
		// entry's own label or the generic other string. Skipped entries stay in the m* lists, so
		// deleteOldInfo still marks them on save.
		if (mContact.getOrganizations() != null) {
			mOrganizations = mContact.getOrganizations();
			for (Organization org : mOrganizations) {
				if (!TextUtils.isEmpty(org.getCompany())) {
					ContactEditItem ei = new ContactEditItem(this);
					if (!TextUtils.isEmpty(org.getLabel())) {
						ei.getLabel().setText(org.getLabel());
					} else {
						ei.getLabel().setText(R.string.other);
					}
					ei.getContent().setText(org.getCompany());
					ei.setTag(COMPANY);
					ei.setOnImageButtonClickListener(this);
					mOrgLayout.addView(ei);
				}
				// The title row goes right after its company row so the pair survives a round
				// trip. An organization with only a title yields a lone TITLE row, which
				// updateContact turns into an organization through its else branch.
				if (!TextUtils.isEmpty(org.getTitle())) {
					ContactEditItem ei = new ContactEditItem(this);
					ei.getLabel().setText(R.string.lable_position);
					ei.getContent().setText(org.getTitle());
					ei.setTag(TITLE);
					ei.setOnImageButtonClickListener(this);
					mOrgLayout.addView(ei);
				}

			}

		}

		if (mContact.getPhones() != null) {
			mPhones = mContact.getPhones();
			for (Phone phone : mPhones) {
				if (!TextUtils.isEmpty(phone.getNumber())) {
					ContactEditItem ei = new ContactEditItem(this);
					if (!TextUtils.isEmpty(phone.getLabel())) {
						ei.getLabel().setText(phone.getLabel());
					} else {
						ei.getLabel().setText(R.string.other);
					}
					ei.getContent().setText(phone.getNumber());
					ei.setTag(PHONE);
					ei.setOnImageButtonClickListener(this);
					mPhoneLayout.addView(ei);
				}

			}
		}
		if (mContact.getIms() != null) {
			mIMs = mContact.getIms();
			for (Im im : mIMs) {
				// IM rows display the custom protocol value as their content.
				if (!TextUtils.isEmpty(im.getCustomProtocal())) {
					ContactEditItem ei = new ContactEditItem(this);
					if (!TextUtils.isEmpty(im.getLabel())) {
						ei.getLabel().setText(im.getLabel());
					} else {
						ei.getLabel().setText(R.string.other);
					}
					ei.getContent().setText(im.getCustomProtocal());
					ei.setTag(IM);
					ei.setOnImageButtonClickListener(this);
					mIMLayout.addView(ei);
				}

			}
		}

		if (mContact.getEmails() != null) {
			mEmails = mContact.getEmails();
			for (Email email : mEmails) {
				if (!TextUtils.isEmpty(email.getAddress())) {
					ContactEditItem ei = new ContactEditItem(this);
					if (!TextUtils.isEmpty(email.getLabel())) {
						ei.getLabel().setText(email.getLabel());
					} else {
						ei.getLabel().setText(R.string.other);
					}
					ei.getContent().setText(email.getAddress());
					ei.setTag(EMAIL);
					ei.setOnImageButtonClickListener(this);
					mEmailLayout.addView(ei);
				}

			}
		}

		if (mContact.getStructuredPostals() != null) {
			mPostals = mContact.getStructuredPostals();
			for (StructuredPostal postal : mPostals) {
				// The formatted address and the postcode become two separate rows, with postcode
				// directly after address so updateContact can merge them again.
				if (!TextUtils.isEmpty(postal.getFomattedAddress())) {
					ContactEditItem ei = new ContactEditItem(this);
					if (!TextUtils.isEmpty(postal.getLabel())) {
						ei.getLabel().setText(postal.getLabel());
					} else {
						ei.getLabel().setText(R.string.other);
					}
					ei.getContent().setText(postal.getFomattedAddress());
					ei.setTag(ADDRESS);
					ei.setOnImageButtonClickListener(this);
					mAddressLayout.addView(ei);
				}
				if (!TextUtils.isEmpty(postal.getPostcode())) {
					ContactEditItem ei = new ContactEditItem(this);
					ei.getLabel().setText(R.string.postcode);
					ei.getContent().setText(postal.getPostcode());
					ei.setTag(POSTCODE);
					ei.setOnImageButtonClickListener(this);
					mAddressLayout.addView(ei);
				}

			}
		}

		if (mContact.getWebsites() != null) {
			mWebsites = mContact.getWebsites();
			for (Website website : mWebsites) {
				if (!TextUtils.isEmpty(website.getUrl())) {
					ContactEditItem ei = new ContactEditItem(this);
					if (!TextUtils.isEmpty(website.getLabel())) {
						ei.getLabel().setText(website.getLabel());
					} else {
						ei.getLabel().setText(R.string.other);
					}
					ei.getContent().setText(website.getUrl());
					ei.setTag(WEBSITE);
					ei.setOnImageButtonClickListener(this);
					mWebsiteLayout.addView(ei);
				}

			}
		}

		// The note layout stays hidden unless the contact has a note list, even if every note in
		// it is empty.
		if (mContact.getNote() != null) {
			mNoteLayout.setVisibility(View.VISIBLE);
			mNotes = mContact.getNote();
			for (Note note : mNotes) {
				if (!TextUtils.isEmpty(note.getNote())) {
					ContactEditItem ei = new ContactEditItem(this);
					ei.getLabel().setText(R.string.edit_note);
					ei.getContent().setText(note.getNote());
					ei.setTag(NOTE);
					ei.setOnImageButtonClickListener(this);
					mNoteLayout.addView(ei);
				}

			}
		}

	}

	/**
	 * The menu is cleared before contact_edit is inflated, so preparing it repeatedly does not
	 * stack duplicate items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.contact_edit, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Home leaves without the unsaved-changes prompt, and menu_edit saves. super is still called
	 * for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		L.v(TAG,"onOptionsItemSelected: " + item.getItemId());
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_edit:
				saveContact();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles clicks from the bottom buttons, the thumbnail, the card-image toggle and the custom
	 * action bar view. The R.id.home branch asks for confirmation only when mIsModified is set.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		switch (v.getId()) {

			case R.id.home:
				if(mIsModified) {
					showReturnDialog();
				}else {
					finish();
				}
				break;
		
			case R.id.contact_edit_thumb:
				editPortrait();
				break;
	
			case R.id.imgBtn_edit_delete:
				deleteContact(null);
				break;
			case R.id.imgBtn_edit_add:
				addItem();
				break;
			case R.id.imgBtn_edit_export:
				// Export covers just this contact's id; the progress dialog is configured here and
				// handed to ExportUtils together with this activity.
				ArrayList<Long> ids = new ArrayList<Long>();
				ids.add(mContactId);
				ProgressDialog mProgressDailog = new ProgressDialog(this);
				mProgressDailog.setCanceledOnTouchOutside(false);				
				mProgressDailog.setMessage(getString(R.string.detail_msg_exporting));
				ExportUtils.showAccountDialog(ids, this,mProgressDailog);
				break;
			case R.id.show_img:
				// The icon is swapped after each toggle. While the animation runs, the listener
				// from setListeners keeps the button disabled.
				if(mEditAnimation.isIn()) {
					//animate out
					mEditAnimation.animOutZoom();
					mShowImage.setImageResource(R.drawable.show_card_in);
				
					
				}else {
					//animate in
					mEditAnimation.animInZoom();
					mShowImage.setImageResource(R.drawable.show_card_out);
					
				}
				break;
			
		}
	} 
	
 /**
  * Set when an item is edited, deleted or added through EditItemActivity and never cleared here.
  * Portrait changes do not set it, so they leave without a prompt.
  */
 private boolean mIsModified;

	/**
	 * When changes are pending, Back shows the confirmation dialog and the event is not handed to
	 * super.onKeyDown. The dialog then decides whether the activity finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(mIsModified) {
				showReturnDialog();
				return false;
			}
			
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// The camera wrote its image to .temp_pic under HEADPIC_PATH_IN_SDCARD, the file
			// startTakePic passed as EXTRA_OUTPUT, and that file is sent to the crop activity. A
			// cancelled capture shows the failure toast.
			case REQUEST_CODE_CAP_PORTRAIT:
				if (resultCode == Activity.RESULT_OK) {
					File dirEx = new File(Constants.HEADPIC_PATH_IN_SDCARD);
					if (!dirEx.exists()) {
						dirEx.mkdirs();
					}
					cropImage(Uri.fromFile(new File(Constants.HEADPIC_PATH_IN_SDCARD, ".temp_pic")));
				} else {
					shortToast(R.string.edit_portrait_failure);
				}
				break;
			// Because cropImage asked for return-data, the cropped bitmap arrives in the data
			// extra and goes to savePortrait. A cancelled crop or missing extras are ignored
			// without a message.
			case REQUEST_CODE_CROP_PORTRAIT:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						Bundle extras = data.getExtras();
						if (extras != null) {
							Bitmap pic = extras.getParcelable("data");
							savePortrait(pic);
						}
					}
				}
				break;
			// The gallery returns a content Uri. The file path is read from the DATA column of the
			// query's first row and sent to crop. An empty cursor does nothing, and a null Uri
			// shows the failure toast.
			case REQUEST_CODE_SEL_PORTRAIT:
				Uri uri = null;
				if (data != null && resultCode == Activity.RESULT_OK) {
					uri = data.getData();
					if (uri == null) {
						shortToast(R.string.edit_portrait_failure);
						break;
					}
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), uri, proj);
					if (cursor != null) {
						try {
							if (cursor.moveToFirst()) {
								String path = cursor.getString(0);
								cropImage(Uri.fromFile(new File(path)));
							}
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}
				break;
			case REQUEST_CODE_EDIT:
				switch (resultCode) {
					// Rewrites the tapped row in place with the returned label and content. When
					// the returned tag is NAME, the header text is updated too.
					case EditItemActivity.RESULT_SAVE: // item edited
						if (data == null)
							return;
						mIsModified = true;
						
						doRevertAnimation();
						
						mEditItem.getLabel().setText(data.getCharSequenceExtra(LABEL));
						mEditItem.getContent().setText(data.getCharSequenceExtra(CONTENT));
						//update top name
						String itemTag = data.getStringExtra(ITEM_TAG);
						if(NAME.equals(itemTag)) {
								mTopName.setText(data.getCharSequenceExtra(CONTENT));
						}
						break;
					// The deleted row slides out and is then detached by doLeftOutAnimation, so it
					// no longer appears in updateContact.
					case EditItemActivity.RESULT_DEL: // item deleted
						mIsModified = true;
								doLeftOutAnimation();
						break;
				}
				break;
			case REQUEST_CODE_ADD:
				// The main row is built from LABEL and CONTENT, and a companion row from SUB_LABEL
				// and SUB_CONTENT. The companion is attached only for COMPANY, tagged TITLE, and
				// for ADDRESS, tagged POSTCODE, right after the main row so updateContact pairs
				// them. A tag matching no branch leaves both rows unattached.
				if (resultCode == EditItemActivity.RESULT_SAVE) {
					if (data == null)
						return;

					mIsModified = true;
					
					ContactEditItem ei = new ContactEditItem(this);
					
					String tag = data.getStringExtra(ITEM_TAG);
					
					ei.getLabel().setText(data.getCharSequenceExtra(LABEL));
					ei.getContent().setText(data.getCharSequenceExtra(CONTENT));
					ei.setTag(tag);
					ei.setOnImageButtonClickListener(this);

					ContactEditItem ei2 = new ContactEditItem(this);
					ei2.getLabel().setText(data.getCharSequenceExtra(SUB_LABEL));
					ei2.getContent().setText(data.getCharSequenceExtra(SUB_CONTENT));
					ei2.setOnImageButtonClickListener(this);

					// setAnimation only attaches the animation, so it plays when the new row is
					// first drawn after addView below.
					doLeftInAnimation(ei);
					
					if (tag.equals(PHONE))
						mPhoneLayout.addView(ei);
					else if (tag.equals(COMPANY)) {
						mOrgLayout.addView(ei);
						ei2.setTag(TITLE);
						mOrgLayout.addView(ei2);
					} else if (tag.equals(EMAIL)) {
						mEmailLayout.addView(ei);
					} else if (tag.equals(ADDRESS)) {
						mAddressLayout.addView(ei);
						ei2.setTag(POSTCODE);
						mAddressLayout.addView(ei2);
					} else if (tag.equals(WEBSITE)) {
						mWebsiteLayout.addView(ei);
					} else if (tag.equals(NOTE)) {
						mNoteLayout.addView(ei);
					} else if (tag.equals(IM)) {
						mIMLayout.addView(ei);
					}
					break;
				}
				break;
		}
	}
	
	/**
	 * Scrolls when the row's top lies above the scroll view's top or below App.sHeight minus that
	 * top minus 20. For example, with the scroll view top at 150 and sHeight 1280, rows starting
	 * above 150 or below 1110 scroll. Then it focuses the row and attaches edit_update.
	 */
	private void doRevertAnimation() {
		if(mScrollView == null || mEditItem == null) {
			return;
		}
			
		
		int[] loc = new int[2];
		mScrollView.getLocationOnScreen(loc);
		
		int[] location = new int[2];
		mEditItem.getLocationOnScreen(location);
		
		if(location[1]<loc[1] || location[1]>(App.sHeight-loc[1]-20)) {
			mScrollView.scrollTo(location[0], location[1]);
		}

		mEditItem.requestFocus();
		Animation anim = AnimationUtils.loadAnimation(App.get(), R.anim.edit_update);
		mEditItem.setAnimation(anim);
	}
	
	/**
	 * Uses the same visibility check, then plays edit_left_out. When that ends, the row is set
	 * GONE and, 200 ms later through a Handler on the UI thread, removed from its parent
	 * LinearLayout. The removal reads mEditItem when the delayed task runs.
	 */
	private void doLeftOutAnimation() {
		if(mScrollView == null || mEditItem == null) {
			return;
		}
			
		int[] loc = new int[2];
		mScrollView.getLocationOnScreen(loc);
		
		int[] location = new int[2];
		mEditItem.getLocationOnScreen(location);
		
		L.d("mScrollView", Arrays.toString(location), App.sHeight);
		if(location[1]<loc[1] || location[1] > (App.sHeight-loc[1]-20)) {
			mScrollView.scrollTo(location[0], location[1]);
		}
		mEditItem.requestFocus();
		Animation anim = AnimationUtils.loadAnimation(App.get(), R.anim.edit_left_out);
		anim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mEditItem.setVisibility(View.GONE);
				
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						LinearLayout parent = (LinearLayout) mEditItem.getParent();
						parent.removeView(mEditItem);
						
					}
				}, 200);
				
			}
		});
		mEditItem.startAnimation(anim);
	}

	/**
	 * Unlike the other two helpers, there is no null check here; mScrollView is bound in findViews
	 * and the listener's callbacks are empty.
	 */
	private void doLeftInAnimation(View view) {
		int[] loc = new int[2];
		mScrollView.getLocationOnScreen(loc);
		
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		L.d("mScrollView", Arrays.toString(location), App.sHeight);

		
		 if(location[1] < loc[1] || location[1] > (App.sHeight-loc[1]-20)) {
			
				mScrollView.scrollTo(location[0], location[1]);
			}
		 
		 view.requestFocus();
		Animation anim = AnimationUtils.loadAnimation(App.get(), R.anim.edit_left_in);
		
		anim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			
				
			}
		});
		
		
		view.setAnimation(anim);
	}
	/**
	 * 编辑照片的dialog
	 */
	private void editPortrait() {
		// The title says add or edit depending on whether a portrait is shown. Item 0 of
		// edit_portrait_types starts the camera and item 1 the gallery picker, so the array order
		// must match this switch.
		Builder builder = new AlertDialog.Builder(this);
		int items = R.array.edit_portrait_types;
		int title = mPortraitBM == null ? R.string.edit_add_portrait : R.string.edit_edit_portrait;
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {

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

	/**
	 * 启动拍照
	 * 
	 */
	private void startTakePic() {
		// Two storage checks run before anything else. The temp file is then created if missing.
		// If createNewFile fails it is only logged, and the canWrite/canRead check below then
		// stops with a toast.
		if (!Env.isSdCardAvailable()) {
			shortToast(R.string.sdcard_is_not_available);
			return;
		}
		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Common.shortToast(R.string.edit_portrait_failure);
			return;
		}
		File dirEx = new File(Constants.HEADPIC_PATH_IN_SDCARD);
		if (!dirEx.exists()) {
			dirEx.mkdirs();
		}
		File file = new File(dirEx, ".temp_pic");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				L.e("LTZ", "createNewFile " + e.getLocalizedMessage());
			}
		}
		if (!file.canWrite() || !file.canRead()) {
			Common.shortToast(R.string.sdcard_is_not_writable);
			return;
		}
		// If no activity handles the capture intent, two toasts are shown and no result arrives.
		try {
			Uri uri = Uri.fromFile(file);
			L.e(TAG, "Uri:" + uri);
			it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(it, REQUEST_CODE_CAP_PORTRAIT);
		} catch (ActivityNotFoundException e) {
			Common.shortToast(R.string.no_camera);
			Common.shortToast(R.string.edit_portrait_failure);
		}
	}

	/**
	 * Requests a 1:1 crop scaled to 100 by 100, JPEG format, without face detection, returned
	 * inline as the data extra. onActivityResult reads that extra and passes it to savePortrait.
	 */
	private void cropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_CROP_PORTRAIT);
	}

	/**
	 * 选择照片
	 */
	private void startSelectPic() {
		Intent it = new Intent(Intent.ACTION_PICK);
		it.setType("image/*");
		try {
			startActivityForResult(it, REQUEST_CODE_SEL_PORTRAIT);
		} catch (ActivityNotFoundException e) {
			shortToast(R.string.selpic_nopicsoftwareexception_protext);
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100 to the contact's default thumbnail path and shows
	 * it. It then points the first name card at that file, adding a card if none exists. It
	 * returns the absolute path, or null on failure, and recycles the given bitmap on the early
	 * failure paths.
	 */
	private String savePortrait(Bitmap pic) {
		L.d(TAG, "savePortrait==>");
		if (pic == null) {
			shortToast(R.string.edit_portrait_failure);
			return null;
		}
		L.d(TAG, "savePortrait==>" + pic.getHeight() + "," + pic.getWidth());
		FileOutputStream out = null;
		File dir = new File(Constants.PIC_PATH_IN_SDCARD);

		if (!dir.exists()) {
			boolean canCreate = dir.mkdirs();
			if (!canCreate) {
				shortToast(R.string.edit_portrait_failure);
				pic.recycle();
				return null;
			}
		}
		
		File fileThumb = new File(mContact.getDefaultThumbPicPath());
		try {
			if (!fileThumb.exists()) {
				boolean createNewFile = fileThumb.createNewFile();
				if (!createNewFile) {
					shortToast(R.string.edit_portrait_failure);
					pic.recycle();
					return null;
				}
			}
			out = new FileOutputStream(fileThumb);

			// For example, a 96 by 96 result is rescaled to 100 by 100. createScaledBitmap can
			// hand back the same object when no scaling is needed, so the source is recycled only
			// when a new bitmap came back.
			if (pic.getWidth() != 100 || pic.getHeight() != 100) {
				Bitmap temp = Bitmap.createScaledBitmap(pic, 100, 100, false);
				if (temp != pic) {
					pic.recycle();
					pic = temp;
				}
			}

			pic.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			mThumb.setImageBitmap(pic);
			findViewById(R.id.cap_img).setVisibility(View.INVISIBLE);
			// The old portrait is recycled only after the new one is on screen, so the ImageView
			// never draws a recycled bitmap.
			recycledBitmap(mPortraitBM);
			mPortraitBM = pic;
			// mNameCards is the contact's own list, set in fulfillContact whenever a contact
			// exists, so this change is saved with the contact.
			if (mNameCards.size() == 0) {
				NameCard nc = new NameCard(fileThumb.getAbsolutePath());
				mNameCards.add(nc);
			} else {
				NameCard nc = mNameCards.get(0);
				nc.setThumbnail(fileThumb.getAbsolutePath());
			}
		
			return fileThumb.getAbsolutePath();
		} catch (IOException e) {
			L.e(TAG, "savePortrait: " + e.getLocalizedMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					L.e(TAG, "savePortrait: " + e.getLocalizedMessage());
				}
			}
		}
		return null;
	}
	
	/**
	 * Confirming discards unsaved row changes and finishes, while cancelling only closes the
	 * dialog.
	 */
	private void showReturnDialog() {
		CustomizedDialog.Builder(this, getString(R.string.hint), getString(R.string.exit_when_modified), new CustomizeDialogClickListener() {
			@Override
			public void onPositiveClick(View v, Dialog dialog) {
				dialog.dismiss();
				finish();
			}

			@Override
			public void onNegativeClick(View v, Dialog dialog) {
				dialog.dismiss();
			}
		}).show();
	}


	// 添加信息
	private void addItem() {
		// Lists mEmptyFields in an untitled dialog. Tapping a position starts EditItemActivity in
		// add mode with the matching ITEM_TAG and the front card picture path. The result is
		// handled in the REQUEST_CODE_ADD branch.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.contact_edit_add_dialog);

		ListView itemList = (ListView) dialog.findViewById(R.id.contact_edit_add_list);
		itemList.setAdapter(mFieldsAdapter);

		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(ContactEditActivity.this, EditItemActivity.class);

				intent.putExtra(TYPE, ADD);
				intent.putExtra(ContactEditActivity.PIC_PATH, mContact.getDefaultFrontPicPath());

				switch (position) {
					case 0:
						intent.putExtra(ITEM_TAG, PHONE);
						break;
					case 1:
						intent.putExtra(ITEM_TAG, COMPANY);
						break;
					case 2:
						intent.putExtra(ITEM_TAG, EMAIL);
						break;
					case 3:
						intent.putExtra(ITEM_TAG, ADDRESS);
						break;
					case 4:
						intent.putExtra(ITEM_TAG, WEBSITE);
						break;
					case 5:
						intent.putExtra(ITEM_TAG, NOTE);
						break;
					case 6:
						intent.putExtra(ITEM_TAG, IM);
						break;
				}

				startActivityForResult(intent, REQUEST_CODE_ADD);
				dialog.dismiss();
			}

		});
		dialog.show();
	}

	/**
	 * While the card-image animation runs, mShowImage is disabled so a second tap cannot start
	 * another toggle midway.
	 */
	private void setListeners() {
		mImgBtnAdd.setOnClickListener(this);
		mImgBtnDelete.setOnClickListener(this);
		mImgBtnExport.setOnClickListener(this);
		mThumb.setOnClickListener(this);
		mShowImage.setOnClickListener(this);
		mShowImage.setOnClickListener(this);
		mEditAnimation.setOnAnimationListener(new onAnimationListener() {
			
			@Override
			public void onAnimationStart() {
				mShowImage.setEnabled(false);
			}
			
			@Override
			public void onAnimationEnd() {
				mShowImage.setEnabled(true);
			}
		});
		
		
	}

	/**
	 * A positive contact_id loads the contact from DB; otherwise flag 13 creates an empty one. The
	 * front card picture is decoded once for the animation view, and when decoding gives null the
	 * toggle button is hidden.
	 */
	private void initParams() {
		mIntentFlag = getIntent().getIntExtra("intent_flag_action", 0);

		mContactId = getIntent().getLongExtra("contact_id", -1);
		if (mContactId > 0) {
			mContact = DB.get().getContact(mContactId);
		} else if (mIntentFlag == 13) {
			mContact = new Contact();
		}
		// The adapter is backed by mEmptyFields, so the add dialog shows these strings in array
		// order.
		mEmptyFields = new ArrayList<String>();
		String[] fields = mResources.getStringArray(R.array.edit_all_fields);
		Collections.addAll(mEmptyFields, fields);
		mFieldsAdapter = new ArrayAdapter<String>(this, R.layout.card_audit_spinner_item, R.id.cas_item_txt, mEmptyFields);
		
		
		Bitmap bitmap = BitmapFactory.decodeFile(mContact.getDefaultFrontPicPath());
		if(bitmap != null) {
			mEditAnimation.setCardImage(bitmap);
		}else {
			mShowImage.setVisibility(View.GONE);
		}
		
	}

	/**
	 * update name card by refactor new contact
	 */
	private void saveContact() {
		// Builds a detached Contact from the rows and trims empty entries from it. In the edit
		// flow, an empty result asks to delete the contact and returns without finishing. In the
		// add flow, an empty result shows a toast, and the break still reaches finish().
		Contact contact = updateContact();
		trimBeforeSave(contact);
		switch (mIntentFlag) {
			case 3: // editing an existing contact
				L.d(TAG, "INTENT_FLAG_EDIT");
				if (isEmptyContact(contact)) {
					deleteContact(getString(R.string.edit_contact_empty_delete));
					return;
				}
				// Order matters here. deleteOldInfo marks the loaded entries and writes mContact
				// while it still holds the old lists, and only then does setNewValues swap in the
				// rebuilt lists for the second update.
				deleteOldInfo();

				// update contact
				setNewValues(contact);
				DB.get().updateContact(mContact);
				//signal service to sync
				if(SyncUtil.get().isNetworkAvailable()){
					startService(SyncService.getIntent(this));
	    		}
	    		//notify listener
	    		Intent intentUpdate = new Intent("scanner.action.local_edit").putExtra("contact_id", mContactId);
	    		sendBroadcast(intentUpdate);
	    		
				Intent intent = new Intent();
				intent.putExtra("contact_id", mContactId);
				setResult(RESULT_OK, intent);
				break;
			case 13: // adding a new contact
				if (isEmptyContact(contact)) {
					shortToast(R.string.edit_contact_empty);
					break;
				}
				setNewValues(contact);
				// When storage is available and the contact has no card records, a default card is
				// generated under PIC_PATH_IN_SDCARD named by sync id. A NameCard is added only if
				// that returns a non-empty string, and card source is set to 3. Existing cards
				// give card source 4. Without storage, card source is left untouched.
				if (Env.isSdCardAvailable()) {
					if (ArrayUtils.isEmpty(mContact.getNameCards())) {
						// generate default card picture
						String thumbPath = Constants.PIC_PATH_IN_SDCARD + mContact.getSyncId() + ".jpg";
						String generateFormattedCard = DefaultCard.generateDefaultCard(mContact, thumbPath);
						if (!TextUtils.isEmpty(generateFormattedCard)) {
							mContact.addNameCard(new NameCard("", mContact.getDefaultFrontPicPath(), ""));
						}
						mContact.setCardSource(3);
					} else {
						mContact.setCardSource(4);
					}
				}

				mContact.setSyncExtraState(2);
				// addContact returns the stored contact, whose id is used for the group link and
				// the broadcast. The group link is made only for a positive group_id extra.
				contact = DB.get().addContact(mContact, false);
				//if pressed from group view
				long groupId = getIntent().getLongExtra("group_id", -1L);
				if (groupId > 0L) {
					DB.get().addContactToGroup(contact.getId(), groupId);
				}

				//signal service to sync
				if(SyncUtil.get().isNetworkAvailable()){
					startService(SyncService.getIntent(this));
	    		}
	    		//notify listener
	    		Intent intentAdd = new Intent("scanner.action.local_add").putExtra("contact_id", contact.getId());
	    		sendBroadcast(intentAdd);
	    		
				break;
		}
		finish();
	}

	/**
	 * Copies each field list from the rebuilt contact into mContact, leaving its id, cards and
	 * sync fields as loaded.
	 */
	private void setNewValues(Contact mNewContact) {
		mContact.setName(mNewContact.getName());
		mContact.setEmails(mNewContact.getEmails());
		mContact.setPhones(mNewContact.getPhones());
		mContact.setOrganizations(mNewContact.getOrganizations());
		mContact.setNote(mNewContact.getNote());
		mContact.setWebsites(mNewContact.getWebsites());
		mContact.setIms(mNewContact.getIms());
		mContact.setStructuredPostals(mNewContact.getStructuredPostals());
	}

	/**
	 * Marks loaded entries that carry a stored id for deletion: the name when its id is positive,
	 * the others when the id is non-zero. It then writes mContact so the DB layer sees the marks.
	 * Entries with id 0 are left as they are.
	 */
	private void deleteOldInfo() {
		if (mName != null && mName.getId() > 0)
			mName.markAsDelete();
		if (!ArrayUtils.isEmpty(mOrganizations)) {
			for (Organization o : mOrganizations) {
				if (o != null && o.getId() != 0)
					o.markAsDelete();
			}
		}
		if (!ArrayUtils.isEmpty(mPhones)) {
			for (Phone p : mPhones) {
				if (p != null && p.getId() != 0)
					p.markAsDelete();
			}
		}
		if (!ArrayUtils.isEmpty(mIMs)) {
			for (Im im : mIMs) {
				if (im != null && im.getId() != 0)
					im.markAsDelete();
			}
		}
		if (!ArrayUtils.isEmpty(mEmails)) {
			for (Email e : mEmails) {
				if (e != null && e.getId() != 0)
					e.markAsDelete();
			}
		}
		if (!ArrayUtils.isEmpty(mPostals)) {
			for (StructuredPostal sp : mPostals) {
				if (sp != null && sp.getId() != 0)
					sp.markAsDelete();
			}
		}
		if (!ArrayUtils.isEmpty(mWebsites)) {
			for (Website w : mWebsites) {
				if (w != null && w.getId() != 0)
					w.markAsDelete();
			}
		}
		if (!ArrayUtils.isEmpty(mNotes)) {
			for (Note n : mNotes) {
				if (n != null && n.getId() != 0)
					n.markAsDelete();
			}
		}
		if (mContact != null)
			DB.get().updateContact(mContact);
	}

	/**
	 * Reads every row back into a new Contact in view order. This requires mNameLayout's first
	 * child to be a ContactEditItem, which both row builders add. For example, org children
	 * COMPANY X, TITLE Y, TITLE Z give X with title Y, since i skips the paired row, followed by
	 * one organization built from the lone Z row.
	 */
	private Contact updateContact() {
		Contact c = new Contact();
		ContactEditItem eiName = (ContactEditItem) mNameLayout.getChildAt(0);
		c.setName(new StructuredName(eiName.getContent().getText().toString()));
		ArrayList<Organization> orgs = new ArrayList<Organization>();
		int i;
		for (i = 0; i < mOrgLayout.getChildCount(); i++) {
			ContactEditItem ei = (ContactEditItem) mOrgLayout.getChildAt(i);
			if (ei.getTag().equals(COMPANY)) {
				Organization org = new Organization(ei.getContent().getText().toString(), "", 0, ei.getLabel().getText().toString());
				if (i + 1 < mOrgLayout.getChildCount()) {
					ContactEditItem ei2 = (ContactEditItem) mOrgLayout.getChildAt(i + 1);
					if (ei2.getTag().equals(TITLE)) {
						org.setTitle(ei2.getContent().getText().toString());
						i++;
					}
				}
				orgs.add(org);
			} else {
				Organization org = new Organization("", ei.getContent().getText().toString(), 0, "");
				orgs.add(org);
			}
		}
		c.setOrganizations(orgs);

		ArrayList<Phone> phones = new ArrayList<Phone>();
		for (i = 0; i < mPhoneLayout.getChildCount(); i++) {
			ContactEditItem ei = (ContactEditItem) mPhoneLayout.getChildAt(i);
			Phone phone = new Phone(ei.getContent().getText().toString(), ei.getLabel().getText().toString());
			phones.add(phone);
		}
		c.setPhones(phones);

		ArrayList<Im> ims = new ArrayList<Im>();
		for (i = 0; i < mIMLayout.getChildCount(); i++) {
			ContactEditItem ei = (ContactEditItem) mIMLayout.getChildAt(i);
			// The Im constructor takes label first and content second, the reverse of Phone, Email
			// and Website.
			Im im = new Im(ei.getLabel().getText().toString(), ei.getContent().getText().toString());
			ims.add(im);
		}
		c.setIms(ims);

		ArrayList<Email> emails = new ArrayList<Email>();
		for (i = 0; i < mEmailLayout.getChildCount(); i++) {
			ContactEditItem ei = (ContactEditItem) mEmailLayout.getChildAt(i);
			Email email = new Email(ei.getContent().getText().toString(), ei.getLabel().getText().toString());
			emails.add(email);
		}
		c.setEmails(emails);

		ArrayList<StructuredPostal> postals = new ArrayList<StructuredPostal>();
		for (i = 0; i < mAddressLayout.getChildCount(); i++) {
			ContactEditItem ei = (ContactEditItem) mAddressLayout.getChildAt(i);
			if (ei.getTag().equals(ADDRESS)) {
				// This uses the same pairing as organizations. A POSTCODE row directly after an
				// ADDRESS row fills that postal's postcode, and a lone POSTCODE row becomes its
				// own postal through the else branch.
				StructuredPostal sp = new StructuredPostal(ei.getContent().getText().toString(), "", "", "", "", 0, ei.getLabel().getText().toString());
				if (i + 1 < mAddressLayout.getChildCount()) {
					ContactEditItem ei2 = (ContactEditItem) mAddressLayout.getChildAt(i + 1);
					if (ei2.getTag().equals(POSTCODE)) {
						sp.setPostcode(ei2.getContent().getText().toString());
						i++;
					}
				}
				postals.add(sp);
			} else {
				StructuredPostal sp = new StructuredPostal("", "", "", "", ei.getContent().getText().toString(), 0, "");
				postals.add(sp);
			}
		}
		c.setStructuredPostals(postals);

		ArrayList<Website> websites = new ArrayList<Website>();
		for (i = 0; i < mWebsiteLayout.getChildCount(); i++) {
			ContactEditItem ei = (ContactEditItem) mWebsiteLayout.getChildAt(i);
			Website website = new Website(ei.getContent().getText().toString(), ei.getLabel().getText().toString());
			websites.add(website);
		}
		c.setWebsites(websites);

		ArrayList<Note> notes = new ArrayList<Note>();
		for (i = 0; i < mNoteLayout.getChildCount(); i++) {
			ContactEditItem ei = (ContactEditItem) mNoteLayout.getChildAt(i);
			Note note = new Note(ei.getContent().getText().toString());
			notes.add(note);
		}
		c.setNote(notes);

		return c;
	}

	// 删除名片
	private void deleteContact(final String msg) {
		// The dialog body is msg: null from the delete button, or an explanatory string when a
		// save left the contact empty. Confirming deletes by mContact's id, starts sync if online,
		// broadcasts the delete with mContactId, sets RESULT_OK and finishes.
		CustomizedDialog.Builder(this, getString(R.string.confirm_delete), msg, new CustomizeDialogClickListener() {
			@Override
			public void onPositiveClick(View v, Dialog dialog) {
				DB.get().delContact(mContact.getId());
				//signal service to sync
				if(SyncUtil.get().isNetworkAvailable()){
					startService(SyncService.getIntent(ContactEditActivity.this));
	    		}
				//notify listener
				Intent intentDelete = new Intent("scanner.action.local_delete").putExtra("contact_id", mContactId);
				sendBroadcast(intentDelete);
				
				setResult(RESULT_OK, null);
				dialog.dismiss();
				finish();
			}

			@Override
			public void onNegativeClick(View v, Dialog dialog) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * A non-empty display name alone makes the contact non-empty; otherwise the first non-empty
	 * entry in any list does. Null or empty lists count as empty, and so does a null contact.
	 */
	private boolean isEmptyContact(Contact contact) {
		if (contact == null)
			return true;
		if (contact.getName() != null && !TextUtils.isEmpty(contact.getName().getDisplayName())) {
			return false;
		} else {
			if (!ArrayUtils.isEmpty(contact.getPhones())) {
				for (Phone p : contact.getPhones()) {
					if (!ContactUtils.isPhoneEmpty(p)) {
						return false;
					}
				}
			}
			if (!ArrayUtils.isEmpty(contact.getStructuredPostals())) {
				for (StructuredPostal sp : contact.getStructuredPostals()) {
					if (!ContactUtils.isStructuredPostalEmpty(sp)) {
						return false;
					}
				}
			}
			if (!ArrayUtils.isEmpty(contact.getEmails())) {
				for (Email e : contact.getEmails()) {
					if (!ContactUtils.isEmailEmpty(e)) {
						return false;
					}
				}
			}
			if (!ArrayUtils.isEmpty(contact.getWebsites())) {
				for (Website w : contact.getWebsites()) {
					if (!ContactUtils.isWebsiteEmpty(w)) {
						return false;
					}
				}
			}

			if (!ArrayUtils.isEmpty(contact.getNote())) {
				for (Note n : contact.getNote()) {
					if (!ContactUtils.isNoteEmpty(n)) {
						return false;
					}
				}
			}

			if (!ArrayUtils.isEmpty(contact.getOrganizations())) {
				for (Organization o : contact.getOrganizations()) {
					if (!ContactUtils.isOrganizationEmpty(o)) {
						return false;
					}
				}
			}
			if (!ArrayUtils.isEmpty(contact.getIms())) {
				for (Im im : contact.getIms()) {
					if (!ContactUtils.isImEmpty(im)) {
						return false;
					}
				}
			}

			return true;
		}
	}

	/**
	 * 删除整个项为空的元素
	 */
	private void trimBeforeSave(Contact contact) {
		// Removes in place, through each list's iterator, every entry the ContactUtils checks
		// report as empty, so blank rows are not saved. The name is not trimmed here.
		L.d(TAG, "trimBeforeSave");
		if (contact == null)
			return;
		if (!ArrayUtils.isEmpty(contact.getPhones())) {
			for (Iterator<Phone> iteratorPhone = contact.getPhones().iterator(); iteratorPhone.hasNext();) {
				Phone p = iteratorPhone.next();
				if (ContactUtils.isPhoneEmpty(p))
					iteratorPhone.remove();
			}
		}

		if (!ArrayUtils.isEmpty(contact.getEmails())) {
			for (Iterator<Email> iteratorEmail = contact.getEmails().iterator(); iteratorEmail.hasNext();) {
				Email e = iteratorEmail.next();
				if (ContactUtils.isEmailEmpty(e))
					iteratorEmail.remove();
			}

		}

		if (!ArrayUtils.isEmpty(contact.getStructuredPostals())) {
			for (Iterator<StructuredPostal> iteratorPostal = contact.getStructuredPostals().iterator(); iteratorPostal.hasNext();) {
				StructuredPostal p = iteratorPostal.next();
				if (ContactUtils.isStructuredPostalEmpty(p))
					iteratorPostal.remove();
			}

		}

		if (!ArrayUtils.isEmpty(contact.getWebsites())) {
			for (Iterator<Website> iteratorWebsite = contact.getWebsites().iterator(); iteratorWebsite.hasNext();) {
				Website w = iteratorWebsite.next();
				if (ContactUtils.isWebsiteEmpty(w))
					iteratorWebsite.remove();
			}

		}

		if (!ArrayUtils.isEmpty(contact.getOrganizations())) {
			for (Iterator<Organization> iteratorOrg = contact.getOrganizations().iterator(); iteratorOrg.hasNext();) {
				Organization o = iteratorOrg.next();
				if (ContactUtils.isOrganizationEmpty(o))
					iteratorOrg.remove();
			}

		}

		if (!ArrayUtils.isEmpty(contact.getIms())) {
			for (Iterator<Im> iteratorIM = contact.getIms().iterator(); iteratorIM.hasNext();) {
				Im im = iteratorIM.next();
				if (ContactUtils.isImEmpty(im))
					iteratorIM.remove();
			}

		}

		// Notes are checked last, so returning early on a missing or empty note list skips nothing
		// else.
		if (ArrayUtils.isEmpty(contact.getNote()))
			return;
		for (Iterator<Note> iteratorNote = contact.getNote().iterator(); iteratorNote.hasNext();) {
			Note n = iteratorNote.next();
			if (ContactUtils.isNoteEmpty(n)) {
				iteratorNote.remove();
			}
		}
	}

	/**
	 * Called only for a new contact, together with hiding the delete and export buttons.
	 */
	private void hideBottomDivider() {
		findViewById(R.id.edit_bottom_btn_divider).setVisibility(View.GONE);
		findViewById(R.id.edit_bottom_btn_divider2).setVisibility(View.GONE);
	}

	/**
	 * when press EditItem,start it
	 */
	@Override
	public void onEditClick(ContactEditItem ei) {
		// Remembers the row for the REQUEST_CODE_EDIT result and sends its label, content, tag and
		// the front card picture path. The card rectangle from mEditAnimation is added only while
		// the card image is shown.
		mEditItem = ei;
		Intent intent = new Intent();
		intent.setClass(this, EditItemActivity.class);
		
		intent.putExtra(LABEL, ei.getLabel().getText());

		intent.putExtra(CONTENT, ei.getContent().getText());
		
		if(mEditAnimation.isIn()) {
			intent.putExtra(ContactEditActivity.RECT, mEditAnimation.getCardRect());
		}

		intent.putExtra(ITEM_TAG, (String) ei.getTag());
		intent.putExtra(PIC_PATH, mContact.getDefaultFrontPicPath());
		intent.putExtra(TYPE, EDIT);

		startActivityForResult(intent, REQUEST_CODE_EDIT);
	}

}
