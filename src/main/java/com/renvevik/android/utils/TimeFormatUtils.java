/*
 * Formats a server timestamp relative to now, taking the first matching case from newest to
 * oldest.
 */
package com.renvevik.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 服务器时间(yyyy-MM-dd HH:mm:ss)显示为"刚刚"、"5分钟前"、"3小时前"、"昨天 10:00"或日期
 */
public class TimeFormatUtils {
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;

    public static String formatTime(String time) {
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time);
        } catch (ParseException | NullPointerException e) {
            // Unparseable text is shown unchanged, and null becomes empty.
            return time == null ? "" : time;
        }
        long diff = System.currentTimeMillis() - date.getTime();
        // Future times give a negative diff and also read as 刚刚.
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            // Whole minutes, rounded down, so 150 s ago gives 2分钟前.
            return diff / MINUTE + "分钟前";
        }
        Calendar today = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // Applies within 24 hours on the same calendar day, so 02:00 seen at 10:00 gives 8小时前,
        // while 23:00 seen at 01:00 falls through to the yesterday case.
        if (diff < 24 * HOUR && today.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return diff / HOUR + "小时前";
        }
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (today.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return new SimpleDateFormat("昨天 HH:mm", Locale.CHINA).format(date);
        }
        // Older dates from this year show month, day and time; earlier years show only the date.
        if (today.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }
}
