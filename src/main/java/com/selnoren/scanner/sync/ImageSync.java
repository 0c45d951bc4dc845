/*
 * Downloads and uploads contact card images against the sync server, one request at a time. sync
 * builds two queues of image entries from the database, drains the download queue, then the upload
 * queue, with each request's onFinish starting the next, and finally clears App.isSync. Each entry
 * is a map of sync id, local path and image type. Each finished request adds an equal share of the
 * remaining progress to App.progress. updateLocalImage is a separate one-shot download of a single
 * image that uses no queue.
 */
package com.selnoren.scanner.sync;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.GsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.Env;
import com.selnoren.scanner.util.L;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class ImageSync extends IAssetSync {
	private static final String SYNC_CID = "sync_cid";
	private static final String PIC_PATH = "pic_path";
	private static final String IMAGE_TYPE = "image_type";
	private static final String FRONT_TYPE = "f";
	private static final String BACK_TYPE = "b";
	private static final String THUMB_TYPE = "t";
	
	private Queue<HashMap<String, String>> uploadQueue = new LinkedList<HashMap<String, String>>();
	private Queue<HashMap<String, String>> downloadQueue = new LinkedList<HashMap<String, String>>();
	/**
	 * Share of App.progress added per finished image; it is static, so the latest sync call
	 * overwrites it.
	 */
	private static float mEachPicProgress;

	@Override
	public void sync(Queue<ResAssetRevision.Asset> queue) {
		if(!Env.isSdCardAvailable()) {
			// With no SD card nothing is queued. The toast goes through the main looper so it
			// shows even when sync is called from a worker thread, and both flags are set so the
			// run reads as finished.
			new Handler(Looper.getMainLooper()) {
				@Override
                public void handleMessage(Message msg) {
                	Common.shortToast(R.string.sync_sdcard_unavailable);
                }
			}.sendEmptyMessage(0);
			App.progress = 100;
			App.isSync = false;
		} else {
			ArrayList<Contact> contacts = DB.get().getUnupdatedImages();
			fillQueue(downloadQueue, contacts);
			contacts = DB.get().getUncommitedImages();
			fillQueue(uploadQueue, contacts);
			// Splits what is left of the progress bar evenly over every queued image; for example,
			// progress 40 with 2 downloads and 2 uploads gives 15 per image.
			mEachPicProgress = (100 - App.progress) / (uploadQueue.size() + downloadQueue.size());
			// update starts the chain with downloads; commit runs uploads only once the download
			// queue is empty.
			update();
		}
	}
	
	@Override
	protected void update() {
		doDownloadFile();
	}
	
	/**
	 * Adds up to three entries per contact, in back, thumbnail, front order, each only when the
	 * contact's first card has that picture set. The stored path is the contact's default path for
	 * that type.
	 */
	private void fillQueue(Queue<HashMap<String, String>> queue, ArrayList<Contact> contacts) {
		for (Contact contact : contacts) {
			if(!TextUtils.isEmpty(contact.getFirstCardBackPicture())) {
				HashMap<String, String> back = new HashMap<String, String>();
				back.put(SYNC_CID, contact.getSyncId());
				back.put(PIC_PATH, contact.getDefaultBackPicPath());
				back.put(IMAGE_TYPE, BACK_TYPE);
				queue.offer(back);
			}
			if(!TextUtils.isEmpty(contact.getFirstCardThumbnail())) {
				HashMap<String, String> thumb = new HashMap<String, String>();
				thumb.put(SYNC_CID, contact.getSyncId());
				thumb.put(PIC_PATH, contact.getDefaultThumbPicPath());
				thumb.put(IMAGE_TYPE, THUMB_TYPE);
				queue.offer(thumb);
			}
			if(!TextUtils.isEmpty(contact.getFirstCardFrontPicture())) {
				HashMap<String, String> front = new HashMap<String, String>();
				front.put(SYNC_CID, contact.getSyncId());
				front.put(PIC_PATH, contact.getDefaultFrontPicPath());
				front.put(IMAGE_TYPE, FRONT_TYPE);
				queue.offer(front);
			}
		}
	}
	
	@Override
	protected void commit() {
		doUploadFile();
	}

	/**
	 * Handles one entry, then re-enters itself, directly for a skipped entry or from onFinish
	 * after a request, so only one request is in flight. An empty queue hands over to the upload
	 * phase.
	 */
	private void doDownloadFile() {
		if(downloadQueue.isEmpty()) {
			commit();
		} else {
			final HashMap<String, String> map = downloadQueue.poll();
			if(map.isEmpty()) {
				doDownloadFile();
			} else {
				String token = App.get().getUserToken();
				final String url;
				// Front images are requested without a type parameter; back and thumbnail requests
				// add type=b or type=t.
				if (map.get(IMAGE_TYPE).equals(FRONT_TYPE)) {
					url = String.format("sync/download?token=%s&sync_cid=%s", token, map.get(SYNC_CID));
				} else {
					url = String.format("sync/download?token=%s&sync_cid=%s&type=%s", token, 
							map.get(SYNC_CID), map.get(IMAGE_TYPE));
				}
				// The body goes to a .tmp file beside the target and is renamed after the flush,
				// so the final path appears only after a complete write.
				final File pic = new File(map.get(PIC_PATH)+".tmp");
				// Thumbnails are always fetched again; a front or back image whose file already
				// exists is only marked as state 0, with no request.
				if (!map.get(IMAGE_TYPE).equals(THUMB_TYPE) && new File(map.get(PIC_PATH)).exists()) {
					// 背面或正面图片，并且已经下载且存在则直接更新图片状态
					DB.get().updateImageState(map.get(SYNC_CID), 0);
					doDownloadFile();
				} else {
					File file = new File(Constants.PIC_PATH_IN_SDCARD);
					if(!file.exists())
						file.mkdirs();
					KokHttpClient.get(url, KokHttpClient.TYPE_SYNC, null, new BinaryHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, byte[] binaryData) {
							L.d("ImageSync", "onSuccess: " + Thread.currentThread().getId());
							// An empty or missing body writes nothing; onFinish still runs, so
							// progress advances and the chain continues.
							if(binaryData == null || binaryData.length == 0) {
								return;
							}
							OutputStream out = null;
							try {
								pic.createNewFile();
								out = new FileOutputStream(pic);
								out.write(binaryData);
								out.flush();
								pic.renameTo(new File(map.get(PIC_PATH)));
								if (map.get(IMAGE_TYPE).equals(FRONT_TYPE)) {
									// 如果为正面图片，更新状态
									DB.get().updateImageState(map.get(SYNC_CID), 0);
								}
								Intent intent = new Intent("scanner.action.picture_change");
								intent.putExtra("contact_scid", map.get(SYNC_CID));
								intent.putExtra("update_image_type", map.get(IMAGE_TYPE));
								App.get().sendBroadcast(intent);
							} catch (Exception e) {
								L.printStatckTrack(e);
							} finally {
								try {
									if(out != null)
										out.close();
								} catch (IOException e) {
									L.printStatckTrack(e);
								}
							}
						}
						@Override
						public void onFailure(Throwable error, String content) {
						}
						@Override
						public void onFinish() {
							// onFinish runs after success or failure, so a failed download still
							// counts. The sum is capped at 100; for example, 95 plus a share of 10
							// gives 100.
							if(App.progress + mEachPicProgress > 100)
								App.progress = 100;
							else 
								App.progress = App.progress + mEachPicProgress;
							doDownloadFile();
						}
					});
				}
			}
		}
	}

	/**
	 * Uploads entries one at a time in the same chained way; an empty queue forces progress to 100
	 * and next ends the sync.
	 */
	private void doUploadFile() {
		if(uploadQueue.isEmpty()) {
			App.progress = 100;
			next();
		} else {
			final HashMap<String, String> map = uploadQueue.poll();
			if(map.isEmpty()) {
				doUploadFile();
			} else {
				File file = new File(map.get(PIC_PATH));
				// An entry whose file is missing or cannot be attached is skipped with no request
				// and no progress step.
				if(file.exists()) {
					RequestParams params = null;
					try {
						params = new RequestParams();
						params.put("file", file);
					} catch (FileNotFoundException e) {
						L.printStackTrace(e);
						doUploadFile();
						return;
					}
					String token = App.get().getUserToken();
					// clientId is the static value MsgService set when it last subscribed.
					String url = String.format("sync/upload?token=%s&client_id=%s", token, MsgService.clientId);
					KokHttpClient.post(url, KokHttpClient.TYPE_SYNC, params, new GsonHttpResponseHandler<String>(String.class) {
						@Override
						public void onGsonSuccess(final int statusCode, final String fixedCid) {
							// The type is read from the file name here: paths ending in _t.jpg or
							// _b.jpg count as thumbnail or back, and any other path counts as
							// front. Only front uploads update the image state and log the
							// response.
							if(!map.get(PIC_PATH).endsWith("_t.jpg") && !map.get(PIC_PATH).endsWith("_b.jpg")) { 
								// 如果为正面图片，更新状态
								DB.get().updateImageState(map.get(SYNC_CID), 0);
								L.writeFile(Constants.SDCARD + "/image_state.txt", map.get(SYNC_CID) + " | " + statusCode + " | " + fixedCid);
							}
						}
						@Override
						public void onFinish() {
							if(App.progress + mEachPicProgress > 100)
								App.progress = 100;
							else 
								App.progress = App.progress + mEachPicProgress;
							doUploadFile();
						}
					});
				} else {
					doUploadFile();
				}
			}
		}
	}

	@Override
	protected void next() {
		App.isSync = false;
	}
	
	/**
	 * The type f, b or t picks the URL and the contact's default path. On success the file is
	 * written through a .tmp file, a front image is marked as state 0 and the change is broadcast.
	 * No progress is touched and completion starts nothing else.
	 */
	public static void updateLocalImage(final String imageType, final Contact contact) {
		String token = App.get().getUserToken();
		String url = "";
		String newPath = "";
		if (FRONT_TYPE.equals(imageType)) {
			url = String.format("sync/download?token=%s&sync_cid=%s", token, contact.getSyncId());
			newPath = contact.getDefaultFrontPicPath();
		} else if (BACK_TYPE.equals(imageType)) {
			url = String.format("sync/download?token=%s&sync_cid=%s&type=%s", token, 
					contact.getSyncId(), imageType);
			newPath = contact.getDefaultBackPicPath();
		} else if (THUMB_TYPE.equals(imageType)) {
			url = String.format("sync/download?token=%s&sync_cid=%s&type=%s", token, 
					contact.getSyncId(), imageType);
			newPath = contact.getDefaultThumbPicPath();
		}
		final String finalPath = newPath;
		final File pic = new File(newPath+".tmp");
		File file = new File(Constants.PIC_PATH_IN_SDCARD);
		if(!file.exists())
			file.mkdirs();
		KokHttpClient.get(url, KokHttpClient.TYPE_SYNC, null, new BinaryHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, byte[] binaryData) {
				if(binaryData == null || binaryData.length == 0)
					return;
				OutputStream out = null;
				try {
					pic.createNewFile();
					out = new FileOutputStream(pic);
					out.write(binaryData);
					out.flush();
					pic.renameTo(new File(finalPath));
					if (imageType.equals(FRONT_TYPE)) {
						// 如果为正面图片，更新状态
						DB.get().updateImageState(contact.getSyncId(), 0);
					}
					Intent intent = new Intent("scanner.action.picture_change");
					intent.putExtra("contact_scid", contact.getSyncId());
					intent.putExtra("update_image_type", imageType);
					App.get().sendBroadcast(intent);
				} catch (Exception e) {
					L.printStatckTrack(e);
				} finally {
					try {
						if(out != null)
							out.close();
					} catch (IOException e) {
						L.printStatckTrack(e);
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
			}
			
			@Override
			public void onFinish() {
			}
		});
	}
}
