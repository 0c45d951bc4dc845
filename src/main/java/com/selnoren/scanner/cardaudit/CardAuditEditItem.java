/*
 * Field editor row: a horizontal layout, inflated from card_audit_edit_item, that exposes its
 * value text, delete button and type button so the activity can wire them up.
 */
package com.selnoren.scanner.cardaudit;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.selnoren.scanner.R;

public class CardAuditEditItem extends LinearLayout {
    private EditText et;
    private ImageButton itemDelete;
    private Button mSpinnerButton;
    public CardAuditEditItem(Context context) {
        super(context);
        // Attaching to this layout makes the inflated views its children, so the lookups below
        // find them.
        LayoutInflater.from(context).inflate(R.layout.card_audit_edit_item, this, true);
        et = (EditText)findViewById(R.id.et_field_value);
        itemDelete = (ImageButton)findViewById(R.id.ib_delete);
        mSpinnerButton = (Button)findViewById(R.id.edit_sp_button);
    }
    public void setEditText(String value) {
        et.setText(value);
    }
    public EditText getEditText() {
        return et;
    }
    public ImageButton getImageButtonDelete(){
        return itemDelete;
    }
	public Button getSpinnerButton() {
		return mSpinnerButton;
	}
	public void setSpinnerButton(Button spinnerButton) {
		// Only replaces the reference the getter returns; the inflated button stays in the layout.
		this.mSpinnerButton = spinnerButton;
	}

}
