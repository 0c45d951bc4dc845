/*
 * A compound row for editing one e-card item: a label, a content field, a divider and a delete
 * button, inflated into this LinearLayout itself. Callers reach the inner views through the
 * getters and register an OnImageButtonClick to hear about taps on the delete button and on the
 * label, each reported with this item as the argument.
 */
package com.selnoren.scanner.ecard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnoren.scanner.R;

public class EcardEditItem extends LinearLayout implements View.OnClickListener {
	
	/**
	 * Must be set before the user can tap, since onClick calls it without a null check.
	 */
	private OnImageButtonClick onImageButtonClickListener;
	
	public void setOnImageButtonClickListener (OnImageButtonClick onImageButtonClickListener){
		this.onImageButtonClickListener=onImageButtonClickListener;
	}
	
	private ImageView divider;
	private EditText label,content;
	private TextView labelText;
	private ImageButton delete;
	
	
	public EcardEditItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.ecard_edit_item, this, true);
		divider=(ImageView) findViewById(R.id.img_edit_item_divider);
		label=(EditText) findViewById(R.id.txt_edit_item_lable);
		labelText=(TextView) findViewById(R.id.txt_item_lable);
		content=(EditText) findViewById(R.id.txt_edit_item_content);
		delete=(ImageButton) findViewById(R.id.imgBtn_edit_item_edit);
		
		delete.setOnClickListener(this);
		label.setOnClickListener(this);
	}
	
	public void hideDivider(){
		// INVISIBLE keeps the divider's space, so the row's height stays the same whether it is
		// shown or hidden.
		divider.setVisibility(View.INVISIBLE);
	}
	
	public void showDivider(){
		divider.setVisibility(View.VISIBLE);
	}
	
	public EditText getLabel(){
		return label;
	}
	
	public TextView getLabelText(){
		return labelText;
	}
	
	public EditText getContent(){
		return content;
	}
	
	public ImageButton getDeleteButton(){
		return delete;
	}

	@Override
	public void onClick(View v) {
		if (v==delete) {
			onImageButtonClickListener.onDeleteClick(this);
		}else if (v==label) {
			onImageButtonClickListener.onLabelClick(this);
		}
		
	}
	interface OnImageButtonClick{
		public void onLabelClick(EcardEditItem editItem);
		public void onDeleteClick(EcardEditItem editItem);
	}

}
