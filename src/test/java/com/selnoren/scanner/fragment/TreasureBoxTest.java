/*
 * Opens the panel's treasure box page through the Nav helper and checks that its grid shows the
 * names from the treasure_names array, in that order. It then clicks the import, export and share
 * items in turn and reads each started intent from the panel's shadow. For import, the test feeds
 * the activity result straight back into the fragment and checks the toast that follows.
 */
package com.selnoren.scanner.fragment;

import static com.selnoren.scanner.CardsFixture.clickItemWithId;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.selnoren.scanner.App;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.export.ExportContactActivity;
import com.selnoren.scanner.importContact.ImportFromSystemActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The treasure box nav row: import, export, backup, restore and share the app. */
@RunWith(RobolectricTestRunner.class)
public class TreasureBoxTest {

	@Test
	public void itsItemsStartImportExportAndShare() {
		PanelActivity panel = Nav.panel().get();
		TreasureBoxFragment box = (TreasureBoxFragment) Nav.open(panel, R.drawable.nav_treasure_box_selector);
		GridView grid = (GridView) box.getView().findViewById(R.id.treasure_box_gridview);
		assertEquals(Arrays.asList(App.get().getResources().getStringArray(R.array.treasure_names)),
				Nav.texts(grid));

		clickItemWithId(grid, R.drawable.tb_import);
		// getNextStartedActivity takes the started intents off a queue in order, so each click is
		// checked before the next one is made.
		Intent started = shadowOf(panel).getNextStartedActivity();
		assertEquals(ImportFromSystemActivity.class.getName(), started.getComponent().getClassName());
		// The fragment gets the result directly, with request code 0 and no data, as if the import
		// screen had finished successfully.
		box.onActivityResult(0, Activity.RESULT_OK, null);
		assertEquals(App.get().getString(R.string.import_success), ShadowToast.getTextOfLatestToast());

		clickItemWithId(grid, R.drawable.tb_export);
		assertEquals(ExportContactActivity.class.getName(),
				shadowOf(panel).getNextStartedActivity().getComponent().getClassName());

		clickItemWithId(grid, R.drawable.tb_share);
		Intent chooser = shadowOf(panel).getNextStartedActivity();
		// Share starts a chooser, so the send intent sits inside the chooser's EXTRA_INTENT extra
		// and is not itself the started intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(App.get().getString(R.string.detail_sharing_message), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
