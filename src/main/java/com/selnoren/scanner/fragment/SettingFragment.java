/*
 * Runs the app's settings screen. Each tap on a row or checkbox becomes a boolean in the private
 * "selnoren_setting" preferences file and is shown in a checkbox and status text. Click handlers
 * write through writeSetInfo. Every onResume rereads the file through setOriginalInfo, so the
 * controls match what is stored. The text-to-speech engine is created only when TTS is switched
 * on, and it calls back into onInit to show engine details. Sync state is shared with the rest of
 * the app through the static App.progress and App.showSyncProgress, which a handler-driven poller
 * reads every 500 ms until the sync ends.
 */
package com.selnoren.scanner.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selnoren.scanner.App;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.sound.TextToSpeechManager;
import com.selnoren.scanner.sync.SyncService;
import com.selnoren.scanner.sync.SyncUtil;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.user.LoginActivity;
import com.selnoren.scanner.user.ResetPwdActivity;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.Env;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.UmengUpdataStats;
import com.selnoren.scanner.widget.CustomizedDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.Locale;

public class SettingFragment extends SherlockFragment implements View.OnClickListener,
        TextToSpeechManager.OnInitListener {
	private static final String TAG = SettingFragment.class.getSimpleName();

	private Context mContext;

	private LinearLayout update;
	private LinearLayout feedback;
	private RelativeLayout mAutoCapture;
	private RelativeLayout mPullToCapture;
	private CheckBox mCkbAutoCapture;
	private CheckBox mCkbPullToCapture;	
	private ImageButton ttsHelpButton;
	private LinearLayout tts_linearlayout;
	private LinearLayout engine_infoLayout;//tts引擎，语音文件信息一栏
	private LinearLayout clear_saving_account;
	private TextView engine_nameTextView;
	private TextView tts_languageTextView;
	private TextView mTxtAutoCapture;
	private TextView mTxtPullToCapture;
	private RelativeLayout TTS;
	private TextView textTTS;
	/**
	 * These named booleans are passed to writeSetInfo and used as getSharePreference defaults.
	 * AUTO_ALLOW and TTS_OPEN are both true, and AUTO_STOP and TTS_CLOSE are both false, so each
	 * pair is the same value under a name for its setting.
	 */
	private static final boolean AUTO_ALLOW = true;
	private static final boolean AUTO_STOP = false;
	private static final boolean TTS_OPEN = true;
	private static final boolean TTS_CLOSE = false;
	private CheckBox openTTS;
	private CheckBox tts_num;
	private LinearLayout account_linearlayout;
	private LinearLayout reset_pwd_linearlayout;
	private LinearLayout synchronize_linearlayout;
	private TextView mSyncStateTxt;
	private TextView mAccountContent;
	private TextView mAccountDetail;

	/**
	 * Blocks a second update check while one is pending. The update callback clears it whatever
	 * status comes back.
	 */
	private boolean isCheckingUpdate = false;

	private TextView textIntroduction;
	private TextView aboutTextTitle;

	/**
	 * Decides whether a tap on the account row opens login and whether a long press offers logout.
	 * Both logout paths set it back to false.
	 */
	private boolean mIsLogIn = false;

	private ActionBarCenterViewUtil mActionBarCenterViewUtil;

	/**
	 * Bound to the looper of the thread that constructs the fragment. The sync poller runs on it.
	 */
	private final Handler mSyncHandler = new Handler();
	/**
	 * Holds the current polling runnable so that onPause and a new checkSyncState can cancel it.
	 */
	private Runnable mSyncPoller;

	/**
	 * Null while TTS is off. Every path that turns TTS off destroys and clears it, and onInit
	 * treats a null value as a failed start.
	 */
	private TextToSpeechManager mTts;

	@Override
	public void onDestroyView() {
		// Removes the title view added in onCreateView, so it does not stay in the action bar
		// after this screen's view is gone.
		mActionBarCenterViewUtil.removeActionbarMiddleView();
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((PanelActivity) getSherlockActivity()).setContent(this);
		((PanelActivity) getSherlockActivity()).getSupportActionBar().setLogo(
				R.drawable.nav_menu_selector);

		// Inflated with no parent, so the root's layout params are not resolved against the
		// container; the fragment manager attaches the view itself.
		View view = inflater.inflate(R.layout.setting, null);
		
		//设置友盟消息推送样式
		UMFeedbackService.enableNewReplyNotification(getActivity(), NotificationType.NotificationBar);

		// Kept for showAboutDialog, which builds its dialog from this context.
		mContext = getActivity();
		mAutoCapture =  (RelativeLayout) view
				.findViewById(R.id.card_set_table_auto_photograph);
		mAutoCapture.setOnClickListener(this);
		mCkbAutoCapture = (CheckBox) view.findViewById(R.id.setting_choose_photograph);
		mCkbAutoCapture.setOnClickListener(this);
		mTxtAutoCapture =  (TextView) view
				.findViewById(R.id.card_set_text_auto_photograph);
		mPullToCapture = (RelativeLayout) view
				.findViewById(R.id.card_set_table_pull_to_capture);
		mPullToCapture.setOnClickListener(this);
		mCkbPullToCapture = (CheckBox) view.findViewById(R.id.setting_choose_pull_to_capture);
		mCkbPullToCapture.setOnClickListener(this);
		mTxtPullToCapture =  (TextView) view
				.findViewById(R.id.card_set_text_pull_to_capture);
		account_linearlayout = (LinearLayout) view.findViewById(R.id.setting_account);
		reset_pwd_linearlayout = (LinearLayout)view.findViewById(R.id.reset_password);
		synchronize_linearlayout = (LinearLayout) view.findViewById(R.id.synchronize_cards);
		update = (LinearLayout) view.findViewById(R.id.card_set_updata);
		feedback = (LinearLayout) view.findViewById(R.id.card_set_feedback);
		clear_saving_account = (LinearLayout) view.findViewById(R.id.setting_clear_account_setting);
		TTS = (RelativeLayout)view.findViewById(R.id.card_set_table_tts);
		openTTS = (CheckBox) view.findViewById(R.id.setting_choose_tts);
		ttsHelpButton = (ImageButton)view.findViewById(R.id.tts_help_button);
		tts_num = (CheckBox) view.findViewById(R.id.check_num);
		textTTS = (TextView) view.findViewById(R.id.card_set_text_tts);
		engine_infoLayout = (LinearLayout)view.findViewById(R.id.engine_info);
		engine_nameTextView = (TextView)view.findViewById(R.id.text_engine_name);
		tts_languageTextView = (TextView)view.findViewById(R.id.text_tts_language);		
		// Stays hidden until setOriginalInfo finds TTS on or onInit reports a running engine.
		engine_infoLayout.setVisibility(View.GONE);

		mAccountContent = (TextView) view.findViewById(R.id.setting_account_content);
		mAccountDetail = (TextView) view.findViewById(R.id.setting_account_detail);
		mSyncStateTxt = (TextView) view.findViewById(R.id.card_setting_textview_synchronize_time);

		update.setOnClickListener(this);
		feedback.setOnClickListener(this);
		TTS.setOnClickListener(this);
		openTTS.setOnClickListener(this);
		ttsHelpButton.setOnClickListener(this);
		account_linearlayout.setOnClickListener(this);
		reset_pwd_linearlayout.setOnClickListener(this);
		synchronize_linearlayout.setOnClickListener(this);
		clear_saving_account.setOnClickListener(this);

		account_linearlayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press is consumed only when logged in; returning false otherwise leaves
				// the event to other handlers. Progress values 100, 0 and -1 count as idle and
				// allow logout. Any other value, for example 45.5, shows the cannot-log-out dialog
				// instead.
				if (mIsLogIn) {
					if (App.progress == 100f || App.progress == 0f || App.progress == -1f) {
						callLogOutDialog();
					} else {
						callSyncingDialog();
					}
					return true;
				}
				return false;
			}
		});

		// Fires on programmatic setChecked calls as well as on taps, so setOriginalInfo and
		// openTTSset also persist this value through it.
		tts_num.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					writeSetInfo("tts_num_only",TTS_OPEN);
					
				} else {
					writeSetInfo("tts_num_only",TTS_CLOSE);
				}
			}
		});
		
		// For any default language other than Chinese, for example "en", the TTS section is hidden
		// and open_tts is stored as false. As a result setOriginalInfo shows TTS off and creates
		// no engine.
		if (!"zh".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
			tts_linearlayout = (LinearLayout) view.findViewById(R.id.card_set_tts);
			tts_linearlayout.setVisibility(View.GONE);
			writeSetInfo("open_tts",TTS_CLOSE);
		}
		//目前禁用app更新功能
		update.setVisibility(View.GONE);
		
		mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		mActionBarCenterViewUtil.addActionbarMiddleView(getActivity(), R.string.settings);

		MobclickAgent.updateOnlineConfig(getActivity());

		setHasOptionsMenu(false);
		return view;
	}

	/**
	 * show() is called before the window is changed, because AlertDialog installs its own layout
	 * when first shown and would replace an earlier content view. The size is 4/5 of the width and
	 * 4/7 of the height, multiplied before dividing: 1080x1920 gives 864x1097.
	 */
	private void showAboutDialog(String dialogTitle, String dialogContent) {
		AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.show();

		Window window = dialog.getWindow();
		window.setLayout(App.sWidth * 4/5, App.sHeight * 4/7);
		window.setContentView(R.layout.tts_help_dialog);
		textIntroduction = (TextView) window
				.findViewById(R.id.text_tts_help);
		aboutTextTitle = (TextView) window.findViewById(R.id.text_tts_help_title);

		aboutTextTitle.setText(dialogTitle);
		textIntroduction.setText(dialogContent);

		dialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Reuses showAboutDialog to show the TTS title and help text.
	 */
	public void ttsHelpDialog(){
		String title = getResources().getString(R.string.card_setting_textview_tts);
		String content = getResources().getString(R.string.card_setting_textview_tts_help);
		showAboutDialog(title, content);
	}

	/**
	 * 开启了TTS功能，但是初始化失败
	 */
	private void openTTSFailed() {

		// Hides the engine details, releases any engine and stores TTS as off. The checkbox and
		// status text are left unchanged here.
		engine_infoLayout.setVisibility(View.GONE);
		if (mTts != null) {
			mTts.destroy();
			mTts = null;
		}
		writeSetInfo("open_tts", TTS_CLOSE);
	}

	/**
	 * Two clicks lead here. A row tap flips the checkbox in code. A checkbox tap has already been
	 * flipped by the widget before onClick runs, so only the text and the stored value follow its
	 * new state. Example: the box is off and the user taps it, so isChecked is now true, the
	 * else-branch shows "yes" and stores true.
	 */
	private void setAutoCapture(int viewId) {
		if (mCkbAutoCapture.isChecked()) {
			mTxtAutoCapture.setText("");
			
			if (viewId == R.id.card_set_table_auto_photograph) {
				Log.i("setting", "set check false");
				
				mCkbAutoCapture.setChecked(false);
				mTxtAutoCapture.setText(R.string.card_setting_textview_auto_photograph_no);

				writeSetInfo("selnoren_photograph", AUTO_STOP);

			} else {
				mTxtAutoCapture.setText(R.string.card_setting_textview_auto_photograph_yes);

				writeSetInfo("selnoren_photograph", AUTO_ALLOW);
			}
		} else {
			mTxtAutoCapture.setText("");
			
			if (viewId == R.id.card_set_table_auto_photograph) {
				Log.i("setting", "set check true");
				mCkbAutoCapture.setChecked(true);
				mTxtAutoCapture.setText(R.string.card_setting_textview_auto_photograph_yes);
				
				writeSetInfo("selnoren_photograph", AUTO_ALLOW);
			} else {
				mTxtAutoCapture.setText(R.string.card_setting_textview_auto_photograph_no);
				
				writeSetInfo("selnoren_photograph", AUTO_STOP);
			}
		}
	}
	
	/**
	 * Uses the same row/checkbox pattern as setAutoCapture. Turning TTS on creates the engine if
	 * there is none. Turning it off releases the engine and also resets numbers-only, both in
	 * storage and on its checkbox.
	 */
	private void openTTSset(int viewId){
		if (openTTS.isChecked()) {
			textTTS.setText("");
			
			if (viewId == R.id.card_set_table_tts) {				
				openTTS.setChecked(false);
				
				textTTS.setText(R.string.card_setting_textview_tts_close);
				engine_infoLayout.setVisibility(View.GONE);
				if (mTts != null) {
					mTts.destroy();
					mTts = null;
				}
				writeSetInfo("open_tts", TTS_CLOSE);
				
				//关闭tts时复位该设置选项
				writeSetInfo("tts_num_only",TTS_CLOSE);
				// If the box was checked, its change listener stores false a second time.
				tts_num.setChecked(false);
				
			} else {
				openTTS.setChecked(true);
				
				textTTS.setText("");
				textTTS.setText(R.string.card_setting_textview_tts_open);
				
				// Passing this as the init listener lets onInit fill in the engine name and
				// language once the engine is ready.
				if (mTts == null) {
					mTts = new TextToSpeechManager(getActivity(), this);
				}
				
				writeSetInfo("open_tts", TTS_OPEN);
			}
		} else {
			textTTS.setText("");
			
			if (viewId == R.id.card_set_table_tts) {				
				openTTS.setChecked(true);
				textTTS.setText(R.string.card_setting_textview_tts_open);
				
				if (mTts == null) {
					mTts = new TextToSpeechManager(getActivity(), this);
				}
				
				writeSetInfo("open_tts", TTS_OPEN);
			} else {				
				textTTS.setText(R.string.card_setting_textview_tts_close);
				
				engine_infoLayout.setVisibility(View.GONE);
				
				if (mTts != null) {
					mTts.destroy();
					mTts = null;
				}
				
				writeSetInfo("open_tts", TTS_CLOSE);
				//关闭tts时复位该设置选项
				writeSetInfo("tts_num_only",TTS_CLOSE);
				tts_num.setChecked(false);
			}
		}
	}

	/**
	 * With no network it only shows a toast. Otherwise it allows one check at a time. The update
	 * dialog opens only if the fragment is still attached when the result arrives. Statuses other
	 * than 0, 1 and 3 show nothing, but the flag is still cleared.
	 */
	private void updataApp() {
		if (!Env.isNetworkAvailable()) {
			Common.longToast(R.string.no_network);
		} else {
			if (!isCheckingUpdate) {
				isCheckingUpdate = true;
				new UmengUpdataStats(getActivity()).umengUpdate(new UmengUpdateListener() {
					@Override
					public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
						switch (updateStatus) {
							case 0: // has update
								if (getActivity() != null) {
									UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);
								}
								break;
							case 1: // has no update
								Common.longToast(R.string.card_setting_textview_update_no);
								break;
							case 3: // time out
								Common.shortToast(R.string.network_unstable_try_later);
								break;
						}
						isCheckingUpdate = false;
					}
				});
			}
		}
	}

	/**
	 * Opens the feedback SDK's own screen.
	 */
	private void feedback() {
		UMFeedbackService.openUmengFeedbackSDK(getActivity());		
	}

	/**
	 * The fragment must be attached, because getActivity supplies the preferences. commit() writes
	 * to disk synchronously on the calling thread before returning.
	 */
	private void writeSetInfo(String label, boolean lebelinfo) {
		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = mySharedPreferences.edit();

		editor.putBoolean(label, lebelinfo);

		editor.commit();
	}

	/**
	 * This refreshes every control from "selnoren_setting". Defaults are: auto capture on, pull to
	 * capture on, TTS on, numbers-only off. It runs on every resume and after logout, and mIsLogIn
	 * is set true only here.
	 */
	private void setOriginalInfo() {
		try {
			if (getSharePreference("selnoren_photograph", AUTO_ALLOW)) {
				mCkbAutoCapture.setChecked(true);
				mTxtAutoCapture.setText(R.string.card_setting_textview_auto_photograph_yes);
			} else {
				mCkbAutoCapture.setChecked(false);
				mTxtAutoCapture.setText(R.string.card_setting_textview_auto_photograph_no);
			}
			if (getSharePreference("selnoren_pulltocapture", AUTO_ALLOW)) {
				mCkbPullToCapture.setChecked(true);
				mTxtPullToCapture.setText(R.string.card_setting_textview_pull_to_capture_on);
			} else {
				mCkbPullToCapture.setChecked(false);
				mTxtPullToCapture.setText(R.string.card_setting_textview_pull_to_capture_off);
			}

			// When TTS is stored as on, the engine details are shown at once and an engine is
			// created if there is none. onInit then fills in the names.
			if (getSharePreference("open_tts", TTS_OPEN)) {
				openTTS.setChecked(true);
				textTTS.setText("");
				textTTS.setText(R.string.card_setting_textview_tts_open);
				engine_infoLayout.setVisibility(View.VISIBLE);
				if (mTts == null) {
					mTts = new TextToSpeechManager(getActivity(), this);
				}
			} else {
				openTTS.setChecked(false);
				textTTS.setText("");
				textTTS.setText(R.string.card_setting_textview_tts_close);
				engine_infoLayout.setVisibility(View.GONE);
			}
			if (getSharePreference("tts_num_only", TTS_CLOSE)) {
				tts_num.setChecked(true);
			} else {
				tts_num.setChecked(false);
			}

			//设置登陆或退出界面的样式
			if (getPreferenceValue("login_state").equals("login_state_in")) {
				mIsLogIn = true;

				mAccountContent.setText(getPreferenceValue("login_account_name"));
				mAccountDetail.setText(R.string.card_setting_textview_log_out);

				reset_pwd_linearlayout.setVisibility(View.VISIBLE);
				synchronize_linearlayout.setVisibility(View.VISIBLE);
			} else {
				mAccountContent.setText(R.string.card_setting_textview_login_or_regist);
				mAccountDetail.setText(R.string.card_setting_textview_login_or_regist_detail);

				reset_pwd_linearlayout.setVisibility(View.GONE);
				synchronize_linearlayout.setVisibility(View.GONE);
			}

		} catch(Exception e) {
			// Any exception falls back to fixed states: auto capture on, TTS off and numbers-only
			// off. Pull-to-capture and the account rows keep whatever they showed, and nothing is
			// written to storage.
			mCkbAutoCapture.setChecked(true);
			openTTS.setChecked(false);
			tts_num.setChecked(false);

			mTxtAutoCapture.setText("");
			mTxtAutoCapture.setText(R.string.card_setting_textview_auto_photograph_yes);
			textTTS.setText("");
			textTTS.setText(R.string.card_setting_textview_tts_close);

		}		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the engine for good. Pausing only stops speech, so one engine serves the whole
		// fragment lifetime.
		if (mTts != null) {
			mTts.shutdown();
			mTts = null;
		}
	}

	@Override
	public void onResume() {
		// Polling restarts if it was running. Otherwise, when progress is 100 or 0 the sync row is
		// left as it is, or the row is reset to its idle text and enabled.
		if (App.showSyncProgress) {
			checkSyncState();
		} else if (App.progress == 100f || App.progress == 0f) {
		} else {
			mSyncStateTxt.setText(R.string.card_setting_textview_synchronize_card_detail);
			synchronize_linearlayout.setEnabled(true);
		}

		// Rereads every stored setting so the controls match the saved values each time the screen
		// returns.
		setOriginalInfo();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		// Pausing stops current speech and sync polling. The engine is kept for when the fragment
		// resumes and is released in onDestroy.
		mSyncHandler.removeCallbacks(mSyncPoller);
		if (mTts != null) {
			mTts.stop();
		}
	}

	/**
	 * Marks sync as shown app-wide and disables the sync row so it cannot start a second service
	 * while polling. Any pending poller is cancelled before the new one is posted, so only one
	 * polling chain runs. Example: progress goes 0, 37, 100. At 100 a success toast shows, the row
	 * is reset and the chain stops. A value of -1 stops it without a toast.
	 */
	private void checkSyncState() {
		App.showSyncProgress = true;
		mSyncStateTxt.setText(R.string.card_setting_textview_synchronizing);
		synchronize_linearlayout.setEnabled(false);
		mSyncHandler.removeCallbacks(mSyncPoller);
		mSyncHandler.postDelayed(mSyncPoller = new Runnable() {
			@Override
			public void run() {

				// The next tick is posted before the checks, so the removeCallbacks calls below
				// cancel exactly this post when a final state is seen.
				mSyncHandler.postDelayed(this, 500);

				if (App.progress == -1f) {
					mSyncStateTxt.setText(R.string.card_setting_textview_synchronize_card_detail);
					synchronize_linearlayout.setEnabled(true);
					mSyncHandler.removeCallbacks(this);
					App.showSyncProgress = false;
				}

				if (App.progress == 100f) {
					shortToast(App.get(), R.string.sync_success);
					mSyncStateTxt.setText(R.string.card_setting_textview_synchronize_card_detail);
					synchronize_linearlayout.setEnabled(true);
					mSyncHandler.removeCallbacks(this);
					App.showSyncProgress = false;
				}

			}
		}, 500);
	}
	
	/// 以下部分为语音模块
	
	@Override
	public void onInit() {
		// Called by TextToSpeechManager when initialization completes. A null mTts at this point
		// is handled as a failed start through openTTSFailed, which stores TTS as off.
		if (mTts != null) {
			String engineName = mTts.getEngineName();
			String engineLanguage = mTts.getEngineLanguage();
			L.d(TAG, "engine name : " + engineName
					+ "engine language : " + engineLanguage);

			//tts引擎名称显示
			if (engineName == "str_empty") {
				engineName = getString(R.string.tts_engine_empty);
			}
			//语音文件名称显示
			if (engineLanguage == "str_empty") {
				engineLanguage = getString(R.string.tts_file_empty);
			}
			engine_nameTextView.setText(engineName);
			tts_languageTextView.setText(engineLanguage);


			engine_infoLayout.setVisibility(View.VISIBLE);
		} else {
			openTTSFailed();
		}
	}
	
	/*
	 * 下拉拍照切换
	 */
	private void setPullToCapture(int viewId) {
		// Follows setAutoCapture's pattern for the "selnoren_pulltocapture" key. A row tap flips
		// the checkbox itself, while a checkbox tap only makes the text and stored value follow
		// its new state.
		if (mCkbPullToCapture.isChecked()) {
			if (viewId == R.id.card_set_table_pull_to_capture) {
				mCkbPullToCapture.setChecked(false);
				mTxtPullToCapture.setText(R.string.card_setting_textview_pull_to_capture_off);

				writeSetInfo("selnoren_pulltocapture", AUTO_STOP);

			} else {
				mTxtPullToCapture.setText(R.string.card_setting_textview_pull_to_capture_on);

				writeSetInfo("selnoren_pulltocapture", AUTO_ALLOW);
			}
		} else {
			if (viewId == R.id.card_set_table_pull_to_capture) {
				mCkbPullToCapture.setChecked(true);
				mTxtPullToCapture.setText(R.string.card_setting_textview_pull_to_capture_on);

				writeSetInfo("selnoren_pulltocapture", AUTO_ALLOW);
			} else {
				mTxtPullToCapture.setText(R.string.card_setting_textview_pull_to_capture_off);

				writeSetInfo("selnoren_pulltocapture", AUTO_STOP);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_account:
			// Does nothing while logged in; logout is reached through a long press instead.
			if (!mIsLogIn) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.reset_password:
			startActivity(new Intent(getActivity(), ResetPwdActivity.class));
			break;
		case R.id.synchronize_cards:
			Intent sync = new Intent(getActivity(), SyncService.class);
			getActivity().startService(sync);
			// Reset before polling so that a 100 or -1 left over from an earlier run does not end
			// the new poll on its first tick. For example, a stale 100 would show success
			// immediately.
			App.progress = 0f;
			checkSyncState();
			break;
		case R.id.card_set_table_auto_photograph:
			setAutoCapture(v.getId());
			break;
		case R.id.setting_choose_photograph:
			setAutoCapture(v.getId());
			break;
		case R.id.card_set_table_pull_to_capture:
			setPullToCapture(v.getId());
			break;
		case R.id.setting_choose_pull_to_capture:
			setPullToCapture(v.getId());
			break;
		case R.id.card_set_table_tts:
		case R.id.setting_choose_tts:
			openTTSset(v.getId());
			break;
		case R.id.tts_help_button:
			ttsHelpDialog();
			break;
		case R.id.card_set_updata:
			updataApp();
			break;
		case R.id.card_set_feedback:
			feedback();
			break;
		case R.id.setting_clear_account_setting:
			// Empties the stored "selected_local_accounts" value, then falls through to default,
			// which only breaks.
			Common.editPreference("selected_local_accounts", "");
			Common.shortToast(getString(R.string.card_setting_clear_account_success));
		default:
			break;
		}
	}

	/**
	 * The dialog only informs the user: both buttons just dismiss it, and the cancel button is
	 * hidden, so one button remains.
	 */
	private void callSyncingDialog() {
		Dialog dialog = CustomizedDialog.Builder(getActivity(), getString(R.string.card_setting_dialog_cannot_log_out),
				getString(R.string.card_setting_dialog_cannot_log_out_content), new CustomizedDialog.CustomizeDialogClickListener() {
			@Override
			public void onPositiveClick(View dialogView, Dialog dialog) {
				dialog.dismiss();
			}
			@Override
			public void onNegativeClick(View dialogView, Dialog dialog) {
				dialog.dismiss();
			}
		});
		dialog.getWindow().findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
		dialog.show();
	}

	/**
	 * Offers three choices. Positive logs out and wipes local data, neutral logs out and keeps the
	 * data, and negative only closes the dialog. Both logout paths clear mIsLogIn, refresh the
	 * controls and stop the message service.
	 */
	private void callLogOutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.card_setting_dialog_log_out_title);
		builder.setMessage(R.string.card_setting_dialog_log_out_content);

		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				App.get().getKokAccount().logout();
				new AsyncTask<Void, Void, Void>() {

					// Created with the activity that is current when the task object is built,
					// before it runs.
					ProgressDialog deletingDialog = new ProgressDialog(getActivity());
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						dialog.dismiss();
						deletingDialog.setTitle(R.string.log_out);
						deletingDialog.setMessage(getString(R.string.card_setting_deleting));
						// Not cancelable, so the user waits until deleteAllData finishes.
						deletingDialog.setCancelable(false);
						deletingDialog.show();
					}

					@Override
					protected Void doInBackground(Void... params) {
						// Runs off the main thread, so the deletion does not block the UI.
						DB.get().deleteAllData();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						deletingDialog.dismiss();
						// Cleared here because setOriginalInfo only ever sets it true. Without
						// this, the logged-out branch would leave it stale.
						mIsLogIn = false;
						setOriginalInfo();

						SyncUtil.get().stopMsgService();
					}

				}.execute();
			}
		});

		builder.setNeutralButton(R.string.keep, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				App.get().getKokAccount().logout();

				// Set to false before setOriginalInfo, for the same reason as the delete path:
				// that method never clears it.
				mIsLogIn = false;
				setOriginalInfo();
				dialog.dismiss();

				SyncUtil.get().stopMsgService();
			}
		});

		builder.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Reads from the same file that writeSetInfo writes. The default applies when the key is
	 * absent, so on first launch auto capture shows as on.
	 */
	private boolean getSharePreference(String label, boolean defaultValue) {
		SharedPreferences mySharedPreferences = getActivity()
				.getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE);
		return mySharedPreferences.getBoolean(label, defaultValue);
	}
}
