/*
 * Small-text variant of the measurement widget. It takes its text sizes from the small dimension
 * resources and shares one static updater, bound to this class, across all its instances.
 */
package it.ct.glicemia.android.widget;

import it.ct.glicemia.R;

public class WidgetMisurazioneSmall extends WidgetMisurazione {

    public static final WidgetUpdater smallUpdater = new WidgetUpdater(WidgetMisurazioneSmall.class);

    public WidgetMisurazioneSmall() {
        super(WidgetMisurazione.getDimensionSize(R.dimen.widget_text_size1_small),
            WidgetMisurazione.getDimensionSize(R.dimen.widget_text_size2_small));
    }

    @Override
    public WidgetUpdater getUpdater() {
        return smallUpdater;
    }

}
