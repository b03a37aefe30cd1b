/*
 * Keeps the schedule rules in memory and moves them to and from preferences as a list serialised
 * with IMApp.gson. Callers load, change the list through add, remove and clear, and then save;
 * changes do not persist without a save.
 */
package unnamed;

import android.content.SharedPreferences;

import com.blogspot.renrelio.imnodisturb.IMApp;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The schedule rules, kept in the default preferences as JSON under "schedule_rules".
 */
public class RuleList {
	/** The add_schedule_max text states this number. */
	public static final int MAX_RULES = 20;
	public static final String PREF_KEY = "schedule_rules";

	public List<ScheduleItem> items = new ArrayList<>();

	public void load(SharedPreferences prefs) {
		List<ScheduleItem> loaded = IMApp.gson.fromJson(prefs.getString(PREF_KEY, "[]"),
				new TypeToken<List<ScheduleItem>>() {}.getType());
		// Falls back to an empty list when parsing yields null, so items is never null after load.
		items = loaded != null ? loaded : new ArrayList<>();
	}

	public void save(SharedPreferences prefs) {
		// commit writes synchronously, so the rules are stored by the time save returns.
		prefs.edit().putString(PREF_KEY, IMApp.gson.toJson(items)).commit();
	}

	/** Refuses, returning false, once MAX_RULES rules are held. */
	public boolean add(ScheduleItem item) {
		if (items.size() >= MAX_RULES) {
			return false;
		}
		return items.add(item);
	}

	/** A duplicate starts on the same day at the same time and lasts as long. */
	public boolean contains(ScheduleItem item) {
		Calendar cal = Calendar.getInstance();
		for (ScheduleItem other : items) {
			// Times are compared through refresh on the same day, so "21:0" and "21:00" both
			// become 21:00:00.000 and count as equal. The vibrate flag is not compared.
			if (other.dayOfWeek == item.dayOfWeek && other.duration == item.duration
					&& other.refresh(cal, other.time).equals(item.refresh(cal, item.time))) {
				return true;
			}
		}
		return false;
	}

	public ScheduleItem get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public ScheduleItem remove(int index) {
		return items.remove(index);
	}

	public void clear() {
		items.clear();
	}
}
