package com.selnoren.scanner.cardcase;

import com.selnoren.scanner.Start;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnoren.scanner.App;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Email;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.NameCard;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Organization;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Phone;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredName;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredPostal;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Website;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Cards stored through the program's DB, their pictures, and the screens that show them. */
final class Cards {

	private Cards() {
	}

	/**
	 * A stored card (SD card mounted): name, company with title, a phone, an email, an address
	 * with postcode, a website and a front picture; with a back picture too if back is true.
	 */
	static Contact store(String name, String company, boolean back) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Contact c = new Contact();
		c.setName(new StructuredName(name));
		c.addOrganization(new Organization(company, "Manager", 0, "Company"));
		c.addPhone(new Phone("13800138000", "Mobile"));
		c.addEmail(new Email("li@acme.example", "Email"));
		c.addStructuredPostal(new StructuredPostal("1 Main Street", "", "", "", "100000", 0, "Address"));
		c.addWebSite(new Website("www.acme.example", "Website"));
		c.addNameCard(new NameCard("", picture(c.getDefaultFrontPicPath(), Color.BLUE),
				back ? picture(c.getDefaultBackPicPath(), Color.RED) : ""));
		return DB.get().addContact(c, false);
	}

	/** Writes a 1280x768 JPEG of one colour and returns its path. */
	static String picture(String path, int color) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Bitmap bm = Bitmap.createBitmap(1280, 768, Bitmap.Config.ARGB_8888);
		new Canvas(bm).drawColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return path;
	}

	/** The detail screen as the card list starts it: the tapped card and the cards shown. */
	static ContactDetailActivity detail(Contact tapped, Contact... shown) {
		Intent intent = new Intent(App.get(), ContactDetailActivity.class).putExtra("contact_scid", tapped.getSyncId());
		if (shown.length > 0) {
			String[] cids = new String[shown.length];
			for (int i = 0; i < shown.length; i++) {
				cids[i] = shown[i].getSyncId();
			}
			intent.putExtra("contact_scid_list", cids);
		}
		return start(ContactDetailActivity.class, intent);
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle(0);
		return activity;
	}

	/** Runs the main looper, letting ms of time pass (menu actions are posted 100 ms later). */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets threads and timers run until the condition holds (at most about 10 s). */
	static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(20);
			idle(50);
		}
	}

	static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle(200);
	}

	/** Two fingers spread from span "from" to span "to" (pixels) around the centre of the view. */
	static void pinch(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, x - from / 2, y, x, y, 1));
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - from / 2, y, x + from / 2, y, 2));
		for (int i = 1; i <= 4; i++) {
			float span = from + (to - from) * i / 4;
			view.dispatchTouchEvent(event(t + 20 * i, MotionEvent.ACTION_MOVE, x - span / 2, y, x + span / 2, y, 2));
		}
		view.dispatchTouchEvent(event(t + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - to / 2, y, x + to / 2, y, 2));
		view.dispatchTouchEvent(event(t + 100, MotionEvent.ACTION_UP, x - to / 2, y, x, y, 1));
	}

	private static MotionEvent event(long t, int action, float x0, float y0, float x1, float y1, int count) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = i == 0 ? y0 : y1;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(t, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The first view of this class under root, or null. */
	static <T extends View> T find(View root, Class<T> cls) {
		if (cls.isInstance(root)) {
			return cls.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the entry with this text in the list of the dialog shown last. */
	static void pick(String text) {
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle(0);
				return;
			}
		}
		throw new AssertionError(text + " not in the list");
	}

	/** The colour in the middle of the picture a view shows, or 0 when it shows none. */
	static int colour(ImageView view) {
		if (!(view.getDrawable() instanceof BitmapDrawable)) {
			return 0;
		}
		Bitmap bm = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int p = bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
		return Color.red(p) > 200 ? Color.RED : Color.green(p) > 200 ? Color.GREEN : Color.blue(p) > 200 ? Color.BLUE : p;
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		Start.collectTexts(view, texts);
		return texts;
	}

	static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

}
