/*
 * Static logging, timing, toast, error-reporting and preference helpers used across the app. The
 * logging, file-record, toast and timing methods have empty bodies, so calls to them have no
 * effect, and start and end always return -1. Only the two reportError overloads, which forward to
 * MobclickAgent, and the two boolean preference methods do work.
 */
package com.selnoren.scanner.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnoren.scanner.App;
import com.umeng.analytics.MobclickAgent;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class L {
	
	private static FileLog mFileLog = null;
	
	public static void startRecord(){
	}
	
	public static void endRecord(){
	}
		
	public static void d(final String tag, final String msg) {
	}

	public static void writeFile(String filename, String content){
	}
	
	public static void d(final String tag, Object... objs){
	}
	
	public static void d(final String tag, final long msg) {
	}

	public static void e(final String tag, final String msg) {
	}
	
	public static void e(final String tag, Object... objs){
	}

	public static void i(final String tag, final String msg) {
	}

	public static void w(final String tag, final String msg) {
	}
	
	public static void v(final String tag, final String msg){
	}
	
	public static void t(final Context context, final String text) {
	}
	
	public static void t(final int text) {
	}
	
	public static void printStatckTrack(final Exception exception){
	}

	public static void reportError(Context context, Exception e, String eventId){
		// Only eventId is passed on as the error text.
		MobclickAgent.reportError(context, eventId);
	}
	
	public static void reportError(Context context, String errorInfo){
		MobclickAgent.reportError(context, errorInfo);
	}
	
	public static long start(){
		return -1;
	}
	
	public static long end(){
		return -1;
	}
	
	public static void diff(long start, long end){
	}
	
	/**
	 * Both preference methods use the "selnoren_setting" file in private mode.
	 */
	public static boolean getSharePreference(String key, boolean defValue) {
		SharedPreferences settings = App.get().getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE);
		return settings.getBoolean(key, defValue);
	}

	public static void editIBooleanPreference(String key, boolean value) {
		SharedPreferences settings = App.get().getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE);
		// commit writes to disk synchronously on the calling thread rather than in the background.
		settings.edit().putBoolean(key, value).commit();
	}

	public static void printStackTrace(FileNotFoundException e) {
	}

	public static void printStackTrace(UnsupportedEncodingException e) {
	}
}
