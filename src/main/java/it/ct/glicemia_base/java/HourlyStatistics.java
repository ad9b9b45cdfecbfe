package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;

/**
 * Hourly statistics of readings: minimum, maximum, sum and count
 * for each of the 24 hours of the day.
 */
public abstract class HourlyStatistics
{
  private DateT firstDate;		/** The first date considered.		*/
  private DateT lastDate;		/** The last date considered.		*/

  private final double[] hourlyMax;	/** Maximum reading in a hour.		*/
  private final double[] hourlyMin;	/** Minimum reading in a hour.		*/
  private final double[] hourlySum;	/** Sums of reading in a hour.		*/
  private final double[] hourlyCount;	/** Number of readings in a hour.	*/

  /**
   * Initialize the statistics collector.
   */
  public HourlyStatistics()
  {
    firstDate = null;
    lastDate = null;

    hourlyMax = new double[24];
    hourlyMin = new double[24];
    hourlySum = new double[24];
    hourlyCount = new double[24];
    reset();
  }

  public abstract void recompute();

  /**
   * Add a single reading.
   * @param when the time of the addition.
   * @param val the value added (if undefined it is discarded).
   */
  public void addSample(DateT when, double val)
  {
    if (Asserts.isEnabled())
      Asserts.assertNotNull(when);
    //  Add accounting information.
    if (firstDate == null)
      firstDate = when;
    if (lastDate == null)
      lastDate = when;
    if (firstDate.compareDate(when) > 0)
      firstDate = when;
    if (lastDate.compareDate(when) < 0)
      lastDate = when;
    // An undefined reading still widens the first and last dates, but adds nothing to the hourly
    // figures.
    if (val == Integer.MIN_VALUE)
      return;
    int hour = when.getHour();
    // An hour with no reading yet holds the "unknown" value, which the first real reading
    // replaces.
    if (hourlyMin[hour] == Integer.MIN_VALUE)
      hourlyMin[hour] = val;
    if (hourlyMax[hour] == Integer.MIN_VALUE)
      hourlyMax[hour] = val;

    if (hourlyMin[hour] > val)
      hourlyMin[hour] = val;
    if (hourlyMax[hour] < val)
      hourlyMax[hour] = val;

    hourlySum[hour] += val;
    ++hourlyCount[hour];
  }

  /**
   * Compute an average among those selected hours.
   * @param hours the hours to select.
   * @return the ratio of the sum divided by the number of values.
   */
  private static double ratioOfSums(double[] sums, double count, int hours)
  {
    double rv = -2.147483648E09;
    if (count == Integer.MIN_VALUE || count == 0)
      return rv;
    if (Asserts.isEnabled())
      Asserts.assertTrue(count > 0);
    //  Compute the sum, then divide by the count.
    rv = sumForHours(sums, hours) / count;

    return rv;
  }

  /**
   * Compute the minimum value over the given hours.
   * @param bitHours a bit vector of the selected hours.
   * @return the minimum among the selected hours.
   */
  public double minForHours(int bitHours)
  {
    double rv = -2.147483648E09;
    for (int es = 0; es < 24; ++es)
    {
      if ((bitHours & (1 << es)) == 0)
        continue;
      // Hours with no readings still hold the "unknown" value and are skipped, so
      // they cannot pull the result down to it.
      if (hourlyMin[es] == Integer.MIN_VALUE)
        continue;
      if (rv == Integer.MIN_VALUE)
        rv = hourlyMin[es];
      rv = Math.min(rv, hourlyMin[es]);
    }

    return rv;
  }

  /**
   * Compute the maximum value over the given hours.
   * @param bitHours a bit vector of the selected hours.
   * @return the maximum among the selected hours.
   */
  public double maxForHours(int bitHours)
  {
    double rv = -2.147483648E09;
    for (int es = 0; es < 24; ++es)
    {
      if ((bitHours & (1 << es)) == 0)
        continue;
      // The first selected hour seeds the maximum, and an hour with no readings contributes the
      // "unknown" value.
      if (rv == Integer.MIN_VALUE)
        rv = hourlyMax[es];
      rv = Math.max(rv, hourlyMax[es]);
    }

    return rv;
  }

  /**
   * Reset the variables to be used for the reading.
   */
  public void reset()
  {
    firstDate = null;
    lastDate = null;

    for (int es = 0; es < 24; ++es)
    {
      // The "unknown" value marks an hour that has no readings yet.
      hourlyMin[es] = -2.147483648E09;
      hourlyMax[es] = -2.147483648E09;
      hourlySum[es] = 0;
      hourlyCount[es] = 0;
    }
  }

  /**
   * Compute the sum over the selected hours.
   * @param hours the hours to select.
   * @return the sum of the required entries.
   */
  private static double sumForHours(double[] whatSum, int hours)
  {
    if (Asserts.isEnabled())
    {
      Asserts.assertNotNull(whatSum);
      Asserts.assertTrue(whatSum.length == 24);
    }
    double sum = 0;
    for (int es = 0; es < 24; ++es)
    {
      if ((hours & (1 << es)) == 0)
        continue;
      sum += whatSum[es];
    }

    return sum;
  }

  /**
   * Compute an average among those selected hours.
   * @param hours the hours to select.
   * @return the ratio of the sum divided by the number of values.
   */
  private static double ratioForHours(double[] whatSum, double[] whatCount, int hours)
  {
    // Counts are summed with the same helper as the values; for example, sums of 300 and 200 over
    // counts of 3 and 2 average to 100.
    return ratioOfSums(whatSum, sumForHours(whatCount, hours), hours);
  }

  /**
   * Compute an average among those selected hours.
   * @param hours the hours to select.
   * @return the ratio of the sum divided by the number of values.
   */
  public double averageForHours(int hours)
  {
    return ratioForHours(hourlySum, hourlyCount, hours);
  }

  /**
   * Count the values in the selected hours.
   * @param hours the hours to select.
   * @return the number of the values.
   */
  public double countForHours(int hours)
  {
    return sumForHours(hourlyCount, hours);
  }
}
