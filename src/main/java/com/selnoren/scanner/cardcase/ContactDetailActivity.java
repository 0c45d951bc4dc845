/*
 * Shows a saved business-card contact, with a swipeable pager over a list of contacts, a details
 * tab and a notepad tab, or shows a contact received as a WeChat payload and lets the user save
 * it. mPagerItems holds one PagerItemData per contact: the opened one is loaded at once, and the
 * others start as sync-id placeholders that are read from DB when they or a neighbour are reached.
 * mContactIndex and mContact always follow the selected page, and fillViews rebuilds every tab
 * from mContact. Notepad edits are written back on page change and on destroy. A broadcast
 * receiver applies server-side edits, deletions and picture changes to the open list.
 */
package com.selnoren.scanner.cardcase;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.google.gson.Gson;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.SelectPictureActivity;
import com.selnoren.scanner.cardcapture.PreviewActivity;
import com.selnoren.scanner.cardcase.gestureImage.GestureImageViewListener;
import com.selnoren.scanner.cardcase.pager.PagerItem;
import com.selnoren.scanner.cardcase.pager.PagerItemData;
import com.selnoren.scanner.cardcase.pager.TouchablePagerAdapter;
import com.selnoren.scanner.cardcase.pager.TouchableViewPager;
import com.selnoren.scanner.db.accessor.ContactsContractEntities;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.export.CSVHelper;
import com.selnoren.scanner.export.ExportUtils;
import com.selnoren.scanner.export.VCFHelper;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.model.ContactUtils;
import com.selnoren.scanner.sync.BroadcastAction;
import com.selnoren.scanner.sync.SyncService;
import com.selnoren.scanner.sync.SyncUtil;
import com.selnoren.scanner.usc.VoiceDlgActivity;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.Env;
import com.selnoren.scanner.util.ImageTool;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.widget.CustomizedDialog;
import com.selnoren.scanner.widget.LineEditText;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Also serves as the click listener for the switcher, microphone and popup buttons, as the
 * receiver of server broadcasts and as the tab-change listener. onCreate reads
 * "intent_flag_action": the value 10 selects the received-contact mode, which skips the receiver
 * and the card long-click and gesture listeners and shows a different menu.
 */
public class ContactDetailActivity extends SherlockActivity implements OnClickListener, BroadcastAction, OnTabChangeListener {
	
	private static final String TAG = "ContactDetailFragment";
	
	/**
	 * Resource ids used only as keys for View.setTag/getTag. getUIItem stores each detail row's
	 * text under this key and its type under ITEM_TYPE, and mItemOnClickListener reads both back.
	 */
	private static final int CONTENT = R.id.detail_contact_message_content;
	private static final int ITEM_TYPE = R.id.detail_contact_message_item_type;
	
	private static final String TAB_ID_CARD = "card_tab";
	private static final String TAB_ID_MSG = "message_tab";
	private static final String TAB_ID_NOTE = "note_tab";
	
	/**
	 * Detail row types, numbered 0 to 5, picked by the switch in mItemOnClickListener. getUIItem
	 * is given -1 for the title and post-code rows, and that value, like TYPE_IM, falls into the
	 * default branch, so those rows have no click action.
	 */
	private static final int TYPE_ORG = 0;
	private static final int TYPE_PHONE = TYPE_ORG + 1;
	private static final int TYPE_IM = TYPE_PHONE + 1;
	private static final int TYPE_EMAIL = TYPE_IM + 1;
	private static final int TYPE_ADDR = TYPE_EMAIL + 1;
	private static final int TYPE_URL = TYPE_ADDR + 1;
	
	/**
	 * Separator inside a stored notepad string, which has the form "<time label>" + NOTE_TIME_SPR
	 * + "<text>". It is written by refreshNotepad and split by fillViews and isNotepadChanged.
	 */
	private static final String NOTE_TIME_SPR = "cn_selnoren_seperate";
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Extra key on mIntent holding the string resource shown as a toast when no app can handle
	 * that intent.
	 */
	private static final String KEY_TOAST = "toast";
	/**
	 * Request codes for startActivityForResult, each handled by its own case in onActivityResult.
	 */
	private static final int REQUESTCODE_ASR_NOTEPAD = 2001;
	private static final int REQUESTCODE_EDIT = 2002;
	private static final int REQUESTCODE_ASR_MSG = 2004;
	
	
	/** index of the concern one in PagerItemData list */
	private int mContactIndex;
	
	/**
	 * Set up in findViews; it supplies the action-bar title view and is torn down in onDestroy.
	 */
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;
	private TabHost mTabHost;
	private TouchableViewPager mViewPager;
	private TextView mTxtCardSum;
	private LineEditText mLineEditText;
	private ImageView mImgNoteMic;
	private TextView mTxtNoteTime;
	/**
	 * Tab id the indicator image last moved to. Null until doTabAnim first runs, which then treats
	 * it as the message tab.
	 */
	private String mLastTab;
	private ImageView mAnimImage;
	private TextView mCardTv;
	private TextView mDetailTv;
	private TextView mNotepadTv;
	
	private PopupWindow mPopupWindow;
	private TextView mTxtPopupTitle;
	private Button mBtnPopupAction;
	private Button mBtnPopupVoice;
	private Button mBtnPopupCancel;
	/**
	 * Reusable intent for the action popup. mItemOnClickListener fills in its action, data and
	 * toast extra for the row that was tapped. mIntentBackup is set only for addresses and is
	 * tried first.
	 */
	private Intent mIntent;
	private Intent mIntentBackup;
	
	private PopupWindow mPopupWindowShare;
	private Button mBtnPopupShareCancel;
	private Button mBtnPopupShareVCF;
	private Button mBtnPopupShareCSV;
	private Button mBtnPopupShareSms;
	private Button mBtnPopupShareSystem;
	private Button mBtnPopupShareWeixin;
	
	private TextView mTxtNameActionBar;
	private TextView mTopTitle;
	private TextView mTopCompany;
	/** switches between the card sides, or adds a missing side */
	private ImageButton mImgBtnSwitcher;
	/** reminds user if there is no item filled */
	private TextView mTxtEmptyInfo;
	
	private TextView mTxtName;
	private ImageView mPortrait;
	/**
	 * The bitmap now shown in mPortrait, kept so setPortrait can recycle it once a new one
	 * replaces it.
	 */
	private Bitmap mPortraitBm;
	private LinearLayout mAddressLayout, mEmailLayout, mNoteLayout, mImLayout, mPhoneLayout, mOrgLayout, mWebLayout;
	
	private LayoutInflater mInflater;
	
	private Contact mContact;
	/** 10 means the contact was received from WeChat */
	private int mFlags;
	/**
	 * Cached sections of mContact, refreshed on every fillViews call. mNotepad is the object that
	 * isNotepadChanged and refreshNotepad compare against and write into.
	 */
	private ContactsContractEntities.StructuredName mName;
	private ContactsContractEntities.Notepad mNotepad;
	private ArrayList<ContactsContractEntities.Organization> mOrganizations;
	private ArrayList<ContactsContractEntities.Phone> mPhones;
	private ArrayList<ContactsContractEntities.Email> mEmails;
	private ArrayList<ContactsContractEntities.Note> mNotes;
	private ArrayList<ContactsContractEntities.Im> mIms;
	private ArrayList<ContactsContractEntities.Website> mWebsites;
	private ArrayList<ContactsContractEntities.StructuredPostal> mPostals;
	private Resources mResources;
	
	/**
	 * Keeps the pager in step with server-side changes. It finds the page whose sync cid matches
	 * "contact_scid" and ignores broadcasts that name no cid or a contact not in the list.
	 */
	private BroadcastReceiver mContactChangedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			L.d(TAG, "onReceive: " + intent);
			
			String action = intent.getAction();
			String cid = intent.getStringExtra("contact_scid");
			if (TextUtils.isEmpty(cid)) {
				return;
			}
			
			int position = -1;
			for (int i = 0; i < mPagerItems.size(); i++) {
				if (cid.equals(mPagerItems.get(i).getSyncCid())) {
					position = i;
					break;
				}
			}
			L.v(TAG, "position: " + position);
			
			if (position < 0) {
				return;
			}
			
			// Neighbours of the current page are loaded before the deletion, so the page that
			// moves into the current slot is usually already initialized.
			if ("scanner.action.server_delete".equals(action)) {
				getNeighboring(mContactIndex - 1);
				getNeighboring(mContactIndex + 1);
				mPagerAdapter.deleteItem(cid);
				
				int count = mPagerAdapter.getCount();
				if (count == 0) {
					finish();
					return;
				}
				
				// The counter shows the deleted position, one-based, against the new total. For
				// example, deleting the 2nd of 4 shows "2" of "3".
				mTxtCardSum.setText(getString(R.string.current_contact_position, position + 1, count));
				// Nothing more is needed unless the deleted contact was the one on screen.
				if (position == mContactIndex) {
				L.d(TAG, "after remove: " + mContactIndex);
					
					// The last page was removed. Moving the pager back one page fires
					// onPageSelected, which loads and fills that contact, so this branch returns.
					// For example, with 3 pages and index 2 deleted, the count becomes 2 and the
					// pager moves to 1.
					if (mContactIndex == mPagerAdapter.getCount()) {
						mViewPager.setCurrentItem(mContactIndex - 1);
						return;
					}
					
					// Otherwise the next contact has slid into the same index and is loaded here
					// if it is still a placeholder.
					if (mPagerItems.get(mContactIndex).isInitialized()) {
						mContact = mPagerItems.get(mContactIndex).getContact();
					} else {
						mContact = DB.get().getContact(mPagerItems.get(mContactIndex).getSyncCid());
						mPagerItems.get(mContactIndex).set(new PagerItemData(mContact));
					}
					fillViews();
				}
			
			} else {
				// Edit and picture-change broadcasts reload the contact from DB. A contact that
				// can no longer be read is skipped.
				Contact c = DB.get().getContact(cid);
				L.d(TAG, "contact: " + c);
				
				if (c == null) {
					return;
				}
				
				// The cached page data is updated even when the page is not the current one, so a
				// later swipe shows the new values.
				PagerItemData data = mPagerItems.get(position);
				data.setContact(c);
				if (mContactIndex == position) {
					mContact = c;
				}
				
				if ("scanner.action.server_edit".equals(action)) {
					if (mContactIndex == position) {
						fillViews();
					}
					
				} else if ("scanner.action.picture_change".equals(action)) {
					String type = intent.getStringExtra("update_image_type");
					// A "t" type refreshes only the portrait on the details tab. Any other type
					// redraws the card page, but only for pages at most one away from the current
					// page, and a null page view is skipped.
					if ("t".equals(type)) {
						if (mContactIndex == position) {
							setPortrait();
						}
						
					} else if (Math.abs(position - mContactIndex) <= 1) {
						PagerItem v = mPagerAdapter.getView(position);
						if (v != null) {
							// startUpdate and finishUpdate bracket the change as the pager adapter
							// protocol requires.
							mPagerAdapter.startUpdate(v);
							v.showDefault();
							mPagerAdapter.finishUpdate(v);
						}
					}
				}
			}
		}
	};
	
	private TouchablePagerAdapter mPagerAdapter;
	/** long click on a card offers to replace the side being shown */
	private OnLongClickListener mLongClickListener = new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			// The side to replace is read from the page view. mEditCardSide is stored first
			// because editCard's dialog callback reads it later. The listener returns false once
			// the dialog is opened and true when the current page has no view.
			PagerItem item = mPagerAdapter.getView(mContactIndex);
			if (item != null) {
				if (item.isShowingFront()) {
					mEditCardSide = 0;
					editCard(R.string.edit_front_card);
				} else {
					mEditCardSide = 1;
					editCard(R.string.edit_back_card);
				}
				return false;
			}
			return true;
		}
	};
	
	/** it is single click on the item in Detail tab, which may be a phone number, company, email and so on */
	private OnClickListener mItemOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The popup is reconfigured on every tap. The voice button is hidden and mIntentBackup
			// is cleared first, so nothing from the previous row stays behind.
			Uri uri = null;
			int type = (Integer) v.getTag(ITEM_TYPE);
			String content = (String) v.getTag(CONTENT);
			mTxtPopupTitle.setText(content);
			mBtnPopupVoice.setVisibility(View.GONE);
			mIntentBackup = null;
			
			switch (type) {
			case TYPE_ORG:
				// Company names are appended to a search URL from resources and opened with
				// ACTION_VIEW.
				uri = Uri.parse(getString(R.string.detail_company_search_url) + content);
				mBtnPopupAction.setText(R.string.select_org_search);
				mIntent.putExtra(KEY_TOAST, R.string.detail_msg_no_exporer);
				mIntent.setAction(Intent.ACTION_VIEW);
				break;
			case TYPE_PHONE:
				// A phone row offers a plain SMS through smsto:. The voice button gets a null tag,
				// which onClick takes to mean "dictate the message body".
				uri = Uri.parse("smsto:" + content);
				mIntent.setAction(Intent.ACTION_SENDTO);
				mBtnPopupAction.setText(R.string.send_sms_normal);
				mBtnPopupVoice.setText(R.string.send_sms_voice);
				mBtnPopupVoice.setVisibility(View.VISIBLE);
				mBtnPopupVoice.setTag(null);
				mIntent.putExtra(KEY_TOAST, R.string.detail_msg_no_sms_software);
				break;
			case TYPE_EMAIL:
				// Email works like phone: mailto: with ACTION_VIEW, and a null voice tag to allow
				// a dictated body.
				uri = Uri.parse("mailto:" + content);
				mBtnPopupAction.setText(R.string.send_email_normal);
				mBtnPopupVoice.setText(R.string.send_email_voice);
				mBtnPopupVoice.setVisibility(View.VISIBLE);
				mBtnPopupVoice.setTag(null);
				mIntent.setAction(Intent.ACTION_VIEW);
				mIntent.putExtra(KEY_TOAST, R.string.detail_msg_no_mail_software);
				break;
			case TYPE_ADDR:
				// The address is URL-encoded once and then reused in three intents. The geo:
				// intent is the backup that the action button tries first, the navigation intent
				// is put in the voice button's tag, and a web map query is the fallback in
				// mIntent. If UTF-8 is unsupported, the raw text is used.
				try {
					content = URLEncoder.encode(content, "utf-8");
				} catch (UnsupportedEncodingException e) {}
				uri = Uri.parse("geo:0,0?q=" + content);
				mIntentBackup = new Intent();
				mIntentBackup.setData(uri);
				mIntentBackup.setAction(Intent.ACTION_VIEW);
				
				uri = Uri.parse("google.navigation:q=" + content);
				mBtnPopupVoice.setVisibility(View.VISIBLE);
				mBtnPopupVoice.setText(R.string.navigation);
				mBtnPopupVoice.setTag(new Intent(Intent.ACTION_VIEW, uri));
				
				uri = Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + content);
				mIntent.setAction(Intent.ACTION_VIEW);
				mIntent.putExtra(KEY_TOAST, R.string.detail_msg_no_map_software);
				mBtnPopupAction.setText(R.string.select_address);
				break;
			case TYPE_URL:
				content = content.replace(" ", "");
				if (content.length() < 7) {
					content = "http://" + content;
				} else if (!"http://".equals(content.substring(0, 7)) && !content.startsWith("https://")) {
					content = "http://" + content;
				}
				uri = Uri.parse(content);
				mIntent.setAction(Intent.ACTION_VIEW);
				mBtnPopupAction.setText(R.string.select_website);
				mIntent.putExtra(KEY_TOAST, R.string.detail_msg_no_exporer);
				break;
			// TYPE_IM rows and the -1 rows end here without opening the popup.
			default:
				return;
			}
			if (uri != null) {
				mIntent.setData(uri);
				mPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
		}
	};
	
	private ArrayList<PagerItemData> mPagerItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Everything else in onCreate assumes this layout, because findViews and the setup helpers
		// look up its view ids.
		this.setContentView(R.layout.contact_detail);
		
		mResources = getResources();
		
		mFlags = getIntent().getIntExtra("intent_flag_action", 0);
		
		// The list and adapter are created before either branch, because initFromWx appends the
		// received contact to mPagerItems.
		mPagerItems = new ArrayList<PagerItemData>();
		mPagerAdapter = new TouchablePagerAdapter(mPagerItems, this);

		if (mFlags == 10) {
			initFromWx();
			
			// initFromWx leaves mContact null on any failure, so the activity closes instead of
			// showing an empty view.
			if (mContact == null) {
				finish();
				return;
			}
			
		} else {
			Intent intent = getIntent();
			String cid = intent.getStringExtra("contact_scid");
			String[] cids = intent.getStringArrayExtra("contact_scid_list");
			// The opened contact comes from "contact_scid". Without it, or if it is not in DB, the
			// activity finishes before the receiver is registered. onDestroy's try/catch around
			// unregisterReceiver covers that case.
			if (!TextUtils.isEmpty(cid)) {
				mContact = DB.get().getContact(cid);
			}
			if (mContact == null) {
				finish();
				return;
			}
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("scanner.action.server_delete");
			filter.addAction("scanner.action.server_edit");
			filter.addAction("scanner.action.picture_change");
			registerReceiver(mContactChangedReceiver, filter);
		
			// A list of two or more cids turns the pager into a browser: every cid becomes a
			// placeholder, the slot matching cid is replaced with the loaded contact, and only its
			// two neighbours are read from DB now. Others are loaded on demand by getNeighboring.
			if (cids != null && cids.length > 1) {
				int index = 0;
				for (String syncCid : cids) {
					L.v(TAG, index + " " + syncCid);
					PagerItemData data = new PagerItemData();
					data.setSyncCid(syncCid);
					mPagerItems.add(data);
					if (cid.equals(syncCid)) {
						mContactIndex = index;
					}
					index++;
				}
			
				mPagerItems.set(mContactIndex, new PagerItemData(mContact));
				getNeighboring(mContactIndex);
			} else {
				mPagerItems.add(new PagerItemData(mContact));
				mContactIndex = 0;
			}
			
			mPagerAdapter.setItemLongClickListener(mLongClickListener);
			mPagerAdapter.setGestureImageViewListener(mGestureImageViewListener);
		}
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(new KokActionBar(this, R.drawable.btn_back_selector));
		
		mInflater = this.getLayoutInflater();
		// These steps run in order: findViews supplies the views that the popup, tab and image
		// setup use, and the action popup creates mIntent before any detail row can be tapped.
		findViews();
		getActionPopupWindow();
		getSharePopupWindow();
		loadTabHost();
		loadCardImg();
		
		// The adapter is initialized and attached, and the pager jumps to the opened contact
		// before the page-change listener is set. The initial jump therefore does not run
		// onPageSelected, and fillViews is called directly instead.
		mPagerAdapter.init();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(mContactIndex);
		fillViews();

		mImgBtnSwitcher.setOnClickListener(this);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		mImgNoteMic.setOnClickListener(this);
	}
	
	private OnPageChangeListener mPageChangeListener = new OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			L.d(TAG, "onPageSelected: " + position);
			
			// The notepad of the page being left is saved before mContact changes.
			// isNotepadChanged compares the editor against mNotepad, which still belongs to the
			// old contact here.
			if (isNotepadChanged()) {
				refreshNotepad();
				DB.get().updateContact(mContact);
			}
			
			// A placeholder page is loaded from DB by its sync cid and stored in the list before
			// it is read.
			if (!mPagerItems.get(position).isInitialized()) {
				Contact c = DB.get().getContact(mPagerItems.get(position).getSyncCid());
				mPagerItems.set(position, new PagerItemData(c));
			}
			mContactIndex = position;
			mContact = mPagerItems.get(mContactIndex).getContact();
			PagerItemData item = mPagerItems.get(mContactIndex);
			
			getNeighboring(position);
			
			// The switcher shows the other side's icon when both sides exist, and an add icon when
			// one is missing.
			if (item.isBackAvaiable() && item.isFrontAvaiable()) {
				if (item.isShowingFront()) {
					mImgBtnSwitcher.setImageResource(R.drawable.card_b_sel);
				} else {
					mImgBtnSwitcher.setImageResource(R.drawable.card_a_sel);
				}
			} else {
				mImgBtnSwitcher.setImageResource(R.drawable.card_add_sel);
			}
			mImgBtnSwitcher.setVisibility(View.VISIBLE);
			
			mTxtCardSum.setText(getString(R.string.current_contact_position, 
					position + 1, mPagerAdapter.getCount()));
			fillViews();
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			// The page counter is visible only while the user drags. It hides again once the pager
			// is idle, and the settling state leaves it as it is.
			if (ViewPager.SCROLL_STATE_DRAGGING == state) {
				mTxtCardSum.setVisibility(View.VISIBLE);
			} else if (state == ViewPager.SCROLL_STATE_IDLE) {
				mTxtCardSum.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	private GestureImageViewListener mGestureImageViewListener = new GestureImageViewListener() {
		
		@Override
		public void onTouch(float x, float y) {
			
		}
		
		// Zooming a card above scale 1 hides the switcher so it does not cover the image. The
		// change is posted to the UI thread, so it works from whichever thread reports the scale.
		@Override
		public void onScale(final float s) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (s > 1) {
						mImgBtnSwitcher.setVisibility(View.INVISIBLE);
					} else {
						mImgBtnSwitcher.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		@Override
		public void onPosition(float x, float y) {

		}
	};
	
	@Override
	protected void onPause() {
		Common.hideInputSoftWindow(this.getCurrentFocus());
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unsaved notepad text is written to DB when the activity closes, and a sync starts if the
		// network is up. Received contacts are skipped, and the mContact check also covers an
		// onCreate that finished early before fillViews set mNotepad.
		if (mContact != null && mFlags != 10) {
			if (isNotepadChanged()) {
				L.d(TAG, "SAVE NOTEPAD " + mNotepad.getNotepad());
				refreshNotepad();
				DB.get().updateContact(mContact);
				if (SyncUtil.get().isNetworkAvailable()) {
					startService(SyncService.getIntent(this));
				}
			}
		}
		
		if (mActionBarCenterViewUtil != null) {
			mActionBarCenterViewUtil.removeActionbarMiddleView();
		}
		// Only the non-received mode registers the receiver. The catch swallows the error raised
		// when onCreate finished before registering it.
		if (mFlags != 10) {
			try {
				unregisterReceiver(mContactChangedReceiver);
			} catch (Exception e) {}
		}
		if (mViewPager != null) {
			// Detaching the adapter lets the pager release its page views.
			mViewPager.setAdapter(null);
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.i(TAG, "onActivityResult");
		switch (requestCode) {
		case REQUESTCODE_ASR_NOTEPAD:
			// Recognized speech is appended to the existing notepad text, and the cursor moves to
			// the end.
			if (data != null) {
				String recogResult = data.getStringExtra("recog_result");
				if (!TextUtils.isEmpty(recogResult)) {
					String text = mLineEditText.getText().toString();
					if (!TextUtils.isEmpty(text)) {
						mLineEditText.setText(text + recogResult);
					} else {
						mLineEditText.setText(recogResult);
					}
					mLineEditText.setSelection(mLineEditText.getText().toString().length());
				}
			}
			break;
		case REQUESTCODE_EDIT:
			// After an edit, the contact is reloaded by id, and the activity closes if no data
			// came back or the contact is gone. The current notepad edits are first folded into
			// mNotepad and then attached to the reloaded contact, so unsaved notepad text survives
			// the edit.
			if (resultCode == RESULT_OK) {
				L.v(TAG, "data= " + data);
				if (data == null) {
					finish();
					break;
				}
				long id = data.getLongExtra("contact_id", -1);
				mContact = DB.get().getContact(id);
				if (mContact == null) {
					finish();
					break;
				}
				mPagerItems.get(mContactIndex).setContact(mContact);
				refreshNotepad();
				mContact.setNotepad(mNotepad);
				fillViews();
			}
			break;
		case REQUESTCODE_ASR_MSG:
			// Only a result code of 1000 with data is used. The dictated text goes into "sms_body"
			// for the SMS intent and into EXTRA_TEXT for the email intent, and then the intent
			// prepared by the row tap is launched.
			if (resultCode == 1000 && data != null) {
				String recogResult = data.getStringExtra("recog_result");
				if (Intent.ACTION_SENDTO.equals(mIntent.getAction())) {
					mIntent.putExtra("sms_body", recogResult);
				} else if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
					mIntent.putExtra(Intent.EXTRA_TEXT, recogResult);
				}
				try {
					startActivity(mIntent);
				} catch (ActivityNotFoundException e) {
					int resId = mIntent.getIntExtra(KEY_TOAST, -1);
					if (resId > 0) {
						shortToast(resId);
					}
				}
			}
			break;
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		L.d(TAG, "onTabChanged-->" + tabId);
		if (!TextUtils.isEmpty(tabId)) {
			doTabAnim(tabId);
			// Switching to the card or details tab hides the soft keyboard, while the notepad tab
			// leaves it alone. invalidateOptionsMenu reruns onPrepareOptionsMenu so the rotate
			// item follows the tab.
			if (TAB_ID_CARD.equals(tabId)) {
				Common.hideInputSoftWindow(mTabHost);
				
			} else if (TAB_ID_MSG.equals(tabId)) {
				Common.hideInputSoftWindow(mTabHost);
			}
			
			invalidateOptionsMenu();
		}
	}
	
	/**
	 * Slides the tab indicator image from the old tab's offset to the new one over 200 ms and
	 * recolors the tab labels. It does nothing when the tab has not changed, and fillAfter keeps
	 * the image at its end position.
	 */
	private void doTabAnim(String tabId) {
		if (mLastTab == null) {
			mLastTab = TAB_ID_MSG;
		}
		if (!mLastTab.equals(tabId)) {
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, getPositionByTab(mLastTab), 
					Animation.RELATIVE_TO_PARENT, getPositionByTab(tabId), 
					Animation.RELATIVE_TO_SELF, 0f, 
					Animation.RELATIVE_TO_SELF, 0f);
			animation.setFillAfter(true);
			animation.setDuration(200);
			mAnimImage.startAnimation(animation);
			
			changeTextColor(tabId);
			mLastTab = tabId;
		}
	}
	
	/**
	 * Every label starts in the normal color, and only the selected tab's label gets the selected
	 * color. Any id other than card or message counts as the notepad tab.
	 */
	private void changeTextColor(String tabId) {
		int cardTvColor = mResources.getColor(R.color.tv_normal);
		int detailTvColor = mResources.getColor(R.color.tv_normal);
		int notepadTvColor = mResources.getColor(R.color.tv_normal);
		if (tabId.equals(TAB_ID_CARD)) {
			cardTvColor = mResources.getColor(R.color.tv_selected);
			
		} else if (tabId.equals(TAB_ID_MSG)) {
			detailTvColor = mResources.getColor(R.color.tv_selected);
			
		} else {
			notepadTvColor = mResources.getColor(R.color.tv_selected);
		}
		mCardTv.setTextColor(cardTvColor);
		mDetailTv.setTextColor(detailTvColor);
		mNotepadTv.setTextColor(notepadTvColor);
	}
	
	/**
	 * Offsets are in fractions of the parent width for three equal tabs. Card is -1/3, message 0
	 * and notepad +1/3, so going from message to notepad slides the indicator from 0 to +1/3 of
	 * the width.
	 */
	private float getPositionByTab(String tabId) {
		return tabId.equals(TAB_ID_CARD) ? -0.33333334f :
			tabId.equals(TAB_ID_MSG) ? 0f :
				0.33333334f;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again on every call, because the tab and the card state
		// can change between calls.
		menu.clear();
		L.d(TAG, "onPrepareOptionsMenu");

		if (mFlags == 10) {
			getSupportMenuInflater().inflate(R.menu.contact_detail_from_wx, menu);
		} else {
			getSupportMenuInflater().inflate(R.menu.contact_detail, menu);
			if (mPagerItems.size() > mContactIndex) {
				PagerItemData item = mPagerItems.get(mContactIndex);
				// the rotate menu item is only kept on the card tab while there is a card
				if (mTabHost.getCurrentTab() != 0 || !(item.isBackAvaiable() || item.isFrontAvaiable())) {
					// The rotate entry sits in the first item's submenu and is removed from there.
					if (menu.size() > 0) {
						if (menu.getItem(0).hasSubMenu()) {
							menu.getItem(0).getSubMenu().removeItem(R.id.txt_dialog_rotate);
						}
					}
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		L.d(TAG, "onOptionsItemSelected");
		switch (item.getItemId()) {
		case android.R.id.home:
			Common.hideInputSoftWindow(mTabHost);
			finish();
			break;
		case R.id.txt_dialog_edit:
			// Each action runs 100 ms later through a Handler on the main thread rather than
			// inside this callback.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(ContactDetailActivity.this, ContactEditActivity.class);
					intent.putExtra("intent_flag_action", 3);
					intent.putExtra("contact_id", mContact.getId());
					startActivityForResult(intent, REQUESTCODE_EDIT);
				}
			}, 100);
			break;
		case R.id.txt_dialog_delete:
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					deleteContact();
				}
			}, 100);
			break;
		case R.id.txt_dialog_export:
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mPopupWindowShare.showAtLocation(mTabHost, Gravity.BOTTOM, 0, 0);
				}
			}, 100);
			break;
		case R.id.txt_dialog_rotate:
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Rotation by 90 degrees is applied only when the page has at least one card
					// side.
					PagerItemData item = mPagerItems.get(mContactIndex);
					if (item.isBackAvaiable() || item.isFrontAvaiable()) {
						mPagerAdapter.getView(mContactIndex).rotate(90);
					}
				}
			}, 100);
			break;
		case R.id.menu_detail_from_wx:
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// In received-contact mode this saves the decoded contact into DB and closes
					// the screen.
					DB.get().addContact(mContact, false);
					shortToast(R.string.save_success);
					finish();
				}
			}, 100);
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.imgBtn_detail_switcher:
			PagerItemData item = mPagerItems.get(mContactIndex);
			// if the card is supplemented by both sides, it can switch from one side to another
			if (item.isFrontAvaiable() && item.isBackAvaiable()) {
				// Both sides exist, so the switcher flips the card.
				switchToOpposite();
			// otherwise let the user add the missing side
			} else {
				// Otherwise the missing side is stored in mEditCardSide and the add dialog opens.
				// The front is offered before the back.
				if (!item.isFrontAvaiable()) {
					mEditCardSide = 0;
					editCard(R.string.add_front_card);
					
				} else if (!item.isBackAvaiable()) {
					mEditCardSide = 1;
					editCard(R.string.add_back_card);
				}
			}
			break;
		case R.id.img_detail_note_mic:
			startActivityForResult(new Intent(this, VoiceDlgActivity.class).putExtra("bFilter", false),
					REQUESTCODE_ASR_NOTEPAD);
			break;
		case R.id.btn_detail_popup_voice:
			mPopupWindow.dismiss();
			// A null tag means a phone or email row, so the body is dictated through
			// REQUESTCODE_ASR_MSG. A non-null tag holds the address row's navigation intent, which
			// is launched only if something can handle it, or else a toast is shown.
			if (mBtnPopupVoice.getTag() == null) {
				startActivityForResult(new Intent(this, VoiceDlgActivity.class).putExtra("bFilter", false)
						, REQUESTCODE_ASR_MSG);
				
			} else {
				Intent intent = (Intent) mBtnPopupVoice.getTag();
				if (Common.isIntentSafe(intent)) {
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Common.shortToast(R.string.detail_msg_no_navigation);
					}
				} else {
					Common.shortToast(R.string.detail_msg_no_navigation);
				}
			}
			L.v(TAG, "btn_detail_popup_voice: " + mIntent.getAction());
			break;
		case R.id.btn_detail_popup_action:
			// The toast id is read before anything is launched. mIntentBackup, the geo: intent for
			// addresses, is tried first, and if it cannot be resolved or started, mIntent is used,
			// with its toast as the last fallback.
			int resId = mIntent.getIntExtra(KEY_TOAST, -1);
			mPopupWindow.dismiss();
			
			if (mIntentBackup != null && Common.isIntentSafe(mIntentBackup)) {
				try {
					startActivity(mIntentBackup);
					break;
				} catch (ActivityNotFoundException e) {
					L.e(TAG, "map: " + e.getLocalizedMessage());
				}
			}
			if (Common.isIntentSafe(mIntent)) {
				try {
					startActivity(mIntent);
				} catch (ActivityNotFoundException e) {
					if (resId != -1) {
						shortToast(resId);
					}
				}
			} else {
				if (resId != -1) {
					shortToast(resId);
				}
			}
			break;
			
		case R.id.btn_detail_popup_cancel:
			mPopupWindow.dismiss();
			break;
		case R.id.btn_detail_share_sms:
			mPopupWindowShare.dismiss();
			// SMS and CSV sharing check that the SD card is available first. VCF sharing relies on
			// its own failure check in shareByEmailVCF.
			if (Env.isSdCardAvailable()) {
				shareBySms();
			} else {
				shortToast(R.string.sdcard_unavailable_in_share);
			}
			break;
		case R.id.btn_detail_share_email_vcf:
			mPopupWindowShare.dismiss();
			shareByEmailVCF();
			break;
		case R.id.btn_detail_share_email_csv:
			mPopupWindowShare.dismiss();
			if (Env.isSdCardAvailable()) {
				shareByEmailCSV();
			} else {
				shortToast(R.string.sdcard_unavailable_in_share);
			}					
			break;
		case R.id.btn_detail_share_weixin:
			mPopupWindowShare.dismiss();
			// The installed check is repeated here even though getSharePopupWindow hides the
			// button when the app is missing.
			if (!App.get().getWXapi().isWXAppInstalled()) {
				Common.shortToast(R.string.wx_not_installed);
				break;
			}
			sendToWx();
			break;
		case R.id.btn_detail_share_system:
			mPopupWindowShare.dismiss();
			// System export handles a list of ids, here holding just the current contact, and
			// shows the given progress dialog while the export dialog runs.
			ArrayList<Long> ids = new ArrayList<Long>();
			ids.add(mContact.getId());
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(getString(R.string.detail_msg_exporting));
			ExportUtils.showAccountDialog(ids, this, dialog);
			break;
		case R.id.btn_detail_share_cancel:
			mPopupWindowShare.dismiss();
			break;
		}
	}
	
	/**
	 * Packs the contact and its front card image into one WX app-extend message. fileData is the
	 * JSON text followed by the image bytes, and extInfo records both byte lengths separated by
	 * "\n" so that initFromWx can split them again. A thumbnail, title and description are
	 * attached for display.
	 */
	private void sendToWx() {
		Gson gson = new Gson();
		/** delete space in the both sides of displayName; a card may have no name */
		if (mContact.getName().getDisplayName() != null) {
			// fillViews has already swapped a null name for an empty StructuredName, so getName()
			// is non-null here. The name is replaced by one built from the trimmed display name
			// alone.
			mContact.setName(new ContactsContractEntities.StructuredName(mContact.getName().getDisplayName().trim()));
		}
		String mContactString = gson.toJson(mContact);
		// getBytes() uses the platform default charset, and initFromWx decodes with the same
		// default. The byte length, not the character count, goes into extInfo.
		byte[] mContactToBytes = mContactString.getBytes();
		Bitmap thumb = null;
		if (!TextUtils.isEmpty(mContact.getDefaultThumbPicPath())) {
			thumb = BitmapFactory.decodeFile(mContact.getDefaultThumbPicPath());
		}
		// Missing pictures fall back to bundled drawables, so the payload always holds a thumbnail
		// and a card image.
		if (thumb == null) {
			thumb = BitmapFactory.decodeResource(mResources, R.drawable.def_portrait);
		}
		Bitmap card = null;
		if (!TextUtils.isEmpty(mContact.getDefaultFrontPicPath())) {
			card = BitmapFactory.decodeFile(mContact.getDefaultFrontPicPath());
		}
		if (card == null) {
			card = BitmapFactory.decodeResource(mResources, R.drawable.depressed);
		}
		byte[] mCardToBytes = ImageTool.bmpToByteArray(card, false);
		byte[] mMessage = new byte[mContactToBytes.length + mCardToBytes.length];
		
		// Concatenation: indexes below the JSON length copy JSON bytes, and the rest copy image
		// bytes shifted by that length. For example, 1200 JSON bytes and 45000 image bytes give a
		// 46200-byte array with the image starting at index 1200, and extInfo "1200\n45000".
		for (int i = 0; i < mMessage.length; i++) {
			if (i < mContactToBytes.length) {
				mMessage[i] = mContactToBytes[i];
			} else {
				mMessage[i] = mCardToBytes[i - mContactToBytes.length];
			}
		}
		
		// The thumbnail is scaled to 150x90 before it is compressed into thumbData.
		thumb = Bitmap.createScaledBitmap(thumb, 150, 90, true);
		WXAppExtendObject appdata = new WXAppExtendObject();
		appdata.fileData =  mMessage;
		appdata.extInfo = mContactToBytes.length + "\n" + mCardToBytes.length;
		WXMediaMessage msg = new WXMediaMessage();
		msg.thumbData = ImageTool.bmpToByteArray(thumb, true);
		
		if (TextUtils.isEmpty(mContact.getName().getDisplayName())) {
			msg.title = getString(R.string.no_name);
		} else {
			msg.title = mContact.getName().getDisplayName();
		}
		
		if (TextUtils.isEmpty(mContact.getPrimaryCompany())) {
			msg.description = getString(R.string.wx_description);
		} else {
			msg.description = mContact.getPrimaryCompany();
		}
		msg.mediaObject = appdata;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The timestamp makes each request's transaction string distinct.
		req.transaction = "card" + System.currentTimeMillis();
		req.message = msg;
		App.get().getWXapi().sendReq(req);
	}
	
	private void findViews() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mViewPager = (TouchableViewPager) findViewById(R.id.viewpager_detail_card);
		mTxtCardSum = (TextView) findViewById(R.id.txt_detail_card_sum);
		mLineEditText = (LineEditText)findViewById(R.id.lineEdt_detail_note);
		mImgNoteMic = (ImageView) findViewById(R.id.img_detail_note_mic);
		mTxtNoteTime = (TextView) findViewById(R.id.txt_detail_notepad_time);
		mImgBtnSwitcher = (ImageButton) findViewById(R.id.imgBtn_detail_switcher);
		mTxtEmptyInfo = (TextView) findViewById(R.id.txt_detail_emptyInfos);
		mTxtName = (TextView) findViewById(R.id.txt_detail_name);
		mPortrait = (ImageView) findViewById(R.id.img_detail_portrait);
		
		// setup() must run before loadTabHost adds tabs, because this TabHost is found by id
		// rather than hosted by a TabActivity.
		mTabHost.setup();
		mAddressLayout = (LinearLayout) findViewById(R.id.lnr_detail_address_container);
		mEmailLayout = (LinearLayout) findViewById(R.id.lnr_detail_email_container);
		mNoteLayout = (LinearLayout) findViewById(R.id.lnr_detail_note_container);
		mImLayout = (LinearLayout) findViewById(R.id.lnr_detail_im_container);
		mPhoneLayout = (LinearLayout) findViewById(R.id.lnr_detail_phone_container);
		mOrgLayout = (LinearLayout) findViewById(R.id.lnr_detail_org_container);
		mWebLayout = (LinearLayout) findViewById(R.id.lnr_detail_website_container);
		
		mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		mActionBarCenterViewUtil.addActionbarMiddleView(this, "");
		mTxtNameActionBar = mActionBarCenterViewUtil.getMiddleTextView();
		
		mAnimImage = (ImageView) findViewById(R.id.contact_detail_anim);
		mCardTv = (TextView) findViewById(R.id.contact_detail_namecard_tv);
		mDetailTv = (TextView) findViewById(R.id.contact_detail_detail_tv);
		mNotepadTv = (TextView) findViewById(R.id.contact_detail_notepad_tv);
		mTopTitle = (TextView) findViewById(R.id.txt_detail_top_title);
		mTopCompany = (TextView) findViewById(R.id.txt_detail_top_company);
		
		// Received contacts cannot have card sides added or switched, so the switcher is hidden.
		if (mFlags == 10) {
			mImgBtnSwitcher.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the bottom popup shown when a detail row is tapped and creates mIntent. A non-null
	 * background drawable is set so that the focusable popup closes on an outside touch.
	 */
	private void getActionPopupWindow() {
		View v = mInflater.inflate(R.layout.contact_detail_popup_actions, null);
		mPopupWindow = new PopupWindow(v);
		mPopupWindow.setAnimationStyle(R.style.popup_window_bottom_to_top);
		mPopupWindow.setWidth(LayoutParams.FILL_PARENT);
		mPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		mTxtPopupTitle = (TextView) v.findViewById(R.id.txt_detail_popup_title);
		mBtnPopupAction = (Button) v.findViewById(R.id.btn_detail_popup_action);
		mBtnPopupVoice = (Button) v.findViewById(R.id.btn_detail_popup_voice);
		mBtnPopupCancel = (Button) v.findViewById(R.id.btn_detail_popup_cancel);
		
		mBtnPopupAction.setOnClickListener(this);
		mBtnPopupCancel.setOnClickListener(this);
		mBtnPopupVoice.setOnClickListener(this);
		mIntent = new Intent();
	}
	
	/**
	 * Builds the share popup in the same way as the action popup and routes every button to
	 * onClick. The WeChat button is hidden when that app is not installed.
	 */
	private void getSharePopupWindow() {
		View v = mInflater.inflate(R.layout.contact_detail_popup_share, null);
		mPopupWindowShare = new PopupWindow(v);
		mPopupWindowShare.setAnimationStyle(R.style.popup_window_bottom_to_top);
		mPopupWindowShare.setWidth(LayoutParams.FILL_PARENT);
		mPopupWindowShare.setHeight(LayoutParams.WRAP_CONTENT);
		mPopupWindowShare.setFocusable(true);
		mPopupWindowShare.setOutsideTouchable(true);
		mPopupWindowShare.setBackgroundDrawable(new BitmapDrawable());
		
		mBtnPopupShareCancel = (Button) v.findViewById(R.id.btn_detail_share_cancel);
		mBtnPopupShareVCF = (Button) v.findViewById(R.id.btn_detail_share_email_vcf);
		mBtnPopupShareCSV = (Button) v.findViewById(R.id.btn_detail_share_email_csv);
		mBtnPopupShareSms = (Button) v.findViewById(R.id.btn_detail_share_sms);
		mBtnPopupShareSystem = (Button) v.findViewById(R.id.btn_detail_share_system);
		mBtnPopupShareWeixin = (Button) v.findViewById(R.id.btn_detail_share_weixin);
		
		mBtnPopupShareCancel.setOnClickListener(this);
		mBtnPopupShareSms.setOnClickListener(this);
		mBtnPopupShareVCF.setOnClickListener(this);
		mBtnPopupShareCSV.setOnClickListener(this);
		mBtnPopupShareSystem.setOnClickListener(this);
		mBtnPopupShareWeixin.setOnClickListener(this);
		
		if (!App.get().getWXapi().isWXAppInstalled()) {
			mBtnPopupShareWeixin.setVisibility(View.GONE);
		}
	}
	
	private void loadTabHost() {
		mTabHost.addTab(mTabHost.newTabSpec(TAB_ID_CARD).setIndicator(getIndacator(getString(R.string.detail_indicator_card)))
				.setContent(R.id.lnrLayout_detail_host_card));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_ID_MSG).setIndicator(getIndacator(getString(R.string.detail_indicator_message)))
				.setContent(R.id.lnr_contact_detail));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_ID_NOTE).setIndicator(getIndacator(getString(R.string.detail_indicator_note)))
				.setContent(R.id.lnr_contact_note));
		// "detail_host_page" picks the opening tab, and 1 (details) is the default. For 0 or 2,
		// doTabAnim moves the indicator from the details position. The listener is attached after
		// setCurrentTab, so the initial selection does not trigger onTabChanged.
		int tabIndex = getIntent().getIntExtra("detail_host_page", 1);
		switch (tabIndex) {
		case 0:
			doTabAnim(TAB_ID_CARD);
			break;
		case 2:
			doTabAnim(TAB_ID_NOTE);
			break;
		}
		mTabHost.setCurrentTab(tabIndex);
		mTabHost.setOnTabChangedListener(this);
	}
	
	/**
	 * Returns a bare TextView with the tab background drawable to use as a tab indicator.
	 */
	private TextView getIndacator(String content) {
		TextView tv = new TextView(this);
		tv.setBackgroundResource(R.drawable.contact_detail_tab);
		return tv;
	}
	
	/**
	 * Loads the placeholders just before and after position in place. Out-of-range positions do
	 * nothing, so callers can pass index-1 or index+1 without checking. For example, with 5 items,
	 * position 4 loads only item 3, and position 0 loads only item 1.
	 */
	private void getNeighboring(int position) {
		int size = mPagerItems.size();
		if (position >= 0 && position < size) {
			PagerItemData data;
			if (position > 0) {
				data = mPagerItems.get(position - 1);
				if (!data.isInitialized()) {
					data.set(new PagerItemData(DB.get().getContact(data.getSyncCid())));
				}
			}
			if (position < size - 1) {
				data = mPagerItems.get(position + 1);
				if (!data.isInitialized()) {
					data.set(new PagerItemData(DB.get().getContact(data.getSyncCid())));
				}
			}
		}
	}
	
	/** set the contact info in this view */
	private void fillViews() {
		// Every container is emptied first, so repeated calls rebuild rows instead of adding
		// duplicates.
		mEmailLayout.removeAllViews();
		mAddressLayout.removeAllViews();
		mOrgLayout.removeAllViews();
		mWebLayout.removeAllViews();
		mPhoneLayout.removeAllViews();
		mImLayout.removeAllViews();
		mNoteLayout.removeAllViews();
		
		if (mContact == null) {
			mTxtEmptyInfo.setVisibility(View.VISIBLE);
			return;
		}
		
		// ================== FOR NOTEPAD ===================
		mTxtNoteTime.setText(null);
		// A stored notepad is split at the separator. The part before it becomes the time label
		// and the rest goes into the editor. A separator at index 0 or a missing one leaves the
		// whole string as text. An empty notepad is replaced by a new Notepad attached to the
		// contact, so mNotepad is never null afterwards.
		mNotepad = mContact.getNotepad();
		if (mNotepad != null && !TextUtils.isEmpty(mNotepad.getNotepad())) {
			L.d(TAG, "loadNotepad " + mNotepad.getNotepad());
			
			String note = mNotepad.getNotepad();
			int index = note.indexOf(NOTE_TIME_SPR);
			if (index > 0) {
				String time = note.substring(0, index);
				mTxtNoteTime.setText(time);
				mTxtNoteTime.setTag(new Object());
				note = note.substring(index + NOTE_TIME_SPR.length());
			}
			mLineEditText.setText(note);
			mLineEditText.setSelection(note.length());
			
		} else {
			mNotepad = new ContactsContractEntities.Notepad(null);
			mContact.setNotepad(mNotepad);
			mLineEditText.setText(null);
		}
		// Without a stored time, the label shows the current time in FORMAT. refreshNotepad later
		// saves that label as the note's time.
		if (TextUtils.isEmpty(mTxtNoteTime.getText())) {
			mTxtNoteTime.setText(FORMAT.format(new Date(System.currentTimeMillis())));
		}
		// anchor the switcher button to the bottom-left corner
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The switcher is anchored bottom-left, 10 px from the left and 50 dp from the bottom,
		// with dip2px converting the dp value.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// left, top, right, bottom
		params.setMargins(10, 0, 0, Common.dip2px(this, 50));
		mImgBtnSwitcher.setLayoutParams(params);
		mImgBtnSwitcher.invalidate();
		
		// ===============  FOR MESSAGES =====================
		// portrait
		setPortrait();
		
		// name
		mName = mContact.getName();
		// A missing name is replaced by an empty StructuredName attached to the contact, so later
		// code such as sendToWx can call getName() without a null check.
		if (mName == null) {
			mName = new ContactsContractEntities.StructuredName(null);
			mContact.setName(mName);
		}
		if (!TextUtils.isEmpty(mName.getDisplayName())) {
			mTxtName.setText(mName.getDisplayName());
			mTxtNameActionBar.setText(mName.getDisplayName());
		} else {
			mTxtName.setText(R.string.no_name);
			mTxtNameActionBar.setText(R.string.no_name);
		}
		// company & title
		mOrganizations = mContact.getOrganizations();
		// Each organization adds a clickable company row and a non-clickable title row (type -1)
		// when they are present. The header company and title come only from the first
		// organization.
		if (mOrganizations != null) {
			for (ContactsContractEntities.Organization org : mOrganizations) {
				String company = org.getCompany();
				String title = org.getTitle();
				if (!TextUtils.isEmpty(company)) {
					mOrgLayout.addView(getUIItem(TYPE_ORG, org.getLabel(), company));
				}
				if (!TextUtils.isEmpty(title)) {
					// -1: item without click action
					mOrgLayout.addView(getUIItem(-1, getString(R.string.lable_position), title));
				}
			}
			ContactsContractEntities.Organization org = mOrganizations.get(0);
			if (TextUtils.isEmpty(org.getCompany())) {
				mTopCompany.setVisibility(View.GONE);
			} else {
				mTopCompany.setVisibility(View.VISIBLE);
				mTopCompany.setText(org.getCompany());
			}
			if (TextUtils.isEmpty(org.getTitle())) {
				mTopTitle.setVisibility(View.GONE);
			} else {
				mTopTitle.setVisibility(View.VISIBLE);
				mTopTitle.setText(org.getTitle());
			}
		} else {
			mTopCompany.setVisibility(View.GONE);
			mTopTitle.setVisibility(View.GONE);
		}
		
		// get phone numbers, and add to the detail page
		mPhones = mContact.getPhones();
		// Phone, IM, email and website rows skip null entries. IM rows are typed TYPE_IM, which
		// the click listener ignores.
		if (mPhones != null) {
			for (ContactsContractEntities.Phone phone : mPhones) {
				if (phone != null) {
					mPhoneLayout.addView(getUIItem(TYPE_PHONE, phone.getLabel(), phone.getNumber()));
				}
			}
		}
		// get contact's chat ID, and add to the detail page
		mIms = mContact.getIms();
		if (mIms != null) {
			for (ContactsContractEntities.Im im : mIms) {
				if (im != null) {
					mImLayout.addView(getUIItem(TYPE_IM, im.getLabel(), im.getCustomProtocal()));
				}
			}
		}
		// get contact's email address, and add to the detail page
		mEmails = mContact.getEmails();
		if (mEmails != null) {
			for (ContactsContractEntities.Email email : mEmails) {
				if (email != null) {
					mEmailLayout.addView(getUIItem(TYPE_EMAIL, email.getLabel(), email.getAddress()));
				}
			}
		}
		// get address (and post code) by iterating all addresses
		mPostals = mContact.getStructuredPostals();
		if (mPostals != null) {
			// Each postal entry yields a clickable address row built by ContactUtils.getAddress
			// and, if present, a non-clickable post-code row.
			for (ContactsContractEntities.StructuredPostal postal: mPostals) {
				String addr = ContactUtils.getAddress(postal);
				String postCode = postal.getPostcode();
				if (!TextUtils.isEmpty(addr)) {
					mAddressLayout.addView(getUIItem(TYPE_ADDR, postal.getLabel(), addr));
				}
				if (!TextUtils.isEmpty(postCode)) {
					mAddressLayout.addView(getUIItem(-1, getString(R.string.postcode), postCode));
				}
			}
		}
		// get websites, and add to detail page
		mWebsites = mContact.getWebsites();
		if (mWebsites != null) {
			for (ContactsContractEntities.Website website: mWebsites) {
				if (website != null) {
					mWebLayout.addView(getUIItem(TYPE_URL, website.getLabel(), website.getUrl()));
				}
			}
		}
		// get note, and add to the detail page
		mNotes = mContact.getNote();
		// Note rows are built only when the first note exists and has text. They show the note
		// icon as a label and have no click handler, and otherwise the note divider is hidden.
		if (mNotes != null && mNotes.get(0) != null && !TextUtils.isEmpty(mNotes.get(0).getNote())) {
			for (ContactsContractEntities.Note note: mNotes) {
				if (note != null) {
					View v = mInflater.inflate(R.layout.contact_detail_item, null);
					TextView lableTxt = (TextView) v.findViewById(R.id.txt_detail_item_lable);
					TextView contentTxt = (TextView) v.findViewById(R.id.txt_detail_item_content);
					View body = v.findViewById(R.id.rel_detail_item);
					body.setClickable(true);
					lableTxt.setBackgroundResource(R.drawable.note_icon);
					contentTxt.setText(note.getNote());
					mNoteLayout.addView(v);
				}
			}
		} else {
			this.findViewById(R.id.contact_detail_note_divider).setVisibility(View.GONE);
		}
		
		// EMPTY
		int itemSum = mWebLayout.getChildCount() 
				+ mAddressLayout.getChildCount()
				+ mPhoneLayout.getChildCount()
				+ mEmailLayout.getChildCount()
				+ mImLayout.getChildCount()
				+ mOrgLayout.getChildCount();
		
		// Detail rows and note rows are counted separately. The main details block hides when it
		// has no rows, the note block hides when it has none, and the empty hint shows only when
		// both are zero.
		int noteSum = mNoteLayout.getChildCount();
		if (itemSum == 0) {
			findViewById(R.id.lnr_detail_main).setVisibility(View.GONE);
		} else {
			findViewById(R.id.lnr_detail_main).setVisibility(View.VISIBLE);
		}
		if (noteSum == 0) {
			mNoteLayout.setVisibility(View.GONE);
		} else {
			mNoteLayout.setVisibility(View.VISIBLE);
		}
		if ((itemSum + noteSum) == 0) {
			mTxtEmptyInfo.setVisibility(View.VISIBLE);
		} else {
			mTxtEmptyInfo.setVisibility(View.GONE);
		}
	}
	
	private void setPortrait() {
		// The portrait is the first card thumbnail resized to 100x100, or the default portrait
		// drawable when that yields null.
		Bitmap bm = ImageTool.resizeBitmap(mContact.getFirstCardThumbnail(), 100, 100);
		if (bm == null) {
			bm = BitmapFactory.decodeResource(mResources, R.drawable.contact_edit_default_portrait);
		}
		mPortrait.setImageBitmap(bm);
		
		// memory management
		if (mPortraitBm != null && mPortraitBm != bm && !mPortraitBm.isRecycled()) {
			// The old bitmap is recycled only after the view has switched to the new one, and only
			// if it is a different, not yet recycled object, so the view never draws a recycled
			// bitmap.
			mPortraitBm.recycle();
		}
		mPortraitBm = bm;
	}

	private void loadCardImg() {
		// initialize which side of card is showing
		String path = getIntent().getStringExtra("card_path");
		// A "card_path" extra from the launching intent sets which side is shown and saves that
		// picture. The switcher icon is then updated either way.
		if (!TextUtils.isEmpty(path)) {
			updateImage(path);
		}
		updateSwitcherBtn();
	};

	// determines the icon in the bottom-left of the screen
	private void updateSwitcherBtn() {
		// Same icon rule as onPageSelected, applied to the current page at start-up: the icon
		// names the other side when both exist, or the add icon otherwise.
		PagerItemData item = mPagerItems.get(mContactIndex); 
		if (item.isBackAvaiable() && item.isFrontAvaiable()) {
			if (item.isShowingFront()) {
				mImgBtnSwitcher.setImageResource(R.drawable.card_b_sel);
			} else {
				mImgBtnSwitcher.setImageResource(R.drawable.card_a_sel);
			}
		} else {
			mImgBtnSwitcher.setImageResource(R.drawable.card_add_sel);
		}
	}
	
	/** set image path, update UI and database as well */
	private void updateImage(final String path) {
		// The path is matched against the contact's default back and then front picture paths. A
		// back match shows the back. A front match shows the front and, for a contact already
		// saved (id > 0), broadcasts a picture change of type "f". A path matching neither only
		// triggers the save below.
		L.d(TAG, "updateImage: " + path);
		if (!TextUtils.isEmpty(path)) {
			PagerItemData item = mPagerItems.get(mContactIndex);
			if (mContact.getDefaultBackPicPath().equals(path)) {
				item.setBack(path);
				item.setShowingFront(false);
				
			} else if (mContact.getDefaultFrontPicPath().equals(path)) {
				item.setFront(path);
				item.setShowingFront(true);
				if (mContact.getId() > 0) {
					Intent intent = new Intent("scanner.action.picture_change");
					intent.putExtra("card_path", path);
					intent.putExtra("update_image_type", "f");
					intent.putExtra("contact_id", mContact.getId());
					sendBroadcast(intent);
				}
			}
			L.d(TAG, "updateImage--> " + path);
			
			// The contact is marked with sync extra state 2 and saved, and a sync starts if the
			// network is up.
			mContact.setSyncExtraState(2);
			DB.get().updateContact(mContact);
			if (SyncUtil.get().isNetworkAvailable()) {
				startService(SyncService.getIntent(this));
			}
		}
	}
	
	/** flips the shown card to its other side */
	private void switchToOpposite() {
		// The icon is set to the side that the next tap will show: after flipping to the back, the
		// front icon appears. The shown-side flag is toggled last, after the view is updated.
		PagerItem item = mPagerAdapter.getView(mContactIndex);
		PagerItemData itemData = mPagerItems.get(mContactIndex);
		if (itemData.isShowingFront()) {
			mImgBtnSwitcher.setImageResource(R.drawable.card_a_sel);
			item.showBack();
		} else {
			mImgBtnSwitcher.setImageResource(R.drawable.card_b_sel);
			item.showFront();
		}
		itemData.setShowingFront(!itemData.isShowingFront());
	}
	
	/**
	 * Inflates one detail row with its label, or "other" when the label is null or empty. The
	 * row's type and text are stored as view tags for mItemOnClickListener.
	 */
	private View getUIItem(int type, String lable, final String content) {
		View v = mInflater.inflate(R.layout.contact_detail_item, null);
		TextView lableTxt = (TextView) v.findViewById(R.id.txt_detail_item_lable);
		TextView contentTxt = (TextView) v.findViewById(R.id.txt_detail_item_content);
		View body = v.findViewById(R.id.rel_detail_item);
		if (TextUtils.isEmpty(lable)) {
			lableTxt.setText(R.string.other);
		} else {
			lableTxt.setText(lable);
		}
		contentTxt.setText(content);
		body.setTag(ITEM_TYPE, type);
		body.setTag(CONTENT, content);
		body.setOnClickListener(mItemOnClickListener);
		
		// add phone dial feature
		if (type == TYPE_PHONE && content != null) {
			// Phone rows also get a call button. It shows a toast instead of dialing when
			// CALL_PHONE is not granted or no app handles ACTION_CALL.
			ImageButton imgBtn = (ImageButton) v.findViewById(R.id.imgBtn_detail_item_sms);
			imgBtn.setVisibility(View.VISIBLE);
			imgBtn.setTag(ITEM_TYPE, type);
			imgBtn.setTag(CONTENT, content);
			imgBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse("tel:" + content);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_CALL);
					intent.setData(uri);
					if (!Common.isPermissionGranted(Manifest.permission.CALL_PHONE)) {
						Common.shortToast(R.string.detail_msg_no_dial_permission);
					} else {
						if (Common.isIntentSafe(intent)) {
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								shortToast(R.string.detail_msg_no_phone_software);
							}
						} else {
							shortToast(R.string.detail_msg_no_phone_software);
						}
					}
				}
			});
		}
		
		return v;
	}
	
	/** determines whether current temp notes has changed from previously saved notes */
	private boolean isNotepadChanged() {
		// Returns false when both the editor and the stored note are empty. Otherwise the time
		// prefix is stripped from the stored note before comparing. For example, a stored "<time>"
		// + NOTE_TIME_SPR + "hello" with "hello" in the editor counts as unchanged. A null note
		// with non-empty text counts as changed.
		String text = mLineEditText.getText().toString();
		String note = mNotepad.getNotepad();
		if (!(TextUtils.isEmpty(text) && TextUtils.isEmpty(note))) {
			if (note != null) {
				int index = note.indexOf(NOTE_TIME_SPR);
				if (index > 0) {
					note = note.substring(index + NOTE_TIME_SPR.length());
				}
			}
			return !text.equals(note);
		}
		return false;
	}
	
	/** update the notepad field of mContact from the time label and the edited text */
	private void refreshNotepad() {
		// Rebuilds the stored string from the time label, the separator and the editor text. It
		// writes only when the content differs, so the stored time is not rewritten needlessly.
		if (isNotepadChanged()) {
			mNotepad.setNotepad(mTxtNoteTime.getText() + NOTE_TIME_SPR + mLineEditText.getText().toString());
		}
	}
	
	private void shareBySms() {      
	     // Opens the messaging app with the contact's share text as the SMS body.
	     Intent sendIntent = new Intent(Intent.ACTION_VIEW);
	     sendIntent.putExtra("sms_body", mContact.toShareString()); 
	     sendIntent.setType("vnd.android-dir/mms-sms");
	     try {
			startActivity(sendIntent);
		} catch (ActivityNotFoundException e) {
			shortToast(R.string.detail_msg_no_phone_software);
			L.e(TAG, "map: " + e.getLocalizedMessage());
		}
	}
	
	private void shareByEmailVCF() {
		String path = VCFHelper.exportAsVcard(mContact);
		if (path == null || !new File(path).canRead()) {
			shortToast(R.string.vcf_transfer_failure);
			return;
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, mContact.toShareString());
		Uri uri = Uri.parse("file://" + path);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			shortToast(R.string.detail_msg_no_mail_software);
		}
	}
	
	/**
	 * Same flow as the vCard share, but the file path comes from CSVHelper after exportAsCSV has
	 * run.
	 */
	private void shareByEmailCSV() {
		CSVHelper helper = new CSVHelper();
		helper.exportAsCSV(mContact);
		String path = helper.getPath();
		if (path == null || !new File(path).canRead()) {
			shortToast(R.string.csv_transfer_failure);
			return;
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, mContact.toShareString());
		Uri uri = Uri.parse("file://" + path);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			shortToast(R.string.detail_msg_no_mail_software);
		}
	}
	
	/** selected card side to edit: 0 front, 1 back */
	private int mEditCardSide;
	
	/**
	 * Offers camera or album as the source for a new card picture for the side in mEditCardSide.
	 * It then hands over to the capture screen and closes this one.
	 */
	private void editCard(int titleResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResId);
        builder.setItems(R.array.add_card_methods, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// The launching intent is copied so its other extras carry over. The contact id,
				// sync id and action flag 8 are set, and "select_from_preview" and "card_path" are
				// removed, so the previous picture selection is not passed on.
				Intent intent = new Intent(ContactDetailActivity.this.getIntent());
				intent.putExtra("contact_id", mContact.getId());
				intent.putExtra("contact_scid", mContact.getSyncId());
				intent.putExtra("intent_flag_action", 8);
				intent.removeExtra("select_from_preview");
				intent.removeExtra("card_path");
				
				switch (which) {
				case 0:
					// add card through camera
					intent.setClass(ContactDetailActivity.this, PreviewActivity.class);
					break;
				case 1:
					// add card through system album
					intent.setClass(ContactDetailActivity.this, SelectPictureActivity.class);
					break;
				default:
					// Any choice other than the two listed leaves without starting anything.
					return;
				}
				
				String path;
				if (mEditCardSide == 0) {
					path = mContact.getDefaultFrontPicPath();
				} else {
					path = mContact.getDefaultBackPicPath();
				}
				// When the side's current picture lies under the SD picture directory, the part
				// after that directory is passed as "card_name_current". For example,
				// PIC_PATH_IN_SDCARD + "a.jpg" gives "a.jpg".
				if (path.contains(Constants.PIC_PATH_IN_SDCARD)) {
					path = path.substring(Constants.PIC_PATH_IN_SDCARD.length());
					intent.putExtra("card_name_current", path);
				}
				startActivity(intent);
				finish();
			}
        }).create().show();
	}
	
	/** delete the contact */
	private void deleteContact() {
        // Asks for confirmation before deleting. A confirmed delete removes the contact from DB,
        // starts a sync if the network is up and broadcasts "scanner.action.local_delete". It then
        // updates the pager the same way the receiver does for a server delete: it closes when no
        // pages remain, steps back when the last page was removed, and otherwise shows the contact
        // that moved into the current index.
        Dialog d = CustomizedDialog.Builder(this, getString(R.string.confirm_delete)
        		, "", new CustomizedDialog.CustomizeDialogClickListener() {
					
					@Override
					public void onPositiveClick(View v, Dialog dialog) {
						dialog.dismiss();
						DB.get().delContact(mContact.getId());
						if (SyncUtil.get().isNetworkAvailable()) {
							startService(SyncService.getIntent(ContactDetailActivity.this));
						}
						
						Intent intent = new Intent("scanner.action.local_delete");
						intent.putExtra("contact_id", mContact.getId());
						sendBroadcast(intent);
						
				        // Neighbours are loaded before removal, so the page that takes over the
				        // current index is usually initialized.
				        getNeighboring(mContactIndex + 1);
				        getNeighboring(mContactIndex - 1);
						mPagerAdapter.deleteItem(mContact.getId());
						mTxtCardSum.setText(getString(
								  R.string.current_contact_position, mContactIndex + 1, mPagerAdapter.getCount()));
						
						if (mPagerAdapter.getCount() == 0) {
							finish();
						} else {
							L.d(TAG, "after remove: " + mContactIndex);
							
							if (mContactIndex == mPagerAdapter.getCount()) {
								// the last card was deleted, move to the previous one
								mViewPager.setCurrentItem(mContactIndex - 1);
							} else {
								if (mPagerItems.get(mContactIndex).isInitialized()) {
									mContact = mPagerItems.get(mContactIndex).getContact();
								} else {
									mContact = DB.get().getContact(mPagerItems.get(mContactIndex).getSyncCid());
									mPagerItems.get(mContactIndex).set(new PagerItemData(mContact));
								}
								fillViews();
							}
						}
					}
					
					@Override
					public void onNegativeClick(View v, Dialog dialog) {
						dialog.dismiss();
					}
				});
        
        d.show();
	}
	
	/**
	 * Rebuilds a contact from the file and lengths handed over in the "path" and "length" extras,
	 * the layout that sendToWx produces. It requires the SD card, because the card image is saved
	 * there. Every failure leaves mContact null, or at least logged, and onCreate then closes the
	 * screen.
	 */
	private void initFromWx() {
		if (!Env.isSdCardAvailable()) {
			Common.shortToast(R.string.sdcard_is_not_available);
			finish();
			return;
		}
		String filePath = getIntent().getStringExtra("path");
		if (TextUtils.isEmpty(filePath)) {
			Common.shortToast(R.string.wx_over_date);
			finish();
			return;
		}
		// "length" is "<json bytes>\n<image bytes>", matching the extInfo written by sendToWx.
		String[] length = getIntent().getStringExtra("length").split("\n");
		int mContactLength = Integer.parseInt(length[0]);
		int mCardLength = Integer.parseInt(length[1]);
		FileInputStream fis = null;
		FileOutputStream fos = null;
		Bitmap bitmap = null;
		Bitmap scaledBm = null;
		
		try {
			fis = new FileInputStream(filePath);
			byte[] mMessageBytes = new byte[mContactLength + mCardLength];
			fis.read(mMessageBytes);
			// The first mContactLength bytes are the JSON, decoded with the default charset that
			// sendToWx also used.
			String mContactString = new String(mMessageBytes, 0, mContactLength);
			Gson gson = new Gson();
			mContact = gson.fromJson(mContactString, Contact.class);
			if (mContact != null) {
				// The received contact gets a new sync id, so saving it creates a local record
				// separate from the sender's.
				mContact.setSyncCid(Contact.genSyncId());
				File directory = new File(Constants.PIC_PATH_IN_SDCARD);
				// The picture is stored under the local picture directory with only the file-name
				// part of the sender's front path. A null result rejects the whole contact.
				File file = getPictureFile(directory, mContact.getDefaultFrontPicPath());
				if (file == null) {
					mContact = null;
					return;
				}
				String picPath = file.getPath();
				ArrayList<ContactsContractEntities.NameCard> nameCards = new ArrayList<ContactsContractEntities.NameCard>();
				// The contact's cards are replaced by a single card pointing at the local picture
				// file.
				ContactsContractEntities.NameCard nameCard = new ContactsContractEntities.NameCard("", picPath, "");
				nameCards.add(nameCard);
				mContact.setNameCards(nameCards);
				PagerItemData item = new PagerItemData(mContact);
				mPagerItems.add(item);
				
				if (!directory.exists()) {
					directory.mkdirs();
				}
				fos = new FileOutputStream(file);
				// The image bytes start right after the JSON. They are decoded, scaled to 640x384
				// and written as JPEG at quality 100.
				bitmap = BitmapFactory.decodeByteArray(mMessageBytes, mContactLength, mCardLength);
				scaledBm = Bitmap.createScaledBitmap(bitmap, 640, 384, true);
				scaledBm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			}	
		} catch (StreamCorruptedException e) {
			L.e(TAG, "getFromWx: " + e.getLocalizedMessage());
		} catch (FileNotFoundException e) {
			L.e(TAG, "getFromWx: " + e.getLocalizedMessage());
		} catch (IOException e) {
			L.e(TAG, "getFromWx: " + e.getLocalizedMessage());
		} finally {
			try {
				// Both bitmaps and both streams are released in finally, which also runs after the
				// early return when no picture file could be made.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				if (scaledBm != null && !scaledBm.isRecycled()) {
					scaledBm.recycle();
				}
				if (fos != null) {
					fos.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				L.e(TAG, "getFromWx: " + e.getLocalizedMessage());
			}
		}
	}
	
	/** maps the file name of a received picture path into the given picture directory */
	private static File getPictureFile(File directory, String path) throws IOException {
		// Returns null for an empty path. Otherwise it keeps only the last name component of path
		// and resolves it inside directory, comparing canonical paths so the result stays within
		// that directory. For example, "/a/b/card.jpg" maps to directory/card.jpg.
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		File file = new File(directory, new File(path).getName());
		String base = directory.getCanonicalPath();
		if (!file.getCanonicalPath().startsWith(base + File.separator)) {
			return null;
		}
		return file;
	}

}
