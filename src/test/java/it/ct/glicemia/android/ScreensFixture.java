package it.ct.glicemia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import it.ct.standin.HostPhone;
import it.ct.common.android.ApplicationT;
import it.ct.common.android.Key;
import it.ct.common.java.AppConstants;
import it.ct.common.java.PersistentTable;
import it.ct.freestylelibre.java.LibrePatchTable;
import it.ct.glicemia.R;
import it.ct.glicemia_base.android.AppSettings;
import it.ct.glicemia_base.java.AccessorioTable;
import it.ct.glicemia_base.java.CalorieTable;
import it.ct.glicemia_base.java.InsulinTable;
import it.ct.glicemia_base.java.MealTable;
import it.ct.glicemia_base.java.PunctureTable;
import it.ct.glicemia_base.java.Statistics;
import it.ct.glicemia_base.java.TableMisurazioni;
import it.ct.glicemia_base.java.TableMisurazioniScorte;

/**
 * What the screen tests share. The app's folders are fixed for the whole run (static paths), so
 * each test starts as on a first start: the data files are deleted and the tables emptied before
 * and after it, and the settings' defaults are written. Then a device's settings (a default
 * keyboard), screen launch and clicks.
 */
final class ScreensFixture {

    private ScreensFixture() {
    }

    /**
     * Both calls are made on every table. Statistics are reset as well, since they would otherwise
     * carry over from the previous test.
     */
    static void firstStart() {
        PersistentTable<?>[] tables = { LibrePatchTable.INSTANCE, AccessorioTable.INSTANCE, CalorieTable.INSTANCE,
                InsulinTable.INSTANCE, PunctureTable.INSTANCE, TableMisurazioni.INSTANCE, MealTable.INSTANCE,
                TableMisurazioniScorte.INSTANCE };
        for (PersistentTable<?> table : tables) {
            table.clearEntries();
            table.removeMatching(PersistentTable.matchAll);
        }
        Statistics.instance.reset();
        // Only files whose names start with "Glicemia" are deleted. listFiles gives null for a
        // missing folder, and the loop then does nothing.
        for (String folder : new String[] { AppPaths.glicemiaDirectory, AppConstants.externalDir }) {
            File[] files = new File(folder).listFiles();
            for (int i = 0; files != null && i < files.length; i++)
                if (files[i].getName().startsWith("Glicemia") && files[i].isFile())
                    files[i].delete();
        }
        // the settings' defaults are written when the app's classes load, once for the whole run,
        // while each test gets new preferences: they are written again, as each start does
        try {
            // putDefaultIfAbsent is not public, so it is reached by reflection.
            Method putDefault = Key.class.getDeclaredMethod("putDefaultIfAbsent");
            putDefault.setAccessible(true);
            // getFields returns only public fields. A Key that is not public static gets no
            // default here.
            for (Field field : AppSettings.class.getFields())
                if (field.getType() == Key.class && Modifier.isStatic(field.getModifiers()))
                    putDefault.invoke(field.get(null));
            for (Key key : AppPaths.directoryKeys)
                putDefault.invoke(key);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of running it with missing defaults.
            throw new AssertionError(e);
        }
        // The device setup runs after the defaults are written.
        HostPhone.setUp(RuntimeEnvironment.getApplication());
    }

    /** The app starts as the first screen would start it: tables loaded, default data seeded. */
    static void started() {
        firstStart();
        // Initialization runs on the emptied tables and seeds the default data the tests rely on.
        ApplicationT.getInstance().initialize();
    }

    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling runs the work posted during setup, so the lists are filled before the test reads
        // them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static boolean menu(Activity activity, int id) {
        boolean done = shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
        return done;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Long-presses a row of the list and picks an item of its context menu. */
    static void rowMenu(Activity activity, int position, int id) {
        ListView list = activity.findViewById(R.id.id_list);
        // getChildAt indexes only the visible children, hence the subtraction. A row scrolled out
        // of view gives null.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        ShadowLooper.idleMainLooper();
        // Robolectric shows the context menu as a dialog whose list holds the MenuItems.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((MenuItem) adapter.getItem(i)).getItemId() == id) {
                items.performItemClick(null, i, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        // The id was not in the menu that was shown.
        Assert.fail("no context menu item " + id);
    }

    /** Answers the latest dialog with its button (DialogInterface.BUTTON_POSITIVE...). */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
