/*
 * Builds an alert dialog holding a date picker and a 24-hour time picker, starts them at an
 * initial date-time string or at the current time, and reports the chosen value through a
 * completion callback. The two difference strings are millisecond offsets read with Long.valueOf.
 * A non-empty minimum keeps choices from falling before the initial time, and the maximum caps
 * them at the initial time plus its offset. Each picker change runs onDateChanged, which clamps
 * the pickers, reformats dateTime and retitles the dialog. That method needs the pickers and
 * dialog that showDateTimePickerDialog creates.
 */
package com.brinotro.xdddev.yuan.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.util.DateUtil;
import com.brinotro.xdddev.yuan.util.LogUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialogUtil implements
		DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

	private final Activity activity;

	private DatePicker datePicker;

	private TimePicker timePicker;
	private AlertDialog alertDialog;
	private String dateTime;
	private String mInitDateTime = null;
	private String mMinDateTimeDif = null;
	private String mMaxDateTimeDif = null;

	/**
	 * Cleared while onDateChanged moves the pickers itself, so the time callbacks those moves fire
	 * do not re-enter onDateChanged.
	 */
	private boolean doTimeChange = true;

	public DateTimePickerDialogUtil(Activity activity, String initDateTime,
			String minDateTimeDif, String maxDateTimeDif) {
		this.activity = activity;
		mInitDateTime = initDateTime;
		mMinDateTimeDif = minDateTimeDif;
		mMaxDateTimeDif = maxDateTimeDif;

		// A maximum below the minimum is dropped, so a minimum of 3600000 with a maximum of 60000
		// leaves no upper bound. A non-numeric string makes Long.valueOf throw
		// NumberFormatException.
		if (mMinDateTimeDif != null && mMinDateTimeDif.length() != 0) {
			long minDateTimeDiff_long = Long.valueOf(mMinDateTimeDif);

			if (mMaxDateTimeDif != null && mMaxDateTimeDif.length() != 0) {
				long maxDateTimeDiff_long = Long.valueOf(mMaxDateTimeDif);

				if (maxDateTimeDiff_long < minDateTimeDiff_long) {
					mMaxDateTimeDif = null;
				}
			}
		}
	}

	/**
	 * 初始化日期和时间选择器
	 */
	public void init(DatePicker datePicker, TimePicker timePicker) {
		Calendar calendar = null;
		if (mInitDateTime != null && !"".equals(mInitDateTime)) {
			calendar = this.getCalendarByInitData(mInitDateTime);
			long curDateTimeInMillis = calendar.getTimeInMillis();
			if (mMinDateTimeDif != null && !"".equals(mMinDateTimeDif)) {
				long minDateTimeDiff = Long.valueOf(mMinDateTimeDif);
				if (minDateTimeDiff > 0) {
					calendar.setTimeInMillis(curDateTimeInMillis);
				}
			}
		} else {
			// The formatted current time is stored here, so it becomes both the dialog title and
			// the lower bound in onDateChanged. A positive minimum moves only the pickers' start:
			// with the time at 10:00 and a minimum of 1800000, they start at 10:30.
			mInitDateTime = DateUtil.getDHMDateTimeFormat().format(
					Calendar.getInstance().getTime());
			calendar = this.getCalendarByInitData(mInitDateTime);
			long curDateTimeInMillis = calendar.getTimeInMillis();
			if (mMinDateTimeDif != null && mMinDateTimeDif.length() != 0) {
				long minDateTimeDiff = Long.valueOf(mMinDateTimeDif);
				if (minDateTimeDiff > 0) {
					curDateTimeInMillis += minDateTimeDiff;
					calendar.setTimeInMillis(curDateTimeInMillis);
				}
			}
		}

		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);

		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	public AlertDialog showDateTimePickerDialog(
			final DateTimePickerCompletion completion) {
		LinearLayout dateTimeLayout = (LinearLayout) activity
				.getLayoutInflater().inflate(R.layout.common_datetime, null);
		datePicker = (DatePicker) dateTimeLayout
				.findViewById(R.id.datepicker_dt);
		datePicker
				.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		timePicker = (TimePicker) dateTimeLayout
				.findViewById(R.id.timepicker_dt);
		timePicker
				.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		init(datePicker, timePicker);
		timePicker.setIs24HourView(true);
		// The time listener is attached only after init, so init's setCurrentHour and
		// setCurrentMinute cannot reach onDateChanged while alertDialog is still null.
		timePicker.setOnTimeChangedListener(this);

		alertDialog = new AlertDialog.Builder(activity)
				.setTitle(mInitDateTime)
				.setView(dateTimeLayout)
				.setPositiveButton(
						activity.getString(R.string.date_time_set),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (completion != null) {
									// Sends the dateTime last formatted by onDateChanged, which
									// the call at the end of this method has already set.
									completion.onComplete(dateTime, true);
								}
							}
						})
				.setNegativeButton(
						activity.getText(R.string.common_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (completion != null) {
									completion.onComplete("", false);
								}
							}
						}).create();
		// An outside touch closes the dialog without calling completion, since neither button
		// listener runs.
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
		/**
		 * 弹出日期时间选择框的时候应该马上更新title和更正时间
		 * */
		this.onDateChanged(null, 0, 0, 0);

		return alertDialog;
	}

	/**
	 * Ignores its arguments and reads both pickers directly, so the internal calls that pass null
	 * and zeros behave like real picker callbacks.
	 */
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		doTimeChange = false;

		Calendar calendar = Calendar.getInstance();
		// This overload leaves seconds and milliseconds at the current clock's values.
		calendar.set(datePicker.getYear(), datePicker.getMonth(),
				datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
				timePicker.getCurrentMinute());

		long curDateTimeInMillis = calendar.getTimeInMillis();
		// The initial string is parsed again on every change and serves as the lower bound. The
		// upper bound is that time plus the maximum offset.
		Calendar calendar_init = this.getCalendarByInitData(mInitDateTime);
		long minDateTimeInMillis = calendar_init.getTimeInMillis();

		long maxDateTimeInMillis = minDateTimeInMillis;

		// 判断时间大小，选择的时间不能比之前的时间早
		if (mInitDateTime != null && !"".equals(mInitDateTime)
				&& mMinDateTimeDif != null && !"".equals(mMinDateTimeDif)) {
			// With an initial 10:00, choosing 09:30 on the same day resets both pickers to 10:00.
			if (minDateTimeInMillis > curDateTimeInMillis) {
				calendar.setTimeInMillis(minDateTimeInMillis);
				datePicker.init(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), this);

				timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			}
		}

		if (mMaxDateTimeDif != null && !"".equals(mMaxDateTimeDif)) {
			maxDateTimeInMillis += Long.valueOf(mMaxDateTimeDif);
			// With a maximum of 7200000 and an initial 10:00, choosing 13:00 snaps back to 12:00.
			// When both bounds apply, this later clamp wins.
			if (maxDateTimeInMillis < curDateTimeInMillis) {
				calendar.setTimeInMillis(maxDateTimeInMillis);
				datePicker.init(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), this);

				timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			}
		}

		DateFormat df = DateUtil.getDHMDateTimeFormat();
		// calendar holds either the picked value or the bound it was clamped to, so the title
		// matches what the pickers now show.
		dateTime = df.format(calendar.getTime());
		alertDialog.setTitle(dateTime);

		doTimeChange = true;
	}

	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if (doTimeChange) {
			this.onDateChanged(null, 0, 0, 0);
		}
	}

	/**
	 * 将初始日期时间字符串解析后赋值给calendar
	 * 
	 * @param initDateTime
	 *            初始日期时间值 字符串型
	 * @return Calendar
	 */
	private Calendar getCalendarByInitData(String initDateTime) {
		// If parsing fails, including on a null string, the error is logged and the calendar keeps
		// the current time.
		Calendar calendar = Calendar.getInstance();
		DateFormat format = DateUtil.getDHMDateTimeFormat();
		try {
			Date date = format.parse(initDateTime);
			calendar.setTime(date);
		} catch (Exception e) {
			LogUtils.e("Exception:%@", e.getMessage());
		}
		return calendar;
	}

	public interface DateTimePickerCompletion {
		void onComplete(String dateTime, boolean ifPositiveBtnClicked);
	}

}
