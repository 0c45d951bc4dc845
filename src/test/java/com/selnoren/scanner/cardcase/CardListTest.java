/*
 * Drives the card list in PanelActivity against cards stored through the DB. Each test stores two
 * cards, waits for the list to settle, then acts through the detail and edit screens or the list's
 * voice-search result. It then waits until the list rows or the started activity show the result.
 * The Cards helpers and the helpers of the detail and edit tests do the starting, menu clicks and
 * text collection; the DB is emptied on both sides of each test, so the list holds only the two
 * cards stored here.
 */
package com.selnoren.scanner.cardcase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshTouchableItemListView;
import com.selnoren.scanner.App;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.SearchResult.SearchContactVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The card list opens the detail screen and follows what is changed there. */
@RunWith(RobolectricTestRunner.class)
public class CardListTest {

	/** The program's DB outlives a test under Robolectric: leave no cards behind. */
	@After
	public void forgetCards() {
		DB.get().deleteAllData();
	}

	/** Nor find any left by other tests: the list shows every stored card. */
	@Before
	public void noCardsYet() {
		DB.get().deleteAllData();
	}

	/**
	 * Rows, positions and item clicks all go through the inner ListView of the pull-to-refresh
	 * wrapper, not the wrapper itself.
	 */
	static ListView list(PanelActivity panel) {
		return ((PullToRefreshTouchableItemListView) panel.findViewById(R.id.cp_list)).getRefreshableView();
	}

	/**
	 * Returns once the list shows both stored names and its row texts have stayed unchanged for
	 * more than ten polls in a row, each poll running the looper for 50 ms. If that never happens,
	 * Cards.until stops after its 200 tries and the panel is returned as it stands.
	 */
	static PanelActivity panel() throws Exception {
		PanelActivity panel = Cards.start(PanelActivity.class, new Intent(App.get(), PanelActivity.class));
		final ListView list = list(panel);
		final int[] same = new int[1];
		final Object[] last = new Object[1];
		// the loader and the sorting thread are done when the rows stay the same for a while
		Cards.until(() -> {
			java.util.List<String> rows = Cards.texts(list);
			// same counts consecutive identical polls. The first poll compares with null and gives
			// 0, a repeat gives 1, and any change resets it to 0.
			same[0] = rows.equals(last[0]) ? same[0] + 1 : 0;
			last[0] = rows;
			return same[0] > 10 && rows.contains("Wang Fang") && rows.contains("Li Ming");
		});
		return panel;
	}

	@Test
	public void listFollowsTheEditAndTheDeleteMadeFromTheDetail() throws Exception {
		Cards.store("Li Ming", "Acme", false);
		Cards.store("Wang Fang", "Beta", false);
		PanelActivity panel = panel();
		final ListView list = list(panel);
		// The child view index is the adapter position minus the first visible position, because
		// the ListView only holds children for the rows on screen.
		for (int pos = 0; pos < list.getCount(); pos++) {
			Object row = list.getItemAtPosition(pos);
			if (row instanceof SearchContactVO && "Li Ming".equals(((SearchContactVO) row).Name)) {
				list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
			}
		}
		// The tap only records the detail intent, so the screen is started by hand from the
		// panel's shadow.
		ContactDetailActivity detail = Cards.start(ContactDetailActivity.class, shadowOf(panel).getNextStartedActivity());
		assertEquals(2, ((ViewPager) detail.findViewById(R.id.viewpager_detail_card)).getAdapter().getCount());
		assertTrue(Cards.texts(detail).contains("Li Ming"));

		Cards.menu(detail, R.id.txt_dialog_edit);
		// The editor is started for a result; its intent is kept so the result can be handed back
		// to the detail screen later.
		ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
		ContactEditActivity editor = Cards.start(ContactEditActivity.class, edit.intent);
		// Edits the first organisation row through its item screen and saves that item into the
		// editor; the editor's menu save then writes the card.
		EditItemActivity company = ContactEditTest.editRow(editor, ContactEditTest.row(editor, R.id.lnr_edit_org, 0));
		((TextView) company.findViewById(R.id.edit_item_edit)).setText("Acme Ltd");
		ContactEditTest.saveItem(editor, company, 104);
		Cards.menu(editor, R.id.menu_edit);
		// The list refreshes off the main thread after the DB change, so the assertions wait for
		// the new company text first.
		Cards.until(() -> Cards.texts(list).contains("Acme Ltd"));
		assertTrue(Cards.texts(list).contains("Acme Ltd"));
		assertFalse(Cards.texts(list).contains("Acme"));

		// Delivers the editor's result to the detail screen, as the system would, before the
		// delete is made from that screen.
		shadowOf(detail).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		ContactDetailTest.delete(detail);
		Cards.until(() -> !Cards.texts(list).contains("Li Ming"));
		assertFalse(Cards.texts(list).contains("Li Ming"));
		assertTrue(Cards.texts(list).contains("Wang Fang"));
	}

	@Test
	public void voiceSearchWithOneHitOpensThatCard() throws Exception {
		Cards.store("Li Ming", "Acme", false);
		Cards.store("Wang Fang", "Beta", false);
		final PanelActivity panel = panel();
		// Delivers a recognised name straight to the panel's content fragment; one matching card
		// should open its detail screen with no further tap.
		panel.getSupportFragmentManager().findFragmentById(R.id.content_frame)
				.onActivityResult(1000, 1000, new Intent().putExtra("recog_result", "Wang Fang"));
		final Intent[] open = new Intent[1];
		// The detail start may come after a background search, so the started activity is polled
		// for instead of read once.
		Cards.until(() -> (open[0] = shadowOf(panel).getNextStartedActivity()) != null);
		ContactDetailActivity detail = Cards.start(ContactDetailActivity.class, open[0]);
		assertFalse(detail.isFinishing());
		assertTrue(Cards.texts(detail).contains("Wang Fang"));
	}
}
