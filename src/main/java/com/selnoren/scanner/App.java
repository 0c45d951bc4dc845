/*
 * Holds process-wide state as the Application object: a static instance reachable through get(),
 * screen size and density read at startup, system service handles, a cached paid flag, and values
 * that screens hand to one another, such as the temporary bitmap and camera parameters. At startup
 * it also starts a background thread that restores the recognition data file from a raw resource.
 * Activities report pause, resume and destroy through onBackground, onForeground and onFinish. A
 * delayed handler message then finishes the paused ones if the app has stayed in the background
 * long enough.
 */
package com.selnoren.scanner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.selnoren.scanner.fragment.purchase.ActivateUtil;
import com.selnoren.scanner.model.KokAccount;
import com.selnoren.scanner.usc.UscUpload;
import com.selnoren.scanner.util.BuildSetting;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.ContactScanner;
import com.selnoren.scanner.util.FileHelper;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.PinyinConverter;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class App extends Application {
	public static float progress = 0;
	public static boolean showSyncProgress = false;
	public static boolean isSync = false;

	private KokAccount kokAccount;
	public KokAccount getKokAccount() {
		return kokAccount;
	}

	public void setKokAccount(KokAccount kokAccount) {
		this.kokAccount = kokAccount;
	}

	private final static String TAG = "App";
	private IWXAPI mIwxapi;
	/**
	 * 1000 * 60 * 30 ms is 1,800,000 ms, or 30 minutes; both the message delay in onBackground and
	 * the elapsed-time check in handleMessage use it.
	 */
	private static final int DELAY_KILL_TIME = 1000 * 60 * 30;
	/**
	 * Activities that were paused and not yet resumed or destroyed: one entry is added per
	 * onBackground and one is removed per onForeground or onFinish.
	 */
	private final ArrayList<Activity> mActivities = new ArrayList<Activity>();
	private ContactScanner.KokContactsSumup mKokContactSumup;
	private WifiManager mWifiManager;
	private TelephonyManager mTeleManager;
	private ConnectivityManager mConnManager;
	private Bitmap mTempBitmap;
	private CameraParameters mCameraParameters;
	private int mSuckingHeight;
	private boolean isPaid;
	private boolean cleanDataWhenLogout;
	private boolean bCapPreview;
	private int mActionBarHeight;
	/**
	 * Time of the most recent onBackground; onForeground sets it to Long.MAX_VALUE, so any pending
	 * check sees a negative elapsed time and does nothing.
	 */
	private long mBackgroudTime;
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each onBackground posts one of these messages. Example: pause at t and resume at
			// t+10 min sets the time to Long.MAX_VALUE, so at t+30 min nothing is finished. A
			// second pause at t+20 min also resets the time: the first message then sees only 10
			// minutes, and the message posted at t+20 min does the work.
			L.d(TAG, "handleMessage");

			// 后台停留超过 DELAY_KILL_TIME 后结束所有已进入后台的 Activity
			if (System.currentTimeMillis() - mBackgroudTime > DELAY_KILL_TIME) {
				if (!mActivities.isEmpty()) {
					for (Activity activity : mActivities) {
						if (activity != null) {
							L.d(TAG, activity);
							activity.finish();
						}
					}
					// Cleared after the loop rather than inside it, so the list is not changed
					// while it is being iterated.
					mActivities.clear();
				}
			}
		}

	};
	private static App thiz;
	/**
	 * Returns null until onCreate has run, because the instance is only stored there.
	 */
	public static App get() {
		return thiz;
	}
	public static int sWidth;
	public static int sHeight;
	public static float sDensity;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		MobclickAgent.setDebugMode(BuildConfig.DEBUG);
		
		thiz = App.this;

		// 获取屏幕参数(宽、高)
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// Short side becomes the width and long side the height, whatever the current orientation:
		// a 1920x1080 landscape display gives sWidth 1080 and sHeight 1920.
		sWidth = Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
		sHeight = Math.max(outMetrics.widthPixels, outMetrics.heightPixels);
		sDensity = outMetrics.density;
		L.i(TAG, "screen size : <" + sWidth + " - " + sHeight + ">");

		mTeleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mConnManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		
		// Cached once here; isPaid() returns this value, so after a login or payment change
		// reCheck() must be called to refresh it.
		isPaid = isAccountPaid() || isDevicePaid();
		
		// The data file copy runs off the main thread and nothing waits for it, so while it runs
		// the file exists but is incomplete.
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkAndLoadData();
			}
        }).start();
		
		UscUpload.get().checkAndUpload();
		PinyinConverter.init(get());
		
		//创建微信api
		mIwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		//将微信注册到微信api
		mIwxapi.registerApp("YOUR_WECHAT_APP_ID");
	}

	public IWXAPI getWXapi() {
		return mIwxapi;
	}
	
	public ContactScanner.KokContactsSumup getKokContactSumup() {
		// A missing summary yields a fresh zeroed object that is not stored, so changes made to it
		// are lost; incrementKokContactsNumber is the path that creates one and keeps it.
		return mKokContactSumup == null ? new ContactScanner.KokContactsSumup(0, 0)
				: mKokContactSumup;
	}

	public void setKokContactSumup(ContactScanner.KokContactsSumup kokContactSumup) {
		this.mKokContactSumup = kokContactSumup;
	}

	public int getKokContactToatalNumber() {
		return mKokContactSumup == null ? 0 : mKokContactSumup.TotalNumber;
	}

	public int getKokContactNumberOfThisWeek() {
		return mKokContactSumup == null ? 0 : mKokContactSumup.NumberOfThisWeek;
	}

	public void incrementKokContactsNumber() {
		if (mKokContactSumup == null) {
			mKokContactSumup = new ContactScanner.KokContactsSumup(0, 0);
		}
		mKokContactSumup.increment();
	}

	public String getVersionName() throws Exception {
		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		return packInfo.versionName;
	}

	public void cleanTempBitmap() {
		// Recycles and clears the shared bitmap only if it is still live; an already recycled
		// bitmap stays referenced.
		if (mTempBitmap != null && !mTempBitmap.isRecycled()) {
			mTempBitmap.recycle();
			mTempBitmap = null;
		}
	}

	public Bitmap getTempBitmap() {
		return mTempBitmap;
	}

	public void setTempBitmap(Bitmap bitmap) {
		mTempBitmap = bitmap;
	}

	public CameraParameters getCameraParameters() {
		return mCameraParameters;
	}

	public void setCameraParameters(CameraParameters cameraParameters) {
		mCameraParameters = cameraParameters;
	}

	public int getSuckingHeight() {
		return mSuckingHeight;
	}

	public void setSuckingHeight(int mSuckingHeight) {
		this.mSuckingHeight = mSuckingHeight;
	}

	public boolean isPaid() {
		return isPaid;
	}
	
	public void reCheck(){
		isPaid = isAccountPaid() || isDevicePaid();
	}
	
	public void setCapPreview(boolean b){
		bCapPreview = b;
	}
	
	public boolean getCapPreview(){
		return bCapPreview;
	}

	/**
	 * Returns null when the telephony service handle was not obtained.
	 */
	public String getDeviceId_2() {
		if(mTeleManager != null )
			return mTeleManager.getDeviceId();
		return null;
	}
	public String getMacAddress(){
		if(mWifiManager != null ) {		
			WifiInfo wifi = mWifiManager.getConnectionInfo();
			if (wifi != null) {
				return wifi.getMacAddress();
			}
		}
		return null;
	}
	public boolean isNetAvailable() {
		if (mConnManager != null) {
			NetworkInfo network = mConnManager.getActiveNetworkInfo();
			// No active network, or one that is not yet connected, counts as unavailable.
			return network != null && network.isConnected();
		}
		return false;
	}
	
	public String getUserToken(){
		return  getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE)
				.getString("login_token", null);
	}
	public String getUserUuid(){
		return  getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE)
				.getString("login_uuid", null);
	}
	public String getUserEmail(){
		return  getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE)
				.getString("login_account_name", null);
	}
	public boolean isLogin(){
		// The constant comes first, so a null log state simply yields false.
		return "login_state_in".equals(App.get().getLogState());
	}
	public boolean isAccountPaid(){
		// Paid only when logged in and the stored pay state equals 1; a missing value reads as -1.
		return isLogin()&&1==Common.getPreference("login_pay_state", -1);
	}
	public boolean isDevicePaid(){
		return ActivateUtil.checkByNative();
	}
	public String getLogState() {
		return Common.getPreference("login_state", null);
	}
	public Long getAccountId(){
		// Boxed Long; -1 when no account id has been saved.
		return  getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE)
				.getLong("Account_ID", -1);
	}
	public boolean cleanDataWhenLogout() {
		return cleanDataWhenLogout;
	}

	public void setCleanDataWhenLogout(boolean cleanDataWhenLogout) {
		this.cleanDataWhenLogout = cleanDataWhenLogout;
	}
	
	public void checkAndLoadData() {
		L.start();
		File dataFile = new File(Constants.RECOG_DATA_PATH);
		// 识别数据文件不存在或不完整时，从资源中重新拷贝
		if (!dataFile.exists() || dataFile.length() < 9437184L) {
			// A short file is deleted and recreated empty, so the copy always starts from zero
			// bytes.
			if (dataFile.exists()) {
				dataFile.delete();
			}
			try {
				dataFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// If createNewFile failed, the file still does not exist and the copy is skipped; the
			// length check fails again on the next startup, so the copy is retried.
			if (dataFile != null && dataFile.exists()) {
				FileHelper.copyFile(App.get().getResources()
						.openRawResource(R.raw.data), dataFile);
			}
		}
		L.end();
	}

	public void setActionBarHeight(int height) {
		mActionBarHeight = height;
	}

	public int getActionBarHeight() {
		return mActionBarHeight;
	}

	public String getDeviceUUID() {
		String deviceId = null;
		if (mTeleManager != null) {
			deviceId = mTeleManager.getDeviceId();
		}

		// Falls back to the Wi-Fi MAC address when the device id is null or empty, and returns
		// null if neither is available.
		if (TextUtils.isEmpty(deviceId) && mWifiManager != null) {
			WifiInfo wifi = mWifiManager.getConnectionInfo();
			if (wifi != null) {
				deviceId = wifi.getMacAddress();
			}
		}

		return deviceId;
	}
	
	public String getUmengChannel(){
		// The channel is cached in BuildSetting.CHANNEL after the first lookup; if the lookup
		// throws NameNotFoundException or finds no value, it stays null and is retried on the next
		// call.
		if (BuildSetting.CHANNEL == null) {
			try {
				ApplicationInfo appInfo;
					appInfo = this.getPackageManager()
							.getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
					BuildSetting.CHANNEL = appInfo.metaData.getString("UMENG_CHANNEL");
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
		}
		return BuildSetting.CHANNEL;
	}

	public boolean isCmcc() {
		boolean b = false;
		if (mTeleManager != null) {
			String iNumer = mTeleManager.getSimOperator();
			// True only when the SIM operator string equals one of two fixed codes; without the
			// telephony service handle the result is false.
			b = ("46000".equals(iNumer)||"46002".equals(iNumer));
		}

		return b;
	}

	public void onBackground(Activity activity) {
		mActivities.add(activity);

		mBackgroudTime = System.currentTimeMillis();
		// Every pause posts its own delayed message and none are removed on resume; the timestamp
		// check in handleMessage decides whether any of them acts.
		mHandler.sendEmptyMessageDelayed(0, DELAY_KILL_TIME);

		L.d(TAG, "onBackground " + mActivities.toString());
	}

	public void onForeground(Activity activity) {
		mActivities.remove(activity);

		mBackgroudTime = Long.MAX_VALUE;

		L.d(TAG, "onForeground " + mActivities.toString());
	}

	public void onFinish(Activity activity) {
		mActivities.remove(activity);

		L.d(TAG, "onTerminal " + mActivities.toString());
	}
}
