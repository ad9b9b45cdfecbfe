package it.ct.glicemia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import it.ct.standin.HostPhone;
import it.ct.common.android.PositionStore;
import it.ct.common.java.DateT;
import it.ct.common.java.TableT;
import it.ct.glicemia.android.cloud2.nightscout.NightscoutCloud;
import it.ct.glicemia_base.java.MealTable;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.TableMisurazioni;
import it.ct.glicemia_base.java.TableMisurazioniScorte;

/** Launches the app for the entry tests and empties the tables they use, which live as long as the test JVM. */
final class EntryFixture {

    private EntryFixture() {
    }

    /**
     * The tables are emptied only after the start and its threads have finished. Emptying them
     * earlier would keep whatever the start added.
     */
    static ActivityMisurazioneChart startChart() throws InterruptedException {
        HostPhone.setUp(RuntimeEnvironment.getApplication());
        ActivityMisurazioneChart chart = Robolectric.buildActivity(ActivityMisurazioneChart.class).setup().get();
        settle(ActivityMisurazioneChart.class);
        // These tables live for the whole test JVM, so each test begins with them empty.
        for (TableT<?> table : new TableT<?>[] { TableMisurazioni.INSTANCE, MealTable.INSTANCE,
                TableMisurazioniScorte.INSTANCE, NightscoutCloud.INSTANCE, PositionStore.instance })
            table.removeMatching(TableT.matchAll);
        ShadowLooper.idleMainLooper();
        return chart;
    }

    /** A Nightscout secret makes the app queue its uploads; the site is a closed port of this machine. */
    static void nightscoutOnThisMachine() {
        AppPaths.nightscoutWebsite.setValue("http://127.0.0.1:1");
        AppPaths.nightscoutApiSecret.setValue("a-secret-of-twelve");
    }

    /** Waits for the threads a screen starts (statistics, site sorting) and runs what they post. */
    static void settle(Class<?> screen) throws InterruptedException {
        // Only threads whose class is nested in the screen (name "Screen$…") are joined. A plain
        // Thread running a Runnable is not waited for. The join has no timeout, so a thread that
        // never ends hangs the test.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().startsWith(screen.getName() + "$"))
                thread.join();
        ShadowLooper.idleMainLooper();
    }

    /** The next screen the activity started of the given class (the reminders open on their own once). */
    static Intent started(Activity activity, Class<?> screen) {
        Intent intent;
        // Intents of other classes are consumed and skipped. The result is null when none of the
        // wanted class is left.
        do
            intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && !intent.getComponent().getClassName().equals(screen.getName()));
        return intent;
    }

    static <A extends Activity> A open(Class<A> screen, Intent intent) throws InterruptedException {
        A activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle(screen);
        return activity;
    }

    /**
     * Callers pass Integer.MIN_VALUE units with empty insulin and injection for a reading without
     * a dose.
     */
    static Misurazione manual(DateT date, String place, double mgdl, String site, double units, String insulin, String injection) {
        return new Misurazione(date, place, Integer.MIN_VALUE, "", mgdl, Misurazione.UnitaDiMisura.MG_DL, site, units, insulin, false, injection);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
