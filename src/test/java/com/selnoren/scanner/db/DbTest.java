/*
 * Exercises the local card store through DB.get() under Robolectric. Cards are saved through
 * SaveContactToSystem.saveContact the way the audit screen saves them, then read back, searched
 * with SearchFilter and listed per group. The @Before hook wipes cards and accounts, so each test
 * sees an empty store even though the database is shared. Helpers build the audit-style field maps
 * (field, list, groups) and reduce query results to a sorted name set (names) or to a single row
 * (find). Other tests cover the return codes of group create, rename and delete, phone attribution
 * lookups, the batch sent to the system contacts, and delete-marking while an account is logged
 * in.
 */
package com.selnoren.scanner.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardcase.SearchFilter;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Phone;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.db.accessor.GroupAccessor;
import com.selnoren.scanner.db.attribution.AttributionQuery;
import com.selnoren.scanner.localaccount.AccountHelper;
import com.selnoren.scanner.localaccount.AccountInfo;
import com.selnoren.scanner.localaccount.AccountItem;
import com.selnoren.scanner.localaccount.GroupInfo;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.model.Group;
import com.selnoren.scanner.model.KokAccount;
import com.selnoren.scanner.model.SearchResult.SearchContactVO;
import com.selnoren.scanner.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/** The card store: cards saved as the audit screen saves them, search, groups, attribution, system contacts. */
@RunWith(RobolectricTestRunner.class)
public class DbTest {

	/** ContactDbHelper keeps the first database of the JVM, so every test starts from an empty store. */
	@Before
	public void emptyStore() {
		// The tests count groups and list every card, so whatever the previous test left behind
		// has to be gone here: cards, groups, and the logged-in account from the sync test.
		DB.get().deleteAllData();
		DB.get().delAccounts();
	}

	@Test
	public void threeScannedCardsInTwoGroupsAreReadSearchedAndGrouped() {
		// createFromPrompt is not involved here: createGroup returns the new group's id, and
		// groups(...) matches these ids to tick the audit screen's checkboxes.
		long friends = DB.get().createGroup("Friends");
		long clients = DB.get().createGroup("Clients");
		// The first card is ticked into one group, the second into both and the third into none. A
		// null accounts argument means no system-contacts write and no extra work number (see
		// scan).
		Contact zhang = scan("\u5f20\u4e09", "\u5317\u4eac\u8fdc\u5927", "13801012345", groups(friends), null);
		Contact li = scan("\u674e\u56db", "Acme", "139 1812 3456", groups(friends, clients), null);
		Contact wang = scan("Wang Wu", "Globex", "13922001122", groups(), null);

		// Reading back by id checks what saveContact stored from the audit maps: the mobile phone
		// type, the province derived from the number, the primary company, title and email, and
		// the IM number.
		Contact back = DB.get().getContact(li.getId());
		assertEquals("\u674e\u56db", back.getName().getDisplayName());
		assertEquals(4, back.getCardSource());
		Phone phone = back.getPhones().get(0);
		assertEquals("139 1812 3456", phone.getNumber());
		assertEquals(CommonDataKinds.Phone.TYPE_MOBILE, phone.getType());
		// The number keeps its spaces as typed and still gets a province, so the lookup ignores
		// separators; the attribution test shows the same with a +86 prefix and dashes.
		assertEquals("\u4e0a\u6d77", phone.getProvince());
		assertEquals("Acme", back.getPrimaryCompany());
		assertEquals("Manager", back.getPrimaryTitle());
		assertEquals("li@acme.example", back.getPrimaryEmail());
		assertEquals("10001", back.getIms().get(0).getCustomProtocal());
		// saveContact generates the note itself; only its leading "**" is pinned here.
		assertTrue(back.getNote().get(0).getNote().startsWith("**"));

		SearchFilter all = new SearchFilter();
		// names() collects into a TreeSet, so this order is String sort order (ASCII letters
		// before CJK), not the list's own order.
		assertEquals("[Wang Wu, \u5f20\u4e09, \u674e\u56db]", names(all, "").toString());
		assertEquals("[\u5f20\u4e09]", names(all, "\u5f20\u4e09").toString());
		// Keywords are matched against each row's Content, which also holds phonetic forms: a
		// lower-case phonetic name finds the second card, and a phonetic keyword that appears in
		// none of the typed text still finds only the first.
		assertEquals("[\u674e\u56db]", names(all, "lisi").toString());
		assertEquals("[Wang Wu]", names(all, "Globex").toString());
		assertEquals("[\u5f20\u4e09]", names(all, "beijing").toString());
		// find returns null for an id that is not listed, so an NPE on the next lines means the
		// card is missing from the unfiltered list.
		SearchContactVO vo = find(all, zhang.getId());
		// NameFirstChar is the upper-case first letter of PhoneticName ("zhangsan" gives 'Z').
		assertEquals('Z', vo.NameFirstChar);
		assertEquals("zhangsan", vo.PhoneticName);
		assertEquals("\u5317\u4eac", vo.Province);
		// SyncCid carries the sync id that scan generated with Contact.genSyncId.
		assertEquals(wang.getSyncId(), find(all, wang.getId()).SyncCid);

		// setCurrGroupId selects which cards are listed. A group id gives that group's members,
		// and DB.GROUP_NOT_IN_ANY gives the cards in no group. A negated id gives every card
		// outside that group, including ungrouped ones.
		assertEquals("[\u5f20\u4e09, \u674e\u56db]", names(group(friends), "").toString());
		assertEquals("[\u674e\u56db]", names(group(clients), "").toString());
		assertEquals("[Wang Wu]", names(group(DB.GROUP_NOT_IN_ANY), "").toString());
		assertEquals("[Wang Wu, \u5f20\u4e09]", names(group(-clients), "").toString());
		// Items2 holds the card's group names in the order the groups were created.
		assertArrayEquals(new String[] { "Friends", "Clients" }, DB.get().getContactGroups(li.getId()).Items2);
	}

	@Test
	public void groupIsCreatedRenamedAndDeleted() {
		long team = DB.get().createGroup("Team");
		// A duplicate name yields -2 instead of an id. renameGroup returns 1 for the renamed row,
		// or the same -2 when another group already has the new name.
		assertEquals(-2, DB.get().createGroup("Team"));
		long other = DB.get().createGroup("Other");
		assertEquals(1, DB.get().renameGroup(team, "Crew"));
		assertEquals(-2, DB.get().renameGroup(other, "Crew"));
		// The card is linked to the renamed group, so deleting that group can be seen to unlink
		// it.
		Contact card = scan("Zhao Liu", "Initech", "13801000000", groups(team), null);
		assertEquals(1, DB.get().getContactGroupCount(card.getId()));

		// deleteGroup returns 1 for the removed group, and getGroups then holds only the other
		// one.
		assertEquals(1, DB.get().deleteGroup(team));
		assertEquals("Other", DB.get().getGroups().get(0).getName());
		assertEquals(1, DB.get().getGroups().size());
		// groups_cleanup unlinks the members; the card itself stays, now in no group
		assertEquals(0, DB.get().getContactGroupCount(card.getId()));
		assertEquals("[Zhao Liu]", names(group(DB.GROUP_NOT_IN_ANY), "").toString());
	}

	@Test
	public void mobileNumbersGetTheirProvinceFromTheAttributionAsset() {
		// query maps a mobile number to a province name. It returns null when the prefix is not in
		// the asset, for a landline number, and for a number cut to 7 digits.
		assertEquals("\u5317\u4eac", AttributionQuery.query("13801012345"));
		assertEquals("\u5317\u4eac", AttributionQuery.query("13911999999"));
		assertEquals("\u4e0a\u6d77", AttributionQuery.query("+86 138-1700-0000"));
		assertEquals("\u5e7f\u4e1c", AttributionQuery.query("13802990000"));
		assertNull(AttributionQuery.query("13900000000"));
		assertNull(AttributionQuery.query("010-62345678"));
		assertNull(AttributionQuery.query("1380101"));
	}

	@Test
	public void scannedCardIsWrittenToTheSystemContacts() throws Exception {
		ArrayList<AccountInfo> accounts = new ArrayList<AccountInfo>();
		String system = App.get().getString(R.string.audit_account_system);
		accounts.add(new AccountInfo(system, system, true, AccountItem.ACCOUNT_TYPE_SYSTEM));
		// With one checked system account, the status list gets one entry, true for that account.
		ArrayList<Boolean> status = scanStatus(accounts);
		assertEquals("[true]", status.toString());

		// Robolectric's resolver shadow records the batch instead of applying it. The first
		// operation inserts the raw contact, and the rest are data rows that refer back to it.
		List<ContentProviderOperation> ops = shadowOf(App.get().getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
		assertEquals(ContactsContract.RawContacts.CONTENT_URI, ops.get(0).getUri());
		HashMap<String, ContentValues> rows = new HashMap<String, ContentValues>();
		// A result for the raw-contact insert with id 7 lets each data row resolve its back
		// reference, with one result available.
		ContentProviderResult[] rawContact = { new ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/7")) };
		for (ContentProviderOperation op : ops.subList(1, ops.size())) {
			ContentValues v = op.resolveValueBackReferences(rawContact, 1);
			assertEquals(7L, (long) v.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
			// Rows are keyed by MIME type plus trimmed data1. String.valueOf turns a missing data1
			// into "null", so a row without one does not throw.
			rows.put(v.getAsString(ContactsContract.Data.MIMETYPE) + String.valueOf(v.getAsString("data1")).trim(), v);
		}
		assertTrue(rows.containsKey(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "\u5f20\u4e09"));
		assertEquals(CommonDataKinds.Phone.TYPE_MOBILE, (int) rows.get(CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "13801012345").getAsInteger("data2"));
		// The work number is only added when accounts is non-null (see scan), so this row shows
		// that the accounts path ran.
		assertEquals(CommonDataKinds.Phone.TYPE_WORK, (int) rows.get(CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "010-62345678").getAsInteger("data2"));
		assertEquals(CommonDataKinds.Email.TYPE_WORK, (int) rows.get(CommonDataKinds.Email.CONTENT_ITEM_TYPE + "li@acme.example").getAsInteger("data2"));
		assertEquals(CommonDataKinds.Im.PROTOCOL_QQ, (int) rows.get(CommonDataKinds.Im.CONTENT_ITEM_TYPE + "10001").getAsInteger("data5"));
		assertEquals("Manager", rows.get(CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "Acme").getAsString("data4"));
		// The last operation of the batch is the photo row.
		assertEquals(CommonDataKinds.Photo.CONTENT_ITEM_TYPE, ops.get(ops.size() - 1).resolveValueBackReferences(rawContact, 1).getAsString(ContactsContract.Data.MIMETYPE));
	}

	@Test
	public void whileLoggedInSyncedCardsAndGroupsAreOnlyMarkedDeleted() {
		// The card is made before login, so it is not tied to the account and is later deleted
		// outright.
		Contact local = scan("Local Card", "Acme", "13801012345", groups(), null);
		Common.editPreference("login_account_name", "li@example.com");
		Common.editPreference("login_state", "login_state_in");
		// login() reads the two preferences just set; afterwards App.getAccountId() must be
		// positive.
		new KokAccount().login();
		long account = App.get().getAccountId();
		assertTrue(account > 0);

		Contact synced = scan("Synced Card", "Acme", "13801012345", groups(), null);
		// Sync status 0 marks the card as synced. An edit then moves it to 3, and a delete moves
		// it to 2: the row stays, delContact returns 0 and the list hides the card.
		synced.setSyncStatus(0);
		DB.get().updateSyncStateAndRevision(synced);
		DB.get().updateContact(DB.get().getContact(synced.getId()));
		assertEquals(3, DB.get().getContact(synced.getId()).getSyncStatus().intValue());
		assertEquals(0, DB.get().delContact(synced.getId()));
		assertEquals(2, DB.get().getContact(synced.getId()).getSyncStatus().intValue());
		assertEquals("[Local Card]", names(new SearchFilter(), "").toString());
		// The pre-login card is removed for real: delContact returns 1 and getContact gives null.
		assertEquals(1, DB.get().delContact(local.getId()));
		assertNull(DB.get().getContact(local.getId()));

		long groupId = DB.get().createGroup("Synced");
		// GroupAccessor reads the new group back, so its sync status can be set to 0 and saved.
		Group group = new GroupAccessor(App.get().getContentResolver()).queryById(groupId);
		group.setSyncStatus(0);
		DB.get().updateGroupSyncState(group);
		// deleteGroup still reports 1, but the synced group only drops out of getGroups;
		// getUncommitedGroups still lists it with status 2.
		assertEquals(1, DB.get().deleteGroup(groupId));
		assertEquals(0, DB.get().getGroups().size());
		assertEquals(2, DB.get().getUncommitedGroups(0).get(0).getSyncStatus().intValue());

		// a provider insert without an account goes to the logged-in one (Account_ID of selnoren_setting)
		ContentValues values = new ContentValues();
		values.put("card_source", 4);
		// Only card_source is given, so sync_account_id has to be filled in by the provider.
		Uri uri = App.get().getContentResolver().insert(ContactUris.CONTACTS, values);
		Cursor c = App.get().getContentResolver().query(uri, new String[] { "sync_account_id" }, null, null, null);
		c.moveToFirst();
		assertEquals(account, c.getLong(0));
		c.close();
	}

	/** Saves a card as CardAuditActivity does: field maps keyed by the audit labels, checked local groups and accounts. */
	private static Contact scan(String name, String company, String mobile, ArrayList<GroupInfo> groups, ArrayList<AccountInfo> accounts) {
		// An empty status list is passed; the other overload exists for callers that read the
		// result for each account.
		return scan(name, company, mobile, groups, accounts, new ArrayList<Boolean>());
	}

	private static Contact scan(String name, String company, String mobile, ArrayList<GroupInfo> groups, ArrayList<AccountInfo> accounts, ArrayList<Boolean> status) {
		// Each field map uses the localized audit label as fieldType, so the labels come from App
		// resources rather than literals.
		ArrayList<HashMap<String, String>> phones = list(field(App.get().getString(R.string.audit_mobile), mobile));
		// A non-null accounts list also adds a work phone, which the system-contacts test looks
		// for.
		if (accounts != null) {
			phones.add(field(App.get().getString(R.string.audit_worktel), "010-62345678"));
		}
		HashMap<String, String> org = new HashMap<String, String>();
		org.put("fieldType", App.get().getString(R.string.audit_company));
		org.put("fieldCompany", company);
		org.put("fieldJobtitle", "Manager");
		// saveContact takes the sections in its parameter order; the sections this test leaves
		// blank are passed as nulls or empty lists. It returns the stored Contact, from which the
		// tests take the id and sync id.
		return new SaveContactToSystem().saveContact(name, null, Contact.genSyncId(), null, phones, list(org),
				list(field("Work email", "li@acme.example")), list(), list(), list(),
				list(field(App.get().getString(R.string.audit_qq), "10001")), groups, accounts, status);
	}

	private static ArrayList<Boolean> scanStatus(ArrayList<AccountInfo> accounts) {
		ArrayList<Boolean> status = new ArrayList<Boolean>();
		scan("\u5f20\u4e09", "Acme", "13801012345", groups(), accounts, status);
		return status;
	}

	/** The local groups as the audit screen lists them, those given checked. */
	private static ArrayList<GroupInfo> groups(long... checked) {
		// getKokGroup lists the local groups; a null result is passed straight through to
		// saveContact.
		ArrayList<GroupInfo> groups = AccountHelper.getKokGroup();
		if (groups == null) {
			return null;
		}
		// Each checked id ticks the group with that id; ids that match no group are ignored.
		for (GroupInfo g : groups) {
			for (long id : checked) {
				if (g.getGroupId() == id) {
					g.setChecked(true);
				}
			}
		}
		return groups;
	}

	private static SearchFilter group(long id) {
		SearchFilter filter = new SearchFilter();
		filter.setCurrGroupId(id);
		return filter;
	}

	/** Names of the listed cards whose index content holds the keyword, as the card list filters them. */
	private static TreeSet<String> names(SearchFilter filter, String keyword) {
		TreeSet<String> names = new TreeSet<String>();
		for (SearchContactVO vo : DB.get().queryContactByFilter(filter).getContacts()) {
			// String.contains("") is always true, so an empty keyword keeps every row.
			if (vo.Content.contains(keyword)) {
				names.add(vo.Name);
			}
		}
		return names;
	}

	private static SearchContactVO find(SearchFilter filter, long id) {
		for (SearchContactVO vo : DB.get().queryContactByFilter(filter).getContacts()) {
			// The first row with that id is returned, or null when none is listed.
			if (vo.ContactId == id) {
				return vo;
			}
		}
		return null;
	}

	private static HashMap<String, String> field(String type, String value) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("fieldType", type);
		m.put("fieldName", value);
		return m;
	}

	@SafeVarargs
	private static ArrayList<HashMap<String, String>> list(HashMap<String, String>... items) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> item : items) {
			list.add(item);
		}
		return list;
	}
}
