package com.selnoren.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selnoren.scanner.fragment.purchase.ActivateUtil;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.P;
import com.selnoren.scanner.util.PinyinConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The process start: splash, shared preferences, pinyin, the activation check. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void splashTimerStartsPanel() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(shadowOf(welcome).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(PanelActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void preferencesWrittenThroughCommonAndPAreTheOnesAppReads() {
		App app = App.get();
		assertFalse(app.isLogin());
		Common.editPreference("login_state", "login_state_in");
		Common.editPreference("login_pay_state", 1);
		P.putString("login_account_name", "li@example.com");
		assertTrue(app.isLogin());
		assertTrue(app.isAccountPaid());
		assertEquals("li@example.com", app.getUserEmail());
		app.reCheck();
		assertTrue(app.isPaid());
		Common.editPreference("login_pay_state", -1);
		app.reCheck();
		assertFalse(app.isPaid());
	}

	@Test
	public void pinyinOfAChineseName() {
		assertEquals("zhangsan", PinyinConverter.cnToSpell("\u5f20\u4e09"));
		assertEquals("li Ming", PinyinConverter.cnToSpell("\u674e Ming"));
		assertEquals('Z', PinyinConverter.getFirstCharPinyin("\u5f20\u4e09"));
		assertEquals('*', PinyinConverter.getFirstCharPinyin("3M"));
	}

	@Test
	public void deviceIsNotActivatedWithoutACode() {
		assertFalse(ActivateUtil.checkByNative());
		Common.editPreference("com.selnoren.scanner.activate_code", "only;two");
		assertFalse(ActivateUtil.checkByNative());
		assertFalse(App.get().isDevicePaid());
	}
}
