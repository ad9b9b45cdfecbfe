/*
 * Keeps the persistent table of Accessorio records and ties it to the two tables that refer to an
 * accessorio by name. Rows are read through readRecord, which builds each record from the CSV
 * reader. They are written through writeRecord, which lets the Accessorio write itself. The table
 * hooks link edits to the rest of the data: checkReplaceable rewrites the old name in InsulinTable
 * and TableMisurazioniScorte records, and isBlocked reports whether any record there still uses
 * it. One shared table is reached through INSTANCE.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.ExceptionT;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;

public class AccessorioTable extends PersistentTable {
  /**
   * Builds one record from the current reader position; readRecord calls it for each row loaded.
   */
  public Accessorio create(CsvReader reader) {
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(reader);
    }
    return new Accessorio(reader);
  }
  
  @Override
  public Comparable readRecord(CsvReader reader) {
    return create(reader);
  }
  
  /**
   * Walks both dependent tables with a cursor and replaces each matching record in place at that
   * cursor, matching names ignoring case. Each new Insulina goes through its checked constructor,
   * which looks up the new accessorio in this table. An ExceptionT there becomes a TableTException
   * with code 5, the table name and the old accessorio. It stops the walk, and records already
   * rewritten stay rewritten.
   */
  public void renameAccessorio(Accessorio oldname, Accessorio newname) throws TableTException {
    {
      TableRecord record = InsulinTable.INSTANCE.cursorAtStart();
      while (!InsulinTable.INSTANCE.isLast(record)) {
        Insulina insulina =
            (Insulina) InsulinTable.INSTANCE.next(record);
        if (insulina.getAccessorioName().compareToIgnoreCase(oldname.getName()) == 0) {
          try {
            Insulina nuova = new Insulina(
                insulina.getName(),
                newname.getName(),
                insulina.getDose(),
                insulina.getFactor(),
                insulina.getOffset(),
                insulina.getStartTime(),
                insulina.getEndTime());
            InsulinTable.INSTANCE.replaceAt(record, nuova);
          }
          catch (ExceptionT e) {
            throw new TableTException(
                5,
                "accessori",
                oldname.toString());
          }
        }
      }
    }
    {
      TableRecord record = TableMisurazioniScorte.INSTANCE.cursorAtStart();
      while (!TableMisurazioniScorte.INSTANCE.isLast(record)) {
        MisurazioneScorta misurazione =
            (MisurazioneScorta) TableMisurazioniScorte.INSTANCE.next(record);
        // Only stock entries of type ACCESSORIO hold an accessorio name; other types with the same
        // name are left as they are.
        if (misurazione.getTipo() == MisurazioneScorta.TipoScorta.ACCESSORIO) {
          if (misurazione.getNome().compareToIgnoreCase(oldname.getName()) == 0) {
            try {
              MisurazioneScorta nuova = new MisurazioneScorta(
                  misurazione.getDate(),
                  misurazione.getTipo(),
                  newname.getName(), misurazione.getQuantita(),
                  misurazione.getAzione());
              TableMisurazioniScorte.INSTANCE.replaceAt(record, nuova);
            }
            catch (ExceptionT e) {
              throw new TableTException(
                  5,
                  "accessori",
                  oldname.toString());
            }
          }
        }
      }
    }
  }
  
  /**
   * Rather than only checking, this hook performs the cascading rename through renameAccessorio,
   * and it throws TableTException if a dependent record can't be rebuilt.
   */
  @Override
  public void checkReplaceable(Comparable oldname, Comparable newname) throws TableTException {
    renameAccessorio((Accessorio) oldname, (Accessorio) newname);
  }
  
  /**
   * Returns true at the first reference found. Insulin records match the name exactly through
   * equals; stock records of type ACCESSORIO match it ignoring case.
   */
  public boolean isAccessorioInUse(Accessorio accessorio) {
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(accessorio);
    }
    try {
      TableRecord record = InsulinTable.INSTANCE.cursorAtStart();
      while (!InsulinTable.INSTANCE.isLast(record)) {
        Insulina insulina =
            (Insulina) InsulinTable.INSTANCE.next(record);
        if (insulina.getAccessorioName().equals(accessorio.getName())) {
          return true;
        }
      }
    }
    catch (TableTException e) {
      // A read error in the insulin scan only raises the assertion; the stock table is still
      // scanned afterwards.
      if (Asserts.isEnabled()) {
        Asserts.failWithMessage(false, e.getLocalizedMessage());
      }
    }
    try {
      TableRecord record = TableMisurazioniScorte.INSTANCE.cursorAtStart();
      while (true) {
        if (TableMisurazioniScorte.INSTANCE.isLast(record)) {
          return false;
        }
        else {
          MisurazioneScorta misurazione =
              (MisurazioneScorta) TableMisurazioniScorte.INSTANCE.next(record);
          if (misurazione.getTipo() == MisurazioneScorta.TipoScorta.ACCESSORIO) {
            if (misurazione.getNome().compareToIgnoreCase(accessorio.getName()) == 0) {
              return true;
            }
          }
        }
      } // while
    }
    catch (TableTException e) {
      if (Asserts.isEnabled()) {
        Asserts.failWithMessage(false, e.getLocalizedMessage());
      }
    }
    // Reached only when the stock scan throws; the normal end of that scan returns false inside
    // the loop.
    return false;
  }

  @Override
  public boolean isBlocked(Comparable comparable) {
    return isAccessorioInUse((Accessorio) comparable);
  }

  public void writeRecord(CsvWriter writer, Accessorio accessorio) {
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(writer);
      Asserts.assertNotNull(accessorio);
    }
    accessorio.writeTo(writer);
  }
  
  @Override
  public void writeRecord(CsvWriter writer, Comparable comparable) {
    writeRecord(writer, (Accessorio) comparable);
  }
  
  /**
   * Private, so INSTANCE stays the only table.
   */
  private AccessorioTable() {
    super();
  }

  public static final AccessorioTable INSTANCE = new AccessorioTable();
  
} // class AccessorioTable
