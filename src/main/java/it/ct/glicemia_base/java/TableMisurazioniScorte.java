package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;

import java.util.ArrayList;

public class TableMisurazioniScorte extends PersistentTable
{
  /**
   * Possible update types.
   */
  private enum UpdateType
  {
    INSERT_MISURAZIONE_SCORTA,
    DELETE_MISURAZIONE_SCORTA
  }
  public MisurazioneScorta createScorta(CsvReader src)
  {
    if (Asserts.isEnabled())
      Asserts.assertTrue(src != null);
    return new MisurazioneScorta(src);
  }
  public static final TableMisurazioniScorte INSTANCE = new TableMisurazioniScorte();
  private TableMisurazioniScorte()
  {
  }
  /**
   * Remove any information on dates up to a given threshold.
   */
  public void removeUpTo(DateT threshold)
  {
    if (Asserts.isEnabled())
      Asserts.assertTrue(threshold != null);
    // Records dated up to and including the threshold are removed through removeAt, so each
    // removal also reverses its stock change.
    TableRecord tr = cursorBefore(MisurazioneScorta.forDate(threshold));
    while (!isLast(tr))
    {
      MisurazioneScorta ms = (MisurazioneScorta) next(tr);
      if (ms.getDate().compareDate(threshold) > 0)
        break;
      removeAt(tr);
    }
  }
  /**
   * Write a stock record.
   * @param dst the destination where the record has to be written.
   * @param value the value to write.
   */
  public void assignGroup(CsvWriter dst, MisurazioneScorta value)
  {
    if (Asserts.isEnabled())
    {
      Asserts.assertTrue(dst != null);
      Asserts.assertTrue(value != null);
    }
    value.write(dst);
  }
  @Override
  public void writeRecord(CsvWriter dst, Comparable toWrite)
  {
    assignGroup(dst, (MisurazioneScorta) toWrite);
  }
  @Override
  public void removeAt(TableRecord tr)
  {
    MisurazioneScorta value = (MisurazioneScorta) valueAt(tr);
    if (Asserts.isEnabled())
      Asserts.assertTrue(value != null);
    super.removeAt(tr);
    applyStockChange(value, UpdateType.DELETE_MISURAZIONE_SCORTA);
  }
  /**
   * Replace the item at a given position with a new value.
   * @param arg where to place the new value.
   * @param desired the new value.
   */
  public void replaceAt(TableRecord arg, MisurazioneScorta desired)
  {
    MisurazioneScorta old = (MisurazioneScorta) valueAt(arg);
    if (Asserts.isEnabled())
      Asserts.assertTrue(old != null);
    super.replaceAt(arg, desired);
    applyStockChange(old, UpdateType.DELETE_MISURAZIONE_SCORTA);
    applyStockChange(desired, UpdateType.INSERT_MISURAZIONE_SCORTA);
  }
  @Override
  public void replaceAt(TableRecord arg, Comparable desired)
  {
    replaceAt(arg, (MisurazioneScorta) desired);
  }
  /**
   * Insert an item and update the stock.
   */
  public void insertScorta(MisurazioneScorta where)
  {
    super.add(where);
    applyStockChange(where, UpdateType.INSERT_MISURAZIONE_SCORTA);
  }
  /**
   * Replace an item detecting any necessary change.
   */
  public void replaceScorta(MisurazioneScorta out, MisurazioneScorta with)
  {
    //  Removing the previous record and inserting the new one is
    //  equivalent.
    super.replace(out, with);
    applyStockChange(out, UpdateType.DELETE_MISURAZIONE_SCORTA);
    applyStockChange(with, UpdateType.INSERT_MISURAZIONE_SCORTA);
  }
  /**
   * Modify the stock according to the opening or acquisition of a new sample.
   * Caller has to provide information on the insertion of the element into
   * the vector or on its removal.
   */
  void applyStockChange(MisurazioneScorta where, UpdateType toPerform)
  {
    if (Asserts.isEnabled())
      Asserts.assertTrue(where != null);
    try
    {
      // Insert passes +1 and delete passes -1, so deleting a record exactly undoes the stock
      // change made when it was inserted.
      int toAdd = toPerform == UpdateType.INSERT_MISURAZIONE_SCORTA ? 1 : -1;
      
      Accessorio accessorio; Insulina ins;
      switch (where.getTipo())
      {
        case INSULINA:
          ins = (Insulina) InsulinTable.INSTANCE.findExact(Insulina.obtain(where.getNome()));
          if (Asserts.isEnabled())
            Asserts.assertTrue(ins != null);
          // An unknown insulin name leaves the stock unchanged, outside the assertion check.
          if (ins == null)
            return;
          //  The change depends on the action and on whether the record
          //  is inserted or removed.
          Insulina with = null;
          switch (where.getAzione())
          {
          case APERTURA:
            // An opening shifts the insulin offset, while a purchase changes the amount held, each
            // scaled by the record's quantity.
            with = ins.withOffsetShift(toAdd * where.getQuantita());
            break;
          case ACQUISTO:
            //  A new purchase: increase or reduce the amount available.
            with = ins.withOffsetDelta(toAdd * where.getQuantita());
            break;
          }
          //  And now update it.
          if (with != null)
            InsulinTable.INSTANCE.replace(ins, with);
        break;
        case ACCESSORIO:
          accessorio = (Accessorio) AccessorioTable.INSTANCE.findExact(Accessorio.forName(where.getNome()));
          if (Asserts.isEnabled())
            Asserts.assertTrue(accessorio != null);
          // An unknown accessory name leaves the stock unchanged.
          if (accessorio == null)
            return;
          //  The change depends on the action and on whether the record
          //  is inserted or removed.
          Accessorio after = null;
          switch (where.getAzione())
          {
            case APERTURA:
              // An opening scales the accessory's usage, while a purchase adds to the consumed
              // amount.
              after = accessorio.withScaledUsage(toAdd * where.getQuantita());
              break;
            case ACQUISTO:
              //  A new purchase: increase or reduce the amount available.
              after = accessorio.withConsumedAdded(toAdd * where.getQuantita());
              break;
          }
          //  And now update it.
          if (after != null)
            AccessorioTable.INSTANCE.replace(accessorio, after);
        break;
      }
    }
    catch (InsulinaException e)
    {
      if (Asserts.isEnabled())
        Asserts.failWithMessage(false, e.getLocalizedMessage());
    }
    catch (AccessorioException e)
    {
      if (Asserts.isEnabled())
        Asserts.failWithMessage(false, e.getLocalizedMessage());
    }
    catch (TableTException e)
    {
      if (Asserts.isEnabled())
        Asserts.failWithMessage(false, e.getLocalizedMessage());
    }
  }

  @Override
  public void add(Comparable what)
  {
    insertScorta((MisurazioneScorta) what);
  }

  public void insertAll(ArrayList<MisurazioneScorta> where)
  {
    if (Asserts.isEnabled())
      Asserts.assertTrue(where != null);
    for (int es = 0; es < where.size(); ++es)
    {
      if (Asserts.isEnabled())
        Asserts.assertTrue(where.get(es) != null);
      // Each record goes through insertScorta, so every one of them updates the stock.
      insertScorta(where.get(es));
    }
  }

  @Override
  public Comparable readRecord(CsvReader src)
  {
    return createScorta(src);
  }

  /**
   * Remove the records older than a given date.
   * @param when the last date accepted; information older than this will
   *	be removed.
   */
  public void removeBefore(DateT when)
  {
    if (Asserts.isEnabled())
      Asserts.assertNotNull(when);

    try
    {
      // Records are kept in date order, so the first record on or after the limit ends the loop.
      TableRecord tr = cursorAtStart();
      for(;;)
      {
        if (isLast(tr))
          break;
        MisurazioneScorta current = (MisurazioneScorta) next(tr);
        if (current.getDate().compareDate(when) >= 0)
          break;
        // removeAtInternal removes old records without reversing their stock effect, unlike
        // removeAt.
        removeAtInternal(tr);
      }
    }
    catch (TableTException e)
    {
      if (Asserts.isEnabled())
        Asserts.failWithMessage(false, e.getLocalizedMessage());
    }
  }

  /**
   * Remove a stock record.
   * @param toRemove the measurement scorta to remove.
   */
  public void deleteScorta(MisurazioneScorta toRemove)
  {
    //  Remove it and update the stock.
    super.remove(toRemove);
    applyStockChange(toRemove, UpdateType.DELETE_MISURAZIONE_SCORTA);
  }

  @Override
  public void replace(Comparable what, Comparable with)
  {
    replaceScorta((MisurazioneScorta) what, (MisurazioneScorta) with);
  }

  @Override
  public void remove(Comparable other)
  {
    deleteScorta((MisurazioneScorta) other);
  }
}
