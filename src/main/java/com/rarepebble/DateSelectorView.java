/*
 * A compound view that keeps one selected Calendar and lets the user step it back a week, back a
 * day, forward a day, or reset it to today. Every button and every setDate call ends in
 * updateView. updateView rewrites the two-line label, enables the today button only when another
 * day is shown, and then calls the listener stored through setOnClickListener. That listener
 * serves as a date-changed callback rather than a click handler.
 */
package com.rarepebble;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

public class DateSelectorView extends LinearLayout {

	/**
	 * Package-private, so code in the same package can read it. The week and day buttons change it
	 * in place with add. The today button and setDate replace it. setDate stores the caller's own
	 * Calendar, so later presses change that object too.
	 */
	Calendar date = SimpleCalorieCount.todayAtNoon();
	private OnClickListener dateChangedListener;
	private String todayLabel;
	private String yesterdayLabel;
	private String tomorrowLabel;
	private DateFormat dateFormat;
	private TextView dayLabel;

	public DateSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.date_selector, this);
		
		todayLabel = context.getString(R.string.today);
		yesterdayLabel = context.getString(R.string.yesterday);
		tomorrowLabel = context.getString(R.string.tomorrow);
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		dayLabel = (TextView) findViewById(R.id.dayText);
		
		findViewById(R.id.buttonPrevWeek).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				date.add(Calendar.DATE, -7);
				updateView();
			}
		});

		findViewById(R.id.buttonPrev).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				date.add(Calendar.DATE, -1);
				updateView();
			}
		});
		findViewById(R.id.buttonNext).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				date.add(Calendar.DATE, 1);
				updateView();
			}
		});
		findViewById(R.id.buttonToday).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				date = SimpleCalorieCount.todayAtNoon();
				updateView();
			}
		});

		// No listener can be set yet during construction, so this first call only fills the label
		// and the today button.
		updateView();
	}
	/**
	 * Gives a word for yesterday, today or tomorrow, or else the locale's short date, followed on
	 * a second line by the full weekday name from the EEEE pattern.
	 */
	private String describeDate(Calendar cal) {
		Calendar today = SimpleCalorieCount.todayAtNoon();
		Calendar yesterday = SimpleCalorieCount.todayAtNoon();
		yesterday.add(Calendar.DATE, -1);
		Calendar tomorrow = SimpleCalorieCount.todayAtNoon();
		tomorrow.add(Calendar.DATE, 1);
		String relativeDate;
		if (isSameDay(cal, today))
			relativeDate = todayLabel;
		else if (isSameDay(cal, yesterday))
			relativeDate = yesterdayLabel;
		else if (isSameDay(cal, tomorrow))
			relativeDate = tomorrowLabel;
		else
			relativeDate = dateFormat.format(cal.getTime());
		return relativeDate + "\n" + android.text.format.DateFormat.format("EEEE", cal.getTime());
	}

	private void updateView() {
		dayLabel.setText(describeDate(date));
		Calendar today = SimpleCalorieCount.todayAtNoon();
		Button btnToday = (Button) findViewById(R.id.buttonToday);
		btnToday.setEnabled(!isSameDay(date, today));
		// The left compound drawable gets level 1 when the shown date is after today, and level 0
		// when it is on or before today.
		btnToday.getCompoundDrawables()[0].setLevel(date.after(today) ? 1 : 0);
		if (dateChangedListener != null)
			dateChangedListener.onClick(this);
	}
	
	/**
	 * Compares only the year and day-of-year fields, so the time of day is ignored. For example,
	 * 31 Dec and 1 Jan differ in year, so they never match.
	 */
	static boolean isSameDay(Calendar day1, Calendar day2) {
		return day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR)
				&& day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR);
	}
	
	public void setDate(Calendar cal) {
		date = cal;
		updateView();
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		dateChangedListener = listener;
	}
}
