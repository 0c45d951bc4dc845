package com.selnoren.scanner.cardcapture;

import com.selnoren.scanner.Start;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.contacts.SystemContactsProvider;
import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardaudit.CardAuditUISection;
import com.selnoren.scanner.cardcase.ContactEditItem;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.carddeal.CardDealActivity;
import com.selnoren.scanner.carddeal.OCRService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Card pictures and the steps of the capture screens, shared by the scan tests. */
public final class Scan {

	private Scan() {
	}

	/**
	 * A w x h JPEG photo of a white card (with a few dark text lines) on a dark table. The comment
	 * lines, if any, go into a COM segment, where the recognition engine reads the fields.
	 */
	public static byte[] photo(int w, int h, String... comment) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.rgb(50, 50, 60));
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		canvas.drawRect(w / 10, h / 10, w - w / 10, h - h / 10, paint);
		paint.setColor(Color.BLACK);
		for (int i = 0; i < 4; i++) {
			int top = h / 5 + i * h / 7;
			canvas.drawRect(w / 5, top, w / 2 + i * w / 12, top + h / 20, paint);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		byte[] jpeg = out.toByteArray();
		if (comment.length == 0) {
			return jpeg;
		}
		byte[] text = String.join("\n", comment).getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream withCom = new ByteArrayOutputStream();
		withCom.write(jpeg, 0, 2);
		withCom.write(0xFF);
		withCom.write(0xFE);
		withCom.write((text.length + 2) >> 8);
		withCom.write((text.length + 2) & 0xFF);
		withCom.write(text);
		withCom.write(jpeg, 2, jpeg.length - 2);
		return withCom.toByteArray();
	}

	/** Writes bytes to a file under the SD card (mounted) and returns its path. */
	public static String file(String name, byte[] data) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f.getAbsolutePath();
	}

	/** The device: a mounted SD card and the phone's contacts provider. */
	public static void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(SystemContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/** Points the camera at a card: the next picture it takes is this JPEG. */
	public static void aim(byte[] jpeg) {
		ShadowCardCamera.picture = jpeg;
	}

	/** Starts the activity an intent names, as the system would, and lets it settle. */
	public static <T extends Activity> T launch(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle(0);
		return activity;
	}

	/** The camera screen from its intent: started, its preview surface created, the camera on. */
	public static PreviewActivity camera(Intent intent) throws Exception {
		PreviewActivity preview = launch(intent);
		// PreviewActivity makes every later uncaught exception end the process; a test run keeps
		// the default.
		Thread.setDefaultUncaughtExceptionHandler(null);
		SurfaceView view = (SurfaceView) preview.findViewById(R.id.preview_view);
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(
				shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
			cb.surfaceCreated(holder);
		}
		idle(0);
		return preview;
	}

	/** The camera the preview screen has open. */
	public static ShadowCardCamera camera() {
		return ShadowCardCamera.current;
	}

	/** Presses and releases the shutter button; returns the card-processing screen's intent. */
	public static Intent shutter(PreviewActivity preview) throws Exception {
		View button = preview.findViewById(R.id.cap_but);
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle(100);
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
		return next(preview);
	}

	/**
	 * Starts CardDealActivity from its intent and, as the system does, the recognition service it
	 * asks for; returns CardDealActivity once it has started the next screen or shown its
	 * failure dialog.
	 */
	public static CardDealActivity recognise(Intent deal) throws Exception {
		final CardDealActivity activity = launch(deal);
		final Intent[] service = new Intent[1];
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent started = shadowOf(App.get()).getNextStartedService();
				if (started != null && OCRService.class.getName().equals(started.getComponent().getClassName())) {
					service[0] = started;
				}
				return service[0] != null;
			}
		});
		Robolectric.buildService(OCRService.class, service[0]).create().startCommand(0, 1);
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing() || failureDialog() != null;
			}
		});
		return activity;
	}

	/** CardDealActivity's "not recognised" dialog, when it is showing. */
	public static Dialog failureDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_carddeal_fail_edit) != null
				? dialog : null;
	}

	/** Saves the checked card (menu save; the accounts are picked when asked for). */
	public static void save(final Activity audit) throws Exception {
		shadowOf(audit).clickMenuItem(R.id.card_audit_save);
		idle(0);
		Intent ask = shadowOf(audit).getNextStartedActivity();
		if (ask != null) {
			Activity accounts = launch(ask);
			shadowOf(accounts).clickMenuItem(R.id.select_account_save);
			shadowOf(audit).receiveResult(ask, shadowOf(accounts).getResultCode(),
					shadowOf(accounts).getResultIntent());
		}
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return audit.isFinishing();
			}
		});
	}

	/** Lets the main looper run for ms of (fake) time. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper (time passing) while background threads work, until done holds. */
	public static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400; i++) {
			if (done.call()) {
				return;
			}
			Thread.sleep(10);
			idle(50);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for the activity to start another one and returns that intent. */
	public static Intent next(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** The rows of the check screen's sections (key, value, ...), in screen order. */
	public static List<String> fields(Activity audit) {
		ViewGroup sections = (ViewGroup) audit.findViewById(R.id.audit_name_layout).getParent();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < sections.getChildCount(); i++) {
			if (sections.getChildAt(i) instanceof CardAuditUISection) {
				Start.collectTexts(sections.getChildAt(i), texts);
			}
		}
		return texts;
	}

	/** The stored card with this name (there must be exactly one). */
	public static Contact card(String name) {
		Contact found = null;
		for (Contact c : DB.get().getAllContacts()) {
			if (c.getName() != null && name.equals(c.getName().getDisplayName())) {
				if (found != null) {
					throw new AssertionError("two cards named " + name);
				}
				found = c;
			}
		}
		if (found == null) {
			throw new AssertionError("no card named " + name);
		}
		return found;
	}

	/** The card list's row of a card, once the list shows it. */
	public static View row(final Activity panel, Contact card) throws Exception {
		final Long id = card.getId();
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return panel.getWindow().getDecorView().findViewWithTag(id) != null;
			}
		});
		return (View) panel.getWindow().getDecorView().findViewWithTag(id).getParent();
	}

	/** Types text into a row of a section of the hand-entry form (NewContactEditFragment). */
	public static void type(Activity activity, int section, int row, String text) {
		((ContactEditItem) ((ViewGroup) activity.findViewById(section)).getChildAt(row)).getContent().setText(text);
	}

	/** Visible texts under a view. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		Start.collectTexts(view, texts);
		return texts;
	}

}
