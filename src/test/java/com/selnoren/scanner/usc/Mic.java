package com.selnoren.scanner.usc;

import com.selnoren.scanner.Start;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshTouchableItemListView;
import com.selnoren.scanner.App;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.ContactsContractEntities;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The microphone (Robolectric's AudioRecord) and the steps the voice and WeChat tests share. */
public final class Mic {
	private Mic() {
	}

	/** The next recording hears these words (as their UTF-8 bytes), then silence; null: silence only. */
	public static void hears(String words) {
		final byte[] speech = words == null ? new byte[0] : words.getBytes(StandardCharsets.UTF_8);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int pos;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int k = 0; k < size; k++) {
					data[offset + k] = pos < speech.length ? speech[pos++] : 0;
				}
				return size;
			}
		});
	}

	/** Lets time pass (the app's clock, in 50 ms steps) while the recording thread works, until done holds. */
	public static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400; i++) {
			if (done.call()) {
				return;
			}
			run(50);
		}
		throw new AssertionError("timed out");
	}

	/** Lets ms of the app's time pass, in 50 ms steps, giving the recording thread a moment in each. */
	public static void run(long ms) throws Exception {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Starts the activity an intent names and gives its window the focus, as the system would. */
	public static <T extends Activity> T open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controller.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** Hands the result a finished activity set back to the activity that started it for a result. */
	public static void answer(Activity caller, Intent request, Activity finished) {
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A card stored through the program's accessor, with a mobile number if one is given. */
	public static Contact card(String name, String mobile) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Contact c = new Contact();
		c.setName(new ContactsContractEntities.StructuredName(name));
		if (mobile != null) {
			c.addPhone(new ContactsContractEntities.Phone(mobile, 2,
					App.get().getResources().getStringArray(R.array.type_phone)[1]));
		}
		return DB.get().addContact(c, false);
	}

	/** The panel with its card list, once the list shows these names. */
	public static PanelActivity cardList(Intent intent, String... names) throws Exception {
		final PanelActivity panel = Robolectric.buildActivity(PanelActivity.class, intent).setup().get();
		final List<String> expected = java.util.Arrays.asList(names);
		until(() -> rows(panel).containsAll(expected));
		return panel;
	}

	public static ListView list(PanelActivity panel) {
		return ((PullToRefreshTouchableItemListView) panel.findViewById(R.id.cp_list)).getRefreshableView();
	}

	/** The texts of the rows the card list shows. */
	public static List<String> rows(PanelActivity panel) {
		ListView list = list(panel);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = adapter.getHeadersCount(); i < adapter.getCount(); i++) {
			Start.collectTexts(adapter.getView(i, null, list), texts);
		}
		return texts;
	}

}
