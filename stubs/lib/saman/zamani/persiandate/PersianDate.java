// Stand-in for the PersianDate library's PersianDate (0.x-style surface), written for this project:
// only the members the app calls. A real Gregorian <-> Jalali (Solar Hijri) calendar; the Jalali leap
// years follow the 33-year cycle, which agrees with the official calendar for the years the app sees.
// Fields are primitives only, because Gson serialises this class reflectively.
package saman.zamani.persiandate;

import java.util.Calendar;
import java.util.Date;

public class PersianDate {
    private static final String[] DAY_NAMES = {"شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه"};
    private static final String[] MONTH_NAMES = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    // Year residues (mod 33) of the leap years in each 33-year cycle.
    private static final int[] LEAP_RESIDUES = {1, 5, 9, 13, 17, 22, 26, 30};
    // Days since 1970-01-01 of 1400/01/01 (2021-03-21), the anchor of the Jalali arithmetic.
    private static final long EPOCH_DAY_1400 = 18707;

    private long timeInMilli;
    private int grgYear, grgMonth, grgDay; // month 1..12
    private int shYear, shMonth, shDay;    // month 1..12
    private int hour, minute, second;

    public PersianDate() { this(System.currentTimeMillis()); }

    public PersianDate(Long timeInMilli) { setMillis(timeInMilli); }

    public PersianDate(Date date) { setMillis(date.getTime()); }

    /** Gregorian date (month 1..12) at 00:00 local time. */
    public PersianDate initGrgDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 0, 0, 0);
        setMillis(c.getTimeInMillis());
        return this;
    }

    /** Jalali date (month 1..12) at 00:00 local time; days past the month's end roll over. */
    public PersianDate initJalaliDate(int year, int month, int day) {
        long epochDay = jalaliToEpochDay(year, month, day);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(1970, 0, 1, 0, 0, 0);
        c.add(Calendar.DAY_OF_MONTH, (int) epochDay);
        setMillis(c.getTimeInMillis());
        return this;
    }

    /** Moves this date by the given number of days (may be negative), keeping the time of day. */
    public PersianDate addDay(int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMilli);
        c.add(Calendar.DAY_OF_MONTH, days);
        setMillis(c.getTimeInMillis());
        return this;
    }

    /** Saturday = 0, Sunday = 1, ..., Friday = 6. */
    public int dayOfWeek() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMilli);
        return c.get(Calendar.DAY_OF_WEEK) % 7; // Calendar: Sunday = 1 ... Saturday = 7
    }

    public String dayName() { return DAY_NAMES[dayOfWeek()]; }

    public String monthName() { return MONTH_NAMES[shMonth - 1]; }

    public Date toDate() { return new Date(timeInMilli); }

    public int compareTo(PersianDate other) { return Long.compare(timeInMilli, other.timeInMilli); }

    public int getShYear() { return shYear; }
    public int getShMonth() { return shMonth; }
    public int getShDay() { return shDay; }
    public int getGrgYear() { return grgYear; }
    public int getGrgMonth() { return grgMonth; }
    public int getGrgDay() { return grgDay; }
    public int getHour() { return hour; }
    public int getMinute() { return minute; }
    public int getSecond() { return second; }

    public void setShYear(int shYear) { setJalaliKeepingTime(shYear, shMonth, shDay); }
    public void setShMonth(int shMonth) { setJalaliKeepingTime(shYear, shMonth, shDay); }
    public void setShDay(int shDay) { setJalaliKeepingTime(shYear, shMonth, shDay); }

    @Override
    public String toString() {
        return shYear + "/" + shMonth + "/" + shDay + " " + hour + ":" + minute + ":" + second;
    }

    private void setJalaliKeepingTime(int y, int m, int d) {
        int h = hour, mi = minute, s = second;
        initJalaliDate(y, m, d);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMilli);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, mi);
        c.set(Calendar.SECOND, s);
        setMillis(c.getTimeInMillis());
    }

    private void setMillis(long millis) {
        timeInMilli = millis;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        grgYear = c.get(Calendar.YEAR);
        grgMonth = c.get(Calendar.MONTH) + 1;
        grgDay = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
        Calendar utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(grgYear, grgMonth - 1, grgDay);
        setJalaliFromEpochDay(Math.floorDiv(utc.getTimeInMillis(), 86_400_000L));
    }

    /** Number of days in Jalali years [1400, year) (negative when year < 1400). */
    private static long daysFrom1400(int year) {
        return 365L * (year - 1400) + leapsBefore(year) - leapsBefore(1400);
    }

    /** Count of leap years among the years 0 .. year-1 (relative count: only differences are used). */
    private static long leapsBefore(int year) {
        long cycles = Math.floorDiv(year, 33);
        int rest = Math.floorMod(year, 33);
        long n = cycles * LEAP_RESIDUES.length;
        for (int leap : LEAP_RESIDUES) if (leap < rest) n++;
        return n;
    }

    private static long jalaliToEpochDay(int year, int month, int day) {
        int m = month - 1;
        int dayOfYear = m < 6 ? m * 31 : 186 + (m - 6) * 30;
        return EPOCH_DAY_1400 + daysFrom1400(year) + dayOfYear + (day - 1);
    }

    private void setJalaliFromEpochDay(long epochDay) {
        long offset = epochDay - EPOCH_DAY_1400;
        int year = 1400 + (int) Math.floorDiv(offset, 365);
        while (daysFrom1400(year) > offset) year--;
        while (daysFrom1400(year + 1) <= offset) year++;
        int dayOfYear = (int) (offset - daysFrom1400(year)); // 0-based
        int month, day;
        if (dayOfYear < 186) {
            month = dayOfYear / 31 + 1;
            day = dayOfYear % 31 + 1;
        } else {
            month = (dayOfYear - 186) / 30 + 7;
            day = (dayOfYear - 186) % 30 + 1;
        }
        shYear = year;
        shMonth = month;
        shDay = day;
    }
}
