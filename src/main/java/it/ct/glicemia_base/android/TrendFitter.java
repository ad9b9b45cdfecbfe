/*
 * Fits a straight-line calibration for each of 20 buckets of a sensor patch, mapping sensor
 * readings onto manual ones. fillBuckets scans TableMisurazioni from the patch start for up to 20
 * days and records each bucket's lowest and highest readings. It also stores in history pairs of a
 * manual reading and a sensor reading of the same patch taken about 10 minutes apart. adjust then
 * runs a least-squares fit per bucket over those pairs and builds a new LibrePatch. history and
 * the min/max arrays are instance state rebuilt by each adjust call; subclasses reshape the fit
 * through transform, apply and minCount.
 */
package it.ct.glicemia_base.android;

import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableT;
import it.ct.common.java.TableTException;
import it.ct.freestylelibre.java.LibrePatch;
import it.ct.freestylelibre.java.LibrePatchTable;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.Misurazione.TipoMisurazione;
import it.ct.glicemia_base.java.Misurazione.UnitaDiMisura;
import it.ct.glicemia_base.java.TableMisurazioni;

public class TrendFitter implements LibrePatchTable.PatchCalibrator {

  /**
   * Largest accepted distance, in minutes, between a pair's time gap and the 10-minute target; see
   * recordSpan.
   */
  private final static int MIN_INTERVAL_MINUTES = 15;
  private final static double ACCEPTABLE_THREASHOLD = 0.2;

  /**
   * Pairs a manual reading (start) with a sensor reading (end); ordering and equality use only
   * start's date, so recordSpan keeps one span per manual-reading date.
   */
  protected static class MeasurementSpan implements Comparable {

    /**
     * Holds one probe span per thread. obtain overwrites its fields on every call, so a returned
     * probe is only good for the lookup at hand and must not be stored.
     */
    private static final ThreadLocal<MeasurementSpan> pool =
      new ThreadLocal<MeasurementSpan>() {

      protected MeasurementSpan create() {
        return new MeasurementSpan(null, null);
      }

      @Override
      protected MeasurementSpan initialValue() {
        return create();
      }

    };

    private Misurazione start;
    private Misurazione end;

    // Reuses a per-thread instance as a lookup key
    public static MeasurementSpan obtain(Misurazione m) {
      MeasurementSpan o = pool.get();
      o.start = m;
      o.end = m;
      return o;
    }

    public MeasurementSpan(Misurazione start, Misurazione end) {
      this.start = start;
      this.end = end;
    }

    /**
     * Private, but reachable from the enclosing class; recordSpan uses it to move a span's end to
     * a closer sensor reading.
     */
    private void setEnd(Misurazione end) {
      this.end = end;
    }

    /**
     * Compares through compareByDate, so start must be non-null.
     */
    public int compareStart(MeasurementSpan other) {
      return start.compareByDate(other.start);
    }

    public Misurazione getStart() {
      return start;
    }

    public Misurazione getEnd() {
      return end;
    }

    @Override
    public int compareTo(Object o) {
      return compareStart((MeasurementSpan)o);
    }

    @Override
    public boolean equals(Object o) {
      if (o == null) {
        return false;
      }
      else if (!(o instanceof MeasurementSpan)) {
        // null and objects that are not spans are never equal.
        return false;
      }
      // Spans with the same start date are equal whatever their end.
      return compareStart((MeasurementSpan)o) == 0;
    }

  }

  /**
   * Pairs found by fillBuckets; cleared at the start of every fill.
   */
  protected final TableT<MeasurementSpan> history = new TableT<MeasurementSpan>();
  /**
   * Indexed by patch.indexAt, which must return 0 to 19. The first two arrays hold the lowest and
   * highest valid sensor readings of the patch per bucket; the manual arrays do the same for
   * manual readings.
   */
  protected final Misurazione[] minReadings = new Misurazione[20];
  protected final Misurazione[] maxReadings = new Misurazione[20];
  protected final Misurazione[] manualMinReadings = new Misurazione[20];
  protected final Misurazione[] manualMaxReadings = new Misurazione[20];

  /**
   * A minimum by mg/dL value that tolerates nulls; on a tie m2 wins because the test is strict, so
   * two readings of 100 return m2.
   */
  protected static Misurazione lowerOf(Misurazione m1, Misurazione m2) {
    if (m1 == null) {
      return m2;
    }
    else if (m2 == null) {
      return m1;
    }
    return m1.valoreIn(UnitaDiMisura.MG_DL) < m2.valoreIn(UnitaDiMisura.MG_DL) ?
      m1 : m2;
  }

  protected static Misurazione higherOf(Misurazione m1, Misurazione m2) {
    if (m1 == null) {
      return m2;
    }
    else if (m2 == null) {
      return m1;
    }
    return m1.valoreIn(UnitaDiMisura.MG_DL) > m2.valoreIn(UnitaDiMisura.MG_DL) ?
      m1 : m2;
  }

  /**
   * Identity here; both adjust and apply pass sensor readings through it, so an override changes
   * the x values of the fit consistently.
   */
  public double transform(double n) {
    return n;
  }

  @Override
  public double apply(double multiplier, double offset, double reading) {
    return multiplier * transform(reading) + offset;
  }

  /**
   * Returns a new patch with per-bucket multiplier and offset, or the input patch unchanged if the
   * table throws.
   */
  @Override
  public LibrePatch adjust(LibrePatch patch) {
    try {
      fillBuckets(patch);
      double[] n = new double[20];
      double[] sxy = new double[20];
      double[] sx = new double[20];
      double[] sy = new double[20];
      double[] sx2 = new double[20];
      TableRecord it = history.cursorAtStart();
      while (!history.isLast(it)) {
        MeasurementSpan m = history.next(it);
        double g0 = m.getEnd().valoreIn
          (UnitaDiMisura.MG_DL);
        double g1 = m.getStart().valoreIn(UnitaDiMisura.MG_DL);
        int i = patch.indexAt(m.getStart().getDate());
        double g0LN = transform(g0);
        // Each pair counts in its own bucket and the next one, so neighbouring fits overlap; a
        // pair in bucket 5 feeds buckets 5 and 6, and Math.min keeps bucket 19 from reaching 20.
        for (int k = i; k <= Math.min(i+1, 19); k += 1) {
          n[k] += 1;
          sxy[k] += g0LN*g1;
          sx[k] += g0LN;
          sy[k] += g1;
          sx2[k] += g0LN*g0LN;
          // Widens the receiving bucket's min/max with the source bucket's, so the range check
          // covers every pair the bucket counts.
          minReadings[k] = lowerOf(minReadings[i], minReadings[k]);
          maxReadings[k] = higherOf(maxReadings[i], maxReadings[k]);
        }
      }
      double[] multiplier = new double[20];
      double[] offset = new double[20];
      // Least-squares fit per bucket, falling back to the previous bucket
      for (int i = 0; i < 20; i += 1) {
        // Fewer than minCount pairs, or a zero denominator (every x in the bucket equal), gives no
        // usable fit. Bucket 0 then falls back to identity (1, 0) and later buckets copy the
        // previous one, so a run of failing buckets carries the last accepted fit forward.
        if (n[i] < minCount(i) ||
          n[i]*sx2[i]-sx[i]*sx[i] == 0) {
          if (i > 0) {
            multiplier[i] = multiplier[i-1];
            offset[i] = offset[i-1];
          }
          else {
            multiplier[i] = 1; offset[i] = 0;
          }
          continue;
        }
        // Least squares with x as the transformed sensor reading and y as the manual one. Points
        // (100, 110), (200, 210) and (300, 310) give n = 3, sx = 600, sy = 630, sxy = 146000, sx2
        // = 140000 and a denominator of 60000. The multiplier is (438000 − 378000) / 60000 = 1 and
        // the offset (88200000 − 87600000) / 60000 = 10.
        multiplier[i] = (n[i]*sxy[i]-sx[i]*sy[i]) /
          ((n[i]*sx2[i]-sx[i]*sx[i]));
        offset[i] = (sy[i]*sx2[i]-sx[i]*sxy[i]) /
          (n[i]*sx2[i]-sx[i]*sx[i]);
        // A fit is kept if its slope is at least 0.2 in magnitude and it maps the bucket's min and
        // max readings, where known, into 20–600 mg/dL; otherwise it is replaced by the fallback.
        if (Math.abs(multiplier[i]) < ACCEPTABLE_THREASHOLD ||
          !((minReadings[i] == null || apply(multiplier[i], offset[i], minReadings[i].
          valoreIn(UnitaDiMisura.MG_DL)) >= 20) &&
          (maxReadings[i] == null || apply(multiplier[i], offset[i],
          maxReadings[i].valoreIn(UnitaDiMisura.MG_DL)) <= 600))) {
          if (i > 0) {
            multiplier[i] = multiplier[i-1];
            offset[i] = offset[i-1];
          }
          else {
            multiplier[i] = 1; offset[i] = 0;
          }
        }
      }
      patch = new LibrePatch(patch.getSerialId(), patch.getStartTime(), multiplier, offset);
    }
    catch (TableTException te) {
      if (Asserts.isEnabled()) {
        Asserts.failWithMessage(false, te.getLocalizedMessage());
      }
    }
    return patch;
  }

  /**
   * Resets history and all four min/max arrays, then rebuilds them from TableMisurazioni; adjust
   * relies on this running first.
   */
  protected void fillBuckets(LibrePatch patch) {
    history.clear();
    for (int i = 0; i < 20; i += 1) {
      minReadings[i] = null;
      maxReadings[i] = null;
      manualMinReadings[i] = null;
      manualMaxReadings[i] = null;
    }
    // Readings dated after the patch start plus 20 days end the scan.
    DateT deadline = patch.getStartTime().plusDays
      (20.0);
    TableRecord it = TableMisurazioni.INSTANCE.cursorBefore(
      Misurazione.forDate(patch.getStartTime()));
    Misurazione prev = null;
    Misurazione prevManual = null;
    while (!TableMisurazioni.INSTANCE.isLast(it)) {
      Misurazione m = (Misurazione) TableMisurazioni.INSTANCE.next(it);
      // Invalid readings are skipped before the deadline test, so they never end the scan.
      if (m.valoreIn(UnitaDiMisura.MG_DL) == Integer.MIN_VALUE) {
        continue;
      }
      else if (m.getDate().compareDate(deadline) > 0) {
        break;
      }
      // Manual readings are kept whatever their patch code; sensor readings count only when their
      // patch code equals this patch's serial id.
      if (m.getTipo() == TipoMisurazione.MANUALE) {
        int i = patch.indexAt(m.getDate());
        manualMinReadings[i] = lowerOf(manualMinReadings[i], m);
        manualMaxReadings[i] = higherOf(manualMaxReadings[i], m);
        prevManual = m;
      }
      else {
        if (m.getCodicePatch().compareTo(patch.getSerialId()) == 0) {
          int i = patch.indexAt(m.getDate());
          minReadings[i] = lowerOf(minReadings[i], m);
          maxReadings[i] = higherOf(maxReadings[i], m);
          prev = m;
        }
        else {
          // Readings of other patches also bypass recordSpan, so they never trigger a pairing.
          continue;
        }
      }
      // Once both a manual and a matching sensor reading have been seen, every later accepted
      // reading offers the latest pair again. A manual reading can thus be tried with each newer
      // sensor reading, and recordSpan keeps the closest.
      if (prev == null || prevManual == null) {
        continue;
      }
      recordSpan(prevManual, prev);
    }
  }

  /**
   * Minimum number of pairs a bucket needs before adjust fits it: 3 here for every index.
   */
  protected double minCount(int index) {
    return 3;
  }

  // Keeps, per manual reading, the sensor reading closest to 10 minutes apart
  protected void recordSpan(Misurazione prevManual, Misurazione next) {
    // dt is how far the pair's gap is from 10 minutes, and × 24 × 60 turns days into minutes. A
    // 22-minute gap gives 12 and is kept; a 30-minute gap gives 20 and is dropped.
    double dt = Math.abs(DateT.daysBetween(prevManual.getDate(), next.getDate()) * 24 * 60 -
      10);
    if (dt > MIN_INTERVAL_MINUTES) {
      return;
    }
    // Locking history makes the find-then-add or find-then-update a single step; the probe from
    // obtain is per thread.
    synchronized (history) {
      MeasurementSpan span = history.findExact(MeasurementSpan.obtain(prevManual));
      if (span == null) {
        history.add(new MeasurementSpan(prevManual, next));
      }
      else {
        double delta0 = Math.abs(DateT.daysBetween(span.getStart().getDate(),
          span.getEnd().getDate()) * 24 * 60 - 10);
        // A manual reading at 12:00 first stored with a 12:04 sensor reading (dt 6) is moved to a
        // 12:09 one (dt 1); a later 12:14 reading (dt 4) does not replace it.
        if (dt < delta0) {
          span.setEnd(next);
        }
      }
    }
  }

}
