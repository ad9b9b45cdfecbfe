/*
 * Base activity that reports every lifecycle step to the application singleton and adds helpers
 * for view lookup, dialogs and navigation. The lifecycle overrides pass a status to
 * onActivityStatusChanged: after the base call on the way up, before it on the way down. onResume
 * also records the screen by class name. close is empty here but is called from finish, back
 * navigation, the home button, onDestroy and finalize, so an override may run several times per
 * instance and must tolerate that. Views returned by findView and findChildView go through
 * correctView, which adjusts numeric input fields for one keyboard.
 */
package it.ct.common.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import it.ct.common.R;
import it.ct.common.java.Asserts;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"deprecation", "RedundantThrows"})
public abstract class ActivityT extends Activity implements Closeable {
    // Returns descendants at any depth whose class is whichClass or a subclass of it, in
    // depth-first order. A null class yields an empty list.
    public static List<View> findChildViews(ViewGroup parent, Class<?> whichClass) {
        ArrayList<View> children = new ArrayList<View>();
        collectViews(parent, children, whichClass);
        return children;
    }

    // A matching ViewGroup is added and then searched as well, so its nested matches follow it in
    // the list.
    private static void collectViews(ViewGroup parent, ArrayList<View> children, Class<?> whichClass) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            if (whichClass != null && whichClass.isAssignableFrom(child.getClass()))
                children.add(child);

            if (child instanceof ViewGroup)
                collectViews((ViewGroup) child, children, whichClass);
        }
    }

    private boolean backAllowed = true;
    private boolean homeAsUp = false;

    // Looks up the id through the application by resource type and name and logs the result.
    // Callers in this class treat 0 as no such resource.
    public int getResId2(String type, String name) {
        int result = this.getApp().getResourceId(type, name);
        LogT.debug(LocalizedFormat.format("getResId('%1$s', '%2$s') returned %3$d", type, name, result));
        return result;
    }

    // Caches each found view as a tag on parent keyed by resId, so later calls skip findViewById.
    // The key must be a resource id, as setTag(int, Object) requires. Throws NullPointerException
    // when the id is not under parent.
    public View findChildView(View parent, int resId) {

        if (Asserts.isEnabled()) Asserts.assertNotNull(parent);

        View result = (View) parent.getTag(resId);

        if (result == null) {
            result = parent.findViewById(resId);

            if (result == null) throw new NullPointerException();

            parent.setTag(resId, result);
        }

        if (Asserts.isEnabled()) Asserts.assertNotNull(result);

        // Also runs on cached views, so the input type is checked on every lookup.
        this.correctView(result);

        return result;
    }

    // Null yields an empty string; otherwise leading and trailing whitespace is removed.
    protected String getTrimmedText(Editable text) {
        if (text == null) return "";

        return text.toString().trim();
    }

    @SuppressWarnings("unused")
    protected String getTrimmedText(String text) {
        if (text == null) return "";

        return text.trim();
    }

    @SuppressWarnings("unused")
    public void showConfirmDialog(int message, int title, DialogInterface.OnClickListener onYes) {
        String title2 = this.getResources().getString(title);
        String message2 = this.getResources().getString(message);

        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(title2);
            Asserts.assertNotNull(message2);
        }

        this.showConfirmDialog(message2, title2, onYes);
    }

    protected void addTaskId(Intent intent) {

        if (Asserts.isEnabled()) Asserts.assertNotNull(intent);
        // Records the caller's task id under "taskId" for the started activity.
        intent.putExtra("taskId", this.getTaskId());
    }

    public void startActivityWithAction(Class<?> activityClass, String action) {
        Intent intent = new Intent(this, activityClass);
        intent.setAction(action);

        this.addTaskId(intent);
        this.startActivity(intent);
    }

    public void startActivityWithActionForResult(Class<?> activityClass, String action, int rc) {
        Intent intent = new Intent(this, activityClass);
        intent.setAction(action);
        this.addTaskId(intent);

        this.startActivityForResult(intent, rc);
    }

    public void showConfirmDialog(String message, String title, DialogInterface.OnClickListener onYes) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(title);
            Asserts.assertNotNull(message);
            Asserts.assertNotNull(onYes);
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        adb.setTitle(title);
        adb.setMessage(message);

        // The dialog is not cancelable, so it closes only through one of its two buttons.
        adb.setCancelable(false);

        adb.setPositiveButton(R.string.common_activity_t_string_dlg_confirm_yes, onYes);
        // The No button does no work; pressing it just dismisses the dialog.
        adb.setNegativeButton(R.string.common_activity_t_string_dlg_confirm_no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog ad = adb.create();
        ad.show();
    }

    // Errors are passed to the application's logError rather than shown here.
    public void handleError(Throwable e) {
        ApplicationT.getInstance().logError(e);
    }

    @SuppressWarnings("unused")
    public void setBackAllowed(boolean backAllowed) {
        this.backAllowed = backAllowed;
    }

    // Unlike findChildView, this method does not cache, but it likewise throws when the id is not
    // in the layout.
    public View findView(int resId) {

        if (Asserts.isEnabled()) Asserts.assertTrue(resId != 0);

        View result = this.findViewById(resId);

        if (result == null) throw new NullPointerException();

        this.correctView(result);

        return result;
    }

    @SuppressWarnings("unused")
    public void setHomeAsUp(boolean homeAsUp) {
        this.homeAsUp = homeAsUp;
    }

    @Override
    public void close() {
    }

    @SuppressWarnings("unused")
    public void showToast(int msgId) {
        ApplicationT.getInstance().showToastResource(msgId);
    }

    // Only EditText views are changed; all other views pass through untouched.
    public void correctView(View view) {

        if (Asserts.isEnabled()) Asserts.assertNotNull(view);

        if (view instanceof EditText) {

            EditText editText = (EditText) view;

            int currentInputType = editText.getInputType();

            // The test is on bits, so any class sharing the number bit passes. OR-ing in the phone
            // class turns, for example, a number field with the decimal flag, 0x2002, into 0x2003,
            // the phone class with the same flag.
            if ((currentInputType & InputType.TYPE_CLASS_NUMBER) != 0) {

                // With a "swift" keyboard, numeric fields also get the phone input class

                if (this.getApp().getKeyboard().contains("swift"))
                    editText.setRawInputType(currentInputType | InputType.TYPE_CLASS_PHONE);
            }
        }

    }

    @Override
    protected void finalize() throws Throwable {
        try {
            this.close();
        } catch (Exception ignored) {
        }

        super.finalize();
    }

    @Override
    public void finish() {
        // The status is reported before close and before the base finish.
        this.getApp().onActivityStatusChanged(this, ApplicationT.ActivityStatus.FINISHED);

        try {
            this.close();
        } catch (Exception ignored) {
        }

        super.finish();
    }

    @Override
    public void onBackPressed() {
        // When back is disallowed, the activity stays open and a toast explains why.
        if (this.backAllowed) {
            try {
                this.close();
            } catch (Exception ignored) {
            }

            super.onBackPressed();
        } else
            this.showToast(R.string.common_activity_edit_string_msg_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getApp().onActivityStatusChanged(this, ApplicationT.ActivityStatus.CREATED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        // Colors the text of the filter item's search view, if a filter color is defined
        MenuItem itemFilter = menu.findItem(this.getResId2("id", "id_filter"));

        // A missing color resource (id 0) leaves the menu unchanged. The filter item's action view
        // must be a SearchView, since it is cast without a check.
        int resColorId = this.getResId2("color", "filter_color");

        if (resColorId != 0) {
            if (itemFilter != null) {
                SearchView searchView = (SearchView) itemFilter.getActionView();

                List<View> searchTextView = findChildViews(searchView, TextView.class);

                for (View view : searchTextView) {
                    ((TextView) view).setTextColor(getResources().getColor(resColorId));
                }
            }
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        this.getApp().onActivityStatusChanged(this, ApplicationT.ActivityStatus.DESTROYED);

        try {
            this.close();
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The home button acts like back and closes first, but it calls the base onBackPressed
        // directly, so backAllowed does not block it.
        if (this.homeAsUp) {
            if (item.getItemId() == android.R.id.home) {
                try {
                    this.close();
                } catch (Exception ignored) {
                }
                super.onBackPressed();
                result = true;

            } else {
                result = super.onOptionsItemSelected(item);
            }

        } else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onPause() {
        this.getApp().onActivityStatusChanged(this, ApplicationT.ActivityStatus.PAUSED);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        this.getApp().onActivityStatusChanged(this, ApplicationT.ActivityStatus.RESTARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.getApp().onActivityStatusChanged(this, ApplicationT.ActivityStatus.RESUMED);
        // The screen name is the fully qualified class name of the concrete activity.
        this.getApp().trackScreen(this.getClass().getName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.getApp().onActivityStatusChanged(this, ApplicationT.ActivityStatus.STARTED);
    }

    @Override
    protected void onStop() {
        this.getApp().onActivityStatusChanged(this, ApplicationT.ActivityStatus.STOPPED);
        super.onStop();
    }

    public SharedPreferences getAppPreferences() {
        return this.getApp().getPreferences();
    }

    // Uses reflection to clear the framework's private static flag, so the device is treated as
    // having no hardware menu key. Any failure, such as a missing field, is ignored and leaves
    // behaviour unchanged.
    public void disablePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {
        }
    }

    // Every application call in this class goes through this accessor.
    protected ApplicationT getApp() {
        return ApplicationT.getInstance();
    }
}
