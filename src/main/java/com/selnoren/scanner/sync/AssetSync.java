/*
 * Starts a sync run by reading the account's contact and group revisions and asking the server,
 * through sync/check_update, which asset revisions exist. It sorts the returned assets as card,
 * then group, then image, and hands them as a queue to CardSync, which later passes what is left
 * of the queue to GroupSync. The run's state lives in the shared App.progress and App.isSync
 * fields. Passing false to sync keeps only the first two sorted assets, so GroupSync finds the
 * queue empty and ends the run instead of starting ImageSync.
 */
package com.selnoren.scanner.sync;

import com.loopj.android.http.GsonHttpResponseHandler;
import com.selnoren.scanner.App;
import com.selnoren.scanner.model.KokAccount;
import com.selnoren.scanner.util.L;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AssetSync {

	private boolean mSyncImage = true;

	public void sync(boolean isSyncImage) {
		// Progress starts just above zero before the network check; later steps in CardSync and
		// GroupSync add to it.
		App.progress = 0.1f;
		mSyncImage = isSyncImage;
		checkUpdate();
	}

	private void checkUpdate() {
		String token = App.get().getUserToken();
		KokAccount kokAccount = App.get().getKokAccount();
		int cardRevision;
		// A NullPointerException here, as when getKokAccount returns null, ends the run at once:
		// isSync is cleared, progress jumps to 100 and no request is sent.
		try {
			cardRevision = kokAccount.getContactRevision();
		} catch (NullPointerException e) {
			App.isSync = false;
			App.progress = 100;
			return;
		}
		int groupRevision = kokAccount.getGroupRevision();
		// The image revision is sent as 0 in every check, giving a query such as
		// asset_rev=c:12,g:3,i:0.
		int imageRevison = 0;

		String url = String.format(
				"sync/check_update?token=%s&asset_rev=c:%s,g:%s,i:%s", token, cardRevision, groupRevision,
				imageRevison);

		KokHttpClient.get(url, "type_sync", null,
				new GsonHttpResponseHandler<ResAssetRevision>(
						ResAssetRevision.class) {
					@Override
					public void onGsonSuccess(int statusCode,
							ResAssetRevision result) {
						L.d("LoginActivity",
								String.format("%s %s", statusCode, result));
						// 对assets张换顺序, 先update　contact, 再update group, 最后才是image
						Collections.sort(result.assets,
								new Comparator<ResAssetRevision.Asset>() {
									@Override
									public int compare(ResAssetRevision.Asset lhs, ResAssetRevision.Asset rhs) {
										// Card goes before group or image, and group goes before
										// image; other pairs fall back to name order, which gives
										// the same result for these three names, so [image, card,
										// group] sorts to [card, group, image].
										if ("card".equals(lhs.name)
												&& ("group".equals(rhs.name) || "image"
														.equals(rhs.name))) {
											return -1;
										} else if ("group".equals(lhs.name)
												&& "image".equals(rhs.name)) {
											return -1;
										} else {
											return lhs.name.compareTo(rhs.name);
										}
									}
								});
						List<ResAssetRevision.Asset> assets;
						if (mSyncImage) {
							assets = result.assets;
						} else {
							// Without images, only the first two sorted entries go into the queue;
							// CardSync and GroupSync each poll one of them.
							assets = result.assets.subList(0, 2);
						}
						Queue<ResAssetRevision.Asset> queue = new LinkedList<ResAssetRevision.Asset>();
						for (Iterator<ResAssetRevision.Asset> i = assets
								.iterator(); i.hasNext();) {
							ResAssetRevision.Asset asset = i.next();
							queue.offer(asset);
						}
						// t lies in [-0.3, 0.3), so the check adds between 1.7 and 2.3 to
						// progress; with t = 0, 0.1 becomes 2.1.
						float t = (float) Math.random() * 0.6f - 0.3f;
						App.progress += t + 2;

						// The queue is consumed in order: CardSync polls its entry first and later
						// hands the same queue to GroupSync.
						CardSync cardSync = new CardSync();
						cardSync.sync(queue);
					}
				});
	}

}
