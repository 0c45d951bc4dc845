/*
 * Lists the kinds of field the card can take and opens the editor for the kind the user taps, then
 * hands the editor's result back to the activity that opened this one. The same mTypes list feeds
 * the adapter and is read by the click handler, so a row's position is also its index in mTypes.
 * The action bar's middle view is added in onCreate and removed in onDestroy.
 */
package com.selnoren.scanner.cardaudit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selnoren.scanner.KokActionBar;
import com.selnoren.scanner.R;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Adds a field to the card being checked. The user picks the kind of field (the name is left out
 * when the card already has one, extra "hasName"); CardAuditEditActivity (flag 1) takes its value,
 * and its result 303 with the Serializable "section" is passed back to CardAuditActivity.
 */
public class CardAuditAddActivity extends SherlockActivity implements Tokens {

	/**
	 * Request code for the editor, so onActivityResult only acts on that editor's reply.
	 */
	private static final int REQUEST_EDIT_ADD = 1;

	private ArrayList<String> mTypes = new ArrayList<String>();
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(new KokActionBar(this, R.drawable.btn_back_selector));

		// The name row is dropped by comparing display labels, so it only disappears when
		// getCatDispalyName("name") returns exactly the label found in getEngineDisplayNames.
		boolean hasName = getIntent().getBooleanExtra("hasName", false);
		String nameLabel = EngineCategory.getCatDispalyName("name");
		for (String label : EngineCategory.getEngineDisplayNames()) {
			if (hasName && label.equals(nameLabel)) {
				continue;
			}
			mTypes.add(label);
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.card_audit_spinner_item,
				R.id.cas_item_txt, mTypes));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String label = mTypes.get(position);
				// The new Section is keyed by the id UiCategory gives for the tapped label and is
				// passed to the editor as the SECTION extra.
				Section section = new Section(UiCategory.getSectionId(label), -1, label, "");
				Intent intent = new Intent(CardAuditAddActivity.this, CardAuditEditActivity.class);
				intent.putExtra(SECTION, section);
				intent.putExtra("flag", FLAG_ACTION_CARD_AUDIT_ADD);
				startActivityForResult(intent, REQUEST_EDIT_ADD);
			}
		});
		setContentView(list);

		mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
		mActionBarCenterViewUtil.addActionbarMiddleView(this, R.string.add);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled editor, any other result code or a missing intent falls through to super,
		// and this list stays open so another kind can be picked.
		if (requestCode == REQUEST_EDIT_ADD && resultCode == 303 && data != null) {
			// The editor's intent is passed on unchanged, so the caller reads the same extras.
			setResult(CardAuditActivity.RESULT_CODE_AUDIT_EDIT_ADD, data);
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up goes through onBackPressed, so the back event is logged for both the key and the
		// action bar button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		MobclickAgent.onEvent(this, EVENT_CARD_AUDIT_ADD_ITEMS_BACK);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		mActionBarCenterViewUtil.removeActionbarMiddleView();
		super.onDestroy();
	}
}
