/*
 * Formats and parses dates for display, and compares times against the clock. The pattern-based
 * toXxx helpers all pass through format(String, Date), which reuses one shared SimpleDateFormat
 * fixed to GMT+8 and guarded by a lock. The other helpers build a fresh SimpleDateFormat or
 * Calendar on each call, so they use the device's default time zone instead. The relative-time
 * text, the year check and the day or hour differences read the current clock themselves, so their
 * results depend on when they are called.
 */
package com.mitanor.archiver.sdk.util;

import android.text.format.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 日期转换类
 */
public class DateTimeUtils {
    private static final String TAG = "DateTimeUtils";


    // 年-月-日 时:分:秒 格式
    private static final String FORMAT_DATE_TIME_MS = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    // 年-月-日 格式
    private static final String FORMAT_DATE = "yyyy-MM-dd";

    /**
     * Two-digit year. toDateSort uses it, and the small formats fall back to it for dates outside
     * the current year.
     */
    private static final String FORMAT_DATE_SORT = "yy-MM-dd";

    /**
     * Used by toDateMonth and by toDateSmall for dates in the current year; the pattern below adds
     * the hour and minute for toDateTimeSmall.
     */
    private static final String FORMAT_DATE_SORT_SMALL = "MM-dd";
    private static final String FORMAT_DATE_SORT_TIME = "MM-dd HH:mm";


    // 时:分:秒 格式
    private static final String FORMAT_TIME = "HH:mm:ss";
    private static final String FORMAT_SHORTTIME = "HH:mm";

    // Formatter
    private static SimpleDateFormat _formatter = new SimpleDateFormat();

    /**
     * One day is 86,400,000 ms; the product fits in an int before it widens to long. HALF_DAY is
     * 43,200,000 and WEEKLY is 604,800,000.
     */
    public static final long DAY = 24 * 3600 * 1000;
    public static final long HALF_DAY = DAY / 2;
    public static final long WEEKLY = DAY * 7;

    static {
        // Only the shared formatter is pinned to GMT+8, so format() and every toXxx wrapper show
        // GMT+8 wall time whatever the device zone is. date2Str, simpleDateFormat and the other
        // per-call formatters do not get this setting.
        _formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    }

    /**
     * 得到日期时间字符串，转换格式（yyyy-MM-dd HH:mm:ss -> yyyy-MM-dd HH:mm:ss.SSS）
     */
    public static String toDateTimeMs() {
        // The no-argument overloads format the current moment.
        return format(FORMAT_DATE_TIME_MS, new Date());
    }

    public static String toDateTimeMs(Date date) {
        return format(FORMAT_DATE_TIME_MS, date);
    }

    /**
     * The long overloads treat the value as epoch milliseconds.
     */
    public static String toDateTimeMs(long date) {
        return format(FORMAT_DATE_TIME_MS, new Date(date));
    }

    /**
     * 得到日期时间字符串，转换格式（yyyy-MM-dd HH:mm:ss）
     */
    public static String toDateTime() {
        return format(FORMAT_DATE_TIME, new Date());
    }

    public static String toDateTime(Date date) {
        return format(FORMAT_DATE_TIME, date);
    }

    public static String toDateTime(long date) {
        return format(FORMAT_DATE_TIME, new Date(date));
    }

    /**
     * 得到日期字符串，转换格式（yyyy-MM-dd）
     */
    public static String toDate() {
        return format(FORMAT_DATE, new Date());
    }

    public static String toDate(Date date) {
        return format(FORMAT_DATE, date);
    }

    public static String toDate(long date) {
        return format(FORMAT_DATE, new Date(date));
    }

    public static String toDateSort() {
        return format(FORMAT_DATE_SORT, new Date());
    }

    public static String toDateSort(Date date) {
        return format(FORMAT_DATE_SORT, date);
    }

    public static String toDateSort(long date) {
        return format(FORMAT_DATE_SORT, new Date(date));
    }

    /**
     * 得到日期时间字符串，转换格式（HH:mm:ss）
     */
    public static String toTime() {
        return format(FORMAT_TIME, new Date());
    }

    public static String toTime(Date date) {
        return format(FORMAT_TIME, date);
    }

    public static String toTime(long date) {
        return format(FORMAT_TIME, new Date(date));
    }

    public static String toShortTime() {
        return format(FORMAT_SHORTTIME, new Date());
    }

    public static String toShortTime(Date date) {
        return format(FORMAT_SHORTTIME, date);
    }

    public static String toShortTime(long date) {
        return format(FORMAT_SHORTTIME, new Date(date));
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////
    // 转换格式
    // ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 按照指定格式将当前系统事件转换成字符串
     *
     * @param pattern 转换的格式
     */
    public static String format(String pattern) {
        return format(pattern, new Date());
    }

    /**
     * 按照指定格式将指定事件转换成字符串
     *
     * @param pattern 转换的格式
     */
    public static String format(String pattern, long date) {
        return format(pattern, new Date(date));
    }

    /**
     * 按照指定格式将指定事件转换成字符串
     *
     * @param pattern 转换的格式
     */
    public static String format(String pattern, Date date) {
        String result;
        // The lock covers both applyPattern and format, so another thread cannot swap the pattern
        // between the two calls. The result is captured inside the lock and returned after it.
        synchronized (_formatter) {
            _formatter.applyPattern(pattern);
            result = _formatter.format(date);
        }
        return result;
    }

    public static String toDateMonth(long first) {
        return format(FORMAT_DATE_SORT_SMALL, new Date(first));
    }

    /**
     * A date in the current calendar year drops its year and shows MM-dd; any other year falls
     * back to yy-MM-dd.
     */
    public static String toDateSmall(Date first) {
        if (first.getYear() == new Date().getYear()) {
            return format(FORMAT_DATE_SORT_SMALL, first);
        } else {
            return toDateSort(first);
        }
    }

    public static String toDateSmall(long date) {
        if (new Date(date).getYear() == new Date().getYear()) {
            return format(FORMAT_DATE_SORT_SMALL, new Date(date));
        } else {
            return toDateSort(new Date(date));
        }
    }

    /**
     * Uses the same year test as toDateSmall, but a date in the current year also shows HH:mm.
     * Dates in other years show only yy-MM-dd, with no time.
     */
    public static String toDateTimeSmall(long date) {
        if (new Date(date).getYear() == new Date().getYear()) {
            return format(FORMAT_DATE_SORT_TIME, new Date(date));
        } else {
            return toDateSort(new Date(date));
        }
    }

    /**
     * 相对当前时间的描述文本（超过 31 天显示日期）
     */
    public static String getTimeFormatText(Date date) {
        // Null in, null out.
        if (date == null) {
            return null;
        }
        // A positive diff means the date is in the past. A future date gives a negative diff that
        // passes no threshold, so it yields 刚刚. minute, hour and day all truncate toward zero.
        long diff = new Date().getTime() - date.getTime();
        long minute = diff / (60 * 1000);
        long hour = diff / (60 * 60 * 1000);
        long day = diff / DAY;

        // Anything older than 372 days is shown as an absolute date through date2Str, which
        // formats in the device zone rather than in GMT+8.
        if (diff > 372 * DAY) {// 一年=372天
            return date2Str(date, "yyyy-MM-dd");
        }

        // This branch also returns the absolute date, so every age over 31 days ends up as
        // yyyy-MM-dd.
        if (diff > 31 * DAY) {// 月=31天
            return date2Str(date, "yyyy-MM-dd");
        }
        // Every threshold is strict, so exactly 24 hours still reports hours. Example: a diff of
        // 90,000,000 ms (25 h) gives day 1, so 1天前. A diff of 5,400,000 ms (90 min) skips this
        // branch and gives hour 1, so 1小时前.
        if (diff > DAY) {
            return (day) + "天前";
        }
        if (diff > 60 * 60 * 1000) {
            return hour + "小时前";
        }
        if (diff > 60 * 1000) {
            return minute + "分钟前";
        }
        // Any diff up to and including 60,000 ms ends here, as does any future date.
        return "刚刚";
    }

    /**
     * Splits a duration in milliseconds into whole hours and the minutes left over, dropping
     * seconds. Example: 5,400,000 ms gives hour 1 and min 90 % 60 = 30, so 1小时30分钟. 2,700,000 ms
     * has no hour part and gives 45分钟.
     */
    public static String longTime2Str(long time) {
        StringBuilder builder = new StringBuilder();
        long hour = time / (1 * 60 * 60 * 1000);
        if (hour > 0) {
            builder.append(hour).append("小时");
        }
        // The modulo keeps minutes in 0..59 because the whole hours are already printed. The
        // minute part is always appended, even as 0分钟.
        long min = (time / (1 * 60 * 1000)) % 60;
        builder.append(min).append("分钟");
        return builder.toString();
    }

    /**
     * 获取时间差
     *
     * @param date
     * @return
     */
    public static long getTimeMinute(long date) {
        if (date == 0) {
            return 0;
        }
        return (System.currentTimeMillis() - date) / (60 * 1000);
    }

    /**
     * 判断日期是否大于一年
     *
     * @param date
     * @return
     */
    public static boolean isMoreThanYear(long date) {
        // Zero means unset and returns false.
        if (date == 0) {
            return false;
        }
        // A year here is a fixed 365 days. Integer division keeps timeDiff at 0 until a full 365
        // days have passed. A future date gives zero or a negative value, so it returns false.
        long timeDiff = (System.currentTimeMillis() - date) / (365 * DAY);
        return timeDiff > 0 ? true : false;
    }

    /**
     * 日期转时间戳
     *
     * @param date
     * @return
     * @throws ParseException
     */
    public static String dateToStamp(long date, String dateTimeFormat) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateTimeFormat);
        Date tempDate = simpleDateFormat.parse(String.valueOf(date));
        long ts = tempDate.getTime();
        long result = ts / 1000;
        return String.valueOf(result);
    }

    /**
     * 时间戳转日期
     *
     * @param timeStamp
     * @return
     */
    public static String stampToDateStr(String timeStamp, String dateTimeFormat) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateTimeFormat);
        Long iLong = new Long(timeStamp);
        return simpleDateFormat.format(new Date(iLong));
    }

    /**
     * 时间戳转日期
     *
     * @param timeStamp
     * @return
     */
    public static Date stampToDate(String timeStamp, String dateTimeFormat) {
        Long iLong = new Long(timeStamp);
        return new Date(iLong);
    }

    /**
     * 判断字符串是否为空
     *
     * @param beTestStr
     * @return
     */
    public static boolean isNullString(String beTestStr) {
        // Besides null and zero length, the literal four-character text null also counts as empty.
        return null == beTestStr || 0 == beTestStr.length() || "null".equals(beTestStr);
    }

    /**
     * @param dateTimeFormat 日期时间格式
     * @param date           指定日期时间
     * @return 格式化后的字符串
     */
    public static String simpleDateFormat(String dateTimeFormat, Date date) {
        // Null, empty or the text null selects the default pattern, which puts a space, not a dot,
        // before the milliseconds. The formatter is new on each call and uses the device zone.
        if (isNullString(dateTimeFormat)) {
            dateTimeFormat = "yyyy-MM-dd HH:mm:ss SSS";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateTimeFormat);
        return simpleDateFormat.format(date);
    }

    /**
     * @param dateTimeFormat 日期时间格式
     * @return 当前日期时间的格式化后的字符串
     */
    public static String getCurrentDateTime(String dateTimeFormat) {
        return simpleDateFormat(dateTimeFormat, new Date());
    }

    /**
     * 比较两个时间大小
     *
     * @param firstTime     第一个时间
     * @param secondTime    第二个时间
     * @return  返回 true 或 false
     */
    public static boolean compareDate(Date firstTime, Date secondTime) {
        Calendar firstCalendar = Calendar.getInstance();
        Calendar secondCalendar = Calendar.getInstance();

        firstCalendar.setTime(firstTime);
        secondCalendar.setTime(secondTime);

        // Calendar.compareTo orders by instant, so this is true only when firstTime is strictly
        // later. Equal times give false.
        int result = firstCalendar.compareTo(secondCalendar);
        return result > 0 ? true : false;
    }

    /**
     * Returns null instead of throwing when strTime does not match format, so callers that use the
     * result need matching input.
     */
    public static Date str2Date(String strTime, String format) {
        DateFormat simpleDateFormat = new SimpleDateFormat(format);
        Date date = null;
        try {
            date = simpleDateFormat.parse(strTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;

    }

    /**
     * Date类型转格式化字符串
     *
     * @param date   Date类型时间
     * @param format 日期格式
     * @return 格式化字符串
     */
    public static String date2Str(Date date, String format) {
        // A null or empty format falls back to yyyy-MM-dd HH:mm:ss. The formatter is built per
        // call in the device zone.
        if (format == null || format.isEmpty()) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }

    /**
     * 格式转换
     *
     * @param strTime    时间字符串
     * @param preFormat  转换前时间格式
     * @param afterFormat 转换后时间格式
     * @return
     */
    public static String dateStr2Str(String strTime, String preFormat, String afterFormat) {
        if (preFormat == null || preFormat.isEmpty()) {
            preFormat = "yyyy-MM-dd HH:mm:ss";
        }
        // str2Date returns null when strTime doesn't match preFormat, and so does this method.
        Date date = str2Date(strTime, preFormat);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(afterFormat);
        return date == null ? null : simpleDateFormat.format(date);
    }

    /**
     * 使用指定日期格式格式数字字符串时间
     *
     * @param strTime
     * @param format
     * @return
     */
    public static String long2DateStr(long strTime, String format) {
        Date date = new Date(strTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }


    /*
     * 将时间转换为时间戳
     */
    public static long date2TimeStamp(String date_str, String format) {
        // Any failure, including a string that does not match or a bad pattern, is caught and
        // reported as 0.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.parse(date_str).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * @param strTime
     * @param format
     * @return
     */
    public static Date long2Date(long strTime, String format) {
        // Formats the instant and parses it back, which drops every field the pattern leaves out.
        // Example: with yyyy-MM-dd, any time of day becomes midnight of that day in the device
        // zone. If parsing back fails, the original date is returned unchanged.
        Date date = new Date(strTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        String result = simpleDateFormat.format(date);

        Date fix = date;
        try {
            fix = simpleDateFormat.parse(result);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return fix;
    }

    /**
     * @param date
     * @param day
     * @return
     */
    public static Date getPreOrAddDay(Date date, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add carries over month and year boundaries, and a negative day moves backwards.
        calendar.add(Calendar.DATE, day);
        return calendar.getTime();
    }

    /**
     * 获取特定日期,调后或调前的 0点 日期
     *
     * @param date
     * @param day
     * @return
     */
    public static Date getPreOrAddDayZero(Date date, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, day);
        // 调整时间为0点
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 获取月的第一天
     *
     * @param date
     * @return
     */
    public static Date getMonthFirstDay(Date date) {
        Calendar firstDay = Calendar.getInstance();
        // A null date means the current month. Only the day becomes 1; the time of day is kept.
        if (date != null) {
            firstDay.setTime(date);
        }
        // 当月
        firstDay.add(Calendar.MONTH, 0);
        // 第一天
        firstDay.set(Calendar.DAY_OF_MONTH, 1);
        return firstDay.getTime();
    }

    /**
     * 获取月的最后一天的date
     *
     * @param date
     * @return
     */
    public static Date getMonthLastDay(Date date) {
        Calendar lastDay = Calendar.getInstance();
        // A null date means the current month.
        if (date != null) {
            lastDay.setTime(date);
        }
        // 下月第一天
        lastDay.add(Calendar.MONTH, 1);
        // 减一天
        lastDay.set(Calendar.DAY_OF_MONTH, 0);
        // The code moves to the next month and then sets day 0, which the lenient Calendar rolls
        // back to the last day of the target month. Example: on January 31, adding a month clamps
        // to the end of February, and day 0 then lands on January 31. The time of day is kept.
        return lastDay.getTime();
    }

    /**
     * 获取月的最后一天24点
     *
     * @param date
     * @return
     */
    public static Date getMonthLastDay24(Date date) {
        Calendar lastDay = Calendar.getInstance();
        if (date != null) {
            lastDay.setTime(date);
        }
        // 下月第一天
        lastDay.add(Calendar.MONTH, 1);
        // The end of the month is given as day 1 of the next month at 00:00.
        lastDay.set(lastDay.get(Calendar.YEAR), lastDay.get(Calendar.MONTH), 1, 0, 0, 0);
        lastDay.set(Calendar.MILLISECOND, 0);
        return lastDay.getTime();
    }

    /**
     * 判断是星期几（0 表示星期日）
     *
     * @param date
     * @return
     */
    public static int getWeekOfDate(Date date) {
        Calendar lastDay = Calendar.getInstance();
        lastDay.setTime(date);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives 0 for Sunday
        // up to 6 for Saturday.
        int weekNumber = lastDay.get(Calendar.DAY_OF_WEEK) - 1;
        if (weekNumber < 0) {
            weekNumber = 0;
        }
        return weekNumber;
    }

    // 指定时间加减若干小时
    public static Date beforeHourToDate(Date date, int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // An hour past 23 or below 0 relies on the lenient Calendar to roll the day. Example: 22
        // plus 5 is 27, which becomes 03:00 the next day; negative hours move backwards.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) + hours);
        return calendar.getTime();
    }

    /**
     * 判断当前时间是否在指定的时间段内
     *
     * @param h1 小时
     * @param m1 分钟
     * @param h2 小时
     * @param m2 分钟
     * @return true 在时间段内，否则不在
     */
    public static boolean isCurrentInTimeScope(int h1, int m1, int h2, int m2) {
        boolean ret = false;
        long mCurrentTime = System.currentTimeMillis();
        Time time = new Time();
        time.set(mCurrentTime);

        // time1 and time2 carry today's date with the given hour and minute, and their seconds
        // come from the current moment.
        Time time1 = new Time();
        time1.set(mCurrentTime);
        time1.hour = h1;
        time1.minute = m1;

        Time time2 = new Time();
        time2.set(mCurrentTime);
        time2.hour = h2;
        time2.minute = m2;
        // When the start comes before the end, the window lies within one day and both bounds are
        // inclusive. Example: 09:00-18:00 accepts exactly 09:00 and exactly 18:00.
        if (time1.before(time2)) {
            if (!time.before(time1) && !time.after(time2)) {
                ret = true;
            }
        } else {
            // 跨天的时间段
            time1.set(time1.toMillis(true) - DAY);
            // A window that crosses midnight, such as 22:00-06:00, comes here. time1 has been
            // moved back one day, so this test catches the early-morning part, from yesterday
            // 22:00 through today 06:00.
            if (!time.before(time1) && !time.after(time2)) {
                ret = true;
            }
            // Restores time1 to today's start, so any moment from today 22:00 onward also counts.
            // Equal start and end times also take this branch.
            time1.set(time1.toMillis(true) + DAY);
            if (!time.before(time1)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * @param theday
     * @param myself
     * @return
     */
    public static int differentDayByMillisecond(Date theday, Date myself) {
        int diffDays;
        // Counts whole days, truncated toward zero, so 47 hours counts as 1. A theday earlier than
        // myself is clamped to 0.
        diffDays = (int) ((theday.getTime() - myself.getTime()) / DAY);
        diffDays = (diffDays < 0) ? 0 : diffDays;
        return diffDays;
    }

    public static int differentDayFromToday(long day) {
        long now = System.currentTimeMillis();
        // Gives the whole days from now until day. Past times are clamped to 0.
        int diffDay = (int) ((day - now) / DAY);
        diffDay = (diffDay < 0) ? 0 : diffDay;
        return diffDay;
    }


    public static int differentHoursByMillisecond(Date theday, Date myself) {
        long one = theday.getTime();
        long two = myself.getTime();
        // Nothing is clamped here, so a theday earlier than myself gives a negative hour count.
        // The count truncates toward zero.
        return (int) ((one - two) / (60 * 60 * 1000));
    }


    /**
     * 将指定字段清零
     *
     * @param calendar
     * @param field
     */
    private static void clearCalendar(Calendar calendar, int... field) {
        for (int f : field) {
            calendar.set(f, 0);
        }
    }

    // 当天在列表中且处于 20:00-21:00 之间时返回 true
    public static boolean isCanPlayTime(List<String> rules) {
        // 格式化当前时间
        String currentDate = getCurrentDateTime("yyyy-MM-dd");
        // List entries must equal today's date exactly as yyyy-MM-dd in the device zone, because
        // contains compares strings.
        if (rules.contains(currentDate)) {
            // The window runs from 20:00:00 to 21:00:00 with both bounds excluded.
            return timeCompare("20:00:00", "21:00:00");
        } else {
            return false;
        }
    }

    public static boolean timeCompare(String sTime, String eTime) {
        String currentTime = getCurrentDateTime("HH:mm:ss");
        // All three strings parse to times on the epoch day in the device zone, so only the time
        // of day is compared. sTime and eTime must be in HH:mm:ss form, because str2Date returns
        // null otherwise. Both bounds are excluded: exactly 20:00:00 gives false.
        Date currentTimeDate = str2Date(currentTime, "HH:mm:ss");
        Date beginTimeDate = str2Date(sTime, "HH:mm:ss");
        Date endTimeDate = str2Date(eTime, "HH:mm:ss");
        if (currentTimeDate.after(beginTimeDate) && currentTimeDate.before(endTimeDate)) {
            return true;
        } else {
            return false;
        }
    }
}
