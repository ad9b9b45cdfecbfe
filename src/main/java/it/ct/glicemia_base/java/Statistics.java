/*
 * Aggregates glucose measurements and meal rows into per-hour arrays indexed 0 to 23, then answers
 * queries over a bitmask in which bit i selects hour i, so -1 selects all hours. compute must run
 * first: it resets every array, walks TableMisurazioni and MealTable from start to end, and sets
 * span from the first and last measurement dates. Values are stored in mg/dl and divided by the
 * unit's fattore on output. Integer.MIN_VALUE marks missing data in both the arrays and the
 * results.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.LogT;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;

public class Statistics {

    public enum Hba1cUnitaDiMisura {
        PERC,
        MMOL_MOL,
    }

    private static final int nutrientCount = Calorie.Nutriente.values().length;
    private static final int groupCount = Calorie.Gruppo.values().length;

    /**
     * Shared instance; the constructor is public, so other instances with their own arrays can
     * also exist.
     */
    public static final Statistics instance = new Statistics();

    private double span;

    private final double[] minByHour = new double[24];

    private final double[] maxByHour = new double[24];

    private final double[] sumByHour = new double[24];

    private final double[] countByHour = new double[24];

    private final double[] manualByHour = new double[24];

    private final double[] changesByHour = new double[24];

    private final double[] sumExtraByHour = new double[24];

    private final double[] countExtraByHour = new double[24];

    private final double[][] nutrientSums;

    private final double[][] nutrientCounts;

    private final double[][] groupSums;

    private final double[][] groupCounts;

    public Statistics() {
        // The nutrient and group arrays are sized from the enum counts before reset fills them.
        span = Integer.MIN_VALUE;
        nutrientSums = new double[nutrientCount][24];
        nutrientCounts = new double[nutrientCount][24];
        groupSums = new double[groupCount][24];
        groupCounts = new double[groupCount][24];
        reset();
    }

    /**
     * Returns Integer.MIN_VALUE instead of dividing when the normalizer is zero or the sentinel,
     * for example before compute has set span or when no selected hour has counts.
     */
    private static double maskedMean(double[] values, double normalizer, int bitmask) {
        if ((normalizer == Integer.MIN_VALUE) || (normalizer == 0.0))
            return Integer.MIN_VALUE;
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(normalizer > 0.0);
        }
        return maskedSum(values, bitmask) / normalizer;
    }

    private static double maskedSum(double[] values, int bitmask) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(values);
            Asserts.assertTrue(values.length == 24);
        }
        double sum = 0.0;
        for (int i = 0; i < 24; i++) {
            // Bit i selects hour i, so mask 384 (bits 7 and 8) sums hours 7 and 8 only.
            if ((bitmask & (1 << i)) != 0)
                sum += values[i];
        }
        return sum;
    }

    private static double maskedRatio(double[] first_values, double[] second_values, int bitmask) {
        // Divides the sum of the first array by the sum of the second across the same hours: sums
        // 300 and 500 over counts 3 and 5 give 800 / 8 = 100, not the mean of the hourly means.
        return maskedMean(first_values, maskedSum(second_values, bitmask), bitmask);
    }

    public double sumChanges(int bitmask) {
        return maskedSum(changesByHour, bitmask);
    }

    public double minValue(int bitmask, Misurazione.UnitaDiMisura unita) {
        double min = Integer.MIN_VALUE;
        for (int i = 0; i < 24; i++) {
            if ((bitmask & (1 << i)) != 0) {
                // Seeds from the first selected hour with data; an hour with no data still holds
                // Integer.MIN_VALUE and is skipped.
                if (minByHour[i] == Integer.MIN_VALUE) continue;
                if (min == Integer.MIN_VALUE) min = minByHour[i];
                min = Math.min(min, minByHour[i]);
            }
        }
        if (min == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return min / unita.fattore;
    }

    public double groupMean(Calorie.Gruppo gruppo, int bitmask) {
        return maskedMean(groupSums[gruppo.ordinal()], span, bitmask);
    }

    public double nutrientMean(Calorie.Nutriente nutriente, int bitmask) {
        return maskedMean(nutrientSums[nutriente.ordinal()], span, bitmask);
    }

    /**
     * Stima il valore hba1c in percentuale dalla media glicemica in mg/dl come (media + 86) / 33.3.  La
     * percentuale si converte in mmol/mol applicando la formula
     * hba1c_mmol_mol = 10.929 * (hba1c_perc-2.15).
     */
    public double estimateHba1c(Hba1cUnitaDiMisura unita) {
        // Mask -1 covers all hours. A mean of 154 mg/dl gives 240 / 33.3 ≈ 7.21 percent, and then
        // 10.929 × (7.21 − 2.15) ≈ 55.3 mmol/mol; PERC keeps the percentage.
        double meanmgdl = mean(-1, Misurazione.UnitaDiMisura.MG_DL);
        if (meanmgdl == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        double result = (meanmgdl + 86.0) / 33.3;
        switch (unita) {
            case MMOL_MOL:
                result = 10.929 * (result - 2.15);
                break;
        }
        return result;
    }

    public void reset() {
        span = Integer.MIN_VALUE;
        for (int i = 0; i < 24; i++) {
            // Min and max start at the sentinel so that the first real value seeds them; every sum
            // and count starts at zero.
            minByHour[i] = Integer.MIN_VALUE;
            maxByHour[i] = Integer.MIN_VALUE;
            sumByHour[i] = 0.0;
            countByHour[i] = 0.0;
            manualByHour[i] = 0.0;
            changesByHour[i] = 0.0;
            sumExtraByHour[i] = 0.0;
            countExtraByHour[i] = 0.0;
            for (int j = 0; j < nutrientCount; ++j) {
                nutrientSums[j][i] = 0.0;
                nutrientCounts[j][i] = 0.0;
            }
            for (int j = 0; j < groupCount; ++j) {
                groupSums[j][i] = 0.0;
                groupCounts[j][i] = 0.0;
            }
        }
    }

    public double manualMean(int bitmask) {
        // Manual measurements with a value, per span day, over the selected hours.
        return maskedMean(manualByHour, span, bitmask);
    }

    public double maxValue(int bitmask, Misurazione.UnitaDiMisura unita) {
        double max = Integer.MIN_VALUE;
        for (int i = 0; i < 24; i++) {
            if ((bitmask & (1 << i)) != 0) {
                // Empty hours hold Integer.MIN_VALUE, which Math.max never prefers over real data,
                // so they drop out; if every selected hour is empty, the sentinel is returned.
                if (max == Integer.MIN_VALUE) max = maxByHour[i];
                max = Math.max(max, maxByHour[i]);
            }
        }
        if (max == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return max / unita.fattore;
    }

    public double nutrientTotal(Calorie.Nutriente nutriente, int bitmask) {
        // Adds up the per-hour entry counts, not the nutrient sums, across the selected hours.
        return maskedSum(nutrientCounts[nutriente.ordinal()], bitmask);
    }

    public void compute() {
        // Resets first so that repeated calls do not accumulate; a table error later leaves
        // whatever was gathered up to that point.
        reset();
        DateT last_date = null;
        {
            DateT first_date = null;
            try {
                TableRecord r;
                Misurazione[] previous_misurazioni = new Misurazione[24];

                // For every measurement, do:
                //   - increase the counter for the measurement's time of day
                //   - update the sum for the measurement's time of day
                //   - update the min and max for the measurement's time of day
                //
                for (r = TableMisurazioni.INSTANCE.cursorAtStart(); !TableMisurazioni.INSTANCE.isLast(r); ) {
                    Misurazione m = (Misurazione) TableMisurazioni.INSTANCE.next(r);
                    // Keeps the dates of the first and last records in table order for span.
                    if (first_date == null) first_date = m.getDate();
                    last_date = m.getDate();

                    int hour = m.getDate().getHour();
                    double value = m.valoreCorrettoIn(Misurazione.UnitaDiMisura.MG_DL);
                    if (value != Integer.MIN_VALUE) {

                        if (minByHour[hour] == Integer.MIN_VALUE) minByHour[hour] = value;
                        if (maxByHour[hour] == Integer.MIN_VALUE) maxByHour[hour] = value;

                        minByHour[hour] = Math.min(minByHour[hour], value);
                        maxByHour[hour] = Math.max(maxByHour[hour], value);

                        sumByHour[hour] += value;
                        countByHour[hour]++;

                        if (m.getTipo() == Misurazione.TipoMisurazione.MANUALE)
                            manualByHour[hour]++;

                        // Is the current day the same as the day of the last measurement
                        // for the same time of day?  If not, increase the day counter
                        // for that time of day.
                        //
                        if (previous_misurazioni[hour] == null) previous_misurazioni[hour] = m;
                        // The first measurement in an hour is stored as its own predecessor, so it
                        // never counts. After that, each measurement in the hour whose day differs
                        // from the previous one adds one: hour-8 readings on days 3, 3 and 4 give
                        // 1.
                        if (previous_misurazioni[hour].getDate().getDay() != m.getDate().getDay())
                            changesByHour[hour]++;
                        previous_misurazioni[hour] = m;
                    }

                    // Sensor values are added whenever present, even when the corrected glucose
                    // value is missing.
                    if (m.getValoreSensore() != Integer.MIN_VALUE) {
                        sumExtraByHour[hour] += m.getValoreSensore();
                        countExtraByHour[hour]++;
                    }
                }
                // With no measurements, span stays at the sentinel, so every span-based mean
                // returns Integer.MIN_VALUE.
                if (first_date != null)
                    span = DateT.daysBetween(last_date, first_date);

                TableRecord q;
                for (q = MealTable.INSTANCE.cursorAtStart(); !MealTable.INSTANCE.isLast(q); ) {
                    MisurazioneCalorie row = (MisurazioneCalorie) MealTable.INSTANCE.next(q);
                    Calorie c = row.findCalorie();
                    // Meal rows whose food entry cannot be found contribute nothing.
                    if (c == null) continue;
                    for (int j = 0; j < nutrientCount; ++j) {
                        double value = row.computeNutrient(c, Calorie.Nutriente.values()[j]);
                        if (value == Integer.MIN_VALUE) continue;
                        int hour = row.getDate().getHour();
                        nutrientSums[j][hour] += value;
                        nutrientCounts[j][hour]++;
                        // Only the calorie nutrient is also credited to the food's group, so the
                        // group sums hold calories per hour by group.
                        if (j == Calorie.Nutriente.CALORIE.ordinal()){
                            int opj = c.getGroup().ordinal();
                            groupSums[opj][hour] += value;
                            groupCounts[opj][hour]++;
                        }
                    }
                }
            } catch (TableTException e) {
                if (Asserts.isEnabled()) {
                    Asserts.failWithMessage(false, e.getLocalizedMessage());
                }
            }
        }
    }

    public double extraMean(int bitmask) {
        // Sum of sensor values per span day, over the selected hours.
        return maskedMean(sumExtraByHour, span, bitmask);
    }

    public double mean(int bitmask, Misurazione.UnitaDiMisura unita) {
        double result = maskedRatio(sumByHour, countByHour, bitmask);
        if (result == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return result / unita.fattore;
    }

    public double extraCount(int bitmask) {
        return maskedSum(countExtraByHour, bitmask);
    }

    /**
     * Rereads the table and keeps measurements whose getDayBit shares a bit with the mask and that
     * have a corrected value. It divides the squared deviations by their count, not by count minus
     * one: values 90 and 110 around mean 100 give sqrt(200 / 2) = 10. The mean comes from the
     * arrays filled by compute.
     */
    public double standardDeviation(int bitmask, Misurazione.UnitaDiMisura unita) {
        double m = mean(bitmask, unita);
        if (m == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        double result = 0.0;
        double count = 0.0;
        try {
            TableRecord r = TableMisurazioni.INSTANCE.cursorAtStart();
            while (!(TableMisurazioni.INSTANCE.isLast(r))) {
                Misurazione m2 = (Misurazione) TableMisurazioni.INSTANCE.next(r);
                int day_bit = m2.getDayBit();
                if ((bitmask & day_bit) != 0) {
                    double value = m2.valoreCorrettoIn(unita);
                    if (value != Integer.MIN_VALUE) {
                        result += Math.pow(value - m, 2.0);
                        ++count;
                    }
                }
            }
            if (count > 0)
                result = Math.sqrt(result / count);
            else
                result = Integer.MIN_VALUE;
        } catch (TableTException e) {
            // A table error is logged and the result becomes the sentinel.
            LogT.logException(e);
            result = Integer.MIN_VALUE;
        }
        return result;
    }

    public double extraRate(int bitmask) {
        // Count of sensor readings per span day, over the selected hours.
        return maskedMean(countExtraByHour, span, bitmask);
    }

}
