/*
 * Builds a read-only list of average intake per food group and per nutrient, each shown against
 * its lower and upper limit. loadItems rebuilds an in-memory table: group rows get order 1 and
 * nutrient rows order 2, so items sort groups first, then by label ignoring case. A nutrient's
 * limits are derived from the mean calories, which are computed first. Row labels come from string
 * arrays loaded in refreshLayout and indexed in enum order, so those arrays must be loaded before
 * loadItems runs. bindNutriente colours the label and value by comparing the value with the
 * limits.
 */
package it.ct.glicemia.android;

import android.content.res.TypedArray;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.ct.common.android.ActivityTableList;
import it.ct.common.java.Asserts;
import it.ct.common.java.NumericFormat;
import it.ct.common.java.TableT;
import it.ct.common.java.TableTException;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.Statistics;

import java.util.regex.Matcher;

/**
 * Activity for viewing nutrient statistics. 
 */
public class ActivityNutrienti 
    extends ActivityTableList {

    @Override
    protected int getLayoutResource() { return R.layout.activity_glicemia_query_list; }

    @Override
    protected int getContextMenuResource(View object, ContextMenu.ContextMenuInfo menuInfo) {
        return Integer.MIN_VALUE; 
    }

    @Override
    protected int getMenuResource() {
        return R.menu.menu_glicemia_activity_readonly;
    }

    /**
     * Class holding the data for a single item. 
     */
    public static class NutrienteItem
        implements Comparable {
        
        /**
         * First sort key: 1 for group rows and 2 for nutrient rows in loadItems, so groups always
         * list before nutrients.
         */
        public final int order; 
        public final String label; 
        public final NumericFormat format; 
        public final double value, min, max; 

        public NutrienteItem(
            final int order, final String label, final NumericFormat format, 
            final double value, final double min, final double max
        ) {
            this.order = order; 
            this.label = label; 
            this.format = format; 
            this.value = value; 
            this.min = min; 
            this.max = max; 
        }

        /** Compare two items. */
        public int compareWith(final NutrienteItem that) {
            if (Asserts.isEnabled()) { Asserts.assertNotNull(that); }
            // Orders by the order difference, then by label ignoring case; for example, order 1
            // against order 2 gives -1, and "Fat" against "fat" gives 0.
            return this.order != that.order 
                ? this.order - that.order
                : this.label.compareToIgnoreCase(that.label); 
        }

        @Override
        public int compareTo(Object that) {
            return compareWith((NutrienteItem) that); 
        }

        @Override
        public boolean equals(Object that) {
            if (that == null) {
                return false;
            }
            if (!(that instanceof NutrienteItem)) {
                // An object of any other type is never equal.
                return false;
            }
            // Matches compareWith, so two items with the same order and labels that differ only in
            // case are equal.
            return compareWith((NutrienteItem) that) == 0;
        }
    }

    /**
     * Owned by this activity, registered as the list table in onInitControls, and cleared and
     * refilled on every loadItems.
     */
    private final TableT<NutrienteItem> nutrientTable = new TableT<NutrienteItem>();

    /**
     * Array with nutrient names. 
     */
    private String[] nutrientNames = null;
    private String[] groupNames = null; 

    @Override
    protected void refreshLayout() {
        super.refreshLayout();
        // Reloaded on every layout refresh; loadItems reads them by the position of each enum
        // value, so their order must follow Calorie.Gruppo and Calorie.Nutriente.
        this.nutrientNames = getResources().getStringArray(R.array.calorie_nutriente_label);
        this.groupNames = getResources().getStringArray(R.array.calorie_gruppo_label); 
    }
    
    @Override
    protected void onInitControls() {
        if (Asserts.isEnabled()) { Asserts.assertNotNull(nutrientTable); }
        super.onInitControls();
        setTable(nutrientTable); 
    }
    
    private class NutrienteRowHolder {
        public final TextView nutrienteView; 
        public final TextView valueView; 
        public final TextView minView; 
        public final TextView maxView; 
        
        public NutrienteRowHolder(final View object) {
            this.nutrienteView = (TextView) findChildView(object, R.id.text_view_nutriente); 
            this.valueView = (TextView) findChildView(object, R.id.text_view_valore);
            this.minView = (TextView) findChildView(object, R.id.text_view_valore_min);
            this.maxView = (TextView) findChildView(object, R.id.text_view_valore_max); 
            object.setTag(this); 
        }
    }

    public void bindNutriente(int position, final View view, final ViewGroup parent, final NutrienteItem item) {
        if (Asserts.isEnabled()) { 
            Asserts.assertNotNull(view);
            Asserts.assertNotNull(item); 
        }

        NutrienteRowHolder holder = (NutrienteRowHolder) view.getTag(); 
        if (holder == null) { holder = new NutrienteRowHolder(view); view.setTag(holder); }

        holder.nutrienteView.setText(item.label);
        // Value and limits are rounded to whole numbers for display, while the colour checks below
        // use the unrounded values.
        holder.valueView.setText(item.format.formatLong(Math.round(item.value)));
        holder.minView.setText(item.format.formatLong(Math.round(item.min))); 
        holder.maxView.setText(item.format.formatLong(Math.round(item.max))); 
        
        // The default colours and the out-of-range colours all come from theme attributes read out
        // of this array.
        final TypedArray ta = obtainStyledAttributes(R.styleable.Theme);
        int nutrientColor = ta.getColor(31, 0); 
        int valueColor = ta.getColor(36, 0); 

        // Integer.MIN_VALUE as a limit means that bound is absent, so no comparison is made against
        // it.
        if (item.min != Integer.MIN_VALUE && item.value < item.min) {
            nutrientColor = ta.getColor(33, 0); 
            valueColor = ta.getColor(38, 0); 
        }
        
        // Checked after the minimum, so if a value is both below min and above max (min greater
        // than max), the above-range colours win.
        if (item.max != Integer.MIN_VALUE && item.value > item.max) {
            nutrientColor = ta.getColor(32, 0); 
            valueColor = ta.getColor(37, 0); 
        }
        
        // Recycled only after the last colour read, because the array must not be used once it is
        // returned.
        ta.recycle();
        
        holder.nutrienteView.setTextColor(nutrientColor); 
        holder.valueView.setTextColor(valueColor); 
    }

    @Override
    public void bindView(int position, View view, ViewGroup parent, Comparable data) {
        bindNutriente(position, view, parent, (NutrienteItem) data); 
    }

    public boolean matchesFilter(final NutrienteItem item, Matcher filter) {
        // A null filter accepts every item; otherwise the pattern only has to occur somewhere in
        // the label, not match all of it.
        return filter == null ? true : filter.reset(item.label).find(); 
    }

    @Override
    public boolean matchesFilter(Comparable data, Matcher filter) {
        return matchesFilter((NutrienteItem) data, filter); 
    }
    
    protected int getRowLayout(final NutrienteItem item) { return R.layout.activity_glicemia_nutrienti_row; }

    @Override
    protected int getLayoutId(Comparable data) { return getRowLayout((NutrienteItem) data); }
    
    /**
     * The method is synchronized, and Java locks are reentrant, so this flag is what stops a
     * nested call on the same thread from rebuilding the table mid-load.
     */
    private boolean loading = false; 
    
    @Override
    synchronized public void loadItems() {
        if (loading) return; 
        // Batching stays on for the whole clear-and-refill and is switched off in the finally
        // block.
        nutrientTable.setBatching(true); 
        loading = true; 
        try {
            final Calorie.Gruppo[] groups = Calorie.Gruppo.values(); 
            final Calorie.Nutriente[] nutrients = Calorie.Nutriente.values(); 
        
            // Mean calories are fetched before any rows are built, because each nutrient's minimum
            // and maximum are derived from this value.
            final double calorie = Statistics.instance.nutrientMean(Calorie.Nutriente.CALORIE, -1);

            nutrientTable.clear(); 

            for (int i = 0; i < groups.length; i++) {
                final double value = Statistics.instance.groupMean(groups[i], -1);

                // Group rows use the calorie unit format and take their limits from the group
                // itself.
                NutrienteItem item = new NutrienteItem(
                    1, groupNames[i], Calorie.Nutriente.CALORIE.getUnitFormat(), value, 
                    groups[i].getLowerLimit(), groups[i].getUpperLimit()
                );
                nutrientTable.add(item); 
            }
            
            for (int i = 0; i < nutrients.length; i++) {
                final double value = Statistics.instance.nutrientMean(nutrients[i], -1);
    
                NutrienteItem item = new NutrienteItem(
                    2, nutrientNames[i], nutrients[i].getUnitFormat(), value, 
                    nutrients[i].minimumFor(calorie), 
                    nutrients[i].maximumFor(calorie)
                );
                nutrientTable.add(item); 
            }
           
            if (Asserts.isEnabled()) { 
                // Confirms that each add produced one row: one per group and one per nutrient.
                Asserts.assertTrue(nutrientTable.size() == groups.length + nutrients.length); 
            }

            super.loadItems(); 
        }
        catch (final TableTException exc) {
            if (Asserts.isEnabled()) { Asserts.failWithMessage(false, exc.getLocalizedMessage()); }
        }
        finally { 
            // Resetting both flags in finally means a failed load never leaves the table batching
            // or blocks later loads.
            nutrientTable.setBatching(false); 
            loading = false; 
        }
    }
}
