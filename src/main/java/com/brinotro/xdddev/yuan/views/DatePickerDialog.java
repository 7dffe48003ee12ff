/*
 * Wraps a DatePicker in an AlertDialog, with the picker set from a Gregorian date. The positive
 * button passes the picker's values to the listener, and these are lunar values in lunar mode. The
 * negative button calls cancel, so it shares the cancel listener with the back key and outside
 * taps.
 */
package com.brinotro.xdddev.yuan.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brinotro.xdddev.yuan.R;

/**
 * 选日期的对话框，可选公历或农历。确定时报告所选日期（农历时为农历年月日和是否闰月），
 * 取消、返回键或点外面都报告 OnCancelAction。
 */
public class DatePickerDialog extends AlertDialog {

	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, boolean isLeapMonth);
	}

	public interface OnCancel {
		void OnCancelAction();
	}

	public DatePickerDialog(Context context, final OnDateSetListener listener, final OnCancel onCancel,
			int year, int monthOfYear, int dayOfMonth, boolean lunar) {
		super(context);
		final DatePicker picker = new DatePicker(context, lunar);
		picker.init(year, monthOfYear, dayOfMonth);
		setView(picker);
		setButton(BUTTON_POSITIVE, context.getString(R.string.widget_date_set), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With a null listener, the button only closes the dialog.
				if (listener != null) {
					listener.onDateSet(picker, picker.getYear(), picker.getMonth(),
							picker.getDayOfMonth(), picker.isLeapMonth());
				}
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.widget_date_cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Calling cancel rather than dismiss means this path also reaches OnCancelAction
				// through the listener below.
				cancel();
			}
		});
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onCancel != null) {
					onCancel.OnCancelAction();
				}
			}
		});
	}
}
