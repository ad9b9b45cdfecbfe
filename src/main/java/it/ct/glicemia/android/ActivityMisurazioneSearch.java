/*
 * Shows stored measurements as list rows, each with date, blood value, place, insulin units,
 * nutrient totals, weight, supplies and note, and hides any empty section together with its
 * divider. The supplies text for a row is built by reading the supply table up to the
 * measurement's date, then kept per item through getItemData/putItemData so later binds reuse it.
 * Rows are sorted by date through a comparator set in onLoadPreferences. That comparator
 * multiplies by sortDirection, which the ordering action flips before calling loadItems to
 * re-sort.
 */
package it.ct.glicemia.android;

import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import it.ct.glicemia_base.android.AppSettings;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.common.java.EventBinder.ActionListener;
import it.ct.glicemia.R;
import it.ct.glicemia_base.android.GlicemiaBase;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.MisurazioneScorta;
import it.ct.glicemia_base.java.TableMisurazioniScorte;

import java.util.Comparator;

/**
 * Search activity for measurements. 
 */
public class ActivityMisurazioneSearch 
    extends ActivityMisurazione {

    @Override
    protected int getLayoutResource() { 
        return R.layout.activity_glicemia_query_list; 
    }

    @Override
    protected int getContextMenuResource(View view, ContextMenu.ContextMenuInfo info) {
        return R.menu.menu_common_activity_row;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.menu_glicemia_misurazione_search_activity;
    }

    @Override
    protected int getLayoutId(Misurazione data) { 
        // Routes through getRowLayout so a subclass can pick a row layout per item; here every
        // measurement gets the same layout.
        return getRowLayout(data); 
    }

    /**
     * Obtain the layout resource for a measurement row. 
     */
    protected int getRowLayout(final Misurazione item) {
        return R.layout.activity_glicemia_misurazione_search_row; 
    }

    /**
     * Holder for the layout of a given row. 
     */
    private class RowHolder {
        private final TextView dateView; 
        private final TextView glicemiaView; 
        private final TextView placeView; 
        private final TextView unitView; 
        private final TextView calorieView, carbsView, fatView;
        private final TextView proteinView; 
        private final TextView weightView; 
        private final TextView stockView; 
        private final TextView noteView; 
        
        private final View calorieLayout, carbsLayout, fatLayout;
        private final View proteinLayout; 
        private final View stockLayout; 
        private final View noteLayout; 
        private final View weightLayout;
        
        private final View calorieDivider, carbsDivider, fatDivider;
        private final View proteinDivider; 
        private final View weightDivider; 
        private final View stockDivider; 
        private final View noteDivider; 
        
        /**
         * Looks up every child view once and stores the holder in the root's tag, so bindView can
         * reuse it when the row view is recycled instead of searching the hierarchy again.
         */
        private RowHolder(final View root) {
            this.dateView = (TextView) findChildView(root, R.id.text_view_data); 
            this.glicemiaView = (TextView) findChildView(root, R.id.text_view_glicemia); 
            this.placeView = (TextView) findChildView(root, R.id.text_view_luogo); 
            this.unitView = (TextView) findChildView(root, R.id.text_view_unita); 
            this.calorieView = (TextView) findChildView(root, R.id.text_view_calorie); 
            this.carbsView = (TextView) findChildView(root, R.id.text_view_carboidrati); 
            this.fatView = (TextView) findChildView(root, R.id.text_view_grassi); 
            this.proteinView = (TextView) findChildView(root, R.id.text_view_proteine); 
            this.weightView = (TextView) findChildView(root, R.id.text_view_peso); 
            this.stockView = (TextView) findChildView(root, R.id.text_view_scorte); 
            this.noteView = (TextView) findChildView(root, R.id.text_view_note); 
            this.calorieLayout = findChildView(root, R.id.layout_calorie); 
            this.carbsLayout = findChildView(root, R.id.layout_carboidrati); 
            this.fatLayout = findChildView(root, R.id.layout_grassi); 
            this.proteinLayout = findChildView(root, R.id.layout_proteine); 
            this.stockLayout = findChildView(root, R.id.layout_scorte); 
            this.noteLayout = findChildView(root, R.id.layout_note); 
            this.weightLayout = findChildView(root, R.id.layout_peso); 
            this.calorieDivider = findChildView(root, R.id.text_view_calorie_divider);
            this.carbsDivider = findChildView(root, R.id.text_view_carboidrati_divider);
            this.fatDivider = findChildView(root, R.id.text_view_grassi_divider);
            this.proteinDivider = findChildView(root, R.id.text_view_proteine_divider);
            this.weightDivider = findChildView(root, R.id.text_view_peso_divider);
            this.stockDivider = findChildView(root, R.id.text_view_scorte_divider);
            this.noteDivider = findChildView(root, R.id.text_view_note_divider);
            root.setTag(this); 
        }
    }
    
    /**
     * Static, so every instance of the activity shares it; each buildScorteSummary call clears it
     * first and returns a copy via toString, so the text never carries over between calls.
     */
    private static final StringBuilder buffer = new StringBuilder(64);


    /**
     * Places a cursor before the key built from the date and walks forward, writing one line per
     * supply entry dated on or before that date. Returns an empty string when there are no such
     * entries, and the partial text when the table throws.
     */
    public String buildScorteSummary(final DateT date) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(date); 
            Asserts.assertNotNull(buffer); 
        }

        buffer.setLength(0); 

        // Stays true until the first entry is written, so newlines go only between entries: two
        // entries give "A\nB", with no leading or trailing newline.
        boolean flag = true; 
        try {
            final TableRecord cursor = TableMisurazioniScorte.INSTANCE.cursorBefore(MisurazioneScorta.forDate(date));
            while (!TableMisurazioniScorte.INSTANCE.isLast(cursor)) {
                final MisurazioneScorta ms = (MisurazioneScorta) TableMisurazioniScorte.INSTANCE.next(cursor);
                // Entries are read in table order, and the loop ends at the first one whose date
                // is after the requested date.
                if (ms.getDate().compareDate(date) > 0) break;

                switch (ms.getTipo()) {
                    case ACCESSORIO:
                        buffer.append(flag ? "" : "\n"); 
                        buffer.append(AppSettings.accessoryUnitFormat.withUnit(ms.getNome()).formatDouble(ms.getQuantita())); 
                        flag = false; 
                        break;
                    case INSULINA:
                        buffer.append(flag ? "" : "\n"); 
                        // Insulin entries use an explicit template that puts the two formatted
                        // parts side by side with a space, while accessory entries keep their
                        // format's default template.
                        buffer.append(AppSettings.insulinUnitFormat.withUnit(ms.getNome()).withTemplate("%1$s %2$s").formatDouble(ms.getQuantita())); 
                        flag = false; 
                        break; 
                    default:
                        // Any other supply type counts as an assertion failure and adds nothing to
                        // the text.
                        Asserts.assertTrue(false); 
                }
            }
        }
        catch (final TableTException exc) {
            // When assertions are off, the error is dropped and whatever lines were already
            // written are returned.
            if (Asserts.isEnabled()) { Asserts.failWithMessage(false, exc.getLocalizedMessage()); }
        }
        return buffer.toString(); 
    }

    @Override
    public void bindView(int position, View view, ViewGroup parent, final Misurazione item) {
        if (Asserts.isEnabled()) { 
            Asserts.assertNotNull(view);
            Asserts.assertNotNull(item); 
        }

        // Only a null cache entry triggers a rebuild, so an empty summary is cached too and the
        // table is not scanned again for that item.
        Object stored = getItemData(item); 
        String stock; 
        if (stored == null) {
            stock = buildScorteSummary(item.getDate());
            stored = stock; 
            putItemData(item, stored); 
        }
        else stock = (String) stored; 
        
        RowHolder holder = (RowHolder) view.getTag(); 
        // The constructor also stores the new holder in the view's tag, so the next bind of this
        // view takes the cached branch.
        if (holder == null) holder = new RowHolder(view); 

        holder.dateView.setText(AppSettings.dayFormat.format(item.getDate())); 
        // The value is converted to the current unit, then formatted with the format at that
        // unit's index in the format array.
        holder.glicemiaView.setText(
            AppSettings.glicemiaFormats[GlicemiaBase.getUnitIndex()].formatDouble(
                item.valoreCorrettoIn(Glicemia.getUnit())
            )
        ); 
        holder.placeView.setText(item.getNota()); 
        // A sensor value of Integer.MIN_VALUE leaves the text empty; otherwise the formatted
        // amount is followed by the insulin code, separated by a space.
        holder.unitView.setText(
            item.getValoreSensore() == Integer.MIN_VALUE ? "" : LocalizedFormat.format(
                "%1$s %2$s", 
                new Object[]{
                    AppSettings.insulinUnitFormat.formatDouble(item.getValoreSensore()), 
                    item.getCodiceInsulina()
                }
            )
        );
        // Each nutrient total is rounded to the nearest whole number before formatting, so a total
        // of 12.5 shows as 13.
        holder.calorieView.setText(Calorie.Nutriente.CALORIE.getUnitFormat().formatLong(Math.round(item.sumNutrient(Calorie.Nutriente.CALORIE)))); 
        holder.carbsView.setText(Calorie.Nutriente.CARBOIDRATI.getUnitFormat().formatLong(Math.round(item.sumNutrient(Calorie.Nutriente.CARBOIDRATI)))); 
        holder.fatView.setText(Calorie.Nutriente.GRASSI.getUnitFormat().formatLong(Math.round(item.sumNutrient(Calorie.Nutriente.GRASSI)))); 
        holder.proteinView.setText(Calorie.Nutriente.PROTEINE.getUnitFormat().formatLong(Math.round(item.sumNutrient(Calorie.Nutriente.PROTEINE))));  
        holder.stockView.setText(stock); 
        holder.weightView.setText(AppSettings.weightFormat.formatDouble(item.getValoreBase())); 
        holder.noteView.setText(item.getCommento()); 
        
        // The four nutrient sections depend only on whether the item has cached entries, so they
        // stay visible even when every total rounds to zero.
        holder.calorieLayout.setVisibility(item.getCachedEntries().size() == 0 ? View.GONE : View.VISIBLE); 
        holder.carbsLayout.setVisibility(item.getCachedEntries().size() == 0 ? View.GONE : View.VISIBLE); 
        holder.fatLayout.setVisibility(item.getCachedEntries().size() == 0 ? View.GONE : View.VISIBLE); 
        holder.proteinLayout.setVisibility(item.getCachedEntries().size() == 0 ? View.GONE : View.VISIBLE); 
        holder.stockLayout.setVisibility(stock.equals("") ? View.GONE : View.VISIBLE); 
        holder.noteLayout.setVisibility(item.getCommento().equals("") ? View.GONE : View.VISIBLE); 
        // A base value equal to Integer.MIN_VALUE marks a missing weight and hides the weight
        // section.
        holder.weightLayout.setVisibility(item.getValoreBase() == Integer.MIN_VALUE ? View.GONE : View.VISIBLE); 
        
        // Each divider copies the visibility of its section, so these lines must come after the
        // section visibilities are set above.
        holder.calorieDivider.setVisibility(holder.calorieLayout.getVisibility()); 
        holder.carbsDivider.setVisibility(holder.carbsLayout.getVisibility()); 
        holder.fatDivider.setVisibility(holder.fatLayout.getVisibility()); 
        holder.proteinDivider.setVisibility(holder.proteinLayout.getVisibility()); 
        holder.weightDivider.setVisibility(holder.weightLayout.getVisibility()); 
        holder.stockDivider.setVisibility(holder.stockLayout.getVisibility()); 
        holder.noteDivider.setVisibility(holder.noteLayout.getVisibility());     
    }

    /**
     * A value of 1 keeps compareByDate's order and -1 reverses it, because the comparator
     * multiplies its result by this value.
     */
    private int sortDirection = 1;
    
    /**
     * Toggles the sort direction and reloads the list. 
     */
    public final ActionListener orderingListener = new ActionListener() {
        
        @Override
        public void onAction(int position, Object data, AdapterView<?> sender, int id) {
            // Negating flips between 1 and -1, and reloading applies the new order, because the
            // comparator reads this field on every comparison.
            sortDirection = -sortDirection;
            loadItems();
        }
    };
    
    @Override
    protected void onLoadPreferences(SharedPreferences preferences) {
        super.onLoadPreferences(preferences);
        
        // A fresh comparator is installed on each preference load; it reads sortDirection at
        // compare time, so toggling the direction never requires replacing it.
        setComparator(new Comparator<Misurazione>() {
            @Override
            public int compare(final Misurazione x, final Misurazione y) {
                if (Asserts.isEnabled()) { 
                    Asserts.assertNotNull(x); 
                    Asserts.assertNotNull(y); 
                }
                return x.compareByDate(y) * sortDirection;
            }
        }); 
    }
    
    @Override
    protected void bindActions() {
        super.bindActions();
        // Added after the parent's bindings, so the ordering control joins the actions the parent
        // already binds.
        getEventBinder().bind(R.id.id_ordering, orderingListener); 
    }
}
