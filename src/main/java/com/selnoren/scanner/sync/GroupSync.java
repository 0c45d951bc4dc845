/*
 * Does for groups what CardSync does for contacts. sync polls the next queued asset and compares
 * its revision with the account's group revision. update downloads and applies server groups and
 * broadcasts GROUP_CHANGE, while commit uploads local group changes and marks them synced. Every
 * commit path that reaches next first adds about 2 to App.progress. next ends the run with
 * progress 100 when the queue is empty, and otherwise starts ImageSync.
 */
package com.selnoren.scanner.sync;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.loopj.android.http.GsonHttpResponseHandler;
import com.selnoren.scanner.App;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Group;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.L;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;

import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class GroupSync extends IAssetSync {

	private Gson gson = new Gson();

	private int mRemoteRevision = 0;

	/**
	 * This is the queue left over by CardSync; only next reads it, to decide whether image sync
	 * follows.
	 */
	private Queue<ResAssetRevision.Asset> assets = null;

	@Override
	public void sync(Queue<ResAssetRevision.Asset> assets) {
		this.assets = assets;
		mGroupRevision = App.get().getKokAccount().getGroupRevision();
		// 获得服务器下发的最新的版本
		ResAssetRevision.Asset asset = assets.poll();
		// The same choice as in CardSync: a newer server group revision downloads first, otherwise
		// only local changes are uploaded.
		if (asset.rev > mGroupRevision) {
			mRemoteRevision = asset.rev;
			update();
		} else {
			commit();
		}
	}

	@Override
	protected void update() {
		String token = App.get().getUserToken();
		String url = String.format("sync/batch_update?token=%s&asset=g&client_revision=%s", token,
				mGroupRevision);

		Type typeList = new TypeToken<ArrayList<Group>>() {
		}.getType();
		KokHttpClient.get(url, "type_sync", null,
				new GsonHttpResponseHandler<ArrayList<Group>>(typeList) {

					@Override
					public void onGsonSuccess(int statusCode,
							ArrayList<Group> result) {
						// The group with the highest revision seen sets the account's group
						// revision after the loop.
						Group resultGroup = null;
						for (Iterator<Group> i = result.iterator(); i.hasNext();) {
							Group g = i.next();
							if (null != g) {
								if (null == resultGroup
										|| resultGroup.getRevisionNumber() < g
												.getRevisionNumber()) {
									resultGroup = g;
								}
								switch (g.getSyncStatus()) {
								// Status 3 falls through to the status 1 handling: any synced copy
								// is deleted, the group is stored with status 0, and its sync
								// state and relationships are written.
								case 3: // 每次update的时候是删除本地最新的数据

								case 1: // 添加分组

									DB.get().deleteSyncGroup(g);
									g.setSyncStatus(0);
									// 将新的分组添加到本地
									DB.get().createGroup(g);
									DB.get().updateGroupSyncState(g);
									DB.get().updateRelationship(g);
									break;

								case 2: // 删除分组
									DB.get().deleteGroup(g);
									break;

								default:
									break;
								}
							}
						}
						if (resultGroup != null) {
							App.get()
									.getKokAccount()
									.setGroupRevision(
											resultGroup.getRevisionNumber());
						}
						// 同时还需要重新设置
						mGroupRevision = mRemoteRevision;

						// 发送广播通知update
						Intent intentGroup = new Intent(GROUP_CHANGE);
						// The broadcast is sent once per download, after all groups are applied
						// and before local changes are uploaded.
						App.get().sendBroadcast(intentGroup);
						commit();
					}

				});
	}

	@Override
	protected void commit() {
		// 如果执行到这里的话，说明上次已经从服务器获取到最新的分组名
		final ArrayList<Group> groups = DB.get()
				.getUncommitedGroups(mGroupRevision);
		if (ArrayUtils.isEmpty(groups)) {
			// random()*0.6 - 0.3 lies in [-0.3, 0.3), so progress rises by 1.7 to 2.3, as in the
			// other branches.
			float t = (float) Math.random() * 0.6f - 0.3f;
			App.progress += t + 2;
			next();
		} else {
			String jsonBody = gson.toJson(groups);
			StringEntity stringEntity = null;
			try {
				stringEntity = new StringEntity(jsonBody, "UTF-8");
				stringEntity.setContentType("application/json");
				stringEntity.setContentEncoding(new BasicHeader("Content-Type",
						"application/json"));
			} catch (UnsupportedEncodingException e) {
				L.printStackTrace(e);
			}
			// A null entity means the body could not be encoded; the upload is skipped and the run
			// continues with next.
			if (null == stringEntity) {
				float t = (float) Math.random() * 0.6f - 0.3f;
				App.progress += t + 2;
				next();
			} else {
				String token = App.get().getUserToken();
				String revision = String.valueOf(App.get().getKokAccount()
						.getGroupRevision());
				// The revision sent is the account's, which update may already have raised.
				String url = String.format("sync/batch_commit_group?token=%s&client_revision=%s&client_id=%s",
						token, revision, MsgService.clientId);

				KokHttpClient.post(App.get(), url, "type_sync",
						stringEntity, null,
						new GsonHttpResponseHandler<String>(String.class) {

							@Override
							public void onGsonSuccess(int statusCode,
									String result) {
								Group resultGroup = null;
								for (Iterator<Group> i = groups.iterator(); i
										.hasNext();) {
									Group g = i.next();
									if (null == g) {
										continue;
									}
									if (null == resultGroup
											|| resultGroup.getRevisionNumber() < g
													.getRevisionNumber()) {
										resultGroup = g;
									}
									// Status 2 groups lose their synced copy, and all others are
									// reset to status 0; both then have their sync state saved.
									if (g.getSyncStatus() == 2) // 删除状态被更新
									{
										DB.get().deleteSyncGroup(g);
									} else {
										// 如果不存在分组名的修改的话，就直接将其同步状态重置为正常状态
										g.setSyncStatus(0);
									}
									// 更新分组状态，同时更新version
									DB.get().updateGroupSyncState(g);
								}
								// 更新本地分组名最新的版本号
								if (resultGroup != null) {
									App.get()
											.getKokAccount()
											.setGroupRevision(
													resultGroup
															.getRevisionNumber());
								}
								float t = (float) Math.random() * 0.6f - 0.3f;
								App.progress += t + 2;
								next();
							}

							@Override
							public void onHttpFailure(
									HttpResponseException error,
									String errMsgString) {
								// Only a 409 restarts SyncService, 5000 ms later on the main
								// thread; next is not called on this path.
								if (error.getStatusCode() == 409) {
									Handler handler = new Handler(
											Looper.getMainLooper());
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											App.get().startService(
													SyncService.getIntent(App
															.get()));
										}
									}, 5000);
								}
							}

						});
			}
		}
	}

	@Override
	protected void next() {
		// 如果之前传入的assets为空对象的话，直接返回
		if (assets == null || assets.isEmpty()) {
			// With an empty queue, as when only card and group were queued, the run ends here with
			// progress 100 and isSync cleared.
			App.progress = 100;
			App.isSync = false;
		} else {

			ImageSync imageSync = new ImageSync();

			// ImageSync is given null, not the remaining queue.
			imageSync.sync(null);

		}

	}

}
