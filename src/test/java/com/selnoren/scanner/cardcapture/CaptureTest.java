package com.selnoren.scanner.cardcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.selnoren.scanner.App;
import com.selnoren.scanner.CameraParameters;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.carddeal.CardDealActivity;
import com.selnoren.scanner.model.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Scanning a card with the camera, from the card list's capture button to the saved card. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	@Before
	public void setUp() {
		Scan.device();
	}

	@Test
	public void cameraScanSavesTheCardWithItsPictureAndTheListShowsIt() throws Exception {
		final PanelActivity panel = Scan.launch(new Intent(App.get(), PanelActivity.class));
		panel.findViewById(R.id.card_cap_btn).performClick();
		Scan.aim(Scan.photo(1280, 960, "name:Chen Jie", "company:Acme Ltd", "mobile:13800138000",
				"email:li@acme.example"));
		PreviewActivity preview = Scan.camera(Scan.next(panel));

		CardDealActivity deal = Scan.recognise(Scan.shutter(preview));
		Activity audit = Scan.launch(Scan.next(deal));
		assertEquals(Arrays.asList("Name", "Chen Jie", "Company", "Acme Ltd", "Mobile", "13800138000",
				"Email", "li@acme.example"), Scan.fields(audit));
		Scan.save(audit);

		Contact card = Scan.card("Chen Jie");
		assertEquals("Acme Ltd", card.getOrganizations().get(0).getCompany());
		assertEquals("13800138000", card.getPhones().get(0).getNumber());
		assertEquals("li@acme.example", card.getEmails().get(0).getAddress());
		// The picture kept is the card cut out of the photo: its corner is the white card, not the
		// dark table around it.
		String picture = card.getNameCards().get(0).getFrontPicture();
		assertEquals(Constants.PIC_PATH_IN_SDCARD + card.getSyncId() + ".jpg", picture);
		Bitmap saved = BitmapFactory.decodeFile(picture);
		assertEquals(960, saved.getWidth());
		assertEquals(576, saved.getHeight());
		assertTrue(Color.red(saved.getPixel(20, 20)) > 200);

		final View row = Scan.row(panel, card);
		assertTrue(Scan.texts(row).containsAll(Arrays.asList("Chen Jie", "Acme Ltd")));
		Scan.until(() -> ((BitmapDrawable) ((ImageView) row.findViewById(R.id.cpi_img)).getDrawable())
				.getBitmap().getWidth() > 100);
	}

	/**
	 * The preview engine's corners of each frame are compared with the frame on screen: after 7
	 * aligned frames the picture is taken by itself; a card far inside the frame never triggers it.
	 */
	@Test
	public void alignedCardIsShotAutomaticallyAfterSevenFrames() throws Exception {
		Scan.aim(Scan.photo(1280, 960, "name:Han Meimei"));
		PreviewActivity preview = Scan.camera(new Intent(App.get(), PreviewActivity.class));
		CameraParameters p = App.get().getCameraParameters();
		Rect frame = p.getPreFrame();
		Rect area = p.getPreArea();
		Camera.Size size = p.getPreSize();

		Rect small = new Rect(frame);
		small.inset(frame.width() / 4, frame.height() / 4);
		for (int i = 0; i < 12; i++) {
			feed(Scan.camera(), nv21(size, area, small));
		}
		assertEquals(null, org.robolectric.Shadows.shadowOf(preview).getNextStartedActivity());

		for (int i = 0; i < 6; i++) {
			feed(Scan.camera(), nv21(size, area, frame));
		}
		assertFalse(preview.isFinishing());
		feed(Scan.camera(), nv21(size, area, frame));
		Intent deal = Scan.next(preview);
		assertEquals(CardDealActivity.class.getName(), deal.getComponent().getClassName());
	}

	/** Gives the camera one preview frame and waits for the program to handle it. */
	private static void feed(final ShadowCardCamera camera, byte[] frame) throws Exception {
		final int requests = camera.frameRequests;
		camera.invokePreviewCallback(frame);
		Scan.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return camera.frameRequests > requests || !camera.isPreviewing();
			}
		});
	}

	/** An NV21 preview frame: dark, with a bright card where card lies on screen. */
	private static byte[] nv21(Camera.Size size, Rect area, Rect card) {
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, 0, size.width * size.height, (byte) 30);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		int left = card.left * size.width / area.width(), right = card.right * size.width / area.width();
		int top = card.top * size.height / area.height(), bottom = card.bottom * size.height / area.height();
		for (int y = top; y < bottom; y++) {
			Arrays.fill(frame, y * size.width + left, y * size.width + right, (byte) 230);
		}
		return frame;
	}
}
