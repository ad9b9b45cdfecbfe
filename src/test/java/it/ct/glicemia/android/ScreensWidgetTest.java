/*
 * Robolectric test of the small reading widget. The widget is created through the shadow
 * AppWidgetManager and the bitmap in its image view is read with shown. The test checks that the
 * widget draws, schedules its own refresh alarm, redraws after a new reading and opens the chart
 * on a tap.
 */
package it.ct.glicemia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import it.ct.common.java.DateT;
import it.ct.glicemia.R;
import it.ct.glicemia.android.widget.WidgetMisurazioneSmall;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.TableMisurazioni;

/** The home-screen widgets show the last value. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the view measures its text
public class ScreensWidgetTest {

    @Before
    public void started() {
        ScreensFixture.started();
    }

    @After
    public void firstStart() {
        ScreensFixture.firstStart();
    }

    static Bitmap shown(ShadowAppWidgetManager widgets, int id) {
        ImageView image = (ImageView) widgets.getViewFor(id).findViewById(R.id.id_image_view);
        // Returns null when the image view has no drawable yet, else the bitmap behind it; any
        // drawable type other than BitmapDrawable would fail the cast.
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void widgetDrawsTheLastValueAndIsRedrawnWhenItChanges() {
        Context context = RuntimeEnvironment.getApplication();
        // 0.01 of a day back is about 14 minutes, so the table already holds a recent reading when
        // the widget is created.
        TableMisurazioni.INSTANCE.add(reading(DateT.now().minusDays(0.01), 110));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(WidgetMisurazioneSmall.class, R.layout.widget_misurazione_image_view);
        // Lets the widget's first update, posted to the main looper, run before the bitmap is
        // read.
        ShadowLooper.idleMainLooper();

        Bitmap first = shown(widgets, id);
        assertTrue(first.getWidth() > 0 && first.getHeight() > 0);
        // a wake-up alarm updates it again in 2 minutes
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger time must be 120000 ms after now, within a 5000 ms tolerance that covers the
        // time the test itself takes.
        assertEquals(120_000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 5_000);
        // The alarm's PendingIntent must carry the widget update action aimed at this provider
        // class, so firing it redraws the same widget.
        Intent update = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(WidgetMisurazioneSmall.class.getName(), update.getComponent().getClassName());

        TableMisurazioni.INSTANCE.add(reading(DateT.now(), 250)); // a new reading redraws it
        ShadowLooper.idleMainLooper();
        // sameAs compares pixels, so the newer reading must change the drawing, not just replace
        // the bitmap object.
        assertFalse(first.sameAs(shown(widgets, id)));

        widgets.getViewFor(id).findViewById(R.id.id_image_view).performClick(); // opens the chart
        // The tap is checked through the next activity started on the application, whose component
        // must be the chart.
        assertEquals(ActivityMisurazioneChart.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    private static Misurazione reading(DateT date, double mgdl) {
        return new Misurazione(date, "casa", Integer.MIN_VALUE, "", mgdl, Misurazione.UnitaDiMisura.MG_DL, "Indice dx",
                Integer.MIN_VALUE, "", false, "");
    }
}
