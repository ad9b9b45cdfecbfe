package it.ct.glicemia.android;

import static it.ct.glicemia.android.EntryFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import it.ct.common.android.DatePickerButton;
import it.ct.common.android.Position;
import it.ct.common.android.PositionStore;
import it.ct.common.android.TimePickerButton;
import it.ct.common.java.DateT;
import it.ct.common.java.TableT;
import it.ct.common.java.TimeT;
import it.ct.glicemia.R;

/**
 * PositionStore is a process-wide singleton that takes the location service and the location
 * permission of the application that first builds it, as on a device where the app starts with
 * the permission granted. Native graphics give this class a sandbox of its own, so the store is
 * built by this test's application.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryPlaceTest {

    /**
     * nearHome is 0.0001 degrees of latitude north of home, about 11 m, so it falls inside the 20
     * m within which a tag is matched or replaced; gym is several kilometres away.
     */
    private static final double[] home = { 45.4642, 9.1900 }, nearHome = { 45.4643, 9.1900 }, gym = { 45.5000, 9.2300 };

    /** The GPS reports a fix here, a few seconds after the last one. */
    private static void moveTo(double[] here) {
        // The clock moves on before the fix is built, so each fix carries a later time and elapsed
        // realtime than the one before it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(here[0]);
        location.setLongitude(here[1]);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // This is the shadow clock that the idle above has just advanced, so it matches the time
        // set on the line before.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(location);
        // Idling delivers the fix to the registered listeners before the next screen is opened.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The edit screen proposes a place from the position that is current when it opens, so the
     * move must come first.
     */
    private static ActivityMisurazioneEdit insertAt(ActivityMisurazioneChart chart, double[] here) throws InterruptedException {
        moveTo(here);
        assertTrue(shadowOf(chart).getOptionsMenu().performIdentifierAction(R.id.id_insert, 0));
        return open(ActivityMisurazioneEdit.class, started(chart, ActivityMisurazioneEdit.class));
    }

    private static final DateT start = DateT.now();
    /**
     * This counter is shared by the class and never reset, so every saved reading falls on a
     * different minute before start.
     */
    private static int minutesAgo = 0;

    private static void saveAt(ActivityMisurazioneChart chart, double[] here, String place) throws InterruptedException {
        ActivityMisurazioneEdit edit = insertAt(chart, here);
        // one reading per minute
        DateT date = start.minus(TimeT.ofMinutes(++minutesAgo));
        ((DatePickerButton) edit.findViewById(R.id.dpb_date)).setDate(date.startOfDay());
        ((TimePickerButton) edit.findViewById(R.id.tpb_time)).setTime(date.getTime());
        type(edit, R.id.edit_text_glicemia, "110");
        type(edit, R.id.actv_luogo, place);
        assertTrue(shadowOf(edit).getOptionsMenu().performIdentifierAction(R.id.id_save, 0));
        // Finishing shows that the save was accepted. A refused entry keeps the screen open.
        assertTrue(edit.isFinishing());
    }

    private static String tags() {
        StringBuilder tags = new StringBuilder();
        // Tags come out in the store's list order. A replaced tag keeps its slot, so "studio"
        // takes the place of "casa".
        for (Object position : PositionStore.instance.asList())
            tags.append(tags.length() == 0 ? "" : " ").append(((Position) position).getTag());
        return tags.toString();
    }

    @Test
    public void savedPlacesTagTheLocationAndAreSuggestedThereAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permission is granted before the chart starts, because the store takes its permission
        // from the first application that builds it.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        ActivityMisurazioneChart chart = startChart();

        saveAt(chart, home, "casa");
        saveAt(chart, gym, "palestra");
        assertEquals("casa palestra", tags());

        // back home, the place comes from the location, not from the latest reading
        assertEquals("casa", text(insertAt(chart, nearHome), R.id.actv_luogo));
        // a new tag within 20 m replaces the old one
        saveAt(chart, nearHome, "studio");
        assertEquals("studio palestra", tags());
        assertEquals("palestra", text(insertAt(chart, gym), R.id.actv_luogo));

        // a restart: the new process holds no tags until the app loads its files
        PositionStore.instance.setBatching(true);
        // The store is emptied as a new process would find it, and it is refilled only from the
        // saved files.
        PositionStore.instance.removeMatching(TableT.matchAll);
        ((Glicemia) app).onLoadData();
        PositionStore.instance.setBatching(false);
        assertEquals("studio palestra", tags());
        // This reading still suggests studio, which shows the replacement was saved and reloaded,
        // not only held in memory.
        assertEquals("studio", text(insertAt(chart, nearHome), R.id.actv_luogo));
    }
}
