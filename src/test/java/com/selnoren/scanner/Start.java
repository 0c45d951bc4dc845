package com.selnoren.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric is the host. The real App is the manifest's application; the launcher
 * activity WelcomeActivity is launched as the system would, its splash timer runs, and each
 * activity it starts is followed. Every screen is printed (its visible texts) and drawn to
 * target/screens/NAME.png.
 * Run: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(App.get(), WelcomeActivity.class.getName());
		Activity activity = launch(launch);
		for (int screens = 0; activity != null && screens < 5; screens++) {
			show(activity);
			Intent next = waitForNextActivity(activity);
			if (next == null) {
				break;
			}
			System.out.println("START: " + activity.getClass().getSimpleName() + " starts " + next.getComponent().getClassName());
			activity = launch(next);
		}
	}

	static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** Lets the activity's timers and threads run until it starts another activity. */
	static Intent waitForNextActivity(Activity activity) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		return null;
	}

	/** Prints the activity's visible texts and writes a PNG of its window. */
	static void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(App.sWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(App.sHeight, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, App.sWidth, App.sHeight);
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		String name = activity.getClass().getSimpleName();
		System.out.println("SCREEN " + name + ": " + texts);
		Bitmap bitmap = Bitmap.createBitmap(App.sWidth, App.sHeight, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	public static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			} else if (((TextView) view).getHint() != null) {
				// an empty box shows its hint, e.g. the card list's "Search 0 cards"
				texts.add(((TextView) view).getHint().toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
