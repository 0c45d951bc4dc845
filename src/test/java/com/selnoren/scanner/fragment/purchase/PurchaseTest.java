/*
 * Drives the panel's purchase screen under Robolectric against the in-process server replacement,
 * where every payment and licence call is refused, and checks the screen and the paid flags after
 * each refusal. Before each test, Cloud.setUp gives a fresh install. Each test opens the screen
 * through Nav and clicks buttons by their visible text. It then pumps the main looper and started
 * services until the expected dialog or server request shows up. Two helpers at the end poll for
 * the latest alert dialog's message and the latest dialog's title.
 */
package com.selnoren.scanner.fragment.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.selnoren.scanner.App;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.WelcomeActivity;
import com.selnoren.scanner.fragment.Nav;
import com.selnoren.scanner.sync.Cloud;
import com.selnoren.scanner.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import server.Licence;
import server.Pay;

/** The purchase screen in its states: billing and the licence server refuse, so the app stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@Before
	public void setUp() throws Exception {
		// Starts the server replacement and wipes database, preferences and pictures, so each test
		// begins as an unpaid install.
		Cloud.setUp();
	}

	private static View purchase(PanelActivity panel) {
		// Opens the screen through the nav entry with this icon resource and returns the
		// fragment's root view, which later asserts keep reading after each click.
		return Nav.open(panel, R.drawable.nav_buy_selector).getView();
	}

	@Test
	public void proEditionPaymentsAreRefusedAndTheDeviceStaysUnpaid() throws Exception {
		View p = purchase(Nav.panel().get());
		assertEquals("Why upgrade?", Nav.text(p, R.id.txt_purchase_title));
		Nav.withText(p, "Buy now").performClick();
		assertEquals("Pro edition", Nav.text(p, R.id.txt_purchase_title));
		assertTrue(Nav.text(p, R.id.txt_purchase_deviceInfo).contains(App.get().getMacAddress()));

		// Remembers the order count so the order made by this click can be found afterwards: with
		// 2 orders before, the new one sits at index 2.
		int orders = Pay.ORDERS.size();
		Nav.withText(p, "Pay with Alipay").performClick();
		assertEquals("Payment failed: 4000", alipayAnswer());
		assertEquals(orders + 1, Pay.ORDERS.size());
		// Takes the order at index orders, the slot just past those counted before the click.
		Pay.Order order = Pay.ORDERS.values().toArray(new Pay.Order[0])[orders];
		assertEquals(App.get().getDeviceUUID(), order.deviceId);
		assertFalse(order.paid);

		// The code keeps the phone-bill button hidden; its path still runs.
		View phoneBill = ((ViewGroup) p.findViewById(R.id.lnr_purchase_pay)).getChildAt(1);
		// Found by position, as the second child of the pay row, rather than by text.
		assertEquals(View.GONE, phoneBill.getVisibility());
		phoneBill.performClick();
		// Confirms the dialog the phone-bill click opened; the refusal comes back asynchronously,
		// so its dialog title is polled.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "Purchase failed (code 401)".equals(dialogTitle());
			}
		}));

		assertEquals("Pro edition", Nav.text(p, R.id.txt_purchase_title));
		// After both refusals, neither the device nor the app as a whole counts as paid.
		assertFalse(App.get().isDevicePaid());
		assertFalse(App.get().isPaid());
	}

	@Test
	public void vipPaymentOfALoggedInUserIsRefusedAndTheAccountStaysUnpaid() throws Exception {
		// These preferences make the app logged in before the screen opens, and the upgrade page
		// then offers the VIP account instead of the pro edition.
		Common.editPreference("login_state", "login_state_in");
		Common.editPreference("login_account_name", "mei@example.com");
		View p = purchase(Nav.panel().get());
		Nav.withText(p, "Buy now").performClick();
		assertEquals("VIP account", Nav.text(p, R.id.txt_purchase_title));
		Nav.withText(p, "Pay with Alipay").performClick();
		assertEquals("Payment failed: 4000", alipayAnswer());
		assertEquals("VIP account", Nav.text(p, R.id.txt_purchase_title));
		assertFalse(App.get().isAccountPaid());
	}

	@Test
	public void refusedActivationAndBindingKeepTheAppUnpaid() throws Exception {
		// Counts the requests so far; the welcome screen's activation request is read at this
		// index once the list has grown.
		final int asked = Licence.REQUESTS.size();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Licence.REQUESTS.size() > asked;
			}
		}));
		assertTrue(Licence.REQUESTS.get(asked).startsWith("POST /activate/device?id="));
		// Activation is also called directly; refused, it returns false and no activate code is
		// stored.
		assertFalse(ActivateUtil.activateDevice());
		assertNull(Common.getPreference("com.selnoren.scanner.activate_code", null));
		assertFalse(App.get().isPaid());

		Common.editPreference("login_state", "login_state_in");
		// Binding sends the email as the last query parameter, which is checked on the most recent
		// recorded request.
		assertFalse(ActivateUtil.bindAccount("mei@example.com"));
		assertTrue(Licence.REQUESTS.get(Licence.REQUESTS.size() - 1).endsWith("&email=mei@example.com"));
		assertFalse(App.get().isAccountPaid());
		// With nothing paid, the screen still opens on its first page.
		assertEquals("Why upgrade?", Nav.text(purchase(Nav.panel().get()), R.id.txt_purchase_title));
	}

	@Test
	public void paidAccountSetByTheTestShowsAsVip() {
		Common.editPreference("login_state", "login_state_in");
		// Sets the paid state in preferences and has the app re-read it; no server call is
		// involved.
		Common.editPreference("login_pay_state", 1);
		App.get().reCheck();
		assertTrue(App.get().isPaid());
		View p = purchase(Nav.panel().get());
		assertEquals("Contact us", Nav.text(p, R.id.txt_purchase_title));
		View button = Nav.withText(p, "You are a VIP");
		// The VIP button is shown but cannot be clicked, so no purchase starts from it.
		assertFalse(button.isClickable());
	}

	/** Waits for Alipay's answer dialog and returns its message. */
	private static String alipayAnswer() throws Exception {
		// A one-element array lets the anonymous Callable hand the message back out.
		final String[] message = new String[1];
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowAlertDialog.getLatestAlertDialog();
				message[0] = d == null ? null : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
				return message[0].startsWith("Payment");
			}
		}));
		return message[0];
	}

	private static String dialogTitle() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Reads the title view from the dialog's decor view; gives null while no dialog has been
		// shown.
		return d == null ? null : Nav.text(d.getWindow().getDecorView(), R.id.dialog_title);
	}
}
