/*
 * Drives the login, register, password and logout screens against the server that Cloud stands up
 * before each test, with Accounts.MAILS recording the mails it sends. The tests type into fields,
 * click through Cloud.click and then wait, with the pump helpers, for a toast, a started activity
 * or a fragment change, since replies arrive while the main looper runs. The static helpers are
 * package-visible and shared by the tests. Tests that look at mails note the size of MAILS first
 * and then index from that point.
 */
package com.selnoren.scanner.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selnoren.scanner.App;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredName;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.fragment.SyncFragment;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.sync.Cloud;
import com.selnoren.scanner.sync.MsgService;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.EncryptUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import server.Accounts;

/** The account against the server replacement: login, wrong password, register, forgotten and reset password, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() throws Exception {
		Cloud.setUp();
	}

	static PanelActivity panel() throws Exception {
		PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
		// A short pump lets the panel's startup work run before the test clicks anything.
		Cloud.pump(100);
		return panel;
	}

	static void clickNav(PanelActivity panel, int rowId) throws Exception {
		// Each matching row is first scrolled into view and laid out; getChildAt takes an index
		// among visible children, so position 7 with first visible position 3 is child 4.
		ListView list = panel.getNav().getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) == rowId) {
				list.setSelection(i);
				Cloud.pump(100);
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, rowId);
			}
		}
		Cloud.pump(100);
	}

	static Fragment content(PanelActivity panel) {
		return panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * True only if the latest toast matches the resource string before pumpUntil gives up, so
	 * callers assert on the result.
	 */
	static boolean toastSays(final int text) throws Exception {
		return Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return App.get().getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static Intent nextActivity(final Activity a) throws Exception {
		Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// peek leaves the intent queued so that getNextStartedActivity can take it once
				// the wait is over.
				return shadowOf(a).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void loginFromTheSyncRowStoresTheAccountAndSyncs() throws Exception {
		Cloud.register("lin@example.com", "secret1");
		final PanelActivity panel = panel();
		clickNav(panel, R.drawable.nav_sync_selector);
		View login = content(panel).getView();
		((TextView) login.findViewById(R.id.et_email)).setText("lin@example.com");
		((TextView) login.findViewById(R.id.et_pwd)).setText("secret1");
		Cloud.click(login, R.id.btn_login);
		// Login asks for a confirmation in a dialog; its OK button sends the request.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return content(panel) instanceof SyncFragment;
			}
		}));
		assertTrue(Cloud.syncEnds());
		// A progress of exactly 100 shows that the sync after login ran to its end.
		assertEquals(100f, App.progress, 0f);
		assertTrue(App.get().isLogin());
		assertEquals("lin@example.com", App.get().getUserEmail());
		assertNotNull(App.get().getUserToken());
		assertNotNull(App.get().getUserUuid());
		// The default of -1 makes this check prove that login stored a pay state of 0.
		assertEquals(0, Common.getPreference("login_pay_state", -1));
		assertTrue(App.get().getAccountId() > 0);
		assertTrue(Cloud.isRunning(MsgService.class));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Cloud.register("qian@example.com", "secret1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_email, "qian@example.com");
		// A too-short password is refused with its own toast before anything else is checked.
		type(login, R.id.et_pwd, "short");
		Cloud.click(login.getWindow().getDecorView(), R.id.btn_login);
		assertTrue(toastSays(R.string.short_pwd));
		// An address with no domain is refused as a wrong address, even with a valid-length
		// password.
		type(login, R.id.et_email, "qian@");
		type(login, R.id.et_pwd, "secret2");
		Cloud.click(login.getWindow().getDecorView(), R.id.btn_login);
		assertTrue(toastSays(R.string.wrong_email_address));
		type(login, R.id.et_email, "qian@example.com");
		Cloud.click(login.getWindow().getDecorView(), R.id.btn_login);
		// With valid input the app asks for a confirmation first; the server then refuses the
		// pair.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(toastSays(R.string.wrong_email_or_pwd));
		assertFalse(App.get().isLogin());
		assertNull(App.get().getUserToken());
	}

	@Test
	public void registerGoesOnToTheActivationMailWhichCanBeSentAgain() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_email, "wei@example.com");
		type(login, R.id.et_pwd, "secret1");
		Cloud.click(login.getWindow().getDecorView(), R.id.btn_register);
		Intent toRegister = nextActivity(login);
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
		type(register, R.id.reg_pwd_again, "secret1");
		int mails = Accounts.MAILS.size();
		Cloud.click(register.getWindow().getDecorView(), R.id.btn_reg);
		Intent toCheck = nextActivity(register);
		assertEquals(CheckEmailActivity.class.getName(), toCheck.getComponent().getClassName());
		// The register path passes 11 in intent_flag_action; the forgotten-password path passes
		// 12.
		assertEquals(11, toCheck.getIntExtra("intent_flag_action", 0));
		assertEquals("wei@example.com", toCheck.getStringExtra("email"));
		assertEquals("wei@example.com", Accounts.MAILS.get(mails)[0]);
		assertTrue(register.isFinishing());

		CheckEmailActivity check = Robolectric.buildActivity(CheckEmailActivity.class, toCheck).setup().get();
		// Send again is clicked only after 61 s of app time have passed on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		Cloud.click(check.getWindow().getDecorView(), R.id.send_email_again);
		assertTrue(toastSays(R.string.email_send_tip));
		// Two new mails: the one from registering and the one sent again.
		assertEquals(mails + 2, Accounts.MAILS.size());

		// the same address a second time
		register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
		type(register, R.id.reg_pwd_again, "secret1");
		Cloud.click(register.getWindow().getDecorView(), R.id.btn_reg);
		assertTrue(toastSays(R.string.email_name_used));
	}

	@Test
	public void forgottenPasswordMailsTheUser() throws Exception {
		Cloud.register("zhao@example.com", "secret1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_email, "zhao@example.com");
		Cloud.click(login.getWindow().getDecorView(), R.id.txt_forget);
		Intent toForget = nextActivity(login);
		ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class, toForget).setup().get();
		int mails = Accounts.MAILS.size();
		Cloud.click(forget.getWindow().getDecorView(), R.id.forget_send_email);
		Intent toCheck = nextActivity(forget);
		assertEquals(CheckEmailActivity.class.getName(), toCheck.getComponent().getClassName());
		assertEquals(12, toCheck.getIntExtra("intent_flag_action", 0));
		assertEquals("zhao@example.com", Accounts.MAILS.get(mails)[0]);

		// An address the server does not know gives a toast instead of a mail.
		type(forget, R.id.forget_email, "nobody@example.com");
		Cloud.click(forget.getWindow().getDecorView(), R.id.forget_send_email);
		assertTrue(toastSays(R.string.not_register_yet));
	}

	@Test
	public void resetPasswordChangesIt() throws Exception {
		Cloud.register("sun@example.com", "secret1");
		Cloud.login("sun@example.com", "secret1");
		ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class).setup().get();
		// A wrong old password gets the same toast as a wrong login.
		type(reset, R.id.reset_old_pwd, "wrong11");
		type(reset, R.id.reset_new_pwd, "secret2");
		type(reset, R.id.reset_new_pwd_again, "secret2");
		Cloud.click(reset.getWindow().getDecorView(), R.id.btn_reset_pwd);
		assertTrue(toastSays(R.string.wrong_email_or_pwd));
		type(reset, R.id.reset_old_pwd, "secret1");
		Cloud.click(reset.getWindow().getDecorView(), R.id.btn_reset_pwd);
		assertTrue(toastSays(R.string.save_success));
		assertTrue(reset.isFinishing());
		// A direct login with the SHA1 of the new password returns a token, proving the server now
		// holds it.
		assertTrue(Cloud.http("POST", "user/login", "email=sun@example.com&pwd=" + EncryptUtil.SHA1("secret2"), null).contains("token"));
	}

	@Test
	public void logoutFromSettingsClearsTheAccountAndItsCards() throws Exception {
		Cloud.register("zhou@example.com", "secret1");
		Contact card = new Contact();
		card.setName(new StructuredName("Zhou Jie"));
		DB.get().addContact(card, false);
		PanelActivity panel = Cloud.login("zhou@example.com", "secret1");
		assertTrue(Cloud.isRunning(MsgService.class));
		clickNav(panel, R.drawable.nav_setting_selector);
		// A long click on the account row asks for confirmation before logging out.
		content(panel).getView().findViewById(R.id.setting_account).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The wait ends only when both the cards are gone and MsgService has stopped.
				return DB.get().getContactCount() == 0 && !Cloud.isRunning(MsgService.class);
			}
		}));
		assertFalse(App.get().isLogin());
		// The address of the last account stays stored after logout.
		assertEquals("zhou@example.com", Common.getPreference("last_email", null));
		assertEquals(0, DB.get().getAllContacts().size());
	}
}
