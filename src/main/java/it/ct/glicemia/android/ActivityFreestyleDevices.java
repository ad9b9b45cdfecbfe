/*
 * Shows every LibreDevice value as a read-only, filterable list row with its name and
 * compatibility status. loadItems rebuilds deviceTable from LibreDevice.values() inside a batch,
 * and onInitControls has already attached that table to the base list. The base class then calls
 * getLayoutId, bindView and matchesFilter for each DeviceEntry. DeviceEntry orders and compares
 * rows by manufacturer, market name and model, and DeviceRowHolder keeps each row's text views in
 * the row's tag so later binds skip the view lookup.
 */
package it.ct.glicemia.android;

import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.ct.common.android.ActivityTableList;
import it.ct.common.java.Asserts;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.TableT;
import it.ct.common.java.TableTException;
import it.ct.freestylelibre.java.LibreDevice;
import it.ct.glicemia.R;

import java.util.regex.Matcher;

public class ActivityFreestyleDevices extends ActivityTableList {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_glicemia_query_list;
    }

    @Override
    protected int getContextMenuResource(View v, ContextMenu.ContextMenuInfo menuInfo) {
        return Integer.MIN_VALUE;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.menu_glicemia_activity_readonly;
    }

    protected int getRowLayout(DeviceEntry rowItem) {
        return R.layout.activity_glicemia_freestyle_device_row;
    }

    @Override
    protected int getLayoutId(Comparable rowItem) {
        // Rows come only from deviceTable, which loadItems fills only with DeviceEntry objects, so
        // this cast holds.
        return getRowLayout((DeviceEntry) rowItem);
    }

    // Row view

    private class DeviceRowHolder {

        // Controls
        private final TextView deviceNameView;
        private final TextView statusView;

        private DeviceRowHolder(View rowView) {
            deviceNameView = (TextView) findChildView(rowView, R.id.text_view_device);
            statusView = (TextView) findChildView(rowView, R.id.text_view_status);
            // Storing the holder as the row's tag lets bindDeviceRow fetch it when a recycled row
            // is bound again, instead of finding the child views each time.
            rowView.setTag(this);
        }
    }

    public void bindDeviceRow(int position, View rowView, ViewGroup valueParent, DeviceEntry valueItem) {

        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(rowView);
            Asserts.assertNotNull(valueItem);
        }

        // A row view seen for the first time has no tag, so a holder is built and attached to it;
        // a recycled row returns its earlier holder.
        DeviceRowHolder li = (DeviceRowHolder) rowView.getTag();
        if (li == null) {
            li = new DeviceRowHolder(rowView);
        }

        String marketName;
        // The model goes on a second line only when it differs from the market name. For
        // manufacturer "A", market name "B" and model "C" the text is "A B\nC", while model "B"
        // gives just "A B".
        if (valueItem.device.model.compareTo(valueItem.device.marketName) != 0) {
            marketName = LocalizedFormat.format("%1$s %2$s\n%3$s", valueItem.device.manufacturer, valueItem.device.marketName, valueItem.device.model);
        } else {
            marketName =  LocalizedFormat.format("%1$s %2$s", valueItem.device.manufacturer, valueItem.device.marketName);
        }

        li.deviceNameView.setText(marketName);

        String status;
        // Only INCOMPATIBLE and BREAK_SENSOR get their own wording; any other status shows the
        // compatible text.
        switch (valueItem.device.status) {
            case INCOMPATIBLE:
                status = getString(R.string.freestyle_libre_device_compatible_nok);
                break;
            case BREAK_SENSOR:
                status = getString(R.string.freestyle_libre_device_compatible_break_sensor);
                break;
            default:
                status = getString(R.string.freestyle_libre_device_compatible_ok);
                break;
        }

        li.statusView.setText(status);
    }

    @Override
    public void bindView(int position, View rowView, ViewGroup valueParent, Comparable valueItem) {
        bindDeviceRow(position, rowView, valueParent, (DeviceEntry) valueItem);
    }

    // Filter

    public boolean matchesFilter(DeviceEntry item, Matcher filter) {
        // No filter matches every device
        return (
                filter == null ||
                        filter.reset(item.device.manufacturer).find() ||
                        filter.reset(item.device.marketName).find() ||
                        filter.reset(item.device.model).find()
        );
    }

    /**
     * A row passes when the pattern is found anywhere in the manufacturer, the market name or the
     * model. reset rebinds the same Matcher to each field in turn, and the first hit ends the
     * check.
     */
    @Override
    public boolean matchesFilter(Comparable item, Matcher filter) {
        return matchesFilter((DeviceEntry) item, filter);
    }

    // Data

    private final TableT<DeviceEntry> deviceTable = new TableT<>();

    // Load

    public static class DeviceEntry implements Comparable {

        /**
         * The manufacturer, marketName and model strings of this device are read without null
         * checks by ordering, filtering and display.
         */
        public final LibreDevice device;

        public DeviceEntry(LibreDevice value) {
            device = value;
        }

        /**
         * Compares manufacturer, then market name, then model, each with String.compareTo, and the
         * first nonzero result decides. For example, ("A","B","C") sorts before ("A","C","A")
         * because "B" < "C".
         */
        public int compareDevice(DeviceEntry that) {
            if (Asserts.isEnabled()) {
                Asserts.assertNotNull(that);
            }

            int rc = this.device.manufacturer.compareTo(that.device.manufacturer);
            if (rc == 0) {
                rc = this.device.marketName.compareTo(that.device.marketName);
                if (rc == 0) {
                    rc = this.device.model.compareTo(that.device.model);
                    if (rc == 0) {
                        rc = 0;
                    }
                }
            }
            return rc;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality follows compareDevice, so two entries are equal only when all three strings
            // match. Null gives false.
            boolean rc = false;

            if (obj != null) {
                if (!(obj instanceof DeviceEntry)) {
                    // An object of a different type is never equal.
                    return false;
                }
                DeviceEntry that = (DeviceEntry)obj;
                rc = this.compareDevice(that) == 0;
            }

            return rc;
        }

        @Override
        public int compareTo(Object o) {
            // Passing an object that is not a DeviceEntry throws ClassCastException here.
            return this.compareDevice((DeviceEntry) o);
        }
    }

    /**
     * Set while loadItems rebuilds the table. A nested call from the same thread during a rebuild
     * returns at once instead of clearing the table mid-load; other threads wait on the
     * synchronized method.
     */
    private boolean loading = false;

    @Override
    protected void onInitControls() {

        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(deviceTable);
        }

        super.onInitControls();
        // Makes deviceTable the list's source once the base controls are set up; loadItems later
        // fills this same table in place.
        this.setTable(deviceTable);
    }

    @Override
    public synchronized void loadItems() {

        if (loading == false) {
            // Batching is turned on before clearing and refilling, and turned off in the finally
            // block. That way a TableTException still ends the batch and resets the loading flag.
            deviceTable.setBatching(true);
            loading = true;
            try {
                deviceTable.clear();
                // Rebuilds from scratch: the table is cleared first, then one entry is added per
                // LibreDevice value, so reloading never duplicates rows.
                for (LibreDevice item: LibreDevice.values()) {
                    DeviceEntry newItem = new DeviceEntry(item);
                    deviceTable.add(newItem);
                }
                // The base load runs only after the table holds the full device set.
                super.loadItems();
            } catch (TableTException e) {
                // A TableTException is reported through Asserts only when assertions are enabled;
                // otherwise it is swallowed.
                if (Asserts.isEnabled()) {
                    Asserts.failWithMessage(false, e.getLocalizedMessage());
                }
            } finally {
                deviceTable.setBatching(false);
                loading = false;
            }
        }
    }
}
