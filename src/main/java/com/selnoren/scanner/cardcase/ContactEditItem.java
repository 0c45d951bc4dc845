/*
 * Builds one contact field row from a layout: a label, an editable content field and an edit
 * button. A click on the label or the button passes the row itself to whichever of the two
 * listeners is set.
 */
package com.selnoren.scanner.cardcase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnoren.scanner.R;

public class ContactEditItem extends LinearLayout implements android.view.View.OnClickListener {

	public interface OnImageButtonClick {
		public void onEditClick(ContactEditItem item);
	}
	
	public interface OnLabelClick {
		public void onLabelClick(ContactEditItem item);
	}
	
	private OnImageButtonClick onImageButtonClickListener;
	private OnLabelClick onLabelClick;
	
	public void setOnImageButtonClickListener(OnImageButtonClick l){
		onImageButtonClickListener = l;
	}
	
	public void setOnLabelClickListener(OnLabelClick l){
		onLabelClick = l;
	}
	
	private TextView label;
	private EditText content;
	private ImageButton edit;
	
	public ContactEditItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.contact_edit_item, this, true);
		label = (TextView) findViewById(R.id.txt_edit_item_lable);
		content = (EditText) findViewById(R.id.txt_edit_item_content);
		edit = (ImageButton) findViewById(R.id.imgBtn_edit_item_edit);
		label.setOnClickListener(this);
		edit.setOnClickListener(this);
	}
	
	/**
	 * Read-only variant: the content is enabled only if editable is true, and the edit button is
	 * removed, so only label clicks are reported.
	 */
	public ContactEditItem(Context context, boolean editable) {
		this(context);
		content.setEnabled(editable);
		edit.setVisibility(View.GONE);
	}
	
	public TextView getLabel(){
		return label;
	}
	
	public EditText getContent(){
		return content;
	}

	@Override
	public void onClick(View v) {
		if(v == edit){
			if(null != onImageButtonClickListener)
				onImageButtonClickListener.onEditClick(this);
		}else if (v == label) {
			if (null != onLabelClick) {
				onLabelClick.onLabelClick(this);
			}
		}
	}

}
