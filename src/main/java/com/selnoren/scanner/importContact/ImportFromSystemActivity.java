/*
 * Lists the device's contacts with checkboxes, lets the user change the whole selection through a
 * radio group, and hands the checked items to ImportFromSystemTask when the save menu item is
 * chosen. LoadContactTask reads structured-name rows on a background thread and publishes each
 * one; onProgressUpdate appends it to mAllItems on the UI thread, and the adapter shows that same
 * list. A special sentinel item marks the end of the names: the UI thread refreshes the list and
 * opens a latch, after which the background thread attaches photo bytes to the loaded items. When
 * the import ends, onImportFinished either offers a sync (logged-in user) or finishes with
 * RESULT_OK.
 */
package com.selnoren.scanner.importContact;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selnoren.scanner.App;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.sync.SyncService;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.widget.CustomizedDialog;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class ImportFromSystemActivity extends SherlockActivity {
	/**
	 * List shared with the adapter by reference. Items are added only on the UI thread, and the
	 * background photo loop reads it only after the latch opens, by which time every name has been
	 * added.
	 */
	private ArrayList<ImportFromSystemItem> mAllItems;
	private ListView mContactList;
	private ImportFromSystemAdapter adapter;
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;
	private ImportFromSystemTask task;
	/**
	 * Starts at 0 and records the last radio button id, so picking the already-recorded button
	 * again applies nothing.
	 */
	private int mLastCheckedId;
	private RadioGroup mRadioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_from_system);
		mActionBarCenterViewUtil  = new ActionBarCenterViewUtil();
		mActionBarCenterViewUtil.addActionbarMiddleView(this, R.string.import_contacts_title);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(new KokActionBar(this, R.drawable.btn_back_selector));
		mContactList = (ListView) findViewById(R.id.import_from_system_contact_list);
		
		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_export_select);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The same id repeated leaves the selection as it is; only a change of button runs
				// a bulk action below.
				if(mLastCheckedId == checkedId)
				{
					mLastCheckedId = checkedId;
				}else
				{
					mLastCheckedId = checkedId;
					switch(checkedId)
					{
					case R.id.radioBtn_export_all:
						for(ImportFromSystemItem item : mAllItems)
							item.setChecked(true);
						break;
					case R.id.radioBtn_export_none:
						for(ImportFromSystemItem item : mAllItems)
							item.setChecked(false);
						break;
					case R.id.radioBtn_export_reverse:
						
						// Flips each item on its own, e.g. 3 of 5 checked becomes 2 of 5 checked.
						for(ImportFromSystemItem item : mAllItems)
							item.setChecked(!item.isChecked());
						break;
					// NO_ID arrives when the group is cleared; returning here also skips the list
					// refresh.
					case RadioGroup.NO_ID:
						return;
					}
					// Items were changed in place, so the list must be told to rebind its rows.
					adapter.notifyDataSetChanged();
				}
			}});

		mAllItems = new ArrayList<ImportFromSystemItem>();
		// The task is started before the adapter exists, but its progress callbacks are posted to
		// the UI thread and run after onCreate returns, so adapter is set by then.
		new LoadContactTask().execute(new Object());
		
		adapter = new ImportFromSystemAdapter(this, mAllItems);
		mContactList.setAdapter(adapter);
	}

	/**
	 * invalidateOptionsMenu makes the menu be prepared again, which onPrepareOptionsMenu rebuilds
	 * from scratch.
	 */
	public void onSelectChanged() {
		invalidateOptionsMenu();
	}
	/**
	 * 弹出同步提示dialog
	 */
	private void showSyncDialog() {
		Dialog dialog = CustomizedDialog.Builder(this, getString(R.string.hint),getString(R.string.want_to_sync), 
				new CustomizedDialog.CustomizeDialogClickListener() {
					
					@Override
					public void onPositiveClick(View v, Dialog dialog) {
						dialog.dismiss();
						// If a sync is already running, only a toast is shown; otherwise the
						// progress flags are reset to 0 and SyncService is started. Both branches
						// end with RESULT_OK and finish.
						if (App.isSync) {
							shortToast(R.string.syncing);
							dialog.dismiss();
							setResult(RESULT_OK);
							finish();
						} else {
							App.showSyncProgress = true;
							App.progress = 0;
							startService(new Intent(ImportFromSystemActivity.this, SyncService.class));
							dialog.dismiss();
							setResult(RESULT_OK);
							finish();
						}
					}
					
					@Override
					public void onNegativeClick(View v, Dialog dialog) {
						
						dialog.dismiss();
						setResult(RESULT_OK);
						finish();
					}
				});
		 // 显示对话框
		dialog.show();
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps repeated prepares from adding the menu items twice.
		menu.clear();
		
		getSupportMenuInflater().inflate(R.menu.import_from_system, menu);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case android.R.id.home:
			finish();
			break;
		case R.id.import_save:
			importContacts();
			break;
		}
		// Returns false for every item, including those handled above.
		return false;
	}

	/**
	 * Called by ImportFromSystemTask only when at least one contact was saved.
	 */
	protected void onImportFinished() {
		if(App.get().isLogin()){
			showSyncDialog();
		}else {
			setResult(RESULT_OK);
			finish();
		}
	}

	private void importContacts() {
		ArrayList<ImportFromSystemItem> items_to_import = new ArrayList<ImportFromSystemItem>();

		for (ImportFromSystemItem item : mAllItems) {
			if (item.isChecked()) {
				items_to_import.add(item);
			}
		}
		// With nothing checked, only a toast is shown and no task starts.
		if (ArrayUtils.isEmpty(items_to_import)) {
			Common.shortToast(R.string.no_contact_selected);
		} else {
			task = new ImportFromSystemTask(this);
			task.execute(items_to_import);
		}
	}

	/**
	 * Loads names, then photos, from ContactsContract.Data, handing items to the UI thread through
	 * publishProgress.
	 */
	private class LoadContactTask extends
			AsyncTask<Object, ImportFromSystemItem, Object> {

		/**
		 * Count of one, released on the UI thread once the first sentinel is handled there.
		 */
		private final CountDownLatch latch = new CountDownLatch(1);

		@Override
		protected Object doInBackground(Object... params) {
			getContactList();
			return null;
		}

		@Override
		protected void onProgressUpdate(ImportFromSystemItem... values) {
			// The sentinel is never added to the list. The second sentinel counts the latch down
			// again, which has no effect at zero, and only refreshes rows so the photos show.
			if (values[0].isSpecial()) {
				adapter.notifyDataSetChanged();
				latch.countDown();
			} else {
				mAllItems.add(values[0]);
			}
			super.onProgressUpdate(values);
		}

		@SuppressWarnings("deprecation")
		private void getContactList() {
			Cursor c = null, c2 = null;
			ImportFromSystemItem special_item = new ImportFromSystemItem();
			special_item.setSpecial(true);

			Uri uri = ContactsContract.Data.CONTENT_URI;
			try {
				// 先获取每个联系人的名字
				// ContactsContract支持的的类型详见ContactsContract 内部的类
				c = getContentResolver().query(
						uri,
						new String[] { Data.RAW_CONTACT_ID, Data.DATA1 },
						"mimetype=?",
						new String[] { CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
						null);
				while (c.moveToNext()) {
					ImportFromSystemItem item = new ImportFromSystemItem();
					item.setId(c.getString(0));
					item.setName(c.getString(1));
					// Item ids are raw contact ids, later used to match photo rows and by the
					// import task's query.
					publishProgress(item);
				}
				// publishProgress calls are handled in order, so by the time the UI thread sees
				// this sentinel it has added every name item.
				publishProgress(special_item);
				// 获取头像资料
				c2 = getContentResolver().query(
						uri,
						new String[] { Data.RAW_CONTACT_ID,
								Photo.PHOTO },
						"mimetype=?",
						new String[] { Photo.CONTENT_ITEM_TYPE }, null);
				try {
					// Waits until the UI thread has added all items, so the loop below scans a
					// complete list that is no longer growing.
					latch.await();
					while (c2.moveToNext()) {
						// Photo rows are matched to items by raw contact id with a linear scan;
						// the first match takes the bytes. For example, a photo row with id "12"
						// fills the buffer of the item whose id is "12", and a row with no
						// matching item is ignored.
						if (c2.getBlob(1) != null) {
							for (ImportFromSystemItem item : mAllItems) {
								if (c2.getString(0).equals(item.getId())) {
									item.setBuffer(c2.getBlob(1));
									break;
								}
							}
						}
					}
					// Second sentinel: refreshes the list so the attached photos are drawn.
					publishProgress(special_item);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} finally {
				// Closes both cursors even when a query or the wait fails.
				if (c != null && !c.isClosed()) {
					c.close();
				}
				if (c2 != null && !c2.isClosed()) {
					c2.close();
				}
			}
		}
	}
}
