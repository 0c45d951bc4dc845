/*
 * Runs an update check through UmengUpdateAgent after setting options on the agent class: no
 * automatic popup and checks over any network. umengUpdata installs its own listener, which shows
 * the update dialog on status 0. umengUpdate takes the caller's listener instead. Both show a
 * toast for the download result.
 */
package com.selnoren.scanner.util;

import android.content.Context;

import com.selnoren.scanner.R;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class UmengUpdataStats {

	Context context;
	public UmengUpdataStats(Context cx){
		this.context = cx;
	}
	
	public void umengUpdata(){
		UmengUpdateAgent.setUpdateAutoPopup(false); 
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() { 
		
			@Override 
			public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) { 
				switch (updateStatus) { 
					case 0: // has update 
						// With a null context the update is still reported, but no dialog is
						// shown.
						if(context!=null){
							UmengUpdateAgent.showUpdateDialog(context, updateInfo); 
						}
						break; 
					default: 
						break; 
				} 
			} 
		}); 
		UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {
			@Override
			public void OnDownloadEnd(int result) {
				// Only result 1 counts as a finished download, and any other code shows the
				// failure text.
				if(result == 1 ){
					Common.shortToast(R.string.new_version_download_suc);
				}else{
					Common.shortToast(R.string.new_version_download_fail);
				}
			}
		});
		UmengUpdateAgent.update(context);
	}
	
	public void umengUpdate(UmengUpdateListener listener){
		UmengUpdateAgent.setUpdateAutoPopup(false); 
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateListener(listener);
		UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {
			@Override
			public void OnDownloadEnd(int result) {
				if(result == 1 ){
					Common.shortToast(R.string.new_version_download_suc);
				}else{
					Common.shortToast(R.string.new_version_download_fail);
				}
			}
		});
		UmengUpdateAgent.update(context);
	}

}
