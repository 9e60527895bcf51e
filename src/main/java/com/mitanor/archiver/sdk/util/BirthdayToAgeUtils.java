/*
 * Turns a birthday timestamp in milliseconds into an age in whole years. BirthdayToAge calls
 * stringToInt, which writes the birth year, month and day into static fields, and then reads them
 * back, holding the class lock so that calls on two threads don't mix their dates. The fields keep
 * the last birthday parsed. When parsing fails they keep their earlier values, which start at 0.
 */
package com.mitanor.archiver.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 根据生日算出年龄
 */
public class BirthdayToAgeUtils {

    private static int year;
    private static int month;
    private static int day;

    /**
     * 根据生日时间戳计算周岁
     */
    public static synchronized int BirthdayToAge(long birthdayTime) {

        int age;
        BirthdayToAgeUtils.stringToInt(birthdayTime,"yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        int yearNow = cal.get(Calendar.YEAR);  //当前年份
        int monthNow = cal.get(Calendar.MONTH) + 1;  //当前月份
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH); //当前日期

        // Example: born in month 5 on day 20, and today is month 5 day 19, ten years later.
        // age_month is 0 and age_day is -1, so age becomes 9.
        age = yearNow - BirthdayToAgeUtils.year;

        int age_month = monthNow - BirthdayToAgeUtils.month;
        int age_day = dayOfMonthNow - BirthdayToAgeUtils.day;

        if (age > 0) {
            if (age_month < 0 || (age_month == 0 && age_day < 0)) {
                age--;
            }
        } else {
            // A birthday in the current year or later gives 0.
            return 0;
        }

        return age;

    }

    /**
     * 将时间戳按指定格式格式化后再解析为Date
     *
     * @param dateFormat 如"yyyy-MM-dd HH:mm:ss"
     */
    public static Date long2Date(long date, String dateFormat) {

        Date date1 = new Date(date);
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        try {
            // Formatting and parsing with "yyyy-MM-dd" drops the time of day in the default time
            // zone. On a ParseException the original Date is returned.
            date1 = formatter.parse(formatter.format(date1));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date1;
    }

    /**
     * 取出时间戳对应的年、月、日
     */
    private static void stringToInt(long date,String dateFormat) {

        try {

            Calendar calendar = Calendar.getInstance();
            Date date1 = long2Date(date, dateFormat);

            calendar.setTime(date1);
            // Any exception is swallowed, and the static fields then keep their earlier values.
            if (date1 != null) {
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }

        } catch (Exception e) {
        }
    }
}
