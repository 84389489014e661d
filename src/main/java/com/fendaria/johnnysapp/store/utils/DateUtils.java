/*
 * Converts between three forms of date and time: canonical "yyyy-MM-dd", "HH:mm:ss" and
 * "yyyy-MM-dd HH:mm:ss" strings, strings in the device's own local format, and Date/Calendar
 * values. On top of these it does calendar arithmetic and builds readable summaries. Every member
 * is static, and the local formats come from android.text.format.DateFormat bound to the shared
 * mContext, so init must run before any method that formats or parses a local string. The pickers
 * read a local or canonical initial string, convert it to canonical to seed the dialog, and hand
 * the picked value back to an AfterPick in local format. Most failures are caught and logged, and
 * the method then returns its input, null, zero, false or another fallback instead of throwing.
 */
package com.fendaria.johnnysapp.store.utils;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateUtils {
    /**
     * Context read by every local-format conversion (getLocalDate(Date), getLocalTime(Date),
     * localToDate, localToTime, localToDateTime, dateToStr); it stays null until init runs.
     */
    public static Context mContext;

    /**
     * Stores the context whose settings decide the local date and time formats; must run before
     * the first local-format call.
     */
    public static void init(Context context) {
        mContext = context;
    }

    /**
     * Builds the dialog through getDatePicker and shows it; if the build returned null, the
     * resulting exception from show is only logged and nothing appears.
     */
    public static void pickDate(Context context, String initialDateTime, AfterPick afterPick) {
        try {
            getDatePicker(context, initialDateTime, afterPick).show();
        } catch (Exception e) {
            Log.e("pickDate", e.toString());
        }
    }

    /**
     * The initial value may be local or canonical: an empty value becomes today's local date, and
     * localToDate turns it canonical. If the result has no "-", today's canonical date is used
     * instead. A canonical input fails the local parse, comes back unchanged and still passes the
     * "-" check.
     */
    public static DatePickerDialog getDatePicker(Context context, String initialDateTime, AfterPick afterPick) {
        try {
            if (TextUtils.isEmpty(initialDateTime))
                initialDateTime = getLocalDate();
            String buf = localToDate(initialDateTime);
            // The split expects year, month and day in that order; fewer than three parts or a
            // non-numeric part throws, and the method returns null.
            String[] date = (buf.contains("-") ? buf : getDateStr()).split("-");
            int year = Integer.parseInt(date[0]);
            // DatePickerDialog counts months from zero, so an MM field of 03 becomes 2 here, and
            // the listener adds the 1 back.
            int month = Integer.parseInt(date[1]) - 1;
            int day = Integer.parseInt(date[2]);
            // Effectively final copy of the value after defaulting, so the listener can report it
            // as the old value.
            String finalInitialDateTime = initialDateTime;

            DatePickerDialog picker = new DatePickerDialog(context,
                    (view, year1, month1, dayOfMonth) -> {
                        // Rebuilds a zero-padded canonical date from the picked fields, then
                        // converts it to the local format with getLocalDate(String) before the
                        // callback.
                        String stDate = getLocalDate(year1 + "-" + String.format(Locale.getDefault(), "%02d", month1 + 1) + "-" + String.format(Locale.getDefault(), "%02d", dayOfMonth));
                        if (afterPick != null)
                            afterPick.picked(finalInitialDateTime, stDate);
                    }, year, month, day);
            // Sunday becomes the first column of the calendar view only when
            // PermissionManager.is21() returns true.
            if (PermissionManager.is21()) {
                picker.getDatePicker().setFirstDayOfWeek(Calendar.SUNDAY);
            }
            picker.setTitle("Select Date");
            return picker;
        } catch (Exception e) {
            Log.e("getDatePicker", e.toString());
            return null;
        }
    }


    /**
     * Uses "Select time" as both the dialog title and its message.
     */
    public static void pickTime(Context context, String initialDateTime, AfterPick afterPick) {
        pickTime(context, "Select time", initialDateTime, afterPick);
    }

    public static void pickTime(Context context, String title, String initialDateTime, AfterPick afterPick) {
        try {
            getTimePicker(context, title, initialDateTime, afterPick).show();
        } catch (Exception e) {
            Log.e("pickTime", e.toString());
        }
    }

    /**
     * Mirrors getDatePicker: an empty value becomes the current local time, localToTime converts
     * it to "HH:mm:ss", and a result without ":" falls back to the current getTimeStr. Only hour
     * and minute seed the dialog, so seconds are dropped.
     */
    public static TimePickerDialog getTimePicker(Context context, String title, String initialDateTime, AfterPick afterPick) {
        try {
            if (TextUtils.isEmpty(initialDateTime))
                initialDateTime = getLocalTime();
            String buf = localToTime(initialDateTime);
            String[] time = (buf.contains(":") ? buf : getTimeStr()).split(":");
            int hour = Integer.parseInt(time[0]);
            int minute = Integer.parseInt(time[1]);
            String finalInitialDateTime = initialDateTime;
            // The final false argument opens the dialog in 12-hour mode.
            TimePickerDialog picker = new TimePickerDialog(context,
                    (view, hourOfDay, minute1) -> {
                        // Seconds are always "00"; hour 14 and minute 7 give "14:07:00", which
                        // getLocalTime(String) then renders in the local format.
                        String stTime = getLocalTime(String.format(Locale.getDefault(), "%02d", hourOfDay) + ":" + String.format(Locale.getDefault(), "%02d", minute1) + ":" + "00");
                        if (afterPick != null)
                            afterPick.picked(finalInitialDateTime, stTime);
                    }
                    , hour, minute, false);
            picker.setTitle(title);
            picker.setMessage(title);
            return picker;
        } catch (Exception e) {
            Log.e("getTimePicker", e.toString());
            return null;
        }

    }

    public static Date getDateTime() {
        return Calendar.getInstance().getTime();
    }

    /**
     * Passes the value through a fresh Calendar; a null date throws from setTime.
     */
    public static Date getDateTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.getTime();
    }

    /**
     * The offset counts minutes.
     */
    public static Date getDateTime(int offset) {
        return getDateTime(offset, "M");
    }

    /**
     * Codes are case-sensitive: "S" seconds, "M" minutes, "H" hours, "D" days. Any other code,
     * including the "m" that addDateTime reads as months, returns the current time unchanged. A
     * negative offset moves into the past.
     */
    public static Date getDateTime(int offset, String offsetType) {
        Calendar calendar = Calendar.getInstance();
        switch (offsetType) {
            case "S":
                calendar.add(Calendar.SECOND, offset);
                break;
            case "M":
                calendar.add(Calendar.MINUTE, offset);
                break;
            case "H":
                calendar.add(Calendar.HOUR_OF_DAY, offset);
                break;
            case "D":
                calendar.add(Calendar.DAY_OF_MONTH, offset);
                break;
        }
        return calendar.getTime();
    }

    /**
     * Starts with the pattern that has seconds; the inner method already returns null on a double
     * failure, so this catch only logs anything else that escapes.
     */
    public static Date getDateTime(String Str) {
        try {
            return getDateTime(Str, true, false);
        } catch (Exception e) {
            Log.e("getDateTime", e.toString());
            return null;
        }
    }

    /**
     * tried marks the second attempt. The first failure retries once with the seconds part
     * toggled, and a second failure returns null, so recursion stops at depth two. Called with
     * showSeconds true, it accepts "yyyy-MM-dd HH:mm:ss" and then "yyyy-MM-dd HH:mm", both read in
     * the default time zone.
     */
    public static Date getDateTime(String Str, boolean showSeconds, boolean tried) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm" + (showSeconds ? ":ss" : ""));
            return format.parse(Str);
        } catch (Exception e) {
            Log.e("getDateTime", e.toString());
            return tried ? null : getDateTime(Str, !showSeconds, true);
        }
    }

    /**
     * A date-only parse gives midnight in the default zone; a failure gives null.
     */
    public static Date getDate(String Str) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            return format.parse(Str);
        } catch (Exception e) {
            Log.e("getDate", e.toString());
            return null;
        }
    }

    /**
     * Today at local midnight; sameDay, inRange and the month helpers use it as the key for the
     * current day.
     */
    public static Date getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getTime(String Str) {
        try {
            return getTime(Str, true, false);
        } catch (Exception e) {
            Log.e("strToTime", e.toString());
            return null;
        }
    }

    /**
     * Time-only counterpart of getDateTime(String, boolean, boolean), with the same single retry.
     * The date fields of the result keep SimpleDateFormat's defaults, so only the time of day is
     * meaningful.
     */
    public static Date getTime(String Str, boolean showSeconds, boolean tried) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm" + (showSeconds ? ":ss" : ""));
            return format.parse(Str);
        } catch (Exception e) {
            Log.e("strToTime", e.toString());
            return tried ? null : getTime(Str, !showSeconds, true);
        }
    }

    /**
     * Epoch milliseconds become a canonical date-time string in the default zone.
     */
    public static String toDateTimeStr(long Millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Millis);
        return getDateTimeStr(cal.getTime());
    }

    public static String getLocalDate() {
        return getLocalDate(Calendar.getInstance().getTime());
    }

    /**
     * Canonical date to local date. Unparseable input comes back unchanged, so a string that is
     * already local passes through.
     */
    public static String getLocalDate(String Str) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date date = format.parse(Str);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return getLocalDate(calendar.getTime());
        } catch (Exception e) {
            Log.e("getLocalDate", e.toString());
            return Str;
        }
    }

    /**
     * Formats with the user's date format from mContext, so init must have run.
     */
    public static String getLocalDate(Date date) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
        return dateFormat.format(date);
    }

    /**
     * Short weekday name in the default locale; any failure gives an empty string.
     */
    public static String getDayName(Date date) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        } catch (Exception e) {
            Log.e("getDayName", e.toString());
            return "";
        }
    }

    /**
     * Inverse of getLocalDate(String): local date to canonical. It returns the input unchanged on
     * failure, which is what lets getDatePicker accept canonical strings.
     */
    public static String localToDate(String Str) {
        try {
            DateFormat format = android.text.format.DateFormat.getDateFormat(mContext);
            Date date = format.parse(Str);
            format = new SimpleDateFormat("yyyy-MM-dd");
            return format.format(date);
        } catch (Exception e) {
            Log.e("localToDate", e.toString());
            return Str;
        }
    }

    /**
     * Splits a local "date time" string at spaces: the first token is the date, and the second
     * plus an optional third (such as an AM/PM marker, as in "2:30 PM") form the time. Tokens
     * beyond the third are ignored. Without a space, the whole string is parsed as both date and
     * time. Each part is parsed locally and reformatted canonically, and any failure returns the
     * input unchanged.
     */
    public static String localToDateTime(String Str) {
        try {
            String date = Str;
            String time = Str;
            if (Str.contains(" ")) {
                String split[] = Str.split(" ");
                date = split[0];
                time = (split[1] + " " + (split.length > 2 ? split[2] : "")).trim();
            }
            DateFormat format = android.text.format.DateFormat.getDateFormat(mContext);
            Date dateObj = format.parse(date);
            format = new SimpleDateFormat("yyyy-MM-dd");
            String d = format.format(dateObj);

            format = android.text.format.DateFormat.getTimeFormat(mContext);
            dateObj = format.parse(time);
            format = new SimpleDateFormat("HH:mm:ss");
            String t = format.format(dateObj);

            return d + " " + t;
        } catch (Exception e) {
            Log.e("localToDateTime", e.toString());
            return Str;
        }
    }

    public static String getLocalTime() {
        return getLocalTime(Calendar.getInstance().getTime());
    }

    public static String getLocalTime(String Str) {
        return getLocalTime(Str, true, false);
    }

    /**
     * Canonical time to local time. It tries "HH:mm:ss" then "HH:mm", and after the second failure
     * returns the input unchanged rather than null.
     */
    public static String getLocalTime(String Str, boolean showSeconds, boolean tried) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm" + (showSeconds ? ":ss" : ""));
            Date date = format.parse(Str);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return getLocalTime(calendar.getTime());
        } catch (Exception e) {
            Log.e("getLocalTime", e.toString());
            return tried ? Str : getLocalTime(Str, !showSeconds, true);
        }
    }

    /**
     * Local time formats may omit seconds; this inserts ":ss" before each space, so "2:30 PM" at 5
     * seconds becomes "2:30:05 PM". A format with no space comes back without seconds.
     */
    public static String getLocalTime(Date date, boolean showSeconds) {
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        String strTime = timeFormat.format(date);
        return showSeconds ? strTime.replace(" ", ":" + String.format("%02d", date.getSeconds()) + " ") : strTime;
    }

    public static String getLocalTime(Date date) {
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        return timeFormat.format(date);
    }

    /**
     * Local time to canonical "HH:mm:ss"; when the local format has no seconds field, the seconds
     * come out as 00.
     */
    public static String localToTime(String Str) {
        try {
            DateFormat format = android.text.format.DateFormat.getTimeFormat(mContext);
            Date date = format.parse(Str);
            format = new SimpleDateFormat("HH:mm:ss");
            return format.format(date);
        } catch (Exception e) {
            Log.e("localToTime", e.toString());
            return Str;
        }
    }

    /**
     * Parses through getDateTime(String), so input with or without seconds is accepted; the output
     * is canonical with ":00" seconds.
     */
    public static String clearSec(String Str) {
        return getDateTimeStr(clearSec(getDateTime(Str)));
    }

    /**
     * Zeroes only seconds and milliseconds; minutes and everything larger are kept.
     */
    public static Date clearSec(Date dateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTime);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static String getLocalDateTime() {
        return getLocalDateTime(Calendar.getInstance().getTime());
    }

    public static String getLocalDateTime(String Str) {
        return getLocalDateTime(Str, false);
    }

    /**
     * Like getLocalDate(String): a string that parses in neither form comes back unchanged.
     */
    public static String getLocalDateTime(String Str, boolean showSeconds) {
        Date date = getDateTime(Str);
        return date == null ? Str : getLocalDateTime(date, showSeconds);
    }

    public static String getLocalDateTime(Date dateTime) {
        return getLocalDateTime(dateTime, false);
    }

    /**
     * Local date, a space, then local time, with seconds inserted only when showSeconds is set.
     */
    public static String getLocalDateTime(Date dateTime, boolean showSeconds) {
        return getLocalDate(dateTime) + " " + getLocalTime(dateTime, showSeconds);
    }

    /**
     * Reads the clock once, so the date and time parts come from the same instant and cannot
     * straddle midnight.
     */
    public static String getLocalDateTime(boolean showSeconds) {
        Calendar calendar = Calendar.getInstance();
        return getLocalDate(calendar.getTime()) + " " + getLocalTime(calendar.getTime(), showSeconds);
    }

    public static String getDateStr() {
        return getDateStr(Calendar.getInstance().getTime());
    }

    /**
     * Builds the canonical date field by field; Calendar months count from zero, hence the +1, and
     * month and day are padded to two digits.
     */
    public static String getDateStr(Date Date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(Date);
        return String.valueOf(cal.get(Calendar.YEAR)) + "-" + String.format("%02d", (cal.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
    }

    public static String getTimeStr() {
        return getTimeStr(Calendar.getInstance().getTime());
    }

    /**
     * Uses HOUR_OF_DAY, so the hour runs 00–23 regardless of the device's 12/24-hour setting.
     */
    public static String getTimeStr(Date Date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(Date);
        return String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", (cal.get(Calendar.MINUTE) + 0)) + ":" + String.format("%02d", (cal.get(Calendar.SECOND) + 0));
    }

    public static String getDateTimeStr(Date Date) {
        return getDateStr(Date) + " " + getTimeStr(Date);
    }

    public static String getDateTimeStr() {
        return getDateStr() + " " + getTimeStr();
    }

    /**
     * The offset counts minutes.
     */
    public static String getDateTimeStr(int offset) {
        return getDateTimeStr(offset, "M");
    }

    /**
     * Accepts only "M", "H" and "D"; "S" and any other code return the current time unchanged,
     * unlike getDateTime(int, String), which also takes "S".
     */
    public static String getDateTimeStr(int offset, String offsetType) {
        Calendar calendar = Calendar.getInstance();
        switch (offsetType) {
            case "M":
                calendar.add(Calendar.MINUTE, offset);
                break;
            case "H":
                calendar.add(Calendar.HOUR_OF_DAY, offset);
                break;
            case "D":
                calendar.add(Calendar.DAY_OF_MONTH, offset);
                break;
        }
        return getDateTimeStr(calendar.getTime());
    }

    /**
     * Expects a canonical date-only string.
     */
    public static String getDateMonth(String Str) {
        return getDateMonth(getDate(Str));
    }

    /**
     * Day number followed by the short month name in the default locale; on failure it falls back
     * to the local date.
     */
    public static String getDateMonth(Date date) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return String.valueOf(cal.get(Calendar.DATE) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
        } catch (Exception e) {
            Log.e("getDateMonth", e.toString());
            return getLocalDate(date);
        }
    }

    /**
     * Uses today's midnight; a failure falls back to today's local date.
     */
    public static String getDayMonth() {
        try {
            return getDayMonth(getDate());
        } catch (Exception e) {
            return getLocalDate();
        }
    }

    /**
     * Short weekday, comma, short month, then the day number.
     */
    public static String getDayMonth(Date date) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return String.valueOf(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + ", " +
                    cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + cal.get(Calendar.DATE));
        } catch (Exception e) {
            Log.e("getDateMonth", e.toString());
            return getLocalDate(date);
        }
    }

    /**
     * Long weekday, comma, day number, then the long month name.
     */
    public static String getDayMonthBig(Date date) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return String.valueOf(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) + ", " +
                    cal.get(Calendar.DATE) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
        } catch (Exception e) {
            Log.e("getDateMonth", e.toString());
            return getLocalDate(date);
        }
    }

    /**
     * Like getDayMonth but with the day before the month, followed by the four-field year.
     */
    public static String getDayMonthYear(Date date) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return String.valueOf(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + ", " +
                    cal.get(Calendar.DATE) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) +
                    " " + cal.get(Calendar.YEAR));
        } catch (Exception e) {
            Log
                    .e("getDateMonth", e.toString());
            return getLocalDate(date);
        }
    }

    /**
     * Moves to day 1 of the same month and keeps the time of day; on failure the input is
     * returned.
     */
    public static Date getFirstDay(Date startDate) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            cal.set(Calendar.DATE, 1);
            return cal.getTime();
        } catch (Exception e) {
            Log
                    .e("getFirstDay", e.toString());
            return startDate;
        }
    }

    /**
     * Setting day 1 before adding the month keeps the add from clamping. From day 31, the steps go
     * to day 1 of the next month, then back one day to the last day of the starting month. The
     * time of day is kept.
     */
    public static Date getLastDay(Date startDate) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.MONTH, 1);
            cal.add(Calendar.DATE, -1);
            return cal.getTime();
        } catch (Exception e) {
            Log.e("getFirstDay", e.toString());
            return startDate;
        }
    }

    /**
     * A null endpoint means now. Argument order does not matter because of abs, even though
     * diffInSeconds names its parameters the other way round.
     */
    public static long diffInSecondsAbs(Date startDate, Date endDate) {
        startDate = startDate == null ? DateUtils.getDateTime() : startDate;
        endDate = endDate == null ? DateUtils.getDateTime() : endDate;
        return Math.abs(diffInSeconds(startDate, endDate));
    }

    /**
     * The result is the first argument minus the second. Each is truncated to whole seconds before
     * subtracting, so instants at 999 ms and 1001 ms count as 1 second apart.
     */
    public static long diffInSeconds(Date endDate, Date startDate) {
        return TimeUnit.MILLISECONDS.toSeconds(endDate.getTime()) -
                TimeUnit.MILLISECONDS.toSeconds(startDate.getTime());
    }

    /**
     * Null handling comes from diffInMinutes, which replaces either null with now.
     */
    public static long diffInMinutesAbs(Date startDate, Date endDate) {
        return Math.abs(diffInMinutes(startDate, endDate));
    }

    /**
     * First argument minus second, each truncated to whole minutes before subtracting.
     */
    public static long diffInMinutes(Date endDate, Date startDate) {
        startDate = startDate == null ? DateUtils.getDateTime() : startDate;
        endDate = endDate == null ? DateUtils.getDateTime() : endDate;
        return TimeUnit.MILLISECONDS.toMinutes(endDate.getTime()) -
                TimeUnit.MILLISECONDS.toMinutes(startDate.getTime());
    }

    /**
     * Each Date becomes whole 24-hour days since the epoch, counted in UTC rather than the default
     * zone. nextDay passes two local midnights, so both shift by the same zone offset.
     */
    public static long diffInDays(Date endDate, Date startDate) {
        return TimeUnit.MILLISECONDS.toDays(endDate.getTime()) -
                TimeUnit.MILLISECONDS.toDays(startDate.getTime());
    }

    /**
     * tDiff is the seconds from date to now, positive for the past. Each unit is computed from the
     * whole difference and made absolute, so future dates read the same way. The largest nonzero
     * unit wins: 90000 s gives "1Day ", 7200 s gives "2Hr ", and under 60 s gives "0Min ".
     */
    public static String timeFormat(Date date) {
        Calendar cal = Calendar.getInstance();
        long tDiff = cal.getTimeInMillis() / 1000;
        cal.setTime(date);
        tDiff -= cal.getTimeInMillis() / 1000;
        long tDiffDays = Math.abs((int) (tDiff / (24 * 60 * 60)));
        long tDiffHours = Math.abs((int) (tDiff / (60 * 60)));
        long tDiffMin = Math.abs((int) (tDiff / (60)));
        return tDiffDays > 0 ? (tDiffDays + "Day ") :
                (tDiffHours > 0 ? (tDiffHours + "Hr ") : (tDiffMin + "Min "));
    }

    /**
     * _day uses Calendar.DAY_OF_WEEK numbering (SUNDAY 1 to SATURDAY 7), and the result moves
     * forward 0–6 days with the time of day kept. With today 4 and _day 2: diff is -2, plus 7
     * gives 5 days ahead.
     */
    public static Date getNextDay(int _day) {
        try {
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            int diff = 0;
            if (_day == day)
                diff = 0;
            else if (_day > day)
                diff = _day - day;
            else {
                diff = -1 * (day - _day);
                diff = 7 + diff;
            }
            calendar.add(Calendar.DAY_OF_MONTH, diff);
            return calendar.getTime();
        } catch (Exception e) {
            return Calendar.getInstance().getTime();
        }
    }


    public static Date firstDate() {
        return firstDate(Calendar.getInstance().getTime());
    }

    /**
     * Day 1 of the month with the time kept; exceptions are swallowed and the input is returned.
     */
    public static Date firstDate(Date date) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            date = calendar.getTime();
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Parses with getDateTime(String) first, so the string may carry seconds or not.
     */
    public static Date addDateTime(String dateTime, int offset, String offsetUnit) {
        return addDateTime(getDateTime(dateTime), offset, offsetUnit);
    }

    /**
     * Unit codes are case-sensitive: "M" is minutes but "m" is months; "W" is weeks and "Y" is
     * years. An unknown code returns the same instant. Calendar.add clamps the day, so adding one
     * month to day 31 lands on the last day of a shorter month.
     */
    public static Date addDateTime(Date date, int offset, String offsetUnit) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        switch (offsetUnit) {
            case "S":
                calendar.add(Calendar.SECOND, offset);
                break;
            case "M":
                calendar.add(Calendar.MINUTE, offset);
                break;
            case "m":
                calendar.add(Calendar.MONTH, offset);
                break;
            case "W":
                calendar.add(Calendar.WEEK_OF_MONTH, offset);
                break;
            case "H":
                calendar.add(Calendar.HOUR_OF_DAY, offset);
                break;
            case "D":
                calendar.add(Calendar.DAY_OF_MONTH, offset);
                break;
            case "Y":
                calendar.add(Calendar.YEAR, offset);
                break;
        }
        return calendar.getTime();
    }

    /**
     * Starts from getDate(), today's midnight, and returns that on failure.
     */
    public static Date startOfDay() {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(getDate());
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        } catch (Exception e) {
            return getDate();
        }
    }

    /**
     * Calendar.HOUR is the 12-hour field; since getDate() sits at midnight AM, the lenient default
     * calendar reads 23 as 11 PM, giving the day's last millisecond.
     */
    public static Date endOfDay() {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(getDate());
            calendar.set(Calendar.HOUR, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            return calendar.getTime();
        } catch (Exception e) {
            return getDate();
        }
    }

    /**
     * True when both dates fall on the same calendar day (zero days apart).
     */
    public static boolean sameDay(Date startDate, Date nextDate) {
        return nextDay(startDate, nextDate, 0);
    }

    public static boolean nextDay(Date startDate, Date nextDate) {
        return nextDay(startDate, nextDate, 1);
    }

    /**
     * Both values are moved to hour, minute and second zero (milliseconds kept). diffInDays(start,
     * next) is start minus next, so nextDate being nextDays later gives -nextDays. A next value on
     * the following day gives -1, so nextDay is true. A failure such as a null date returns false.
     */
    public static boolean nextDay(Date startDate, Date nextDate, int nextDays) {
        try {
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);
            Calendar nextCal = Calendar.getInstance();
            nextCal.setTime(nextDate);
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            nextCal.set(Calendar.HOUR_OF_DAY, 0);
            nextCal.set(Calendar.MINUTE, 0);
            nextCal.set(Calendar.SECOND, 0);
            long days = diffInDays(startCal.getTime(), nextCal.getTime());
            return days == nextDays * -1;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Compares both month and year, so the same month in different years is false.
     */
    public static boolean sameMonth(Date startDate, Date nextDate) {
        try {
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);
            Calendar nextCal = Calendar.getInstance();
            nextCal.setTime(nextDate);
            return startCal.get(Calendar.MONTH) == nextCal.get(Calendar.MONTH)
                    && startCal.get(Calendar.YEAR) == nextCal.get(Calendar.YEAR);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Counts months from today's midnight.
     */
    public static Date nextMonthFirstDate(int nextMonth) {
        try {
            return nextMonthFirstDate(getDate(), nextMonth);
        } catch (Exception e) {
            return getDate();
        }
    }

    /**
     * Day 1 is set before the add, so the month shift never clamps. nextMonth 0 gives this month's
     * first day and negative values go back. clearSec drops seconds and milliseconds, and failures
     * return the input.
     */
    public static Date nextMonthFirstDate(Date date, int nextMonth) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.MONTH, nextMonth);
            date = DateUtils.clearSec(cal.getTime());
        } catch (Exception e) {
        }
        return date;
    }


    public static Date nextMonthLastDate(int nextMonth) {
        try {
            return nextMonthLastDate(getDate(), nextMonth);
        } catch (Exception e) {
            return getDate();
        }
    }

    /**
     * First day of the target month, plus one month, minus one day: the target month's last day,
     * with the time of the input date.
     */
    public static Date nextMonthLastDate(Date date, int nextMonth) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(nextMonthFirstDate(date, nextMonth));
            cal.add(Calendar.MONTH, 1);
            cal.add(Calendar.DATE, -1);
            date = DateUtils.clearSec(cal.getTime());
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Gives "M/yyyy" with an unpadded month, so an MM field of 03 becomes "3/" followed by the
     * year; unparseable input comes back unchanged.
     */
    public static String MonthYear(String Str) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date date = format.parse(Str);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return String.valueOf(calendar.get(Calendar.MONTH) + 1) + "/" + String.valueOf(calendar.get(Calendar.YEAR));
        } catch (Exception e) {
            Log.e("getLocalDate", e.toString());
            return Str;
        }
    }


    /**
     * Picks one of three shapes. Identical strings give a single value. The same calendar day
     * gives the full start, the symbol, then only the end's time. Anything else gives both values
     * in full. changeToLocal chooses local or canonical output.
     */
    public static String dateRangeStr(String sourceDateTime, String destinationDateTime, String Symbole, boolean changeToLocal) {
        try {
            Date sourceDate = getDateTime(sourceDateTime);
            Date destinationDate = getDateTime(destinationDateTime);
            if (sourceDateTime.equals(destinationDateTime))
                return changeToLocal ? getLocalDateTime(sourceDateTime) : sourceDateTime;
            else if (DateUtils.sameDay(sourceDate, destinationDate))
                return changeToLocal ? getLocalDateTime(sourceDate) + " " + Symbole + " " + getLocalTime(destinationDate) :
                        sourceDateTime + " " + Symbole + " " + getTimeStr(destinationDate);
            else
                return changeToLocal ? getLocalDateTime(sourceDate) + " " + Symbole + " " + getLocalDateTime(destinationDate) :
                        sourceDateTime + " " + Symbole + " " + destinationDateTime;
        } catch (Exception e) {
            // The fallback converts each string independently; getLocalDateTime(String) returns an
            // unparseable string as it was.
            Log.e("dateRangeStr", e.toString());
            return changeToLocal ? getLocalDateTime(sourceDateTime) + " " + Symbole + " " + getLocalDateTime(destinationDateTime) :
                    sourceDateTime + " " + Symbole + " " + destinationDateTime;
        }
    }


    /**
     * Today gives local time only; tomorrow gives "tomorrow " plus the time. Every other day,
     * including yesterday and earlier, gives long weekday, day and month plus the time. Any
     * exception falls back to the local date-time.
     */
    public static String dateToStr(Date date) {
        try {
            Date today = DateUtils.getDateTime();
            if (DateUtils.sameDay(today, date)) {
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
                String time = timeFormat.format(date);
                return time;
            } else if (DateUtils.nextDay(today, date)) {
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
                String time = timeFormat.format(date);
                return "tomorrow " + time;
            } else {
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
                String time = timeFormat.format(date);
                return getDayMonthBig(date) + " " + time;
            }
        } catch (Exception e) {
            return getLocalDateTime(date);
        }
    }

    /**
     * Today gives local time only; any other day prefixes the day number and short month.
     */
    public static String dateToStrEx(Date date) {
        try {
            Date today = DateUtils.getDateTime();
            if (DateUtils.sameDay(today, date)) {
                return getLocalTime(date);
            } else {
                return getDateMonth(date) + " " + getLocalTime(date);
            }
        } catch (Exception e) {
            return getLocalDateTime(date);
        }
    }


    /**
     * Strict on both ends: today's midnight must be after the start's midnight and before the
     * end's, so a bound equal to today gives false. Exceptions also give false.
     */
    public static boolean inRange(String startDate, String endDate) {
        try {
            Date date = getDate();
            return date.after(getDate(startDate)) && date.before(getDate(endDate));
        } catch (Exception e) {
            Log.e("inRange", e.toString());
            return false;
        }
    }

    /**
     * Subtracts calendar years only; month and day are not compared. A failure, such as an
     * unparseable dob, returns 0.
     */
    public static int Age(String dob) {
        try {
            Calendar today = Calendar.getInstance();
            int todayYear = today.get(Calendar.YEAR);
            today.setTime(DateUtils.getDate(dob));
            int dobYear = today.get(Calendar.YEAR);
            return todayYear - dobYear;
        } catch (Exception e) {
            Log.e("Age", e.toString());
            return 0;
        }
    }

    /**
     * Turns "M" into "m", which addDateTime reads as months rather than minutes; any other value
     * passes through.
     */
    public static String modeToScaled(String mode) {
        return "M".equals(mode) ? "m" : mode;
    }


    /**
     * Splits seconds into hours, minutes and seconds. In dynamic mode, leftover seconds round
     * nonzero minutes up, and reaching 60 rolls into an hour. 3725 s gives "1hr 2min " plain or
     * "1hr 3min " dynamic. 3599 s dynamic gives "1hr ". Seconds print only when minutes are zero,
     * so 3605 s plain gives "1hr 5sec ".
     */
    public static String timeStr(long seconds, boolean dynamic) {
        int hr = 0, min = 0, sec = 0;
        if (seconds >= 3600) {
            hr = (int) seconds / 3600;
            seconds = seconds % 3600;
        }
        if (seconds >= 60) {
            min = (int) seconds / 60;
            seconds = seconds % 60;
        }
        sec = (int) seconds;
        if (dynamic) {
            if (min > 0) min += sec > 0 ? 1 : 0;
            if (min >= 60) {
                min = 0;
                hr += 1;
                sec = 0;
            }
        }
        return (hr > 0 ? (hr + "hr ") : "") + (min > 0 ? (min + "min ") : "") + ((min == 0 && sec > 0) ? (sec + "sec ") : "");
    }

    /**
     * Rounds the minute up to the next multiple of five: minute 7 becomes 10, exact multiples and
     * 0 stay, and 56–59 become the next hour's :00. Seconds are kept. The rounded time shows as
     * local time if it falls today, else as local date and time.
     */
    public static String getNearRoundLocalTime(Date date) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int min = calendar.get(Calendar.MINUTE);
            if (min <= 55) {
                for (int i = 50; i >= 0; i -= 5) {
                    if (min > i) {
                        calendar.set(Calendar.MINUTE, i + 5);
                        break;
                    }
                }
            } else {
                calendar.set(Calendar.MINUTE, 0);
                calendar.add(Calendar.HOUR_OF_DAY, 1);
            }
            if (DateUtils.sameDay(calendar.getTime(), DateUtils.getDate()))
                return getLocalTime(calendar.getTime());
            return getLocalDateTime(calendar.getTime());
        } catch (Exception e) {
            return getLocalDateTime(date);
        }
    }

    /**
     * diff is now minus the parsed canonical time; under a minute, including any future time,
     * gives "Just now". Long division happens before Math.round, so values floor: 119 s gives 1
     * minute and 90 minutes gives 1 hour. A month is 30 days and a year 365. shortStr drops
     * "approximately" and shortens only the second, minute and hour labels.
     */
    public static String timeDifference(String dateTime, boolean shortStr, boolean ago) {
        String second = (shortStr ? " sec(s)" : " second(s)") + (ago ? " ago" : "");
        String minute = (shortStr ? " min(s)" : " minute(s)") + (ago ? " ago" : "");
        String hour = (shortStr ? " hr(s)" : " hour(s)") + (ago ? " ago" : "");
        String day = " day(s)" + (ago ? " ago" : "");
        String month = " month(s)" + (ago ? " ago" : "");
        String year = " year(s)" + (ago ? " ago" : "");
        String approximately = shortStr ? "" : "approximately ";
        Date date = new Date();
        Date dateTimeD = DateUtils.getDateTime(dateTime);
        long diff = date.getTime() - dateTimeD.getTime();

        final long SECOND_IN_MILLIS = 1000;
        final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;
        final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;
        final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;
        final long MONTH_IN_MILLIS = DAY_IN_MILLIS * 30;
        final long YEAR_IN_MILLIS = DAY_IN_MILLIS * 365;

        if (diff < MINUTE_IN_MILLIS) {
            return "Just now";
        } else if (diff < HOUR_IN_MILLIS) {
            long val = Math.round(diff / MINUTE_IN_MILLIS);
            return val + cleanS(val, minute);
        } else if (diff < DAY_IN_MILLIS) {
            long val = Math.round(diff / HOUR_IN_MILLIS);
            return val + cleanS(val, hour);
        } else if (diff < MONTH_IN_MILLIS) {
            long val = Math.round(diff / DAY_IN_MILLIS);
            return approximately + val + cleanS(val, day);
        } else if (diff < YEAR_IN_MILLIS) {
            long val = Math.round(diff / MONTH_IN_MILLIS);
            return approximately + val + cleanS(val, month);
        } else {
            long val = Math.round(diff / YEAR_IN_MILLIS);
            return approximately + val + cleanS(val, year);
        }
    }

    /**
     * Swaps "(s)" for "s" when val exceeds 1 and removes it otherwise, so 1 gives " minute ago"
     * and 3 gives " minutes ago".
     */
    private static String cleanS(long val, String str) {
        return str.replace("(s)", val > 1 ? "s" : "");
    }


    /**
     * Callback from both pickers: old is the initial string after empty-defaulting, and newDate is
     * the picked value in local format.
     */
    public interface AfterPick {
        public void picked(String old, String newDate);
    }
}
