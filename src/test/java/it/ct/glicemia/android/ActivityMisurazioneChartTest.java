/*
 * Checks the main chart screen after a first start: it shows its chart view and options menu
 * without a toast, the default tables are filled and written to disk, and each menu item starts
 * the screen paired with it. Every test goes through launch, which builds the activity through its
 * full lifecycle and then runs the tasks it posted to the main looper, so the assertions see the
 * finished state.
 */
package it.ct.glicemia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import it.ct.glicemia.R;
import it.ct.glicemia.android.chart2.GlicemiaChart;
import it.ct.glicemia_base.java.AccessorioTable;
import it.ct.glicemia_base.java.CalorieTable;
import it.ct.glicemia_base.java.InsulinTable;
import it.ct.glicemia_base.java.PunctureTable;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMisurazioneChartTest {

    private static ActivityMisurazioneChart launch() {
        ScreensFixture.firstStart();
        ActivityMisurazioneChart chart = Robolectric.buildActivity(ActivityMisurazioneChart.class).setup().get();
        // Runs what the activity posted during setup; without it the menu and default data checks
        // could see work not yet done.
        ShadowLooper.idleMainLooper();
        return chart;
    }

    @Test
    public void launcherShowsTheDayChartWithItsMenu() {
        ActivityMisurazioneChart chart = launch();

        assertTrue(chart.findViewById(R.id.id_chart) instanceof GlicemiaChart);
        Menu menu = shadowOf(chart).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.menu_item_search));
        assertNotNull(menu.findItem(R.id.id_insert));
        // A null latest toast means no toast was shown since the start, so no error reached the
        // user.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void defaultDataAreLoadedOnFirstStartAndSaved() {
        launch();

        assertEquals(3, AccessorioTable.INSTANCE.size());
        assertTrue(CalorieTable.INSTANCE.size() > 10);
        assertEquals(2, InsulinTable.INSTANCE.size());
        assertTrue(PunctureTable.INSTANCE.size() > 10);
        // The accessory file must be non-empty, showing the defaults were saved and not only held
        // in memory.
        assertTrue(new File(AppPaths.glicemiaDirectory, "GlicemiaAccessori.csv.gz").length() > 0);
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        ActivityMisurazioneChart chart = launch();
        // items and screens are parallel arrays of twelve entries: the item at index i must start
        // the activity at index i, so an entry added to one needs its partner at the same index in
        // the other.
        int[] items = { R.id.menu_item_accessori, R.id.menu_item_calorie, R.id.menu_item_insuline, R.id.menu_item_punture,
                R.id.menu_item_reminders, R.id.menu_item_nutrienti, R.id.menu_item_statistics_per_day, R.id.menu_item_search,
                R.id.menu_item_travels, R.id.menu_item_cgm, R.id.id_settings, R.id.id_insert };
        Class<?>[] screens = { ActivityAccessorio.class, ActivityCalorie.class, ActivityInsulina.class, ActivityPuntura.class,
                ActivityReminders.class, ActivityNutrienti.class, ActivityStatisticsPerDay.class, ActivityMisurazioneSearch.class,
                ActivityTravels.class, ActivityMisurazioneCgm.class, ActivityGlicemiaPreferences.class, ActivityMisurazioneEdit.class };
        shadowOf(chart).getNextStartedActivity(); // the reminders shown once on start
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction is true only when an item with that id exists and was
            // handled.
            assertTrue(shadowOf(chart).getOptionsMenu().performIdentifierAction(items[i], 0));
            Intent intent = shadowOf(chart).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Builds the started screen from the very intent the menu sent, so a screen that fails
            // on its own extras fails here; the class name serves as the message of the toast
            // check.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
            ShadowLooper.idleMainLooper();
            assertNotNull(screen.getWindow().getDecorView());
            assertEquals(screens[i].getName(), null, ShadowToast.getTextOfLatestToast());
        }
    }
}
