/*
 * Calendar-day helpers that count days between two calendars, test whether two instants fall on
 * the same day or on consecutive days, and pick a today, yesterday or older string resource for a
 * timestamp. To pick the relative day, the current time is tested with the local-zone same-day
 * check first and isYesterday second.
 */
package com.android.api.io;

import com.android.api.R;

import java.util.Calendar;
import java.util.TimeZone;

public class DateUtils2 {
    /**
     * The result is never negative and does not depend on argument order; each calendar's own
     * fields and zone are used.
     */
    public static int daysBetween(Calendar a, Calendar b) {
        Calendar cal1 = a, cal2 = b;
        if (a.after(b)) {
            cal1 = b;
            cal2 = a;
        }
        // Starts from the day-of-year gap, which is negative when the later date falls earlier in
        // its year; 31 Dec 2019 (day 365) to 1 Jan 2020 (day 1) gives -364.
        int days = cal2.get(Calendar.DAY_OF_YEAR) - cal1.get(Calendar.DAY_OF_YEAR);
        int y1 = cal2.get(Calendar.YEAR);
        if (cal1.get(Calendar.YEAR) != y1) {
            // The clone keeps the year stepping off the caller's calendar. Each pass adds the full
            // length of the current year, so the example above adds 365 and returns 1.
            cal1 = (Calendar) cal1.clone();
            do {
                days += cal1.getActualMaximum(Calendar.DAY_OF_YEAR);
                cal1.add(Calendar.YEAR, 1);
            } while (cal1.get(Calendar.YEAR) != y1);
        }
        return days;
    }

    // 判断timeMillisecond2是否为timeMillisecond1的前一天
    public static boolean isYesterday(long timeMillisecond1, long timeMillisecond2) {
        boolean isYesterday = false;
        Calendar currentCalendar = Calendar.getInstance();
        Calendar givenCalendar = Calendar.getInstance();
        givenCalendar.setTimeInMillis(timeMillisecond2);
        currentCalendar.setTimeInMillis(timeMillisecond1);

        int year1 = givenCalendar.get(Calendar.YEAR);
        int month1 = givenCalendar.get(Calendar.MONTH);
        int date1 = givenCalendar.get(Calendar.DATE);

        int year2 = currentCalendar.get(Calendar.YEAR);
        int month2 = currentCalendar.get(Calendar.MONTH);
        int date2 = currentCalendar.get(Calendar.DATE);

        // Calendar.MONTH is zero-based. Three cases count as yesterday: the same month with dates
        // one apart, adjacent months where the later date is the 1st and the earlier is its
        // month's last day, or 31 Dec followed by 1 Jan.
        if (year1 == year2 && month1 == month2) {
            if (date2 - date1 == 1) {
                isYesterday = true;
            }

        } else if (year1 == year2 && month1 != month2) {
            if (month2 - month1 == 1) {
                int monthMaxCount = givenCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (date2 == 1 && monthMaxCount == date1) {
                    isYesterday = true;
                }

            }
        } else if (year1 != year2) {
            if (year2 - year1 == 1) {
                // With month2 as January (0) and month1 as December (11), 0 + 12 - 11 = 1.
                if (month2 + 12 - month1 == 1) {
                    int monthMaxCount = givenCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if (date2 == 1 && monthMaxCount == date1) {
                        isYesterday = true;
                    }

                }
            }
        }

        return isYesterday;
    }

    public static int getCurrentHour() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
    
    public static boolean isSameDay(long date1, long date2) {
    	// Uses GMT, so unlike isSameLocalDay the day boundary does not move with the device zone.
    	Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    	cal1.setTimeInMillis(date1);
    	Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    	cal2.setTimeInMillis(date2);
    	return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
    			&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }
    
    // Compares calendar days in the device's local zone, as isYesterday does.
    private static boolean isSameLocalDay(long date1, long date2) {
    	Calendar cal1 = Calendar.getInstance();
    	cal1.setTimeInMillis(date1);
    	Calendar cal2 = Calendar.getInstance();
    	cal2.setTimeInMillis(date2);
    	return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
    			&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }
    
    public static int getRelativeDayStringRes(long receivedMilliSeconds) {
    	int resId = 0;
    	long current = System.currentTimeMillis();
    	// Today is tested first. Anything that is neither today nor yesterday, including times on
    	// a later day, maps to time_more.
    	if (isSameLocalDay(current, receivedMilliSeconds)) {
    		resId = R.string.time_today;
    	} else if (isYesterday(current, receivedMilliSeconds)) {
    		resId = R.string.time_yesterday;
    	} else {
    		resId = R.string.time_more;
    	}
    	return resId;
    }
}
