/*
 * Builds the side navigation list from the nav_names and nav_icons resource arrays and turns each
 * tap into a content change in the hosting PanelActivity or a voice-input activity. Each row's
 * item id is its icon drawable id, so onListItemClick dispatches on drawable ids rather than
 * positions. Row highlighting is shared between getView and onListItemClick: getView
 * pre-highlights position 1 once and remembers that row in mCardCase, and onListItemClick moves
 * the highlight using lastView. Voice results return through onActivityResult and open an SMS or
 * mail composer. Any other successful result jumps back to the contacts row through
 * switchToCardCase.
 */
package com.selnoren.scanner.fragment.nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnoren.scanner.App;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.fragment.AboutFragment;
import com.selnoren.scanner.fragment.ECardFragment;
import com.selnoren.scanner.fragment.LoginFragment;
import com.selnoren.scanner.fragment.NewContactEditFragment;
import com.selnoren.scanner.fragment.SettingFragment;
import com.selnoren.scanner.fragment.SyncFragment;
import com.selnoren.scanner.fragment.TreasureBoxFragment;
import com.selnoren.scanner.fragment.contact.ContactsFragment;
import com.selnoren.scanner.fragment.purchase.PurchaseFragment;
import com.selnoren.scanner.usc.VoiceDlgActivity;
import com.selnoren.scanner.util.Common;

public class NavFragment extends ListFragment {
	/**
	 * Display names indexed by list position; switchFragment uses them as the activity title, so
	 * they must stay aligned with the adapter's rows.
	 */
	String[] navs;
	TypedArray icons;
	/**
	 * Row given the pressed background by the last tap; null until the first tap.
	 */
	private View lastView;
	/**
	 * Latest view bound for position 1 by NavAdapter.getView, used by switchToCardCase to simulate
	 * a tap on that row.
	 */
	private View mCardCase;
	/**
	 * Lets getView pre-highlight position 1 only the first time that position is bound.
	 */
	private boolean mIsfirst = true;
	/**
	 * Distinct request codes let onActivityResult tell the two voice flows apart from results of
	 * any other request.
	 */
	private final int REQUESTCODE_ASR_MSG = 1985; // 语音发短信（短信对话框）
	private final int REQUESTCODE_ASR_MAIL = 1986; // 语音发邮件

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so root layout params in the nav layout are not applied.
		return inflater.inflate(R.layout.nav, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		NavAdapter adapter = new NavAdapter(getActivity());
		navs = getResources().getStringArray(R.array.nav_names);
		// Ids are read by index i, so nav_icons needs at least one entry per name in nav_names.
		icons = getResources().obtainTypedArray(R.array.nav_icons);
		for (int i = 0; i < navs.length; i++) {
			adapter.add(new NavItem(navs[i], icons.getResourceId(i, -1)));
		}
		// Recycled only after the loop has copied every id, since a TypedArray may not be read
		// after recycle.
		icons.recycle();

		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// On the first tap, or a repeat tap on the same row, the visible child at index 1 is reset
		// instead, which clears the highlight getView put on position 1 at start-up.
		if (null != lastView && lastView != v) {
			lastView.setBackgroundResource(R.drawable.nav_fragment_other_selector);
		} else {
			lv.getChildAt(1).setBackgroundResource(
					R.drawable.nav_fragment_other_selector);
		}
		lastView = v;
		v.setBackgroundResource(R.drawable.nav_fragment_other_pressed);
		// id comes from NavAdapter.getItemId, so these cases match the drawable ids listed in
		// nav_icons.
		switch ((int) id) {
		case R.drawable.nav_about_selector:
			switchFragment(new AboutFragment(), position);
			break;
		case R.drawable.nav_ecard_selector:
			// Logged-out users get a login screen flagged with bEcard instead of the e-card
			// screen.
			if (!App.get().isLogin()) {
				LoginFragment loginFragment=new LoginFragment();
				Bundle bundle=new Bundle();
				bundle.putBoolean("bEcard", true);
				loginFragment.setArguments(bundle);
				switchFragment(loginFragment, position);
			} else {
				switchFragment(new ECardFragment(), position);
			}
			break;
		case R.drawable.nav_mail_sel:
			// The mail and message entries differ only in bVADTimeout and request code; the
			// recognised text arrives in onActivityResult.
			Intent voiceIntent = new Intent(getActivity(), VoiceDlgActivity.class)
					.putExtra("bFilter", false).putExtra(
							"bVADTimeout", false); // 不过滤词条
			startActivityForResult(voiceIntent, REQUESTCODE_ASR_MAIL);
			break;
		case R.drawable.nav_msg_sel:
			Intent i = new Intent(getActivity(), VoiceDlgActivity.class)
					.putExtra("bFilter", false).putExtra(
							"bVADTimeout", true); // 不过滤词条
			startActivityForResult(i, REQUESTCODE_ASR_MSG);
			break;
		case R.drawable.nav_card_selector:
			ContactsFragment contactsFragment = new ContactsFragment();
			switchFragment(contactsFragment, position);
			break;
		case R.drawable.nav_new_card_selector:
			switchFragment(new NewContactEditFragment(), position);
			break;
		case R.drawable.nav_setting_selector:
			switchFragment(new SettingFragment(), position);
			break;
		case R.drawable.nav_sync_selector:
			// Unlike the e-card entry, the login screen gets no arguments here, and a toast asks
			// the user to log in.
			if (!App.get().isLogin()) {
				LoginFragment loginFragment = new LoginFragment();
				switchFragment(loginFragment, position);
				Common.shortToast(R.string.login_first);
			} else {
				switchFragment(new SyncFragment(), position);
			}
			break;
		case R.drawable.nav_treasure_box_selector:
			switchFragment(new TreasureBoxFragment(), position);
			break;
		case R.drawable.nav_buy_selector:
			switchFragment(new PurchaseFragment(), position);
			break;
		default:
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUESTCODE_ASR_MSG:
			if (data != null) {
				String result = data
						.getStringExtra("recog_result");
				if (!TextUtils.isEmpty(result)) {
					sendMsg("", result);
				}
			}
			break;
		case REQUESTCODE_ASR_MAIL:
			if (data != null) {
				String result = data
						.getStringExtra("recog_result");
				if (!TextUtils.isEmpty(result)) {
					sendMail("", result);
				}
			}
			break;
		default:
			// Any other request code that returns RESULT_OK selects the contacts row, as if
			// tapped, after a 200 ms delay.
			switch (resultCode) {
			case Activity.RESULT_OK:
				// The Handler is bound to the calling thread's looper, so switchToCardCase runs on
				// the UI thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						switchToCardCase();
					}
				}, 200);
				break;
			default:
				break;
			}
			break;
		}
	}

	private void sendMsg(String num, String msg) {
		Uri uri = Uri.parse("smsto://" + num);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", msg);
		// isIntentSafe is checked first, and SEND_SMS only after it, each failure showing its own
		// toast.
		if (Common.isIntentSafe(it)) {
			if (Common.isPermissionGranted("android.permission.SEND_SMS")) {
				startActivity(it);
			} else {
				Common.shortToast(R.string.detail_msg_no_sms_permission);
			}
		} else {
			Common.shortToast(R.string.detail_msg_no_sms_software);
		}
	}

	private void sendMail(String receiver, String body) {
		// An empty receiver gives "mailto:"; the recognised text goes in EXTRA_TEXT.
		Uri uri = Uri.parse("mailto:" + receiver);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		it.putExtra(Intent.EXTRA_TEXT, body);
		if (Common.isIntentSafe(it)) {
			startActivity(it);
		} else {
			Common.shortToast(R.string.detail_msg_no_mail_software);
		}
	}

	/**
	 * Simulates a tap on position 1 with id nav_card_selector, so onListItemClick moves the
	 * highlight and opens ContactsFragment with navs[1] as title; mCardCase must already have been
	 * bound by getView.
	 */
	public void switchToCardCase() {
		getListView().performItemClick(mCardCase, 1,
				R.drawable.nav_card_selector);
	}

	private void switchFragment(Fragment fragment, int position) {
		// Nothing happens when the fragment is detached or when the host is not a PanelActivity.
		if (getActivity() == null)
			return;

		if (getActivity() instanceof PanelActivity) {
			PanelActivity fca = (PanelActivity) getActivity();
			fca.switchContent(fragment);
			fca.setTitle(navs[position]);
		}
	}

	private class NavItem {
		public String tag;
		public int iconRes;

		public NavItem(String tag, int iconRes) {
			this.tag = tag;
			this.iconRes = iconRes;
		}
	}

	private class NavAdapter extends ArrayAdapter<NavItem> {

		public NavAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public long getItemId(int position) {
			// Item id is the icon resource id, which onListItemClick switches on.
			return getItem(position).iconRes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.nav_item, null);
			}
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);
			TextView title = (TextView) convertView
					.findViewById(R.id.row_title);
			title.setTextSize(18f);
			title.setText(getItem(position).tag);
			// Recycled views keep their old background, so every bind other than the first of
			// position 1 resets it to the selector.
			if (mIsfirst && position == 1) {
				convertView
						.setBackgroundResource(R.drawable.nav_fragment_other_pressed);
				mIsfirst = false;
			} else {
				convertView
						.setBackgroundResource(R.drawable.nav_fragment_other_selector);
			}
			// Set on each bind, so mCardCase tracks whichever view currently shows position 1.
			if (position == 1) {
				mCardCase = convertView;
			}
			return convertView;
		}

	}

}
