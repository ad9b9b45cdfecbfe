/*
 * List screen over a TableT that keeps a filtered copy of the table's rows and maps on-screen
 * positions back to table indices. setTable registers this activity as the table's observer.
 * loadItems rebuilds the copy by walking the table with a cursor and keeping the rows that
 * matchesFilter accepts. Four ActionListener fields handle insert, edit, delete and pick, and
 * bindActions attaches them to view ids looked up by name. Edit, delete and pick each go through
 * getPositionOf, so they pass table indices, not list positions, to the edit activity, the delete
 * dialog or the caller's result.
 */
package it.ct.common.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;

import it.ct.common.R;
import it.ct.common.java.Asserts;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableT;
import it.ct.common.java.TableTException;
import it.ct.common.java.EventBinder.ActionListener;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public abstract class ActivityTable<E extends Comparable> extends ActivityActions {

    /**
     * Set by setTable; loadItems skips reloading while it is null.
     */
    private TableT<E> table = null;

    /**
     * Filtered rows in table order, rebuilt by loadItems. List positions index into this list, not
     * into the table.
     */
    private AbstractList<E> items = new ArrayList<E>();

    /**
     * Extra per-item values keyed by compareTo order, so items that compare equal share one entry.
     */
    private TreeMap<E, Object> itemData = new TreeMap<E, Object>();

    /**
     * Converts a list position into the item's index in the full table; Integer.MIN_VALUE means no
     * row and gives -1. For a table [a, b, c] filtered to [b, c], offset 0 is b and the result is
     * 1.
     */
    public int getPositionOf(Object view, int offset) {

        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(this.table);
            Asserts.assertNotNull(this.items);

            if (offset != Integer.MIN_VALUE) {
                Asserts.assertTrue(offset >= 0);
                Asserts.assertTrue(offset < this.items.size());
            }
        }

        int result = -1;

        if (offset != Integer.MIN_VALUE) {

            E item = this.getItemAt(offset);

            if (Asserts.isEnabled())
                Asserts.assertNotNull(item);

            if (item != null)
                result = this.table.indexOf(item);
        }

        return result;
    }

    protected E getItemAt(int offset) {

        if (Asserts.isEnabled()) {
            Asserts.assertTrue(offset >= 0);
            Asserts.assertTrue(offset < this.items.size());
        }

        return this.items.get(offset);
    }


    protected Object getItemData(E item) {

        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(this.itemData);
            Asserts.assertNotNull(item);
        }

        // Returns null both when no entry exists and when null was stored.
        return !this.itemData.containsKey(item) ? null : this.itemData.get(item);
    }

    public void setTable(TableT<E> table) {
        if (Asserts.isEnabled())
            Asserts.assertNotNull(this.itemData);

        // Re-registering only when the table changes keeps this activity observing exactly one
        // table; the old table is detached first.
        if (this.table != table) {
            if (this.table != null)
                this.table.deleteObserver(this); // Remove old observer

            this.table = table;
            this.table.addObserver(this);
        }
    }

    protected void putItemData(E item, Object itemData) {

        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(this.itemData);
            Asserts.assertNotNull(item);
        }

        this.itemData.put(item, itemData);
    }


    /**
     * Accepts every item here. filterMatcher is null when the filter text is empty, so overrides
     * must handle null.
     */
    public boolean matchesFilter(E item, Matcher filterMatcher) {

        if (Asserts.isEnabled())
            Asserts.assertNotNull(item);

        return true;
    }

    private Class<?> insertActivity = null;

    public void setInsertActivity(Class<?> insertActivity) {
        this.insertActivity = insertActivity;
    }

    /**
     * Does nothing until setInsertActivity has been called; the request code is 0.
     */
    public void startInsert() {

        if (this.insertActivity != null)
            this.startActivityWithActionForResult(this.insertActivity, Intent.ACTION_INSERT, 0);
    }

    private Class<?> editActivity = null;

    public void setEditActivity(Class<?> editActivity) {
        this.editActivity = editActivity;
    }

    /**
     * Sends the table class name and table index as the extras "table.name" and "table.offset".
     * Nothing happens without an edit activity or when the position maps to -1.
     */
    public void onEdit(Object view, int offset) {

        if (this.editActivity != null) {
            int tableOffset = this.getPositionOf(view, offset);

            if (tableOffset != -1) {

                if (Asserts.isEnabled()) {
                    Asserts.assertTrue(tableOffset >= 0);
                    Asserts.assertTrue(tableOffset <= this.table.size());
                }

                Intent intent = new Intent(this, this.editActivity);

                intent.setAction(Intent.ACTION_EDIT);

                intent.putExtra("table.name", this.table.getClass().getName());
                intent.putExtra("table.offset", tableOffset);

                this.addTaskId(intent);

                this.startActivityForResult(intent, 0);
            }
        }
    }

    public void confirmDelete(Object view, int offset) throws TableTException {

        // The index is fixed here, but the item at that index is fetched only when Yes is pressed.
        final int tableOffset = this.getPositionOf(view, offset);

        if (tableOffset != -1) {

            if (Asserts.isEnabled()) {
                Asserts.assertNotNull(this.table);
                Asserts.assertTrue(tableOffset >= 0);
                Asserts.assertTrue(tableOffset <= this.table.size());
            }

            DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        E item = table.get(tableOffset);

                        if (Asserts.isEnabled())
                            Asserts.assertNotNull(item);

                        if (item != null)
                            table.remove(item);
                    } catch (Exception e) {
                        // Failures inside the dialog callback cannot propagate, so they go to
                        // handleError.
                        handleError(e);
                    }
                }
            };

            this.showConfirmDialog(
                    R.string.common_activity_query_string_dlg_delete_message,
                    R.string.common_activity_query_string_dlg_delete_title, onYes);
        }
    }

    /**
     * Ignores the clicked row; the offset is only checked by assertions.
     */
    public final ActionListener insertListener = new ActionListener() {

        @Override
        public void onAction(int actionId, Object view, AdapterView<?> adapterView, int offset) {

            if (Asserts.isEnabled() && offset != Integer.MIN_VALUE) {
                Asserts.assertTrue(offset >= 0);
                Asserts.assertTrue(offset < items.size());
            }

            try {
                startInsert();

            } catch (Exception e) {
                handleError(e);

            }
        }
    };

    public final ActionListener updateListener = new ActionListener() {

        @Override
        public void onAction(int actionId, Object view, AdapterView<?> adapterView, int offset) {

            if (Asserts.isEnabled() && offset != Integer.MIN_VALUE) {
                Asserts.assertTrue(offset >= 0);
                Asserts.assertTrue(offset < items.size());
            }

            // Edit and delete need a clicked view; a null view is ignored.
            if (view != null) {
                try {
                    onEdit(view, offset);

                } catch (Exception e) {
                    handleError(e);

                }
            }
        }
    };

    public final ActionListener deleteListener = new ActionListener() {

        @Override
        public void onAction(int actionId, Object view, AdapterView<?> adapterView, int offset) {

            if (Asserts.isEnabled() && offset != Integer.MIN_VALUE) {
                Asserts.assertTrue(offset >= 0);
                Asserts.assertTrue(offset < items.size());
            }

            if (view != null) {
                try {
                    confirmDelete(view, offset);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        }
    };

    public final ActionListener pickListener = new ActionListener() {

        @Override
        public void onAction(int actionId, Object view, AdapterView<?> adapterView, int offset) {

            if (Asserts.isEnabled() && offset != Integer.MIN_VALUE) {
                Asserts.assertTrue(offset >= 0);
                Asserts.assertTrue(offset < items.size());
            }

            if (view != null) {
                int tableOffset = getPositionOf(view, offset);

                if (tableOffset != -1) {

                    if (Asserts.isEnabled()) {
                        Asserts.assertTrue(tableOffset >= 0);
                        Asserts.assertTrue(tableOffset <= table.size());
                    }

                    // Reuses the intent that started this activity, adds "return.table" and
                    // "return.offset", and returns it as RESULT_OK before finishing.
                    Intent intent = getIntent();

                    if (intent == null)
                        intent = new Intent();

                    intent.putExtra("return.table", table.getClass().getName());
                    intent.putExtra("return.offset", tableOffset);

                    ActivityTable.this.setResult(RESULT_OK, intent);
                    ActivityTable.this.finish();
                }
            }

        }
    };

    /**
     * Each id is looked up by resource name before its listener is bound.
     */
    @Override
    protected void bindActions() {
        super.bindActions();

        getEventBinder().bind(this.getResId2("id", "id_insert"), this.insertListener);
        getEventBinder().bind(this.getResId2("id", "id_update"), this.updateListener);
        getEventBinder().bind(this.getResId2("id", "id_delete"), this.deleteListener);
        getEventBinder().bind(this.getResId2("id", "id_pick"), this.pickListener);
    }

    @Override
    protected void loadItems() {

        if (Asserts.isEnabled())
            Asserts.assertNotNull(this.items);

        super.loadItems();

        if (this.table != null && this.items != null)
            try {
                this.items.clear();

                Matcher filterMatcher = null;

                String pattern = this.getFilterText();

                // An empty filter leaves the matcher null. getFilterText must not return null,
                // since compareTo is called on its result.
                if (pattern.compareTo("") != 0)
                    filterMatcher = Pattern.compile(Pattern.quote(pattern), Pattern.CASE_INSENSITIVE).matcher("");

                TableRecord cursor = this.table.cursorAtStart();

                // Walks from the start cursor until isLast, keeping table order.
                while (!this.table.isLast(cursor)) {

                    E item = this.table.next(cursor);

                    if (this.matchesFilter(item, filterMatcher))
                        this.items.add(item);
                }

            } catch (TableTException e) {
                // A table error leaves items holding only the rows read before it.
                this.handleError(e);
            }
    }

    public AbstractList<E> getItems() {

        if (Asserts.isEnabled()) Asserts.assertNotNull(this.items);

        return this.items;
    }

    @Override
    public void onDestroy() {

        // Detaches before the base teardown so the table no longer notifies a destroyed activity.
        if (this.table != null)
            this.table.deleteObserver(this);

        super.onDestroy();
    }

    @Override
    protected void refreshLayout() {
        super.refreshLayout();
    }
}
