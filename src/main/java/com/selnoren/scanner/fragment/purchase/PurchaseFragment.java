/*
 * Shows a purchase screen whose texts, visibility and button actions follow the user's paid state,
 * and runs the payment, device activation and account binding steps behind it. onCreateView picks
 * a starting state from the App flags. Each state method rewrites the shared views and reassigns
 * the view ids of the action buttons, and onClick dispatches on those ids. A payment through the
 * MM purchase SDK or the Alipay helper ends in ActivateTask or BindTask, chosen by the isBuyVip
 * flag set when the payment began. On success these tasks move the screen to the professional or
 * VIP state.
 */
package com.selnoren.scanner.fragment.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.alipay.BaseHelper;
import com.alipay.KokPay;
import com.alipay.MobileSecurePayHelper;
import com.alipay.MobileSecurePayer;
import com.alipay.ResultChecker;
import com.loopj.android.http.GsonHttpResponseHandler;
import com.selnoren.scanner.App;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.user.LoginActivity;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.widget.CustomizedDialog;

import java.net.URLEncoder;
import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class PurchaseFragment extends SherlockFragment implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * View ids assigned at runtime to the buttons; onClick switches on these rather than on layout
	 * ids, so one button's action depends on which state method last set its id.
	 */
	private static final int ID_GET_VIP = 1;
	private static final int ID_GET_PRO = 2;
	private static final int ID_LOGIN = 3;
	private static final int ID_BUY_VIP_MM = 4;
	private static final int ID_BUY_VIP_ALI = 5;
	private static final int ID_BUY_PRO_MM = 6;
	private static final int ID_BUY_PRO_ALI = 7;
	private static final int ID_ACTIVATE = 8;
	private static final int ID_BIND = 9;

	/**
	 * App id, key and pay code handed to the MM purchase SDK in payByMM.
	 */
	private static final String APPID = "YOUR_MM_APP_ID";
	private static final String APPKEY = "YOUR_MM_APP_KEY";
	private static final String PAYCODE = "YOUR_MM_PAYCODE";
	private static final String TAG = "PurchaseActivity";
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;

	private TextView mTxtTitle, mTxtFirst, mTxtSecond, mTxtThird, mTxtInfo, mTxtSecondary;

	private Button mButton, mBtnAli, mBtnMM;

	private View mRoot;

	private View mViewPayMethod, mViewSecondary;

	/**
	 * mProgressDialog is reused by the MM purchase and both background tasks, with its message
	 * reset before each show; mProgressAli covers the Alipay steps and is set back to null by
	 * closeProgress.
	 */
	private ProgressDialog mProgressDialog, mProgressAli = null;

	/**
	 * Written just before a payment starts and read in its success callbacks: true leads to
	 * BindTask, false to ActivateTask.
	 */
	private boolean isBuyVip = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((PanelActivity) getSherlockActivity()).setContent(this);
		mRoot = inflater.inflate(R.layout.purchase, null);

		mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		mActionBarCenterViewUtil.addActionbarMiddleView(getActivity(), R.string.purchase);

		mTxtTitle = (TextView) mRoot.findViewById(R.id.txt_purchase_title);
		mTxtFirst = (TextView) mRoot.findViewById(R.id.txt_purchase_first);
		mTxtSecond = (TextView) mRoot.findViewById(R.id.txt_purchase_second);
		mTxtThird = (TextView) mRoot.findViewById(R.id.txt_purchase_third);

		mButton = (Button) mRoot.findViewById(R.id.btn_purchase_action);

		mTxtSecondary = (TextView) mRoot.findViewById(R.id.txt_purchase_secondary);
		mTxtInfo = (TextView) mRoot.findViewById(R.id.txt_purchase_deviceInfo);

		mViewSecondary = mRoot.findViewById(R.id.lnr_purchase_secondary);
		mViewPayMethod = mRoot.findViewById(R.id.lnr_purchase_pay);

		mBtnAli = (Button) mRoot.findViewById(R.id.btn_purchase_ali);
		mBtnMM = (Button) mRoot.findViewById(R.id.btn_purchase_mm);

		mBtnMM.setOnClickListener(this);
		mButton.setOnClickListener(this);
		mBtnAli.setOnClickListener(this);

		// Not cancelable, so it stays up until the activation, binding or MM purchase that showed
		// it dismisses it.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.activating));
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);

		// A paid account takes precedence, so a user whose account and device are both paid sees
		// the VIP state.
		if (App.get().isAccountPaid()) {
			vip();
		} else if (App.get().isDevicePaid()) {
			professionalEdtion();
		} else {
			standardUser();
		}

		// The MM description and button are hidden whatever the state, which leaves the Alipay
		// button as the visible payment choice on the offer screens.
		mRoot.findViewById(R.id.txt_purchase_mm_desc).setVisibility(View.GONE);
		mBtnMM.setVisibility(View.GONE);

		mTxtInfo.setText(getFormattedDeviceInfo());
		setHasOptionsMenu(true);
		return mRoot;
	}

	@Override
	public void onClick(View v) {
		// The ids compared here are the ID_ constants set by the state methods, not layout ids.
		switch (v.getId()) {
			case ID_GET_VIP:
				getVip();
				break;
			case ID_GET_PRO:
				getProfessionalEdtion();
				break;
			case ID_LOGIN:
				// Request code 1 is what onActivityResult checks to refresh the screen after the
				// login screen returns.
				startActivityForResult(new Intent(LoginActivity.getIntent(getActivity())), 1);
				break;

			case ID_BUY_VIP_MM:
				if (!App.get().isNetAvailable()) {
					shortToast(R.string.network_unstable_try_later);
					break;
				}
				// VIP purchases need a login because their success path runs BindTask with the
				// user's email; the professional purchases below skip this check.
				if (App.get().isLogin()) {
					isBuyVip = true;
					showPayByMMDialog();
				} else
					shortToast(R.string.activate_login_first);
				break;
			case ID_BUY_VIP_ALI:
				if (!App.get().isNetAvailable()) {
					shortToast(R.string.network_unstable_try_later);
					break;
				}
				if (App.get().isLogin()) {
					isBuyVip = true;
					payByAli();
				} else
					shortToast(R.string.activate_login_first);
				break;
			case ID_BUY_PRO_MM:
				if (!App.get().isNetAvailable()) {
					shortToast(R.string.network_unstable_try_later);
					break;
				}
				isBuyVip = false;
				showPayByMMDialog();
				break;
			case ID_BUY_PRO_ALI:
				if (!App.get().isNetAvailable()) {
					shortToast(R.string.network_unstable_try_later);
					break;
				}
				isBuyVip = false;
				payByAli();
				break;
			case ID_ACTIVATE:
				if (!App.get().isNetAvailable()) {
					shortToast(R.string.network_unstable_try_later);
					break;
				}
				// ActivateTask repeats the network check on its background thread before
				// contacting the server.
				new ActivateTask().execute();
				break;
			case ID_BIND:
				if (!App.get().isNetAvailable()) {
					shortToast(R.string.network_unstable_try_later);
					break;
				}
				if (App.get().isLogin()) {
					new BindTask().execute();

				} else
					shortToast(R.string.activate_login_first);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Only the device info text reacts, and it gets this listener only in
		// getProfessionalEdtion; returning false leaves the long click unconsumed.
		if (v == mTxtInfo) {
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
					Activity.CLIPBOARD_SERVICE);
			clipboard.setText(mTxtInfo.getText().toString());
			Common.shortToast(R.string.purchase_copied);
		}
		return false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mActionBarCenterViewUtil.removeActionbarMiddleView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only dismisses when showing, so a fragment destroyed with no task running leaves the
		// dialog untouched.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		// mProgressAli is null unless an Alipay step is in progress; the empty catch absorbs the
		// exception a null or stale dialog raises.
		try {
			mProgressAli.dismiss();
		} catch (Exception e) {
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports the back key as handled and every other key as unhandled.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The paid flags are re-read after login; a logged-in but unpaid user goes straight to the
		// VIP offer, and a user still logged out keeps the current screen.
		if (requestCode == 1) {
			if (App.get().isAccountPaid()) {
				vip();
			} else if (App.get().isDevicePaid()) {
				professionalEdtion();
			} else if (App.get().isLogin()) {
				getVip();
			}
		}
	}

	private void standardUser() {
		mTxtTitle.setVisibility(View.VISIBLE);
		mTxtFirst.setVisibility(View.VISIBLE);
		mTxtSecond.setVisibility(View.VISIBLE);

		mTxtThird.setVisibility(View.GONE);
		mViewSecondary.setVisibility(View.GONE);
		mViewPayMethod.setVisibility(View.GONE);
		mButton.setVisibility(View.VISIBLE);

		mTxtTitle.setText(R.string.purchase_why_title);
		mTxtFirst.setText(R.string.purchase_reason_1);
		mTxtSecond.setText(R.string.purchase_reason_2);
		mButton.setText(R.string.purchase_click_to_buy);

		// A logged-in user's button opens the VIP offer; otherwise it opens the professional
		// edition offer.
		if (App.get().isLogin()) {
			mButton.setId(ID_GET_VIP);
		} else {
			mButton.setId(ID_GET_PRO);
		}

	}

	private void getVip() {
		mTxtTitle.setVisibility(View.VISIBLE);
		mTxtFirst.setVisibility(View.VISIBLE);
		mTxtSecond.setVisibility(View.VISIBLE);

		mTxtThird.setVisibility(View.GONE);
		mButton.setVisibility(View.GONE);
		mViewPayMethod.setVisibility(View.VISIBLE);
		// For the channel "moji" (compared ignoring case) the secondary purchase block is hidden.
		if ("moji".equalsIgnoreCase(App.get().getUmengChannel())) {
			mViewSecondary.setVisibility(View.GONE);
		} else {
			mViewSecondary.setVisibility(View.VISIBLE);
		}

		mTxtSecondary.setVisibility(View.VISIBLE);
		mTxtInfo.setVisibility(View.GONE);

		mTxtTitle.setText(R.string.purchase_vip_title);
		mTxtFirst.setText(R.string.purchase_vip_1);
		mTxtSecond.setText(R.string.purchase_vip_2);
		mTxtSecondary.setText(R.string.purchase_vip_taobao);

		mBtnAli.setId(ID_BUY_VIP_ALI);
		mBtnMM.setId(ID_BUY_VIP_MM);

		// Runs after the visibility changes above, because the overlap check depends on the new
		// layout.
		shouldBottomVisible();
	}

	private void shouldBottomVisible() {
		// The 150 ms delay gives the layout pass time to place views, so getTop and getBottom hold
		// their final positions.
		mRoot.postDelayed(new Runnable() {

			@Override
			public void run() {
				View bottom = mRoot.findViewById(R.id.bottom_bg);
				// Hides the bottom background when it would start above the end of the visible
				// secondary block, keeping the two from overlapping.
				if (mViewSecondary.isShown() && bottom.getTop() < mViewSecondary.getBottom()) {
					bottom.setVisibility(View.GONE);
				} else {
					bottom.setVisibility(View.VISIBLE);
				}
			}
		}, 150L);

	}

	private void getProfessionalEdtion() {
		mTxtTitle.setVisibility(View.VISIBLE);
		mTxtFirst.setVisibility(View.VISIBLE);
		mTxtSecond.setVisibility(View.VISIBLE);
		mTxtThird.setVisibility(View.VISIBLE);
		mTxtSecondary.setVisibility(View.VISIBLE);
		mTxtInfo.setVisibility(View.VISIBLE);

		mButton.setVisibility(View.GONE);
		mViewPayMethod.setVisibility(View.VISIBLE);
		if ("moji".equalsIgnoreCase(App.get().getUmengChannel())) {
			mViewSecondary.setVisibility(View.GONE);
		} else {
			mViewSecondary.setVisibility(View.VISIBLE);
		}

		mTxtTitle.setText(R.string.purchase_pro);
		mTxtFirst.setText(R.string.purchase_pro_1);
		mTxtSecond.setText(R.string.purchase_pro_2);
		mTxtThird.setText(R.string.purchase_pro_3);
		mTxtSecondary.setText(R.string.purchase_pro_taobao);

		// The device info is shown only on this screen, and the long click copies it for the user
		// to quote.
		mTxtInfo.setClickable(true);
		mTxtInfo.setOnLongClickListener(this);

		mBtnAli.setId(ID_BUY_PRO_ALI);
		mBtnMM.setId(ID_BUY_PRO_MM);

		shouldBottomVisible();
	}

	private void professionalEdtion() {
		mTxtTitle.setVisibility(View.VISIBLE);
		mTxtFirst.setVisibility(View.VISIBLE);
		mTxtSecond.setVisibility(View.VISIBLE);
		mTxtThird.setVisibility(View.VISIBLE);

		mViewSecondary.setVisibility(View.GONE);
		mViewPayMethod.setVisibility(View.GONE);

		mButton.setVisibility(View.VISIBLE);

		mTxtTitle.setText(R.string.purchase_bind_title);

		mTxtFirst.setText(R.string.purchase_bind_1);
		mTxtSecond.setText(R.string.purchase_bind_2);
		mTxtThird.setText(R.string.purchase_bind_3);

		// A bound device with a logged-in user offers binding; without a login the same button
		// opens the login screen.
		if (App.get().isLogin()) {
			mButton.setId(ID_BIND);
			mButton.setText(R.string.purchase_bind_title);
		} else {
			mButton.setText(R.string.login);
			mButton.setId(ID_LOGIN);
		}

		shouldBottomVisible();
	}

	private void vip() {
		mTxtTitle.setVisibility(View.VISIBLE);
		mTxtFirst.setVisibility(View.VISIBLE);
		mTxtSecond.setVisibility(View.GONE);
		mTxtThird.setVisibility(View.GONE);

		mViewSecondary.setVisibility(View.GONE);
		mViewPayMethod.setVisibility(View.GONE);

		mButton.setVisibility(View.VISIBLE);

		mTxtTitle.setText(R.string.purchase_contact_us_title);
		mTxtFirst.setText(R.string.purchase_contact_us);
		mButton.setText(R.string.purchase_btn_vip_already);
		// The VIP state is final, so the button becomes a non-clickable badge with an activated
		// background.
		mButton.setBackgroundResource(R.drawable.purchase_activated);
		mButton.setClickable(false);

		shouldBottomVisible();
	}

	/**
	 * Groups the device id into blocks of four, each preceded by a space, and adds the MAC
	 * address; for example "ABCDEFGH" becomes " ABCD EFGH".
	 */
	private String getFormattedDeviceInfo() {
		StringBuilder builder = new StringBuilder();
		String deviceId = App.get().getDeviceId_2();
		String macAddress = App.get().getMacAddress();
		if (!TextUtils.isEmpty(deviceId)) {
			int i = 0;
			for (; i < deviceId.length(); i++) {
				if (i % 4 == 0) {
					builder.append(" ");
				}
				builder.append(deviceId.charAt(i));
			}
			L.d(TAG, deviceId);
			deviceId = builder.toString();
			L.d(TAG, deviceId);
		}
		// An empty id is replaced by " null" so the leading space matches the formatted case.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = " null";
		}
		// The MAC address is passed with a leading space to match the device id format.
		return getString(R.string.purchase_device_info, deviceId, " " + macAddress);
	}

	private void showPayByMMDialog() {
		// Asks for confirmation first; payByMM runs only on the positive button.
		CustomizedDialog
				.Builder(getActivity(), getString(R.string.ok), getString(R.string.purchase_confirm_buy_mm),
						new CustomizedDialog.CustomizeDialogClickListener() {

							@Override
							public void onPositiveClick(View v, Dialog dialog) {
								dialog.dismiss();
								payByMM();
							}

							@Override
							public void onNegativeClick(View v, Dialog dialog) {
								dialog.dismiss();
							}
						}, true).show();
	}

	private void payByMM() {
		// The dialog stays up until onBillingFinish either starts a follow-up task, which reshows
		// it, or payByMMFailed dismisses it.
		mProgressDialog.setMessage(getString(R.string.purchasing));
		mProgressDialog.show();
		Purchase purchase = Purchase.getInstance();
		purchase.setAppInfo(APPID, APPKEY);
		purchase.enableCache(true);

		OnPurchaseListener mPurchaseListener = new OnPurchaseListener() {
			public void onAfterApply() {
			}

			public void onAfterDownload() {
			}

			public void onBeforeApply() {
			}

			public void onBeforeDownload() {
			}

			public void onBillingFinish(int code, HashMap map) {
				// result of buying
				if (code == 102 || code == 104) {
					if (map == null) {
						payByMMFailed(code);
					} else {
						Object orderId = map.get("OrderId");
						if (orderId == null) {
							// result is not right
							payByMMFailed(code);
						} else {
							String s = (String) orderId;
							if (TextUtils.isEmpty(s)) {
								// result is not right
								payByMMFailed(code);
							} else {
								// The flag set in onClick picks the follow-up: binding for a VIP
								// purchase, device activation for a professional one.
								if (isBuyVip) {
									new BindTask().execute();
								} else {
									new ActivateTask().execute();
								}
							}
						}
					}
				} else {
					payByMMFailed(code);
				}
			}

			public void onInitFinish(int code) {
			}

			public void onQueryFinish(int code, HashMap map) {
			}
		};

		// Both calls share one listener, so onBillingFinish receives the order result.
		purchase.init(getActivity(), mPurchaseListener);
		purchase.order(getActivity(), PAYCODE, mPurchaseListener);
	}

	/**
	 * Shows the SDK result code in the message so a failed order can be told apart from others.
	 */
	private void payByMMFailed(int code) {
		mProgressDialog.dismiss();
		CustomizedDialog.Builder(getActivity(), getString(R.string.purchase_by_mm_fail, code), "",
				new CustomizedDialog.CustomizeDialogClickListener() {

					@Override
					public void onPositiveClick(View v, Dialog dialog) {
						dialog.dismiss();
					}

					@Override
					public void onNegativeClick(View v, Dialog dialog) {
						dialog.dismiss();
					}
				}).show();

	}

	private void payByAli() {
		// The trade request is keyed on the device UUID, so without one no order is created and
		// only a toast is shown.
		String deviceId = App.get().getDeviceUUID();

		if (TextUtils.isEmpty(deviceId)) {
			Common.shortToast(R.string.device_id_empty);
			return;
		}

		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(getActivity());
		// Returns with no progress shown when the helper reports the secure pay component missing.
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (!isMobile_spExist)
			return;

		// The first progress stage covers the server trade request and is closed by any of the
		// three callbacks.
		mProgressAli = BaseHelper.showProgress(getActivity(), null, getString(R.string.link_to_server), false, true);

		KokPay.trade(deviceId, new GsonHttpResponseHandler<KokPay.Trade>(KokPay.Trade.class) {

			@Override
			public void onGsonSuccess(int statusCode, KokPay.Trade result) {
				closeProgress();
				try {
					String orderInfo = result.content;
					String strsign = result.sign;
					L.i("ALIPAY", strsign);
					strsign = URLEncoder.encode(strsign, "UTF-8");
					// Appends the URL-encoded signature and sign type to the server's order
					// string; content "a=1" with sign "xy" gives a=1&sign="xy"&sign_type="RSA".
					String info = orderInfo + "&sign=" + "\"" + strsign + "\"" + "&sign_type=\"RSA\"";

					MobileSecurePayer msp = new MobileSecurePayer();
					// The 1 passed here is the message what that mHandler handles when the payment
					// result comes back.
					boolean bRet = msp.pay(info, mHandler, 1, getActivity());

					// Swaps the connecting progress for a paying progress only when the payment
					// screen was launched.
					if (bRet) {
						closeProgress();
						mProgressAli = BaseHelper.showProgress(getActivity(), null, getString(R.string.paying),
								false, true);
					}
				} catch (Exception ex) {
					// Any error while building or launching the payment is reported as a failed
					// remote call.
					Common.shortToast(R.string.remote_call_failed);
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// Closes the progress before the toast so no dialog is left behind on a failed
				// trade request.
				L.e("ALIPAY", "__some thing error");
				closeProgress();
				Common.shortToast(R.string.remote_call_failed);
				super.onFailure(e, response);
			};

			@Override
			public void onFinish() {
				closeProgress();
			}

		});
	}

	/**
	 * Forwards a dialog cancel to the given activity as a back key press with a null event.
	 */
	public static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

	/**
	 * Receives the Alipay result string as msg.obj; the outer catch drops any error, such as a
	 * non-String payload.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {

				String strRet = (String) msg.obj;
				L.e(TAG, strRet);
				switch (msg.what) {
				case 1:

					closeProgress();

					try {
						String tradeStatus;

						// 创建ResultChecker对象对返回结果进行验签
						ResultChecker resultChecker = new ResultChecker(strRet);
						int retVal = resultChecker.checkSign();
						// 验签失败
						if (retVal == 1) {
							BaseHelper.showDialog(getActivity(), getString(R.string.hint), getResources().getString(
									R.string.check_sign_failed), android.R.drawable.ic_dialog_alert);
						} else // 验签成功
						{

							// The status is the text between "resultStatus={" and "};memo="; for
							// "resultStatus={9000};memo={}" the start is 0 + 14 and the end is 18,
							// giving "9000".
							String resultStatus = "resultStatus={";
							int imemoStart = strRet.indexOf("resultStatus=");
							imemoStart += resultStatus.length();
							int imemoEnd = strRet.indexOf("};memo=");
							tradeStatus = strRet.substring(imemoStart, imemoEnd);

							L.d(TAG, "test-----");

							// 判断交易状态码，只有即时到帐交易状态码为
							// 9000的交易状态码明码为交易购买成功，才可认为是购买成功
							if (tradeStatus.equals("9000")) {
								BaseHelper.showDialog(getActivity(), getString(R.string.hint),
										getString(R.string.pay_suc), R.drawable.ali_infoicon);
								// As with the MM path, isBuyVip picks binding or activation after
								// a successful payment.
								if (isBuyVip) {
									new BindTask().execute();
								} else {
									new ActivateTask().execute();
								}
							} else {
								BaseHelper.showDialog(getActivity(), getString(R.string.hint),
										getString(R.string.pay_fail) + tradeStatus, R.drawable.ali_infoicon);
							}
						}
					} catch (Exception e) {
						// A missing marker makes substring throw, and the raw result string is
						// shown instead.
						BaseHelper.showDialog(getActivity(), getString(R.string.hint), strRet, R.drawable.ali_infoicon);
					}

					break;

				}

			} catch (Exception e) {

			}
		}
	};

	/**
	 * Setting the field to null makes repeated calls no-ops, since several callbacks may close the
	 * same dialog.
	 */
	private void closeProgress() {
		try {
			if (mProgressAli != null) {
				mProgressAli.dismiss();
				mProgressAli = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Activates the device on a background thread and, on success, moves the screen to the
	 * bound-device state.
	 */
	private class ActivateTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage(getString(R.string.activating));
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (!App.get().isNetAvailable()) {
				Common.shortToast(R.string.no_network);
				return false;
			}

			String deviceId = App.get().getDeviceId_2();
			String macAddress = App.get().getMacAddress();
			// Activation goes ahead when either the device id or the MAC address is present; it
			// stops only when both are empty.
			if (TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(macAddress)) {
				Common.shortToast(R.string.activate_empty_id);
				return false;
			}

			return ActivateUtil.activateDevice();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.dismiss();
			// Success switches to the bound-device screen, which then offers account binding.
			if (result) {
				professionalEdtion();
				shortToast(R.string.activate_suc);
			} else {
				shortToast(R.string.activate_fail);
			}
		}
	}

	/**
	 * Binds the logged-in user's email to the paid device in the background and moves the screen
	 * to the VIP state on success.
	 */
	private class BindTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage(getString(R.string.binding));
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return ActivateUtil.bindAccount(App.get().getUserEmail());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.dismiss();

			String msg;
			// vip() runs only on success; on failure the screen keeps its current state.
			if (result) {
				msg = getString(R.string.bind_suc);
				vip();
			} else {
				msg = getString(R.string.bind_fail);
			}
			// The dialog reports either outcome, so the user always gets a result after binding.
			Dialog dialog = CustomizedDialog.Builder(getActivity(), "VIP", msg,
					new CustomizedDialog.CustomizeDialogClickListener() {

						@Override
						public void onPositiveClick(View v, Dialog dialog) {
							dialog.dismiss();
						}

						@Override
						public void onNegativeClick(View v, Dialog dialog) {
							dialog.dismiss();
						}
					}, false);
			dialog.show();
		}
	}
}
