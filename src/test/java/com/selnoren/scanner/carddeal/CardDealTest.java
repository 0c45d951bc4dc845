/*
 * Robolectric tests follow a card picture from the shutter into CardDealActivity and on to the
 * screen it hands over to. Each test aims a synthetic photo, starts PreviewActivity, presses the
 * shutter, and runs the deal screen with either Scan.recognise or Scan.launch; Scan.next then
 * reads the intent the deal screen started. Depending on the intent_flag_action extra, the deal
 * screen hands over to manual entry, WeChat or a contact's detail.
 */
package com.selnoren.scanner.carddeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardcapture.PreviewActivity;
import com.selnoren.scanner.cardcapture.Scan;
import com.selnoren.scanner.cardcase.ContactDetailActivity;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.wxapi.SendToWxActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Card processing after the shot: failed recognition, and the other hand-overs (flags 7, 8). */
@RunWith(RobolectricTestRunner.class)
public class CardDealTest {

	@Before
	public void setUp() {
		// Every test starts from the device state Scan.device sets up.
		Scan.device();
	}

	@Test
	public void pictureWithoutFieldsEndsInFailureDialogAndEntryByHand() throws Exception {
		// The panel is opened first so that the card list can be checked after the new card is
		// saved.
		PanelActivity panel = Scan.launch(new Intent(App.get(), PanelActivity.class));
		Scan.aim(Scan.photo(1280, 960));
		PreviewActivity preview = Scan.camera(new Intent(App.get(), PreviewActivity.class).putExtra("group_id", 0L));
		CardDealActivity deal = Scan.recognise(Scan.shutter(preview));
		Dialog failed = Scan.failureDialog();
		// A photo with no recognisable fields must end in the failure dialog.
		assertTrue(failed != null);

		failed.findViewById(R.id.btn_carddeal_fail_edit).performClick();
		Intent byHand = Scan.next(deal);
		assertEquals(NewContactEditActivity.class.getName(), byHand.getComponent().getClassName());
		NewContactEditActivity edit = Scan.launch(byHand);
		Scan.type(edit, R.id.lnr_edit_name2, 0, "Zhao Lei");
		Scan.type(edit, R.id.lnr_edit_phone, 0, "13700137000");
		shadowOf(edit).clickMenuItem(R.id.menu_edit);
		Scan.idle(0);

		assertTrue(edit.isFinishing());
		Contact card = Scan.card("Zhao Lei");
		// Both typed values are stored on the new card, found by its name.
		assertEquals("13700137000", card.getPhones().get(0).getNumber());
		// the card list the user returns to shows the card
		assertTrue(Scan.texts(Scan.row(panel, card)).contains("Zhao Lei"));
	}

	@Test
	public void failureDialogReshootsOrGoesBack() throws Exception {
		Scan.aim(Scan.photo(1280, 960));
		Intent shot = Scan.shutter(Scan.camera(new Intent(App.get(), PreviewActivity.class)));
		CardDealActivity deal = Scan.recognise(shot);
		Scan.failureDialog().findViewById(R.id.presentation_reshoot).performClick();
		// Reshoot goes back to the camera preview.
		assertEquals(PreviewActivity.class.getName(), Scan.next(deal).getComponent().getClassName());

		deal = Scan.recognise(Scan.shutter(Scan.camera(new Intent(App.get(), PreviewActivity.class))));
		Scan.failureDialog().findViewById(R.id.presentation_back).performClick();
		assertTrue(deal.isFinishing());
		// Back closes the deal screen without starting any other screen.
		assertNull(shadowOf(deal).getNextStartedActivity());
	}

	/** Flag 7: WeChat asked for a picture; the cut-out card goes to SendToWxActivity, unrecognised. */
	@Test
	public void pictureForWeChatIsHandedToSendToWx() throws Exception {
		Scan.aim(Scan.photo(1280, 960));
		PreviewActivity preview = Scan.camera(new Intent(App.get(), PreviewActivity.class)
				.putExtra("intent_flag_action", 7).putExtra("wx_bundle", new Bundle()));
		// In WeChat mode the preview hides cap_select.
		assertEquals(View.INVISIBLE, preview.findViewById(R.id.cap_select).getVisibility());
		// launch rather than recognise: this mode does no recognition, which the check for no
		// started service below confirms.
		CardDealActivity deal = Scan.launch(Scan.shutter(preview));
		Intent wx = Scan.next(deal);
		assertEquals(SendToWxActivity.class.getName(), wx.getComponent().getClassName());
		String path = wx.getStringExtra("wx_pic_path");
		// named by the time to the millisecond, so two pictures in one second do not overwrite
		assertTrue(path, path.matches(java.util.regex.Pattern.quote(Constants.WX_PIC_PATH_IN_SDCARD) + "\\d{4}(-\\d\\d){5}-\\d{3}\\.jpg"));
		// The picture saved from the 1280×960 shot is 960 wide.
		assertEquals(960, BitmapFactory.decodeFile(path).getWidth());
		assertNull(shadowOf(App.get()).getNextStartedService());
	}

	/** Flag 8: a new side for an existing card is saved under its name and shown on the detail. */
	@Test
	public void newSideOfAnExistingCardIsSavedAndShown() throws Exception {
		Scan.aim(Scan.photo(1280, 960));
		PreviewActivity preview = Scan.camera(new Intent(App.get(), PreviewActivity.class)
				.putExtra("intent_flag_action", 8).putExtra("contact_id", 5L)
				.putExtra("card_name_current", "abc_b.jpg"));
		CardDealActivity deal = Scan.launch(Scan.shutter(preview));
		// Complete is pressed only after the bottom bar becomes visible.
		Scan.until(() -> deal.findViewById(R.id.lnr_deal_bottom).getVisibility() == View.VISIBLE);

		deal.findViewById(R.id.btn_deal_complete).performClick();
		Intent detail = Scan.next(deal);
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The new side is saved under the card_name_current name in PIC_PATH_IN_SDCARD, and that
		// path and the contact id are passed to the detail screen.
		assertEquals(Constants.PIC_PATH_IN_SDCARD + "abc_b.jpg", detail.getStringExtra("card_path"));
		assertEquals(5L, detail.getLongExtra("contact_id", 0));
		assertTrue(new File(Constants.PIC_PATH_IN_SDCARD + "abc_b.jpg").isFile());
	}
}
