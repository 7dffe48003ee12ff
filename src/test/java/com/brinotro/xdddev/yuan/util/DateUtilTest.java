/*
 * Checks DateUtil's display strings: relative times for recent moments, 昨天 and 今天 with the time of
 * day, and a full date for older moments. It also checks that the fixed date patterns survive a
 * parse, and that ChineseCalendarAdvanced converts lunar dates both ways.
 */
package com.brinotro.xdddev.yuan.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** 动态和评论上的时间，以及资料里的日期（公历/农历） */
public class DateUtilTest {

    /**
     * A Calendar set the given number of milliseconds before now.
     */
    private static Calendar ago(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis() - millis);
        return cal;
    }

    @Test
    public void noteTimeIsRelativeThenAbsolute() {
        assertEquals("刚刚", DateUtil.timeString(ago(30 * 1000L)));
        // 5 minutes and 999 ms still reads as 5 minutes, so the minutes are rounded down.
        assertEquals("5分钟前", DateUtil.timeString(ago(5 * 60 * 1000L + 999)));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 12);
        yesterday.set(Calendar.MINUTE, 5);
        assertEquals("昨天 12:05", DateUtil.timeString(yesterday));

        Calendar now = Calendar.getInstance();
        // Before 02:00, ninety minutes ago would fall on the previous day, so the 今天 case only
        // runs from 02:00 on.
        if (now.get(Calendar.HOUR_OF_DAY) >= 2) {
            Calendar today = ago(90 * 60 * 1000L);
            assertEquals(String.format("今天 %02d:%02d", today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE)),
                    DateUtil.timeString(today));
        }

        Calendar old = Calendar.getInstance();
        old.set(2020, Calendar.MARCH, 5, 9, 7);
        // Hour and minute are zero-padded; month and day are not.
        assertEquals("2020年3月5日 09:07", DateUtil.timeString(old));
    }

    @Test
    public void pickedTimeParsesBackAndBirthdaysShow() throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.set(2016, Calendar.JUNE, 1, 8, 30);
        String text = DateUtil.getDHMDateTimeFormat().format(cal.getTime());
        assertEquals("2016-06-01 08:30", text);
        // Formatting the parsed text gives the same text back.
        assertEquals(text, DateUtil.getDHMDateTimeFormat().format(DateUtil.getDHMDateTimeFormat().parse(text)));
        assertEquals("2016-06-01", DateUtil.getShortDateFormat().format(cal.getTime()));

        cal.set(2020, Calendar.MAY, 23);
        ChineseCalendarAdvanced.MyCal lunar = ChineseCalendarAdvanced.Solar2Lunar(
                ChineseCalendarAdvanced.buildCalendarParaForSolar2Lunar(cal));
        assertEquals("农历2020年闰四月初一", DateUtil.formatChineseCalControlTitle(lunar));
        ChineseCalendarAdvanced.MyCal solar = ChineseCalendarAdvanced.Lunar2Solar(lunar);
        // 23 May comes back as month 4, which is the value of Calendar.MAY, so this month field
        // counts from 0.
        assertEquals("2020-4-23", solar.year + "-" + solar.month + "-" + solar.day);

        cal.set(2015, Calendar.AUGUST, 16);
        assertEquals("农历2015年七月初三", DateUtil.formatChineseCalControlTitle(ChineseCalendarAdvanced.Solar2Lunar(
                ChineseCalendarAdvanced.buildCalendarParaForSolar2Lunar(cal))));
    }
}
