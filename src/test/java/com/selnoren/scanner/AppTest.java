package com.selnoren.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.selnoren.scanner.fragment.purchase.ActivateUtil;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.P;
import com.selnoren.scanner.util.PinyinConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.time.Duration;

/** The process start: splash, shared preferences, pinyin, the activation check. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Native graphics fills its table of java.nio classes on first use, which at times fails on a
	 * background thread (the card list's thumbnail loader); all tests share this sandbox, and the
	 * pom runs this class first, so it is filled here on the main thread.
	 */
	@Before
	public void readyNativeGraphics() {
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
	}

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
