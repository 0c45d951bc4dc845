/*
 * Shows the accounts from AccountHelper in an expandable list and lets the user confirm them from
 * the action bar. On save, the whole list is serialized to JSON with Gson. If the bottom checkbox
 * is ticked, that JSON is also stored as a preference. The JSON is then returned to the caller
 * under ACCOUNT_INFOS with result code RESULT_SAVE, and the activity finishes. onCreate must run
 * setContentView, then findViews, then setListeners and initList, because the later steps use the
 * view fields.
 */
package com.selnoren.scanner.cardaudit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.localaccount.AccountAdapter;
import com.selnoren.scanner.localaccount.AccountHelper;
import com.selnoren.scanner.localaccount.AccountInfo;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.util.Common;

import java.util.ArrayList;

public class SelectAccountActivity extends SherlockActivity {

	/**
	 * Chosen apart from the platform's RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
	 * tell a save from a plain back.
	 */
	public static final int RESULT_SAVE = 300;
	public static final String ACCOUNT_INFOS = "account_infos";

	private ExpandableListView mListView;
	/**
	 * The same list object goes to the adapter and is serialized whole at save time, so any change
	 * made to these objects while the list is shown is included.
	 */
	private ArrayList<AccountInfo> mAccountItems;
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;

	private CheckBox mSaveSetting;
	private RelativeLayout mBottomLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_account);
		initActionBar();
		findViews();
		setListeners();
		initList();
	}

	private void setListeners() {
		mBottomLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Makes the whole bottom bar a tap target for the checkbox by flipping its current
				// state.
				mSaveSetting.setChecked(!mSaveSetting.isChecked());
			}
		});
	}

	private void findViews() {
		mListView = (ExpandableListView) findViewById(R.id.expandList_account);
		mSaveSetting = (CheckBox) findViewById(R.id.never_select_again);
		mBottomLayout = (RelativeLayout) findViewById(R.id.select_account_bottom);
	}

	private void initList() {
		mAccountItems = AccountHelper.getSystemAccounts();
		mListView.setAdapter(new AccountAdapter(this, mAccountItems));
		// Opens the first group so its accounts are visible without a tap.
		mListView.expandGroup(0);
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.setCustomView(new KokActionBar(this,
				R.drawable.btn_back_selector));
		mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		mActionBarCenterViewUtil.addActionbarMiddleView(this,
				R.string.select_account);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs each time the menu is prepared, so clearing first keeps the
		// save item from being added twice.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.select_account_save, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.select_account_save:
			Gson gson = new Gson();
			// Every entry is serialized, not only checked ones; for example, two accounts give a
			// JSON array of two objects.
			String account_infos = gson.toJson(mAccountItems);
			// The preference "selected_local_accounts" is written only when the box is checked;
			// otherwise the choice lasts for this result only.
			if (mSaveSetting.isChecked()) {

				Common.editPreference("selected_local_accounts",
						account_infos);
			}
			Intent intent = new Intent(this, CardAuditActivity.class);
			intent.putExtra(ACCOUNT_INFOS, account_infos);
			setResult(RESULT_SAVE, intent);
			finish();
			break;
		default:
			break;
		}

		// Items other than save, such as home, fall through to the superclass unchanged.
		return super.onOptionsItemSelected(item);
	}
}
