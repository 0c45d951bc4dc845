/*
 * Side panel with a scrollable list of groups and a capture button. The button starts
 * PreviewActivity and passes the group id held at click time under "group_id". The group list
 * stays invisible until the first classifyDataChange. Coordinate lookups are refused while the
 * panel or the list is hidden.
 */
package com.selnoren.scanner.cardcase;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selnoren.scanner.R;
import com.selnoren.scanner.cardcapture.PreviewActivity;

public class ContactsSideBar extends LinearLayout {
	
	private Context mContext;
	private View mContactClassify;
	private ScrollView mClassifyScroll;
	private ClassifyGroupLinearLayout mClassifyGroup;
	private Button mCapture;
	/**
	 * Stays 0 until setGroupId is called; it is read when the click happens, so the latest value
	 * is sent.
	 */
	private long mGroupId;

	public ContactsSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public ContactsSideBar(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	private void init(){
		mContactClassify = inflate(mContext, R.layout.contact_classify, this);
		mClassifyScroll = (ScrollView) mContactClassify.findViewById(R.id.cp_classify_scroll);
		mClassifyGroup = (ClassifyGroupLinearLayout) mContactClassify.findViewById(R.id.cp_classify_group);
		mCapture = (Button) mContactClassify.findViewById(R.id.card_cap_btn);
		mCapture.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PreviewActivity.class);
				intent.putExtra("group_id", mGroupId);
				mContext.startActivity(intent);
			}
		});
		// Until classifyDataChange makes the list visible, findGroupIdByCoodinate returns -1.
		mClassifyGroup.setVisibility(View.INVISIBLE);
	}
	
	public void classifyDataChange(long groupId){
		if(!mClassifyGroup.isShown()){
			mClassifyGroup.setVisibility(View.VISIBLE);
		}
		mClassifyGroup.refreshClassifyGroupLinearLayout(groupId);
	}
	
	/**
	 * Returns -1 when the panel or the group list isn't shown. Otherwise it passes y, together
	 * with the scroll view's current offset, to the group list for the lookup.
	 */
	public long findGroupIdByCoodinate(int y){
		if(!isShown()){
			return -1;
		}
		if(null == mClassifyGroup || !mClassifyGroup.isShown()){
			return -1;
		}
		return mClassifyGroup.findGroupIdByCoodinate(y, mClassifyScroll.getScrollY());
	}
	
	public ClassifyGroupLinearLayout getGroupView(){
		return mClassifyGroup;
	}
	
	public void setGroupId(long groupId){
		this.mGroupId = groupId;
	}
	
	public void setButtonsClickable(boolean clickable){
		if(null != mClassifyGroup){
			mClassifyGroup.setButtonsClickable(clickable);
		}
	}
}
