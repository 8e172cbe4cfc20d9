// Stand-in for the Ewe library: only what the project calls.
package ewe.sys;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** A date and time of the local clock, held in fields. */
public class Time {
    public int year;
    /** 1 to 12. */
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int millis;

    /** Takes the current time of the clock. */
    public Time() {
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH) + 1;
        day = now.get(Calendar.DAY_OF_MONTH);
        hour = now.get(Calendar.HOUR_OF_DAY);
        minute = now.get(Calendar.MINUTE);
        second = now.get(Calendar.SECOND);
        millis = now.get(Calendar.MILLISECOND);
    }

    /** @return the fields as milliseconds since 1970 (fields out of range roll over) */
    public long getTime() {
        Calendar cal = new GregorianCalendar(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millis);
        return cal.getTimeInMillis();
    }

    /** Copies the fields of another Time; anything else is ignored. */
    public void copyFrom(Object other) {
        if (!(other instanceof Time)) {
            return;
        }
        Time t = (Time) other;
        year = t.year;
        month = t.month;
        day = t.day;
        hour = t.hour;
        minute = t.minute;
        second = t.second;
        millis = t.millis;
    }
}
