package it.ct.freestylelibre.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;
import it.ct.common.java.LogT;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;

/**
 * Persistent singleton table of sensor patches, with a pluggable calibration strategy that
 * defaults to identity.
 */
public class LibrePatchTable extends PersistentTable {
    public interface PatchCalibrator {
        /**
        * Applica una calibrazione a un valore
        *
        * @param a Moltiplicatore
        * @param b Termine noto
        * 
        * @param value Valore da calibrare
        * @return Valore calibrato
        */
        double apply(double a, double b, double value);

        /**
        * Corregge una patch
        *
        * @param patch Patch da correggere
        * @return Patch corretto
        */
        LibrePatch adjust(LibrePatch patch);
    }

    /**
     * Instanza unica della tabella patch
     */
    public static final LibrePatchTable INSTANCE = new LibrePatchTable();

    // Procedura di calibrazione
    private PatchCalibrator calibrator;

    // abilita o disabilita la calibrazione
    private boolean disabled;

    public LibrePatchTable() {
    	/**
    	* Costruttore
    	*/
        calibrator = new PatchCalibrator() {
            @Override
            public double apply(double scale, double bias, double value) {
                return value;
            }

            @Override
            public LibrePatch adjust(LibrePatch patch) {
                return patch;
            }
        };
        disabled = false;
    }

    public DateT findStartTime(String serial) {
    	/**
    	* Cerca la data di inizio della prima patch di un sensore
    	*
    	* @param serial Seriale del sensore
    	*
    	* @return Data di inizio, altrimenti null
    	*/
        try {
            // Scansiona dal primo
            TableRecord cursor = cursorAtStart();
            while(!isLast(cursor)) {
                LibrePatch tmp = (LibrePatch)next(cursor);
                // Serial comparison here is case-sensitive, while patch ordering ignores case.
                if(tmp.getSerialId().compareTo(serial) == 0)
                    return tmp.getStartTime();
            }
        }
        catch(TableTException e) {
            Asserts.failWithMessage(false, e.getLocalizedMessage());
        }

        return null;
    }

    @Override
    public Comparable readRecord(CsvReader reader) {
    	/**
    	* @see PersistentTable#readRecord(CsvReader)
    	*/
        return readPatch(reader);
    }

    @Override
    public void writeRecord(CsvWriter writer, Comparable value) {
    	/**
    	* @see PersistentTable#writeRecord(CsvWriter, Comparable)
    	*/
        writePatch(writer, (LibrePatch)value);
    }

    public LibrePatch readPatch(CsvReader reader) {
    	/**
    	* Legge una patch da file di testo
    	*
    	* @param reader Lettore da file di testo
    	* @return Patch
    	*/
        if(Asserts.isEnabled()) {
            Asserts.assertNotNull(reader);
        }
        
        return new LibrePatch(reader);
    }

    public void writePatch(CsvWriter writer, LibrePatch patch) {
    	/**
    	* Scrive una patch su un file di testo
    	*
    	* @param writer Writer su file di testo
    	* @param patch Patch da scrivere
    	*/
        if(Asserts.isEnabled()) {
            Asserts.assertNotNull(writer);
            Asserts.assertNotNull(patch);
        }

        patch.write(writer);
    }

    public LibrePatch findPatchAt(String serial, DateT when) {
    	/**
    	* Cerca una patch in prossimità di una certa data
    	*
    	* @param serial Seriale del sensore
    	* @param when Data di riferimento
    	*
    	* @return Patch
    	*/
        LibrePatch result = null;
        try {
            // Scorre dall'ultimo
            TableRecord cursor = cursorAtEnd();
            while(!isFirst(cursor)) {
                LibrePatch tmp = (LibrePatch)previous(cursor);
                if(tmp.getSerialId().compareTo(serial) == 0) {
                    // Scanning from the newest, returns the most recent patch started on or before
                    // the day of when; if none, the oldest patch started after it, or null.
                    if(tmp.getStartTime().compareDate(when) > 0)
                        result = tmp;
                    else
                        return tmp;
                }
            }
        }
        catch(TableTException e) {
            Asserts.failWithMessage(false, e.getLocalizedMessage());
        }

        return result;
    }

    public PatchCalibrator readableEntries() {
    	/**
    	* Accede alle procedure di calibrazione
    	*
    	* @return Procedure di calibrazione
    	*/
        return calibrator;
    }

    public void purgeBefore(DateT when) {
    	/**
    	* Elimina le patch iniziate piu' di 14 giorni prima di una certa data
    	*
    	* @param when Data di riferimento
    	*/
        if(Asserts.isEnabled()) {
            Asserts.assertNotNull(when);
        }

        DateT optimumTime = when.minusDays(14D);
        try {
            // Scansiona dal primo
            TableRecord cursor;
            // Removes from the front while patches start before when minus 14 days; this relies on
            // table order putting older patches first within the scan, stopping at the first newer
            // one.
            for(cursor = cursorAtStart(); !isLast(cursor) && ((LibrePatch)next(cursor)).getStartTime().compareDate(optimumTime) < 0;)
                removeAtInternal(cursor);
        }
        catch(TableTException ex) {
            if(Asserts.isEnabled()) {
                Asserts.failWithMessage(false, ex.getLocalizedMessage());
            }
        }
    }

    public void setCalibrator(PatchCalibrator calibrator_) {
    	/**
    	* Imposta la strategia di calibrazione
    	*
    	* @param calibrator Procedura di calibrazione
    	*/
        if(Asserts.isEnabled()) {
            Asserts.assertNotNull(calibrator_);
        }
        calibrator = calibrator_;
    }

    public void calibrate(DateT when) {
    	/**
    	* Ricalibra le patch iniziate nei 15 giorni precedenti una certa data
    	*
    	* @param when Data di riferimento
    	*/
        if(Asserts.isEnabled()) {
            Asserts.assertNotNull(when);
            Asserts.assertNotNull(calibrator);
        }
        // When disabled, recalibration is skipped entirely.
        if(!disabled)
            try {
                for(TableRecord cursor = cursorAtStart(); !isLast(cursor);) {
                    LibrePatch patch = (LibrePatch)next(cursor);
                    if(Asserts.isEnabled()) {
                        Asserts.assertNotNull(patch.getStartTime());
                        Asserts.assertNotNull(calibrator);
                    }
                    double elapsed = DateT.daysBetween(when, patch.getStartTime());
                    // Only patches started 0 to 15 days before when, inclusive, are adjusted.
                    if(!(elapsed < 0.0D) && !(elapsed > 15D))
                        replace(patch, calibrator.adjust(patch));
                }

            }
            catch(TableTException ex) {
                if(Asserts.isEnabled())
                    Asserts.failWithMessage(false, ex.getLocalizedMessage());
            } catch (Exception ex) {
                // LibreException puo' arrivare dal calibratore senza essere dichiarata
                if (!(ex instanceof LibreException))
                    throw ex;
                if (Asserts.isEnabled())
                    Asserts.failWithMessage(false, ex.getLocalizedMessage());
            }
    }

	public void addPatch(String serial, DateT time) {
		if(Asserts.isEnabled()) {
            Asserts.assertNotNull(serial);
            Asserts.assertNotNull(time);
        	Asserts.assertNotNull(calibrator);
            Asserts.assertTrue(!serial.equals(""));
        }        
		// Empty serials are logged and ignored, because the patch constructor would reject them.
		if(serial.equals(""))
        	LogT.error("Called function with empty serialId!");
    	else {
	        try {
	                LibrePatch librePatch = new LibrePatch(serial, time);
	                // A patch for the same serial and start day already present is left alone;
	                // otherwise a different start day replaces the match through the adjusted
	                // patch.
	                LibrePatch old = (LibrePatch) findExact(librePatch);
	                if (old == null) {
	                        add(calibrator.adjust(librePatch));
	                } else if (librePatch.getStartTime().compareDate(old.getStartTime()) != 0 && !disabled)
	                        replace(old, calibrator.adjust(librePatch));
	        } catch (TableTException ex) {
	                if (Asserts.isEnabled()) 
	                        Asserts.failWithMessage(false, ex.getLocalizedMessage());
	        }
    	}
	}
}
