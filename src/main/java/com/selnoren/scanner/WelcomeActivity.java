/*
 * Shows the welcome layout, then opens PanelActivity through mHandler when a tap, a 1 or 1.5
 * second delay, or the end of a file migration sends a message. When the 'update_db_to_6'
 * preference is set or a databases_backup folder exists under WRONG_ROOT_DIR, a background thread
 * moves the old root or copies its files, with taps disabled meanwhile. With a network connection
 * and an unpaid app, device activation runs on its own thread.
 */
package com.selnoren.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selnoren.scanner.db.backup.BackupSingleton;
import com.selnoren.scanner.fragment.purchase.ActivateUtil;
import com.selnoren.scanner.util.Env;
import com.selnoren.scanner.util.FileHelper;
import com.selnoren.scanner.util.L;

import java.io.File;

/**
 * Splash screen that leads to PanelActivity. It may first move data from WRONG_ROOT_DIR into
 * SELNOREN_ROOT_DIR.
 */
public class WelcomeActivity extends BaseActivity {
	
	private static final String TAG = "WelcomeActivity";
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!hasStarted) {
				mRelLayout.setClickable(true);
				startActivity(new Intent(WelcomeActivity.this, PanelActivity.class));
				hasStarted = true;
				finish();
			}
		}
	};
	
	/**
	 * Guards the handler so a tap and the timed or migration message cannot launch PanelActivity
	 * twice.
	 */
	private boolean hasStarted;
	private RelativeLayout mRelLayout;
	
	private ProgressBar mProgressBar;
	/**
	 * mFileSum counts files found by statFileSumInDir and mCopiedSum counts copies done; together
	 * they give the progress percentage.
	 */
	private int mFileSum,mCopiedSum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        L.v(TAG, "onCreate");
        mRelLayout = (RelativeLayout) findViewById(R.id.welcome_layout);
        // A match on this channel name lengthens the splash delay below from 1000 ms to 1500 ms.
        boolean isStarterEdition = ("huawei".equalsIgnoreCase(App.get().getUmengChannel())) ;
        
        mRelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(0);
			}
        });
        
        if(App.get().isNetAvailable()  && !App.get().isPaid()){
	        new Thread(){
				public void run(){
					L.d(TAG, "check in welcome!");
	        		ActivateUtil.activateDevice();
	        	}
	        }.start();
        }
        
		final File dbFiles = new File(Constants.WRONG_ROOT_DIR, "databases_backup");
		// The update flag is cleared before the worker starts, so later launches migrate again
		// only while the databases_backup folder exists.
		final boolean isFirstUpdate = getSharePreference("update_db_to_6", false);
        if (isFirstUpdate || dbFiles.exists()) {
			editIBooleanPreference("update_db_to_6", false);
			findViewById(R.id.rel_welcome_progress).setVisibility(View.VISIBLE);
			mProgressBar = (ProgressBar) findViewById(R.id.progbar_welcome);
			// Taps are disabled during the copy; the handler turns clicking back on as it starts
			// the panel.
			mRelLayout.setClickable(false);
			new Thread() {
				public void run() {
					if (isFirstUpdate) {
						changeDir();
					}
					else {
						moveFiles(dbFiles);
					}
					// The backup folder is removed after either path, and only then is the panel
					// started.
					BackupSingleton.get().removeBackupCopy(dbFiles);
					mHandler.sendEmptyMessage(0);
				}
			}.start();
        }else {
			mHandler.sendEmptyMessageDelayed(0, (isStarterEdition ? 1500 : 1000));
		}
	}
	
	/**
	 * Acts only when the SD card and the old root are present: the old root is renamed when the
	 * new one is missing, otherwise its files are copied into the existing one.
	 */
	private void changeDir() {
		if (Env.isSdCardAvailable()) {
			File wrong = new File(Constants.WRONG_ROOT_DIR);
			File right = new File(Constants.SELNOREN_ROOT_DIR);
			boolean wExists = wrong.exists();
			if (wExists) {
				boolean rExists = right.exists();
				if (rExists) {
					moveFiles(wrong);
				}else {
					wrong.renameTo(right);
				}
			}
		}
	}
	
	private void moveFiles(File file) {
		statFileSumInDir(file);
		if (mFileSum>0) {
			copyFile(file);
		}
	}
	
	/**
	 * Recurses through directories and maps each path by replacing the first match of
	 * WRONG_ROOT_DIR, used as a regular expression, with SELNOREN_ROOT_DIR; a path that does not
	 * change is skipped, and a parent directory that cannot be created skips only that file.
	 */
	private void copyFile(File file) {
		if (file != null) {
			if (!file.isDirectory()) {
				String oldPath = file.getAbsolutePath();
				String newPath = oldPath.replaceFirst(Constants.WRONG_ROOT_DIR, Constants.SELNOREN_ROOT_DIR);
				File newFile = new File(newPath);
				if (!oldPath.equals(newPath)) {
					File parent = newFile.getParentFile();
					if (parent != null && !parent.exists()) {
						if (!parent.mkdirs())
							return;
					}
					FileHelper.copy(file, newFile);
					// Integer percentage of counted files copied, for example 3 of 12 gives
					// 3*100/12 = 25.
					mProgressBar.setProgress(++mCopiedSum*100/mFileSum);
				}
			}else {
				File[] files = file.listFiles();
				if (files == null)
					return;
				for (File f : files) {
					copyFile(f);
				}
			}
		}
	}
	
	/**
	 * Adds each regular file below the given file to mFileSum, recursively; a directory that
	 * cannot be listed adds nothing.
	 */
	private void statFileSumInDir(File file) {
		if (file != null) {
			if (!file.isDirectory()) {
				mFileSum++;
			}else {
				File[] files = file.listFiles();
				if (files == null)
					return;
				for (File f : files) {
					statFileSumInDir(f);
				}
			}
		}
	}
}
