/*
 * Keeps only a year, a zero-based month, the selected day number and a set of event day numbers.
 * Every setter invalidates, and onDraw rebuilds the whole grid from these fields. Drawing and
 * touch both start from firstCell and step one day per cell, so they always agree on which date a
 * cell holds. The grid is always 42 cells whatever the month's length, and its height follows its
 * width so the cells come out square.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import net.dorrilin.common.R;

/**
 * One month as a grid: a row of weekday names over six weeks, with the days of the months before
 * and after dimmed. The selected day is circled, a day with events gets a dot under its number and
 * today's number is bold. Tapping a day selects it (when it belongs to this month) and reports it
 * to the listener, which is how a tap on a neighbouring month's day can move to that month.
 */
public class MonthView extends View {

	/** Told the tapped day; month runs from 1 to 12 here, unlike setMonth's. */
	public interface DaySelectionListener {
		public void onDaySelected(int year, int month, int day);
	}

	private static final int WEEKS = 6, DAYS = 7;

	private int year, month;
	/**
	 * A day number within the month. Only in-month cells are compared against it, so 0 or an
	 * out-of-range number selects nothing.
	 */
	private int selectedDay;
	/**
	 * These are day numbers, not dates, so setMonth leaves them in place. They match only this
	 * month's cells, never the dimmed neighbours.
	 */
	private Set<Integer> eventDays = new HashSet<Integer>();
	private DaySelectionListener listener;
	/**
	 * Depends on the locale, for example Calendar.SUNDAY (1) or Calendar.MONDAY (2), and is read
	 * once when the view is built.
	 */
	private final int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
	/**
	 * Indexed by Calendar's day constants 1 to 7; index 0 is unused.
	 */
	private final String[] weekdayNames = new DateFormatSymbols().getShortWeekdays();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int highlightColor;

	public MonthView(Context context) {
		this(context, null);
	}

	public MonthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		highlightColor = getResources().getColor(R.color.holo_blue_light);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
		markPaint.setColor(highlightColor);
		Calendar today = Calendar.getInstance();
		// Starts on the current month so that the view shows a month before setMonth is called.
		setMonth(today.get(Calendar.YEAR), today.get(Calendar.MONTH));
	}

	/** Shows the given month; month is zero-based, as in java.util.Calendar. */
	public void setMonth(int year, int month) {
		this.year = year;
		this.month = month;
		invalidate();
	}

	public void setSelectedDay(int day) {
		selectedDay = day;
		invalidate();
	}

	/** Marks a day of this month as having events. */
	public void addEventToDay(int day) {
		eventDays.add(day);
		invalidate();
	}

	public void clearEvents() {
		eventDays.clear();
		invalidate();
	}

	public void setListener(DaySelectionListener listener) {
		this.listener = listener;
	}

	/** The date in the grid's top left cell. */
	private Calendar firstCell() {
		Calendar c = new GregorianCalendar(year, month, 1);
		// With Monday first, a 1st falling on Wednesday (4) gives (4 - 2 + 7) % 7 = 2, so the grid
		// starts two days earlier, on Monday. Adding DAYS keeps the value non-negative when the
		// 1st comes before firstDayOfWeek.
		c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + DAYS) % DAYS));
		return c;
	}

	private float headerHeight() {
		// Twice the text size leaves a band for the weekday names above the weeks.
		return textPaint.getTextSize() * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Each week row gets width / 7, so the cells are square: 700 px wide gives 600 px of weeks
		// plus the header.
		int height = (int) headerHeight() + width * WEEKS / DAYS;
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellWidth = getWidth() / (float) DAYS;
		float header = headerHeight();
		float cellHeight = (getHeight() - header) / WEEKS;
		// ascent is negative, so this shifts the baseline down until the glyphs are centred on y.
		float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2;

		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(Color.GRAY);
		for (int i = 0; i < DAYS; i++) {
			// Maps column i to a Calendar day constant. With firstDayOfWeek 2, column 6 gives (1 +
			// 6) % 7 + 1 = 1, which is Sunday.
			String name = weekdayNames[(firstDayOfWeek - 1 + i) % DAYS + 1];
			canvas.drawText(name, cellWidth * (i + 0.5f), header / 2 + textOffset, textPaint);
		}

		Calendar today = Calendar.getInstance();
		Calendar day = firstCell();
		// 0.4 of the smaller cell side keeps the selection circle inside its cell.
		float radius = Math.min(cellWidth, cellHeight) * 0.4f;
		for (int cell = 0; cell < WEEKS * DAYS; cell++) {
			float x = cellWidth * (cell % DAYS + 0.5f);
			float y = header + cellHeight * (cell / DAYS + 0.5f);
			int number = day.get(Calendar.DAY_OF_MONTH);
			// Comparing the month field alone is enough: 42 days can never reach the same month
			// number in another month.
			boolean inMonth = day.get(Calendar.MONTH) == month;
			boolean selected = inMonth && number == selectedDay;

			if (selected)
				canvas.drawCircle(x, y, radius, markPaint);
			if (inMonth && eventDays.contains(number)) {
				// The dot is white inside the selected circle so it stays visible. The colour is
				// then restored because the same Paint draws the next selection circle.
				markPaint.setColor(selected ? Color.WHITE : highlightColor);
				canvas.drawCircle(x, y + radius * 0.7f, radius * 0.12f, markPaint);
				markPaint.setColor(highlightColor);
			}

			// Comparing YEAR and DAY_OF_YEAR also bolds today when it falls in a dimmed
			// neighbouring-month cell.
			boolean isToday = day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
					&& day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
			textPaint.setTypeface(isToday ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			textPaint.setColor(selected ? Color.WHITE : inMonth ? Color.BLACK : Color.LTGRAY);
			canvas.drawText(String.valueOf(number), x, y + textOffset, textPaint);

			// add rolls over month and year ends, so 31 December steps to 1 January of the next
			// year.
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claiming ACTION_DOWN is what makes the view receive the matching ACTION_UP; the day is
		// picked on release.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		if (event.getAction() != MotionEvent.ACTION_UP || event.getY() < headerHeight())
			return super.onTouchEvent(event);

		// min clamps taps on the right and bottom edges, where the division can reach DAYS or
		// WEEKS.
		int column = Math.min((int) (event.getX() / (getWidth() / (float) DAYS)), DAYS - 1);
		int row = Math.min((int) ((event.getY() - headerHeight()) / ((getHeight() - headerHeight()) / WEEKS)), WEEKS - 1);
		Calendar day = firstCell();
		day.add(Calendar.DAY_OF_MONTH, row * DAYS + column);

		if (day.get(Calendar.MONTH) == month)
			setSelectedDay(day.get(Calendar.DAY_OF_MONTH));
		if (listener != null)
			listener.onDaySelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
		return true;
	}
}
