/*
 * Drives the e-card screens under Robolectric against the server that Cloud sets up before each
 * test, mixing UI taps with direct HTTP calls that act as another device. Users are registered and
 * logged in through Cloud, the e-card page is opened through Nav, and Cloud.pumpUntil polls until
 * asynchronous loads (profile, portrait, search pages) appear. The helpers fall into two groups.
 * Screen drivers (createFromPrompt, fill, portrait, save, openSearch, filter, pullUp) act on the
 * screens, and server helpers (json, token, info, call, upload) write or read profiles without the
 * app. mEditRequest ties createFromPrompt to save: the intent caught when the edit screen starts
 * is the one save answers.
 */
package com.selnoren.scanner.ecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selnoren.scanner.App;
import com.selnoren.scanner.CardsFixture;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.fragment.ECardFragment;
import com.selnoren.scanner.fragment.Nav;
import com.selnoren.scanner.sync.Cloud;
import com.selnoren.scanner.util.EncryptUtil;
import com.selnoren.scanner.util.P;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The e-card against the server replacement: one's own shown and edited, others' searched and opened. */
@RunWith(RobolectricTestRunner.class)
public class ECardTest {
	/**
	 * Every user shares this password; token() sends its SHA1, which is how the login call
	 * receives it.
	 */
	private static final String PWD = "secret1";

	/** What the e-card screen asked the edit screen for. */
	private Intent mEditRequest;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, ahead of any register or login call.
		Cloud.setUp();
	}

	@Test
	public void ownECardIsShownFromTheServer() throws Exception {
		Cloud.register("ma@example.com", PWD);
		String token = token("ma@example.com");
		// made on another device: fields, a custom row, a portrait
		call("POST", "profile/updateInfo?token=" + token, json("Ma Li", "Huayi", "Chengdu", "SCU",
				"\"motto\":\"Ship it\",\"mCustomContentJson\":\"[{\\\"label\\\":\\\"QQ\\\",\\\"content\\\":\\\"12345\\\"}]\""));
		// The portrait goes through the multipart upload, and the page must show it as blue.
		upload(token, Color.BLUE);

		PanelActivity panel = Cloud.login("ma@example.com", PWD);
		final View card = Nav.open(panel, R.drawable.nav_ecard_selector).getView();
		// The head image arrives asynchronously, so the test pumps until its centre pixel reads
		// blue before checking the texts.
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return color(((ImageView) card.findViewById(R.id.ecard_head)).getDrawable()) == Color.BLUE;
			}
		}));
		List<String> texts = Nav.texts(card);
		// The custom row is stored as a JSON string inside the profile, and both its label and its
		// content show as texts.
		for (String s : new String[] { "Ma Li", "Ship it", "Huayi", "Chengdu", "SCU", "QQ", "12345" }) {
			assertTrue(s + " in " + texts, texts.contains(s));
		}
		// the layout's white text on the dark card
		assertEquals(Color.WHITE, ((com.slidingmenu.lib.view.ExpandableTextView) card.findViewById(R.id.ecard_item_company_content))
				.getTextView().getCurrentTextColor());
		// The page caches the profile in preferences under "user_profile_" plus the user uuid, and
		// keeps the head picture at ecardHeadPath.
		UserProfile cached = new com.google.gson.Gson().fromJson(P.getString("user_profile_" + App.get().getUserUuid(), null), UserProfile.class);
		assertEquals("Huayi", cached.company);
		assertEquals(1, cached.getCustomContentList().size());
		assertTrue(new File(ECardEditActivity.ecardHeadPath()).exists());
	}

	/** The "done" run: two users each save an e-card; one finds the other by company and opens it. */
	@Test
	public void twoUsersSaveTheirECardsAndOneOpensTheOtherFoundByCompany() throws Exception {
		Cloud.register("bo@example.com", PWD);
		Cloud.register("an@example.com", PWD);
		PanelActivity panel = Cloud.login("bo@example.com", PWD);
		// createFromPrompt also records the edit intent that save answers later.
		ECardEditActivity edit = createFromPrompt(panel);
		fill(edit, "Bo Wen", "Lattice Works", "Xiamen", "XMU");
		type(edit, R.id.ecard_edit_sina_weibo_content, "http://weibo.example/bowen");
		Cloud.click(edit.getWindow().getDecorView(), R.id.ecard_edit_add_item);
		// The add-item click creates an EcardEditItem as child 0 of the custom container, which is
		// filled here.
		EcardEditItem row = (EcardEditItem) ((android.view.ViewGroup) edit.findViewById(R.id.ecard_edit_item_custom)).getChildAt(0);
		row.getLabel().setText("Tel");
		row.getContent().setText("555-0101");
		portrait(edit, Color.RED);
		save(panel, edit);
		// The server now holds the profile, and its custom rows come back as a JSON array string.
		JsonObject bo = info(App.get().getUserToken());
		assertEquals("Bo Wen", bo.get("name").getAsString());
		assertEquals("[{\"label\":\"Tel\",\"content\":\"555-0101\"}]", bo.get("mCustomContentJson").getAsString());
		assertEquals(Color.RED, color(head(bo)));

		Cloud.freshAppData(); // another device
		panel = Cloud.login("an@example.com", PWD);
		edit = createFromPrompt(panel);
		fill(edit, "An Qi", "Harbor Labs", "Xiamen", "PKU");
		portrait(edit, Color.GREEN);
		save(panel, edit);
		// After save, the content frame holds the ECardFragment, whose texts fill in
		// asynchronously.
		final View own = ((ECardFragment) panel.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getView();
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Nav.texts(own).contains("An Qi");
			}
		}));

		assertEquals(Color.GREEN, color(((ImageView) own.findViewById(R.id.ecard_head)).getDrawable()));
		// Both the head shown on the page and the server's copy are green, so the cropped portrait
		// was uploaded.
		assertEquals(Color.GREEN, color(head(info(App.get().getUserToken()))));

		final ECardSearchActivity search = openSearch(panel);
		// The lower-case keyword has to find the mixed-case company of the first user.
		type(search, R.id.ecard_search_bar_content, "lattice");
		Cloud.click(search.getWindow().getDecorView(), R.id.ecard_search_btn);
		assertEquals(1, waitForRows(search, 1).size());
		// its avatar, through the image loader from the head-image host
		final ListView list = ((PullToRefreshListView) search.findViewById(R.id.ecard_search_list)).getRefreshableView();
		// The row's avatar loads asynchronously. layoutNow forces a layout pass on each poll, so
		// the row view exists before its icon is read.
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				layoutNow(search);
				// The first profile sits after the list's header views, and getChildAt counts from
				// the first visible position, so both offsets are applied.
				View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
				return row != null && color(((ImageView) row.findViewById(R.id.ecard_search_item_icon)).getDrawable()) == Color.RED;
			}
		}));
		// open(search, 0) taps the first profile, counting past the headers.
		ECardActivity other = open(search, 0);
		View root = other.getWindow().getDecorView();
		List<String> texts = Nav.texts(root);
		for (String s : new String[] { "Bo Wen", "Lattice Works", "Xiamen", "XMU", "Tel", "555-0101" }) {
			assertTrue(s + " in " + texts, texts.contains(s));
		}
		assertRed(other);
		// The first SNS button starts a VIEW of the link typed in the edit screen, while the other
		// SNS button asserted below stays GONE.
		other.findViewById(R.id.ecard_btn_sns_sina).performClick();
		assertEquals(Uri.parse("http://weibo.example/bowen"), shadowOf(other).getNextStartedActivity().getData());
		assertEquals(View.GONE, other.findViewById(R.id.ecard_btn_sns_douban).getVisibility());
		// With a mailto handler installed, the email menu has to start an intent whose data uses
		// the mailto scheme.
		CardsFixture.installApp(Intent.ACTION_VIEW, "mailto");
		shadowOf(other).clickMenuItem(R.id.ecard_email_menu);
		assertEquals("mailto", shadowOf(other).getNextStartedActivity().getData().getScheme());
	}

	/**
	 * Waits until the opened e-card's head shows the first user's red portrait.
	 */
	private static void assertRed(final ECardActivity other) throws Exception {
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return color(((ImageView) other.findViewById(R.id.ecard_head)).getDrawable()) == Color.RED;
			}
		}));
	}

	@Test
	public void searchFindsByTextAndByEachFilterAndPagesOn() throws Exception {
		// Twelve profiles share the company, two more than the ten-row first page, so paging is
		// needed.
		for (int i = 1; i <= 12; i++) {
			others("mate" + i + "@example.com", json(String.format("Mate %02d", i), "Quarry Corp", "Lhasa", "TU"));
		}
		// One profile matches the user's location and one the user's school, each with nothing
		// else in common, so each filter shows exactly one row.
		others("near@example.com", json("Near Neighbour", "Elsewhere", "Nanning", "Elsewhere U"));
		others("school@example.com", json("School Friend", "Elsewhere", "Elsewhere", "Ocean U"));
		Cloud.register("me@example.com", PWD);
		call("POST", "profile/updateInfo?token=" + token("me@example.com"), json("Me Myself", "Quarry Corp", "Nanning", "Ocean U", null));
		PanelActivity panel = Cloud.login("me@example.com", PWD);
		Nav.open(panel, R.drawable.nav_ecard_selector);
		final ECardSearchActivity search = openSearch(panel);
		// Before any keyword, the search screen lists everyone else, ten rows to a page.
		assertEquals(10, waitForRows(search, 10).size()); // the first page of everyone else

		type(search, R.id.ecard_search_bar_content, "neighbour");
		Cloud.click(search.getWindow().getDecorView(), R.id.ecard_search_btn);
		assertEquals("Near Neighbour", waitForRows(search, 1).get(0));
		type(search, R.id.ecard_search_bar_content, "nobody like this");
		Cloud.click(search.getWindow().getDecorView(), R.id.ecard_search_btn);
		// A search without hits toasts no_such_ecard.
		assertTrue(toastSays(R.string.no_such_ecard));

		// The keyword is cleared so the filters work on their own.
		type(search, R.id.ecard_search_bar_content, "");
		List<String> nearby = filter(search, R.id.nearby_tv, 1);
		assertEquals("[Near Neighbour]", nearby.toString());
		assertEquals("[School Friend]", filter(search, R.id.schoolmate_tv, 1).toString());
		List<String> workmates = filter(search, R.id.workmate_tv, 10);
		// Workmates come in reverse of the order they were created: Mate 12 heads the page and
		// Mate 03 ends it, and Mate 02 and 01 follow on the next page.
		assertEquals("Mate 12", workmates.get(0));
		assertEquals("Mate 03", workmates.get(9));
		// The first pull loads the second page, two more rows, for 12 in all.
		pullUp(search);
		workmates = waitForRows(search, 12);
		assertEquals("Mate 01", workmates.get(11));
		final PullToRefreshListView list = (PullToRefreshListView) search.findViewById(R.id.ecard_search_list);
		// A further pull finds nothing more. already_bottom is toasted, the pull mode becomes
		// DISABLED, and the list stays at 12 rows.
		pullUp(search);
		assertTrue(toastSays(R.string.already_bottom));
		assertEquals(Mode.DISABLED, list.getMode());
		assertEquals(12, rows(search).size());
	}

	@Test
	public void refusedSignInLeavesTheWeiboField() throws Exception {
		Cloud.register("xu@example.com", PWD);
		Cloud.login("xu@example.com", PWD);
		// Launched directly without an intent, unlike createFromPrompt.
		ECardEditActivity edit = launch(ECardEditActivity.class, null);
		TextView sina = (TextView) edit.findViewById(R.id.ecard_edit_sina_weibo_content);
		sina.setText("http://weibo.example/xu");
		long t = SystemClock.uptimeMillis();
		// A down/up tap on the SNS field; afterwards the typed link must be unchanged and no
		// dialog left showing.
		sina.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		sina.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		Cloud.pump(500);
		assertEquals("http://weibo.example/xu", sina.getText().toString());
		Dialog shown = ShadowDialog.getLatestDialog();
		assertFalse(shown != null && shown.isShowing());
	}

	@Test
	public void blankECardIsNotSaved() throws Exception {
		Cloud.register("he@example.com", PWD);
		Cloud.login("he@example.com", PWD);
		ECardEditActivity edit = launch(ECardEditActivity.class, null);
		Cloud.click(edit.getWindow().getDecorView(), R.id.ecard_edit_add_item); // an empty custom row too
		// With only an empty custom row, saving toasts empty_ecard and the screen stays open.
		// Nothing is sent, so getInfo answers the literal "null".
		shadowOf(edit).clickMenuItem(R.id.ecard_edit_menu);
		assertTrue(toastSays(R.string.empty_ecard));
		Cloud.pump(300);
		assertFalse(edit.isFinishing());
		assertEquals("null", call("GET", "profile/getInfo?token=" + App.get().getUserToken(), null));
	}

	// ---------------------------------------------------------------------------------------------

	/** Opens the e-card row of a user without one, accepts the "create" prompt and opens the edit screen it starts. */
	private ECardEditActivity createFromPrompt(PanelActivity panel) throws Exception {
		Nav.open(panel, R.drawable.nav_ecard_selector);
		// Polls for the create prompt: the latest dialog is showing and has a dialog_ok button.
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.dialog_ok) != null;
			}
		}));
		assertEquals(App.get().getString(R.string.ecard_hint_user_hint),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		// The prompt starts the edit screen for a result, and the intent is kept in mEditRequest
		// for save.
		Intent intent = mEditRequest = shadowOf(panel).getNextStartedActivityForResult().intent;
		assertEquals(ECardEditActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric does not start the activity itself, so it is built from the caught intent.
		return launch(ECardEditActivity.class, intent);
	}

	private static void fill(Activity edit, String name, String company, String location, String school) {
		type(edit, R.id.ecard_edit_name, name);
		type(edit, R.id.ecard_edit_company_content, company);
		type(edit, R.id.ecard_edit_location_content, location);
		type(edit, R.id.ecard_edit_education_content, school);
		// Every user gets the same job title.
		type(edit, R.id.ecard_edit_job_title_content, "Engineer");
	}

	/** Portrait from the camera: the camera app writes its picture, the crop app returns a 100x100 bitmap. */
	private static void portrait(ECardEditActivity edit, int color) throws Exception {
		// Tapping the head opens a chooser, and item 0 starts the camera capture.
		Cloud.click(edit.getWindow().getDecorView(), R.id.ecard_edit_head);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the camera's output file itself, at the EXTRA_OUTPUT path.
		OutputStream o = new FileOutputStream(out.getPath());
		bitmap(color, 640).compress(Bitmap.CompressFormat.JPEG, 90, o);
		o.close();
		// The camera result makes the screen request a crop of the same uri. The crop result then
		// returns a 100x100 bitmap in the "data" extra.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(edit).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(out, crop.getData());
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap(color, 100)));
	}

	/** Saves; the edit screen answers 200 to the e-card screen, which shows the card from the server. */
	private void save(PanelActivity panel, final ECardEditActivity edit) throws Exception {
		final String token = App.get().getUserToken();
		shadowOf(edit).clickMenuItem(R.id.ecard_edit_menu);
		// Waits until the screen is finishing and the server profile has a head, meaning the
		// fields and the portrait were both uploaded.
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return edit.isFinishing() && info(token).has("head");
			}
		}));
		assertEquals(200, shadowOf(edit).getResultCode());
		// The result is forwarded to the panel by hand, so the e-card page reloads as it would
		// after a real return.
		shadowOf(panel).receiveResult(mEditRequest, 200, null);
	}

	/** The e-card screen's search menu, and the search screen it starts. */
	private static ECardSearchActivity openSearch(PanelActivity panel) throws Exception {
		// Clearing earlier started activities makes nextActivity return the search intent and not
		// an older one.
		shadowOf(panel).clearNextStartedActivities();
		shadowOf(panel).clickMenuItem(R.id.menu_ecard_search);
		Intent intent = nextActivity(panel);
		// The search intent carries the current user's profile under USER_PROFILE_DATA.
		assertNotNull(intent.getSerializableExtra(ECardFragment.USER_PROFILE_DATA));
		return launch(ECardSearchActivity.class, intent);
	}

	/** An activity started as the system starts it; its action bar menu is made on the next frame. */
	private static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		Nav.settle();
		return a;
	}

	private static Intent nextActivity(final Activity a) throws Exception {
		// Pumps until a started activity is queued. The pumpUntil result is ignored, so a timeout
		// shows up as a null intent.
		Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(a).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(a).getNextStartedActivity();
	}

	private static List<String> filter(ECardSearchActivity search, int choice, int rows) throws Exception {
		Cloud.click(search.getWindow().getDecorView(), R.id.ecard_search_filter_btn);
		// The filter popup is kept in the private mPopupWindow field and read by reflection.
		java.lang.reflect.Field f = ECardSearchActivity.class.getDeclaredField("mPopupWindow");
		f.setAccessible(true);
		PopupWindow popup = (PopupWindow) f.get(search);
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(choice).performClick();
		// Choosing a filter closes the popup before the new list loads.
		assertFalse(popup.isShowing());
		return waitForRows(search, rows);
	}

	/** The names the list shows, once it shows n rows and no progress dialog. */
	private static List<String> waitForRows(final ECardSearchActivity search, final int n) throws Exception {
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Waits for the progress dialog to close as well as for the row count, so a list
				// that is still loading is not read.
				return !(d != null && d.isShowing()) && rows(search).size() == n;
			}
		}));
		return rows(search);
	}

	private static List<String> rows(ECardSearchActivity search) {
		ListView list = ((PullToRefreshListView) search.findViewById(R.id.ecard_search_list)).getRefreshableView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Only UserProfile items are counted; any other adapter items are skipped.
			if (item instanceof UserProfile) {
				names.add(((UserProfile) item).name);
			}
		}
		return names;
	}

	/** Taps the row at position (of the profiles) and opens the e-card screen it starts. */
	private static ECardActivity open(ECardSearchActivity search, int position) throws Exception {
		ListView list = ((PullToRefreshListView) search.findViewById(R.id.ecard_search_list)).getRefreshableView();
		// Adapter positions count the header views, while getChildAt counts from the first visible
		// row, so the child index is at minus getFirstVisiblePosition.
		int at = position + list.getHeaderViewsCount();
		shadowOf(search).clearNextStartedActivities();
		list.performItemClick(list.getChildAt(at - list.getFirstVisiblePosition()), at, list.getItemIdAtPosition(at));
		Intent intent = nextActivity(search);
		return launch(ECardActivity.class, intent);
	}

	/** The user's pull from the end of the list: scrolled to its last row, then dragged up. */
	private static void pullUp(ECardSearchActivity search) throws Exception {
		PullToRefreshListView v = (PullToRefreshListView) search.findViewById(R.id.ecard_search_list);
		ListView list = v.getRefreshableView();
		layoutNow(search);
		// Selects the last data row, excluding footers, so the pull starts from the end of the
		// list.
		list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
		layoutNow(search);
		assertTrue(list.getLastVisiblePosition() >= list.getCount() - list.getFooterViewsCount() - 1);
		long t = SystemClock.uptimeMillis();
		// The drag goes down at y=300, moves up in 10-pixel steps to -500 and is released there:
		// an 800-pixel upward drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		for (int y = 290; y >= -500; y -= 10) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, -500, 0));
		// Pumping for 100 ms lets the load that the pull started get going.
		Cloud.pump(100);
	}

	/** The layout pass the next frame would make. */
	private static void layoutNow(Activity a) {
		View root = a.getWindow().getDecorView();
		// Measures the decor view at exactly its current size, then lays it out in place.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static boolean toastSays(final int text) throws Exception {
		return Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return App.get().getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static Bitmap bitmap(int color, int size) {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// eraseColor fills every pixel, so a sample at any point reads the colour.
		b.eraseColor(color);
		return b;
	}

	/** The colour in the middle of a drawn picture (JPEG-rounded to the pure colour), or 0. */
	private static int color(Drawable d) {
		if (!(d instanceof BitmapDrawable)) {
			return 0;
		}
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// Each channel is snapped to 255 above 200 and to 0 otherwise, so a JPEG pixel of (250, 3,
		// 1) reads as pure red.
		return Color.rgb(Color.red(c) > 200 ? 255 : 0, Color.green(c) > 200 ? 255 : 0, Color.blue(c) > 200 ? 255 : 0);
	}

	private static int color(byte[] jpeg) {
		// Decodes the server's JPEG and samples it like a drawable.
		return color(new BitmapDrawable(null, android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)));
	}

	// another device talking to the server -----------------------------------------------------------

	private static String json(String name, String company, String location, String school) {
		return json(name, company, location, school, null);
	}

	private static String json(String name, String company, String location, String school, String more) {
		// The fields are concatenated without escaping, and "more" is raw JSON appended after
		// school.
		return "{\"name\":\"" + name + "\",\"company\":\"" + company + "\",\"location\":\"" + location + "\",\"school\":\"" + school
				+ "\"" + (more == null ? "" : "," + more) + "}";
	}

	private static void others(String email, String card) throws Exception {
		Cloud.register(email, PWD);
		call("POST", "profile/updateInfo?token=" + token(email), card);
	}

	private static String token(String email) throws Exception {
		// Logs in over HTTP with the SHA1 of PWD and returns the token field of the JSON answer.
		return JsonParser.parseString(Cloud.http("POST", "user/login", "email=" + email + "&pwd=" + EncryptUtil.SHA1(PWD), null))
				.getAsJsonObject().get("token").getAsString();
	}

	private static JsonObject info(String token) throws Exception {
		return JsonParser.parseString(call("GET", "profile/getInfo?token=" + token, null)).getAsJsonObject();
	}

	private static byte[] head(JsonObject card) throws Exception {
		// Fetches the head image named by the profile's head field from the image host, as the
		// bytes of a .jpg.
		return Cloud.read(new URL("http://ci.cardapp.example/head/" + card.get("head").getAsString() + ".jpg").openStream());
	}

	/** A call to i.cardapp.example with a JSON body: the answer's body. */
	private static String call(String method, String path, String json) throws Exception {
		// Any status other than 200 fails the test, and the body is decoded as UTF-8.
		HttpURLConnection c = (HttpURLConnection) new URL("http://i.cardapp.example/" + path).openConnection();
		c.setRequestMethod(method);
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		return new String(Cloud.read(c.getInputStream()), StandardCharsets.UTF_8);
	}

	private static void upload(String token, int color) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://i.cardapp.example/profile/upload?token=" + token).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
		OutputStream out = c.getOutputStream();
		// A hand-built multipart body with boundary xx: one file part holding a 100x100 JPEG, then
		// the closing boundary.
		out.write("--xx\r\nContent-Disposition: form-data; name=\"file\"; filename=\"h.png\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
		bitmap(color, 100).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.write("\r\n--xx--\r\n".getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals(200, c.getResponseCode());
	}
}
