package com.selnoren.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;

import com.android.providers.contacts.SystemContactsProvider;
import com.selnoren.scanner.db.accessor.ContactsContractEntities;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

/** Shared set-up for the tests: the device, stored cards, apps on the device, waiting for background work. */
public final class CardsFixture {
	private CardsFixture() {
	}

	/** The device: a mounted SD card and the phone's own contacts provider. */
	public static void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(SystemContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/** A card stored the way the program stores one (DB.addContact, not into system contacts). */
	public static Contact card(String name, String company, String title, String mobile, String email) {
		Contact c = new Contact();
		c.setName(new ContactsContractEntities.StructuredName(name));
		if (company != null) {
			c.addOrganization(new ContactsContractEntities.Organization(company, title, label(R.array.type_organization, 0), null));
		}
		if (mobile != null) {
			c.addPhone(new ContactsContractEntities.Phone(mobile, 2, label(R.array.type_phone, 1)));
		}
		if (email != null) {
			c.addEmail(new ContactsContractEntities.Email(email, 2, label(R.array.type_email, 1)));
		}
		return DB.get().addContact(c, false);
	}

	/** Makes an app on the device handle this action for this data scheme. */
	public static void installApp(String action, String scheme) {
		ComponentName app = new ComponentName("org.example.apps", action + scheme);
		shadowOf(App.get().getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(App.get().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/** The index-th entry of a label array (type_phone: 1 mobile; type_email: 1 work). */
	public static String label(int array, int index) {
		return App.get().getResources().getStringArray(array)[index];
	}

	/** Runs the main looper while background tasks work, until done() holds (at most ~10 s). */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Presses OK or Cancel of the program's CustomizedDialog that is showing. */
	public static void press(boolean ok) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(ok ? R.id.dialog_ok : R.id.dialog_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the row of an adapter view whose item id is id. */
	public static void clickItemWithId(AdapterView<?> list, long id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == id) {
				View row = list.getAdapter().getView(i, null, list);
				list.performItemClick(row, i, id);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row with id " + id);
	}
}
