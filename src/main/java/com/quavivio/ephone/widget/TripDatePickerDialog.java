/*
 * A dialog with two date pickers that chooses the start and end day of a range and reports the
 * range as millisecond timestamps. The constructor splits the given timestamps into year, month
 * and day fields. onCreate seeds the pickers from these fields, and onDateChanged writes picker
 * changes back into them. The OK button rebuilds timestamps from the fields, checks their order
 * and passes them to the OnDateSetListener before dismissing.
 */
package com.quavivio.ephone.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import com.quavivio.ephone.R;

import java.util.Calendar;
import java.util.Date;

public class TripDatePickerDialog extends Dialog implements DatePicker.OnDateChangedListener, View.OnClickListener {

	private DatePicker fromDatePicker;
	private DatePicker toDatePicker;

	private Button okBtn;
	private Button cancelBtn;

	private OnDateSetListener onDateSetListener;

	/**
	 * Months use Calendar's zero-based numbering, which DatePicker also uses, so they pass between
	 * the two unchanged.
	 */
	private int start_year;
	private int start_monthOfYear;
	private int start_dayOfMonth;
	private int end_year;
	private int end_monthOfYear;
	private int end_dayOfMonth;

	private Context context;
	
	public TripDatePickerDialog(Context context, long from, long to) {
		super(context);
		this.context = context;
		Calendar startCal = Calendar.getInstance();
		Calendar endCal = Calendar.getInstance();
		startCal.setTimeInMillis(from);
		endCal.setTimeInMillis(to);

		start_year = startCal.get(Calendar.YEAR);
		start_monthOfYear = startCal.get(Calendar.MONTH);
		start_dayOfMonth = startCal.get(Calendar.DAY_OF_MONTH);

		end_year = endCal.get(Calendar.YEAR);
		end_monthOfYear = endCal.get(Calendar.MONTH);
		end_dayOfMonth = endCal.get(Calendar.DAY_OF_MONTH);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window features requested
		// after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.trip_date_picker_dialog);

		fromDatePicker = (DatePicker) findViewById(R.id.fromDatePicker);
		toDatePicker = (DatePicker) findViewById(R.id.toDatePicker);
		okBtn = (Button) findViewById(R.id.okBtn);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);

		// Passing this as the listener routes every picker change to onDateChanged.
		fromDatePicker.init(start_year, start_monthOfYear, start_dayOfMonth, this);
		toDatePicker.init(end_year, end_monthOfYear, end_dayOfMonth, this);

		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okBtn:
			Date now = new Date();
			Calendar startCal = Calendar.getInstance();
			Calendar endCal = Calendar.getInstance();

			startCal.setTime(now);
			endCal.setTime(now);

			startCal.set(Calendar.YEAR, start_year);
			startCal.set(Calendar.MONTH, start_monthOfYear);
			startCal.set(Calendar.DAY_OF_MONTH, start_dayOfMonth);
			// Start moves to 00:00:00 of its day (its milliseconds stay from now), while the end
			// keeps the current time of day. Equal days therefore pass the check: start 00:00:00
			// and end 14:30 on the same day. Only an end day before the start day shows the toast
			// and keeps the dialog open.
			startCal.set(Calendar.HOUR_OF_DAY, 0);
			startCal.set(Calendar.MINUTE, 0);
			startCal.set(Calendar.SECOND, 0);

			endCal.set(Calendar.YEAR, end_year);
			endCal.set(Calendar.MONTH, end_monthOfYear);
			endCal.set(Calendar.DAY_OF_MONTH, end_dayOfMonth);

			if (endCal.getTimeInMillis() < startCal.getTimeInMillis()) {
				Toast.makeText(context, "结束时间必须大于开始时间", Toast.LENGTH_SHORT).show();
				return;
			}

			if (onDateSetListener != null) {
				onDateSetListener.onDateSet(startCal.getTimeInMillis(),
						endCal.getTimeInMillis());
			}
			this.dismiss();
			break;
		case R.id.cancelBtn:
			this.dismiss();
			break;
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		if (view == fromDatePicker) {
			start_year = year;
			start_monthOfYear = monthOfYear;
			start_dayOfMonth = dayOfMonth;
		} else if (view == toDatePicker) {
			end_year = year;
			end_monthOfYear = monthOfYear;
			end_dayOfMonth = dayOfMonth;
		}
	}

	public void setOnDateSetListener(OnDateSetListener onDateSetListener) {
		this.onDateSetListener = onDateSetListener;
	}

	public interface OnDateSetListener {
		public void onDateSet(long fromDate, long toDate);
	}
}
