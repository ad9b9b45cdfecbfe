/*
 * Lists puncture sites from the shared puncture table. Each row shows the site's label, type,
 * cycle flag and x and y coordinates, and the list can be filtered by label. Inserting or editing
 * a site opens ActivityPunturaEdit, and preferences open the app's preference screen.
 */
package it.ct.glicemia.android;

import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.ct.glicemia_base.android.AppSettings;
import it.ct.common.android.ActivityTableList;
import it.ct.common.java.Asserts;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Puntura;
import it.ct.glicemia_base.java.PunctureTable;

import java.util.regex.Matcher;

/**
 * Activity listing puncture sites. 
 */
public class ActivityPuntura
    extends ActivityTableList  {

    @Override
    protected int getLayoutResource() { return R.layout.activity_glicemia_query_list; }

    @Override
    protected int getContextMenuResource(View view, ContextMenu.ContextMenuInfo info) {
        return R.menu.menu_common_activity_row; 
    }

    @Override
    protected int getMenuResource() {
        return R.menu.menu_glicemia_masterdata_activity;
    }

    private class PunturaRowHolder {

        public final TextView zonaView;
        public final TextView tipoView;
        public final TextView inCicloView;
        public final TextView xView;
        public final TextView yView;

        public PunturaRowHolder(final View object) {

            this.zonaView = (TextView) findChildView(object, R.id.text_view_zona);
            this.tipoView = (TextView) findChildView(object, R.id.text_view_tipo);
            this.inCicloView = (TextView) findChildView(object, R.id.text_view_in_ciclo);
            this.xView = (TextView) findChildView(object, R.id.text_view_x);
            this.yView = (TextView) findChildView(object, R.id.text_view_y);
            object.setTag(this);
        }
    }

    public void bindPuntura(final int position, final View view, final ViewGroup parent, final Puntura item) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(view);
            Asserts.assertNotNull(item);
        }
        // The holder constructor stores itself in the view's tag, so a recycled row reuses its
        // looked-up views.
        PunturaRowHolder holder = (PunturaRowHolder) view.getTag();
        if (holder == null) {
            holder = new PunturaRowHolder(view);
        }

        holder.zonaView.setText(item.getLabel());

        // Only the measurement and injection types get their own text; INDEFINITO and any other
        // type show the undefined text.
        switch (item.getTipo()) {
            case MISURAZIONE:
                holder.tipoView.setText(R.string.puntura_tipo_misurazione);
                break;
            case INIEZIONE:
                holder.tipoView.setText(R.string.puntura_tipo_iniezione);
                break;
            default:
                holder.tipoView.setText(R.string.puntura_tipo_indefinito);
                break;
        }

        // The boolean flag is shown as one of two localized strings rather than as true or false.
        holder.inCicloView.setText(item.isFlag() ? R.string.puntura_in_ciclo_true : R.string.puntura_in_ciclo_false);
        // x and y use separate formats, the same pair ActivityPunturaEdit uses to edit and parse
        // these coordinates.
        holder.xView.setText(AppSettings.punturaZoneFormat.formatDouble(item.getXCoord()));
        holder.yView.setText(AppSettings.punturaZoneFormatB.formatDouble(item.getYCoord()));
    }

    @Override
    public void bindView(int position, View view, ViewGroup parent, Comparable data) {
        bindPuntura(position, view, parent, (Puntura) data);
    }

    public boolean matchesFilter(Puntura item, Matcher filter) {
        // A null filter accepts every site; otherwise a match anywhere in the label is enough.
        return filter == null ? true : filter.reset(item.getLabel()).find();
    }

    @Override
    public boolean matchesFilter(Comparable data, Matcher filter) {
        return matchesFilter((Puntura) data, filter);
    }

    protected int getRowLayout(final Puntura item) {
        return R.layout.activity_glicemia_puntura_row;
    }

    @Override
    protected int getLayoutId(Comparable data) {
        return getRowLayout((Puntura) data);
    }

    @Override
    protected void onInitControls() {
        super.onInitControls();
        // Set after the parent's initialisation: the list reads this table, and both insert and
        // edit open the same edit activity.
        setTable(PunctureTable.INSTANCE);
        setInsertActivity(ActivityPunturaEdit.class);
        setEditActivity(ActivityPunturaEdit.class);
        setPreferencesActivity(ActivityGlicemiaPreferences.class);
    }
}
