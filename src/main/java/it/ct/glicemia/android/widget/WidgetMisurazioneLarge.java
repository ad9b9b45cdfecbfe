/*
 * Large-text variant of the measurement widget. It takes its text sizes from the large dimension
 * resources and shares one static updater, bound to this class, across all its instances.
 */
package it.ct.glicemia.android.widget;

import it.ct.glicemia.R;

public class WidgetMisurazioneLarge extends WidgetMisurazione {

    public static final WidgetUpdater largeUpdater = new WidgetUpdater(WidgetMisurazioneLarge.class);

    public WidgetMisurazioneLarge() {
        super(WidgetMisurazione.getDimensionSize(R.dimen.widget_text_size1_large),
            WidgetMisurazione.getDimensionSize(R.dimen.widget_text_size2_large));
    }

    @Override
    public WidgetUpdater getUpdater() {
        return largeUpdater;
    }

}
