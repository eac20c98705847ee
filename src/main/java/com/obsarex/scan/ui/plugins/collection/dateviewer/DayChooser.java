package com.obsarex.scan.ui.plugins.collection.dateviewer;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.toedter.calendar.IDateEvaluator;
import com.toedter.calendar.JDayChooser;

/**
 * Day chooser where only the days holding documents can be picked
 */
public class DayChooser extends JDayChooser {

	private static final long serialVersionUID = 1L;

	/** Days of the month ("1".."31") that can be picked */
	private Set activeDays = new HashSet();

	/** Creates a new day chooser */
	public DayChooser() {
		super();
		addDateEvaluator(new IDateEvaluator() {
			// Only the day of month is compared, so with active days {"5"} the 5th can be picked
			// whatever month is shown; an empty set makes every day invalid.
			public boolean isInvalid(Date date) {
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				return !activeDays.contains(Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
			}
			public boolean isSpecial(Date date) { return false; }
			public Color getSpecialForegroundColor() { return null; }
			public Color getSpecialBackroundColor() { return null; }
			public String getSpecialTooltip() { return null; }
			public Color getInvalidForegroundColor() { return null; }
			public Color getInvalidBackroundColor() { return null; }
			public String getInvalidTooltip() { return null; }
		});
	}

	/** Set the days of the month ("1".."31") that can be picked; null means none */
	@SuppressWarnings("unchecked")
	public void setActiveDays(Set days) {
		// The days are copied into a new set, then drawDays repaints the grid with them.
		activeDays = new HashSet();
		if (days != null) {
			activeDays.addAll(days);
		}
		drawDays();
	}
}
