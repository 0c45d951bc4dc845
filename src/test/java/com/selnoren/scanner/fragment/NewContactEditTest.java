package com.selnoren.scanner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.selnoren.scanner.App;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardcapture.Scan;
import com.selnoren.scanner.model.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** A new card typed by hand from the nav row "new card", with a portrait from the camera. */
@RunWith(RobolectricTestRunner.class)
public class NewContactEditTest {

	@Test
	public void cardTypedByHandIsSavedWithPortrait() throws Exception {
		Scan.device();
		final PanelActivity panel = Scan.launch(new Intent(App.get(), PanelActivity.class));
		assertTrue(Nav.open(panel, R.drawable.nav_new_card_selector) instanceof NewContactEditFragment);
		Scan.type(panel, R.id.lnr_edit_name2, 0, "Sun Li");
		Scan.type(panel, R.id.lnr_edit_org, 0, "Red River Ltd");
		Scan.type(panel, R.id.lnr_edit_phone, 0, "13600136000");
		Scan.type(panel, R.id.lnr_edit_email, 0, "sun@redriver.example");

		// portrait: the camera app writes its photo where asked, the crop app returns 100x100
		panel.findViewById(R.id.contact_edit_thumb).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent capture = shadowOf(panel).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] photo = Scan.photo(640, 480);
		java.nio.file.Files.write(new File(output.getPath()).toPath(), photo);
		shadowOf(panel).receiveResult(capture, Activity.RESULT_OK, null);
		Intent crop = shadowOf(panel).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(output, crop.getData());
		Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length), 100, 100, true);
		shadowOf(panel).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		shadowOf(panel).clickMenuItem(R.id.menu_edit);
		Scan.idle(500);

		Contact card = Scan.card("Sun Li");
		assertEquals("Red River Ltd", card.getOrganizations().get(0).getCompany());
		assertEquals("13600136000", card.getPhones().get(0).getNumber());
		assertEquals("sun@redriver.example", card.getEmails().get(0).getAddress());
		// one card: the portrait, and a default card picture made from the fields as its front
		assertEquals(1, card.getNameCards().size());
		assertEquals(100, BitmapFactory.decodeFile(card.getNameCards().get(0).getThumbnail()).getWidth());
		assertEquals(card.getDefaultFrontPicPath(), card.getNameCards().get(0).getFrontPicture());
		assertTrue(new File(card.getDefaultFrontPicPath()).isFile());
		// the panel goes back to the card list, which shows the new card
		assertTrue(Scan.texts(Scan.row(panel, card)).contains("Sun Li"));
	}
}
