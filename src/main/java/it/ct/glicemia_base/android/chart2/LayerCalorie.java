package it.ct.glicemia_base.android.chart2;

import android.graphics.Paint;

import it.ct.common.android.chart2.ChartT;
import it.ct.common.android.chart2.LayerStepLines;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.common.java.TimeT;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.MealTable;
import it.ct.glicemia_base.java.MisurazioneCalorie;

/**
 * Step plot layer to display body calorie consumption rate.
 * The amount of each meal is spread uniformly, as a rate per hour, over the
 * consumption phase of its group.
 */
public class LayerCalorie extends LayerStepLines {
    /**
     * Type of generated plot.
     */
    public enum Type{
        DATE, AVG, MIN, MAX
    }

    // nutrient to display
    private Calorie.Nutriente nutrient=Calorie.Nutriente.CALORIE;
    // type of plot
    private Type type=Type.DATE;


    /**
     * Class constructor.
     * @param chart chart container
     * @param paint paint to draw this layer
     * @param nutrient nutrient to display
     * @param type plot type
     */
    public LayerCalorie(ChartT chart, Paint paint, Calorie.Nutriente nutrient, Type type) {
        super(chart, paint);
        this.nutrient=nutrient;
        this.type=type;
    }

    /**
     * Generates the date plot.
     */
    private void addDateSteps(){
        clear();
        try {
            TableRecord pos= MealTable.INSTANCE.cursorAtStart();
            while(!MealTable.INSTANCE.isLast(pos)) {
                MisurazioneCalorie miscal = (MisurazioneCalorie)MealTable.INSTANCE.next(pos);
                Calorie cal=miscal.findCalorie();
                if(cal==null) continue;
                TimeT timeStart=miscal.getTime();
                // A meal without a time is placed at MIN_TIME.
                if(timeStart==null){
                    timeStart= MisurazioneCalorie.MIN_TIME;
                }
                TimeT groupStart=cal.getGroup().getMinTime();
                if(groupStart==null) continue;
                TimeT groupEnd=cal.getGroup().getMaxTime();
                if(groupEnd==null) continue;
                // X is measured in days from today: meal date, plus meal time, plus the group
                // start offset.
                double start=DateT.daysFromToday(miscal.getDate())
                        +timeStart.toDays()+groupStart.toDays();
                // The phase ends at the group end after the meal, so it lasts (end - start) hours.
                double end=start+groupEnd.toDays()-groupStart.toDays();
                double hours=groupEnd.toHours()-groupStart.toHours();
                double amount=miscal.getNutrientAmount(nutrient);
                // An absent amount adds no step. A zero-length phase would make the rate infinite.
                if(amount==Integer.MIN_VALUE || hours==0) continue;
                addStep(start, amount/hours, StepType.DELTA);
                addStep(end, -amount/hours, StepType.DELTA);
            }
        } catch (TableTException e) {
            if(Asserts.isEnabled()){
                Asserts.assertTrue(false);
            }
        }
    }

    /**
     * "Generates" unsupported plot types.
     */
    private void addUnsupportedSteps(){
        // Leaves the layer empty. With assertions enabled, it fails.
        clear();
        Asserts.assertTrue(false);
    }


    @Override
    public void refresh() {
        super.refresh();
        if(type==Type.DATE){
            addDateSteps();
        }else{
            addUnsupportedSteps();
        }
    }

}
