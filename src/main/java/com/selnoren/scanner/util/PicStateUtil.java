/*
 * Keeps the modified flags of three pictures packed into bits 0 to 2 of one int. The int is loaded
 * from the database for a contact or starts at 0, and is then read or changed one bit at a time.
 */
package com.selnoren.scanner.util;

import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Contact;

/**
 * 
 * 记录正面图、背面图、缩略图的修改状态
 *
 */
public class PicStateUtil{
	
	/**
	 * 真实有效位数为0,1,2位
	 * 第2位 正面图, 第1位 背面图, 第0位 缩略图
	 */
	private int mSyncExtraState = 0;
	
	public PicStateUtil(){}
	
	public PicStateUtil(Contact contact){
		mSyncExtraState = DB.get().getSyncExtraState(contact);
	}

	public int getSyncExtraState() {
		return mSyncExtraState;
	}
	
	public boolean isFrontPicModified(){
		// True only when bit 2 is set and no higher bit is set. For example, 6 (binary 110)
		// shifted right by 2 is 1.
		return (mSyncExtraState >> 2) == 1;
	}
	
	public void setFrontPicModified(boolean isFrontPicModified){
		if(isFrontPicModified){
			mSyncExtraState |= 1 << 2;
		}else{
			// Masking with 3 clears bit 2 and keeps the back and thumbnail bits, so 7 becomes 3.
			mSyncExtraState &= 3;
		}
	}
	
	public boolean isBackPicModified(){
		return ((mSyncExtraState & 2) >> 1) == 1;
	}
	
	public void setBackPicModified(boolean isBackPicModified){
		if(isBackPicModified){
			mSyncExtraState |= 1 << 1;
		}else{
			mSyncExtraState &= 5;
		}
	}
	
	public boolean isThumbPicModified(){
		return (mSyncExtraState & 1) == 1;
	}
	
	public void setThumbPicModified(boolean isThumbPicModified){
		if(isThumbPicModified){
			mSyncExtraState |= 1;
		}else{
			mSyncExtraState &= 6;
		}
	}
}
