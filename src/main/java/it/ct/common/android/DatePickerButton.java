/*
 * A button that shows a date at day precision and opens a DatePickerDialog when a touch is
 * released. A picked date is normalized to the start of its day; only a change of day updates the
 * text and notifies the listener. The date and the format pattern are saved in a Bundle that wraps
 * the button's own state and are restored from it.
 */
package it.ct.common.android;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.DatePicker;

import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.DateTException;
import it.ct.common.java.LogT;

public class DatePickerButton extends Button {
	public interface OnDateChangedListener {
		public void onDateChanged(DateT date);
	}
	
	/**
	 * Defaults to the start of today.
	 */
	private DateT date = DateT.now().startOfDay();
	private DateT.DateFormatter dateFormat = new DateT.DateFormatter("dd/MM/yyyy");
	private OnDateChangedListener listener = null;
	
	public DatePickerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateText();
	}

	public DatePickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateText();
	}

	public DatePickerButton(Context context) {
		super(context);
		updateText();
	}

	private void updateText() {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(date);
			Asserts.assertNotNull(dateFormat);
		}
		
		setText(dateFormat.format(date));
	}
	
	public DateT getDate() {
		if (Asserts.isEnabled()) Asserts.assertNotNull(date);
		
		return date;
	}
	
	public DateT.DateFormatter getDateFormat() {
		if (Asserts.isEnabled()) Asserts.assertNotNull(dateFormat);
		
		return dateFormat;
	}
		
	/**
	 * The keys match onSaveInstanceState. A state that is not a Bundle goes to super unchanged and
	 * leaves the date and format as they were.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (Asserts.isEnabled()) Asserts.assertNotNull(state);
		
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			
			super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
			
			date = (DateT) bundle.getSerializable("date");
			dateFormat = new DateT.DateFormatter(bundle.getString("dateFormat"));
		} else {
			super.onRestoreInstanceState(state);
		}
		
		updateText();
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		bundle.putSerializable("date", date);
		bundle.putString("dateFormat", dateFormat.getPattern());
		
		return bundle;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = true;
		
		// Opens only on release and not in the layout editor. Every touch event is reported as
		// consumed.
		if (!isInEditMode() && event.getAction() == MotionEvent.ACTION_UP) {
			DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {				
					try {
						// DatePicker months are 0-based and DateT months are 1-based. For example,
						// picker month 0 becomes January (1), and the dialog is opened with
						// getMonth() - 1.
						DateT date = new DateT(year, month + 1, day, 0, 0, 0);
						
						LogT.debug("DatePicker closed with date " + date.toString());
						setDate(date);
					} catch (DateTException e) {
						if (Asserts.isEnabled()) Asserts.failWithMessage(false, e.getLocalizedMessage());
					}
				}
			};
			
			LogT.debug("DatePicker opened with date " + date.toString());
			// Older platforms use the dialog constructor without a theme.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				new DatePickerDialog(getContext(), listener,
						date.getYear(), date.getMonth() - 1, date.getDay()).show();
			} else {
				new DatePickerDialog(getContext(),
						android.R.style.Theme_DeviceDefault_Dialog,
							listener, date.getYear(), date.getMonth() - 1, date.getDay()).show();
			}
		}
		
		return retVal;
	}
		
	/**
	 * Comparison is on the start of the day, so setting the same day at another time changes
	 * nothing and fires no callback.
	 */
	public void setDate(DateT date) {
		if (Asserts.isEnabled()) Asserts.assertNotNull(date);
		
		DateT start = date.startOfDay();
		
		if (this.date.compareDate(start) != 0) {
			this.date = start;
			updateText();
			
			if (listener != null) {
				listener.onDateChanged(this.date);
			}
		}
	}
	
	/**
	 * The new pattern is shown at once.
	 */
	public void setDateFormat(DateT.DateFormatter dateFormat) {
		if (Asserts.isEnabled()) Asserts.assertNotNull(dateFormat);
		
		this.dateFormat = dateFormat;
		updateText();
	}

	public void setOnDateChangedListener(OnDateChangedListener listener) {
		if (Asserts.isEnabled()) Asserts.assertNotNull(listener);
		
		this.listener = listener;
	}
}
