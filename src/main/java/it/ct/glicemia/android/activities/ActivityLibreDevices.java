/*
 * A deprecated, read-only list screen over DeviceTables.devices, built on the generic list
 * activity. The search pattern keeps a row when it is found in the device name or model. Each row
 * shows the name, adds the model only when the name does not already contain it, and shows a label
 * for the device's compatibility.
 */
package it.ct.glicemia.android.activities;

import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import it.ct.common.java.Maintain;
import it.ct.glicemia.R;

import java.util.regex.Matcher;

import unnamed.AbstractListActivity;
import unnamed.DeviceTables;
import unnamed.LibreDevice;
import unnamed.StringFormatter;

@Deprecated
@Maintain
public class ActivityLibreDevices extends AbstractListActivity<LibreDevice> {

    @Override
    public ViewHolder buildViewHolder(View convertView) {
        return new DeviceViewHolder(convertView);
    }

    @Override
    public int getContextMenuId(View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        return Integer.MIN_VALUE;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_common_query_list;
    }

    @Override
    public int getListRowId(LibreDevice item) {
        return R.layout.activity_glicemia_libre_device_row;
    }

    @Override
    public int getOptionsMenuId() {
        return R.menu.menu_common_activity_readonly;
    }

    @Override
    public boolean match(LibreDevice item, java.util.regex.Matcher matcher) {
        // A null matcher means no filter is active, so every item is kept.
        if (matcher == null) {
            return true;
        }
        else if (matcher.reset(item.name).find()) {
            return true;
        }
        else if (matcher.reset(item.model).find()) {
            return true;
        }
        return false;
    }

    @Override
    public void onInitControls() {
        super.onInitControls();
        // The table is set after the base initialisation, so the list is filled from the device
        // table.
        setTable(DeviceTables.devices);
    }

    public final class DeviceViewHolder extends ViewHolder {

        public final TextView textViewDevice;
        public final TextView textViewStatus;

        @Override
        public final void bind() {
            final LibreDevice device = item;
            // Both strings are lower-cased before the containment test. A name "Pixel 7" with
            // model "pixel 7" then shows one line, while differing values are shown as name and
            // model on two lines.
            final String name = device.name.toLowerCase();
            final String model = device.model.toLowerCase();
            if (name.contains(model)) {
                textViewDevice.setText(device.name);
            }
            else {
                textViewDevice.setText(StringFormatter.format("%1$s\n%2$s", device.name, device.model));
            }
            final int sourceStringId;
            // Only ok and break_sensor have their own labels; any other compatibility value gets
            // the not-compatible text.
            switch (device.compatibility) {
                case ok:
                    sourceStringId = R.string.libre_device_compatible_ok;
                    break;
                case break_sensor:
                    sourceStringId = R.string.libre_device_compatible_break_sensor;
                    break;
                default:
                    sourceStringId = R.string.libre_device_compatible_nok;
                    break;
            }
            final String status = getString(sourceStringId);
            textViewStatus.setText(status);
        }

        /**
         * Both text views are looked up once per row view, and bind reuses them for every item
         * shown in that row.
         */
        public DeviceViewHolder(View row) {
            super(row);
            textViewDevice = getViewById(row, R.id.text_view_device);
            textViewStatus = getViewById(row, R.id.text_view_status);
        }

    }
}
