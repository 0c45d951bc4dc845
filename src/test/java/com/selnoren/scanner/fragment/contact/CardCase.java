package com.selnoren.scanner.fragment.contact;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshTouchableItemListView;
import com.handmark.pulltorefresh.library.TouchableItemListView;
import com.selnoren.scanner.App;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardcase.ContactsAdapter;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Email;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Organization;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Phone;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredName;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredPostal;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.model.SearchResult.SearchContactVO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helpers: cards stored through the program's DB (its save path), the panel as the start
 * reaches it, and the card list, sidebar and dialogs as a user sees and touches them.
 */
public final class CardCase {

	/** Noon UTC of 2020-01-day, so each day is its own time section. */
	public static long day(int day) {
		return 1577880000000L + (day - 1) * 86400000L;
	}

	/** A card with a landline phone (no phone region). */
	public static Contact store(String name, String company, String address, long time) {
		return store(name, company, "010-6200" + (1000 + time % 9000), address, time);
	}

	/** Stores a card the way the program saves one (DB.addContact); address and company may be null. */
	public static Contact store(String name, String company, String phone, String address, long time) {
		Contact c = new Contact();
		c.setName(new StructuredName(name));
		if (company != null) {
			c.addOrganization(new Organization(company, "Manager", 0, "Company"));
		}
		c.addPhone(new Phone(phone, "Mobile"));
		c.addEmail(new Email(name.replace(' ', '.').toLowerCase() + "@mail.example", "Email"));
		if (address != null) {
			c.addStructuredPostal(new StructuredPostal(address, "", "", "", "", 0, "Address"));
		}
		c.setCreateTime(time);
		return DB.get().addContact(c, false);
	}

	public static PanelActivity open() {
		PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
		settle(panel);
		return panel;
	}

	public static TouchableItemListView list(PanelActivity panel) {
		return ((PullToRefreshTouchableItemListView) panel.findViewById(R.id.cp_list)).getRefreshableView();
	}

	public static ContactsAdapter adapter(PanelActivity panel) {
		return (ContactsAdapter) ((HeaderViewListAdapter) list(panel).getAdapter()).getWrappedAdapter();
	}

	/** The list as shown: "#label" for a section header, the name for a card. */
	public static List<String> rows(PanelActivity panel) {
		ContactsAdapter a = adapter(panel);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			SearchContactVO vo = a.getItem(i);
			rows.add(vo == null ? "#" + a.getSections()[a.getSectionForPosition(i)] : vo.Name);
		}
		return rows;
	}

	public static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the loader and sorting threads finish: until the rows stay the same for 300 ms. */
	public static void settle(PanelActivity panel) {
		List<String> last = null;
		for (int i = 0, same = 0; i < 250 && same < 15; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle(20);
			List<String> now = rows(panel);
			same = now.equals(last) ? same + 1 : 0;
			last = now;
		}
	}

	/** The on-screen row of a card, scrolled into view. */
	public static View row(PanelActivity panel, String name) {
		ListView list = list(panel);
		for (int p = 0; p < list.getCount(); p++) {
			Object item = list.getItemAtPosition(p);
			if (item instanceof SearchContactVO && name.equals(((SearchContactVO) item).Name)) {
				if (p < list.getFirstVisiblePosition() || p > list.getLastVisiblePosition()) {
					list.setSelection(p);
					idle(50);
				}
				return list.getChildAt(p - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError(name + " is not in the list " + rows(panel));
	}

	public static void tap(PanelActivity panel, String name) {
		View row = row(panel, name);
		ListView list = list(panel);
		int p = list.getPositionForView(row);
		list.performItemClick(row, p, list.getItemIdAtPosition(p));
		idle(50);
	}

	/** A sidebar button by its text: a group, "All", "No group". */
	public static Button group(PanelActivity panel, String text) {
		Button b = find(panel.findViewById(R.id.cp_classify_group), text);
		if (b == null) {
			throw new AssertionError("no group button " + text);
		}
		return b;
	}

	/** The sidebar's last button (a "+" picture) asks for a name and adds the group. */
	public static void addGroup(PanelActivity panel, String name) {
		ViewGroup groups = (ViewGroup) panel.findViewById(R.id.cp_classify_group);
		groups.getChildAt(groups.getChildCount() - 1).performClick();
		confirm(name);
	}

	public static boolean hasGroup(PanelActivity panel, String text) {
		return find(panel.findViewById(R.id.cp_classify_group), text) != null;
	}

	private static Button find(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = find(((ViewGroup) v).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** Types into the latest dialog's text box (if given) and presses its OK button. */
	public static void confirm(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (text != null) {
			edit(d.getWindow().getDecorView()).setText(text);
		}
		d.findViewById(R.id.dialog_ok).performClick();
	}

	private static EditText edit(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = edit(((ViewGroup) v).getChildAt(i));
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	/** Taps the current group's button again, which opens the group menu, and picks an entry. */
	public static void groupMenu(PanelActivity panel, String group, int entry) {
		group(panel, group).performClick();
		shadowOf(App.get()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
		idle(50);
	}

	/** Long-presses a card and drags it over the sidebar until the group lights up, then drops it. */
	public static void drag(PanelActivity panel, String name, String group) {
		idle(600);
		ListView list = list(panel);
		View row = row(panel, name);
		int p = list.getPositionForView(row);
		list.getOnItemLongClickListener().onItemLongClick(list, row, p, list.getItemIdAtPosition(p));
		idle(300);
		Button target = group(panel, group);
		long t = SystemClock.uptimeMillis();
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int dy = -App.sHeight; dy < App.sHeight && !target.isSelected(); dy += 4) {
			panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + App.sWidth, y + dy, 0));
		}
		if (!target.isSelected()) {
			throw new AssertionError("the drag never reached " + group);
		}
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + App.sWidth, y, 0));
		idle(500);
	}
}
