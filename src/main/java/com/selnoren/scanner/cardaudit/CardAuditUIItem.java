/*
 * One key/value row of the audit list with a key button, value text and a more button. Clicks on
 * the row and on the more button go to the hosting context through OnCardAuditUIItemClickListener.
 * The key button opens a list dialog of engine display names; picking one sets the key and reports
 * the change. mTag holds the row's position, set by the section that contains it.
 */
package com.selnoren.scanner.cardaudit;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.util.Item;

public class CardAuditUIItem extends LinearLayout implements Tokens, View.OnClickListener {
    /**
     * The context passed to the constructor must implement this, or the click handlers dereference
     * a null listener.
     */
    interface OnCardAuditUIItemClickListener {
        void onCardAuditUIItemClicked(CardAuditUIItem item);
        void onCardAuditUIItemMoreClick(CardAuditUIItem item);
        void onCardAuditUIItemKeyChanged(CardAuditUIItem item);
    }
    
	private Button mKey;
	private TextView mValue;
	private ImageButton mMoreBtn;
	private int mTag;
	private int mSectionId;
	private String[] mSpinnerOptions;
	private OnCardAuditUIItemClickListener onClickListener;

	private Item mItem;
	private Dialog mDialog;
	public CardAuditUIItem(Context context) {
		super(context);
		if(context instanceof OnCardAuditUIItemClickListener) {
			onClickListener = (OnCardAuditUIItemClickListener)context;
		}
		// Inflation uses the application context, while the dialog below uses the given context.
		LayoutInflater.from(App.get()).
			inflate(R.layout.contacts_audit_item_1, this, true);
			
		mMoreBtn = (ImageButton) findViewById(R.id.audit_edit);
		mValue = (TextView) findViewById(R.id.audit_item_2);
		mKey = (Button) findViewById(R.id.audit_item_1);
		setOnClickListener(this);
		mMoreBtn.setOnClickListener(this);
		mKey.setOnClickListener(this);
		mSpinnerOptions = EngineCategory.getEngineDisplayNames();
		initDialog(context);
	}
	
	/**
	 * Overrides View.getTag and boxes the int position; setTag(int) is a separate overload from
	 * View.setTag(Object).
	 */
	public Integer getTag() {
		return mTag;
	}
	
	public void setTag(int tag) {
		mTag = tag;
	}
	
	public void setKey(String text) {
		mKey.setText(text);
	}
	
	public String getKey() {
		// The key comes back trimmed; the value is returned as shown.
		return mKey.getText().toString().trim();
	}
	
	public String getValue() {
		return mValue.getText().toString();
	}
	
	public void setValue(String value) {
		mValue.setText(value);
	}
	
	public void setSection(Section section) { 
		setKey(section.key);
		setValue(section.value);
		requestFocus();
	}
	
	/**
	 * Replaces this row as the more button's listener, so onCardAuditUIItemMoreClick is no longer
	 * called.
	 */
	public void setOnMoreClickListener(View.OnClickListener onClickListener) {
		mMoreBtn.setOnClickListener(onClickListener);
	}

	public Item getItem() {
		return mItem;
	}

	public void setItem(Item item) {
		mItem = item;
		// A null item is stored but leaves the shown key and value unchanged.
		if(null != mItem){
			setKey(mItem.getKey());
			setValue(mItem.getValue());
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == this) {
			onClickListener.onCardAuditUIItemClicked(this);
		} else if(v == mMoreBtn) {
			onClickListener.onCardAuditUIItemMoreClick(this);
		} else if(v == mKey) {
			mDialog.show();
		}
	}
	
	private void initDialog(Context context) {
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				context, R.layout.card_audit_spinner_item, R.id.cas_item_txt, mSpinnerOptions);
		
		final ListView list = new ListView(context);
		list.setAdapter(adapter);
		
		mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(list);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the same array the adapter shows.
				setKey(mSpinnerOptions[position]);
				onClickListener.onCardAuditUIItemKeyChanged(CardAuditUIItem.this);
				mDialog.dismiss();
			}
		});
	}

	public int getSectionId() {
		return mSectionId;
	}

	public void setSectionId(int mSectionId) {
		this.mSectionId = mSectionId;
	}
}
