/*
 * A button that shows a date and lets the user pick a new one from a DatePickerDialog opened on
 * touch release. The date is kept without a time part and rendered through dateFormat, and a
 * change made through setDate refreshes the text and tells the optional listener. The date and
 * format pattern are saved into and restored from a Bundle around the view's own state.
 */
package it.ct.common.android.controls;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.DatePicker;

import it.ct.common.java.AppLog;
import it.ct.common.java.DateT;

import unnamed.Assertions;
import unnamed.InvalidDateException;

/**
 * A simple date picker edit control
 */
public class DatePickerButton extends Button
{
    /**
     * Date change listener
     */
    public static interface DateChangeListener
    {
        void onDateChanged(DateT newDate);
    }

    //--- Members ---
    public DateT date = DateT.getSysdate().getDate();
    /**
     * Day/month/year pattern; it is saved by its pattern string and rebuilt on restore.
     */
    public DateT.Format dateFormat = new DateT.Format("dd/MM/yyyy");

    /**
     * Called only when setDate actually changes the value, on the thread calling setDate.
     */
    public DateChangeListener listener = null;



    //--- Accessors ---
    public final void setDate(DateT date)
    {
        // A null date is rejected only when assertions are enabled; otherwise the getDate() call
        // below throws NullPointerException.
        if (Assertions.enabled) Assertions.checkNotNull(date);
        // The time part is dropped before comparing, so picking the same day again changes nothing
        // and does not call the listener.
        date = date.getDate();

        if (this.date.compareTo(date) != 0)
        {
            this.date = date;
            updateText();
            if (listener != null) listener.onDateChanged(this.date);
        }
    }

    //--- Update ---
    public final void updateText()
    {
        if (Assertions.enabled)
        {
            Assertions.checkNotNull(date);
            Assertions.checkNotNull(dateFormat);
        }

        setText(dateFormat.format(date));
    }

    //--- Lifecycle ---
    public DatePickerButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The text is set at construction from the default date, today.
        updateText();
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state)
    {
        Parcelable superState;

        if (Assertions.enabled) Assertions.checkNotNull(state);

        // Only a Bundle built by onSaveInstanceState carries the date; any other state goes to the
        // superclass unchanged and the current date is kept.
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle)state;

            superState = bundle.getParcelable("instanceState");

            // The keys "date" and "dateFormat" must match those written in onSaveInstanceState.
            date = (DateT)bundle.getSerializable("date");
            dateFormat = new DateT.Format(bundle.getString("dateFormat"));
        }
        else
        {
            superState = state;
        }

        super.onRestoreInstanceState(superState);
        // The restored date bypasses setDate, so the listener is not told.
        updateText();
    }

    @Override
    public final Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();

        // The superclass state is nested under "instanceState" so onRestoreInstanceState can hand
        // it back.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());

        bundle.putSerializable("date", date);
        bundle.putString("dateFormat", dateFormat.pattern);

        return bundle;
    }

    //--- Events ---
    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        // In the layout editor, touches are consumed without opening a dialog.
        if (isInEditMode()) return true;
        // The dialog opens on release only; every event returns true and super.onTouchEvent is
        // never called, so Button's own click handling does not run.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            DatePickerDialog.OnDateSetListener onDateSetListener =
                    new DatePickerDialog.OnDateSetListener()
                    {
                        @Override
                        public final void onDateSet(DatePicker datePicker, int i, int i1, int i2)
                        {
                            try
                            {
                                // DatePicker months run from 0 and DateT months from 1: picking
                                // March gives i1 = 2, which is stored as month 3.
                                DateT newDate = new DateT(i, i1 + 1, i2, 0, 0, 0);
                                AppLog.debug("DatePicker closed with date " + newDate.toString());
                                setDate(newDate);
                            }
                            catch (InvalidDateException e)
                            {
                                // An invalid date is logged and the current date is kept.
                                AppLog.exception(e);
                            }
                        }
                    };

            AppLog.debug("DatePicker opened with date " + date.toString());
            // The reverse shift applies when opening: DateT month 3 starts the dialog on index 2,
            // which is March.
            new DatePickerDialog(
                    getContext(),
                    android.R.style.Theme_DeviceDefault_Dialog,
                    onDateSetListener,
                    date.getYear(),
                    date.getMonth() - 1,
                    date.getDay()
            ).show();
        }

        return true;
    }
}
