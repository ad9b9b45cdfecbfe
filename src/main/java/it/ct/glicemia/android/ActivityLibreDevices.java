/*
 * Lists Libre devices read-only, one row per device, showing its name, its serial when the name
 * lacks it, and a compatibility status. Rows are filtered by a regex tested against name and
 * serial. Each row keeps a view holder in its tag, so the two view lookups happen only the first
 * time a row view is bound.
 */
package it.ct.glicemia.android;

import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.ct.common.android.ActivityTableList;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.libre.LibreDevice;

import java.util.regex.Matcher;

import unnamed.ListMode;
import unnamed.StringFormat;
import unnamed.Validator;

public class ActivityLibreDevices extends ActivityTableList<LibreDevice> {

    /**
     * Caches a row's two text views; the constructor stores itself as the row's tag, which bindRow
     * reads back on later binds.
     */
    private class LibreDeviceViewHolder {

        private final TextView deviceView;
        private final TextView statusView;

        private LibreDeviceViewHolder(View rowView) {
            super();

            deviceView = (TextView)findView(rowView, R.id.text_view_device);
            statusView = (TextView)findView(rowView, R.id.text_view_status);

            rowView.setTag(this);
        }

    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_common_query_list;
    }

    @Override
    public int getOptionsMenu() {
        return R.menu.menu_common_activity_readonly;
    }

    @Override
    public void initialize() {
        super.initialize();

        setListMode(ListMode.READ_ONLY);
    }

    @Override
    public int getRowLayout(LibreDevice record) {
        return R.layout.activity_glicemia_libre_device_row;
    }

    @Override
    public void bindRow(int index, View rowView, ViewGroup parent, LibreDevice record) {
        if (Validator.isEnabled()) {
            Validator.check(rowView);
            Validator.check(record);
        }

        // A recycled row already carries its holder; a fresh row has a null tag and builds one
        // here.
        LibreDeviceViewHolder holder = (LibreDeviceViewHolder)rowView.getTag();
        if (holder == null) {
            holder = new LibreDeviceViewHolder(rowView);
        }

        // Containment is checked case-insensitively: name "Reader AB12" with serial "ab12" shows
        // the name alone, while name "Reader" shows "Reader" and "ab12" on two lines. An empty
        // serial is contained in every name, so only the name shows.
        if (record.name.toLowerCase().contains(record.serial.toLowerCase())) {
            holder.deviceView.setText(record.name);
        } else {
            holder.deviceView.setText(StringFormat.format("%1$s\n%2$s", record.name, record.serial));
        }

        switch (record.status) {
            case BREAK_SENSOR:
                holder.statusView.setText(getString(R.string.freestyle_libre_device_compatible_break_sensor));
                break;
            case INCOMPATIBLE:
                holder.statusView.setText(getString(R.string.freestyle_libre_device_compatible_nok));
                break;
            // Any status other than the two above reads as compatible.
            default:
                holder.statusView.setText(getString(R.string.freestyle_libre_device_compatible_ok));
                break;
        }
    }

    @Override
    public boolean matches(LibreDevice record, Matcher matcher) {
        if (matcher == null) {
            return true; // no filter
        }

        // reset rebinds the same matcher to the new text and clears its state, and find accepts a
        // match anywhere in that text.
        if (matcher.reset(record.name).find()) {
            return true; // match nome
        }
        if (matcher.reset(record.serial).find()) {
            return true; // match serial
        }

        return false; // no match
    }

    @Override
    public int getContextMenuResource(View view, ContextMenu.ContextMenuInfo menuInfo) {
        return Integer.MIN_VALUE;
    }

}
