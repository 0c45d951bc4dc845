package com.selnoren.scanner.wxapi;

import com.selnoren.scanner.Start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.Gson;
import com.selnoren.scanner.App;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardcapture.PreviewActivity;
import com.selnoren.scanner.cardcapture.Scan;
import com.selnoren.scanner.cardcase.ContactDetailActivity;
import com.selnoren.scanner.carddeal.CardDealActivity;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.usc.Mic;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXApiStandIn;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** WeChat: share a card, receive a card, answer WeChat's request for a card or a picture. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

	private static final String ZHANG = "\u5f20\u4e09"; // 张三

	/** An SD card in the phone; the database outlives a test, so start from an empty store. */
	@Before
	public void device() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// receivedCardIsImportedOnAFreshApp expects exactly one stored contact, which holds only
		// if cards left by earlier tests are gone.
		DB.get().deleteAllData();
	}

	/** A stored card with a phone and a 1280x768 blue front picture. */
	private static Contact cardWithPicture() throws Exception {
		Contact c = Mic.card(ZHANG, "13800138000");
		File file = new File(c.getDefaultFrontPicPath());
		// The picture's folder may not exist yet, and FileOutputStream throws
		// FileNotFoundException when the parent directory is missing.
		file.getParentFile().mkdirs();
		Bitmap bm = Bitmap.createBitmap(1280, 768, Bitmap.Config.ARGB_8888);
		// A solid blue fill lets tests check the blue channel of a decoded pixel; JPEG at quality
		// 90 is lossy, so they test for more than 200 rather than exactly 255.
		new Canvas(bm).drawColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return c;
	}

	/** Shares the card from its detail screen (menu Share, WeChat); returns what went to WeChat. */
	private static SendMessageToWX.Req share(Contact c) {
		// The detail screen finds its contact by the sync id passed as the contact_scid extra.
		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
				new Intent(App.get(), ContactDetailActivity.class).putExtra("contact_scid", c.getSyncId())).setup().get();
		shadowOf(detail).clickMenuItem(R.id.txt_dialog_export);
		// Runs main-looper tasks due within the next 200 ms before the popup is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		shadowOf(App.get()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_detail_share_weixin).performClick();
		// The cast throws ClassCastException if the last thing sent to WeChat was not a
		// SendMessageToWX request.
		return (SendMessageToWX.Req) WXApiStandIn.lastReq();
	}

	/** The contact JSON and the card image in a card message. */
	private static Contact json(WXMediaMessage msg) {
		WXAppExtendObject data = (WXAppExtendObject) msg.mediaObject;
		// The first extInfo line is the JSON's byte length, and only that prefix of fileData is
		// decoded. For example, extInfo "312\n45678" means bytes 0 to 311 are JSON and the next
		// 45678 bytes are the JPEG.
		int jsonLen = Integer.parseInt(data.extInfo.split("\n")[0]);
		return new Gson().fromJson(new String(data.fileData, 0, jsonLen, StandardCharsets.UTF_8), Contact.class);
	}

	private static Bitmap image(WXMediaMessage msg) {
		WXAppExtendObject data = (WXAppExtendObject) msg.mediaObject;
		String[] len = data.extInfo.split("\n");
		int jsonLen = Integer.parseInt(len[0]);
		// Checks the packing has nothing extra: the JSON and image lengths must add up to the
		// whole of fileData.
		assertEquals(jsonLen + Integer.parseInt(len[1]), data.fileData.length);
		return BitmapFactory.decodeByteArray(data.fileData, jsonLen, Integer.parseInt(len[1]));
	}

	/** WeChat starting the app's entry screen with a request (in the extras format of the WeChat stand-in). */
	private static WXEntryActivity fromWeChat(BaseReq req) {
		Bundle extras = new Bundle();
		// The request writes its own fields into the extras, which the entry activity reads back
		// on creation.
		req.toBundle(extras);
		return Robolectric.buildActivity(WXEntryActivity.class,
				new Intent(App.get(), WXEntryActivity.class).putExtras(extras)).setup().get();
	}

	private static Intent next(android.app.Activity a) {
		// Robolectric returns and removes the oldest started intent not yet read, or null when
		// there is none.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void shareSendsTheCardsJsonAndImage() throws Exception {
		SendMessageToWX.Req req = share(cardWithPicture());
		assertEquals(ZHANG, req.message.title);
		Contact sent = json(req.message);
		assertEquals(ZHANG, sent.getName().getDisplayName());
		assertEquals("13800138000", sent.getPhones().get(0).getNumber());
		Bitmap card = image(req.message);
		assertEquals(1280, card.getWidth());
		// (640, 384) is the centre of the 1280x768 picture, well away from any edge.
		assertTrue(Color.blue(card.getPixel(640, 384)) > 200);
		assertTrue(req.message.thumbData.length > 0);

		// a card without a name goes under the no-name title
		SendMessageToWX.Req nameless = share(Mic.card(null, "13900139000"));
		assertEquals(App.get().getString(R.string.no_name), nameless.message.title);
		assertEquals("13900139000", json(nameless.message).getPhones().get(0).getNumber());
	}

	@Test
	public void receivedCardIsImportedOnAFreshApp() throws Exception {
		// The card is shared first to get real packed data, then the store and settings are wiped
		// so the import runs as on a phone that has never seen it.
		WXAppExtendObject shared = (WXAppExtendObject) share(cardWithPicture()).message.mediaObject;
		// another phone: no cards, no settings; WeChat keeps the message's data in a file
		DB.get().deleteAllData();
		App.get().getSharedPreferences("selnoren_setting", 0).edit().clear().commit();
		// The received object carries filePath rather than fileData, so the app must read the
		// bytes back from this file. extInfo is copied so the two lengths still travel with the
		// message.
		File file = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg/card.dat");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(shared.fileData);
		out.close();

		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		req.message = new WXMediaMessage();
		WXAppExtendObject received = new WXAppExtendObject();
		received.extInfo = shared.extInfo;
		received.filePath = file.getPath();
		req.message.mediaObject = received;
		WXEntryActivity entry = fromWeChat(req);
		Intent show = next(entry);
		// The test expects action flag 10 on the route for a received card, and flag 9 when WeChat
		// asks for one.
		assertEquals(10, show.getIntExtra("intent_flag_action", 0));
		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, show).setup().get();
		// The save from WeChat item does its work on the looper; after idling, the detail screen
		// must have finished.
		shadowOf(detail).clickMenuItem(R.id.menu_detail_from_wx);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(detail.isFinishing());

		List<Contact> cards = DB.get().getAllContacts();
		assertEquals(1, cards.size());
		assertEquals(ZHANG, cards.get(0).getName().getDisplayName());
		assertEquals("13800138000", cards.get(0).getPhones().get(0).getNumber());
		// the picture is kept under the new card's own name, where sharing it again looks
		assertEquals(cards.get(0).getDefaultFrontPicPath(), cards.get(0).getNameCards().get(0).getFrontPicture());
		Bitmap picture = BitmapFactory.decodeFile(cards.get(0).getDefaultFrontPicPath());
		assertTrue(Color.blue(picture.getPixel(320, 192)) > 200);
		Mic.cardList(new Intent(App.get(), PanelActivity.class), ZHANG);
	}

	@Test
	public void cardIsSentWhenWeChatAsksForOne() throws Exception {
		// Only the stored contact matters here; the returned object is not used.
		cardWithPicture();
		GetMessageFromWX.Req ask = new GetMessageFromWX.Req();
		// WeChat matches the answer to its question by this transaction, which the response must
		// echo.
		ask.transaction = "ask-card";
		WXEntryActivity entry = fromWeChat(ask);
		entry.findViewById(R.id.wx_send_card).performClick();
		Intent pick = next(entry);
		assertEquals(9, pick.getIntExtra("intent_flag_action", 0));

		PanelActivity panel = Mic.cardList(pick, ZHANG);
		ListView list = Mic.list(panel);
		// Scanning starts past the header rows and clicks the first row whose texts include the
		// name. Passing a null convertView makes the adapter build a fresh row. If no row matches,
		// nothing is clicked and the response read below is not the one this test expects.
		for (int pos = list.getHeaderViewsCount(); pos < list.getAdapter().getCount(); pos++) {
			android.view.View row = list.getAdapter().getView(pos, null, list);
			List<String> texts = new ArrayList<String>();
			Start.collectTexts(row, texts);
			if (texts.contains(ZHANG)) {
				list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
				break;
			}
		}

		GetMessageFromWX.Resp resp = (GetMessageFromWX.Resp) WXApiStandIn.lastResp();
		assertEquals("ask-card", resp.transaction);
		assertEquals(ZHANG, json(resp.message).getName().getDisplayName());
		assertEquals(1280, image(resp.message).getWidth());
		// Answering WeChat finishes both the picker list and the entry screen.
		assertTrue(panel.isFinishing());
		assertTrue(entry.isFinishing());
	}

	@Test
	public void pictureIsSentWhenWeChatAsksForOne() throws Exception {
		GetMessageFromWX.Req ask = new GetMessageFromWX.Req();
		ask.transaction = "ask-picture";
		WXEntryActivity entry = fromWeChat(ask);
		entry.findViewById(R.id.wx_send_pic).performClick();
		Intent camera = next(entry);
		assertEquals(PreviewActivity.class.getName(), camera.getComponent().getClassName());

		Scan.aim(Scan.photo(1280, 960));
		PreviewActivity preview = Scan.camera(camera);
		CardDealActivity deal = Scan.launch(Scan.shutter(preview));
		Intent send = Scan.next(deal);
		// After the shutter, the capture flow goes on to the screen that sends the picture instead
		// of the usual card handling.
		assertEquals(SendToWxActivity.class.getName(), send.getComponent().getClassName());
		SendToWxActivity sender = Scan.launch(send);

		GetMessageFromWX.Resp resp = (GetMessageFromWX.Resp) WXApiStandIn.lastResp();
		assertEquals("ask-picture", resp.transaction);
		Bitmap picture = BitmapFactory.decodeByteArray(((WXImageObject) resp.message.mediaObject).imageData, 0,
				((WXImageObject) resp.message.mediaObject).imageData.length);
		// The picture sent is checked at 640x372, not the 1280x960 photo the camera was aimed at.
		assertEquals(640, picture.getWidth());
		assertEquals(372, picture.getHeight());
		assertTrue(sender.isFinishing());
		assertTrue(entry.isFinishing());
	}
}
