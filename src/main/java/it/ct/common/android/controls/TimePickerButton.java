/*
 * A button that shows a time of day and lets the user pick hour and minute from a 24-hour
 * TimePickerDialog opened on touch release. The time is rendered through timeFormat and is saved
 * to and restored from a Bundle along with the view's own state. When a pick changes the time, the
 * listener, which must be a TimeChangeAdapter, is used to push an update to its owner.
 */
package it.ct.common.android.controls;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TimePicker;

import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;
import it.ct.common.java.TimeT;

import unnamed.Assertions;
import unnamed.TimeChangeAdapter;

/**
 * A simple time component
 */
public class TimePickerButton extends Button
{
    /**
     * Time change listener (UI thread)
     */
    public static interface TimeChangeListener
    {
    }

    //--- Members ---
    public TimeT time = DateT.getSysdate().getTime();
    /**
     * Hours:minutes pattern in 24-hour form; it is saved by its pattern string and rebuilt on
     * restore.
     */
    public TimeT.Format timeFormat = new TimeT.Format("HH:mm");
    /**
     * Declared as TimeChangeListener but cast to TimeChangeAdapter when a time is picked, so any
     * other implementation raises ClassCastException there.
     */
    public TimeChangeListener listener = null;

    //--- Update ---
    public final void updateText()
    {
        if (Assertions.enabled)
        {
            Assertions.checkNotNull(time);
            Assertions.checkNotNull(timeFormat);
        }

        setText(timeFormat.format(time));
    }

    //--- Lifecycle ---

    /**
     * Initialize text view
     */
    public TimePickerButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The text is set at construction from the default, the current system time.
        updateText();
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state)
    {
        Parcelable superState;

        if (Assertions.enabled) Assertions.checkNotNull(state);

        // Only a Bundle built by onSaveInstanceState carries the time; any other state goes to the
        // superclass unchanged and the current time is kept.
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle)state;

            superState = bundle.getParcelable("instanceState");

            time = (TimeT)bundle.getSerializable("time");
            timeFormat = new TimeT.Format(bundle.getString("timeFormat"));

            // Restored values are asserted non-null when assertions are enabled, before the text
            // is rebuilt.
            if (Assertions.enabled)
            {
                Assertions.checkNotNull(time);
                Assertions.checkNotNull(timeFormat);
            }
        }
        else
        {
            superState = state;
        }

        super.onRestoreInstanceState(superState);
        updateText();
    }

    @Override
    public final Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();

        // The superclass state is nested under "instanceState" so onRestoreInstanceState can hand
        // it back.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());

        bundle.putSerializable("time", time);
        bundle.putString("timeFormat", timeFormat.pattern);

        return bundle;
    }

    //--- Events ---
    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        // There is no edit-mode check here; the dialog opens on release, and every event is
        // consumed, so Button's own click handling does not run.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            TimePickerDialog.OnTimeSetListener onTimeSetListener =
                    new TimePickerDialog.OnTimeSetListener()
                    {
                        @Override
                        public final void onTimeSet(TimePicker timePicker, int i, int i1)
                        {
                            // Set time
                            TimeT newTime = new TimeT(0L, i, i1, 0L);
                            // The picked hour i and minute i1 fill the middle constructor
                            // arguments; the first and last are zero.
                            AppLog.debug("TimePicker closed with time " + newTime.toString());

                            // The time is replaced only when it differs; for example, picking
                            // 08:30 while 08:30 is shown changes nothing and sends no update.
                            if (time.compareTo(newTime) != 0)
                            {
                                time = newTime;
                                updateText();

                                // Update listener
                                if (listener != null)
                                {
                                    TimeChangeAdapter adapter = (TimeChangeAdapter) listener;
                                    int id = adapter.item.id;
                                    // The owner gets the adapter's item id and target, with null
                                    // and Integer.MIN_VALUE as the last two arguments; the new
                                    // time itself is not passed.
                                    adapter.owner.update(id, adapter.target, null, Integer.MIN_VALUE);
                                }
                            }
                        }
                    };

            AppLog.debug("TimePicker opened with time " + time.toString());
            // true opens the dialog in 24-hour mode, starting from the current hour and minute.
            new TimePickerDialog(
                    getContext(),
                    android.R.style.Theme_DeviceDefault_Dialog,
                    onTimeSetListener,
                    time.getHour(),
                    time.getMinute(),
                    true
            ).show();
        }

        return true;
    }
}
