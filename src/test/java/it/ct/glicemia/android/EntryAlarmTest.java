/*
 * Checks what a new manual reading triggers once the chart is running: a broadcast carrying the
 * value and time and, for a high reading, notification 1 that opens the chart plus one beep. A
 * reading at the upper limit gets only the broadcast, and an older reading raises no broadcast,
 * notification or tone. measure adds the reading and runs the main looper, so the reactions to the
 * add are done before the checks.
 */
package it.ct.glicemia.android;

import static it.ct.glicemia.android.EntryFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

import it.ct.common.java.DateT;
import it.ct.common.java.TimeT;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.TableMisurazioni;

@RunWith(RobolectricTestRunner.class)
public class EntryAlarmTest {

    private static void measure(DateT date, double mgdl) {
        // A fingertip site from resources, no insulin (Integer.MIN_VALUE units, empty names) and
        // no injection, so only the glucose value matters.
        TableMisurazioni.INSTANCE.add(manual(date, "casa", mgdl, RuntimeEnvironment.getApplication().getString(R.string.default_puntura_indice_dx),
                Integer.MIN_VALUE, "", ""));
        ShadowLooper.idleMainLooper();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void highReadingIsBroadcastNotifiedAsAlarmOneAndBeeps() throws Exception {
        startChart();
        Application app = RuntimeEnvironment.getApplication();
        AppPaths.beep.setValue(true);
        // A minute-aligned time, compared exactly with the broadcast timestamp below.
        DateT date = DateT.now().truncate(DateT.Trunc.MINUTE);
        measure(date, 250);

        // The latest broadcast is the one sent for this reading; earlier ones may come from
        // startChart.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("it.ct.glicemia.ACTION_GLUCOSE_MEASURED", broadcast.getAction());
        assertEquals(250.0, broadcast.getDoubleExtra("mySGV", 0), 0.001);
        assertEquals(date.getMillis(), broadcast.getLongExtra("myTimestamp", 0));
        Notification alarm = shadowOf(notifications()).getNotification(1);
        assertEquals("250 mg/dL", shadowOf(alarm).getContentTitle().toString().trim());
        assertEquals(app.getString(R.string.misurazione_msg_glicemia_greater_180), shadowOf(alarm).getContentText());
        assertEquals(ActivityMisurazioneChart.class.getName(),
                shadowOf(shadowOf(alarm.contentIntent).getSavedIntents()[0]).getIntentClass().getName());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void inRangeReadingIsOnlyBroadcastAndAnOlderOneRaisesNothing() throws Exception {
        startChart();
        Application app = RuntimeEnvironment.getApplication();
        AppPaths.beep.setValue(true);
        DateT date = DateT.now();
        // 180 mg/dL sits at the limit: 250 is notified, this one must not be.
        measure(date, 180);
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        assertTrue(broadcasts > 0);

        // Ten minutes before the previous reading and low at 40, yet it adds no broadcast,
        // notification or tone.
        measure(date.minus(TimeT.ofMinutes(10)), 40);
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
        assertNull(shadowOf(notifications()).getNotification(1));
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
    }
}
