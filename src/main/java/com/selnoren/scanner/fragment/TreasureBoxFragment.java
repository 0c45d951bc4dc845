/*
 * Runs the toolbox grid screen, whose tiles import or export contacts, back up or restore data on
 * the SD card, or share a text message. Tiles come from two parallel resource arrays of names and
 * icons. Each tile's adapter id is its icon's drawable id, and the click listener switches on that
 * id. Backup and restore run through BackupSingleton and report back only through mHandler.
 * mHandler dismisses the shared progressDialog and clears the busy flag. The two flags
 * mIsBackingup and mIsRestoring keep a backup and a restore from starting on top of each other.
 */
package com.selnoren.scanner.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.backup.BackupSingleton;
import com.selnoren.scanner.db.backup.IAssets;
import com.selnoren.scanner.export.ExportContactActivity;
import com.selnoren.scanner.importContact.ImportFromSystemActivity;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.util.Env;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.widget.CustomizedDialog;

import java.io.File;
import java.util.ArrayList;

public class TreasureBoxFragment extends SherlockFragment {
	private static final String TAG = "TreasureBoxFragment";
	/**
	 * Set when a backup starts and cleared by mHandler on its completion code; restore() refuses
	 * to start while it is true.
	 */
	private boolean mIsBackingup = false;
	/**
	 * Set when the user confirms a restore version and cleared by mHandler on a restore result;
	 * backup() refuses to start while it is true.
	 */
	private boolean mIsRestoring = false;
	/**
	 * Remembers the last chosen backup version across dialogs, so the next chooser opens with it
	 * preselected.
	 */
	private int selectedIndex = 0;
	private LayoutInflater mInflater;
	private String[] mItemNames;
	private TypedArray mItemIcons;
	private GridView mGridView;
	private ArrayList<AdapterItem> items;
	private TreasureBoxAdapter adapter;
	private ProgressDialog progressDialog;
	private ActionBarCenterViewUtil mActionBarCenterViewUtil;
	private View rootView;
	private Resources resources;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((PanelActivity)getSherlockActivity()).setContent(this);
	    ((PanelActivity)getSherlockActivity()).getSupportActionBar().setLogo(R.drawable.nav_menu_selector);
	    rootView = inflater.inflate(R.layout.treasure_box, null);
	    resources = getResources();
	    mInflater = inflater;
	    mGridView = (GridView) rootView.findViewById(R.id.treasure_box_gridview);
	    initItems();
	    adapter = new TreasureBoxAdapter();
	    mGridView.setAdapter(adapter);
	    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id is the tile's icon drawable id from getItemId, so tiles are picked by
				// icon, not by position; an icon not listed here does nothing.
				switch ((int)id) {
				case R.drawable.tb_import:
					Intent intent = new Intent(getActivity(), ImportFromSystemActivity.class);
					startActivityForResult(intent, 0);
					break;
				case R.drawable.tb_export:
					Intent exportIntent = new Intent(getActivity(), ExportContactActivity.class);
					startActivityForResult(exportIntent, 0);
					break;
				case R.drawable.tb_backup:
					backup();
					break;
				case R.drawable.tb_restore:
					restore();
					break;
				case R.drawable.tb_share:
					share();
					break;
				default:
					break;
				}
			}
		});
	    mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
	    mActionBarCenterViewUtil.addActionbarMiddleView(getActivity(), R.string.treasure_box);
	    return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Import and export both use request code 0, so the import-success toast depends only on a
		// RESULT_OK from either activity.
		switch (resultCode) {
		case Activity.RESULT_OK:
			shortToast(R.string.import_success);
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroyView() {
		mActionBarCenterViewUtil.removeActionbarMiddleView();
		super.onDestroyView();
	}

	/**
	 * Pairs name i with icon i, so the two arrays must list tiles in the same order; an entry that
	 * is not a resource gets icon id -1.
	 */
	private void initItems() {
		items = new ArrayList<AdapterItem>();
		mItemNames = resources.getStringArray(R.array.treasure_names);
		mItemIcons = resources.obtainTypedArray(R.array.treasure_icons);
		for(int i = 0; i < mItemNames.length; i++) {
			items.add(new AdapterItem(mItemIcons.getResourceId(i, -1), mItemNames[i]));
		}
	}
	
	private void share() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.addCategory("android.intent.category.DEFAULT");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_extra_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.detail_sharing_message));
		// The chooser is a separate activity, and this flag lets the target app open in its own
		// task.
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.card_setting_sharing_title)));
	}
	
	private void restore() {
		L.d(TAG, "restore start");
		// Checks storage first, then refuses a restore while a backup is still writing.
		if (!Env.isSdCardAvailable()) {
			shortToast(R.string.card_setting_restore_pls_check_sdcard);
			return;
		}
		if (mIsBackingup) {
			shortToast(R.string.card_setting_is_backing_up);
		} else {
			// start the restoring process
			alertBeforeStart();
		}
	}
	
	private void alertBeforeStart() {
		// Shows a warning first; the version chooser opens only if the user accepts it.
		CustomizedDialog.Builder(getActivity(), 
				getString(R.string.hint),
    			getString(R.string.hint_before_restore), 
				new CustomizedDialog.CustomizeDialogClickListener() {
            		@Override
            		public void onPositiveClick(View v, Dialog dialog) {
            			dialog.dismiss();
            			final BackupSingleton backup = BackupSingleton.get();
            			final String[] backupFolderNames = backup.listBackFolderNames();
            			// With no folders under the backup directory there is nothing to choose,
            			// so the user is told to back up first.
            			if (backupFolderNames == null || backupFolderNames.length == 0) {
            				shortToast(R.string.card_setting_restore_pls_backup_first);
            				return;
            			}
            			// Resets a stale choice, for example index 2 left over after the three
            			// saved copies drop to two.
            			if (selectedIndex >= backupFolderNames.length) {
            				selectedIndex = 0;
            			}
            			final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
            			.setTitle(R.string.card_setting_restore_pls_choose_version)
            			.setSingleChoiceItems(backupFolderNames, selectedIndex, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectedIndex = which;
							}
						})
           		     	// "RESTORE"
           		     	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
           		     		@Override
           		     		public void onClick(DialogInterface dialog, int which) {
           		     			// Ignores a second OK while a restore is running, so only one
           		     			// restore and one progress dialog start at a time.
           		     			if (!mIsRestoring) {
           		     				L.d(TAG, "PositiveButton onClick");
               		     			showRestoreProgressDialog();
               		     			mIsRestoring = true;
               		     			String selectedFolderName = backupFolderNames[selectedIndex];
               		     			File selectedFile = new File(IAssets.BACKUP_DIR, selectedFolderName);
               		     			// The result arrives later on mHandler as code 200 or -200,
               		     			// which dismisses the progress dialog and clears mIsRestoring.
               		     			backup.restore(selectedFile, mHandler);
               		     			L.d(TAG, "restore finished!!!");
           		     			}
           		     		}
           		     	})
                   		// "CANCEL"
                		.setNegativeButton(R.string.cancel, null)
            			.create();
            			ListView lv = alertDialog.getListView();
            			// A long press on a version offers to delete that backup copy.
            			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            				@Override
            				public boolean onItemLongClick(AdapterView<?> parent,
            			                View view, final int position, final long id) {
            					new AlertDialog.Builder(getActivity())
            					.setTitle(R.string.card_setting_restore_delete_this_copy)
                    		     // "OK"
                    		     .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    		     	@Override
                    		     	public void onClick(DialogInterface dialog, int which) {
                    		     		// position is the row in the same backupFolderNames array
                    		     		// the chooser shows, so it names the long-pressed copy.
                    		     		String selectedFolderName = backupFolderNames[position];
                    		     		File selectedFile = new File(IAssets.BACKUP_DIR, selectedFolderName);
                    		     		BackupSingleton.get().removeBackupCopy(selectedFile);
                    		     		alertDialog.dismiss();
                    		     		// Rebuilds the flow from restore(), so the warning and a
                    		     		// fresh folder list appear without the deleted copy.
                    		     		restore();// to start a new restore dialog
                    		     	}
                    		     })
                    		     // "CANCEL"
                    		     .setNegativeButton(R.string.cancel, null)
            					.create().show();
            					return false;
            				}
            			});
            			alertDialog.show();
					}
					@Override
					public void onNegativeClick(View v, Dialog dialog) {
						dialog.dismiss();
					}
			}).show();
	}
	
	private void backup() {
		if (!Env.isSdCardAvailable()) {
			shortToast(R.string.card_setting_backup_pls_check_sdcard);
			return;
		}
		// A tap while a backup is already running does nothing, since both flags are checked
		// before a new one starts.
		if (mIsRestoring) {
			shortToast(R.string.card_setting_is_restoring);
		} else if (!mIsBackingup) {
			mIsBackingup = true;
			showBackupProgressDialog();
			// Completion comes back on mHandler as -1, 100 or -100, which clears mIsBackingup.
			BackupSingleton.get().backup(mHandler);
		}
	}
	
	/**
	 * Completion codes: -1 is the backup-with-nobody case, 100 is backup done, 200 is restore
	 * done, and -100 and -200 are a failed backup and restore. Each dismisses the progress dialog
	 * and clears its busy flag. Any other code leaves the non-cancelable dialog showing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				shortToast(R.string.card_setting_backup_with_nobody);
				progressDialog.dismiss();
				mIsBackingup = false;
				break;
			case 100:
			case -100:
				// The sign of the code picks the message: 100 shows success, -100 shows failure.
				shortToast(msg.what > 0 ? R.string.card_setting_backup_success : R.string.card_setting_backup_failed);
				progressDialog.dismiss();
				mIsBackingup = false;
				break;
			case 200:
			case -200:
				shortToast(msg.what > 0 ? R.string.card_setting_restore_success : R.string.card_setting_restore_failed);
				progressDialog.dismiss();
				mIsRestoring = false;;
				break;
			}
		}
	};
	
	private void showBackupProgressDialog() {
		// Overwrites the shared progressDialog field, which mHandler later dismisses; the busy
		// flags keep only one such dialog in use at a time.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(R.string.card_setting_backuping);
		progressDialog.setMessage(getString(R.string.card_setting_backuping));
		// Not cancelable, so only a completion message from mHandler can close it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	private void showRestoreProgressDialog() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(R.string.card_setting_restoring);
		progressDialog.setMessage(getString(R.string.card_setting_restoring));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	private class TreasureBoxAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Returns the icon's drawable id, not the position, so the grid click listener receives it
		 * as id and switches on it.
		 */
		@Override
		public long getItemId(int position) {
			return items.get(position).iconId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.treasure_box_item, null);
				vh = new ViewHolder();
				vh.image = (ImageView) convertView.findViewById(R.id.treasure_box_item_icon);
				vh.text  = (TextView)  convertView.findViewById(R.id.treasure_box_item_name);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.image.setImageResource(items.get(position).iconId);
			vh.text.setText(items.get(position).itemName);
			return convertView;
		}
		
		private class ViewHolder {
			public ImageView image;
			public TextView  text;
		}
	}
	/**
	 * One grid tile: iconId is the drawable shown and also the id that click handling dispatches
	 * on.
	 */
	private class AdapterItem {
		public int iconId;
		public String itemName;
		public AdapterItem(int drawableId, String itemName) {
			this.iconId = drawableId;
			this.itemName = itemName;
		}
	}
}
