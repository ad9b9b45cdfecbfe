/*
 * Button that shows a time in its current pattern and, when touched, opens a 24-hour time picker
 * dialog seeded with that time. A picked time that differs from the shown one replaces it,
 * refreshes the text and is passed to the registered listener. The time and pattern survive
 * configuration changes through a Bundle that wraps the superclass state.
 */
package it.ct.common.android;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TimePicker;

import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.LogT;
import it.ct.common.java.TimeT;

public class TimePickerButton extends Button {
	/**
	 * The listener is called only when a picked time differs from the current one, never from
	 * setTime.
	 */
	public interface OnTimeChangedListener {
		public void onTimeChanged(TimeT newTime);
	}

	private TimeT time = DateT.now().getTime(); // Must be before calling updateText
	private TimeT.PatternFormatter timeFormat = new TimeT.PatternFormatter("HH:mm"); // Must be before calling updateText
	private OnTimeChangedListener onTimeChangedListener = null;

	public TimePickerButton(Context context) {
		super(context);
		updateText();
	}

	public TimePickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateText();
	}

	public TimePickerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateText();
	}

	private void updateText() {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(time);
			Asserts.assertNotNull(timeFormat);
		}
		setText(timeFormat.format(time));
	}

	public TimeT getTime() {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(time);
		}
		return time;
	}

	public TimeT.PatternFormatter getTimeFormat() {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(timeFormat);
		}
		return timeFormat;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(state);
		}
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// These keys match those written by onSaveInstanceState. A non-Bundle state is passed
			// to the superclass unchanged.
			super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
			time = (TimeT) bundle.getSerializable("time");
			timeFormat = new TimeT.PatternFormatter(bundle.getString("timeFormat"));
			if (Asserts.isEnabled()) {
				Asserts.assertNotNull(time);
				Asserts.assertNotNull(timeFormat);
			}
		} else {
			super.onRestoreInstanceState(state);
		}
		updateText();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		bundle.putSerializable("time", time);
		// Only the pattern string is stored, and a new formatter is built from it on restore.
		bundle.putString("timeFormat", timeFormat.getPattern());
		return bundle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Only the finger lift opens the dialog, so one tap shows it once.
		if (me.getAction() == MotionEvent.ACTION_UP) {
			TimePickerDialog.OnTimeSetListener tsl = new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker tp, int hour, int minute) {
					// The new time is built from the picked hour and minute. compare stops an
					// unchanged pick from firing the listener.
					TimeT newTime = new TimeT(0, hour, minute, 0);
					LogT.debug("TimePicker closed with time " + newTime.toString());
					if (time.compare(newTime) != 0) {
						time = newTime;
						updateText();
						if (null != onTimeChangedListener) {
							onTimeChangedListener.onTimeChanged(newTime);
						}
					}
				}
			};
			LogT.debug("TimePicker opened with time " + time.toString());
			// Theme_DeviceDefault_Dialog exists from Ice Cream Sandwich on, so older releases use
			// the unthemed dialog.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				new TimePickerDialog(getContext(),
						tsl,
						time.getHours(),
						time.getMinutes(),
						true)
						.show();
			} else {
				new TimePickerDialog(getContext(),
					android.R.style.Theme_DeviceDefault_Dialog,
					tsl,
					time.getHours(),
					time.getMinutes(),
					true)
					.show();
			}
		}
		// Every event is consumed, so the Button's own click handling never receives it.
		return true;
	}

	public void setOnTimeChangedListener(OnTimeChangedListener value) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(value);
		}
		onTimeChangedListener = value;
	}

	/**
	 * This updates the text without notifying the listener.
	 */
	public void setTime(TimeT value) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(value);
		}
		time = value;
		updateText();
	}

	public void setTimeFormat(TimeT.PatternFormatter value) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(value);
		}
		timeFormat = value;
		updateText();
	}
}
