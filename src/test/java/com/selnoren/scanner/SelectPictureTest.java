/*
 * Follows one gallery scan end to end. The camera screen's select button opens a picture chooser,
 * and the picked file's path is handed to card dealing. Recognition and saving then store a
 * contact, and the card list row shows it with a thumbnail. The second test sends a smaller
 * picture chosen from the preview back to the camera.
 */
package com.selnoren.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.selnoren.scanner.cardcapture.PreviewActivity;
import com.selnoren.scanner.cardcapture.Scan;
import com.selnoren.scanner.carddeal.CardDealActivity;
import com.selnoren.scanner.model.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** Scanning a card from a gallery picture: the camera screen's gallery button. */
@RunWith(RobolectricTestRunner.class)
public class SelectPictureTest {

	@Test
	public void galleryPictureIsRecognisedAndSaved() throws Exception {
		Scan.device();
		// A 1280 by 960 JPEG carrying these comment lines as the card's text. The space in the
		// file name must survive the trip through a file Uri, because card_path is compared with
		// the unchanged path.
		String path = Scan.file("my card.jpg", Scan.photo(1280, 960, "name:Wu Tao", "company:Blue Sea Trading",
				"mobile:13900139000", "email:wang@bluesea.example"));
		final PanelActivity panel = Scan.launch(new Intent(App.get(), PanelActivity.class));
		panel.findViewById(R.id.card_cap_btn).performClick();
		PreviewActivity preview = Scan.camera(Scan.next(panel));
		preview.findViewById(R.id.cap_select).performClick();

		Activity select = Scan.launch(Scan.next(preview));
		// The select screen asks for a picture at once with ACTION_PICK. The answer it gets is the
		// file's Uri with RESULT_OK.
		Intent pick = shadowOf(select).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(select).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(path))));
		Intent deal = Scan.next(select);
		assertEquals(path, deal.getStringExtra("card_path"));

		CardDealActivity dealing = Scan.recognise(deal);
		Scan.save(Scan.launch(Scan.next(dealing)));

		Contact card = Scan.card("Wu Tao");
		assertEquals("Blue Sea Trading", card.getOrganizations().get(0).getCompany());
		assertEquals("13900139000", card.getPhones().get(0).getNumber());
		assertEquals("wang@bluesea.example", card.getEmails().get(0).getAddress());
		assertTrue(new File(card.getNameCards().get(0).getFrontPicture()).isFile());
		final View row = Scan.row(panel, card);
		assertTrue(Scan.texts(row).containsAll(Arrays.asList("Wu Tao", "Blue Sea Trading")));
		// The thumbnail fills in after the row is shown, so the check polls until its bitmap is
		// wider than 100 px.
		Scan.until(() -> ((BitmapDrawable) ((ImageView) row.findViewById(R.id.cpi_img)).getDrawable())
				.getBitmap().getWidth() > 100);
	}

	@Test
	public void tooSmallPictureGoesBackToTheCamera() throws Exception {
		Scan.device();
		String small = Scan.file("small.jpg", Scan.photo(800, 480, "name:Li Lei"));
		// select_from_preview marks a chooser opened from the camera screen. From there an 800 by
		// 480 picture leads back to PreviewActivity, while the 1280 by 960 one in the first test
		// went on to dealing.
		Intent fromPreview = new Intent(App.get(), SelectPictureActivity.class).putExtra("select_from_preview", 0);
		Activity select = Scan.launch(fromPreview);
		Intent pick = shadowOf(select).getNextStartedActivity();
		shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(small))));
		assertEquals(PreviewActivity.class.getName(), Scan.next(select).getComponent().getClassName());
	}
}
