package com.sydelix.lcm.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public static final String DATE_FORMAT_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm";

    public static final String DATE_FORMAT_YYYYMMDDHHMMSS = "yyyyMMddHHmmss";

    /**
     * 根据代码指代的年月日，返回格式化后的日期字符串(yyyy-MM-dd)
     * 
     * @param year
     *            指代年
     * @param month
     *            指代月(从0开始)
     * @param date
     *            指代日
     * @return "yyyy-MM-dd"
     */
    public static String formatDate(int year, int month, int date) {
        // month is 0-based, so formatDate(2015, 0, 5) gives "2015-01-05".
        return year + "-" + formatMonth(month) + "-" + formatDay(date);
    }

    /**
     * 根据代码指代的时分，返回带字符串格式化的主要用于画面展示的日期("HH:MM")
     * 
     * @param hour
     *            指代时
     * @param minute
     *            指代分
     * @return "HH:MM"
     */
    public static String formatTime(int hour, int minute) {
        return formatHour(hour) + ":" + formatMinute(minute);
    }

    /**
     * 根据代码以格式化后的日期字符串("MM")
     * 
     * @param intMonth
     *            日历月(从0开始)
     * @return 月("MM")
     */
    public static String formatMonth(int intMonth) {
        // Converts from 0-based: 0 gives "01", 9 gives "10", 11 gives "12".
        intMonth = intMonth + 1;
        String stringMonth = String.valueOf(intMonth);
        if(intMonth != 10 && intMonth != 11 && intMonth != 12) {
            stringMonth = "0" + intMonth;
        }
        return stringMonth;
    }

    /**
     * 根据代码以格式化后的日期字符串("DD")
     * 
     * @param intDay
     *            日期
     * @return 日("DD")
     */
    public static String formatDay(int intDay) {
        String stringDay = String.valueOf(intDay);
        // Only 1 to 9 are padded, so 5 gives "05" while 0 stays "0".
        if ((intDay >= 1) && (intDay <= 9)) {
            stringDay = "0" + intDay;
        }
        return stringDay;
    }

    /**
     * 根据代码以格式化后的日期字符串("HH")
     * 
     * @param intHour
     *            时
     * @return 时("HH")
     */
    public static String formatHour(int intHour) {
        String stringHour = String.valueOf(intHour);
        // 0 to 9 are padded: 7 gives "07", and 23 stays "23".
        if ((intHour >= 0) && (intHour <= 9)) {
            stringHour = "0" + intHour;
        }
        return stringHour;
    }

    /**
     * 根据代码以格式化后的日期字符串("MM")
     * 
     * @param intMinute
     *            分
     * @return 分("MM")
     */
    public static String formatMinute(int intMinute) {
        String stringMinute = String.valueOf(intMinute);
        if ((intMinute >= 0) && (intMinute <= 9)) {
            stringMinute = "0" + intMinute;
        }
        return stringMinute;
    }

    /**
     * 将long类型的日期转换为Date类型的日期
     * 
     * @param longDate
     *            日期long
     * @return Date类型日期
     */
    public static Date parseDate(long longDate) {
        return new Date(longDate);
    }

    /**
     * 将string类型的日期转换为Date类型的日期
     * 
     * @param dateFormat
     *            日期格式
     * @param stringDate
     *            日期String
     * @return Date类型日期
     * @throws ParseException
     */
    public static Date parseDate(String dateFormat,String stringDate) throws ParseException {
        // Null input returns null instead of throwing.
        if(null == stringDate) {
            return null;
        }
        
        // A new SimpleDateFormat is made per call, because instances are not thread-safe. The
        // default locale is used. The text must start with a match for the pattern or
        // ParseException is thrown; text after the match is ignored.
        final SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.getDefault());
        return df.parse(stringDate);
    }

    /**
     * 将string类型的日期转换为Date类型的日期 (yyyy-MM-dd HH:mm:ss 格式)
     * 
     * @param stringDate
     *            日期String
     * @return Date类型日期
     * @throws ParseException
     */
    public static Date parseDateDefault(String stringDate)  throws ParseException{
        return parseDate(DATE_FORMAT_YYYY_MM_DD_HH_MM_SS,stringDate);
    }

    /**
     * 将string类型的日期转换为Date类型的日期 (yyyyMMddHHmmss 格式)
     * 
     * @param stringDate
     *            日期String
     * @return Date类型日期
     * @throws ParseException
     */
    public static Date parseDateNumberOnly(String stringDate) throws ParseException{
        return parseDate(DATE_FORMAT_YYYYMMDDHHMMSS,stringDate);
    }
    
    /**
     * 将Date类型转换为long类型
     * 
     * @param date
     *            Date类型日期
     * @return 返回long类型的日期
     */
    public static long date2Long(Date date) {
        // Throws NullPointerException on a null date.
        return date.getTime();
    }

    /**
     * 将date类型的日期转换为string类型的日期
     * 
     * @param dateFormat
     *            格式
     * @param date
     *            Date类型日期
     * @return 返回string类型的日期
     */
    public static String date2String(String dateFormat,Date date) {
        // A null date gives null instead of throwing.
        if(null == date) {
            return null;
        }
        
        final SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.getDefault());
        return df.format(date);
    }

    /**
     * 将date类型的日期转换为string类型的日期(yyyy-MM-dd HH:mm:ss 格式)
     * 
     * @param date
     *            Date类型日期
     * @return 返回string类型的日期
     */
    public static String date2StringDefault(Date date) {
       return date2String(DATE_FORMAT_YYYY_MM_DD_HH_MM_SS,date);
    }
    
    /**
     * 获取两个时间的时间差.单位为:秒
     * @param date1 参考时间
     * @param date2
     * @return date1 比 date2 晚几秒.
     */
	public static int compare(Date date1,Date date2){
		// Returns date1 minus date2 in whole seconds, truncated toward zero. 2500 ms later gives
		// 2, and 2500 ms earlier gives -2. Both dates must be non-null.
		long time1 = date2Long(date1);
		long time2 = date2Long(date2);
		// Gaps beyond Integer.MAX_VALUE seconds, about 68 years, wrap when cast to int.
		return (int) ((time1-time2)/1000);
	}
}
