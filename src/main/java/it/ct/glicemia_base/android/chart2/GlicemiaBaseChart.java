package it.ct.glicemia_base.android.chart2;

import android.content.Context;
import android.util.AttributeSet;

import it.ct.common.android.chart2.ChartT;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.FlagSet;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.glicemia_base.android.AppSettings;
import it.ct.glicemia_base.android.GlicemiaBase;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.MealTable;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.MisurazioneScorta;
import it.ct.glicemia_base.java.TableMisurazioni;
import it.ct.glicemia_base.java.TableMisurazioniScorte;

public class GlicemiaBaseChart extends ChartT {
    /**
     * Flag that adds the raw sensor value next to the corrected one in buildDescription.
     */
    public final static FlagSet timeFormat = FlagSet.newFlag();

    // current unit of measure
    private Misurazione.UnitaDiMisura currentUnit = GlicemiaBase.getUnit();

    // auxiliary buffer
    private StringBuilder textBuilder;


    public GlicemiaBaseChart(Context context) {
        super(context);
    }

    public GlicemiaBaseChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GlicemiaBaseChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Updates the axes ranges for the current unit of measure.
     */
    private void updateAxes(){
        Misurazione.UnitaDiMisura unit=GlicemiaBase.getUnit();
        // The full Y range is 0..800 mg/dL, expressed in the user's unit.
        setChartYmin(0/unit.fattore);
        setChartYmax(800/unit.fattore);

        // Convert the visible minimum back to mg/dL using the old unit before changing units.
        // Otherwise the view would jump when the unit changes.
        double norm=getVisibleChartYmin()*currentUnit.fattore;
        setVisibleChartYmin(norm/unit.fattore);
        setVisibleChartYmax((norm+getVisibleLayerHeightMgDl())/unit.fattore);

        setVisibleChartXmax(getVisibleChartXmin()+getVisibleLayerWidthDays());

        // Update the stored unit only after the conversion above, because that conversion reads
        // the old value.
        if(unit!=currentUnit){
            currentUnit=unit;
            onUnitChanged(unit);
        }
    }


    /**
     * Callback for the unit of measurement changed activity.
     * Override to refresh UI components and layers.
     * @param u new user unit of measure
     */
    public void onUnitChanged(Misurazione.UnitaDiMisura u){}

    /**
     * Callback for the visible range changed activity.
     * Override to refresh UI components.
     */
    public void onRangeChanged(){}



    /**
     * Finds the first valid measurement before a given date and time.
     * @param date date to search from
     * @param type null for all types, any other value for manual measurements only
     * @return measurement or null if not found
     */
    public Misurazione findBefore(DateT date, Misurazione.TipoMisurazione type){
        try {

            TableRecord pos=TableMisurazioni.INSTANCE.cursorAfter(Misurazione.forDate(date));

            while(!TableMisurazioni.INSTANCE.isFirst(pos)){
                Misurazione meas=(Misurazione)TableMisurazioni.INSTANCE.previous(pos);
                // The cursor may sit on records at or after date. Only strictly earlier ones
                // count.
                if(meas.getDate().compareDate(date)>=0) continue;
                if(type!=null && meas.getTipo()!=Misurazione.TipoMisurazione.MANUALE) continue;
                // skip measurements closer than 30s to date
                if(DateT.millisBetween(meas.getDate(), date)>-30*1000) continue;
                return meas;
            }
        } catch (TableTException e) {
            if(Asserts.isEnabled()) {
                Asserts.failWithMessage(false, e.getMessage());
            }
        }
        return null;
    }

    /**
     * Finds the first valid measurement after a given date and time.
     * @param date date to search from
     * @param type null for all types, any other value for manual measurements only
     * @return measurement or null if not found
     */
    public Misurazione findAfter(DateT date, Misurazione.TipoMisurazione type){
        if(Asserts.isEnabled()){
            Asserts.assertNotNull(date);
        }
        try {

            TableRecord pos= TableMisurazioni.INSTANCE.cursorBefore(Misurazione.forDate(date));

            while(!TableMisurazioni.INSTANCE.isLast(pos)){
                Misurazione meas=(Misurazione)TableMisurazioni.INSTANCE.next(pos);
                // Only measurements strictly after date count.
                if(meas.getDate().compareDate(date)<=0) continue;
                if(type!=null && meas.getTipo()!=Misurazione.TipoMisurazione.MANUALE) continue;
                // skip measurements closer than 30s to date
                if(DateT.millisBetween(meas.getDate(), date)<30*1000) continue;
                return meas;
            }
        } catch (TableTException e) {
            if(Asserts.isEnabled()) {
                Asserts.failWithMessage(false, e.getMessage());
            }
        }
        return null;
    }

    /**
     * Finds the nearest measurement to a given date.
     * @param date given date
     * @param type measurement type to search (null for all types)
     * @return found measurement (null if not found)
     */
    public Misurazione findNearest(DateT date, Misurazione.TipoMisurazione type){
        // search range before date: half an hour
        final long distancePre=30*60*1000;
        // search range after date: half an hour
        final long distancePost=30*60*1000;

        try {
            // The scan runs forward from the cursor. It skips records over 30 min before date and
            // stops at the first one over 30 min after. On equal distance, the earlier match is
            // kept.
            TableRecord pos=TableMisurazioni.INSTANCE.cursorBefore(Misurazione.forDate(date.plusMillis(-distancePre)));

            Misurazione best=null;
            while(!TableMisurazioni.INSTANCE.isLast(pos)){
                Misurazione meas=(Misurazione)TableMisurazioni.INSTANCE.next(pos);
                // Unlike findBefore and findAfter, this compares the exact type.
                if(type!=null && meas.getTipo()!=type) continue;
                if(DateT.millisBetween(meas.getDate(), date)<-distancePre) continue;
                if(DateT.millisBetween(meas.getDate(), date)>distancePost) break;
                if(best==null || Math.abs(DateT.millisBetween(meas.getDate(), date))<Math.abs(DateT.millisBetween(best.getDate(), date))){
                    best=meas;
                }
            }
            return best;
        } catch (TableTException e) {
            if(Asserts.isEnabled()) {
                Asserts.assertTrue(false);
            }
        }
        return null;
    }

    /**
     * Finds the nearest measurement to the selected X coordinate.
     * @param type measurement type to search (null for all types)
     * @return found measurement (null if not found)
     */
    public Misurazione findAtSelected(Misurazione.TipoMisurazione type){
        return findNearest(valueToDate(getSelectedChartX()), type);
    }


    @Override
    public void refreshLayers() {
        updateAxes();
        onRangeChanged();
        super.refreshLayers();
    }

    /**
     * Builds the description of the selected element.
     * @param flags display format flags
     * @return built description
     */
    public synchronized String buildDescription(FlagSet flags) {
        Misurazione best=findAtSelected(null);
        Misurazione note=findAtSelected(Misurazione.TipoMisurazione.MANUALE);

        // Every part is appended with a leading separator. The first character is removed at the
        // end so the text does not start with a newline.
        if(textBuilder==null) textBuilder=new StringBuilder(400);
        textBuilder.setLength(0);

        if(note!=null && !note.getNota().equals("")){
            textBuilder.append("\n").append(note.getNota());
        }

        if(best!=null){
            double value=best.valoreCorrettoIn(GlicemiaBase.getUnit());
            // This value marks an absent reading. It is also used for absent doses, nutrients and
            // weight below.
            if(value!=Integer.MIN_VALUE){
                textBuilder.append("\n").append(AppSettings.glicemiaFormats[GlicemiaBase.getUnitIndex()].formatDouble(value));
                if(flags.containsAll(timeFormat) && best.getTipo()!=Misurazione.TipoMisurazione.MANUALE){
                    double raw=best.valoreIn(GlicemiaBase.getUnit());
                    textBuilder.append(" (").append(AppSettings.glicemiaFormats[GlicemiaBase.getUnitIndex()].formatDouble(raw)).append(")");
                }
                textBuilder.append(" ").append(AppSettings.directionOf(best).getSymbol());
            }
        }

        if(note!=null){
            if(note.getValoreSensore()!=Integer.MIN_VALUE){
                textBuilder.append("\n").append(LocalizedFormat.format("%1$s %2$s",
                        AppSettings.insulinUnitFormat.formatDouble(note.getValoreSensore()),
                        note.getCodiceInsulina()));
            }
            boolean memoNewline=true;
            double kcal=MealTable.INSTANCE.sumNutrient(note.getDate(), Calorie.Nutriente.CALORIE);
            // Totals that round to zero are omitted. Nutrients after the first go on the same
            // line, separated by commas.
            if(kcal!=Integer.MIN_VALUE && kcal > 0.5){
                textBuilder.append("\n");
                textBuilder.append(Calorie.Nutriente.CALORIE.getUnitFormat().formatLong(Math.round(kcal)));
                memoNewline=false;
            }
            double carb=MealTable.INSTANCE.sumNutrient(note.getDate(), Calorie.Nutriente.CARBOIDRATI);
            if(carb!=Integer.MIN_VALUE && carb > 0.5){
                textBuilder.append(memoNewline?"\n":", ");
                textBuilder.append(Calorie.Nutriente.CARBOIDRATI.getUnitFormat().formatLong(Math.round(carb)));
                memoNewline=false;
            }
            double fats=MealTable.INSTANCE.sumNutrient(note.getDate(), Calorie.Nutriente.GRASSI);
            if(fats!=Integer.MIN_VALUE && fats > 0.5){
                textBuilder.append(memoNewline?"\n":", ");
                textBuilder.append(Calorie.Nutriente.GRASSI.getUnitFormat().formatLong(Math.round(fats)));
                memoNewline=false;
            }
            double prots=MealTable.INSTANCE.sumNutrient(note.getDate(), Calorie.Nutriente.PROTEINE);
            if(prots!=Integer.MIN_VALUE && prots > 0.5){
                textBuilder.append(memoNewline?"\n":", ");
                textBuilder.append(Calorie.Nutriente.PROTEINE.getUnitFormat().formatLong(Math.round(prots)));
            }

            // supplies start on their own line
            boolean supplyNewline=true;
            try {
                // Supplies recorded at the note's date are listed. The scan stops at the first
                // later one.
                TableRecord pos = TableMisurazioniScorte.INSTANCE.cursorBefore(MisurazioneScorta.forDate(note.getDate()));

                while (!TableMisurazioniScorte.INSTANCE.isLast(pos)) {
                    MisurazioneScorta acq = (MisurazioneScorta) TableMisurazioniScorte.INSTANCE.next(pos);
                    if (acq.getDate().compareDate(note.getDate()) > 0) break;
                    switch (acq.getTipo()) {
                        case INSULINA:
                            textBuilder.append(supplyNewline ? "\n" : ", ");
                            textBuilder.append(LocalizedFormat.format("%1$s %2$s",
                                    AppSettings.insulinUnitFormat.formatInt(acq.getQuantita()),
                                    acq.getNome()));
                            supplyNewline = false;
                            break;
                        case ACCESSORIO:
                            textBuilder.append(supplyNewline ? "\n" : ", ");
                            textBuilder.append(LocalizedFormat.format("%1$s %2$s",
                                    AppSettings.accessoryUnitFormat.formatInt(acq.getQuantita()),
                                    acq.getNome()));
                            supplyNewline = false;
                            break;
                        default:
                            Asserts.assertTrue(false);
                            break;
                    }
                }
            }catch (TableTException e) {
                if(Asserts.isEnabled()) {
                    Asserts.failWithMessage(false, e.getMessage());
                }
            }
            if(!note.getCommento().equals("")){
                textBuilder.append("\n").append(note.getCommento());
            }
            if(note.getValoreBase()!=Integer.MIN_VALUE){
                textBuilder.append("\n").append(AppSettings.weightFormat.formatDouble(note.getValoreBase()));
            }
        }

        // Drops the leading separator added by the first appended part. An empty result stays
        // empty.
        if(textBuilder.length()>0) textBuilder.deleteCharAt(0);
        return textBuilder.toString();
    }

    /**
     * Retrieves the currently visible chart layer X width, measured as in days.
     * @return visible X width
     */
    public double getVisibleLayerWidthDays(){
        return 1.;
    }

    /**
     * Retrieves the currently visible chart layer Y height, measured in mg/dL.
     * @return visible Y height
     */
    public double getVisibleLayerHeightMgDl(){
        // The height is scaled so that one day across the full view width maps to 400 mg/dL.
        // Example: a 1000x500 view gives 200 mg/dL visible. A width of zero gives infinity or NaN.
        double width = getWidth();
        double height= getHeight();
        return height * (400 * getVisibleLayerWidthDays()) / width;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateAxes();
    }

    @Override
    public void setSelectedChartX(double x) {
        if(!getScroller().isFinished()){
            getScroller().forceFinished(true);
        }
        if(x != getSelectedChartX()) {
            super.setSelectedChartX(x);
            // The visible window is a whole page at the current zoom. It moves by whole pages
            // until it contains x, so selecting a point snaps the view to the page holding it.
            double width = getVisibleLayerWidthDays() / getZoom();
            double xmin = getVisibleChartXmin();
            while (x < xmin) {
                xmin -= width;
            }
            while (x >= xmin + width) {
                xmin += width;
            }
            setVisibleChartXmin(xmin);
            setVisibleChartXmax(xmin + width);
            onRangeChanged();
        }
    }
}
