package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableT;
import it.ct.common.java.TableTException;
import it.ct.freestylelibre.java.LibrePatchTable;
import it.ct.glicemia_base.android.AppSettings;

public class TableMisurazioni extends PersistentTable
{
  /**
   * These caches are created once and never cleared, so a note or comment stays listed after its
   * last measurement is removed.
   */
  private static TableT<String> firstValues = null;
  private static TableT<String> secondValues = null;

  /**
   * Possible update types.
   */
  private enum UpdateType
  {
    INSERT_MISURAZIONE,
    DELETE_MISURAZIONE
  }

  public Misurazione createMeasurement(CsvReader src)
  {
    if (Asserts.isEnabled())
      Asserts.assertNotNull(src);

    latestGlucose = -1;
    return new Misurazione(src);
  }

  static public TableT<String> getFirstValues()
  {
    if (firstValues == null)
      firstValues = new TableT<String>();
    if (Asserts.isEnabled())
      Asserts.assertNotNull(firstValues);
    try
    {
      TableRecord tr = INSTANCE.cursorAtStart();
      while (!INSTANCE.isLast(tr))
      {
        Misurazione m = (Misurazione) INSTANCE.next(tr);
        // Empty notes are skipped, and contains keeps each note listed once across repeated calls.
        if (!m.getNota().equals("") && !firstValues.contains(m.getNota()))
          firstValues.add(m.getNota());
      }
    }
    catch (TableTException e)
    {
      if (Asserts.isEnabled())
        Asserts.failWithMessage(false, e.getLocalizedMessage());
    }

    return firstValues;
  }
  
  static public TableT<String> getSecondValues()
  {
    if (secondValues == null)
      secondValues = new TableT<String>();
    if (Asserts.isEnabled())
      Asserts.assertNotNull(secondValues);
    try
    {
      TableRecord tr = INSTANCE.cursorAtStart();
      while (!INSTANCE.isLast(tr))
      {
        Misurazione m = (Misurazione) INSTANCE.next(tr);
        // Empty comments are skipped, and contains keeps each comment listed once across repeated
        // calls.
        if (!m.getCommento().equals("") && !secondValues.contains(m.getCommento()))
          secondValues.add(m.getCommento());
      }
    }
    catch (TableTException e)
    {
      if (Asserts.isEnabled())
        Asserts.failWithMessage(false, e.getLocalizedMessage());
    }

    return secondValues;
  }

  /**
   * Return the value of the most recent measurement that has one; the
   * value is looked up once and then cached.
   * @return the latest value, or Integer.MIN_VALUE if none is known.
   */
  public double readableEntries()
  {
    double rv;
    try
    {
      // A value of -1 means the table has not been scanned yet. It is set to the "unknown" value
      // before the scan, so a table with no valued reading is scanned only once.
      if (latestGlucose == -1)
      {
        latestGlucose = -2.147483648E09;
        TableRecord tr = cursorAtEnd();
        //  Go backwards until a measurement with a value is found.
        for(;;)
        {
          // Reaching the first record without finding a value leaves the "unknown" value cached.
          if (isFirst(tr))
            break;
          Misurazione m = (Misurazione) previous(tr);
          if (m.getValoreBase() == Integer.MIN_VALUE)
            continue;
          latestGlucose = m.getValoreBase();
          break;
        }
      }
      //  Use the cached values.
      if (Asserts.isEnabled() && latestGlucose != Integer.MIN_VALUE)
      {
        Asserts.assertTrue(latestGlucose >= 30);
        Asserts.assertTrue(latestGlucose <= 250);
      }
      rv = latestGlucose;
    }
    catch (TableTException exc)
    {
      if (Asserts.isEnabled())
        Asserts.failWithMessage(false, exc.getMessage());
      rv = -2.147483648E09;
    }

    return rv;
  }

  private double latestGlucose = -1;
  public static final TableMisurazioni INSTANCE = new TableMisurazioni();

  private TableMisurazioni()
  {
  }

  /**
   * Insert information about a single measure.
   * @param nota the note of the measure.
   * @param when the time the measure was taken.
   * @param gl glucose level, in the given unit.
   * @param unit the unit of the glucose level.
   * @return the created record.
   */
  public Misurazione addMeasurement(String nota, DateT when, double gl, Misurazione.UnitaDiMisura unit)
  {
    Asserts.assertNotNull(when);
    // The "unknown" value is not accepted as a reading, and zero or negative levels fail the next
    // check.
    Asserts.assertTrue(gl != Integer.MIN_VALUE);
    Asserts.assertTrue(gl > 0);

    // The time is cut to the whole minute, so two readings in the same minute share one date, and
    // addOrReplace then keeps only the later one. The settings span is then added to that time.
    when = when.truncate(DateT.Trunc.MINUTE).plus(AppSettings.thirtySecondsSpan);
    Misurazione m;
    // mg/dL values are rounded to a whole number, other units to one decimal; for example 5.46
    // becomes 5.5.
    if (unit == Misurazione.UnitaDiMisura.MG_DL)
      m = new Misurazione(when, Math.round(gl), unit, Misurazione.TipoMisurazione.FREESTYLE_LIBRE, nota);
    else
      m = new Misurazione(when, Math.round(gl * 10) / 10.0, unit, Misurazione.TipoMisurazione.FREESTYLE_LIBRE, nota);
    addOrReplace(m);

    return m;
  }

  /**
   * Remove the measurements older than a given date.
   * @param when the last date accepted; information older than this will
   *	be removed.
   */
  public void removeBefore(DateT when)
  {
    if (Asserts.isEnabled())
      Asserts.assertNotNull(when);

    try
    {
      TableRecord tr = cursorAtStart();
      for(;;)
      {
        if (isLast(tr))
          break;
        Misurazione current = (Misurazione) next(tr);
        // The table is walked in date order, so the first record on or after the limit ends the
        // loop. removeAtInternal is used here, which skips the stock updates that removeAt
        // triggers.
        if (current.getDate().compareDate(when) >= 0)
          break;
        removeAtInternal(tr);
        latestGlucose = -1;
      }
    }
    catch (TableTException e)
    {
      if (Asserts.isEnabled())
        Asserts.failWithMessage(false, e.getLocalizedMessage());
    }
  }

  /**
   * Write a measurement.
   * @param dst the destination where the measurement has to be written.
   * @param value the value to write.
   */
  public void assignGroup(CsvWriter dst, Misurazione value)
  {
    if (Asserts.isEnabled())
    {
      Asserts.assertNotNull(dst);
      Asserts.assertNotNull(value);
    }

    value.write(dst);
  }

  @Override
  public void writeRecord(CsvWriter dst, Comparable toWrite)
  {
    assignGroup(dst, (Misurazione) toWrite);
  }

  @Override
  public void removeAt(TableRecord tr)
  {
    Misurazione value = (Misurazione) valueAt(tr);
    if (Asserts.isEnabled())
      Asserts.assertNotNull(value);
    // The value is read before removal, because the record is needed to undo its effect on the
    // dependent stocks.
    super.removeAt(tr);
    applyUpdate(value, UpdateType.DELETE_MISURAZIONE);
  }

  /**
   * Replace the item at a given position with a new value.
   * @param arg where to place the new value.
   * @param desired the new value.
   */
  public void replaceAt(TableRecord arg, Misurazione desired)
  {
    Misurazione old = (Misurazione) valueAt(arg);
    if (Asserts.isEnabled())
      Asserts.assertNotNull(old);
    super.replaceAt(arg, desired);
    // The old value is undone before the new one is applied, so a replace has the same net effect
    // as a delete followed by an insert.
    applyUpdate(old, UpdateType.DELETE_MISURAZIONE);
    applyUpdate(desired, UpdateType.INSERT_MISURAZIONE);
  }

  @Override
  public void replaceAt(TableRecord arg, Comparable desired)
  {
    replaceAt(arg, (Misurazione) desired);
  }

  /**
   * Insert an item and update whatever depends on the measurements.
   */
  public void insertMeasurement(Misurazione where)
  {
    super.add(where);
    applyUpdate(where, UpdateType.INSERT_MISURAZIONE);
  }

  /**
   * Replace an item and update whatever depends on the measurements.
   */
  public void replaceMeasurement(Misurazione out, Misurazione with)
  {
    //  Removing the previous measurement and inserting the new one is
    //  equivalent.
    super.replace(out, with);
    applyUpdate(out, UpdateType.DELETE_MISURAZIONE);
    applyUpdate(with, UpdateType.INSERT_MISURAZIONE);
  }

  /**
   * Update the accessory if necessary.
   * Caller has to inform about the operation to be performed.
   */
  public void applyUpdate(Misurazione where, UpdateType toPerform)
  {
    if (Asserts.isEnabled())
      Asserts.assertNotNull(where);
    latestGlucose = -1;
    try
    {
      // Inserting passes +1 and deleting passes -1, so a delete exactly reverses an insert.
      int toAdd = toPerform == UpdateType.INSERT_MISURAZIONE ? 1 : -1;
      //  If this measurement informs about a glucose level,
      //  it costs something in term of accessories if it was
      //  taken manually.
      if (where.valoreCorrettoIn(Misurazione.UnitaDiMisura.MG_DL) != Integer.MIN_VALUE &&
	  where.getTipo() == Misurazione.TipoMisurazione.MANUALE)
      {
	TableRecord tr = AccessorioTable.INSTANCE.cursorAtStart();
	while (!AccessorioTable.INSTANCE.isLast(tr))
	{
	  Accessorio accessorio = (Accessorio) AccessorioTable.INSTANCE.next(tr);
	  if (accessorio.getConsumo() != Accessorio.Consumo.MISURAZIONE)
	    continue;
	  try
	  {
            AccessorioTable.INSTANCE.replace(accessorio, accessorio.withRemainingReduced(toAdd));
	  }
	  catch (AccessorioException e)
	  {
	    if (Asserts.isEnabled())
	      Asserts.failWithMessage(false, e.getLocalizedMessage());
	  }
	}
      }
      //  Anything about insulin?
      if (where.getValoreSensore() != Integer.MIN_VALUE)
      {
	Insulina ins = where.getInsulina();
        if (ins != null)
	  InsulinTable.INSTANCE.replace(ins, ins.withAccessorioValue(toAdd));
      }
    }
    catch (TableTException e)
    {
      if (Asserts.isEnabled())
	Asserts.failWithMessage(false, e.getLocalizedMessage());
    }
    // Calibration runs even after a table error has been reported above.
    LibrePatchTable.INSTANCE.calibrate(where.getDate());
  }

  @Override
  public void add(Comparable what)
  {
    insertMeasurement((Misurazione) what);
  }

  /**
   * Execute the given statistics, which is common to several metrics.
   * @param low the level under which data is defined typically hypoglycemic.
   * @param high the level over which data is defined typically hyperglycemic.
   * @return an array, in which the first entry indicates the number of
   *	glucose readings under low, the second point between low and high,
   *	and the third above high; in case of internal
   *	errors, a vector with all entries set to Integer.MIN_VALUE.
   */
  public int[] countByRange(double low, double high, Misurazione.UnitaDiMisura unit)
  {
    //  We can do it in a single shot, counting from the start.
    int rv[] = { 0, 0, 0 };
    try
    {
      // The three counters follow the ranges gl < low, low <= gl < high and gl >= high. Readings
      // without a value are not counted.
      TableRecord tr = cursorAtStart();
      while (!isLast(tr))
      {
	Misurazione m = (Misurazione) next(tr);
	double gl = m.valoreCorrettoIn(unit);
	if (gl == Integer.MIN_VALUE)
	  continue;
	if (gl < low)
	  ++rv[0];
	else if (gl < high)
	  ++rv[1];
	else
	  ++rv[2];
      }
    }
    catch (TableTException e)
    {
      // Callers can recognise a failed count because every entry is Integer.MIN_VALUE.
      rv = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
    }

    return rv;
  }

  @Override
  public Comparable readRecord(CsvReader src)
  {
    return createMeasurement(src);
  }

  /**
   * Remove the information about a glucose level.
   * @param toRemove the measurement to remove.
   */
  public void deleteMeasurement(Misurazione toRemove)
  {
    //  Remove it and update the dependent stocks.
    super.remove(toRemove);
    applyUpdate(toRemove, UpdateType.DELETE_MISURAZIONE);
  }

  @Override
  public void replace(Comparable what, Comparable with)
  {
    replaceMeasurement((Misurazione) what, (Misurazione) with);
  }

  /**
   * Remove the meal and stock records with the same date as
   * the given measurement.
   * @param what the measurement to remove.
   */
  public void removeReferences(Misurazione what)
  {
    //  Remove the meal records with the same date.
    TableRecord tr = MealTable.INSTANCE.cursorBefore(MisurazioneCalorie.obtain(what.getDate(), ""));
    while (!MealTable.INSTANCE.isLast(tr))
    {
      MisurazioneCalorie mv = (MisurazioneCalorie) MealTable.INSTANCE.next(tr);
      if (mv.getDate().compareDate(what.getDate()) < 0)
	continue;
      if (mv.getDate().compareDate(what.getDate()) > 0)
	break;
      //  Remove it.
      MealTable.INSTANCE.removeAt(tr);
    }

    //  Remove any reference to stocks as well.
    TableRecord r1 = TableMisurazioniScorte.INSTANCE.cursorBefore(MisurazioneScorta.forDate(what.getDate()));
    while (!TableMisurazioniScorte.INSTANCE.isLast(r1))
    {
      MisurazioneScorta mv = (MisurazioneScorta) TableMisurazioniScorte.INSTANCE.next(r1);
      if (mv.getDate().compareDate(what.getDate()) < 0)
        continue;
      if (mv.getDate().compareDate(what.getDate()) > 0)
        break;
      //  Remove it.
      TableMisurazioniScorte.INSTANCE.removeAt(r1);
    }
  }

  @Override
  public void checkNotBlocked(Comparable other)
  {
    removeReferences((Misurazione) other);
  }

  @Override
  public void remove(Comparable other)
  {
    deleteMeasurement((Misurazione) other);
  }

  /**
   * Return the date of the latest FreeStyle Libre measurement, but not
   * earlier than 20 days ago.
   */
  public DateT getLastFreestyleDate()
  {
    // The result is never earlier than 20 days before now, even if no FreeStyle Libre reading
    // exists.
    DateT whence = DateT.now().minusDays(20.0);
    try
    {
      TableRecord tr = INSTANCE.cursorAtEnd();
      //  Go backwards from the end.
      for(;;)
      {
        if (INSTANCE.isFirst(tr))
          break;
        Misurazione m = (Misurazione) INSTANCE.previous(tr);
        if (m.getTipo() != Misurazione.TipoMisurazione.FREESTYLE_LIBRE)
          continue;
        // The scan stops at the newest FreeStyle Libre reading; if that reading is older than the
        // 20-day limit, the limit is returned instead.
        if (m.getDate().compareDate(whence) < 0)
          break;
        whence = m.getDate();
        break;
      }
    }
    catch (Exception exc)
    {
      if (Asserts.isEnabled())
        Asserts.failWithMessage(false, exc.getLocalizedMessage());
    }

    return whence;
  }
}
