/*
 * Tests two-way sync of cards, groups and picture files between the app and the in-process server
 * replacement, and the push notices passed between devices. Before each test, Cloud.setUp gives a
 * fresh install and three local cards are stored. Each test registers an account and logs in
 * through the login screen, which runs a first sync. A Cloud.Peer plays a second device of the
 * same account: it reads and commits over HTTP and collects the push lines it receives. Cloud.sync
 * and pumpUntil drive the main looper and the services until a pass ends. One test swaps the
 * server's commit route to force a revision race and restores it in a finally block.
 */
package com.selnoren.scanner.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.NameCard;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredName;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.fragment.SyncFragment;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.model.Group;
import com.selnoren.scanner.util.Common;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import server.Server;

/** Sync of cards, groups and pictures with the server replacement, and push between devices. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * All accounts here share this password; register and login each send its SHA-1 hash.
	 */
	private static final String PWD = "secret1";
	/**
	 * Card names in creation order; index i here matches cards.get(i) and cid(i).
	 */
	private static final String[] NAMES = { "Li Lei", "Han Meimei", "Wang Fang" };

	/**
	 * Cards made in setUp, in NAMES order, so tests can reach a card's sync id by index.
	 */
	private List<Contact> cards;

	@Before
	public void setUp() throws Exception {
		Cloud.setUp();
		cards = threeCardsAndAGroup();
	}

	/** Three local cards with a front picture (the first also with back and thumbnail), two of them in group "Friends". */
	static List<Contact> threeCardsAndAGroup() throws Exception {
		// Makes sure the picture directory exists, since the fresh-data step only deletes the
		// files inside it.
		new File(Constants.PIC_PATH_IN_SDCARD).mkdirs();
		List<Contact> cards = new ArrayList<Contact>();
		for (String name : NAMES) {
			Contact c = new Contact();
			c.setName(new StructuredName(name));
			// Picture contents are short texts, so downloaded bytes can be compared with a known
			// string.
			write(c.getDefaultFrontPicPath(), "front of " + name);
			// Only the first card gets back and thumbnail pictures; the others pass empty paths
			// for those.
			if (cards.isEmpty()) {
				write(c.getDefaultBackPicPath(), "back of " + name);
				write(c.getDefaultThumbPicPath(), "thumbnail of " + name);
				c.addNameCard(new NameCard(c.getDefaultThumbPicPath(), c.getDefaultFrontPicPath(), c.getDefaultBackPicPath()));
			} else {
				c.addNameCard(new NameCard("", c.getDefaultFrontPicPath(), ""));
			}
			c.setSyncExtraState(2);
			DB.get().addContact(c, false);
			cards.add(c);
		}
		// The group holds the first two cards and leaves the third out, which the download test
		// relies on.
		long group = DB.get().createGroup("Friends");
		DB.get().addContactToGroup(cards.get(0).getId(), group);
		DB.get().addContactToGroup(cards.get(1).getId(), group);
		return cards;
	}

	static void write(String path, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] read(String path) throws Exception {
		// A missing file gives null rather than an empty array, so assertions can tell absent from
		// empty.
		return new File(path).exists() ? Cloud.read(new FileInputStream(path)) : null;
	}

	private String cid(int i) {
		// The card's sync id, which is also the base of its picture file names.
		return cards.get(i).getSyncId();
	}

	private PanelActivity registerAndLogin(String email) throws Exception {
		// Registers directly over HTTP, then logs in through the app's screen; login throws unless
		// the first sync ends at progress 100.
		Cloud.register(email, PWD);
		return Cloud.login(email, PWD);
	}

	@Test
	public void localCardsAGroupAndPicturesGoUp() throws Exception {
		registerAndLogin("up@example.com");
		assertEquals(100f, App.progress, 0f);
		Cloud.Peer server = new Cloud.Peer("up@example.com", PWD);
		// Three cards uploaded in the first sync bring the card revision to 3.
		assertEquals(3, server.rev("card"));
		assertEquals(3, server.items("c").size());
		assertEquals("Li Lei", server.card(cid(0)).getAsJsonObject("mName").get("mDisplayName").getAsString());
		JsonArray groups = server.items("g");
		assertEquals(1, groups.size());
		JsonObject friends = groups.get(0).getAsJsonObject();
		assertEquals("Friends", friends.get("name").getAsString());
		assertEquals(2, friends.getAsJsonArray("contacts").size());
		// pictures go up as X.jpg (front), X_b.jpg (back), X_t.jpg (thumbnail) of card X
		assertArrayEquals(bytes("front of Li Lei"), server.download(cid(0), "f"));
		assertArrayEquals(bytes("back of Li Lei"), server.download(cid(0), "b"));
		assertArrayEquals(bytes("thumbnail of Li Lei"), server.download(cid(0), "t"));
		assertArrayEquals(bytes("front of Wang Fang"), server.download(cid(2), "f"));
		// The third card had no back picture, so the download answers with a non-200 status and
		// gives null.
		assertNull(server.download(cid(2), "b"));
		// nothing left to send
		assertEquals(3, App.get().getKokAccount().getContactRevision());
		assertTrue(DB.get().getUncommitedContacts(3).isEmpty());
		assertTrue(DB.get().getUncommitedImages().isEmpty());
	}

	@Test
	public void aSecondClientGetsThemDownWithTheirPictures() throws Exception {
		registerAndLogin("down@example.com");
		// Wipes local data as a new install would, while the server keeps the account and its
		// cards.
		Cloud.freshAppData();
		assertEquals(0, DB.get().getContactCount());
		// The second login's first sync brings everything down.
		Cloud.login("down@example.com", PWD);
		assertEquals(100f, App.progress, 0f);
		assertEquals(3, DB.get().getContactCount());
		for (int i = 0; i < 3; i++) {
			Contact c = DB.get().getContact(cid(i));
			assertEquals(NAMES[i], c.getName().getDisplayName());
			assertArrayEquals(bytes("front of " + NAMES[i]), read(Constants.PIC_PATH_IN_SDCARD + cid(i) + ".jpg"));
		}
		assertArrayEquals(bytes("back of Li Lei"), read(Constants.PIC_PATH_IN_SDCARD + cid(0) + "_b.jpg"));
		assertArrayEquals(bytes("thumbnail of Li Lei"), read(Constants.PIC_PATH_IN_SDCARD + cid(0) + "_t.jpg"));
		ArrayList<Group> groups = DB.get().getGroups();
		assertEquals(1, groups.size());
		assertEquals("Friends", groups.get(0).getName());
		assertTrue(DB.get().isContactInGroup(DB.get().getContactID(cid(0)), groups.get(0).getId()));
		assertTrue(DB.get().isContactInGroup(DB.get().getContactID(cid(1)), groups.get(0).getId()));
		assertFalse(DB.get().isContactInGroup(DB.get().getContactID(cid(2)), groups.get(0).getId()));
	}

	@Test
	public void deletionsGoUpAndComeDown() throws Exception {
		registerAndLogin("del@example.com");
		Cloud.Peer other = new Cloud.Peer("del@example.com", PWD);
		// deleted here
		DB.get().delContact(DB.get().getContact(cid(0)));
		assertTrue(Cloud.sync());
		// The server keeps the deleted card as a tombstone with status 2, so the peer can still
		// read it.
		assertEquals(2, other.card(cid(0)).get("syncStatus").getAsInt());
		assertFalse(DB.get().isContactExists(cid(0)));
		// deleted on the other device
		other.commit(other.card(cid(1)), 2);
		assertTrue(Cloud.sync());
		assertFalse(DB.get().isContactExists(cid(1)));
		// Two of the three cards have been deleted, which leaves one.
		assertEquals(1, DB.get().getContactCount());
	}

	@Test
	public void pushCarriesEditsAndPicturesBetweenDevices() throws Exception {
		registerAndLogin("push@example.com");
		final Cloud.Peer other = new Cloud.Peer("push@example.com", PWD);
		// Lets 300 ms pass with the peer connected before its first commit.
		Cloud.pump(300);
		// edited on the other device: "u" makes this one sync
		JsonObject wang = other.card(cid(2));
		wang.getAsJsonObject("mName").addProperty("mDisplayName", "Wang Fang (Beijing)");
		other.commit(wang, 3);
		// No sync is started here; the change arrives only through the push-driven sync.
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Wang Fang (Beijing)".equals(DB.get().getContact(cid(2)).getName().getDisplayName());
			}
		}));
		// a new picture there: "ui" makes this one fetch it
		assertEquals(200, other.upload(cid(2) + ".jpg", bytes("new front of Wang Fang")));
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Polls the local front picture until its bytes equal the new upload.
				return Arrays.equals(bytes("new front of Wang Fang"), read(Constants.PIC_PATH_IN_SDCARD + cid(2) + ".jpg"));
			}
		}));
		// edited here: the other device hears of it
		Contact li = DB.get().getContact(cid(0));
		li.setName(new StructuredName("Li Lei (Shanghai)"));
		DB.get().updateContact(li);
		assertTrue(Cloud.sync());
		assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The peer's reader thread queues each push line, so the exact "u" line is
				// searched for.
				return other.events.contains("{\"name\":\"u\",\"args\":[]}");
			}
		}));
		assertEquals("Li Lei (Shanghai)", other.card(cid(0)).getAsJsonObject("mName").get("mDisplayName").getAsString());
	}

	@Test
	public void aCommitBehindTheServerIsRefusedThenRetriedAfterPullingFirst() throws Exception {
		registerAndLogin("race@example.com");
		final Cloud.Peer other = new Cloud.Peer("race@example.com", PWD);
		final JsonObject han = other.card(cid(1));
		// The edit is made now but committed inside the handler, at the moment the app commits.
		han.getAsJsonObject("mName").addProperty("mDisplayName", "Han Meimei (Xi'an)");
		// the other device commits between this device's check_update and its commit
		final HttpHandler sync = new server.Sync();
		final AtomicBoolean raced = new AtomicBoolean();
		Server.start().route("api.cardapp.example", "/sync/batch_commit", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				// Fires once, and only for the app's commit; the peer's own commit carries its
				// client id and goes straight through, so it does not trigger itself.
				if (!ex.getRequestURI().getQuery().contains(other.clientId) && raced.compareAndSet(false, true)) {
					try {
						other.commit(han, 3);
					} catch (Exception e) {
						throw new IOException(e);
					}
				}
				// The app's commit then reaches the server at a revision that is now behind.
				sync.handle(ex);
			}
		});
		try {
			Contact li = DB.get().getContact(cid(0));
			li.setName(new StructuredName("Li Lei (Shanghai)"));
			DB.get().updateContact(li);
			assertTrue(Cloud.sync());
			assertEquals(-1f, App.progress, 0f); // 409
			// 5 s later it syncs again, pulling first
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			assertTrue(Cloud.pumpUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return App.progress == 100f && !App.isSync;
				}
			}));
		} finally {
			// Puts the normal handler back even when an assertion fails, so later tests see the
			// usual route.
			Server.start().route("api.cardapp.example", "/sync/batch_commit", sync);
		}
		// The retry pulled the peer's edit before committing its own.
		assertEquals("Han Meimei (Xi'an)", DB.get().getContact(cid(1)).getName().getDisplayName());
		assertEquals("Li Lei (Shanghai)", other.card(cid(0)).getAsJsonObject("mName").get("mDisplayName").getAsString());
		// Three first uploads give 3, then the peer's commit makes 4 and the app's retried commit
		// 5.
		assertEquals(5, other.rev("card"));
		assertEquals(5, App.get().getKokAccount().getContactRevision());
	}

	@Test
	public void aFailedSyncShowsAsFailure() throws Exception {
		final PanelActivity panel = registerAndLogin("fail@example.com");
		// Shows the sync screen so its progress label can be watched.
		panel.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SyncFragment()).commit();
		Cloud.pump(200);
		// Moves the clock 2 s forward so the label shows the tip asserted next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		final View screen = panel.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
		final TextView label = (TextView) screen.findViewById(R.id.main_progress);
		assertEquals(App.get().getString(R.string.sync_tip), label.getText().toString());
		// A failed pass sets progress to -1 and brings the tip text back.
		Callable<Boolean> tipAgain = new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return App.progress == -1f && App.get().getString(R.string.sync_tip).equals(label.getText().toString());
			}
		};
		// Clears toasts so the last check sees only those from the two attempts below.
		ShadowToast.reset();
		// the server no longer knows the session
		Common.editPreference("login_token", "expired");
		Cloud.click(screen, R.id.main_back_up);
		assertTrue(Cloud.pumpUntil(tipAgain));
		// a 2G connection: no sync
		shadowOf((ConnectivityManager) App.get().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
						TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
		// Over EDGE, the attempt has to end in the same tip state.
		Cloud.click(screen, R.id.main_back_up);
		assertTrue(Cloud.pumpUntil(tipAgain));
		// Neither attempt raised a toast.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
