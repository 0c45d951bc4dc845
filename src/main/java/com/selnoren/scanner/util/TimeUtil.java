/*
 * Formats and parses times with one shared SimpleDateFormat. It also tests whether a time falls in
 * the current week or on the same local day as another time. Each method sets the pattern right
 * before use, because another method may have changed it. The today label is read from resources
 * when the class loads, so App.get() must already work then.
 */
package com.selnoren.scanner.util;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 时间处理工具类
 * 
 */
public class TimeUtil {

	private static final SimpleDateFormat sdf = new SimpleDateFormat("",
			Locale.SIMPLIFIED_CHINESE);
	
	private static final long MILLION_SECOND_ONE_DAY = 86400000;//一天的毫秒数
	
	private static final String TODAY = App.get().getString(R.string.today);
	
	/**
	 * 
	 * @return yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurrentDate() {
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		return sdf.format(curDate);
	}

	/**
	 * 获取当前时间（精确到毫秒）<br/>
	 * @return yyyy_MM_dd_HH_mm_ss_SSS
	 */
	public static String getCurrentTime() {
		sdf.applyPattern("yyyy_MM_dd_HH_mm_ss_SSS");
		Date curDate = new Date(System.currentTimeMillis());
		return sdf.format(curDate);
	}

	public static long dateToMills(String date) {
		long mill = 0;
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
		try {
			Date d = sdf.parse(date);
			mill = d.getTime();
			return mill;
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An unparseable string yields the current time rather than an error.
		return System.currentTimeMillis();
	}

	public static boolean isTimeInThisWeek(long time) {
		try {
			Calendar c = new GregorianCalendar();
			c.setFirstDayOfWeek(Calendar.MONDAY);
			c.setTime(new Date());
			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());// Monday
			Date mondayOfThisWeek = c.getTime();
			// 重置时间位0点
			mondayOfThisWeek.setHours(0);
			mondayOfThisWeek.setMinutes(0);
			mondayOfThisWeek.setSeconds(0);

			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() + 6);// Sunday
			Date sundayOfThisWeek = c.getTime();
			// 重置时间位23:59:59
			sundayOfThisWeek.setHours(23);
			sundayOfThisWeek.setMinutes(59);
			sundayOfThisWeek.setSeconds(59);

			// The comparisons are strict, so a time exactly at either bound is not counted. Any
			// exception makes the method return false.
			if (time > mondayOfThisWeek.getTime()
					&& time < sundayOfThisWeek.getTime()) {
				return true;
			}

		} catch (Exception e) {

		}
		return false;
	}
	
	public static boolean isTimeInThisWeek(String date) {
		return isTimeInThisWeek(dateToMills(date));
	}

	/**
	 * 参数为ms 返回为 yyyy-MM-dd 字符串
	 */
	public static String millsToDate(long mills) {
		sdf.applyPattern("yyyy-MM-dd");
		Date d = new Date(mills);
		return sdf.format(d);
	}
	
	/**
	 * @param mills   时间戳 ms
	 * @return  今日不返回yyyy-mm-dd格式,而是返回今日字符串
	 */
	public static String millsToString(long mills){
		
		if(isTimeInSameDay(mills, System.currentTimeMillis())){			
			return TODAY;			
		}
		
		// Any other day, past or future, is shown as yyyy-MM-dd.
		return millsToDate(mills);
	}
	
	/**
	 * @param curr  第一个时间戳
	 * @param old	第二个时间戳
	 * @return 是否同一天
	 */
	public static boolean isTimeInSameDay(long curr,long old){
		
		// Days are counted in the device's local time zone. Two times 1 ms apart across local
		// midnight fall on different days.
		Calendar currCal = Calendar.getInstance();
		currCal.setTimeInMillis(curr);
		Calendar oldCal = Calendar.getInstance();
		oldCal.setTimeInMillis(old);
		if(currCal.get(Calendar.YEAR) == oldCal.get(Calendar.YEAR)
				&&
		   currCal.get(Calendar.DAY_OF_YEAR) == oldCal.get(Calendar.DAY_OF_YEAR)){
			return true;
		}
		
		return false;
	}
	
	public String createFormattedTime(String millis) {
		String time = null;
		try {
			// Only minutes or seconds are shown, never both. 45000 gives 45 plus the seconds text,
			// and 125000 gives 2 plus the minutes text, dropping 5 seconds. A non-numeric string
			// leaves the result null.
			int sec_in_all = Integer.parseInt(millis) / 1000;
			int second = sec_in_all % 60;
			int minute = sec_in_all / 60;
			if (minute == 0) {
				time = second + App.get().getString(R.string.seconds_before);
			} else {
				time = minute + App.get().getString(R.string.minutes_before);
			}
		} catch (Exception e) {

		}
		return time;
	}

}
