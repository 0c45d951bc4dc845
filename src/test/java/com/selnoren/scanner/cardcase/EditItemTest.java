/*
 * Robolectric tests run EditItemActivity on its own, started with type (edit or add), item_tag,
 * label and content extras, then read its result code and intent from the shadow. customLabel
 * opens the label list, picks the custom-name entry and types into the second dialog it brings up.
 */
package com.selnoren.scanner.cardcase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditItemTest {

	/**
	 * label and content may be null, as for a new row.
	 */
	static EditItemActivity item(String type, String tag, String label, String content) {
		return Cards.start(EditItemActivity.class, new Intent(App.get(), EditItemActivity.class).putExtra("type", type)
				.putExtra("item_tag", tag).putExtra("label", label).putExtra("content", content));
	}

	/** Opens the label list and types a custom label into its input dialog; returns that dialog. */
	static Dialog customLabel(EditItemActivity item, String name) {
		item.findViewById(R.id.edit_item_label).performClick();
		Dialog list = ShadowDialog.getLatestDialog();
		Cards.pick(App.get().getString(R.string.custom_name));
		Dialog input = ShadowDialog.getLatestDialog();
		// Picking the custom name must open a separate input dialog, not reuse the label list.
		assertNotSame(list, input);
		Cards.find(input.getWindow().getDecorView(), EditText.class).setText(name);
		return input;
	}

	@Test
	public void customLabelIsKeptForTheNextEdit() throws Exception {
		EditItemActivity item = item("edit", "phone", "Mobile", "13800138000");
		Dialog input = customLabel(item, "Assistant");
		input.findViewById(R.id.dialog_ok).performClick();
		// After OK, none of the dialogs shown so far may still be showing.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown.isShowing());
		}
		assertEquals("Assistant", ((TextView) item.findViewById(R.id.edit_item_label)).getText().toString());
		Cards.menu(item, R.id.menu_edit);
		assertEquals(EditItemActivity.RESULT_SAVE, shadowOf(item).getResultCode());
		assertEquals("Assistant", shadowOf(item).getResultIntent().getStringExtra("label"));

		// A new EditItemActivity still lists Assistant, so a custom label outlives the screen that
		// created it.
		EditItemActivity next = item("edit", "phone", "Mobile", "010-1234");
		next.findViewById(R.id.edit_item_label).performClick();
		Cards.pick("Assistant");
		assertEquals("Assistant", ((TextView) next.findViewById(R.id.edit_item_label)).getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Dialog cancelled = customLabel(next, "Driver");
		// Cancel closes the input dialog and leaves the label chosen before it untouched.
		cancelled.findViewById(R.id.dialog_cancel).performClick();
		assertFalse(cancelled.isShowing());
		assertEquals("Assistant", ((TextView) next.findViewById(R.id.edit_item_label)).getText().toString());
	}

	@Test
	public void addReturnsTheSubFieldAndRefusesEmptyRows() throws Exception {
		EditItemActivity company = item("add", "company", null, null);
		// A company row shows the second field for the position.
		assertEquals(View.VISIBLE, company.findViewById(R.id.edit_item_second_layout).getVisibility());
		Cards.menu(company, R.id.menu_edit);
		// Saving an empty new row only shows a toast and keeps the screen open.
		assertEquals(App.get().getString(R.string.cannot_add_empty_item), ShadowToast.getTextOfLatestToast());
		assertFalse(company.isFinishing());
		((TextView) company.findViewById(R.id.edit_item_edit)).setText("Beta");
		((TextView) company.findViewById(R.id.edit_item_edit2)).setText("Engineer");
		Cards.menu(company, R.id.menu_edit);
		Intent result = shadowOf(company).getResultIntent();
		// The result carries the company label, the position as sub_label, and both contents.
		assertEquals("Company", result.getStringExtra("label"));
		assertEquals("Beta", result.getStringExtra("content"));
		assertEquals(App.get().getString(R.string.position), result.getStringExtra("sub_label"));
		assertEquals("Engineer", result.getStringExtra("sub_content"));

		EditItemActivity name = item("edit", "name", "Name", "Li Ming");
		// A name row cannot change its label and hides delete, unlike the phone row below.
		assertFalse(name.findViewById(R.id.edit_item_label).isEnabled());
		assertEquals(View.INVISIBLE, name.findViewById(R.id.edit_item_del).getVisibility());
		EditItemActivity phone = item("edit", "phone", "Mobile", "13800138000");
		phone.findViewById(R.id.edit_item_del).performClick();
		assertEquals(EditItemActivity.RESULT_DEL, shadowOf(phone).getResultCode());
	}
}
