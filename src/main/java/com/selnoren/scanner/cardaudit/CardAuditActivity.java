/*
 * Presents the fields recognized from a scanned business card for review, lets the user edit, add,
 * delete or move them between categories, and saves the result as a contact. onCreate takes the
 * recognition result from DataTruck, and fillSections spreads its items over ten section views
 * that map() indexes 0 to 9. Tapping an item highlights it, shows its crop of the card in a
 * scrolling strip and can read its value aloud. Edits and additions go through child activities
 * and come back as Tokens.Section objects in onActivityResult. Saving runs saveContact on a worker
 * thread, which reports back through mHandler messages; mIsSaving, the mFirstView/mLastView
 * highlight and the scroll offsets are state shared by these paths.
 */
package com.selnoren.scanner.cardaudit;

import a_vcard.android.util.Log;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.DataTruck;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.SaveContactToSystem;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.localaccount.AccountHelper;
import com.selnoren.scanner.localaccount.AccountInfo;
import com.selnoren.scanner.localaccount.GroupInfo;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.sound.SoundManager;
import com.selnoren.scanner.sound.TextToSpeechManager;
import com.selnoren.scanner.sync.SyncService;
import com.selnoren.scanner.sync.SyncUtil;
import com.selnoren.scanner.task.BaseAsyncTask;
import com.selnoren.scanner.track.IEvent;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.ContactData;
import com.selnoren.scanner.util.ContactScanner;
import com.selnoren.scanner.util.FileUtil;
import com.selnoren.scanner.util.ImageTool;
import com.selnoren.scanner.util.Item;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.Ref_Img_Data;
import com.selnoren.scanner.widget.CustomizedDialog;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Listens for its own button clicks and for item callbacks from CardAuditUIItem, which report a
 * tap, a tap on the more button, or a change of key.
 */
public class CardAuditActivity extends SherlockActivity implements
		View.OnClickListener, CardAuditUIItem.OnCardAuditUIItemClickListener, Tokens, IEvent {
	private static final String TAG = "CardAuditActivity";

	/**
	 * Message codes for mHandler. The save codes are posted from the worker thread in startSave,
	 * so the dialog and toast work that follows runs on the thread that owns the handler.
	 */
	private final static int MSG_SCROLL_AUDIT_IMG = 101;
	private final static int MSG_SAVE_CONTACT_SUC = 102;
	private final static int MSG_SAVE_CONTACT_OVER_USED = 103;
	private static final int MSG_SAVE_CONTACT_FAIL = 104;
	private static final int MSG_SAVE_TO_CARDCASE_SUCCESSFULLY_BUT_SYSTEM_FAILED = 106;

	/**
	 * Result codes that onActivityResult checks for REQUEST_CODE_AUDIT_EDIT (save or delete) and
	 * for REQUEST_CODE_AUDIT_EDIT_ADD (add).
	 */
	public static final int RESULT_CODE_AUDIT_EDIT_SAVE=301;
	public static final int RESULT_CODE_AUDIT_EDIT_DELETE=302;
	public static final int RESULT_CODE_AUDIT_EDIT_ADD=303;
	
	private final static int REQUEST_SELECT_ACCOUNT = 201;
	private final static int REQUEST_CODE_AUDIT_EDIT=202;
	private final static int REQUEST_CODE_AUDIT_EDIT_ADD=203;

	private LinearLayout mTopWrapper;
	private ImageView mTopImage;
	private Bitmap mBitmapTop;
	private ProgressDialog mProgressDialog;
	private HorizontalScrollView mHScrollView;
	private int mTouthcount;// 触摸计数，在0和1之间切换
	/**
	 * topImageVisible sets this to the scaled strip width plus 10, and the automatic scroll chain
	 * stops once mNowoffset reaches it.
	 */
	private int mOffset;// 代表滚动条的宽
	private int mNowoffset;// 代表当前位置
	private Boolean mOfftag;// 是否继续自动滚动顶部图片
	private ScrollView mScrollView;

	/**
	 * map() orders these as 0 name, 1 job title, 2 company, 3 phone, 4 email, 5 web, 6 address, 7
	 * postcode, 8 note, 9 QQ. getFirstView, getItemsByIndex and the numeric ids passed to
	 * getNotGroupedEditData use the same order.
	 */
	private CardAuditUISection mNameUISection;// 姓名
	private CardAuditUISection mJobtitleUISection;// 职务
	private CardAuditUISection mCompanyUISection;// 组织
	private CardAuditUISection mTelUISection;// 手机
	private CardAuditUISection mEmailUISection;// 邮箱
	private CardAuditUISection mAddressUISection;// 地址
	private CardAuditUISection mPostcodeUISection;// 邮编
	private CardAuditUISection mWebUISection;// 网址
	private CardAuditUISection mNoteUISection;// 备注
	private CardAuditUISection mQqUISection;// QQ

	/**
	 * mFirstView is the first item in section order and decides which crop is shown. mLastView is
	 * the item that currently has the pressed background, and
	 * performCommonCardAuditUIItemClickAction dereferences it without a null check.
	 */
	private CardAuditUIItem mFirstView;
	private CardAuditUIItem mLastView;
	private ImageButton mAdd;
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;
	private ArrayList<CardAuditUIItem> mItemsByIndex;
	/**
	 * Filled by the background task in onCreate and stays null until that task finishes. The group
	 * dialog edits the checked flags in place, and saveContact passes the list on to the contact
	 * writer.
	 */
	private ArrayList<GroupInfo> mKokGroups;
	private TextView mTxtGroup;
	/**
	 * Both are set only after saveContact has stored a contact. onDestroy then broadcasts a media
	 * scan of mPicturePath.
	 */
	private boolean mAddContactFlag = false;
	private String mPicturePath;

	/**
	 * Blocks a second save while one is in progress. The failure messages clear it; the success
	 * paths finish the activity instead.
	 */
	private boolean mIsSaving = false;

	private ContactData mRecogResult;

	private TextToSpeechManager mSpeech;

	private boolean mIsMute;
	private boolean mIsReadNum;

	/**
	 * Created while the activity is being constructed, so it handles messages on that thread's
	 * looper, which is the UI thread.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			// Each step scrolls to arg1 and, while still allowed, posts the next step one pixel
			// further on after 20 ms. A run from 0 to an mOffset of 170 therefore takes 170 steps,
			// about 3.4 seconds, and a touch that sets mOfftag to false ends it.
			case MSG_SCROLL_AUDIT_IMG:
				int pro = msg.arg1;
				mHScrollView.smoothScrollTo(pro, 0);
				if (mNowoffset < mOffset && mOfftag == true) {
					mNowoffset++;
					Message msg1 = new Message();
					msg1.what = MSG_SCROLL_AUDIT_IMG;
					msg1.arg1 = mNowoffset;
					mHandler.sendMessageDelayed(msg1, 20);
				}

				break;

			// The progress dialog is not dismissed here. finish() leads to onDestroy, which
			// dismisses it if it is still showing.
			case MSG_SAVE_CONTACT_SUC:
				L.t(App.get(), getString(R.string.c_saved));
				finish();
				break;
			
			case MSG_SAVE_CONTACT_OVER_USED:
				mProgressDialog.dismiss();
				mIsSaving = false;
				shortToast(R.string.over_used);
				break;

			case MSG_SAVE_CONTACT_FAIL:
				mIsSaving = false;
				mProgressDialog.dismiss();
				shortToast(R.string.cardaudit_f_info);
				break;

			// The contact was stored, because saveContact sends this only when the id is positive,
			// but none of the system save results was true. The activity closes anyway after a
			// long toast.
			case MSG_SAVE_TO_CARDCASE_SUCCESSFULLY_BUT_SYSTEM_FAILED:
				mIsSaving = false;
				mProgressDialog.dismiss();
				longToast(R.string.card_audit_save_auth_error);
				finish();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.card_audit);

		// The result is handed over only once and cleared straight away. A second onCreate would
		// read null and close with the error toast.
		mRecogResult = DataTruck.get().getrResult();
		L.d(TAG, "recResult ==> " + mRecogResult);

		DataTruck.get().cleanrResult();
		if (mRecogResult == null) {
			Common.shortToast(R.string.edit_error);
			finish();
			return;
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		KokActionBar kokActionBar = new KokActionBar(this,
				R.drawable.btn_back_selector);
		actionBar.setCustomView(kokActionBar);

		mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		mActionBarCenterViewUtil.addActionbarMiddleView(this, R.string.edit);

		// Leaving through the custom back button asks for confirmation. Confirming calls finish()
		// without saving, and cancelling only closes the dialog.
		kokActionBar.setButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CustomizedDialog
						.Builder(
								CardAuditActivity.this,
								getString(R.string.ok_verify),
								getString(R.string.c_is_save),
								new CustomizedDialog.CustomizeDialogClickListener() {

									@Override
									public void onPositiveClick(View v,
											Dialog dialog) {
										dialog.dismiss();
										finish();
									}

									@Override
									public void onNegativeClick(View v,
											Dialog dialog) {
										dialog.dismiss();
									}
								}).show();
			}
		});

		// 顶部图片布局
		mTopWrapper = (LinearLayout) findViewById(R.id.audit_layout_1);
		mTopImage = (ImageView) findViewById(R.id.audit_image);
		mHScrollView = (HorizontalScrollView) findViewById(R.id.audit_hscrollview);
		mScrollView = (ScrollView) findViewById(R.id.scroll_view);

		// The section views must be looked up before fillSections runs. addCardAuditUIItem uses
		// them through map() and reads mScrollView.
		mNameUISection = (CardAuditUISection) findViewById(R.id.audit_name_layout);
		mJobtitleUISection = (CardAuditUISection) findViewById(R.id.audit_jobtitle_layout);
		mCompanyUISection = (CardAuditUISection) findViewById(R.id.audit_company_layout);
		mTelUISection = (CardAuditUISection) findViewById(R.id.audit_tel_layout);
		mEmailUISection = (CardAuditUISection) findViewById(R.id.audit_email_layout);
		mAddressUISection = (CardAuditUISection) findViewById(R.id.audit_address_layout);
		mWebUISection = (CardAuditUISection) findViewById(R.id.audit_web_layout);
		mPostcodeUISection = (CardAuditUISection) findViewById(R.id.audit_postcode_layout);
		mNoteUISection = (CardAuditUISection) findViewById(R.id.audit_remark_layout);
		mQqUISection = (CardAuditUISection) findViewById(R.id.audit_qq_layout);

		mTxtGroup = (TextView) findViewById(R.id.txt_audit_group);
		mAdd = (ImageButton) findViewById(R.id.audit_add);

		// addCardAuditUIItem also sets mFirstView and shows the crop for the first item it adds,
		// so the strip is ready before the highlight below is applied.
		fillSections();

		mProgressDialog = new ProgressDialog(CardAuditActivity.this);
		mProgressDialog.setMessage(getString(R.string.c_saving));
		mProgressDialog.setCancelable(false);

		// getFirstView writes mFirstView itself. When no field was recognized it returns null, and
		// mLastView stays null.
		mFirstView = getFirstView();
		if (mFirstView != null) {
			mLastView = mFirstView;
			mLastView.setBackgroundResource(R.drawable.card_audit_item_pressed);
		}

		mSpeech = new TextToSpeechManager(App.get(), new TextToSpeechManager.OnInitListener() {
			@Override
			public void onInit() {

			}
		});

		// The preference defaults to true, so speech is on unless the user turned it off.
		mIsMute = !getSharePreference("open_tts", true);

		SoundManager.getInstance().initSounds(App.get());
		// Loads one sound for each digit and one for "m". The numbers-only reading mode in
		// onCardAuditUIItemClicked plays these.
		SoundManager.getInstance().loadSounds("0123456789m");
		SoundManager.getInstance().setVoiceDelay(0);
		SoundManager.getInstance().setVoiceSpeed_float(0.8f);
		SoundManager.getInstance().setVoiceDelay_ms(260);

		mIsReadNum = getSharePreference("tts_num_only", false);

		mAdd.setOnClickListener(this);
		mTxtGroup.setOnClickListener(this);

		// Toggles the automatic scroll. A call with the counter at 0 stops it, and the next call
		// resumes it from the current scroll position. The toggle runs once per delivered touch
		// event. Returning false lets the event go on to the views below.
		mTopImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mTouthcount == 0) {
					mOfftag = false;
					mTouthcount = 1;
				} else if (mTouthcount == 1) {
					mOfftag = true;
					mNowoffset = mHScrollView.getScrollX();
					mTouthcount = 0;
				}
				if (mNowoffset < mOffset && mOfftag == true) {
					mNowoffset++;
					Message msg = new Message();
					msg.what = MSG_SCROLL_AUDIT_IMG;
					msg.arg1 = mNowoffset;
					// Clearing pending steps first keeps only one scroll chain running.
					mHandler.removeMessages(MSG_SCROLL_AUDIT_IMG);
					mHandler.sendMessageDelayed(msg, 20);

				}
				return false;
			}
		});

		// Loads the groups off the UI thread. The group picker is shown only if at least one group
		// exists. A positive "group_id" extra other than DB.GROUP_NOT_IN_ANY preselects the group
		// with that id.
		new BaseAsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				return AccountHelper.getKokGroup();
			}

			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				mKokGroups = (ArrayList<GroupInfo>) result;
				if (!ArrayUtils.isEmpty(mKokGroups)) {
					findViewById(R.id.lnr_audit_group_container)
							.setVisibility(View.VISIBLE);

					// 设置外部分组默认选中项
					long groupId = getIntent().getLongExtra("group_id", -1);

					if (groupId > 0 && groupId != 0
							&& groupId != DB.GROUP_NOT_IN_ANY) {
						for (GroupInfo kokgroup : mKokGroups) {
							if (kokgroup.getGroupId() == groupId) {
								kokgroup.setChecked(true);
							}
						}
					}
				}
			};
		}.execute();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops speech and digit playback so that neither keeps going while the screen is not in
		// front.
		if (mSpeech != null) {
			mSpeech.stop();
		}
		SoundManager.getInstance().stopPlay();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mSpeech != null) {
			mSpeech.shutdown();
			mSpeech = null;
		}
		if (mTopImage != null) {
			mTopImage.setImageBitmap(null);
		}
		if (mHScrollView != null) {
			mHScrollView.removeAllViews();
		}
		// Runs only after a successful save, using the path recorded by saveContact.
		if (mAddContactFlag) {
			onCreateMediaScanner();
			mAddContactFlag = false;
		}

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (mActionBarCenterViewUtil != null) {
			mActionBarCenterViewUtil.removeActionbarMiddleView();
		}

		DataTruck.get().cleanCapImgData();
		
		L.endRecord();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared before it is inflated again, because this is called each time the
		// menu is prepared and would otherwise add duplicate items.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.card_audit, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.card_audit_save:
			// The accounts are stored as a JSON list. With none stored, the user picks them in
			// SelectAccountActivity, and onActivityResult then starts the save. The TypeToken
			// gives Gson the element type, which erasure would otherwise lose.
			String localAccountItems = Common.getPreference(
					"selected_local_accounts", "");
			if (TextUtils.isEmpty(localAccountItems)) {
				startActivityForResult(new Intent(this,
						SelectAccountActivity.class), REQUEST_SELECT_ACCOUNT);

			} else {
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<AccountInfo>>() {
				}.getType();
				ArrayList<AccountInfo> accountItems = gson.fromJson(
						localAccountItems, type);

				startSave(accountItems);
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the first call while mIsSaving is false does anything. The progress dialog cannot be
	 * cancelled, so the user waits for one of the handler messages that end the save.
	 */
	private void startSave(final ArrayList<AccountInfo> accountItems) {
		if (!mIsSaving) {
			mIsSaving = true;

			L.d(TAG, "audit_submit");
			mProgressDialog.show();
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);

			new Thread() {

				@Override
				public void run() {
					Log.i("", "");
				}
			}.start();

			// 保存名片数据
			new Thread() {
				@Override
				public void run() {
					// Any exception thrown during the save becomes MSG_SAVE_CONTACT_FAIL, which
					// clears mIsSaving and dismisses the dialog on the handler's thread.
					try {
						saveContact(accountItems);
					} catch (Exception e) {
						L.e(TAG, "auditSava:" + e.getLocalizedMessage());
						mHandler.sendEmptyMessage(MSG_SAVE_CONTACT_FAIL);
					}
				}
			}.start();
		}
	}

	/**
	 * Runs on the worker thread. Ids 3, 4, 5, 8 and 9 pick the phone, email, web, note and QQ
	 * sections through map(). Company is merged with job title, and address with postcode. The
	 * nickname is always null.
	 */
	private void saveContact(ArrayList<AccountInfo> items) {
		String contactSyncId = Contact.genSyncId();
		L.d(TAG, "saveContact!!  " + contactSyncId);
		String name = getNameEditData();
		ArrayList<HashMap<String, String>> phoneListData = getNotGroupedEditData(3);
		ArrayList<HashMap<String, String>> orgListData = getOrganizationEditData();
		ArrayList<HashMap<String, String>> emailListData = getNotGroupedEditData(4);
		ArrayList<HashMap<String, String>> webListData = getNotGroupedEditData(5);
		ArrayList<HashMap<String, String>> addressListData = getAddressEditData();
		ArrayList<HashMap<String, String>> noteListData = getNotGroupedEditData(8);
		ArrayList<HashMap<String, String>> qqListData = getNotGroupedEditData(9);
		String nikeName = null;

		// The chosen accounts are stored first, so the next save reads them from preferences and
		// skips the account picker.
		AccountHelper.saveSelectedAccounts(items);

		SaveContactToSystem savecontent = new SaveContactToSystem();
		// Returns null when there is no temporary picture or it could not be moved. The contact is
		// then saved with a null picture path.
		String path = renamePicture(contactSyncId);
		L.d(TAG, "saved!!  " + path);
		ArrayList<Boolean> saveTosys=new ArrayList<Boolean>();
		Contact contact = savecontent.saveContact(name, nikeName,
				contactSyncId, path, phoneListData, orgListData,
				emailListData, webListData, addressListData, noteListData,
				qqListData, mKokGroups, items,saveTosys);

		// When no group is checked, or the groups never loaded so this is null, a valid "group_id"
		// from the intent is used as the group instead.
		final long[] checkedList = getCheckedKokGroupList(mKokGroups);
		final long groupId = getIntent().getLongExtra("group_id", -1);

		if (contact.getId() > 0) {
			if ((checkedList == null || checkedList.length == 0)
					&& groupId > 0 && groupId != 0
					&& groupId != DB.GROUP_NOT_IN_ANY) {
				DB.get().addContactToGroup(contact.getId(), groupId);
			}
			// This makes onDestroy request a media scan of the saved picture.
			mPicturePath = path;
			mAddContactFlag = true;

			// Background sync is started only when the network is available. The broadcast below
			// is sent in either case.
			if (SyncUtil.get().isNetworkAvailable()) {
				startService(SyncService.getIntent(this));
			}
			sendBroadcast(new Intent("scanner.action.local_add").putExtra(
					"contact_id", contact.getId()).putExtra(
					"group_id_list", checkedList).putExtra("group_id", groupId));

			// OR of every system save result. For example [false, true] gives true. An empty list
			// gives false, which takes the "saved, but system failed" path.
			boolean systemSuc=false;
			for(Boolean b:saveTosys){
				systemSuc|=b;
			}
			L.d(TAG, "SYSTEM"+saveTosys);
			L.d(TAG, "SYSTEM"+systemSuc);

			if (!systemSuc) {
				mHandler.sendEmptyMessage(MSG_SAVE_TO_CARDCASE_SUCCESSFULLY_BUT_SYSTEM_FAILED);
				return;
			}
			mHandler.sendEmptyMessage(MSG_SAVE_CONTACT_SUC);
		} else {
			mHandler.sendEmptyMessage(MSG_SAVE_CONTACT_FAIL);
		}
	}

	/**
	 * Moves the temporary picture to "<syncId>.jpg" in Constants.PIC_PATH_IN_SDCARD, creating the
	 * folder if needed, and stores the new path back into the intent extra. It returns null if the
	 * extra is empty, the file is missing or the rename fails.
	 */
	private String renamePicture(String contactSyncId) {
		String path = getIntent().getStringExtra("temp_pic_path");
		L.d(TAG, "savePicture-->path=" + path);
		String s = null;

		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()) {
				L.d(TAG, "savePicture file exists!");
				File directory = new File(Constants.PIC_PATH_IN_SDCARD);
				if (!directory.exists()) {
					directory.mkdirs();
				}
				File newFile = new File(directory, contactSyncId + ".jpg");
				if (file.renameTo(newFile)) {
					s = newFile.getAbsolutePath();
					getIntent().putExtra("temp_pic_path", s);
				}
			}
		}
		return s;
	}

	/**
	 * The category index doubles as the section id for map(), so Tokens.UiCategory must list its
	 * categories in map()'s order. Each item's key is replaced by its display name before the item
	 * is added without animation.
	 */
	private void fillSections() {
		for (int sectionId = 0; sectionId < Tokens.UiCategory.getCatsCount(); sectionId++) {
			ArrayList<Item> groupedItems = getUIGroupedEngineRecognizedResult(Tokens.UiCategory
					.getCat(sectionId));

			if (groupedItems != null) {
				int len = groupedItems.size();
				for (int sectionItemIndex = 0; sectionItemIndex < len; sectionItemIndex++) {

					Item item = groupedItems.get(sectionItemIndex);

					item.setKey(Tokens.EngineCategory.getCatDispalyName(item.getKey()));

					addCardAuditUIItem(true, sectionId,
							groupedItems.get(sectionItemIndex));

				}
			}
		}
	}

	/**
	 * The limit counts as reached only when both thresholds are met. For example, 120 used in
	 * total with 2 this week gives false, and 120 with 3 this week gives true.
	 */
	private boolean usageLimitionIsReached() {
		final int MAX_FREE_NUMBER = 100;
		final int MAX_PER_WEEK_AFTER_EXCESSED = 3;

		ContactScanner.KokContactsSumup sumup = getMixedupKokContactsSumup();

		L.d(TAG, "已用总数：" + sumup.TotalNumber + " 本周使用数：" + sumup.NumberOfThisWeek);
		L.d(TAG, "总剩余：" + (MAX_FREE_NUMBER - sumup.TotalNumber) + " 本周剩余："
				+ (MAX_PER_WEEK_AFTER_EXCESSED - sumup.NumberOfThisWeek));
		return sumup.TotalNumber >= MAX_FREE_NUMBER
				&& sumup.NumberOfThisWeek >= MAX_PER_WEEK_AFTER_EXCESSED;
	}

	// 混合两个地方对比取较大的值
	private ContactScanner.KokContactsSumup getMixedupKokContactsSumup() {
		// Each count is the larger of the SD card value and the application value. For example,
		// totals 40 and 55 give 55. The merged object is written back to the SD card on its own
		// thread and also returned.
		ContactScanner.KokContactsSumup mSdCardNum = FileUtil.getKokContactSumupFromSdCard();
		ContactScanner.KokContactsSumup mContactScannerNum = ((App) this.getApplication())
				.getKokContactSumup();

		final ContactScanner.KokContactsSumup sumup = new ContactScanner.KokContactsSumup();
		sumup.TotalNumber = Math.max(mSdCardNum.TotalNumber,
				mContactScannerNum.TotalNumber);
		sumup.NumberOfThisWeek = Math.max(mSdCardNum.NumberOfThisWeek,
				mContactScannerNum.NumberOfThisWeek);

		new Thread(new Runnable() {
			@Override
			public void run() {
				FileUtil.writeKokConatctSumupToSdCard(sumup);
			}
		}).start();

		return sumup;
	}

	// 顶部显示名片原图中对应的区域，按固定高度等比缩放
	private void topImageVisible(Ref_Img_Data rid) {
		// Without a result or reference data, the placeholder drawable is shown and the previous
		// strip bitmap is recycled.
		if (mRecogResult == null || rid == null) {
			mTopImage.setImageResource(R.drawable.user_add_text);
			if (mBitmapTop != null && !mBitmapTop.isRecycled()) {
				mBitmapTop.recycle();
			}
			return;
		}

		byte[] srcData = rid.getData();
		if (srcData == null || srcData.length < 1) {
			mTopImage.setImageResource(R.drawable.user_add_text);
			if (mBitmapTop != null && !mBitmapTop.isRecycled()) {
				mBitmapTop.recycle();
			}
			return;
		}
		int width = rid.getWidth();
		int height = rid.getHeight();
		float ratio = (float) width / height;
		// Every crop is scaled to this height in pixels, and its width keeps the region's aspect
		// ratio.
		int useheight = 40;// 目标高度

		// The raw bytes are converted to pixels and rotated, then drawn with the region's stated
		// width and height.
		int[] pixels = ImageTool.rawToPixels(srcData);
		pixels = ImageTool.rotatePixels(pixels, width, height);

		Bitmap bitmap = null;
		Bitmap scaledBitmap;
		// On OutOfMemoryError the whole strip is hidden and the old bitmap is kept. The finally
		// block recycles the full-size intermediate bitmap on every path, success included.
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			scaledBitmap = Bitmap.createScaledBitmap(bitmap,
					(int) (useheight * ratio), useheight, true);
		} catch (OutOfMemoryError e) {
			mTopWrapper.setVisibility(View.GONE);
			mTopImage.setVisibility(View.GONE);
			return;
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}

		mTopWrapper.setVisibility(View.VISIBLE);
		mTopImage.setVisibility(View.VISIBLE);
		mTopImage.setImageBitmap(scaledBitmap);
		if (mBitmapTop != null && !mBitmapTop.isRecycled()) {
			mBitmapTop.recycle();
		}
		mBitmapTop = scaledBitmap;
		// The scroll range is the scaled width plus 10. A 200x50 region gives ratio 4.0, a 160x40
		// bitmap and mOffset 170.
		mOffset = 10 + (int) (useheight * ratio);
		// Restarts the scroll from the current mNowoffset. performCommonCardAuditUIItemClickAction
		// resets that offset to 0 before calling here.
		if (mOffset > 0) {
			Message msg = new Message();
			msg.what = MSG_SCROLL_AUDIT_IMG;
			msg.arg1 = mNowoffset;
			mOfftag = true;
			mHandler.removeMessages(MSG_SCROLL_AUDIT_IMG);
			mHandler.sendMessage(msg);
			mTouthcount = 0;
		}
	}

	// 获取某一组的原始识别结果
	private ArrayList<Item> getUIGroupedEngineRecognizedResult(
			String uiCategory) {
		// An empty category gives null, and fillSections then skips that section.
		return TextUtils.isEmpty(uiCategory) ? null : mRecogResult
				.getByKeys(Tokens.UiCategory.getGroupedEngineKeys(uiCategory));
	}

	private CardAuditUISection map(int sectionId) {
		// Ids outside 0 to the category count minus 1 throw, so a bad Section id coming back from
		// a child screen fails here.
		if (sectionId >= Tokens.UiCategory.getCatsCount() || sectionId < 0) {
			throw new IllegalArgumentException("map() index is too big");
		}

		CardAuditUISection ui = null;
		switch (sectionId) {
		case 0:
			ui = mNameUISection;
			break;
		case 1:
			ui = mJobtitleUISection;
			break;
		case 2:
			ui = mCompanyUISection;
			break;
		case 3:
			ui = mTelUISection;
			break;
		case 4:
			ui = mEmailUISection;
			break;
		case 5:
			ui = mWebUISection;
			break;
		case 6:
			ui = mAddressUISection;
			break;
		case 7:
			ui = mPostcodeUISection;
			break;
		case 8:
			ui = mNoteUISection;
			break;
		case 9:
			ui = mQqUISection;
			break;
		default:
			ui=null;
			break;
		}
		return ui;
	}

	/**
	 * Adds the view and shows its section. With firstTime false, as for items added or moved
	 * later, the item gets focus and slides in, and once the animation ends it is treated like a
	 * tap. The first item ever added also becomes mFirstView and shows its crop.
	 */
	private void addCardAuditUIItem(Boolean firstTime, int sectionId,
			Item item) {
		final CardAuditUIItem cb = new CardAuditUIItem(this);

		cb.setItem(item);
		cb.setSectionId(sectionId);
		CardAuditUISection section = map(sectionId);
		section.addView(cb);
		section.setVisibility(View.VISIBLE);
		
		int[] loc= new int[2];
		mScrollView.getLocationOnScreen(loc);

		int[] location = new int[2];
		cb.getLocationOnScreen(location);
		L.d("mScrollView", Arrays.toString(location), App.sHeight);

		// Scrolls when the new item's screen y lies above the scroll view's top, or below the
		// screen height minus that top minus a 20 px margin.
		if (location[1] < loc[1]
				|| location[1] > App.sHeight - loc[1] - 20) {
			mScrollView.scrollTo(location[0], location[1]);
		}

		if (!firstTime) {
			cb.requestFocus();

			getItemsByIndex();

			Animation anim = AnimationUtils.loadAnimation(App.get(),
					R.anim.edit_left_in);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					performCommonCardAuditUIItemClickAction(cb);
				}
			});
			cb.startAnimation(anim);
		}

		if (mFirstView == null) {
			mFirstView = cb;
			topImageVisible(item.getRefImgData());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_SELECT_ACCOUNT:
			if (resultCode == SelectAccountActivity.RESULT_SAVE) {
				// On RESULT_SAVE the selection screen returns the accounts as JSON, parsed the
				// same way as the stored preference.
				String items = data.getStringExtra("account_infos");
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<AccountInfo>>() {
				}.getType();
				ArrayList<AccountInfo> accountItems = gson.fromJson(items, type);
				startSave(accountItems);
			}
			break;
		case REQUEST_CODE_AUDIT_EDIT:
			// The returned Section carries the section id and the item index within that section,
			// and both address the view to change.
			if (data != null) {
				Serializable obj = data.getSerializableExtra("section");
				if (obj != null) {
					final Tokens.Section section = (Tokens.Section) obj;
					final CardAuditUISection uiSection = map(section.id);
					if (uiSection != null) {
						switch (resultCode) {
						case RESULT_CODE_AUDIT_EDIT_SAVE:
							uiSection.getChildAt(section.itemIndex).setSection(
									section);
							mLastView
									.setBackgroundResource(R.drawable.card_audit_item_pressed);

							Animation animation = AnimationUtils.loadAnimation(
									App.get(), R.anim.edit_update);
							uiSection.getChildAt(section.itemIndex)
									.startAnimation(animation);
							break;
						// The view is removed 100 ms after its slide-out ends. Because the
						// animation fills after, it stays hidden until then. The first item in
						// section order is then highlighted and shows its crop.
						case RESULT_CODE_AUDIT_EDIT_DELETE:
							CardAuditUIItem item = uiSection
									.getChildAt(section.itemIndex);

							getItemsByIndex();

							Animation anim = AnimationUtils.loadAnimation(
									App.get(), R.anim.edit_left_out);
							anim.setFillAfter(true);
							anim.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {

									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											uiSection
													.removeViewAt(section.itemIndex);
											mFirstView = getFirstView();
											if (mFirstView != null) {
												mFirstView
														.setBackgroundResource(R.drawable.card_audit_item_pressed);
												topImageVisible(mFirstView
														.getItem()
														.getRefImgData());
												mLastView = mFirstView;
											}
										}
									}, 100);
								}
							});
							item.startAnimation(anim);

					
							break;
						}
						break;
					}
				}

			}
			// Both edit request codes return here without calling super.
			return;
		case REQUEST_CODE_AUDIT_EDIT_ADD:
			if (data != null) {
				Serializable obj = data.getSerializableExtra("section");
				if (obj != null) {
					final Tokens.Section section = (Tokens.Section) obj;
					final CardAuditUISection uiSection = map(section.id);
					if (uiSection !=null) {
						switch (resultCode) {
						case RESULT_CODE_AUDIT_EDIT_ADD:
							addCardAuditUIItem(false, section.id,
									section.toItem());
							// The added item has no reference image, so the placeholder is shown
							// and the new last item in its section gets the highlight.
							mLastView = uiSection.getLastView();
							mLastView
									.setBackgroundResource(R.drawable.card_audit_item_pressed);
							topImageVisible(null);
							break;

						}
						break;
					}
				}
			}
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the item's crop, moves the highlight from mLastView to this item and restarts the
	 * scroll from 0. mLastView must not be null here.
	 */
	private void performCommonCardAuditUIItemClickAction(CardAuditUIItem cb) {
		topImageVisible(cb.getItem().getRefImgData());

		mLastView.setBackgroundResource(R.color.transparent);
		cb.setBackgroundResource(R.drawable.card_audit_item_pressed);
		mLastView = cb;

		mNowoffset = 0;
	}

	@Override
	public void onCardAuditUIItemClicked(CardAuditUIItem cb) {
		performCommonCardAuditUIItemClickAction(cb);

		// Nothing is read aloud when muted. Otherwise either full speech is used, with any current
		// utterance stopped first, or the value's characters are played one by one from the digit
		// sounds.
		if (!mIsMute) {
			String readstr = cb.getValue();
			// In numbers-only mode the digits are played from the loaded digit sounds.
			if (!mIsReadNum) {
				mSpeech.stop();
				mSpeech.speak(readstr);
			} else {
				SoundManager.getInstance().asyn_playMutilSounds(readstr.toCharArray());
			}
		}
	}

	@Override
	public void onCardAuditUIItemMoreClick(CardAuditUIItem cb) {
		performCommonCardAuditUIItemClickAction(cb);

		// The edit screen gets the item's reference image and a Section built from the item's
		// section id, tag, key and value. Its answer comes back under REQUEST_CODE_AUDIT_EDIT.
		Intent intent = new Intent(CardAuditActivity.this,
				CardAuditEditActivity.class);
		intent.putExtra("refImg", cb.getItem().getRefImgData());
		intent.putExtra("section",
				new Tokens.Section(cb.getSectionId(), cb.getTag(), cb.getKey(),
						cb.getValue()));
		intent.putExtra("flag", FLAG_ACTION_CARD_AUDIT_EDIT);

		startActivityForResult(intent, REQUEST_CODE_AUDIT_EDIT);
	}

	@Override
	public void onCardAuditUIItemKeyChanged(final CardAuditUIItem cb) {
		performCommonCardAuditUIItemClickAction(cb);

		// When the new key belongs to another category, the item slides out and, 200 ms after the
		// animation, is rebuilt in the new section with the same key, value and reference image. A
		// key that stays in the same category moves nothing.
		final int newSectionId = Tokens.UiCategory.getSectionId(cb.getKey());
		if (newSectionId != cb.getSectionId()) {
			final CardAuditUISection uiSection = map(cb.getSectionId());

			getItemsByIndex();

			Animation anim = AnimationUtils.loadAnimation(App.get(),
					R.anim.edit_left_out);
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							uiSection.removeView(cb);
							addCardAuditUIItem(
									false,
									newSectionId,
									new Item(cb.getKey(), cb.getValue(), cb
											.getItem().getRefImgData()));
								
							mFirstView = getFirstView();

						}
					}, 200);
				}
			});
			cb.startAnimation(anim);
		}

	}

	/**
	 * 姓名
	 */
	private String getNameEditData() {
		String name = "";
		String cValue;
		for (CardAuditUIItem cBut : mNameUISection) {
			cValue = cBut.getValue().trim();
			name = cValue;
		}
		return name;
	}
	/**
	 * 地址信息
	 */
	private ArrayList<HashMap<String, String>> getAddressEditData() {

		ArrayList<HashMap<String, String>> addressData = new ArrayList<HashMap<String, String>>();
		// 地址信息 key,value,邮编
		ArrayList<String> addressKey = new ArrayList<String>();
		ArrayList<String> addressValue = new ArrayList<String>();
		ArrayList<String> postcodeValue = new ArrayList<String>();
		for (CardAuditUIItem cadditem : mAddressUISection) {
			addressKey.add(cadditem.getKey());
			addressValue.add(cadditem.getValue());
		}
		for (CardAuditUIItem cpostcodeitem : mPostcodeUISection) {
			postcodeValue.add(cpostcodeitem.getValue());
		}

		if (addressValue.size() != 0 || postcodeValue.size() != 0) {
			for (int i = 0; i < addressValue.size()
					|| i < postcodeValue.size(); i++) {
				HashMap<String, String> hashmap = new HashMap<String, String>();
				String type = ArrayUtils.safeGet(addressKey, i);
				String street = ArrayUtils.safeGet(addressValue, i);
				String postcode = ArrayUtils.safeGet(postcodeValue, i);
				hashmap.put("fieldType", type);
				hashmap.put("fieldStreet", street);
				hashmap.put("fieldCITY", "");
				hashmap.put("fieldProvince", "");
				hashmap.put("fieldPostcode", postcode);
				addressData.add(hashmap);
			}
		}

		return addressData;
	}

	/**
	 * 组织机构信息
	 */
	private ArrayList<HashMap<String, String>> getOrganizationEditData() {
		ArrayList<HashMap<String, String>> orgData = new ArrayList<HashMap<String, String>>();
		ArrayList<String> companykeys = new ArrayList<String>();
		ArrayList<String> companyvalues = new ArrayList<String>();
		ArrayList<String> jobTitles = new ArrayList<String>();

		for (CardAuditUIItem c : mCompanyUISection) {
			companykeys.add(c.getKey());
			companyvalues.add(c.getValue());
		}
		for (CardAuditUIItem c : mJobtitleUISection) {
			jobTitles.add(c.getValue());
		}

		if (companyvalues.size() != 0 || jobTitles.size() != 0) {
			for (int i = 0; i < companyvalues.size() || i < jobTitles.size(); i++) {
				HashMap<String, String> hashmap = new HashMap<String, String>(3);
				hashmap.put("fieldType", ArrayUtils.safeGet(companykeys, i));
				hashmap.put("fieldCompany",
						ArrayUtils.safeGet(companyvalues, i));
				hashmap.put("fieldJobtitle", ArrayUtils.safeGet(jobTitles, i));
				orgData.add(hashmap);
			}
		}
		return orgData;
	}

	/**
	 * 其他信息
	 */
	private ArrayList<HashMap<String, String>> getNotGroupedEditData(int sectionId) {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> hashmap;
		for (CardAuditUIItem cb : map(sectionId)) {

			hashmap = new HashMap<String, String>();
			hashmap.put("fieldType", cb.getKey().trim());
			hashmap.put("fieldName", cb.getValue());
			data.add(hashmap);
		}
		return data;
	}

	/**
	 * Returns null for a null or empty list. Otherwise it returns the ids of the checked groups,
	 * which can be an empty array.
	 */
	private long[] getCheckedKokGroupList(ArrayList<GroupInfo> groupList) {
		if (!ArrayUtils.isEmpty(groupList)) {
			ArrayList<Long> groupIds = new ArrayList<Long>();
			for (GroupInfo info : groupList) {
				if (info.isChecked()) {
					groupIds.add(info.getGroupId());
				}
			}

			long[] checkedKokGroupList = new long[groupIds.size()];
			int index = 0;
			for (Long id : groupIds) {
				checkedKokGroupList[index++] = id;
			}
			return checkedKokGroupList;
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.txt_audit_group:

				// The adapter copies the list but shares its GroupInfo objects, so checkbox taps
				// change mKokGroups directly. Cancelling restores the flags captured below, and
				// confirming refills mKokGroups from those same objects.
				final ListView listView = new ListView(this);
				listView.setSelector(android.R.color.transparent);
				listView.setDividerHeight(0);

				final KokGroupsBaseAdapter adapter = new KokGroupsBaseAdapter(
						mKokGroups);
				listView.setAdapter(adapter);
				final boolean[] checkedBefore = new boolean[adapter.getCount()];
				for (int i = 0; i < checkedBefore.length; i++) {
					checkedBefore[i] = adapter.getItem(i).isChecked();
				}

				Dialog dlg = CustomizedDialog.Builder(this,
						getString(R.string.audit_account_kok_group), listView,
						new CustomizedDialog.CustomizeDialogClickListener() {

							@Override
							public void onPositiveClick(View v, Dialog dialog) {
								dialog.dismiss();
								mKokGroups.clear();
								mKokGroups.addAll(adapter.getGroups());
							}

							@Override
							public void onNegativeClick(View v, Dialog dialog) {
								dialog.dismiss();
								for (int i = 0; i < checkedBefore.length; i++) {
									adapter.getItem(i).setChecked(checkedBefore[i]);
								}
							}
						});
				dlg.show();
				break;

			case R.id.audit_add: {
				Intent intent = new Intent(CardAuditActivity.this,
						CardAuditAddActivity.class);
				// Tells the add screen whether a name item already exists. The highlight is
				// removed while the add screen is open.
				intent.putExtra("hasName", mNameUISection.getChildCount() > 0);

				startActivityForResult(intent, REQUEST_CODE_AUDIT_EDIT_ADD);
				if (mLastView != null) {
					mLastView.setBackgroundResource(R.color.transparent);
				}
			}
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is only tracked here, and onKeyUp shows the confirmation dialog. The volume keys
		// change SoundManager's volume and are consumed in both key handlers.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			event.startTracking();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			SoundManager.getInstance().RaiseVolume();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

			SoundManager.getInstance().LowerVolume();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
				&& !event.isCanceled()) {

			CustomizedDialog.Builder(CardAuditActivity.this,
					getString(R.string.ok_verify),
					getString(R.string.c_is_save),
					new CustomizedDialog.CustomizeDialogClickListener() {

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
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
		} else {
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}

	/**
	 * Holds its own list of the same GroupInfo objects. A null or empty source gives an empty
	 * list.
	 */
	class KokGroupsBaseAdapter extends BaseAdapter {

		private ArrayList<GroupInfo> mGroups = new ArrayList<GroupInfo>();

		public KokGroupsBaseAdapter(ArrayList<GroupInfo> kokGroups) {

			if (!ArrayUtils.isEmpty(kokGroups)) {
				mGroups.addAll(kokGroups);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public GroupInfo getItem(int position) {
			return mGroups.get(position);
		}

		@Override
		public int getCount() {
			return mGroups.size();
		}

		public ArrayList<GroupInfo> getGroups() {
			return mGroups;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(App.get(),
						R.layout.card_audit_select_group_item, null);
			}

			TextView casg_txt = (TextView) convertView
					.findViewById(R.id.casg_item_txt);

			String content = mGroups.get(position).getTitle();
			// A group without a title is shown with a placeholder string.
			if (TextUtils.isEmpty(content)) {
				content = App.get().getString(
						R.string.audit_account_group_null);
			}
			casg_txt.setText(content);

			final CheckBox check = (CheckBox) convertView
					.findViewById(R.id.casg_item_check);

			check.setChecked(mGroups.get(position).isChecked());

			// The click listener is set again on each bind, so a recycled row toggles the group at
			// its current position.
			convertView.findViewById(R.id.casg_item_lay_out).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mGroups.get(position).changeChecked();
							check.setChecked(mGroups.get(position).isChecked());
						}
					});

			return convertView;
		}
	}

	/**
	 * Returns the first child of the first non-empty section in map() order and also stores it in
	 * mFirstView. It returns null when every section is empty.
	 */
	private CardAuditUIItem getFirstView() {

		if (!ArrayUtils.isEmpty(mNameUISection)) {
			mFirstView = mNameUISection.getChildAt(0);
		} else if (!ArrayUtils.isEmpty(mJobtitleUISection)) {
			mFirstView = mJobtitleUISection.getChildAt(0);
		} else if (!ArrayUtils.isEmpty(mCompanyUISection)) {
			mFirstView = mCompanyUISection.getChildAt(0);
		} else if (!ArrayUtils.isEmpty(mTelUISection)) {
			mFirstView = mTelUISection.getChildAt(0);
		} else if (!ArrayUtils.isEmpty(mEmailUISection)) {
			mFirstView = mEmailUISection.getChildAt(0);
		} else if (!ArrayUtils.isEmpty(mWebUISection)) {
			mFirstView = mWebUISection.getChildAt(0);
		} else if (!ArrayUtils.isEmpty(mAddressUISection)) {
			mFirstView = mAddressUISection.getChildAt(0);
		} else if (!ArrayUtils.isEmpty(mPostcodeUISection)) {
			mFirstView = mPostcodeUISection.getChildAt(0);
		} else if (!ArrayUtils.isEmpty(mNoteUISection)) {
			mFirstView = mNoteUISection.getChildAt(0);
		} else if (!ArrayUtils.isEmpty(mQqUISection)) {
			mFirstView = mQqUISection.getChildAt(0);
		} else {
			mFirstView = null;
		}
		return mFirstView;
	}

	/**
	 * Rebuilds the flat list of all items in map() order on each call.
	 */
	private ArrayList<CardAuditUIItem> getItemsByIndex() {
		mItemsByIndex = new ArrayList<CardAuditUIItem>();

		for (CardAuditUIItem item : mNameUISection) {
			mItemsByIndex.add(item);
		}
		for (CardAuditUIItem item : mJobtitleUISection) {
			mItemsByIndex.add(item);
		}
		for (CardAuditUIItem item : mCompanyUISection) {
			mItemsByIndex.add(item);
		}
		for (CardAuditUIItem item : mTelUISection) {
			mItemsByIndex.add(item);
		}
		for (CardAuditUIItem item : mEmailUISection) {
			mItemsByIndex.add(item);
		}
		for (CardAuditUIItem item : mWebUISection) {
			mItemsByIndex.add(item);
		}
		for (CardAuditUIItem item : mAddressUISection) {
			mItemsByIndex.add(item);
		}
		for (CardAuditUIItem item : mPostcodeUISection) {
			mItemsByIndex.add(item);
		}
		for (CardAuditUIItem item : mNoteUISection) {
			mItemsByIndex.add(item);
		}
		for (CardAuditUIItem item : mQqUISection) {
			mItemsByIndex.add(item);
		}
		return mItemsByIndex;
	}

	/**
	 * Asks the media scanner to scan the renamed card picture, so it becomes visible. Without a
	 * picture the SD card root is passed.
	 */
	private void onCreateMediaScanner() {
		sendBroadcast(new Intent(
				"android.intent.action.MEDIA_SCANNER_SCAN_FILE",
				TextUtils.isEmpty(mPicturePath) ? Uri.parse("file://" + Constants.SDCARD)
						: Uri.fromFile(new File(mPicturePath))));
	}
}
