package it.ct.common.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import it.ct.common.java.EventBinder;

import java.util.Observable;
import java.util.Observer;

/**
 * The base between ActivityT and every screen. On create it sets the layout, finds the views
 * (refreshLayout), sets up the controls, loads the preferences and binds view and menu ids to
 * actions through an EventBinder; it inflates the menus the screen names (Integer.MIN_VALUE means
 * none), reloads its items on start and whenever an observed table changes, and saves the
 * preferences on pause.
 */
public abstract class ActivityActions extends ActivityT implements Observer {

    /**
     * Opens a screen from a menu item or view, with ACTION_VIEW and the caller's task id as extra.
     */
    public class OpenActivity implements EventBinder.ActionListener {
        private final Class<?> activityClass;

        public OpenActivity(Class<?> activityClass) {
            this.activityClass = activityClass;
        }

        @Override
        public void onAction(int viewId, Object view, AdapterView<?> parent, int position) {
            startActivityWithAction(activityClass, Intent.ACTION_VIEW);
        }
    }

    /**
     * One binder per screen; every id bound to it, by this class or a subclass, is attached to the
     * views in onCreate and to each menu when it is built.
     */
    private final EventBinder eventBinder = new EventBinder();
    private Class<?> preferencesActivity = null;
    /**
     * Empty until the filter view reports text; always stored trimmed, so spaces typed around the
     * filter don't change what is loaded.
     */
    private String filterText = "";
    /**
     * When false, items load only after a filter change or, if refreshable, an observed table
     * change.
     */
    private boolean loadOnStart = true;
    private boolean refreshable = true;
    private boolean editable = true;

    protected abstract int getLayoutResource();

    protected abstract int getMenuResource();

    protected abstract int getContextMenuResource(View view, ContextMenu.ContextMenuInfo menuInfo);

    public EventBinder getEventBinder() {
        return eventBinder;
    }

    public void setPreferencesActivity(Class<?> preferencesActivity) {
        this.preferencesActivity = preferencesActivity;
    }

    public void setLoadOnStart(boolean loadOnStart) {
        this.loadOnStart = loadOnStart;
    }

    /**
     * A refreshable screen reloads its items when an observed table changes.
     */
    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }

    /**
     * A screen that is not editable hides its insert, update and delete menu items.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    protected String getFilterText() {
        return filterText;
    }

    public Vibrator getVibrator() {
        return (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    public ApplicationT getTracker() {
        return getApp();
    }

    /** Finds the screen's views; called right after the layout is set. */
    protected void refreshLayout() {
    }

    protected void onLoadPreferences(SharedPreferences preferences) {
    }

    protected void savePreferences(SharedPreferences.Editor editor) {
    }

    /** Sets up the controls once the views are found, before the preferences are loaded. */
    protected void onInitControls() {
    }

    /** Binds ids to actions; the binder then binds the activity's views and its menus. */
    protected void bindActions() {
        // Until setPreferencesActivity is called the settings item does nothing.
        eventBinder.bind(getResId2("id", "id_settings"), new EventBinder.ActionListener() {
            @Override
            public void onAction(int viewId, Object view, AdapterView<?> parent, int position) {
                if (preferencesActivity != null)
                    startActivityWithAction(preferencesActivity, Intent.ACTION_VIEW);
            }
        });
        eventBinder.bind(getResId2("id", "id_filter"), new EventBinder.ActionListener() {
            @Override
            public void onAction(int viewId, Object view, AdapterView<?> parent, int position) {
                // For the filter id the binder passes the typed text as the view argument.
                filterText = ((String) view).trim();
                loadItems();
            }
        });
    }

    /** Reloads the screen's content; the options menu is prepared again. */
    protected void loadItems() {
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: the layout must be set before refreshLayout finds its views, controls
        // are set up before the preferences fill them, and bindActivity runs last so it sees every
        // id bound in bindActions.
        setContentView(getLayoutResource());
        refreshLayout();
        onInitControls();
        onLoadPreferences(getAppPreferences());
        bindActions();
        eventBinder.bindActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (loadOnStart)
            loadItems();
    }

    @Override
    protected void onPause() {
        // Preferences are saved before super.onPause; apply queues the write without waiting for
        // the disk.
        SharedPreferences.Editor editor = getAppPreferences().edit();
        savePreferences(editor);
        editor.apply();

        super.onPause();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (refreshable) {
            // Observers may be told from the thread that changed the table, so the reload is
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadItems();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuResource = getMenuResource();

        // Integer.MIN_VALUE means no menu; returning false then keeps the options menu from being
        // shown.
        if (menuResource != Integer.MIN_VALUE)
            getMenuInflater().inflate(menuResource, menu);

        // Items added by the superclass are also in the menu before bindMenu attaches the
        // listeners.
        super.onCreateOptionsMenu(menu);
        eventBinder.bindMenu(menu);

        return menuResource != Integer.MIN_VALUE;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        // Applied on every prepare, and loadItems invalidates the menu, so the rule holds after
        // each reload.
        if (!editable) {
            for (String name : new String[] { "id_insert", "id_update", "id_delete" }) {
                MenuItem item = menu.findItem(getResId2("id", name));
                // Ids the menu lacks are skipped.
                if (item != null)
                    item.setVisible(false);
            }
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        int menuResource = getContextMenuResource(view, menuInfo);

        // With no context menu, nothing is inflated and nothing is bound.
        if (menuResource != Integer.MIN_VALUE) {
            getMenuInflater().inflate(menuResource, menu);
            eventBinder.bindMenu(menu);
        }
    }
}
