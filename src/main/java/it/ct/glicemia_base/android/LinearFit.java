/*
 * Fits per-layer linear corrections y = a·x + b for a sensor patch from the pairs in the shared
 * history. Each pair goes into its own bucket. It also tops up higher layers that already hold
 * exactly three points, so those layers can reach four before the per-layer fit.
 */
package it.ct.glicemia_base.android;

import it.ct.common.java.Asserts;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.freestylelibre.java.LibrePatch;
import it.ct.glicemia_base.java.Misurazione;

public class LinearFit extends TrendFitter {
    /**
     * Both bounds are the same for every layer: a layer is fitted from 3 points and topped up only
     * while it holds 3, so to at most 4.
     */
    public static double lowerBound(int layer) {
        return 3.;
    }

    public static double upperBound(int layer) {
        return 4.;
    }

    @Override
    public LibrePatch adjust(LibrePatch patch) {
        double[] cntpts = new double[20];
        double[] sumxy = new double[20];
        double[] sumx = new double[20];
        double[] sumy = new double[20];
        double[] sumxx = new double[20];


        try {

            fillBuckets(patch);

            TableRecord pos = history.cursorAtEnd();

            while (!history.isFirst(pos)) {
                MeasurementSpan span = history.previous(pos);

                // The transformed end value is x and the start value is y; the walk runs from the
                // last history record back to the first.
                final double start = span.getEnd().valoreIn(Misurazione.UnitaDiMisura.MG_DL);
                final double end = span.getStart().valoreIn(Misurazione.UnitaDiMisura.MG_DL);
                final int bucket = patch.indexAt(span.getStart().getDate());
                final double scaledStart = transform(start);

                // 1. add to bucket total
                cntpts[bucket]++;
                sumxy[bucket] += scaledStart * end;
                sumx[bucket] += scaledStart;
                sumy[bucket] += end;
                sumxx[bucket] += scaledStart * scaledStart;

                // 2. add to higher buckets already started but not full
                for (int layer = bucket + 1; layer < 20; layer++) {
                    // Only layers holding exactly 3 points take the reading: e.g. a layer at 3
                    // rises to 4 and takes no more, while one at 0–2 fills only from its own
                    // bucket. Its min and max readings widen to cover the source bucket's.
                    if (cntpts[layer] < lowerBound(layer) || cntpts[layer] >= upperBound(layer)) continue;
                    cntpts[layer]++;
                    sumxy[layer] += scaledStart * end;
                    sumx[layer] += scaledStart;
                    sumy[layer] += end;
                    sumxx[layer] += scaledStart * scaledStart;
                    minReadings[layer] = lowerOf(minReadings[layer], minReadings[bucket]);
                    maxReadings[layer] = higherOf(maxReadings[layer], maxReadings[bucket]);
                }
            }
            double[] corrections = new double[20];
            double[] descents = new double[20];
            // Each layer inherits the previous correction, starting from a = 1, b = 0, so a sparse
            // or rejected layer reuses the last accepted one.
            for (int layer = 0; layer < 20; layer++) {
                if (layer == 0) {
                    corrections[layer] = 1.;
                    descents[layer] = 0.;
                } else {
                    corrections[layer] = corrections[layer - 1];
                    descents[layer] = descents[layer - 1];
                }
                if (cntpts[layer] < lowerBound(layer)) continue;
                // Least-squares slope and intercept from the sums; den is zero when all x in the
                // layer coincide, and the layer is skipped.
                double den = cntpts[layer] * sumxx[layer] - sumx[layer] * sumx[layer];
                if (den == 0.) continue;
                double a = (cntpts[layer] * sumxy[layer] - sumx[layer] * sumy[layer]) / den;
                double b = (sumy[layer] * sumxx[layer] - sumx[layer] * sumxy[layer]) / den;
                // discard insane corrections
                if (Math.abs(a) < .2) continue;
                // Slopes with magnitude under 0.2 are dropped above; here fits that send the
                // layer's extremes below 20 or above 600 mg/dL are dropped.
                if (minReadings[layer] != null && apply(a, b, minReadings[layer].valoreIn(Misurazione.UnitaDiMisura.MG_DL)) < 20.)
                    continue;
                if (maxReadings[layer] != null && apply(a, b, maxReadings[layer].valoreIn(Misurazione.UnitaDiMisura.MG_DL)) > 600.)
                    continue;

                corrections[layer] = a;
                descents[layer] = b;
            }


            patch = new LibrePatch(patch.getSerialId(), patch.getStartTime(), corrections, descents);
        } catch (TableTException e) {
            // On a table error the input patch is returned unchanged.
            if (Asserts.isEnabled()) {
                Asserts.failWithMessage(false, e.getLocalizedMessage());
            }
        }


        return patch;
    }


}
