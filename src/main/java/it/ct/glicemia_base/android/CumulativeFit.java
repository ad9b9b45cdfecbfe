/*
 * Computes per-layer linear corrections y = a·x + b for a sensor patch from paired readings in the
 * shared history. After fillBuckets(patch) prepares the inherited state, adjust walks the history
 * backwards and sums each pair into one of 20 buckets chosen by patch.indexAt. It then lends lower
 * buckets' sums to higher layers short of minCount, fits each layer, and returns a new LibrePatch
 * built from the slopes and offsets.
 */
package it.ct.glicemia_base.android;

import it.ct.common.java.Asserts;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.freestylelibre.java.LibrePatch;
import it.ct.glicemia_base.java.Misurazione;

public class CumulativeFit extends TrendFitter {

    @Override
    public LibrePatch adjust(LibrePatch patch) {
        // Per-bucket least-squares sums with 20 slots, so patch.indexAt must return 0..19.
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

                // The span's end value, after transform, is the regressor x; its start value is
                // the target y, and the start date picks the bucket.
                final double start = span.getEnd().valoreIn(Misurazione.UnitaDiMisura.MG_DL);
                final double end = span.getStart().valoreIn(Misurazione.UnitaDiMisura.MG_DL);
                final int bucket = patch.indexAt(span.getStart().getDate());
                final double scaledStart = transform(start);

                cntpts[bucket]++;
                sumxy[bucket] += scaledStart * end;
                sumx[bucket] += scaledStart;
                sumy[bucket] += end;
                sumxx[bucket] += scaledStart * scaledStart;
            }

            // merge lower buckets into higher layers that have too few points
            for (int bucket = 20 - 1; bucket >= 0; bucket--) {
                // Every higher layer still under minCount takes this bucket's sums and reading
                // extremes, so one bucket can feed several layers. Bucket 19 feeds none.
                for (int layer = bucket + 1; layer < 20; layer++) {
                    if (cntpts[layer] < minCount(layer)) {
                        cntpts[layer] += cntpts[bucket];
                        sumxy[layer] += sumxy[bucket];
                        sumx[layer] += sumx[bucket];
                        sumy[layer] += sumy[bucket];
                        sumxx[layer] += sumxx[bucket];
                        minReadings[layer] = lowerOf(minReadings[layer], minReadings[bucket]);
                        maxReadings[layer] = higherOf(maxReadings[layer], maxReadings[bucket]);
                        manualMinReadings[layer] = lowerOf(manualMinReadings[layer], manualMinReadings[bucket]);
                        manualMaxReadings[layer] = higherOf(manualMaxReadings[layer], manualMaxReadings[bucket]);
                    }
                }
            }

            double[] corrections = new double[20];
            double[] descents = new double[20];
            // Each layer starts from the previous layer's values (layer 0 from a = 1, b = 0), so a
            // layer skipped below keeps its predecessor's correction.
            for (int layer = 0; layer < 20; layer++) {
                if (layer == 0) {
                    corrections[layer] = 1.;
                    descents[layer] = 0.;
                } else {
                    corrections[layer] = corrections[layer - 1];
                    descents[layer] = descents[layer - 1];
                }
                if (cntpts[layer] < minCount(layer)) continue;
                double a, b;
                // narrow manual range: only shift the values
                if (manualMinReadings[layer] != null && manualMaxReadings[layer] != null
                        && manualMaxReadings[layer].valoreIn(Misurazione.UnitaDiMisura.MG_DL) - manualMinReadings[layer].valoreIn(Misurazione.UnitaDiMisura.MG_DL) < 40.) {
                    // With a manual spread under 40 mg/dL the slope is fixed at 1 and b is the
                    // mean of y − x; e.g. n = 3, sumy = 330, sumx = 300 gives b = 10.
                    a = 1.;
                    b = (sumy[layer] - sumx[layer]) / cntpts[layer];
                } else {
                    // For points (1,2), (2,4), (3,6): n = 3, Sx = 6, Sy = 12, Sxy = 28, Sxx = 14,
                    // den = 6, so a = 2, b = 0. den is zero when all x coincide.
                    double den = cntpts[layer] * sumxx[layer] - sumx[layer] * sumx[layer];
                    if (den == 0.) continue;
                    a = (cntpts[layer] * sumxy[layer] - sumx[layer] * sumy[layer]) / den;
                    b = (sumy[layer] * sumxx[layer] - sumx[layer] * sumxy[layer]) / den;
                }
                // discard insane corrections
                if (a < .2) continue;
                // A fit survives only with slope at least 0.2 (negative slopes fail too) and with
                // the layer's extremes mapped within 20..600 mg/dL.
                if (minReadings[layer] != null && apply(a, b, minReadings[layer].valoreIn(Misurazione.UnitaDiMisura.MG_DL)) < 20.)
                    continue;
                if (maxReadings[layer] != null && apply(a, b, maxReadings[layer].valoreIn(Misurazione.UnitaDiMisura.MG_DL)) > 600.)
                    continue;

                corrections[layer] = a;
                descents[layer] = b;
            }


            patch = new LibrePatch(patch.getSerialId(), patch.getStartTime(), corrections, descents);
        } catch (TableTException e) {
            // On a table error the reassignment never runs, so the input patch is returned
            // unchanged.
            if (Asserts.isEnabled()) {
                Asserts.failWithMessage(false, e.getLocalizedMessage());
            }
        }


        return patch;
    }

}
