/*
 * Lets a screen register one action per view or menu id and attach it to Android widgets. bind()
 * stores or updates a Binding in a TableT keyed by id. bindActivity() or bindMenu() then looks
 * each stored id up among the views or menu items and installs the listener that suits the widget
 * type. Every installed listener reads the action from its Binding when the event fires, so a
 * later bind() on an existing id redirects events with no rebinding. fire() runs the same actions
 * by hand. Lookups reuse one per-thread probe Binding instead of allocating one.
 */
package it.ct.common.java;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import it.ct.common.android.DatePickerButton;
import it.ct.common.android.TimePickerButton;

/**
 * A class to link view ids to events.
 */
public class EventBinder {
    /**
     * A listener interface to handle UI events.
     */
    public interface ActionListener {
        /**
         * viewId is the bound id. view is the widget, the text (for text and search input) or the
         * MenuItem. parent is non-null only for list and spinner events. position is
         * Integer.MIN_VALUE when the event has no row.
         */
        void onAction(int viewId, Object view, AdapterView<?> parent, int position);
    }

    /**
     * A class to hold info about ui-event relation.
     */
    private static class Binding implements Comparable {
        /**
         * -1 is only the field default; the constructor always overwrites it.
         */
        private int id = -1;
        private ActionListener listener = null;

        public Binding(int id, ActionListener listener) {
            setId(id);
            setListener(listener);
        }

        public int getId() {
            return id;
        }

        /**
         * Ordering and equality depend only on id and ignore the listener, so a probe carrying
         * just an id finds the stored entry for that id.
         */
        public int compareWith(Binding other) {
            if (Asserts.isEnabled()) Asserts.assertNotNull(other);
            return id - other.id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setListener(ActionListener listener) {
            this.listener = listener;
        }

        public ActionListener getListener() {
            return listener;
        }

        @Override
        public int compareTo(Object o) {
            return compareWith((Binding)o);
        }

        @Override
        public boolean equals(Object o) {
            // A null argument is never equal.
            if (o != null) {
                // A non-null object of another type is never equal.
                if (!(o instanceof Binding)) return false;
                return compareWith((Binding)o) == 0;
            } else return false;
        }

        @Override
        public int hashCode() {
            // Consistent with equals, since both use only id.
            return id;
        }
    }

    /**
     * Gives each thread its own reusable probe, so two threads looking up different ids never
     * overwrite each other's probe id.
     */
    private static final ThreadLocal<Binding> entryPool = new ThreadLocal<Binding>() {
        protected Binding createEntry() {
            return new Binding(0, null);
        }

        @Override
        protected Binding initialValue() {
            return createEntry();
        }
    };

    /**
     * The returned object is shared and changes on the next lookup from this thread, so it is only
     * passed to findExact and never stored in the table.
     */
    private static Binding lookupEntry(int id) {
        Binding result = entryPool.get();
        result.setId(id);
        return result;
    }

    /**
     * Holds at most one Binding per id, because bind() updates an existing entry instead of adding
     * a second one.
     */
    private final TableT<Binding> table  = new TableT<>();

    /**
     * Called on view created to handle its events.
     * @param view the view to bind
     * @param binding  what happens in ui event
     */
    private void bindView(View view, final Binding binding) {
        // Checks the binding before any listener can capture it.
        if (Asserts.isEnabled()) Asserts.assertNotNull(binding);
        // A null view is skipped, as when findViewById finds no view with the bound id.
        if (view != null) {
            // The instanceof checks run from the more specific widget kinds to a generic click
            // listener, so any view matched by none of them still reacts to clicks.
            if (view instanceof EditText) {
                TextWatcher listener = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable sender) {
                        if (Asserts.isEnabled()) Asserts.assertNotNull(sender);
                        // The listener is read at event time, not at bind time, so a listener
                        // replaced through bind() takes effect at once.
                        EventBinder.ActionListener actionListener = binding.getListener();
                        if (actionListener != null)
                            actionListener.onAction(binding.getId(), sender.toString(), null, Integer.MIN_VALUE);
                    }
                };
                ((EditText)view).addTextChangedListener(listener);
            } else if (view instanceof SearchView) {
                SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String s) {
                        if (Asserts.isEnabled()) Asserts.assertNotNull(s);
                        EventBinder.ActionListener actionListener = binding.getListener();
                        if (actionListener != null)
                            actionListener.onAction(binding.getId(), s, null, Integer.MIN_VALUE);
                        // Returning true reports the query event as handled.
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        if (Asserts.isEnabled()) Asserts.assertNotNull(s);
                        EventBinder.ActionListener actionListener = binding.getListener();
                        if (actionListener != null)
                            actionListener.onAction(binding.getId(), s, null, Integer.MIN_VALUE);
                        return true;
                    }
                };
                ((SearchView) view).setOnQueryTextListener(listener);
            } else if (view instanceof ListView) {
                // An item click passes the clicked row view and its index. For example, a tap on
                // the third row gives position 2.
                ListView.OnItemClickListener listener = new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View selectedView, int position, long id) {
                        if (Asserts.isEnabled()) {
                            Asserts.assertNotNull(parent);
                            Asserts.assertNotNull(selectedView);
                        }
                        EventBinder.ActionListener actionListener = binding.getListener();
                        if (actionListener != null)
                            actionListener.onAction(binding.getId(), selectedView, parent, position);
                    }
                };
                ((ListView)view).setOnItemClickListener(listener);
            } else if (view instanceof Spinner) {
                AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                        if (Asserts.isEnabled()) Asserts.assertNotNull(parent);
                        EventBinder.ActionListener actionListener = binding.getListener();
                        if (actionListener != null)
                            actionListener.onAction(binding.getId(), selectedView, parent, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
                ((Spinner)view).setOnItemSelectedListener(listener);
            } else if (view instanceof DatePickerButton) {
                // Date and time pickers pass the picker view itself; the new value is not
                // forwarded to the action.
                DatePickerButton.OnDateChangedListener listener = new DatePickerButton.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DateT date) {
                        EventBinder.ActionListener actionListener = binding.getListener();
                        if (actionListener != null)
                            actionListener.onAction(binding.getId(), view, null, Integer.MIN_VALUE);
                    }
                };
                ((DatePickerButton)view).setOnDateChangedListener(listener);
            } else if (view instanceof TimePickerButton) {
                TimePickerButton.OnTimeChangedListener listener = new TimePickerButton.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimeT time) {
                        EventBinder.ActionListener actionListener = binding.getListener();
                        if (actionListener != null)
                            actionListener.onAction(binding.getId(), view, null, Integer.MIN_VALUE);
                    }
                };
                ((TimePickerButton)view).setOnTimeChangedListener(listener);
            } else {
                // Fallback for any other view type: a plain click with no position.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        if (Asserts.isEnabled()) Asserts.assertNotNull(clickedView);
                        EventBinder.ActionListener actionListener = binding.getListener();
                        if (actionListener != null)
                            actionListener.onAction(binding.getId(), clickedView, null, Integer.MIN_VALUE);
                    }
                };
                view.setOnClickListener(listener);
            }
        }
    }

    /**
     * Relates a view id to an action.
     * @param id  the view id
     * @param listener    called on view event
     */
    public void bind(int id, ActionListener listener) {
        // The message is formatted on every call, whatever the log level.
        LogT.debug(LocalizedFormat.format("Linking id %1$d to event", id));
        // Id 0 is ignored and never stored.
        if (id != 0) {
            // If the id is already stored, only its listener is replaced. Views bound earlier keep
            // calling through the same Binding and pick up the new action.
            Binding entry = table.findExact(lookupEntry(id));
            if (entry == null) try {
                // A new Binding is stored, not the probe, because the probe is reused by later
                // lookups.
                table.add(new Binding(id, listener));
            } catch (TableTException e) {
                // A table failure only triggers an assertion when assertions are enabled;
                // otherwise the id stays unbound.
                if (Asserts.isEnabled()) Asserts.failWithMessage(false, e.getLocalizedMessage());
            } else entry.setListener(listener);
        }
    }

    /**
     * Simulates an action.
     * @param id  the view id
     * @param view    the view
     * @param parent  the parent view or null
     * @param position    the position in list or spinner or Integer.MIN_VALUE
     */
    public void fire(int id, Object view, AdapterView<?> parent, int position) {
        LogT.debug(LocalizedFormat.format("Executing action id %1$d", id));
        // Unknown ids and ids bound to a null listener do nothing.
        Binding binding = table.findExact(lookupEntry(id));
        if (binding != null) {
            EventBinder.ActionListener listener = binding.getListener();
            if (listener != null) listener.onAction(id, view, parent, position);
        }
    }

    /**
     * Binds activity views to events.
     * @param activity    the activity
     */
    public void bindActivity(Activity activity) {
        // Widgets are wired only for ids bound before this call. An id bound afterwards works
        // through fire() but gets no widget listener until this method runs again.
        if (Asserts.isEnabled()) Asserts.assertNotNull(activity);
        try {
            TableRecord p = table.cursorAtStart();
            // Walks every stored binding with one table cursor.
            while (!table.isLast(p)) {
                Binding binding = table.next(p);
                View view = activity.findViewById(binding.getId());
                bindView(view, binding);
            }
        } catch (TableTException e) {
            if (Asserts.isEnabled()) Asserts.assertTrue(false);
        }
    }

    /**
     * Binds menu views to events.
     * @param menu    the menu
     */
    public void bindMenu(Menu menu) {
        if (Asserts.isEnabled()) Asserts.assertNotNull(menu);
        try {
            TableRecord p = table.cursorAtStart();
            while (!table.isLast(p)) {
                final Binding binding = table.next(p);
                final MenuItem menuItem = menu.findItem(binding.getId());
                if (menuItem != null) {
                    View view = menuItem.getActionView();
                    // A menu item with an action view is wired like any other view. A plain item
                    // gets a menu click listener.
                    if (view != null) bindView(view, binding);
                    else menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (Asserts.isEnabled()) {
                                Asserts.assertNotNull(item);
                                Asserts.assertTrue(item == menuItem);
                            }
                            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                            // A context menu opened on an adapter row carries that row's position,
                            // for example 4 for the fifth list entry. Other menus give
                            // Integer.MIN_VALUE.
                            int position = menuInfo == null ? Integer.MIN_VALUE : menuInfo.position;
                            EventBinder.ActionListener actionListener = binding.getListener();
                            if (actionListener != null)
                                actionListener.onAction(binding.getId(), item, null, position);
                            // Returning true marks the menu click as consumed.
                            return true;
                        }
                    });
                }
            }
        } catch (TableTException e) {
            if (Asserts.isEnabled()) Asserts.assertTrue(false);
        }
    }
}
