/*
 * Drives the panel's card list end to end under Robolectric. Cards are written straight to the
 * database with CardCase.store, the panel is started with CardCase.open, and the list is read back
 * through CardCase.rows as '#'-prefixed section labels and card names. Each interaction with the
 * sort menu, search text, sidebar buttons, group menu, drags or batch buttons is followed by
 * settle, so the loader and sorting threads finish before rows are compared. The zhang, wang and
 * li fields keep the cards from threeCards so later checks can look them up by id.
 */
package com.selnoren.scanner.fragment.contact;

import static com.selnoren.scanner.fragment.contact.CardCase.day;
import static com.selnoren.scanner.fragment.contact.CardCase.rows;
import static com.selnoren.scanner.fragment.contact.CardCase.settle;
import static com.selnoren.scanner.fragment.contact.CardCase.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardcapture.PreviewActivity;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.model.Group;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** The card list of the panel: sections, sorting, search, the group sidebar and batch mode. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Each test therefore starts with zero cards and zero groups, and the row counts asserted
	 * below, such as six rows or one stored card, depend on that.
	 */
	@Before
	public void emptyCardCase() {
		// The database helper is a process singleton, so cards of earlier tests would still be there.
		DB.get().deleteAllData();
	}

	/** Three cards: mobiles of Beijing and Shanghai (the phone region sorts by location), one landline. */
	private void threeCards() {
		// Days 1, 2 and 3 give each card its own time section, so the default view has three
		// headers and three cards, six rows in all.
		zhang = store("Zhang San", "Acme", "13801012345", null, day(1));
		wang = store("\u738b\u4e94", "Acme", "010-62002000", null, day(2));
		li = store("Li Si", "Beta", "+86 138-1700-0000", null, day(3));
	}

	/**
	 * Set by threeCards; tests that never call it leave these null.
	 */
	private Contact zhang, wang, li;

	private static List<String> list(String... rows) {
		return Arrays.asList(rows);
	}

	/**
	 * clickMenuItem fires the options-menu item by id as a user tap would, and settle then waits
	 * until the reordered rows stop changing.
	 */
	private static void sort(PanelActivity panel, int item) {
		shadowOf(panel).clickMenuItem(item);
		settle(panel);
	}

	/**
	 * Looks the group up in the database, not on screen, and returns -1 when no group has that
	 * name, which the id > 0 check below treats as a failure.
	 */
	private static long groupId(String name) {
		for (Group g : DB.get().getGroups()) {
			if (name.equals(g.getName())) {
				return g.getId();
			}
		}
		return -1;
	}

	@Test
	public void listShowsStoredCardsNewestFirstInDaySections() {
		threeCards();
		PanelActivity panel = CardCase.open();
		assertEquals(list("#2020-01-03", "Li Si", "#2020-01-02", "\u738b\u4e94", "#2020-01-01", "Zhang San"), rows(panel));
		assertEquals("Search 3 cards", ((EditText) panel.findViewById(R.id.search_autotxt)).getHint().toString());
	}

	@Test
	public void sortMenuOrdersByNameCompanyPhoneRegionAndTime() {
		threeCards();
		PanelActivity panel = CardCase.open();
		sort(panel, R.id.order_by_name);
		assertEquals(list("#L", "Li Si", "#W", "\u738b\u4e94", "#Z", "Zhang San"), rows(panel));
		sort(panel, R.id.order_by_company);
		// Two cards share the first company, so that section holds two rows and the list has five
		// rows, not six.
		assertEquals(list("#Acme", "\u738b\u4e94", "Zhang San", "#Beta", "Li Si"), rows(panel));
		sort(panel, R.id.order_by_callerloc);
		// The landline number has no phone region, so its card goes to the star section, which
		// comes first; each mobile gets its own region section.
		assertEquals(list("#*", "\u738b\u4e94", "#北京", "Zhang San", "#上海", "Li Si"), rows(panel));
		sort(panel, R.id.order_by_time);
		// Sorting by time again gives exactly the default rows, so switching orders back and forth
		// leaves no trace.
		assertEquals(list("#2020-01-03", "Li Si", "#2020-01-02", "\u738b\u4e94", "#2020-01-01", "Zhang San"), rows(panel));
	}

	@Test
	public void searchTextFiltersTheList() {
		threeCards();
		PanelActivity panel = CardCase.open();
		((EditText) panel.findViewById(R.id.search_autotxt)).setText("Acme");
		settle(panel);
		assertEquals(list("#2020-01-02", "\u738b\u4e94", "#2020-01-01", "Zhang San"), rows(panel));
	}

	@Test
	public void groupSidebarShowsAllUngroupedOrOneGroup() {
		threeCards();
		Contact friend = store("Zhao Liu", "Gamma", "010-62004000", null, day(4));
		// createGroup returns the new group's id, which addContactToGroup takes directly.
		DB.get().addContactToGroup(friend.getId(), DB.get().createGroup("Friends"));
		PanelActivity panel = CardCase.open();
		CardCase.group(panel, "Friends").performClick();
		settle(panel);
		assertEquals(list("#2020-01-04", "Zhao Liu"), rows(panel));
		CardCase.group(panel, "No group").performClick();
		settle(panel);
		// No group shows the three cards that belong to no group; the friend card is left out.
		assertEquals(list("#2020-01-03", "Li Si", "#2020-01-02", "\u738b\u4e94", "#2020-01-01", "Zhang San"), rows(panel));
		CardCase.group(panel, "All").performClick();
		settle(panel);
		// All shows four cards under four day sections: 4 + 4 = 8 rows.
		assertEquals(8, rows(panel).size());
	}

	@Test
	public void sidebarAddsRenamesAndDeletesAGroup() {
		threeCards();
		PanelActivity panel = CardCase.open();
		CardCase.addGroup(panel, "Friends");
		assertTrue(CardCase.hasGroup(panel, "Friends"));
		long id = groupId("Friends");
		// A stored group has a positive id; -1 here would mean the sidebar button never reached
		// the database.
		assertTrue(id > 0);

		// The group is selected first because its menu opens only on a second tap of the current
		// group's button.
		CardCase.group(panel, "Friends").performClick();
		settle(panel);
		CardCase.groupMenu(panel, "Friends", R.id.group_action_rename);
		CardCase.confirm("Clients");
		assertTrue(CardCase.hasGroup(panel, "Clients"));
		// Renaming keeps the same database row: the id found under the new name equals the one
		// read before.
		assertEquals(id, groupId("Clients"));

		CardCase.groupMenu(panel, "Clients", R.id.group_action_delete);
		// Passing null types nothing and just presses OK on the delete confirmation.
		CardCase.confirm(null);
		settle(panel);
		assertFalse(CardCase.hasGroup(panel, "Clients"));
		assertTrue(DB.get().getGroups().isEmpty());
		// With the group gone the list falls back to all three cards: three headers plus three
		// cards.
		assertEquals(6, rows(panel).size());
	}

	@Test
	public void cardDroppedOnAGroupJoinsIt() {
		threeCards();
		PanelActivity panel = CardCase.open();
		CardCase.addGroup(panel, "Friends");
		CardCase.drag(panel, "Li Si", "Friends");
		// The drop is checked in the database first and then on screen, by showing only that
		// group.
		assertTrue(DB.get().isContactInGroup(li.getId(), groupId("Friends")));
		CardCase.group(panel, "Friends").performClick();
		settle(panel);
		assertEquals(list("#2020-01-03", "Li Si"), rows(panel));
	}

	@Test
	public void batchModeDeletesTheCheckedCards() {
		threeCards();
		PanelActivity panel = CardCase.open();
		// The operation entry of the All group's menu puts the list into batch mode, where taps
		// mark cards for the batch buttons.
		CardCase.groupMenu(panel, "All", R.id.group_action_operation);
		CardCase.tap(panel, "Li Si");
		CardCase.tap(panel, "Zhang San");
		panel.findViewById(R.id.imgBtn_contacts_delete).performClick();
		CardCase.confirm(null);
		settle(panel);
		// Only the unchecked day-2 card remains, both in the list and in the database count.
		assertEquals(list("#2020-01-02", "\u738b\u4e94"), rows(panel));
		assertEquals(1, DB.get().getContactCount());
	}

	@Test
	public void batchModeMailsAndTextsTheCheckedCards() {
		// The fixture builds each email from the name, lowercased with a dot for the space, which
		// gives the addresses expected below.
		store("Ann Lee", "Acme", "13800138000", null, day(1));
		store("Bob Ray", "Beta", "13900139000", null, day(2));
		store("Cid Moe", "Beta", "13700137000", null, day(3));
		PanelActivity panel = CardCase.open();
		CardCase.groupMenu(panel, "All", R.id.group_action_operation);
		CardCase.tap(panel, "Ann Lee");
		CardCase.tap(panel, "Cid Moe");

		panel.findViewById(R.id.imgBtn_contacts_email).performClick();
		settle(panel);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_batch_send_ok).performClick();
		Intent mail = shadowOf(panel).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Recipients come newest first, the day-3 card before the day-1 card, and not in tap
		// order.
		assertArrayEquals(new String[] {"cid.moe@mail.example", "ann.lee@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		panel.findViewById(R.id.imgBtn_contacts_sms).performClick();
		settle(panel);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_batch_send_ok).performClick();
		Intent sms = shadowOf(panel).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// SMS recipients are joined with ';' in the same newest-first order.
		assertEquals("13700137000;13800138000", sms.getStringExtra("address"));
	}

	@Test
	public void captureButtonOpensTheCameraForTheShownGroup() {
		long friends = DB.get().createGroup("Friends");
		PanelActivity panel = CardCase.open();
		panel.findViewById(R.id.card_cap_btn).performClick();
		Intent camera = shadowOf(panel).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), camera.getComponent().getClassName());
		// Before any group is chosen, the camera gets group id 0.
		assertEquals(0, camera.getLongExtra("group_id", -1));

		CardCase.group(panel, "Friends").performClick();
		settle(panel);
		panel.findViewById(R.id.card_cap_btn).performClick();
		// Once a group is shown, the capture intent carries that group's id.
		assertEquals(friends, shadowOf(panel).getNextStartedActivity().getLongExtra("group_id", -1));
	}

	// ---- the rules the list rests on ----

	@Test
	public void chosenOrderAndGroupAreKeptForTheNextStart() {
		threeCards();
		long friends = DB.get().createGroup("Friends");
		DB.get().addContactToGroup(zhang.getId(), friends);
		PanelActivity panel = CardCase.open();
		sort(panel, R.id.order_by_name);
		CardCase.group(panel, "Friends").performClick();
		settle(panel);

		// A second activity opens on the same database already sorted by name and limited to the
		// group, so both choices outlive the first activity.
		PanelActivity again = CardCase.open();
		assertEquals(list("#Z", "Zhang San"), rows(again));
		again.findViewById(R.id.card_cap_btn).performClick();
		assertEquals(friends, shadowOf(again).getNextStartedActivity().getLongExtra("group_id", -1));
	}

	@Test
	public void tapOnACardOpensItsDetailAndOnASectionDoesNothing() {
		threeCards();
		PanelActivity panel = CardCase.open();
		CardCase.tap(panel, "\u738b\u4e94");
		Intent detail = shadowOf(panel).getNextStartedActivity();
		assertEquals(wang.getSyncId(), detail.getStringExtra("contact_scid"));
		// The detail screen gets the tapped card's sync id plus a list with one entry for each of
		// the three shown cards.
		assertEquals(3, detail.getStringArrayExtra("contact_scid_list").length);

		ListView list = CardCase.list(panel);
		// Section 1 is the second header. Its list position adds the header views to the adapter
		// position, and getChildAt needs it relative to the first visible row.
		int header = list.getHeaderViewsCount() + CardCase.adapter(panel).getPositionForSection(1);
		list.performItemClick(list.getChildAt(header - list.getFirstVisiblePosition()), header, -1);
		// A header row is tapped with id -1 and must start nothing, so the queue of started
		// intents stays empty.
		assertNull(shadowOf(panel).getNextStartedActivity());
	}

	@Test
	public void searchNarrowsALongerTextRestartsAnOtherAndIsCaseSensitive() {
		threeCards();
		PanelActivity panel = CardCase.open();
		EditText search = (EditText) panel.findViewById(R.id.search_autotxt);
		// Paired by index: 'ang' keeps two cards (4 rows), 'Zhang' narrows to one (2), 'Li' starts
		// over with one (2), lowercase 'acme' matches nothing because case counts (0), and empty
		// text shows all three (6).
		String[] texts = {"ang", "Zhang", "Li", "acme", ""};
		int[] rowCounts = {4, 2, 2, 0, 6};
		for (int i = 0; i < texts.length; i++) {
			search.setText(texts[i]);
			settle(panel);
			assertEquals(texts[i], rowCounts[i], rows(panel).size());
		}
	}

	@Test
	public void cardsWithoutLetterNameOrCompanyGoUnderStar() {
		// The name starts with a digit and there is no company, so both the name sort and the
		// company sort put this card under the star section, ahead of the lettered ones.
		store("3M Agent", null, "010-62001000", null, day(1));
		store("Ann Lee", "Acme", "010-62002000", null, day(2));
		PanelActivity panel = CardCase.open();
		sort(panel, R.id.order_by_name);
		assertEquals(list("#*", "3M Agent", "#A", "Ann Lee"), rows(panel));
		sort(panel, R.id.order_by_company);
		assertEquals(list("#*", "3M Agent", "#Acme", "Ann Lee"), rows(panel));
	}

	@Test
	public void addToGroupListsOnlyOutsidersAndAddsTheChecked() {
		threeCards();
		long friends = DB.get().createGroup("Friends");
		DB.get().addContactToGroup(zhang.getId(), friends);
		PanelActivity panel = CardCase.open();
		CardCase.group(panel, "Friends").performClick();
		settle(panel);
		// In add-contact mode the list shows only cards outside the group; zhang is already in it,
		// so two cards and two headers remain.
		CardCase.groupMenu(panel, "Friends", R.id.group_action_addcontact);
		settle(panel);
		assertEquals(list("#2020-01-03", "Li Si", "#2020-01-02", "\u738b\u4e94"), rows(panel));
		CardCase.tap(panel, "Li Si");
		CardCase.idle(600);
		panel.findViewById(R.id.btn_contacts_addToGroup).performClick();
		settle(panel);
		assertTrue(DB.get().isContactInGroup(li.getId(), friends));
		// Only the tapped card joins; the untapped one stays out.
		assertFalse(DB.get().isContactInGroup(wang.getId(), friends));
		// Back leaves add mode and returns to the group view, which now holds li and zhang.
		panel.onBackPressed();
		settle(panel);
		assertEquals(list("#2020-01-03", "Li Si", "#2020-01-01", "Zhang San"), rows(panel));
	}

	@Test
	public void droppingACardOfTwoGroupsOnUngroupedAsksWhichToLeave() {
		threeCards();
		long a = DB.get().createGroup("A");
		long b = DB.get().createGroup("B");
		DB.get().addContactToGroup(li.getId(), a);
		DB.get().addContactToGroup(li.getId(), b);
		PanelActivity panel = CardCase.open();
		CardCase.group(panel, "A").performClick();
		settle(panel);
		CardCase.drag(panel, "Li Si", "No group");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists the card's two groups, with the shown group A checked and B not.
		assertArrayEquals(new boolean[] {true, false}, new boolean[] {ask.getListView().isItemChecked(0), ask.getListView().isItemChecked(1)});
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(panel);
		assertFalse(DB.get().isContactInGroup(li.getId(), a));
		// Confirming removes the card from the checked group only; B keeps it.
		assertTrue(DB.get().isContactInGroup(li.getId(), b));
		// The view still shows group A, which is now empty, so no rows remain.
		assertEquals(list(), rows(panel));
	}
}
