/*
 * Date helpers: a relative age, in Chinese units, for a "yyyy-MM-dd HH:mm:ss" timestamp, today's
 * date as text, and a check that keeps only dates that are not before today.
 */
package cn.d.sq.bbs.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
    /**
     * Unit lengths in milliseconds; a month counts as 30 days and a year as 365 days.
     */
    private static long seconds = 1000;
    private static long minutes = seconds * 60;
    private static long hours = minutes * 60;
    private static long days = hours * 24;
    private static long weeks = days * 7;
    private static long months = days * 30;
    private static long years = days * 365;
    private static final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TimeUtils(){}
    public static String getTimeDesc(String time){
        Date postDate = null;
        try {
            postDate = mFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long postTime = postDate.getTime();
        long nowTime = System.currentTimeMillis();
        long e = nowTime - postTime;
        // The first unit the age strictly exceeds is used, and long division truncates before
        // Math.round: 90 minutes, or 5400000 ms, gives "1小时前". An age of one minute or less, or a
        // time in the future, gives "刚刚".
        return e > years ? Math.round((e / years)) + "年前" : e > months ? Math.round((e / months)) + "个月前" : e > weeks ? Math.round((e / weeks)) + "周前" : e > days ? Math.round((e / days)) + "天前" : e > hours ? Math.round((e / hours)) + "小时前" : e > minutes ? Math.round((e / minutes)) + "分钟前" : e > seconds ? "刚刚" : "刚刚";
    }

    /**
     * @Comment 当前日期
     * */
    public static String getCurrCalendar(){
        int year, month, day;
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;/* 月份从0开始计算 所以要加1 */
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // Month and day are not zero-padded, so month 3, day 5 ends in "-3-5"; the parser in
        // compareDate still reads this form.
        return year + "-" + month + "-" + day;
    }

    /**
     * @Comment 和当前日期相比
     * @param compareDate 比较日期 String (yyyy-MM-dd)
     * @return null 、小于当前日期
     * */
    public static String compareDate(String compareDate) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String currDate = getCurrCalendar();
        try {
            Date dt1 = df.parse(compareDate);
            Date dt2 = df.parse(currDate);
            // Only a date strictly before today becomes null; today, a later date, or text that
            // fails to parse is returned unchanged.
            if (dt1.getTime() < dt2.getTime()) {
                compareDate = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return compareDate;
    }
}
