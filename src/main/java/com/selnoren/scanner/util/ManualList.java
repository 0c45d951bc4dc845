/*
 * Looks up camera settings for the current device. The constructor parses the phone_refer.xml
 * asset into entries and logs them. It then finds the entry whose model equals Build.MODEL and
 * copies that entry's preview and capture sizes, areas, picture format, white balance and focus
 * mode into fields. The getters return those copies. When no entry matches, IsSetParaByHand is
 * false and the getters return 0 or null, so callers should check it first.
 */
package com.selnoren.scanner.util;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ManualList {
	ArrayList<ManualListReferences> mlrList;
	private String cell_model;//手机型号
	private int pre_size_height, pre_size_width, cap_size_height, cap_size_width, PicFormat;//预览和抓拍的图片尺寸
	private Rect preArea, preFrame;//预览实际面积和预览面积
	private String WhiteBalance, FocusMode;//白平衡及对焦方式
	
	private boolean query_successful;
	
	public ManualList(Context mycontext){
		try {
			InputStream input = mycontext.getAssets().open("phone_refer.xml");
			if(input != null){
				Log.i("XML","input != null ");
				mlrList = ManualListReferencesXmlPullParse.prase(input);
			}
			else{
				mlrList = new ArrayList<ManualListReferences>();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		L.i("Manual", "----ManualList--------------------------");
		L.i("Manual", "List.size(): "+ mlrList.size() );
		for(ManualListReferences mlr: mlrList){
			L.i("Manual", "phone model: " + mlr.getm());
					L.i("Manual", "pre_size_w: " + mlr.getps_w() + " pre_size_h: " + mlr.getps_h()); 
					L.i("Manual", "cap_size_w: " + mlr.getcs_w() + " cap_size_h: " + mlr.getcs_h());
					L.i("Manual", "pre_area: " + mlr.getpa().left + " "+ mlr.getpa().top + " " + mlr.getpa().right + " " + mlr.getpa().bottom);
					L.i("Manual", "pre_frame: " + mlr.getpf().left + " "+ mlr.getpf().top + " " + mlr.getpf().right + " " + mlr.getpf().bottom);
					L.i("Manual", "PicFormat:" + mlr.getPicFormat());
					L.i("Manual", "WhiteBalance:" + mlr.getWhiteBalance());
					L.i("Manual", "FocusMode:" + mlr.getFocusMode());
		}
		L.i("Manual", "---End-of-List---------------------------");
		
		// The model must be read before queryParameters, which compares against it.
		cell_model = queryModel();//得到手机型号
		L.i("Manual", "cell_model: " + cell_model);
		query_successful = queryParameters();
		if(query_successful){
			//如果成功查到手机型号
			L.i("Manual", "query_successful!");
		}else{
			L.i("Manual", "query_failed!");
		}
	}

	private String queryModel(){
		return android.os.Build.MODEL;
	}
	
	private boolean queryParameters(){
		boolean b=false;

		for(ManualListReferences mlr: mlrList){
			String temp_string = mlr.getm();
			// The match is exact and case-sensitive, and the first matching entry wins; later
			// entries for the same model are ignored.
			if(cell_model.equals(temp_string)){
				b = true;
				pre_size_width = mlr.getps_w();
				pre_size_height = mlr.getps_h();
				cap_size_width = mlr.getcs_w();
				cap_size_height = mlr.getcs_h();
				preArea = mlr.getpa();
				preFrame = mlr.getpf();
				PicFormat = mlr.getPicFormat();
				WhiteBalance = mlr.getWhiteBalance();
				FocusMode = mlr.getFocusMode();
				break;
			}
		}
		return b;	
	}
	
	public boolean IsSetParaByHand(){
		return query_successful;
	}
	
	public int getPreSizeWidth(){
		return pre_size_width;
	}
	
	public int getPreSizeHeight(){
		return pre_size_height;
	}

	public int getCapSizeWidth(){
		return cap_size_width;
	}
	
	public int getCapSizeHeight(){
		return cap_size_height;
	}
	
	public Rect getPreArea(){
		return preArea;
	}
	
	public Rect getPreFrame(){
		return preFrame;
	}
	
	public int getPicFormat(){
		return PicFormat;
	}
	
	public String getWhiteBalance(){
		return WhiteBalance;
	}

	public String getFocusMode(){
		return FocusMode;
	}
}
