/*
 * Shows the contact card list with a search header, a collapsible group sidebar, a multi-select
 * batch mode (delete, email, SMS, export, add to group) and long-press dragging of a row onto a
 * sidebar group. Contacts load off the UI thread in ContactLoader and reach ContactsAdapter
 * through setData, while a broadcast receiver registered in onCreate patches single rows in place
 * and animates them. One Handler runs the stepwise sidebar width animation and takes results from
 * background threads and export tasks. mSearchFilter is the shared state: its group id, negated
 * while picking contacts to add to a group, and its sort order decide what is queried and shown.
 */
package com.selnoren.scanner.fragment.contact;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.CustomFastScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshTouchableItemListView;
import com.handmark.pulltorefresh.library.TouchableItemListView;
import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardcase.ContactDetailActivity;
import com.selnoren.scanner.cardcase.ContactsAdapter;
import com.selnoren.scanner.cardcase.ContactsSideBar;
import com.selnoren.scanner.cardcase.SearchFilter;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Email;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Phone;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredName;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.db.accessor.SearchHelper.SearchOrderType;
import com.selnoren.scanner.db.accessor.Tuple;
import com.selnoren.scanner.export.ExportCsvTask;
import com.selnoren.scanner.export.ExportUtils;
import com.selnoren.scanner.export.ExportVcardTask;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.model.SearchResult;
import com.selnoren.scanner.model.SearchResult.SearchContactVO;
import com.selnoren.scanner.sync.BroadcastAction;
import com.selnoren.scanner.sync.SyncService;
import com.selnoren.scanner.sync.SyncUtil;
import com.selnoren.scanner.task.ImageLoaderTask;
import com.selnoren.scanner.usc.VoiceSearchDlgActivity;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.DisplayHelp;
import com.selnoren.scanner.util.Env;
import com.selnoren.scanner.util.FinishActivityUtil;
import com.selnoren.scanner.util.ImageTool;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.RegexUtil;
import com.selnoren.scanner.util.Rotate3DAnimation;
import com.selnoren.scanner.widget.CustomizedDialog;
import com.selnoren.scanner.widget.CustomizedDialog.CustomizeDialogClickListener;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Also serves as the click listener for the batch buttons, the share popup buttons and the
 * batch-send dialog buttons, all routed by view id in onClick.
 */
public class ContactsFragment extends SherlockFragment implements View.OnClickListener, BroadcastAction {
    private static final String TAG = "CardsFragment";

    /**
     * Preference key for the last announcement version already shown; onCreateView compares the
     * remote config value against it so each version is shown only once.
     */
    private static final String NOTICE_VERSION = "announce_version";

    /**
     * Page loaded into the announcement dialog's WebView when a newer announcement version is
     * found.
     */
    private static final String NOTICE_URL = "http://notice.example/wap/android.php";

    // 侧边栏隐藏动画每次的宽度步长
    private static final int GROUP_HIDE_STEP = 20;


    /**
     * The what codes mHandler switches on; it also handles the export-finish codes, which are
     * resource ids rather than these constants.
     */
    private static final int MSG_ITEM_ADD = 995;

    private static final int MSG_GROUP_APPEAR = 996;

    private static final int MSG_GROUP_DISAPPEAR = 997;

    private static final int MSG_ITEM_REMOVE = 998;

    private static final int MSG_BATCH_ADD_FINISH = 999;

    /**
     * Root of the inflated layout, used as the anchor when the share popup is shown at the bottom
     * of the screen.
     */
    private RelativeLayout root;

    private PullToRefreshTouchableItemListView mPtrListView;

    /**
     * Inner list of the pull-to-refresh view. The search bar is added to it as a header, so
     * adapter positions are list positions minus getHeaderViewsCount.
     */
    private TouchableItemListView mContactList;

    /**
     * Holds the shown contacts, check mode and checked state; most list changes in this class go
     * through it.
     */
    private ContactsAdapter mContactPersonAdapter;

    private CustomFastScrollView mCustomFastScrollView;

    private ImageView mSearchVoice;
    private ImageView mSearchDele;
    private EditText mSearchTxt;

    /**
     * Last search text acted on. onTextChanged compares against it case-insensitively, so setting
     * the same text again or changing only letter case starts no new search.
     */
    private String mOldSearchText;
    /**
     * Together these coalesce reloads: while one ContactLoader runs, further updateData calls only
     * set isNewQueryWaiting, and exactly one more load starts when the running one finishes.
     */
    private boolean isNewQueryWaiting = false;
    private boolean isQuerying = false;

    private View mSearchBar;
    private ViewGroup mActionBarParent;

    private Button mBtnPopupShareVCF;
    private Button mBtnPopupShareCSV;
    private Button mBtnPopupShareCancel;
    private Button mBtnPopupShareSystem;
    private Button mBtnBatchSend;
    private Button mBtnBatchCancel;
    private Button mBtnAddToGroup;

    private ImageButton mImgBtnHide;
    private ImageButton mImgBtnEmail;
    private ImageButton mImgBtnDelete;
    private ImageButton mImgBtnSms;
    private ImageButton mImgBtnExport;

    private TextView mTxtSelectSum;


    private ActionBar mActionBar;
    private RelativeLayout mRelHideEdit;
    private RelativeLayout mRelBatchSum;

    private View mViewBottom;
    private View mViewOperation;

    private PopupWindow mPopupWindow;

    private ImageView mNoCardWrapper;

    // Group侧边栏
    private ContactsSideBar mSideBar;

    /**
     * Top of the list inside the fragment, captured on the first long press and then reused; it
     * converts a row's top into wrapper coordinates and the shadow's position into sidebar
     * coordinates.
     */
    private int mTitleHeight = 0;

    /**
     * Sidebar width captured on the first long press and reused; the drag code treats the
     * rightmost mSideBarWidth pixels of the screen as the drop zone.
     */
    private int mSideBarWidth = 0;

    /**
     * Overlay that holds the drag shadow. It is visible only during a drag and is hidden again
     * when the drop animation ends or when startActivity opens another screen.
     */
    private RelativeLayout mWrapper;

    /**
     * The list row that was long-pressed; its pressed state is cleared after the drop animation.
     */
    private View mDragObject;

    /**
     * ImageView holding a bitmap snapshot of the dragged row; it is moved by changing its top and
     * left margins inside mWrapper.
     */
    private ImageView mDragShadowObject;

    /**
     * Touch offset recorded on the first ACTION_DOWN of a drag and subtracted on every move, so
     * the shadow keeps the same grip point under the finger.
     */
    private float mDragObjectX = 0, mDragObjectY = 0;

    private LayoutInflater mInflater;

    // 侧边栏是否显示
    private boolean mIsSidebarVisible = true;

    // 侧边栏是否正在做显示/隐藏动画
    public boolean isGroupAnimating = false;

    private SearchFilter mSearchFilter;

    // 拖动阴影的初始Y坐标，以及被拖动联系人的id
    private int mDragObjectPreciseY = 0;
    private int mDragObjectContactId = 0;

    /**
     * One entry per address row in the batch-send dialog, in the order rows were added; cleared on
     * each refresh and read by batchSend.
     */
    private ArrayList<BatchAddress> mBatchAddresses;
    /**
     * Built once and reused for every batch email or SMS; onDestroyView dismisses and nulls it so
     * the next view builds a fresh one.
     */
    private AlertDialog mDialogBatchSend;
    private LinearLayout mLnrLayoutBatch;
    private TextView mTxtBatchEmpty;
    /**
     * isCurrentVoice is set just before voice text is written into the search box; onTextChanged
     * moves it into isLastVoice and clears it, so isLastVoice tells whether the current search
     * text came from voice.
     */
    private boolean isCurrentVoice, isLastVoice;

    /**
     * Shown while the add-to-group thread runs and dismissed when MSG_BATCH_ADD_FINISH arrives.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Created when the fragment is constructed and dispatches on the main looper, so messages sent
     * from background threads and tasks are handled on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ITEM_ADD:
                    // A Long payload is the id of a row to slide in; with no id the message only
                    // re-enables the list, which an earlier step disabled.
                    if (msg.obj instanceof Long) {
                        long contactId = (Long) msg.obj;
                        itemAddAnimation(contactId);
                    } else {
                        mContactList.setEnabled(true);
                    }
                    break;
                case MSG_GROUP_APPEAR:
                    mSideBar.setButtonsClickable(true);
                    // Grows the sidebar by 20 pixels every 50 ms while the result stays within 96.
                    // Starting from 0 the width runs 20, 40, 60, 80; at 80 the next step would
                    // give 100, so the width becomes WRAP_CONTENT and the sidebar counts as
                    // visible. Buttons become clickable on the first step.
                    if (mSideBar.getWidth() + GROUP_HIDE_STEP <= 96) {
                        isGroupAnimating = true;
                        ViewGroup.LayoutParams params = mSideBar.getLayoutParams();
                        params.width = mSideBar.getWidth() + GROUP_HIDE_STEP;
                        mSideBar.setLayoutParams(params);
                        mHandler.sendEmptyMessageDelayed(MSG_GROUP_APPEAR, 50);
                    } else {
                        ViewGroup.LayoutParams params = mSideBar.getLayoutParams();
                        params.width = LayoutParams.WRAP_CONTENT;
                        mSideBar.setLayoutParams(params);
                        mIsSidebarVisible = true;
                        isGroupAnimating = false;
                    }
                    break;
                case MSG_GROUP_DISAPPEAR:
                    mSideBar.setButtonsClickable(false);
                    // Shrinks by 20 pixels every 50 ms while the result stays positive. From 96
                    // the width runs 76, 56, 36, 16; then 16 - 20 is not positive, so the width is
                    // set to 0 and the sidebar counts as hidden. Buttons stop taking taps on the
                    // first step.
                    if (mSideBar.getWidth() - GROUP_HIDE_STEP > 0) {
                        isGroupAnimating = true;
                        ViewGroup.LayoutParams params = mSideBar.getLayoutParams();
                        params.width = mSideBar.getWidth() - GROUP_HIDE_STEP;
                        mSideBar.setLayoutParams(params);
                        mHandler.sendEmptyMessageDelayed(MSG_GROUP_DISAPPEAR, 50);
                    } else {
                        ViewGroup.LayoutParams params = mSideBar.getLayoutParams();
                        params.width = 0;
                        mSideBar.setLayoutParams(params);
                        mIsSidebarVisible = false;
                        isGroupAnimating = false;
                        // 侧边栏隐藏后，多选模式下显示底部操作栏
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mContactPersonAdapter.isCheckMode()) {
                                    mViewBottom.setVisibility(View.VISIBLE);
                                    // A negative group id marks add-to-group selection, which
                                    // offers only the add-to-group button; otherwise the operation
                                    // bar with delete, email, SMS and export is shown.
                                    if (mSearchFilter.getCurrGroupId() < 0) {
                                        mBtnAddToGroup.setVisibility(View.VISIBLE);
                                    } else {
                                        mViewOperation.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }, 200);
                    }
                    break;
                case MSG_ITEM_REMOVE:
                    // Posted once per contact by the add-to-group thread, so each row disappears
                    // on the UI thread as soon as its contact has been added to the group.
                    if (msg.obj instanceof Long) {
                        long contactId = (Long) msg.obj;
                        mContactPersonAdapter.removeItem(contactId);
                        setCheckedSum();
                    }
                    break;
                case MSG_BATCH_ADD_FINISH:
                    // Arrives after every MSG_ITEM_REMOVE from the same thread, since one handler
                    // delivers messages in the order they were sent. It starts SyncService to push
                    // the new memberships and leaves check mode when no rows are left.
                    getActivity().startService(SyncService.getIntent(getActivity()));
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    if (mContactPersonAdapter.getItemCount() == 0) {
                        terminateCheckMode();
                    }
                    break;
                case R.id.export_contacts_csv_finish: {
                    // The CSV export result is a single file path, or null on failure; the file is
                    // offered to other apps through ACTION_SEND with a file URI.
                    if (msg.obj == null) {
                        Common.shortToast(R.string.csv_transfer_failure);
                        break;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    Uri uri = Uri.parse("file://" + msg.obj.toString());
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        shortToast(R.string.detail_msg_no_mail_software);
                    }
                    break;
                }
                case R.id.export_contacts_vcf_finish: {
                    if (msg.obj == null) {
                        shortToast(R.string.vcf_transfer_failure);
                        break;
                    }
                    // The vCard export result is a list of file paths, one URI per file; an empty
                    // list is treated as a failure, the same as null.
                    @SuppressWarnings("unchecked")
                    ArrayList<String> paths = (ArrayList<String>) msg.obj;
                    ArrayList<Uri> arrayUri = new ArrayList<Uri>();
                    for (String path : paths) {
                        arrayUri.add(Uri.parse("file://" + path));
                    }
                    if (arrayUri.isEmpty()) {
                        shortToast(R.string.vcf_transfer_failure);
                        break;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("text/plain");
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayUri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        shortToast(R.string.detail_msg_no_mail_software);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public ContactsFragment() {
        // The retained fragment survives activity recreation, so onCreate and onDestroy run once
        // for it while onCreateView runs again for each new activity.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.v(TAG, "onCreate");
        // Group and sort order are read from preferences; changeGroup and sortContacts write them
        // back, so they persist between launches.
        mSearchFilter = SearchFilter.getFromPreference();

        IntentFilter filter = new IntentFilter();
        filter.addAction("scanner.action.server_add");
        filter.addAction("scanner.action.server_delete");
        filter.addAction("scanner.action.server_edit");
        filter.addAction("scanner.action.local_edit");
        filter.addAction("scanner.action.local_add");
        filter.addAction("scanner.action.local_delete");
        filter.addAction("scanner.action.picture_change");
        filter.addAction("scanner.action.group_change");
        // Registered on the application context so the receiver survives activity recreation of
        // this retained fragment; onDestroy unregisters it.
        getActivity().getApplicationContext().registerReceiver(mContactChangeReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.v(TAG, "onCreateView");
        ((PanelActivity) getSherlockActivity()).setContent(this);
        mActionBar = ((PanelActivity) getSherlockActivity()).getSupportActionBar();
        // initActionBarView must run before actionBarNormalMode, which adds mRelHideEdit to
        // mActionBarParent and reads mRelBatchSum.
        initActionBarView();
        actionBarNormalMode();
        DisplayHelp.get().displayHelp(getSherlockActivity(), "display_my_ecard", true, R.drawable.ecard_help);

        View v = inflater.inflate(R.layout.contacts, null);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCanceledOnTouchOutside(false);

        root = (RelativeLayout) v.findViewById(R.id.root);

        mViewBottom = v.findViewById(R.id.rel_contacts_operation);
        mViewOperation = v.findViewById(R.id.lnr_contacts_group_operation);

        mImgBtnDelete = (ImageButton) v.findViewById(R.id.imgBtn_contacts_delete);
        mImgBtnEmail = (ImageButton) v.findViewById(R.id.imgBtn_contacts_email);
        mImgBtnExport = (ImageButton) v.findViewById(R.id.imgBtn_contacts_export);
        mImgBtnSms = (ImageButton) v.findViewById(R.id.imgBtn_contacts_sms);

        mImgBtnDelete.setOnClickListener(this);
        mImgBtnEmail.setOnClickListener(this);
        mImgBtnExport.setOnClickListener(this);
        mImgBtnSms.setOnClickListener(this);

        mBtnAddToGroup = (Button) v.findViewById(R.id.btn_contacts_addToGroup);
        mBtnAddToGroup.setOnClickListener(this);

        // Nothing is checked yet, so the batch buttons start selected and unclickable; see
        // onSelectBtnChanged.
        onSelectBtnChanged(true);

        mNoCardWrapper = (ImageView) v.findViewById(R.id.contacts_no_card_wrapper);

        mPtrListView = (PullToRefreshTouchableItemListView) v.findViewById(R.id.cp_list);
        mPtrListView.getLoadingLayoutProxy().setPullLabel(getString(R.string.drag_to_shoot));
        mPtrListView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.release_to_shoot));
        // Pull-to-refresh stays disabled here although its labels are set.
        mPtrListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mContactList = mPtrListView.getRefreshableView();
        mContactList.setDividerHeight(0);
        mContactList.setTextFilterEnabled(true);
        mCustomFastScrollView = (CustomFastScrollView) v.findViewById(R.id.fastscroll_contacts);
        mContactPersonAdapter = new ContactsAdapter(this, mContactList);
        mContactList.setOnItemClickListener(mItemClickListener);
        mContactList.setOnItemLongClickListener(mItemLongClickListener);

        mWrapper = (RelativeLayout) v.findViewById(R.id.wrapper);
        mWrapper.setOnTouchListener(mWrapperTouchListener);

        mSideBar = (ContactsSideBar) v.findViewById(R.id.cp_sidebar);
        mSideBar.setGroupId(mSearchFilter.getCurrGroupId());
        mInflater = LayoutInflater.from(getActivity());

        // The search bar sits inside its own container added as a list header, so it scrolls with
        // the list; the header goes in before setAdapter, as older platform list views require.
        mSearchBar = inflater.inflate(R.layout.search, null);
        RelativeLayout searchBarContainer = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        searchBarContainer.addView(mSearchBar, lp);
        mContactList.addHeaderView(searchBarContainer);

        mContactList.setAdapter(mContactPersonAdapter);

        initSearch(mSearchBar);
        getSharePopupWindow();
        actionBarNormalMode();
        setHasOptionsMenu(true);
        // Starts the first contact load; the search hint reads as querying until setData fills in
        // the count.
        updateData();

        String versionString = MobclickAgent.getConfigParams(getActivity(), "NoticeVersion");
        try {
            // A missing or non-numeric config value makes parseInt throw, which skips the
            // announcement. A version above the stored one (default -1) shows a full-width dialog
            // two thirds of the screen high, and the version is stored so it shows once.
            int version = Integer.parseInt(versionString);
            if (version > Common.getPreference(NOTICE_VERSION, -1)) {
                Dialog d = new Dialog(getActivity());
                Window w = d.getWindow();
                // The no-title feature is requested before show and setContentView, as a window
                // accepts feature requests only before its content is set.
                w.requestFeature(Window.FEATURE_NO_TITLE);
                d.show();
                WebView wv = new WebView(getActivity());
                wv.getSettings().setJavaScriptEnabled(true);
                w.setLayout(App.sWidth, App.sHeight * 2 / 3);
                w.setContentView(wv);
                wv.loadUrl(NOTICE_URL);
                Common.editPreference(NOTICE_VERSION, version);
            }
        } catch (NumberFormatException e) {
            // 没有有效的公告版本，不显示公告
        }

        return v;
    }

    @Override
    public void startActivity(Intent intent) {
        // The drag overlay is hidden whenever another screen opens. If no activity handles the
        // intent, super throws first and the overlay stays; callers catch
        // ActivityNotFoundException.
        super.startActivity(intent);
        if (mWrapper != null) {
            mWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // Restores the default custom action bar and removes the two views this fragment added to
        // the activity's action bar parent, which outlives the fragment's view.
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(new KokActionBar(getActivity(), R.drawable.nav_menu_selector));
        if (mActionBarParent != null && mRelHideEdit != null) {
            mActionBarParent.removeView(mRelHideEdit);
            mActionBarParent.removeView(mRelBatchSum);
        }
        if (mDialogBatchSend != null) {
            mDialogBatchSend.dismiss();
            mDialogBatchSend = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mContactChangeReceiver != null && getActivity() != null) {
            try {
                // IllegalArgumentException is caught for the case where the receiver is no longer
                // registered.
                getActivity().getApplicationContext().unregisterReceiver(mContactChangeReceiver);
            } catch (IllegalArgumentException e) {
                L.e(TAG, "unregisterReceiver: " + e.getLocalizedMessage());
            }
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the request code used by the voice button in initSearch. isCurrentVoice is set
        // before setText so the text watcher sees the text as voice input.
        if (requestCode == 1000) {
            if (data != null) {
                String recogResult = data.getStringExtra("recog_result");
                if (!TextUtils.isEmpty(recogResult)) {
                    isCurrentVoice = true;
                    mSearchTxt.setText(recogResult);
                }
            }
        }
    }

    /**
     * Copy of the first event of a drag. Non-null means the drag has started; after the drop it is
     * turned into a cancel event for the list and cleared.
     */
    private MotionEvent mFakeDown;

    /**
     * Returns whether the target view consumed the event. The fake ACTION_DOWN reaches the
     * shadow's touch listener, which records the grip offset and contact id; every later event
     * goes to mWrapper's listener, which moves and drops the shadow. mDragShadowObject must
     * already exist when mFakeDown is null.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        if (mFakeDown == null) {
            // The first event is sent to the drag shadow as a fake
            // ACTION_DOWN; later events go to the wrapper.
            mFakeDown = MotionEvent.obtain(ev);
            mFakeDown.setAction(MotionEvent.ACTION_DOWN);
            result = mDragShadowObject.dispatchTouchEvent(mFakeDown);
        } else {
            result = mWrapper.dispatchTouchEvent(ev);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        L.v(TAG, "onClick: " + v.getId());
        switch (v.getId()) {
            case R.id.btn_batch_send_ok:
                batchSend();
                break;
            case R.id.btn_batch_send_cancel:
                mDialogBatchSend.dismiss();
                break;
            case R.id.btn_detail_share_email_vcf: {
                // The popup is closed before checks so it never stays open after a failed attempt.
                // The vCard task gets a message bound to mHandler whose finish case expects the
                // list of written paths.
                mPopupWindow.dismiss();
                ArrayList<Long> ids = mContactPersonAdapter.getCheckedIds();
                if (ids.isEmpty()) {
                    shortToast(R.string.no_contact_selected);
                    break;
                }
                if (!Env.isSdCardAvailable()) {
                    shortToast(R.string.sdcard_unavailable_in_share);
                    break;
                }
                // Each export needs a selection and an available SD card; it reports back under
                // the export-finish id that mHandler handles.
                Message msg = Message.obtain(mHandler);
                msg.what = R.id.export_contacts_vcf_finish;
                new ExportVcardTask(getActivity(), msg).execute(ids);
                break;
            }
            case R.id.btn_detail_share_email_csv: {
                mPopupWindow.dismiss();
                ArrayList<Long> ids = mContactPersonAdapter.getCheckedIds();
                if (ids.isEmpty()) {
                    shortToast(R.string.no_contact_selected);
                    break;
                }
                if (!Env.isSdCardAvailable()) {
                    shortToast(R.string.sdcard_unavailable_in_share);
                    break;
                }
                Message msg = Message.obtain(mHandler);
                msg.what = R.id.export_contacts_csv_finish;
                new ExportCsvTask(getActivity(), msg).execute(ids);
                break;
            }
            case R.id.btn_detail_share_system: {
                // System sharing goes through ExportUtils' account dialog and, unlike the file
                // exports, does not check the SD card.
                mPopupWindow.dismiss();
                ArrayList<Long> ids = mContactPersonAdapter.getCheckedIds();
                if (ids.isEmpty()) {
                    shortToast(R.string.no_contact_selected);
                    break;
                }
                ExportUtils.showAccountDialog(ids, getActivity());
                break;
            }
            case R.id.btn_detail_share_cancel:
                mPopupWindow.dismiss();
                break;
            case R.id.imgBtn_contacts_delete: {
                // Deletion asks for confirmation in deleteContact before anything is removed.
                ArrayList<Long> ids = mContactPersonAdapter.getCheckedIds();
                if (ids.isEmpty()) {
                    shortToast(R.string.no_contact_selected);
                    break;
                }
                deleteContact(ids);
                break;
            }
            case R.id.imgBtn_contacts_email:
            case R.id.imgBtn_contacts_sms: {
                // Email and SMS share one dialog; the pressed button's id becomes the dialog type
                // that decides which addresses are listed.
                ArrayList<Long> ids = mContactPersonAdapter.getCheckedIds();
                if (ids.isEmpty()) {
                    shortToast(R.string.no_contact_selected);
                    break;
                }
                getBatchOperationWindow(ids, v.getId()).show();
                break;
            }
            case R.id.imgBtn_contacts_export: {
                ArrayList<Long> ids = mContactPersonAdapter.getCheckedIds();
                if (ids.isEmpty()) {
                    shortToast(R.string.no_contact_selected);
                    break;
                }
                // Export only opens the share popup; its buttons come back through this method
                // under the share ids above.
                mPopupWindow.showAtLocation(root, Gravity.BOTTOM, 0, 0);
                break;
            }
            case R.id.btn_contacts_addToGroup: {
                final ArrayList<Long> ids = mContactPersonAdapter.getCheckedIds();
                // An empty selection is ignored here without a toast, unlike the other batch
                // actions.
                if (ids == null || ids.size() == 0) {
                    break;
                }
                mProgressDialog.show();
                new Thread() {
                    public void run() {
                        // Outside add-to-group mode the id is negative, so its absolute value is
                        // the target; a current id of -5 adds each checked contact to group 5.
                        // Each add is followed by an MSG_ITEM_REMOVE, then one finish message.
                        long destGroupId = Math.abs(mSearchFilter.getCurrGroupId());
                        for (long id : ids) {
                            DB.get().addContactToGroup(id, destGroupId);
                            Message.obtain(mHandler, MSG_ITEM_REMOVE, id).sendToTarget();
                        }
                        Message.obtain(mHandler, MSG_BATCH_ADD_FINISH).sendToTarget();
                    }
                }.start();

                break;
            }
        }
    }

    public View getWrapper() {
        return mWrapper;
    }

    public View getDragShadowObject() {
        return mDragShadowObject;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        L.v(TAG, "onPrepareOptionsMenu");
        // The menu is rebuilt on every prepare and the sort entry matching the current order is
        // removed, so only the other orders are offered. An unlisted order is treated like ByTime.
        // The first menu item is expected to hold the sort submenu.
        menu.clear();
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.contact, menu);

        switch (mSearchFilter.getSearchOrderType()) {
            case ByTime:
                if (menu.size() > 0 && menu.getItem(0).hasSubMenu()) {
                    menu.getItem(0).getSubMenu().removeItem(R.id.order_by_time);
                }
                break;
            case ByCompany:
                if (menu.size() > 0 && menu.getItem(0).hasSubMenu()) {
                    menu.getItem(0).getSubMenu().removeItem(R.id.order_by_company);
                }
                break;
            case ByName:
                if (menu.size() > 0 && menu.getItem(0).hasSubMenu()) {
                    menu.getItem(0).getSubMenu().removeItem(R.id.order_by_name);
                }
                break;
            case ByCallerLoc:
                if (menu.size() > 0 && menu.getItem(0).hasSubMenu()) {
                    menu.getItem(0).getSubMenu().removeItem(R.id.order_by_callerloc);
                }
                break;
            default:
                if (menu.size() > 0 && menu.getItem(0).hasSubMenu()) {
                    menu.getItem(0).getSubMenu().removeItem(R.id.order_by_time);
                }
                break;
        }
        super.onPrepareOptionsMenu(menu);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        L.d(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case R.id.order_by_time:
                sortContacts(SearchOrderType.ByTime);
                break;
            case R.id.order_by_company:
                sortContacts(SearchOrderType.ByCompany);
                break;
            case R.id.order_by_name:
                sortContacts(SearchOrderType.ByName);
                break;
            case R.id.order_by_callerloc:
                sortContacts(SearchOrderType.ByCallerLoc);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the submenu drops the
        // newly chosen order and offers the previous one again.
        boolean result = super.onOptionsItemSelected(item);
        getSherlockActivity().invalidateOptionsMenu();
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public SearchFilter getSearchFilter() {
        return mSearchFilter;
    }

    /**
     * groupName may be null, as every caller in this class passes it. The list is cleared at once
     * so rows of the old group are not shown while the reload runs, and the group id is persisted
     * for the next launch.
     */
    public void changeGroup(String groupName, long groupId) {
        mSearchFilter.setCurrGroupName(groupName);
        mSearchFilter.setCurrGroupId(groupId);
        mSideBar.setGroupId(groupId);
        Common.editPreference("search_filter_group_id", groupId);
        mContactPersonAdapter.clear();
        mContactPersonAdapter.notifyDataSetChanged();
        updateData();
    }

    public String getKeywords() {
        return mSearchTxt.getText().toString();
    }

    public View getSearchBar() {
        return mSearchBar;
    }

    public boolean isCheckMode() {
        return mContactPersonAdapter.isCheckMode();
    }

    public boolean isVoiceSearch() {
        return isLastVoice;
    }

    public void terminateCheckMode() {
        long currGroupId = mSearchFilter.getCurrGroupId();
        // A negative id means add-to-group selection; it is flipped back to the real group and
        // reloaded. Then the normal action bar returns, the bottom bars are hidden and, after 100
        // ms, a click on the hide button toggles the sidebar, which batch mode had collapsed.
        if (currGroupId < 0) {
            mContactPersonAdapter.clear();
            mContactPersonAdapter.notifyDataSetChanged();
            currGroupId = -currGroupId;
            mSearchFilter.setCurrGroupId(currGroupId);
            changeGroup(null, currGroupId);
        }
        actionBarNormalMode();
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(new KokActionBar(getActivity(), R.drawable.nav_menu_selector));
        mContactPersonAdapter.setCheckMode(false);
        mContactPersonAdapter.notifyDataSetChanged();

        mViewBottom.setVisibility(View.GONE);
        mViewOperation.setVisibility(View.GONE);
        mBtnAddToGroup.setVisibility(View.GONE);
        mSearchTxt.setHint(App.get().getString(R.string.contact_sum, mContactPersonAdapter.getItemCount()));
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mImgBtnHide.performClick();
            }
        }, 100);
    }

    /**
     * 更新Contact List，按照mSearchFilter的当前分组刷新侧边栏.
     */
    public void setData(SearchResult searchResult) {
        L.d(TAG, "setData ");
        if (searchResult == null) {
            L.d(TAG, "SearchResult is null");
            return;
        }
        // Called only from ContactLoader on the UI thread. The adapter gets the whole new list,
        // the hint shows its size, selection 0 scrolls back to the search header and the
        // fast-scroll view rebuilds its index.
        ArrayList<SearchContactVO> aData = searchResult.getContacts();
        mSideBar.classifyDataChange(mSearchFilter.getCurrGroupId());
        mSideBar.getGroupView().setContactsFragment(this);
        mContactList.setLongClickable(true);

        mContactPersonAdapter.reset(aData);
        mSearchTxt.setHint(App.get().getString(R.string.contact_sum, aData.size()));


        mContactList.setSelection(0);
        mCustomFastScrollView.listItemsChanged();
        L.d(TAG, "updateData to setData ");
    }

    public boolean onSelectClick() {
        // Outside check mode, or with an empty list, nothing changes and the current mode is
        // returned.
        if (!(mContactPersonAdapter.isCheckMode() && mContactPersonAdapter.getItemCount() != 0)) {
            return mContactPersonAdapter.isCheckMode();
        }
        int sum = mContactPersonAdapter.getCheckedSum();
        int total = mContactPersonAdapter.getItemCount();
        // Toggles select-all: with 3 of 5 checked everything becomes checked, the count reads 5 of
        // 5 and the batch buttons are enabled; with 5 of 5 all are cleared, the count reads 0 of 5
        // and the buttons are disabled.
        boolean isAllSelected = sum == total ? true : false;
        mActionBar.setCustomView(new KokActionBar(getActivity(), R.drawable.select_all_sel));

        if (!isAllSelected) {
            sum = total;
            mContactPersonAdapter.allItemChecked();
            onSelectBtnChanged(false);
        } else {
            sum = 0;
            mContactPersonAdapter.noneItemChecked();
            onSelectBtnChanged(true);
        }
        mTxtSelectSum.setText(getString(R.string.current_contact_position, sum, total));

        // Rows on screen are redrawn directly, since the adapter only builds views for rows as
        // they scroll in.
        for (int i = 0; i < mContactList.getChildCount(); i++) {
            mContactPersonAdapter.performCheckChange(mContactList.getChildAt(i), !isAllSelected);
        }
        return mContactPersonAdapter.isCheckMode();
    }

    private void actionBarBatchMode() {
        // Entering batch mode collapses a visible sidebar so the bottom bars can show, then swaps
        // the hide button for the selected-count text.
        if (mIsSidebarVisible) {
            mImgBtnHide.performClick();
        }
        if (mRelHideEdit.getParent() != null)
            mActionBarParent.removeView(mRelHideEdit);
        if (mRelBatchSum.getParent() == null) {
            mActionBarParent.addView(mRelBatchSum);
            // In add-to-group mode a reload is pending, so the count is left blank until rows
            // arrive; otherwise the current count is shown at once.
            if (mSearchFilter.getCurrGroupId() < 0) {
                mTxtSelectSum.setText("");
            } else {
                setCheckedSum();
            }
        }
    }

    private void actionBarNormalMode() {
        // Reverse of actionBarBatchMode; the getParent checks make both methods safe to call
        // repeatedly.
        if (mRelBatchSum.getParent() != null)
            mActionBarParent.removeView(mRelBatchSum);
        if (mRelHideEdit.getParent() == null)
            mActionBarParent.addView(mRelHideEdit);
    }

    private AlertDialog getBatchOperationWindow(ArrayList<Long> ids, int type) {
        // The dialog and its views are built only on the first call; each call then refills the
        // body for the new ids and type.
        if (mDialogBatchSend == null) {
            mDialogBatchSend = CustomizedDialog.showFullScreenDialog(getActivity(), R.layout.batch_send);
            mBtnBatchCancel = (Button) mDialogBatchSend.findViewById(R.id.btn_batch_send_cancel);
            mBtnBatchSend = (Button) mDialogBatchSend.findViewById(R.id.btn_batch_send_ok);
            mTxtBatchEmpty = (TextView) mDialogBatchSend.findViewById(R.id.txt_batch_send_empty);
            mLnrLayoutBatch = (LinearLayout) mDialogBatchSend.findViewById(R.id.lnr_batch_send_body);

            mBtnBatchCancel.setOnClickListener(this);
            mBtnBatchSend.setOnClickListener(this);
            mTxtBatchEmpty.setVisibility(View.GONE);
        }
        refreshBatchItems(ids, type);
        return mDialogBatchSend;
    }

    /**
     * 清除批量发送的类型标记
     */
    private void clearBatchRecord() {
        // Called after every reload, so an old type tag cannot make batchSend act on addresses
        // from a previous selection.
        if (mLnrLayoutBatch != null) {
            mLnrLayoutBatch.setTag(R.id.imgBtn_contacts_email, null);
            mLnrLayoutBatch.setTag(R.id.imgBtn_contacts_sms, null);
        }
    }

    /**
     * 每次刷新都清零，然后在后台线程中加载备选地址。
     */
    private void refreshBatchItems(ArrayList<Long> ids, int type) {
        // The type id is both the tag key and the marker; the tag of the other type is cleared, so
        // batchSend finds exactly one non-null tag.
        mLnrLayoutBatch.setTag(type, new Object());
        if (type == R.id.imgBtn_contacts_email) {
            mLnrLayoutBatch.setTag(R.id.imgBtn_contacts_sms, null);
        } else if (type == R.id.imgBtn_contacts_sms) {
            mLnrLayoutBatch.setTag(R.id.imgBtn_contacts_email, null);
        }
        // Body and address list start empty on each refresh; contacts collects those without the
        // requested kind of address, which are appended after all others.
        mLnrLayoutBatch.removeAllViews();
        final ArrayList<Contact> contacts = new ArrayList<Contact>();
        if (mBatchAddresses == null) {
            mBatchAddresses = new ArrayList<ContactsFragment.BatchAddress>();
        } else {
            mBatchAddresses.clear();
        }
        // 有联系方式的联系人逐个显示，没有联系方式的最后统一添加
        new AsyncTask<Void, Contact, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Each contact is read from the DB in the background. Contacts that have addresses
                // of the requested kind are published one at a time, so their rows appear as they
                // load.
                for (long id : ids) {
                    Contact contact = DB.get().getContact(id);
                    if (type == R.id.imgBtn_contacts_email && ArrayUtils.isEmpty(contact.getEmails())) {
                        contacts.add(contact);
                    } else if (type == R.id.imgBtn_contacts_sms && ArrayUtils.isEmpty(contact.getPhones())) {
                        contacts.add(contact);
                    } else {
                        publishProgress(contact);
                    }
                }
                return null;
            }

            // Number of address rows added; it decides in onPostExecute between the send button
            // and the empty message.
            int mSum = 0;

            protected void onProgressUpdate(Contact... values) {
                if (values != null && values.length != 0 && values[0] != null) {
                    // Only published contacts reach here, so the layout returned for isShow true
                    // is never null.
                    LinearLayout layout = addContactToBatch(true, values[0]);
                    if (type == R.id.imgBtn_contacts_email) {
                        for (Email email : values[0].getEmails()) {
                            addItemToContact(layout, email.getAddress(), email.getLabel(), type);
                            mSum += 1;
                        }
                    } else {
                        for (Phone phone : values[0].getPhones()) {
                            addItemToContact(layout, phone.getNumber(), phone.getLabel(), type);
                            mSum += 1;
                        }
                    }
                    layout.invalidate();
                }
            }

            protected void onPostExecute(Void result) {
                contacts.iterator();
                // Contacts lacking the requested kind of address are listed by name only, after
                // all contacts that have one.
                for (Contact contact : contacts) {
                    addContactToBatch(false, contact);
                }
                // With no address rows at all the send button is hidden and a message for the
                // chosen type is shown instead.
                if (mSum == 0) {
                    mBtnBatchSend.setVisibility(View.GONE);
                    mTxtBatchEmpty.setVisibility(View.VISIBLE);
                    if (type == R.id.imgBtn_contacts_email) {
                        mTxtBatchEmpty.setText(R.string.batch_send_no_email);
                    } else {
                        mTxtBatchEmpty.setText(R.string.batch_send_no_phone);
                    }
                } else {
                    mTxtBatchEmpty.setVisibility(View.GONE);
                    mBtnBatchSend.setVisibility(View.VISIBLE);
                }

            }
        }.execute();
    }

    /**
     * 向批量发送列表中添加联系人，如果没有联系方式，则isShow=false
     *
     * @param isShow 是否显示该联系人的联系方式
     */
    private LinearLayout addContactToBatch(boolean isShow, Contact contact) {
        LinearLayout layout = null;
        View item = mInflater.inflate(R.layout.batch_send_contact, null);
        TextView txt = (TextView) item.findViewById(R.id.txt_batch_send_contact_name);
        // A missing name object or an empty display name both fall back to the no-name string.
        if (contact.getName() == null || TextUtils.isEmpty(contact.getName().getDisplayName())) {
            txt.setText(R.string.no_name);
        } else {
            txt.setText(contact.getName().getDisplayName());
        }
        mLnrLayoutBatch.addView(item);
        // Returns the body layout only when isShow is true; otherwise the body is hidden and null
        // is returned, so callers must not add addresses to it.
        if (!isShow) {
            item.findViewById(R.id.lnr_batch_send_contact_body).setVisibility(View.GONE);
        } else {
            layout = (LinearLayout) item.findViewById(R.id.lnr_batch_send_contact_body);
        }
        return layout;
    }

    /**
     * 向联系人的布局中添加联系方式
     */
    private void addItemToContact(LinearLayout layout, final String content, String lable, int type) {
        View item = mInflater.inflate(R.layout.batch_send_contact_item, null);
        layout.addView(item);
        TextView txtContent = (TextView) item.findViewById(R.id.txt_batch_send_item_content);
        final TextView txtLable = (TextView) item.findViewById(R.id.txt_batch_send_item_lable);
        final CheckBox checkBox = (CheckBox) item.findViewById(R.id.checkBox_batch_send_item);
        txtContent.setText(content);
        txtLable.setText(lable);
        // A row is pre-checked only when RegexUtil accepts it as a mobile number for SMS or as an
        // email address for email; other entries are listed but start unchecked.
        boolean isChecked = false;
        if (type == R.id.imgBtn_contacts_sms) {
            isChecked = RegexUtil.isMobile(content);
        } else {
            isChecked = RegexUtil.isEmail(content);
        }
        checkBox.setChecked(isChecked);
        // The BatchAddress and the checkbox are flipped together on each tap, so mBatchAddresses
        // stays the record batchSend reads.
        final BatchAddress address = new BatchAddress();
        address.address = content;
        address.isChecked = isChecked;
        mBatchAddresses.add(address);
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                address.isChecked = !address.isChecked;
                checkBox.setChecked(address.isChecked);
            }
        });
    }

    /**
     * 获得所有选中的Phone，以";"分隔，没有则返回null
     */
    private String getBatchPhones() {
        // Joins checked addresses with ";" and drops the trailing separator; checked "a" and "b"
        // give "a;b". With nothing checked the builder stays empty and null is returned.
        StringBuilder builder = new StringBuilder();
        ArrayList<String> phones = new ArrayList<String>();
        for (BatchAddress address : mBatchAddresses) {
            if (address.isChecked) {
                builder.append(address.address).append(";");
                phones.add(address.address);
            }
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.length() == 0 ? null : builder.toString();
    }

    /**
     * 获得所有选中的Email列表，没有则返回null
     */
    private String[] getBatchEmails() {
        ArrayList<String> emailList = new ArrayList<String>();
        for (BatchAddress address : mBatchAddresses) {
            if (address.isChecked) {
                emailList.add(address.address);
            }
        }
        // Copies the checked addresses into an array in list order; null when none is checked.
        String[] emails = null;
        if (emailList.isEmpty()) {
            emails = null;
        } else {
            emails = new String[emailList.size()];
            for (int i = 0; i < emailList.size(); i++) {
                emails[i] = emailList.get(i);
            }
        }
        return emails;
    }

    /**
     * 批量发送
     */
    private void batchSend() {
        // The tag set by refreshBatchItems decides the kind. Email goes out as ACTION_SEND with
        // the addresses in EXTRA_EMAIL; SMS as ACTION_VIEW with the SMS type and the joined
        // numbers in the address extra.
        if (mLnrLayoutBatch.getTag(R.id.imgBtn_contacts_email) != null) {
            String[] emails = getBatchEmails();
            if (emails == null) {
                shortToast(R.string.no_contact_selected);
                return;
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, emails);
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                shortToast(R.string.detail_msg_no_mail_software);
            }
        } else if (mLnrLayoutBatch.getTag(R.id.imgBtn_contacts_sms) != null) {
            String address = getBatchPhones();
            if (address == null) {
                shortToast(R.string.no_contact_selected);
                return;
            }
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.putExtra("address", getBatchPhones());
            sendIntent.setType("vnd.android-dir/mms-sms");
            try {
                startActivity(sendIntent);
            } catch (android.content.ActivityNotFoundException ex) {
                shortToast(R.string.detail_msg_no_phone_software);
                L.e(TAG, "map: " + ex.getLocalizedMessage());
            }

        }
        // The dialog closes after any launch attempt; with no address checked the early returns
        // keep it open so the user can choose some.
        mDialogBatchSend.dismiss();
    }

    private void getSharePopupWindow() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.contact_detail_popup_share, null);
        // Built once per view. A background drawable is set because PopupWindow only dismisses on
        // an outside touch when it has one.
        mPopupWindow = new PopupWindow(v);
        mPopupWindow.setAnimationStyle(R.style.popup_window_bottom_to_top);
        mPopupWindow.setWidth(LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        mBtnPopupShareCancel = (Button) v.findViewById(R.id.btn_detail_share_cancel);
        mBtnPopupShareVCF = (Button) v.findViewById(R.id.btn_detail_share_email_vcf);
        mBtnPopupShareCSV = (Button) v.findViewById(R.id.btn_detail_share_email_csv);
        mBtnPopupShareSystem = (Button) v.findViewById(R.id.btn_detail_share_system);
        // The shared share layout also holds the weixin and SMS buttons, which are hidden for
        // batch export.
        v.findViewById(R.id.btn_detail_share_weixin).setVisibility(View.GONE);
        v.findViewById(R.id.btn_detail_share_sms).setVisibility(View.GONE);
        
        mBtnPopupShareCSV.setVisibility(View.VISIBLE);
        mBtnPopupShareVCF.setVisibility(View.VISIBLE);
        mBtnPopupShareSystem.setVisibility(View.VISIBLE);

        mBtnPopupShareCancel.setOnClickListener(this);
        mBtnPopupShareVCF.setOnClickListener(this);
        mBtnPopupShareCSV.setOnClickListener(this);
        mBtnPopupShareSystem.setOnClickListener(this);
    }

    private void deleteContact(final List<Long> ids) {
        // After confirmation an AsyncTask deletes the contacts one by one, publishing each id so
        // its row leaves the list on the UI thread and the progress bar advances by one.
        Dialog dialog = CustomizedDialog.Builder(getActivity(), getString(R.string.delete_selectd_contacts), "", new CustomizeDialogClickListener() {
            public void onPositiveClick(View v, final Dialog dialog) {
                dialog.dismiss();
                new AsyncTask<Void, Long, Void>() {
                    ProgressDialog progressDialog;
                    boolean isCanceled;

                    @Override
                    protected void onPreExecute() {
                        L.d(TAG, "onPreExecute " + ids.toString());
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setTitle(R.string.deleting);
                        progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }

                        });

                        progressDialog.setCanceledOnTouchOutside(false);
                        // Both the negative button and back cancel the dialog, which sets
                        // isCanceled; the loop stops before the next id, and contacts already
                        // deleted stay deleted.
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                L.d(TAG, "deleteContact onCancel");
                                isCanceled = true;
                            }
                        });
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.show();
                        progressDialog.setMax(ids.size());
                    }

                    protected Void doInBackground(Void... voids) {
                        // isCanceled is checked before each id, so a deletion already under way
                        // always completes.
                        for (Iterator<Long> iterator = ids.iterator(); !isCanceled && iterator.hasNext(); ) {
                            long id = iterator.next();
                            DB.get().delContact(id);
                            publishProgress(id);
                            L.v(TAG, "publishProgress " + id);
                        }
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Long... values) {
                        if (values != null && values.length > 0) {
                            L.v(TAG, "onProgressUpdate " + values[0]);
                            removeItem(values[0]);
                            progressDialog.setProgress(progressDialog.getProgress() + 1);
                        }
                    }

                    protected void onPostExecute(Void v) {
                        L.d(TAG, "deleteContacts onPostExecute");
                        progressDialog.dismiss();
                        mContactPersonAdapter.notifyDataSetChanged();
                        // An emptied list leaves check mode and shows the no-card image; sync
                        // starts only when the network is available.
                        if (mContactPersonAdapter.getItemCount() == 0) {
                            terminateCheckMode();
                            mNoCardWrapper.setImageResource(R.drawable.no_card_bg);
                        }
                        if (SyncUtil.get().isNetworkAvailable()) {
                            getActivity().startService(SyncService.getIntent(getActivity()));
                        }
                    }

                }.execute();
            }

            public void onNegativeClick(View v, Dialog dialog) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void initSearch(View sv) {
        mSearchTxt = (EditText) sv.findViewById(R.id.search_autotxt);
        mSearchDele = (ImageView) sv.findViewById(R.id.search_dele);
        mSearchVoice = (ImageView) sv.findViewById(R.id.search_voice);
        mOldSearchText = "";
        mSearchTxt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Worked cases: "ab" to "abc" typed narrows the last result with evolutionSearch; "ab"
            // to "b" runs a full doSearch; clearing the text restores the full list with reverse.
            // Text that came from voice always gets a full search.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                L.d(TAG, "old: " + mOldSearchText + "   new: " + s);
                if (!mOldSearchText.equalsIgnoreCase(s.toString())) {
                    isLastVoice = isCurrentVoice;
                    isCurrentVoice = false;
                    if (TextUtils.isEmpty(s)) {
                        mSearchDele.setVisibility(View.INVISIBLE);
                        mSearchVoice.setVisibility(View.VISIBLE);
                        mContactPersonAdapter.reverse();
                    } else {
                        if (!isLastVoice && !TextUtils.isEmpty(mOldSearchText) && s.toString().contains(mOldSearchText)) {
                            mContactPersonAdapter.evolutionSearch(s.toString());
                        } else {
                            mContactPersonAdapter.doSearch(s.toString());
                        }
                        mSearchDele.setVisibility(View.VISIBLE);
                        mSearchVoice.setVisibility(View.INVISIBLE);
                    }
                    mOldSearchText = s.toString();
                    // The cursor is moved to the end because text set from code, such as voice
                    // results, does not place it there.
                    mSearchTxt.setSelection(mOldSearchText.length());
                }

            }

        });

        mSearchTxt.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchDele.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the text goes through the watcher, which restores the full list.
                mSearchTxt.setText("");
            }
        });
        mSearchVoice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The box is cleared first so the recognised text differs from the old text and
                // always triggers a search.
                mSearchTxt.setText("");
                startActivityForResult(new Intent(getActivity(), VoiceSearchDlgActivity.class), 1000);
            }
        });
    }


    private void updateData() {
        L.d(TAG, "updateData");
        // Three calls during a running load give exactly one extra load after it, not three.
        if (isQuerying) {
            isNewQueryWaiting = true;
        } else {
            isQuerying = true;
            new ContactLoader().execute();
        }
    }

    /**
     * Queries contacts in the background with a snapshot of mSearchFilter and hands the result to
     * setData.
     */
    private class ContactLoader extends AsyncTask<Void, Integer, SearchResult> {

        private SearchFilter mFilter;

        @Override
        protected void onPreExecute() {
            mSearchTxt.setHint(R.string.querying);
            // The filter is copied on the UI thread so changes made while the query runs do not
            // affect it.
            mFilter = new SearchFilter(mSearchFilter);
        }

        @Override
        protected SearchResult doInBackground(Void... params) {
            return DB.get().queryContactByFilter(mFilter);
        }

        @Override
        protected void onPostExecute(SearchResult result) {
            isQuerying = false;
            // A waiting request makes this result stale, so it is dropped and a fresh load starts.
            // Otherwise the result is shown only while the fragment is still attached.
            if (isNewQueryWaiting) {
                isNewQueryWaiting = false;
                updateData();
            } else if (isAdded()) {
                if (result.getContacts().size() == 0) {
                    mNoCardWrapper.setImageResource(R.drawable.no_card_bg);
                } else {
                    mNoCardWrapper.setImageBitmap(null);
                }
                setData(result);
                clearBatchRecord();
            }
        }
    }

    /**
     * Reacts to contact change broadcasts by patching single rows, switching group or reloading.
     * contact_id defaults to -1 when absent.
     */
    private BroadcastReceiver mContactChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            L.i(TAG, "mContactChangeReceiver: " + intent);
            String action = intent.getAction();
            long contactId = intent.getLongExtra("contact_id", -1);
            L.i(TAG, "mContactChangeReceiver contactId: " + contactId);

            if ("scanner.action.local_add".equals(action)) {

                // 新建名片。在名片夹中一定要跳到刚添加的名片。
                // 分组与当前不一致时，切换到对应的分组。
                long[] groupIds = intent.getLongArrayExtra("group_id_list");
                // Worked cases: group list {7} with group_id 7 animates the new row in place; {7}
                // with group_id 3 switches to group 7; two groups switch to all cards; no groups
                // with group_id neither all nor not-in-any switch to not-in-any.
                long lastGroup = intent.getLongExtra("group_id", -1);
                L.v(TAG, "groupIds: " + Arrays.toString(groupIds));
                L.v(TAG, "lastGroup: " + lastGroup);
                // 2147483647L表示未分组
                if ((groupIds == null || groupIds.length == 0) && (lastGroup == DB.GROUP_ALL || lastGroup == DB.GROUP_NOT_IN_ANY) || (groupIds != null && groupIds.length == 1 && groupIds[0] == lastGroup)) {
                    // 在未分组 或者分组只有一个且与之前的一致
                    onContactAdded(contactId);
                    // Scrolls to the new row, then slides it in after 200 ms so the list has laid
                    // out its view.
                    scrollToItem(contactId);
                    mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_ITEM_ADD, contactId), 200);
                } else {
                    if (groupIds == null || groupIds.length == 0) {
                        // 如果加到了未分组，则直接切换到未分组
                        changeGroup(null, DB.GROUP_NOT_IN_ANY);
                    } else if (groupIds.length > 1) {
                        // 如果有多个分组，则切换到所有名片
                        changeGroup(null, DB.GROUP_ALL);
                    } else if (groupIds[0] != lastGroup) {
                        // 如果与之前的分组不同，则切换到指定组
                        changeGroup(null, groupIds[0]);
                    }
                }
            } else if ("scanner.action.server_add".equals(action)) {
                // 根据当前分组判断新联系人是否应显示
                long currGroup = mSearchFilter.getCurrGroupId();
                // A new server contact is shown only if it fits the current group: no groups at
                // all for not-in-any, membership for a positive group. The last branch covers zero
                // and negative ids; a negative id shows it only when it is not in group
                // -currGroup.
                if (currGroup == DB.GROUP_NOT_IN_ANY) {
                    if (DB.get().getContactGroups((int) contactId) == null)
                        onContactAdded(contactId);
                } else if (currGroup > 0 && currGroup != DB.GROUP_NOT_IN_ANY) {
                    if (DB.get().isContactInGroup(contactId, currGroup))
                        onContactAdded(contactId);
                } else if (currGroup >= 0 || !DB.get().isContactInGroup(contactId, -currGroup)) {
                    onContactAdded(contactId);
                }
            } else if ("scanner.action.server_edit".equals(action)) {
                // A server edit carries the new id and the scid; the row is found by scid.
                // updateItem returns 1 for an in-place match and 0 when the row is swapped with an
                // animation; other results are ignored.
                String cid = intent.getStringExtra("contact_scid");
                if (contactId >= 0 && !TextUtils.isEmpty(cid)) {
                    long oldId = mContactPersonAdapter.getContactIDByScid(cid);
                    L.d(TAG, "update new: " + contactId + " " + oldId);
                    int update = mContactPersonAdapter.updateItem(oldId, contactId);
                    L.d(TAG, "update result: " + update);
                    // update == 1证明匹配。
                    if (update == 1) {
                        scrollToItem(contactId);
                        onUpdateContact(contactId);
                    } else if (update == 0) {
                        onReplaceContact(oldId, contactId);
                    }
                }
            } else if ("scanner.action.local_edit".equals(action)) {
                // A local edit keeps its id, so the same id is passed as both old and new.
                int update = mContactPersonAdapter.updateItem(contactId, contactId);
                L.d(TAG, "update result: " + update);
                // update == 1证明匹配。
                if (update == 1) {
                    scrollToItem(contactId);
                    onUpdateContact(contactId);
                } else if (update == 0) {
                    onReplaceContact(contactId, contactId);
                }
            } else if ("scanner.action.group_change".equals(action)) {
                updateData();
            } else if ("scanner.action.picture_change".equals(action)) {
                String tag = intent.getStringExtra("update_image_type");
                // Only the "f" image type is handled. When no path or id comes with the broadcast,
                // both are rebuilt from the scid; the image then loads in the background through
                // the adapter's listener.
                if ("f".equals(tag)) {
                    String path = intent.getStringExtra("card_path");
                    if (TextUtils.isEmpty(path) || contactId <= 0) {
                        String cid = intent.getStringExtra("contact_scid");
                        path = Constants.PIC_PATH_IN_SDCARD + cid + ".jpg";
                        contactId = mContactPersonAdapter.getContactIDByScid(cid);
                    }
                    L.d(TAG, "PICTURE_CHANGE: " + contactId + "  " + path);
                    if (!TextUtils.isEmpty(path) && contactId > 0) {
                        new ImageLoaderTask(mContactPersonAdapter.getImageLoadListener()).execute(path, contactId, true);
                    }
                }
            } else if ("scanner.action.local_delete".equals(action)) {
                // The row is scrolled into view before its slide-out so the animation can be seen.
                scrollToItem(contactId);
                onContactDeleted(contactId, new KokAnimationListener(contactId));
            } else if ("scanner.action.server_delete".equals(action)) {
                String cid = intent.getStringExtra("contact_scid");
                // Server deletions carry only the scid, so the id is looked up from the rows
                // shown.
                contactId = mContactPersonAdapter.getContactIDByScid(cid);
                scrollToItem(contactId);
                onContactDeleted(contactId, new KokAnimationListener(contactId));
            }
        }
    };

    /**
     * Keeps the list disabled while a row animates; at the end it re-enables the list and removes
     * the row when the id is positive. Id 0 means there is nothing to remove.
     */
    private class KokAnimationListener implements AnimationListener {
        private final long mContactId;

        public KokAnimationListener(long id) {
            mContactId = id;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mContactList.setEnabled(true);
            if (mContactId > 0)
                removeItem(mContactId);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            mContactList.setEnabled(false);
        }

    }

    private void sendToWx(int position) {
        Gson gson = new Gson();
        Contact mContact = DB.get().getContact(mContactPersonAdapter.getItem(position).ContactId);
        // The display name is trimmed and rewritten as a fresh StructuredName before the contact
        // is serialised.
        if (mContact.getName() != null && mContact.getName().getDisplayName() != null) {
            mContact.setName(new StructuredName(mContact.getName().getDisplayName().trim()));
        }

        // The payload is the contact as JSON followed by the card image bytes; extInfo records
        // both lengths as "json\nimage", so a JSON of 300 bytes and an image of 5000 give fileData
        // of 5300 bytes and extInfo "300\n5000".
        String mContactString = gson.toJson(mContact);
        // 讲联系人转换成byte数组传送到微信
        byte[] mContactToBytes = mContactString.getBytes();

        //获得名片封面图
        Bitmap thumb = null;
        // The thumbnail comes from the row's front card image or a default portrait, then is
        // scaled to 150 by 90.
        if (!TextUtils.isEmpty(mContactPersonAdapter.getItem(position).FrontCardImg))
            thumb = BitmapFactory.decodeFile(mContactPersonAdapter.getItem(position).FrontCardImg);
        if (thumb == null) {
            thumb = BitmapFactory.decodeResource(getResources(), R.drawable.def_portrait);
        }

        //获取名片图
        Bitmap card = null;
        if (!TextUtils.isEmpty(mContact.getDefaultFrontPicPath())) {
            card = BitmapFactory.decodeFile(mContact.getDefaultFrontPicPath());
        }
        if (card == null) {
            card = BitmapFactory.decodeResource(getResources(), R.drawable.depressed);
        }

        // 名片的图片文件转为byte
        byte[] mCardToBytes = ImageTool.bmpToByteArray(card, false);

        // 拼接byte数组
        byte[] mMessage = new byte[mContactToBytes.length + mCardToBytes.length];
        // Indexes below the JSON length copy JSON bytes; the rest copy image bytes shifted back by
        // that length.
        for (int i = 0; i < mMessage.length; i++) {
            if (i < mContactToBytes.length) {
                mMessage[i] = mContactToBytes[i];
            } else {
                mMessage[i] = mCardToBytes[i - mContactToBytes.length];
            }
        }

        // 讲封面图生成适应微信屏幕的缩略图
        thumb = Bitmap.createScaledBitmap(thumb, 150, 90, true);

        // 组装对象
        WXAppExtendObject appdata = new WXAppExtendObject();
        appdata.fileData = mMessage;
        appdata.extInfo = new StringBuilder().append(mContactToBytes.length).append("\n").append(mCardToBytes.length).toString();

        // 生成包含传送对象的名片
        WXMediaMessage msg = new WXMediaMessage();

        msg.thumbData = ImageTool.bmpToByteArray(thumb, true);
        if (mContact.getName() == null || TextUtils.isEmpty(mContact.getName().getDisplayName()))
            msg.title = getString(R.string.no_name);
        else
            msg.title = mContact.getName().getDisplayName();
        if (TextUtils.isEmpty(mContact.getPrimaryCompany()))
            msg.description = getString(R.string.wx_description);
        else
            msg.description = mContact.getPrimaryCompany();

        msg.mediaObject = appdata;

        // 发送消息到微信
        GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
        // The request bundle comes from the intent that launched the activity; its transaction is
        // copied so the reply matches the request.
        Bundle bundle = getActivity().getIntent().getBundleExtra("wx_bundle");
        GetMessageFromWX.Req req = new GetMessageFromWX.Req(bundle);

        resp.transaction = req.transaction;
        resp.message = msg;

        //发送给微信
        App.get().getWXapi().sendResp(resp);
        // Sending ends the flow by finishing both the activity kept by FinishActivityUtil and the
        // host activity.
        FinishActivityUtil.getActivity().finish();
        getActivity().finish();
    }

    private void sortContacts(SearchOrderType orderType) {
        mSearchFilter.setSearchOrderType(orderType);
        // The filter is updated before doSort so the adapter sorts by the new order; the order is
        // saved for the next launch.
        mContactPersonAdapter.doSort();
        Common.editPreference("search_filter_order_type", orderType.toString());
    }

    private void onSelectBtnChanged(boolean isSelect) {
        // Here "selected" is the disabled look: true makes the four buttons selected and
        // unclickable. The SMS button stands for all four, so nothing happens when its state
        // already matches.
        if (mImgBtnSms.isSelected() != isSelect) {
            mImgBtnSms.setSelected(isSelect);
            mImgBtnEmail.setSelected(isSelect);
            mImgBtnDelete.setSelected(isSelect);
            mImgBtnExport.setSelected(isSelect);
            mImgBtnSms.setClickable(!isSelect);
            mImgBtnEmail.setClickable(!isSelect);
            mImgBtnDelete.setClickable(!isSelect);
            mImgBtnExport.setClickable(!isSelect);
        }
    }

    private void initActionBarView() {
        int actionBarResId = R.id.abs__action_bar;
        // Looks up the Sherlock action bar view, falling back to the platform's own action_bar id;
        // the two overlay layouts built below are later added to its parent.
        ViewGroup action = (ViewGroup) getSherlockActivity().findViewById(actionBarResId);
        if (action == null) {
            actionBarResId = getResources().getIdentifier("action_bar", "id", "android");
            action = (ViewGroup) getSherlockActivity().findViewById(actionBarResId);
        }
        mActionBarParent = (ViewGroup) action.getParent();
        mImgBtnHide = new ImageButton(getActivity());
        mImgBtnHide.setId(R.id.contacts_top_hide);
        android.widget.RelativeLayout.LayoutParams btnParams = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mImgBtnHide.setLayoutParams(btnParams);
        mImgBtnHide.setImageResource(R.drawable.hide_group_selector);
        // Background colour 0 leaves the hide button transparent.
        mImgBtnHide.setBackgroundColor(0);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        mRelHideEdit = new RelativeLayout(getActivity());
        mRelHideEdit.setLayoutParams(params);
        mRelHideEdit.setGravity(Gravity.CENTER);
        mRelHideEdit.addView(mImgBtnHide);
        mImgBtnHide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeSidebarVisibility();
            }
        });
        // Long press starts a sync. Returning false leaves it unconsumed, so the release still
        // counts as a click and toggles the sidebar.
        mImgBtnHide.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                getActivity().startService(SyncService.getIntent(getActivity()));
                return false;
            }
        });

        mRelBatchSum = new RelativeLayout(getActivity());
        mTxtSelectSum = new TextView(getActivity());
        mTxtSelectSum.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
        mTxtSelectSum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

        android.widget.RelativeLayout.LayoutParams sumParams = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sumParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        sumParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The selected-count text is centred and pushed 80 pixels right within the full-width
        // overlay.
        sumParams.leftMargin = 80;
        mTxtSelectSum.setLayoutParams(sumParams);
        mRelBatchSum.setLayoutParams(params);
        mRelBatchSum.addView(mTxtSelectSum);

    }

    /**
     * 切换隐藏侧边栏的显示
     */
    private void changeSidebarVisibility() {
        // Only starts the stepwise animation; the handler flips mIsSidebarVisible when the last
        // step finishes.
        if (mIsSidebarVisible) {
            // 隐藏
            mHandler.sendEmptyMessage(MSG_GROUP_DISAPPEAR);
        } else {
            // 显示
            mHandler.sendEmptyMessage(MSG_GROUP_APPEAR);
        }
    }

    /**
     * 滚动到指定的contactId
     */
    private void scrollToItem(long contactId) {
        L.v(TAG, "scrollToItem id:" + contactId);
        // The section-aware position is shifted by the header count. A row at or above the first
        // visible one is selected one place higher so a row shows above it; a row beyond the
        // visible window is selected one before; a visible row causes no scroll.
        int position = mContactPersonAdapter.getPostionWithSection(contactId);
        if (position >= 0) {
            L.v(TAG, "scrollToItem position:" + position);
            // With one header, adapter position 4 becomes 5; if the first visible row is 8, 5 is
            // not below it, so selection goes to 4.
            position += mContactList.getHeaderViewsCount();
            if (position <= mContactList.getFirstVisiblePosition()) {
                position--;
                mContactList.setSelection(position);
            } else if (position > mContactList.getFirstVisiblePosition() + mContactList.getChildCount()) {
                mContactList.setSelection(position - 1);
            }
            L.v(TAG, "scrollToItem position:" + position);
        }
    }

    /**
     * 从列表中移除联系人并更新hint，如果是多选模式，则同时更新选中数
     */
    private void removeItem(long contactId) {
        L.d(TAG, "removeItem " + contactId);
        mContactPersonAdapter.removeItem(contactId);
        // The hint count, the no-card image and, in check mode, the selected count all follow the
        // removal; an emptied list also leaves check mode.
        mSearchTxt.setHint(getString(R.string.contact_sum, mContactPersonAdapter.getItemCount()));
        if (mContactPersonAdapter.getItemCount() == 0) {
            mNoCardWrapper.setImageResource(R.drawable.no_card_bg);
        }
        if (mContactPersonAdapter.isCheckMode()) {
            mActionBar.setCustomView(new KokActionBar(getActivity(), R.drawable.select_all_sel));
            setCheckedSum();
            if (mContactPersonAdapter.getItemCount() == 0) {
                terminateCheckMode();
            }
        }
    }

    /**
     * 删除联系人的动画
     */
    private void onContactDeleted(final long id, AnimationListener listener) {
        L.d(TAG, "onContactDeleted " + id);
        // Ids of zero or below are ignored. A row with no view on screen is removed at once and
        // the listener's end is called directly so its follow-up steps still run.
        if (id > 0) {
            View v = mContactPersonAdapter.getItemViewByContactId(id);
            L.d(TAG, "onContactDeleted " + v);
            if (v == null) {
                removeItem(id);
                listener.onAnimationEnd(null);
            } else {
                mContactList.setEnabled(false);
                // Slides the row left by its full width over 300 ms, starting after 100 ms so an
                // earlier scroll can lay out first.
                final Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                animation.setDuration(300);
                animation.setAnimationListener(listener);
                final View animView = v;
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        L.d(TAG, "onContactDeleted startAnimation " + id);
                        animView.startAnimation(animation);
                    }
                }, 100);
            }
        }
    }

    private void itemAddAnimation(final long id) {
        View v = mContactPersonAdapter.getItemViewByContactId(id);
        L.v(TAG, "v==null?" + (v == null));
        if (v == null) {
            mContactList.setEnabled(true);
        } else {
            // Slides the row in from the left over 500 ms; the list is re-enabled when it ends or
            // at once when the row has no view.
            final Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(500);
            v.startAnimation(animation);
            animation.setAnimationListener(new KokAnimationListener(0) {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mContactList.setEnabled(true);
                }
            });
        }
    }

    private void onContactAdded(final long id) {
        mContactPersonAdapter.addItem(id);
        mContactPersonAdapter.notifyDataSetChanged();
        mNoCardWrapper.setImageBitmap(null);
        // During a query the hint shows the querying text and setData will set the count, so it is
        // left alone here.
        if (!isQuerying) {
            mSearchTxt.setHint(getString(R.string.contact_sum, mContactPersonAdapter.getItemCount()));
        }
        //process checked
        if (mContactPersonAdapter.isCheckMode()) {
            mActionBar.setCustomView(new KokActionBar(getActivity(), R.drawable.select_all_sel));
        }
    }

    private void onUpdateContact(final long contactId) {
        // After 300 ms the row, if on screen, turns once around its centre in 3D over one second.
        if (contactId > 0) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    View v = mContactPersonAdapter.getItemViewByContactId(contactId);
                    if (v != null) {
                        Animation a = new Rotate3DAnimation(0, 360, v.getWidth() / 2, v.getHeight() / 2, true);
                        a.setDuration(1000);
                        v.startAnimation(a);
                    }
                }
            }, 300);
        }
    }

    private void onReplaceContact(final long oldId, final long contactId) {
        // Both ids must be positive. The old row slides out after 100 ms; the overridden end then
        // removes it, adds the new one and sends MSG_ITEM_ADD, which slides the new row in and
        // re-enables the list.
        if (oldId > 0 && contactId > 0) {
            mContactList.setEnabled(false);
            scrollToItem(oldId);
            final AnimationListener listener = new KokAnimationListener(oldId) {
                @Override
                public void onAnimationEnd(Animation animation) {
                    removeItem(oldId);
                    onContactAdded(contactId);
                    scrollToItem(contactId);
                    Message.obtain(mHandler, MSG_ITEM_ADD, contactId).sendToTarget();
                }
            };
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    onContactDeleted(oldId, listener);
                }
            }, 100);
        }
    }

    public void batchOperation() {
        // Enters check mode for the current group; the bottom bars appear once the sidebar has
        // collapsed.
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(new KokActionBar(getActivity(), R.drawable.select_all_sel));
        actionBarBatchMode();
        mContactPersonAdapter.setCheckMode(true);
        mContactPersonAdapter.notifyDataSetChanged();
    }

    public void batchAddToGroup() {
        // Negating the group id marks add-to-group selection; group 5 becomes -5 and the list
        // reloads with that filter. The add-to-group button targets group 5, and
        // terminateCheckMode flips the id back.
        mSearchFilter.setCurrGroupId(-mSearchFilter.getCurrGroupId());
        updateData();

        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(new KokActionBar(getActivity(), R.drawable.select_all_sel));
        actionBarBatchMode();
        mContactPersonAdapter.setCheckMode(true);
        mContactPersonAdapter.notifyDataSetChanged();
    }

    public void setCheckedSum() {

        // Shows checked rows against all rows, using the current_contact_position format.
        mTxtSelectSum.setText(getString(R.string.current_contact_position, mContactPersonAdapter.getCheckedSum(), mContactPersonAdapter.getItemCount()));
    }

    /**
     * One address row in the batch dialog and whether it is checked; the row's click listener and
     * batchSend share the instance.
     */
    private class BatchAddress {
        public String address;
        public boolean isChecked;
    }

    private View.OnTouchListener mWrapperTouchListener = new View.OnTouchListener() {
        // Sidebar group under the shadow, recomputed on every move and read on release; 0 or less
        // means no valid drop target.
        private long mTargetGroupId = 0;

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    if (mDragShadowObject != null) {
                        // Shadow left and top follow the finger minus the grip offset. With a down
                        // at y 500, a shadow top of 300 and an action bar 50 high, mDragObjectY is
                        // 150; a move to y 560 gives 560 - 150 - 50 = 360, the shadow moving down
                        // 60.
                        int mX = (int) (ev.getX() - mDragObjectX);
                        int mY = (int) (ev.getY() - mDragObjectY) - App.get().getActionBarHeight();

                        // 确保mY<App.sHeight-mDragShadowObject.getHeight()
                        mY = Math.min(mY, App.sHeight - mDragShadowObject.getHeight());
                        // 确保mX<=App.sWidth+mDragShadowObject.getWidth()-mSideBarWidth
                        mX = Math.min(mX, App.sWidth + mDragShadowObject.getWidth() - mSideBarWidth);

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDragShadowObject.getLayoutParams();
                        lp.setMargins(mX, mY, 0, 0);
                        mDragShadowObject.setLayoutParams(lp);

                        // The shadow counts as over the sidebar once its right edge passes
                        // App.sWidth - mSideBarWidth; the probe point is its vertical centre in
                        // list coordinates. Otherwise -1 is passed.
                        if (mDragShadowObject.getWidth() + mX > App.sWidth - mSideBarWidth) {
                            mTargetGroupId = mSideBar.findGroupIdByCoodinate(mDragShadowObject.getHeight() / 2 + mY - mTitleHeight);
                        } else {
                            mTargetGroupId = mSideBar.findGroupIdByCoodinate(-1);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (mDragShadowObject != null) {
                        AnimationSet animationSet = new AnimationSet(false);
                        // 如果在生效区域松手，且生效分组不是当前分组（避免无效修改）
                        if (mIsSidebarVisible && mTargetGroupId > 0 && mDragObjectContactId != 0 && mSearchFilter != null && mTargetGroupId != mSearchFilter.getCurrGroupId()) {
                            // 拖到未分组且联系人属于多个组时，弹出对话框，提醒用户选择需要拖出的组
                            L.d("Group", DB.get().getContactGroupCount(mDragObjectContactId));
                            int count = DB.get().getContactGroupCount(mDragObjectContactId);
                            // A contact in 3 and 7 dropped on not-in-any while viewing group 3 has
                            // count 2, so the dialog lists both with 3 pre-checked. Any other
                            // valid drop moves it straight from the current group to the target.
                            if (mTargetGroupId == DB.GROUP_NOT_IN_ANY && (count > 1 || (mSearchFilter.getCurrGroupId() == DB.GROUP_ALL && count > 0))) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.drag_out_from_following_groups);
                                final Tuple<Integer, String> tuple = DB.get().getContactGroups(mDragObjectContactId);
                                final Integer[] groupIds = tuple.Items1;
                                final String[] groupNames = tuple.Items2;
                                // Viewing all cards pre-checks every group; otherwise only the
                                // current group is pre-checked.
                                final boolean[] status = new boolean[groupNames.length];
                                for (int i = 0; i < status.length; i++) {
                                    if (mSearchFilter.getCurrGroupId() == DB.GROUP_ALL)
                                        status[i] = true;
                                    else if (groupIds[i] == mSearchFilter.getCurrGroupId())
                                        status[i] = true;
                                }
                                builder.setMultiChoiceItems(groupNames, status, new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        status[which] = isChecked;
                                    }
                                });
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes the contact from each checked group and starts a
                                        // sync for each; the row leaves the list unless all cards
                                        // are shown.
                                        for (int i = 0; i < status.length; i++) {
                                            if (status[i]) {
                                                DB.get().delContactFromGroup(mDragObjectContactId, groupIds[i]);
                                                getActivity().startService(SyncService.getIntent(getActivity()));
                                            }
                                        }
                                        if (mSearchFilter.getCurrGroupId() != DB.GROUP_ALL)
                                            mContactPersonAdapter.removeItem(mDragObjectContactId);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, null);
                                builder.create().show();
                            } else {
                                // A direct move removes the contact from the current group, adds
                                // it to the target and drops the row unless all cards are shown.
                                DB.get().delContactFromGroup(mDragObjectContactId, mSearchFilter.getCurrGroupId());
                                DB.get().addContactToGroup(mDragObjectContactId, mTargetGroupId);
                                getActivity().startService(SyncService.getIntent(getActivity()));
                                if (mSearchFilter.getCurrGroupId() != DB.GROUP_ALL)
                                    mContactPersonAdapter.removeItem(mDragObjectContactId);
                            }
                            // The shadow shrinks to nothing toward the sidebar's centre line and
                            // the touch height. With App.sWidth 480, sidebar 96, shadow left 0 and
                            // width 400, pivotX = (480 - 48 - 0) / 400 = 1.08.
                            float pivotY = ev.getY() - mDragObjectY + mDragShadowObject.getHeight() / 2;
                            float height = mDragShadowObject.getMeasuredHeight();
                            float width = mDragShadowObject.getMeasuredWidth();
                            float pivotX = 1;
                            if (width > 0) {
                                pivotX = (App.sWidth - mSideBarWidth / 2 - mDragShadowObject.getLeft()) / width;
                            }
                            float pivotYN = 1;
                            if (height > 0) {
                                pivotYN = (mDragShadowObject.getTop() + height - pivotY) / height;
                            }
                            Animation scale = new ScaleAnimation(1.0f, 0f, 1.0f, 0f, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotYN);
                            scale.setDuration(250);
                            animationSet.addAnimation(scale);
                        } else {
                            // 松手，并动画掉回原来的位置
                            Animation translation = new TranslateAnimation(0, -mDragShadowObject.getLeft() + 0, 0, mDragObjectPreciseY - mDragShadowObject.getTop());
                            translation.setDuration(300);
                            animationSet.addAnimation(translation);

                            float scaleX = 1;
                            float scaleY = 1;
                            int bw = mDragShadowObject.getWidth();
                            int bh = mDragShadowObject.getHeight();
                            if (bw != 0) {
                                scaleX = mDragObject.getWidth() / bw;
                            }
                            if (bh != 0) {
                                scaleY = mDragObject.getHeight() / bh;
                            }
                            Animation scale = new ScaleAnimation(1.0f, scaleX, 1.0f, scaleY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            scale.setDuration(50);
                            animationSet.addAnimation(scale);
                        }
                        animationSet.setAnimationListener(new AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // After either animation the overlay is emptied and hidden. The
                                // stored event is re-sent to the list as a cancel at an off-screen
                                // point, ending the list's own gesture from the long press, and
                                // mFakeDown is cleared so the next drag starts fresh.
                                mWrapper.removeAllViews();
                                mWrapper.setVisibility(View.GONE);
                                mSideBar.findGroupIdByCoodinate(-1);
                                if (mContactList != null && mFakeDown != null) {
                                    // fake CANCEL event, using -99999 as an illegal
                                    // location
                                    mFakeDown.setLocation(-99999, -99999);
                                    mFakeDown.setAction(MotionEvent.ACTION_CANCEL);
                                    mContactList.dispatchTouchEvent(mFakeDown);
                                    mFakeDown = null;
                                }

                                if (mDragObject != null) {
                                    mDragObject.setPressed(false);
                                }
                            }
                        });
                        mDragShadowObject.startAnimation(animationSet);
                    }
                    break;
                }
            }
            // The wrapper consumes every event so nothing under the overlay reacts during a drag.
            return true;
        }
    };

    private OnItemClickListener mItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Header and section rows are ignored. The launching intent's intent_flag_action of 9
            // sends the tapped card via sendToWx; check mode toggles the row; otherwise the detail
            // screen opens.
            pos = pos - mContactList.getHeaderViewsCount();
            if (pos < 0 || mContactPersonAdapter.isSectionHeader(pos)) {
                return;
            }
            if (getActivity().getIntent().getIntExtra("intent_flag_action", 0) == 9) {
                sendToWx(pos);
            } else if (mContactPersonAdapter.isCheckMode()) {
                SearchContactVO vo = mContactPersonAdapter.getItem(pos);
                if (vo != null) {
                    // The sum is read before the toggle and then adjusted by one: 2 of 10 checked
                    // plus one tap gives 3 of 10; unchecking the last checked row gives 0, which
                    // disables the batch buttons.
                    int sum = mContactPersonAdapter.getCheckedSum();
                    int total = mContactPersonAdapter.getItemCount();
                    vo.isChecked = !vo.isChecked;
                    mContactPersonAdapter.performCheckChange(view, vo.isChecked);
                    if (vo.isChecked)
                        sum++;
                    else
                        sum--;
                    onSelectBtnChanged(sum == 0 ? true : false);
                    mActionBar.setCustomView(new KokActionBar(getActivity(), R.drawable.select_all_sel));
                    mTxtSelectSum.setText(getString(R.string.current_contact_position, sum, total));
                }
            } else {
                Common.hideInputSoftWindow(mContactList);
                Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
                // The detail screen gets the tapped scid and the scids of all shown rows.
                intent.putExtra("contact_scid", mContactPersonAdapter.getItem(pos).SyncCid);
                String[] cids = mContactPersonAdapter.getShownCids();
                intent.putExtra("contact_scid_list", cids);
                startActivity(intent);
            }
        }
    };

    private OnItemLongClickListener mItemLongClickListener = new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View view, int pos, long id) {
            // Starts a drag: the row is snapshotted with its background cleared, then the selector
            // is restored. The shadow is placed at the row's position, grows to 1.1 and holds that
            // size through fillAfter.
            final int revisedPos = pos - mContactList.getHeaderViewsCount();
            if (revisedPos < 0 || mContactPersonAdapter.isSectionHeader(revisedPos)) {
                return true;
            }
            // 动画
            mDragObject = view;
            mWrapper.setVisibility(View.VISIBLE);
            final int originTop = view.getTop();
            view.setBackgroundColor(0);
            Bitmap bm = ImageTool.loadBitmapFromView(view);
            view.setBackgroundResource(R.drawable.contact_fragment_list_item_selector);
            if (bm == null) {
                return true;
            }
            mDragShadowObject = new ImageView(getActivity());
            mDragShadowObject.setImageBitmap(bm);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bm.getWidth(), bm.getHeight());
            if (mTitleHeight == 0) {
                mTitleHeight = mContactList.getTop();
            }
            if (mSideBarWidth == 0) {
                mSideBarWidth = mSideBar.getWidth();
            }

            // 阴影放在原始位置，但不超出屏幕底部
            int mY = Math.min(mTitleHeight + originTop, App.sHeight - bm.getHeight());
            mDragObjectPreciseY = mY;
            lp.setMargins(0, mY, 0, 0);
            mDragShadowObject.setLayoutParams(lp);
            mWrapper.addView(mDragShadowObject);

            float mScale = 1.1f;
            Animation scale = new ScaleAnimation(1.0f, mScale, 1.0f, mScale, Animation.RELATIVE_TO_SELF, 0.45f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(200);
            scale.setFillAfter(true);
            mDragShadowObject.startAnimation(scale);
            mDragShadowObject.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            mDragObjectX = ev.getX();
                            // These offsets come from the fake ACTION_DOWN sent by
                            // dispatchTouchEvent; its y minus the shadow top and the action bar
                            // height becomes the grip offset the wrapper's move handler subtracts.
                            mDragObjectY = ev.getY() - mDragObjectPreciseY - App.get().getActionBarHeight();
                            mDragObjectContactId = (int) mContactPersonAdapter.getItemId(revisedPos);
                            break;
                        }
                    }
                    return false;
                }
            });
            return false;
        }
    };

}
