/*
 * Holds the calibration for one labelled patch: its start date and 20 slope/offset pairs, one pair
 * per day. calibrate picks the pair for a reading's day through indexFor, counting days from the
 * start of the patch's first day, and hands the pair and the raw value to the shared
 * LibrePatchTable. Patches are compared and ordered by label, ignoring case, and then by that
 * start day, so the coefficients never affect equality. State goes to and from CSV: writeTo always
 * emits version 3, and the CsvReader constructor also accepts version 1, which carries no
 * coefficients.
 */
package it.ct.freestylelibre.android;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvException;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;
import it.ct.freestylelibre.java.LibrePatchTable;

import java.io.Serializable;

public class FreestyleLibrePatch implements Serializable, Comparable {

  private static final long serialVersionUID = 1L;

  /**
   * Lazily creates one default patch per thread, with an empty label. It goes through the private
   * constructor, so it skips validate and keeps all-zero slopes and offsets.
   */
  private static final ThreadLocal<FreestyleLibrePatch> defaultHolder = new ThreadLocal() {
    protected FreestyleLibrePatch create() {
      return (new FreestyleLibrePatch(""));
    }

    @Override
    protected Object initialValue() {
      return (create());
    }
  };

  private String label;

  private DateT date;

  /**
   * Midnight at the start of date's day. Slot 0 of slopes and offsets covers this day.
   */
  private DateT baseTime;

  /**
   * Both arrays are indexed by slots 0 to 19, so they need at least 20 entries each.
   */
  private double[] slopes, offsets;

  private FreestyleLibrePatch(final String label) {
    this.label = label;
    this.date = DateT.now();
    this.baseTime = this.date.startOfDay();
    this.slopes = new double[20];
    this.offsets = new double[20];
  }

  /**
   * Every slot starts at slope 1.0 and offset 0.0. An empty label makes validate throw with code
   * 260, even when asserts are off.
   */
  public FreestyleLibrePatch(final String label, final DateT date) {
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(label);
      Asserts.assertNotNull(date);
      Asserts.assertTrue(!label.equals(""));
    }

    this.label = label;
    this.date = date;
    this.baseTime = this.date.startOfDay();
    this.slopes = new double[20];
    this.offsets = new double[20];

    for (int i = 0; i < 20; i++) {
      this.slopes[i] = 1.0;
      this.offsets[i] = 0.0;
    }

    this.validate();
  }

  /**
   * The caller's arrays are stored by reference, not copied, and their lengths are not checked
   * here.
   */
  public FreestyleLibrePatch(
      final String label, final DateT date,
      final double[] slopes, final double[] offsets) {
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(label);
      Asserts.assertNotNull(date);
      Asserts.assertNotNull(slopes);
      Asserts.assertNotNull(offsets);
    }

    this.label = label;
    this.date = date;
    this.baseTime = this.date.startOfDay();
    this.slopes = slopes;
    this.offsets = offsets;
    this.validate();
  }

  /**
   * The leading integer selects the layout. Version 1 keeps the default 1.0/0.0 pairs. Version 3
   * reads 20 interleaved slope/offset pairs, in the order writeTo writes them. Any other version
   * raises a CsvException carrying the version text.
   */
  public FreestyleLibrePatch(final CsvReader r) {
    try {
      this.slopes = new double[20];
      this.offsets = new double[20];

      final int persistentClassVersion = r.readInt();

      switch (persistentClassVersion) {

      case 1:
        this.label = r.readString();
        this.date = r.readDate();

        for (int i = 0; i < 20; i++) {
          this.slopes[i] = 1.0;
          this.offsets[i] = 0.0;
        }
        break;

      case 3:
        this.label = r.readString();
        this.date = r.readDate();

        for (int i = 0; i < 20; i++) {
          this.slopes[i] = r.readDouble();
          this.offsets[i] = r.readDouble();
        }
        break;

      default:
        throw (new CsvException(1, r, Integer.toString(persistentClassVersion)));
      }

      // Can only be derived after the switch, once date has been read.
      this.baseTime = this.date.startOfDay();

      if (Asserts.isEnabled()) {
        this.validate();
      }

    } catch (final Throwable e$) {
      // Any failure, checked or not, leaves the constructor as an unchecked throw.
      throw (rethrowUnchecked(e$));
    }
  }

  public double calibrate(final DateT time, double rawValue) {
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(time);
      Asserts.assertNotNull(this.slopes);
      Asserts.assertNotNull(this.offsets);
    }

    // values equal to Integer.MIN_VALUE are returned unchanged
    if (rawValue != -2147483648) {
      // For example, a reading two days after the base day uses slopes[2] and offsets[2].
      final int i = this.indexFor(time);
      rawValue = LibrePatchTable.INSTANCE.readableEntries().apply(this.slopes[i], this.offsets[i], rawValue);
    }

    return (rawValue);
  }

  public int indexFor(final DateT time) {
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(time);
    }

    // The slot is the days from the base time, cast to int and clamped to 0..19; a time 25 days
    // after the base uses slot 19.
    int i = (int) DateT.daysBetween(time, this.baseTime);

    if (i < 0) {
      i = 0;
    } else if (i > 19) {
      i = 19;
    }

    return (i);
  }

  /**
   * Two patches labelled "Day1" and "day1" with base times on the same calendar day compare as 0,
   * whatever their coefficients or time of day.
   */
  public int compareToPatch(final FreestyleLibrePatch other) {
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(other);
      Asserts.assertNotNull(this.label);
    }

    int r = this.label.compareToIgnoreCase(other.label);

    if (r == 0) {
      r = this.baseTime.compareDate(other.baseTime);
      if (r == 0) {
        r = 0;
      }
    }

    return (r);
  }

  public String getLabel() {
    return (this.label);
  }

  /**
   * Layout: version 3, label, date, then 40 doubles as slope,offset per slot. This must stay in
   * step with case 3 of the CsvReader constructor.
   */
  public void writeTo(final CsvWriter w) {
    w.writeInt(3);
    w.writeString(this.label);
    w.writeDate(this.date);
    for (int i = 0; i < 20; i++) {
      w.writeDouble(this.slopes[i]);
      w.writeDouble(this.offsets[i]);
    }
  }

  public DateT getDate() {
    return (this.date);
  }

  /**
   * Error code 260 means an empty label. Code 261 covers a missing date or a missing base time.
   */
  public void validate() {
    try {
      if (this.label.equals("")) {
        throw (new FreestyleLibreException(260));
      }
      if (this.date == null) {
        throw (new FreestyleLibreException(261));
      }
      if (this.baseTime == null) {
        throw (new FreestyleLibreException(261));
      }

    } catch (final Throwable e$) {
      throw (rethrowUnchecked(e$));
    }
  }

  @Override
  public int compareTo(final Object other) {
    return (this.compareToPatch((FreestyleLibrePatch) other));
  }

  @Override
  public boolean equals(final Object other) {
    // A null argument gives false.
    boolean r = false;

    if (other != null) {
      // A non-null object of another type is never equal.
      if (!(other instanceof FreestyleLibrePatch)) {
        return (false);
      }
      r = (this.compareToPatch((FreestyleLibrePatch) other) == 0);
    }

    return (r);
  }

  // rethrows any throwable, checked ones included, without declaring it
  private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
    throw ((T) thrown);
  }

}
