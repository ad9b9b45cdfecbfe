/*
 * Calibrates a sensor patch with an offset-only correction per bucket, reusing the span history
 * and min/max arrays that the TrendFitter base fills. adjust walks history from its end backward
 * and adds each manual/sensor pair to its own bucket. It also adds the pair to later buckets that
 * already hold some pairs but not yet four. Each bucket's offset is then the mean
 * manual-minus-sensor difference, with the multiplier kept at 1.
 */
package it.ct.glicemia_base.android;

import it.ct.common.java.Asserts;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.freestylelibre.java.LibrePatch;
import it.ct.glicemia_base.java.Misurazione;

@Deprecated
public class LegacyTrendFitter extends TrendFitter {

  /**
   * Fixed at 1 for every index: one pair is enough to fit a bucket and to let it receive pairs
   * shared from earlier buckets.
   */
  public static double lowerBound(int index) {
    return 1;
  }

  /**
   * Fixed at 4: a later bucket stops receiving shared pairs once it holds four.
   */
  public static double upperBound(int index) {
    return 4;
  }

  /**
   * A straight line on the raw reading; unlike the base class, transform is not applied.
   */
  @Override
  public double apply(double multiplier, double offset, double reading) {
    return multiplier * reading + offset;
  }

  @Override
  public LibrePatch adjust(LibrePatch patch) {
    double[] sxy = new double[20];
    double[] sx = new double[20];
    double[] sy = new double[20];
    double[] sx2 = new double[20];
    double[] n = new double[20];
    try {
      fillBuckets(patch);
      TableRecord it = history.cursorAtEnd();
      while (!history.isFirst(it)) {
        MeasurementSpan m = history.previous(it);
        double g0 = m.getEnd().valoreIn
          (Misurazione.UnitaDiMisura.MG_DL);
        double g1 = m.getStart().valoreIn(Misurazione.UnitaDiMisura.MG_DL);
        int i = patch.indexAt(m.getStart().getDate());
        n[i] += 1;
        sxy[i] += g0*g1;
        sx[i] += g0;
        sy[i] += g1;
        sx2[i] += g0*g0;
        for (int k = i+1; k < 20; k += 1) {
          // A pair in bucket 3 is also added to bucket 5 if bucket 5 holds 1 to 3 pairs, but not
          // if it holds 0 or 4 or more; the receiving bucket's min/max readings are widened too.
          if (n[k] >= lowerBound(k) && n[k] < upperBound(k)) {
            n[k] += 1;
            sxy[k] += g0*g1;
            sx[k] += g0;
            sy[k] += g1;
            sx2[k] += g0*g0;
            minReadings[k] = lowerOf(minReadings[k], minReadings[i]);
            maxReadings[k] = higherOf(maxReadings[k], maxReadings[i]);
            manualMinReadings[k] = lowerOf(manualMinReadings[k], manualMinReadings[i]);
            manualMaxReadings[k] = higherOf(manualMaxReadings[k], manualMaxReadings[i]);
          }
        }
      }
      double[] multiplier = new double[20];
      double[] offset = new double[20];
      for (int i = 0; i < 20; i += 1) {
        if (i == 0) {
          multiplier[i] = 1; offset[i] = 0;
        }
        else {
          multiplier[i] = multiplier[i-1]; offset[i] = offset[i-1];
        }
        if (n[i] < lowerBound(i)) {
          continue;
        }
        // Mean of manual minus sensor: pairs (manual 120, sensor 110) and (manual 100, sensor 96)
        // give q = (220 − 206) / 2 = 7.
        double q = (sy[i] - sx[i]) / n[i];
        // An offset that would move the bucket's lowest sensor reading below 20 or its highest
        // above 600 mg/dL is rejected, leaving the value copied from the previous bucket.
        if ((minReadings[i] != null && apply(1, q, minReadings[i].
          valoreIn(Misurazione.UnitaDiMisura.MG_DL)) < 20) ||
          (maxReadings[i] != null && apply(1, q, maxReadings[i].
          valoreIn(Misurazione.UnitaDiMisura.MG_DL)) > 600)) {
          continue;
        }
        multiplier[i] = 1; offset[i] = q;
      }
      patch = new LibrePatch(patch.getSerialId(), patch.getStartTime(), multiplier, offset);
    }
    catch (TableTException te) {
      if (Asserts.isEnabled()) {
        Asserts.failWithMessage(false, te.getLocalizedMessage());
      }
    }
    // If the table throws, the untouched input patch is returned.
    return patch;
  }

}
