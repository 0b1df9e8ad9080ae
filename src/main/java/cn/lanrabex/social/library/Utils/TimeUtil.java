/*
 * Turns millisecond timestamps into short Chinese display strings. getTimeAgo gives a relative
 * age, and formatDate gives a time or date whose form depends on whether the timestamp falls
 * today, yesterday, this year or an earlier year.
 */
package cn.lanrabex.social.library.Utils;

import android.content.Context;

import net.danlew.android.joda.DateUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeUtil {
	
	public static String getTimeAgo(long timestamp){
		// A future timestamp gives a negative delta and lands in the first branch. Later branches
		// truncate by integer division: a delta of 125 minutes gives 7,500,000 / 3,600,000 = 2
		// hours.
		long delta = System.currentTimeMillis() - timestamp;
		String timeBefore = "";
		
		if(delta < 1L * 60 * 1000){
			timeBefore = "刚刚";
		}
		else if(delta < 60L * 60 * 1000){
			timeBefore = delta / (1000 * 60) + "分钟前";
		}
		else if(delta < 24L * 60 * 60 * 1000){
			timeBefore = delta / (3600 * 1000) + "小时前";
		}
		else if(delta < 99L * 24 * 60 * 60 * 1000){
			timeBefore = delta / (3600 * 1000 * 24)  +"天前";
		}
		else{
			timeBefore = "99天前";
		}
		
		return timeBefore;
	}
	
	
	
	

	public static String formatDate(long _timestamp,Context context) {

		DateTime today = DateTime.now();
		

		DateTime date = new DateTime(_timestamp);

		String dateStr;
		// Day-of-year is compared only inside the same calendar year, so a timestamp from a
		// different year always takes the numeric-date branch below.
		if (today.getYear() == date.getYear()) {
			if (today.getDayOfYear() - date.getDayOfYear() == 1) {
				//昨天，显示"昨天"和时间
				dateStr = "昨天 "+DateUtils.formatDateTime(context, date, 1);
			} else if (today.getMonthOfYear() == date.getMonthOfYear()
					&& today.getDayOfYear() == date.getDayOfYear()) {
				//日期是今天的，显示几点几分
				dateStr = DateUtils.formatDateTime(context, date, 1);
			} else {
				//显示日期
				DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("YYYY/MM/dd");
				dateStr = dateFormatter.print(date);
			}
		} else {//不是当年的，显示数字格式的日期
			dateStr = DateUtils.formatDateTime(context, date, 131072);
		}
		
		return dateStr;
	}
}
