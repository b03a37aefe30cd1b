/*
 * Plain data for one rule, serialised with the rest of RuleList. refresh turns its text time into
 * a Date.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * One schedule rule: quiet from time ("H:M") on dayOfWeek (Calendar's constants) for duration
 * milliseconds, vibrating instead of silent when vibrate is set.
 */
public class ScheduleItem {
	public int dayOfWeek = Calendar.MONDAY;
	public String time;
	public long duration;
	public boolean vibrate;

	/**
	 * Returns the given time on the day of cal, with seconds and milliseconds zeroed. cal itself
	 * is left unchanged.
	 */
	public Date refresh(Calendar cal, String time) {
		// Cloned so the caller's calendar keeps its time; RuleList.contains reuses one calendar
		// across many calls.
		Calendar day = (Calendar) cal.clone();
		String[] parts = time.split(":");
		// Each part is parsed as a number, so "7:5" gives 07:05. A time without ':' throws when
		// parts[1] is read.
		day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
		day.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTime();
	}
}
