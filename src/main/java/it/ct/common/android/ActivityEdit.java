package it.ct.common.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import it.ct.common.java.ConversionException;
import it.ct.common.java.EventBinder;
import it.ct.common.java.TableT;

import java.util.List;

/**
 * Screen that inserts or edits one record of a TableT. With ACTION_EDIT the intent carries the
 * table's class name and the record's offset ("table.name", "table.offset", as ActivityTable.onEdit
 * writes them) and the form is filled from that record. Save reads the form back and inserts or
 * updates the record; cancel leaves the table as it is. While the form holds unsaved changes, back
 * is refused until the user saves or cancels.
 */
public abstract class ActivityEdit extends ActivityActions {

    private TableT table = null;
    /**
     * Null means the screen inserts a new record; set only by setTable from an ACTION_EDIT intent.
     */
    private Comparable record = null;

    /** The form's fields by number, from 1; null past the last one. */
    public abstract View getViewById(int fieldId);

    public abstract void fillFields(Comparable item);

    public abstract Comparable readItem() throws ConversionException;

    /**
     * With ACTION_EDIT on this table, the record is read and the form filled at once, so what the
     * screen builds next sees the record.
     */
    public void setTable(TableT table) {
        this.table = table;

        Intent intent = getIntent();

        // The class name must match, so an edit intent meant for another table leaves the form
        // empty and the screen inserting.
        if (Intent.ACTION_EDIT.equals(intent.getAction())
                && table.getClass().getName().equals(intent.getStringExtra("table.name"))) {
            record = table.get(intent.getIntExtra("table.offset", -1));
            fillFields(record);
        }
    }

    public List getItems() {
        return table == null ? null : table.asList();
    }

    /** The record being edited, or null when inserting. */
    public Comparable startInsert() {
        return record;
    }

    /**
     * Back is allowed only while the form has no unsaved change.
     */
    public void setModified(boolean modified) {
        setBackAllowed(!modified);
    }

    public void setEditing(boolean editing) {
        // Fields are numbered from 1 without gaps; the loop stops at the first null, so a field
        // after a gap is never reached.
        for (int i = 1; getViewById(i) != null; i++)
            getViewById(i).setEnabled(editing);
    }

    /** Trims a required text; an empty one is refused. */
    public String checkText(String text) throws ConversionException {
        String result = getTrimmedText(text);

        // An empty or blank text fails with code 3, carrying the untrimmed text.
        if (result.equals(""))
            throw new ConversionException(3, text, null);

        return result;
    }

    public void insertItem(Comparable item) {
        table.add(item);
    }

    public void updateItem(Comparable oldItem, Comparable newItem) {
        table.replace(oldItem, newItem);
    }

    @Override
    protected void bindActions() {
        super.bindActions();

        getEventBinder().bind(getResId2("id", "id_save"), new EventBinder.ActionListener() {
            @Override
            public void onAction(int viewId, Object view, AdapterView<?> parent, int position) {
                try {
                    // If readItem or the table fails, nothing is finished: the error is shown and
                    // the form stays open with its changes.
                    Comparable item = readItem();

                    if (record == null)
                        insertItem(item);
                    else
                        updateItem(record, item);

                    // Cleared before finish so the back guard doesn't hold the closing screen.
                    setModified(false);
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });
        getEventBinder().bind(getResId2("id", "id_cancel"), new EventBinder.ActionListener() {
            @Override
            public void onAction(int viewId, Object view, AdapterView<?> parent, int position) {
                setModified(false);
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setModified(true);
            }
        };

        // Added after super.onCreate, so text set while the views are found, the controls set up
        // and the preferences loaded doesn't mark the form modified; any later edit of a TextView
        // does.
        for (int i = 1; getViewById(i) != null; i++)
            if (getViewById(i) instanceof TextView)
                ((TextView) getViewById(i)).addTextChangedListener(watcher);
    }
}
