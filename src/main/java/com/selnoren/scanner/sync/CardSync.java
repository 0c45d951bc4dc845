/*
 * Brings the contact store in line with the server and then starts group sync. sync compares the
 * polled asset's revision with the account's contact revision. If the server is newer, update
 * downloads the changes, writes and broadcasts each contact, then calls commit; otherwise commit
 * runs directly. commit uploads contacts not yet committed and marks them synced, and every path
 * out of it except an HTTP failure ends in next, which passes the remaining queue to GroupSync.
 * The fields are set in sync and read by the later callbacks, so sync must run first.
 */
package com.selnoren.scanner.sync;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.loopj.android.http.GsonHttpResponseHandler;
import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.db.accessor.ContactsContractEntities;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.L;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Queue;

import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class CardSync extends IAssetSync implements BroadcastAction { //同步名片

	private static final String TAG = "CardSync";
	private Gson gson = new Gson();

	/**
	 * The card entry is polled from this queue in sync, and what is left goes to GroupSync in
	 * next.
	 */
	private Queue<ResAssetRevision.Asset> assets;

	/**
	 * The server's card revision from the check; update copies it into mCardRevision once the
	 * download is applied.
	 */
	private int mRemoteRevision = 0;

	@Override
	public void sync(Queue<ResAssetRevision.Asset> assets) {
		this.assets = assets;
		// 获得本地的最大的名片版本
		mCardRevision = App.get().getKokAccount().getContactRevision();

		// 获得服务器下发的最新的版本
		ResAssetRevision.Asset asset = assets.poll();
		// 如果有最新的版本需要同步

		if (asset.rev > mCardRevision) {
			// For example, server rev 40 against local 35 downloads changes first, while an equal
			// or lower server rev goes straight to uploading local changes.
			mRemoteRevision = asset.rev;	
			update();
		} else {
			commit();
		}
	}

	@Override
	protected void next() {
		GroupSync groupSync = new GroupSync();
		groupSync.sync(assets);

	}

	@Override
	protected void update() {
		String token = App.get().getUserToken();
		// The request names the card asset (c) and the local revision read in sync.
		String url = String.format("sync/batch_update?token=%s&asset=c&client_revision=%s", token,
				mCardRevision);
		Type typeList = new TypeToken<ArrayList<Contact>>() {
		}.getType();
		KokHttpClient.get(url, "type_sync", null,
				new GsonHttpResponseHandler<ArrayList<Contact>>(typeList) {

					@Override
					public void onGsonSuccess(int statusCode,
							ArrayList<Contact> result) {
						// A null body skips the apply step and goes to commit without moving
						// mCardRevision to the remote value.
						if (result != null) {
							int size = result.size();
							Contact resultContact = null;
							for (Iterator<Contact> i = result.iterator(); i
									.hasNext();) {
								// Each contact adds 8/size, so a batch adds 8 in total: with 4
								// contacts each adds 2. An empty list never enters the loop and
								// adds nothing.
								float t = (float) 8 / size;
								App.progress += t;
								Contact syncContact = i.next();
								if (syncContact != null) {
									syncContact.setCreateTime(syncContact
											.getCreateTime() * 1000L);

									// 如果需要同步的名片
									if (!ArrayUtils.isEmpty(syncContact
											.getNameCards())) {
										// When the server lists name cards, they are replaced by a
										// single card whose pictures use the default local paths.
										// A path is set only where the first server card has that
										// picture, and if none of the three is set the server's
										// list is kept.
										ArrayList<ContactsContractEntities.NameCard> nameCards = new ArrayList<ContactsContractEntities.NameCard>();
										ContactsContractEntities.NameCard nameCard = new ContactsContractEntities.NameCard("",
												"", "");
										if (!TextUtils
												.isEmpty(syncContact
														.getFirstCardFrontPicture())) {
											nameCard.setFrontPicture(syncContact
													.getDefaultFrontPicPath());
										}
										if (!TextUtils
												.isEmpty(syncContact
														.getFirstCardBackPicture())) {
											nameCard.setBackPicture(syncContact
													.getDefaultBackPicPath());
										}
										if (!TextUtils
												.isEmpty(syncContact
														.getFirstCardThumbnail())) {
											nameCard.setThumbnail(syncContact
													.getDefaultThumbPicPath());
										}

										if (!TextUtils.isEmpty(nameCard
												.getFrontPicture())
												|| !TextUtils
														.isEmpty(nameCard
																.getBackPicture())
												|| !TextUtils
														.isEmpty(nameCard
																.getThumbnail())) {
											nameCards.add(nameCard);
											syncContact.setNameCards(nameCards);
										}
									}
									// Tracks the contact with the highest revision; revisions 41,
									// 44, 43 leave 44, which becomes the account's contact
									// revision after the loop.
									if (null == resultContact
											|| resultContact
													.getRevisionNumber() < syncContact
													.getRevisionNumber()) {
										resultContact = syncContact;
									}
									
									Intent intent = new Intent();
									
									L.d(TAG, "onGsonSuccess: " + Thread.currentThread().getId());
									
									switch (syncContact.getSyncStatus()) {

									case Constants.ADD_STATE: // 添加名片
										L.i(TAG, "Constants.ADD_STATE: "
												+ syncContact.getId());
										// Any existing synced copy is removed before the server
										// version is stored. When no row was removed, a line with
										// the time, action and sync id is appended to
										// addContact.txt on the SD card; delete and modify do the
										// same.
										int c = DB.get().delSyncContact(
												syncContact);
										if (c < 1) {
											L.writeFile(
													Constants.SDCARD
															+ "/addContact.txt",
													new Date().toString()
															+ " add "
															+ syncContact
																	.getSyncId()
															+ " :" + c);
										}

										// Extra sync state 1 is set on every contact written from
										// the server, here and in the modify case.
										syncContact.setSyncExtraState(1);
										DB.get().addContactFromSync(
												syncContact);
								
										// Listeners get the local id for adds, the sync id for
										// deletes, and both ids for edits.
										intent.setAction(SERVER_ADD);
										intent.putExtra("contact_id", syncContact.getId());
										App.get().sendBroadcast(intent);
										break;

									case Constants.DELETE_STATE: // 删除名片
										L.i(TAG, "Constants.DELETE_STATE: "
												+ syncContact.getSyncId());
										c = DB.get().delSyncContact(syncContact);
										if (c < 1) {

											L.writeFile(
													Constants.SDCARD
															+ "/addContact.txt",
													new Date().toString()
															+ " del "
															+ syncContact
																	.getSyncId()
															+ " :" + c);
										}
										
										intent.setAction(SERVER_DELETE);
										intent.putExtra("contact_scid", syncContact.getSyncId());
										App.get().sendBroadcast(intent);
										break;

									case Constants.MODIFY_STATE: // 修改名片

										// A modify is applied as delete plus re-insert, like an
										// add, but it is broadcast as SERVER_EDIT.
										c = DB.get().delSyncContact(syncContact);
										if (c < 1) {
																						
											L.writeFile(
													Constants.SDCARD
															+ "/addContact.txt",
													new Date().toString()
															+ " mod "
															+ syncContact
																	.getSyncId()
															+ " :" + c);
										}
										syncContact.setSyncExtraState(1);
										DB.get().addContactFromSync(
												syncContact);
										L.i(TAG, "Constants.MODIFY_STATE: "
												+ syncContact.getId());
										// 广播出去，通知相应更新数据
										intent.setAction(SERVER_EDIT);
										intent.putExtra("contact_scid", syncContact.getSyncId());
										intent.putExtra("contact_id", syncContact.getId());
										App.get().sendBroadcast(intent);
										break;

									// Other states are not written, though they still count toward
									// progress and the highest revision.
									default:
										break;
									}
								}
							}
							// 设置本地名片的数据
							if (resultContact != null) {
								App.get()
										.getKokAccount()
										.setContactRevision(
												resultContact
														.getRevisionNumber());
							}
							// After applying, commit looks for local changes relative to the
							// server's revision instead of the old local one.
							mCardRevision = mRemoteRevision;
							commit();
						} else {
							commit();
						}
					}

				});
	}

	@Override
	protected void commit() {		
		// These contacts are both the upload body and the list marked as committed once the post
		// succeeds.
		final ArrayList<Contact> contacts = DB.get().getUncommitedContacts(
				mCardRevision);//获取同步信息
		
		// Progress is raised to at least 16 before moving on: 12.4 becomes 16 plus a random
		// fraction below 1, while 17.0 stays.
		if (ArrayUtils.isEmpty(contacts)) {
			if(App.progress < 16){
				App.progress = (float) Math.random() + 16;
			}
			next();
		} else {
			String jsonBody = gson.toJson(contacts);
			StringEntity stringEntity = null;
			try {
				// If the UTF-8 entity cannot be built, stringEntity stays null and the upload is
				// skipped below.
				stringEntity = new StringEntity(jsonBody, "UTF-8");
				stringEntity.setContentType("application/json");
				stringEntity.setContentEncoding(new BasicHeader("Content-Type",
						"application/json"));
			} catch (UnsupportedEncodingException e) {
				L.printStackTrace(e);
			}
			if (null == stringEntity) {
				if(App.progress < 16){
					App.progress = (float) Math.random() + 16;
				}
				next();
			} else {
				String token = App.get().getUserToken();
				String asset = "card";
				// This is the account's revision, which update may just have raised to the highest
				// downloaded revision.
				String revision = String.valueOf(App.get().getKokAccount()
						.getContactRevision());
				String url = String.format("sync/batch_commit?token=%s&asset=%s&client_revision=%s&client_id=%s", token,
						asset, revision, MsgService.clientId);

				KokHttpClient
				.post(App.get(),
						url,
						"type_sync",
						stringEntity,
						null,
						new GsonHttpResponseHandler<String>(
								String.class) {

							@Override
							public void onGsonSuccess(
									int statusCode, String result) {
								Contact resultContact = null;
								for (Iterator<Contact> i = contacts
										.iterator(); i.hasNext();) {

									float t = (float) 8
											/ contacts.size();
									App.progress += t;
									Contact localContact = i.next();
									if (localContact != null) {

										if (null == resultContact
												|| resultContact
														.getRevisionNumber() < localContact
														.getRevisionNumber()) {
											resultContact = localContact;
										}

										// After the upload, status 2 contacts are removed; all
										// others get status 0 and have their sync state and
										// revision saved.
										if (localContact
												.getSyncStatus()
												.intValue() == 2) {
											DB.get().delSyncContact(
													localContact);
										} else {
											localContact
													.setSyncStatus(0);
											DB.get()
													.updateSyncStateAndRevision(
															localContact);
										}
									}
								}
								// 设置本地名片的数据
								if (resultContact != null) {
									App.get()
											.getKokAccount()
											.setContactRevision(
													resultContact
															.getRevisionNumber());
								}
								
								if(App.progress < 16){
									App.progress = (float) Math.random() + 16;
								}
								next();
							}

							@Override
							public void onHttpFailure(
									HttpResponseException error,
									String errMsgString) {
								// Only a 409 response schedules anything: SyncService is started
								// again 5000 ms later on the main thread. next is not called here,
								// so GroupSync does not run after a failed upload.
								if (error.getStatusCode() == 409){
									Handler handler = new Handler(Looper.getMainLooper());
									handler.postDelayed(new Runnable(){
										@Override
										public void run() {
											App.get().startService(SyncService.getIntent(App.get()));
										}
									}, 5000);
								}
							}

						});
			}
		}
	}


}
