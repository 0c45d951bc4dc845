/*
 * Lets the user pick contacts, filtered by group, and export the checked ones as vCard, as CSV, or
 * into a system account. onCreate builds the group buttons, attaches an ExportContactsAdapter to
 * the list and starts a ContactLoader. Each group click updates mFilter and reloads. Every load
 * replaces vos, the list the adapter, the all/none/reverse radio group and getCheckIds all work
 * on, because selection lives in each SearchContactVO's isChecked. After each load the fast-scroll
 * strip is rebuilt from the adapter's sections, and touching a label jumps the list to that
 * section.
 */
package com.selnoren.scanner.export;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshTouchableItemListView;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardcase.SearchFilter;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Group;
import com.selnoren.scanner.model.SearchResult;
import com.selnoren.scanner.model.SearchResult.SearchContactVO;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.Env;
import com.selnoren.scanner.util.L;

import java.util.ArrayList;

public class ExportContactActivity extends SherlockActivity {
	private static final String TAG = "ExportActivity";
	
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;
	private LinearLayout mGroupLayout;
	/**
	 * Holds the selected group button's tag. It is a Long so findViewWithTag can match the boxed
	 * long tags set in createGroupButton.
	 */
	private Long mCurrentGroupId = 0l;
	private ExportContactsAdapter mAdapter;
	private ListView mContactsList;
	private RadioGroup mRadioGroup;
	/**
	 * Last radio id seen, so a repeat of the same id does nothing.
	 */
	private int mLastCheckedId;
	private View mViewFastScrollContainer;
	private LinearLayout mLnrFastScroll;
	
	private SearchFilter mFilter;
	/**
	 * Contacts from the latest load, or null until the first load finishes. These are the objects
	 * the adapter's sections hold, so flipping isChecked here shows in the list after
	 * notifyDataSetChanged.
	 */
	private ArrayList<SearchContactVO> vos;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.v(TAG, "onCreate");
		setContentView(R.layout.export_contacts);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(new KokActionBar(this,
				R.drawable.btn_back_selector));

		this.mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		this.mActionBarCenterViewUtil.addActionbarMiddleView(this,
				R.string.export);
		this.mGroupLayout = (LinearLayout) this
				.findViewById(R.id.lnrLayout_export_group);

		PullToRefreshTouchableItemListView prt = (PullToRefreshTouchableItemListView) this
				.findViewById(R.id.list_export_contacts);
		mContactsList = prt.getRefreshableView();
		// Pull-to-refresh is switched off, so only the inner ListView is used.
		prt.setMode(PullToRefreshBase.Mode.DISABLED);
		mRadioGroup = (RadioGroup) this
				.findViewById(R.id.radioGroup_export_select);
		fulFillGroups();
		mViewFastScrollContainer = findViewById(R.id.rel_export_fastscroll);
		mLnrFastScroll = (LinearLayout) findViewById(R.id.lnr_export_scroll);

		// ContactLoader reads this filter on a background thread, so it must exist before
		// updateData runs.
		mFilter = new SearchFilter();

		mAdapter = new ExportContactsAdapter(this, mContactsList);
		mContactsList.setAdapter(mAdapter);
		
		// The first load uses a fresh filter.
		updateData();

		mRadioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
		mViewFastScrollContainer.setOnTouchListener(mFastScrollListener);
		// Tapping a single row clears the radio group so no bulk choice stays shown as active.
		// clearCheck reports NO_ID, which the listener only records.
		mAdapter.setItemClickListener(new ExportContactsAdapter.OnItemCheckChangedListener() {
			
			@Override
			public void onClick() {
				mRadioGroup.clearCheck();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.export_as_vcard:
			// The SD card is checked only for the two file exports, not for the system export.
			if (!Env.isSdCardAvailable()) {
                shortToast(R.string.sdcard_unavailable_in_export);
                break;
            }
			ArrayList<Long> ids = getCheckIds();
			if (ArrayUtils.isEmpty(ids)) {
				longToast(R.string.no_contact_selected);
				break;
			}
			// The tasks receive only ids, collected at the moment of the tap.
			new ExportVcardTask(this).execute(ids);
			break;
		case R.id.export_as_csv:
			if (!Env.isSdCardAvailable()) {
                shortToast(R.string.sdcard_unavailable_in_export);
                break;
            }
			ids = getCheckIds();
			if (ArrayUtils.isEmpty(ids)) {
				longToast(R.string.no_contact_selected);
				break;
			}
			new ExportCsvTask(this).execute(ids);
			break;
		case R.id.export_to_system:
			ids = getCheckIds();
			if (ArrayUtils.isEmpty(ids)) {
				longToast(R.string.no_contact_selected);
				break;
			}
			ExportUtils.showAccountDialog(ids, this);
			break;
		}
		// The super result is returned for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first stops items from piling up each time the menu is prepared again.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.export_contact, menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Returns the ContactId of each checked contact in load order. It returns an empty list before
	 * any load, which callers treat as "nothing selected".
	 */
	private ArrayList<Long> getCheckIds() {
		ArrayList<Long> ids = new ArrayList<Long>();
		if (vos == null) {
			return ids;
		}
		for (SearchContactVO vo : vos) {
			if (vo.isChecked) {
				ids.add(vo.ContactId);
			}
		}
		return ids;
	}
	
	/**
	 * Adds two fixed buttons, All and Not in any group, then one button per stored group, each
	 * 50dp square with a 6dp top margin. If the groups come back null, only the two fixed buttons
	 * remain.
	 */
	private void fulFillGroups() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		LayoutParams p = new LayoutParams(
				Common.dip2px(this, 50), Common.dip2px(this, 50));
		p.topMargin = Common.dip2px(this, 6);
	
		Button btn = createGroupButton(DB.GROUP_ALL,
				getString(R.string.group_name_all));
		mGroupLayout.addView(btn, p);
		Button btn2 = createGroupButton(DB.GROUP_NOT_IN_ANY,
				getString(R.string.group_name_unknown));
		mGroupLayout.addView(btn2, p);
		
		ArrayList<Group> groups = DB.get().getGroups();
		if (groups == null) {
			return;
		}

		for (Group group : groups) {
			Button tmp = createGroupButton(group.getId(), group.getName());
			mGroupLayout.addView(tmp, p);

		}
	}

	/**
	 * Hides the strip when there are fewer than 15 contacts or no sections. Otherwise it adds one
	 * weight-1 cell per section label, so the labels share the space evenly.
	 */
	private void refreshFastSection(String[] mSections) {  
		if(vos.size()<15){
			mViewFastScrollContainer.setVisibility(View.GONE);
			return;
		}
		if(mSections==null || mSections.length==0){
			mViewFastScrollContainer.setVisibility(View.GONE);
			return;
		}
		mViewFastScrollContainer.setVisibility(View.VISIBLE);
		// Without this, each reload would append a second set of labels.
		mLnrFastScroll.removeAllViews();
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		p.weight=1;
		
		for (CharSequence cs : mSections) {
			// isTouched expects each cell to be a RelativeLayout whose child 0 is the label.
			RelativeLayout layout=new RelativeLayout(this);
			layout.setLayoutParams(p);
			
			mLnrFastScroll.addView(layout);
			TextView txt=new TextView(this);
			txt.setLayoutParams(p);
			layout.addView(txt);
			
			txt.setText(cs);
			txt.setGravity(Gravity.CENTER);
			txt.setTextColor(Color.rgb(64, 128, 128));
		}
	}
	
	private Button createGroupButton(long groupId, String groupName) {
		final Button btn = new Button(this);
		btn.setGravity(Gravity.CENTER);
		btn.setMaxLines(2);
		int paddingDp = Common.dip2px(this, 2);
		btn.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
		btn.setBackgroundResource(R.drawable.btn_group_bg_sel);
		// The tag is the group id. The click handler uses it both to find the previous button and
		// to set mCurrentGroupId.
		btn.setTag(groupId);
		// Only the All button starts selected, matching the default filter.
		if (groupId == DB.GROUP_ALL) { // set default group
			btn.setBackgroundResource(R.drawable.btn_default_click);
			btn.setSelected(true);
		} else
			btn.setBackgroundResource(R.drawable.btn_default_normal);

		if (!TextUtils.isEmpty(groupName)) {
			ColorStateList csl = this.getResources().getColorStateList(
					R.color.group_txt_color_selector);
			btn.setTextColor(csl);
			btn.setTextSize(12);
			btn.setText(groupName);
		}

		btn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Button vBtn = (Button) v;
				if (v == null || vBtn.getTag() == null)
					return;

				// Deselects the previous button, marks this one selected, then reloads with the
				// new group.
				Button oldGroupButton = (Button) mGroupLayout
						.findViewWithTag(mCurrentGroupId);
				oldGroupButton.setSelected(false);
				if (oldGroupButton != null)
					oldGroupButton
							.setBackgroundResource(R.drawable.btn_default_normal);

				mCurrentGroupId = (Long) vBtn.getTag();
				v.setBackgroundResource(R.drawable.btn_default_click);
				v.setSelected(true);

				changeGroup(vBtn.getText().toString(),
						(Long) vBtn.getTag());
			}
		});

		return btn;
	}

	/**
	 * Only the filter changes here. The new result arrives later through setData.
	 */
	private void changeGroup(String groupName, Long groupId) {
		mFilter.setCurrGroupId(groupId);
		mFilter.setCurrGroupName(groupName);
		updateData();
	}
	
	private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			L.d(TAG, "onCheckedChanged: " + checkedId);
			// Also skips the work before anything has loaded. After a row tap records NO_ID,
			// choosing the same bulk option again counts as a change and applies.
			if (mLastCheckedId == checkedId
					|| vos == null) {
				mLastCheckedId = checkedId;
				return;
			}
			mLastCheckedId = checkedId;
			switch (checkedId) {
			case RadioGroup.NO_ID:
				return; // leave it!
			case R.id.radioBtn_export_all:
				for (SearchContactVO vo : vos) {
					if (vo == null)
						continue;
					vo.isChecked = true;
				}
				break;
			case R.id.radioBtn_export_none:
				for (SearchContactVO vo : vos) {
					if (vo == null)
						continue;
					vo.isChecked = false;
				}
				break;
			case R.id.radioBtn_export_reverse:
				for (SearchContactVO vo : vos) {
					if (vo == null)
						continue;
					// Reverse flips every contact, for example checked {A}, unchecked {B, C}
					// becomes checked {B, C}.
					vo.isChecked = vo.isChecked ? false : true;
				}
				break;
			}
			// Redraws the checkboxes from the updated flags.
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * The label's top and bottom are relative to its cell, so the cell's top is added. For
	 * example, cell top 40 and label spanning 0–20 accept y between 40 and 60, exclusive.
	 */
	private boolean isTouched(int i, float y) {
		if (i >= 0 && i < mLnrFastScroll.getChildCount()) {
			RelativeLayout layout = (RelativeLayout) mLnrFastScroll.getChildAt(i);
			TextView txt=(TextView) layout.getChildAt(0);
			return y > txt.getTop() + layout.getTop()
					&& y < txt.getBottom() + layout.getTop();
		}
		return false;
	}
	
	/**
	 * Touches at or above the strip's top are ignored. Otherwise the list jumps to the first
	 * section whose label spans y. It returns false, so the touch is never consumed.
	 */
	private View.OnTouchListener mFastScrollListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getY() <= mLnrFastScroll.getTop()) {
				return false;
			}
			if (mLnrFastScroll.getChildCount() == 0)
				return false;
			for (int i = 0; i < mLnrFastScroll.getChildCount(); i++) {
				if (isTouched(i, event.getY())) {
					mContactsList.setSelection(mAdapter
							.getPositionForSection(i));
					break;
				}
			}
			return false;
		}
	};
	
	/**
	 * Each call starts a new loader. Its result is applied on the UI thread in onPostExecute.
	 */
	private void updateData() {
		new ContactLoader().execute();
	}
	
	private class ContactLoader extends AsyncTask<Void, Integer, SearchResult> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Runs the filtered query off the UI thread, reading mFilter as it is at that moment.
		 */
		protected SearchResult doInBackground(Void... params) {
			return DB.get().queryContactByFilter(mFilter);
		}

		@Override
		protected void onPostExecute(SearchResult result) {
			setData(result);
		}
	}
	
	/**
	 * A null result keeps the previous data. notifyDataSetChanged runs before getSections and
	 * drops the cached sections, so the strip is built from the new grouping.
	 */
	public void setData(SearchResult result) {
		if (result == null || result.getContacts() == null) {
			L.w(TAG, "empty result");
		} else {
			vos = result.getContacts();
			mAdapter.resetByName(result.getContacts());
			mAdapter.notifyDataSetChanged();
			refreshFastSection(mAdapter.getSections());
		}
	}


}
