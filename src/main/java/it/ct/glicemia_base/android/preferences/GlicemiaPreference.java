/*
 * Edits a numeric value as text on a settings screen and stores it as a float. Text shown in the
 * edit box uses the shared formatter's EDIT form, and the summary line uses its SUMMARY form.
 * persistString and getPersistedString convert between text and the stored float and keep the
 * value field and summary in step. Parse failures are reported through ErrorReporter and never
 * thrown to callers.
 */
package it.ct.glicemia_base.android.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import unnamed.ErrorReporter;
import unnamed.FormatterFactory;
import unnamed.ValueFormatter;
import unnamed.ValueParseException;

public class GlicemiaPreference extends EditTextPreference {
    /**
     * Starts at -2147483648. persistString stores this value for empty text, and parseValue
     * returns it when the parser yields Integer.MIN_VALUE.
     */
    public double value = -2.147483648E09;

    public final void updateSummary() {
        setSummary(FormatterFactory.getInstance().format(value, ValueFormatter.SUMMARY));
    }

    @Override
    public final String getPersistedString(String defaultReturnValue) {
        // A stored float takes priority. Only when the key is absent is the default text parsed,
        // and a parse failure is reported and leaves value unchanged.
        if (this.getSharedPreferences().contains(getKey())) {
            value = getPersistedFloat(0);    // default is never used: the key is present
        } else {
            try {
                value = parseValue(defaultReturnValue);
            } catch (ValueParseException e) {
                ErrorReporter.report(e);
            }
        }
        updateSummary();
        return FormatterFactory.getInstance().format(value, ValueFormatter.EDIT);
    }

    @Override
    public final String getText() {
        return FormatterFactory.getInstance().format(value, ValueFormatter.EDIT);
    }

    @Override
    public final void setText(String text) {
        try {
            setValue(parseValue(text));
        } catch (ValueParseException e) {
            ErrorReporter.report(e);
        }
    }

    public final void setValue(double value) {
        this.value = value;
        updateSummary();
        // The superclass setText persists the text through the overridden persistString, which
        // parses it back into value.
        super.setText(FormatterFactory.getInstance().format(this.value, ValueFormatter.EDIT));
    }

    // constructors ---------------------------------------------------

    public GlicemiaPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateSummary();
    }

    public GlicemiaPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateSummary();
    }

    public GlicemiaPreference(Context context) {
        super(context);
    }

    // other methods --------------------------------------------------

    public static double parseValue(String text) throws ValueParseException {
        double value = FormatterFactory.getInstance().parse(text, ValueFormatter.EDIT);
        if (value == Integer.MIN_VALUE) {
            return -2.147483648E09;
        }
        return value;
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Only a confirmed dialog can change the stored value, so only then is the summary
        // refreshed.
        if (positiveResult) { updateSummary(); }
    }

    @Override
    public final boolean persistString(String value) {
        // Null is refused without touching value. Empty text resets value to its start value
        // -2147483648, which a float holds exactly.
        if (value == null) { return false; }
        if (value.isEmpty()) {
            this.value = -2.147483648E09;
            updateSummary();
            return persistFloat((float) this.value);
        }
        try {
            this.value = parseValue(value);
            updateSummary();
            return persistFloat((float) this.value);
        } catch (ValueParseException e) {
            ErrorReporter.report(e);
            return false;
        }
    }
}
