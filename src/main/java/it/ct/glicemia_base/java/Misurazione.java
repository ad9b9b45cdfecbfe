/*
 * Holds one glucose reading: a timestamp, an optional meter value stored in mg/dL, a baseline, a
 * sensor value with insulin and injection codes, and a free-text note and comment. Numeric fields
 * use -2.147483648E9 as the "no value" sentinel, and the computing methods check for it before
 * using a value. Instances are built from arguments or from a CsvReader row that write() produced,
 * and four row versions are accepted. Puncture, insulin and patch objects and meal entries are
 * looked up from their tables on first access and then kept. forDate hands out one reused instance
 * per thread, and equals, hashCode and compareTo look only at the date.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvException;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.TableCache;
import it.ct.freestylelibre.java.LibrePatch;
import it.ct.freestylelibre.java.LibrePatchTable;

import java.io.Serializable;
import java.util.ArrayList;

public class Misurazione implements Serializable, Comparable {
    private static final long serialVersionUID = 1;
    /**
     * The per-thread instance behind forDate; each thread gets its own object from the private
     * constructor, so threads never share it.
     */
    private static final ThreadLocal<Misurazione> instancePerThread = new ThreadLocal<Misurazione>() {
        protected Misurazione create() {
            return new Misurazione();
        }

        @Override
        protected Misurazione initialValue() {
            return create();
        }
    };
    /**
     * Meal entries up to this reading's date, loaded on the first getCachedEntries call; the field
     * is not transient, so it is serialized with the reading.
     */
    private ArrayList<MisurazioneCalorie> cachedEntries = null;
    /**
     * The lookup caches are transient, so after deserialization they are null and are rebuilt on
     * the next access.
     */
    private transient TableCache<Puntura> misurazionePunturaCache = null;
    private transient TableCache<Puntura> iniezionePunturaCache = null;
    private transient TableCache<Insulina> insulinaCache = null;
    private transient TableCache<LibrePatch> librePatchCache = null;
    private DateT date;
    private String nota = "";
    /**
     * Numeric fields start at the sentinel, meaning no value; validate() range-checks a field only
     * when it differs from it.
     */
    private double valoreBase = -2.147483648E9d;
    private String commento = "";
    private double valoreMgDl = -2.147483648E9d;
    private TipoMisurazione tipo = TipoMisurazione.MANUALE;
    /**
     * At most one of codicePuntura and codicePatch is non-empty after any constructor: manual
     * readings keep a puncture code and sensor readings keep a patch code.
     */
    private String codicePuntura = "";
    private String codicePatch = "";
    private double valoreSensore = -2.147483648E9d;
    private String codiceInsulina = "";
    private boolean esclusa = false;
    private String codiceIniezione = "";

    public enum TipoMisurazione {
        MANUALE(0),
        FREESTYLE_LIBRE(1);
        
        public final int codice;

        private TipoMisurazione(int v) {
            this.codice = v;
        }

        /**
         * Maps a stored code back to a type by linear scan; an unknown code such as 7 falls back
         * to MANUALE instead of failing.
         */
        public static TipoMisurazione fromCodice(int codice2) {
            for (TipoMisurazione v : values()) {
                if (v.codice == codice2) {
                    return v;
                }
            }
            return MANUALE;
        }
    }

    /**
     * Used only by the per-thread instance, whose date forDate replaces before each use.
     */
    private Misurazione() {
        this.date = DateT.now();
    }

    public enum UnitaDiMisura {
        MG_DL(0, 1.0d),
        /**
         * fattore converts into mg/dL by multiplication and out of it by division, e.g. 5.5 mmol/L
         * × 18 = 99 mg/dL.
         */
        MMOL_L(1, 18.0d);
        
        public final double fattore;
        public final int numero;

        private UnitaDiMisura(int n, double f) {
            this.numero = n;
            this.fattore = f;
        }
    }

    /**
     * Returns this thread's shared instance with only its date changed, so it serves as a probe
     * for date lookups and comparisons; the next call on the same thread overwrites it, so callers
     * must not keep it.
     */
    public static Misurazione forDate(DateT date2) {
        Misurazione res = instancePerThread.get();
        res.date = date2;
        return res;
    }

    /**
     * One bit per hour of the date, e.g. hour 7 gives 1 << 7 = 128.
     */
    public static int dayBit(DateT date2) {
        return 1 << date2.getHour();
    }

    /**
     * Adds the nutrient over every meal entry up to this reading's date and skips entries that
     * return the sentinel; an empty list gives 0.
     */
    public double sumNutrient(Calorie.Nutriente nutriente) {
        double result = 0.0d;
        for (int i = 0; i < getCachedEntries().size(); i++) {
            double v = getCachedEntries().get(i).getNutrientAmount(nutriente);
            if (v != -2.147483648E9d) {
                result += v;
            }
        }
        return result;
    }

    /**
     * Converts the stored mg/dL value without patch calibration, e.g. 180 mg/dL in MMOL_L gives
     * 180 / 18 = 10; an absent value stays the sentinel.
     */
    public double valoreIn(UnitaDiMisura unita) {
        if (this.valoreMgDl != -2.147483648E9d) {
            return this.valoreMgDl / unita.fattore;
        }
        return -2.147483648E9d;
    }

    /**
     * Builds a reading of the given type from a value in either unit and stores it as mg/dL, e.g.
     * 6 mmol/L becomes 108; the patch code is stored as given.
     */
    public Misurazione(DateT date2, double valore, UnitaDiMisura unita, TipoMisurazione tipo2, String patchCode) {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(valore != -2.147483648E9d);
        }
        this.date = date2;
        this.valoreMgDl = valore * unita.fattore;
        this.tipo = tipo2;
        this.codicePatch = patchCode;
    }

    /**
     * Only valoreMgDl2 is scaled by unita; valoreBase2 and valoreSensore2 are stored as given.
     */
    public Misurazione(DateT date2, String nota2, double valoreBase2, String commento2, double valoreMgDl2, UnitaDiMisura unita, String codicePuntura2, double valoreSensore2, String codiceInsulina2, boolean esclusa2, String codiceIniezione2) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(nota2);
            Asserts.assertNotNull(commento2);
            Asserts.assertNotNull(codicePuntura2);
            Asserts.assertNotNull(codiceInsulina2);
            Asserts.assertNotNull(codiceIniezione2);
        }
        this.date = date2;
        this.nota = nota2;
        this.valoreBase = valoreBase2;
        this.commento = commento2;
        // Without a meter value the puncture code is discarded; the type is MANUALE in both
        // branches.
        if (valoreMgDl2 != -2.147483648E9d) {
            this.valoreMgDl = valoreMgDl2 * unita.fattore;
            this.tipo = TipoMisurazione.MANUALE;
            this.codicePuntura = codicePuntura2;
            this.codicePatch = "";
        } else {
            this.valoreMgDl = -2.147483648E9d;
            this.tipo = TipoMisurazione.MANUALE;
            this.codicePuntura = "";
            this.codicePatch = "";
        }
        // Without a sensor value the insulin and injection codes and the exclusion flag are reset,
        // so validate() never asks for codes that belong to an absent value.
        if (valoreSensore2 != -2.147483648E9d) {
            this.valoreSensore = valoreSensore2;
            this.codiceInsulina = codiceInsulina2;
            this.esclusa = esclusa2;
            this.codiceIniezione = codiceIniezione2;
        } else {
            this.valoreSensore = -2.147483648E9d;
            this.codiceInsulina = "";
            this.esclusa = false;
            this.codiceIniezione = "";
        }
        // Runs after all fields are normalized, so the checks see the final values, and a failure
        // propagates out of the constructor.
        validate();
    }

    /**
     * Orders and equates readings by date alone through DateT.compareDate and ignores every other
     * field.
     */
    public int compareByDate(Misurazione m) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(m);
        }
        return this.date.compareDate(m.date);
    }

    public DateT getDate() {
        return this.date;
    }

    /**
     * Writes a version-4 row whose column order must match the case 4 branch of the CsvReader
     * constructor.
     */
    public void write(CsvWriter f) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(f);
        }
        f.writeInt(4);
        f.writeDate(this.date);
        f.writeString(this.nota);
        f.writeDouble(this.valoreBase);
        f.writeDouble(this.valoreMgDl);
        // Extra column holding the calibrated value rounded to whole mg/dL, e.g. 123.6 becomes
        // 124; the reader discards it.
        f.writeDouble((double) Math.round(valoreCorrettoIn(UnitaDiMisura.MG_DL)));
        // The ordinal is written but read back through fromCodice, which works because each
        // ordinal equals its codice (0 and 1).
        f.writeInt(this.tipo.ordinal());
        // One column carries whichever code matches the type; the reader moves it into codicePatch
        // for non-manual types.
        f.writeString(this.tipo == TipoMisurazione.MANUALE ? this.codicePuntura : this.codicePatch);
        f.writeDouble(this.valoreSensore);
        f.writeString(this.codiceInsulina);
        f.writeBoolean(this.esclusa);
        f.writeString(this.codiceIniezione);
        f.writeString(this.commento);
    }

    /**
     * Like valoreIn, but when a patch code is set it first passes the mg/dL value through that
     * patch's calibration at the reading's date; a sentinel from either step is returned
     * unchanged.
     */
    public double valoreCorrettoIn(UnitaDiMisura tipo2) {
        double valore = this.valoreMgDl;
        if (valore == -2.147483648E9d) {
            return -2.147483648E9d;
        }
        // The first call builds and keeps the patch lookup.
        LibrePatch patch = getLibrePatch();
        if (patch != null) {
            valore = patch.calibrate(this.date, valore);
            if (valore == -2.147483648E9d) {
                return -2.147483648E9d;
            }
        }
        return valore / tipo2.fattore;
    }

    /**
     * Reads one row whose first int is the row version; versions 1 to 4 differ only in the columns
     * handled below, and any other version raises CsvException with that number.
     */
    public Misurazione(CsvReader in) {
        try {
            if (Asserts.isEnabled()) {
                Asserts.assertNotNull(in);
            }
            int tipoDatoCorrente = in.readInt();
            switch (tipoDatoCorrente) {
                case 4:
                    this.date = in.readDate();
                    this.nota = in.readString();
                    this.valoreBase = in.readDouble();
                    this.valoreMgDl = in.readDouble();
                    // Discards the rounded corrected value that write() adds in version 4.
                    in.readDouble();
                    this.tipo = TipoMisurazione.fromCodice(in.readInt());
                    this.codicePuntura = in.readString();
                    this.valoreSensore = in.readDouble();
                    this.codiceInsulina = in.readString();
                    this.esclusa = in.readBoolean();
                    this.codiceIniezione = in.readString();
                    this.commento = in.readString();
                    break;
                // Version 3 is version 4 without the extra corrected-value column.
                case 3:
                    this.date = in.readDate();
                    this.nota = in.readString();
                    this.valoreBase = in.readDouble();
                    this.valoreMgDl = in.readDouble();
                    this.tipo = TipoMisurazione.fromCodice(in.readInt());
                    this.codicePuntura = in.readString();
                    this.valoreSensore = in.readDouble();
                    this.codiceInsulina = in.readString();
                    this.esclusa = in.readBoolean();
                    this.codiceIniezione = in.readString();
                    this.commento = in.readString();
                    break;
                case 2:
                    this.date = in.readDate();
                    this.nota = in.readString();
                    this.valoreBase = in.readDouble();
                    this.valoreMgDl = in.readDouble();
                    this.tipo = TipoMisurazione.fromCodice(in.readInt());
                    this.codicePuntura = in.readString();
                    // Versions 1 and 2 stored the sensor value as an int, which is widened to
                    // double here.
                    this.valoreSensore = (double) in.readInt();
                    this.codiceInsulina = in.readString();
                    this.esclusa = in.readBoolean();
                    this.codiceIniezione = in.readString();
                    this.commento = in.readString();
                    break;
                case 1:
                    this.date = in.readDate();
                    this.nota = in.readString();
                    this.valoreBase = in.readDouble();
                    this.valoreMgDl = in.readDouble();
                    // Version 1 has no type column, so every such row becomes a manual reading.
                    this.tipo = TipoMisurazione.MANUALE;
                    this.codicePuntura = in.readString();
                    this.valoreSensore = (double) in.readInt();
                    this.codiceInsulina = in.readString();
                    this.esclusa = in.readBoolean();
                    this.codiceIniezione = in.readString();
                    this.commento = in.readString();
                    break;
                default:
                    throw new CsvException(1, in, Integer.toString(tipoDatoCorrente));
            }
            // Checked whether or not asserts are enabled, unlike the full validate() below.
            if (this.date == null) {
                throw new MisurazioneException(1001);
            }
            // Moves the shared code column into the field that matches the type, mirroring
            // write().
            if (this.tipo != TipoMisurazione.MANUALE) {
                this.codicePatch = this.codicePuntura;
                this.codicePuntura = "";
            } else {
                this.codicePatch = "";
            }
            // validate() runs only when asserts are enabled, so out-of-range stored values load
            // without error otherwise.
            if (Asserts.isEnabled()) {
                validate();
            }
        } catch (Throwable t) {
            // sneakyThrow throws t itself, so exceptions leave unwrapped; the throw keyword only
            // satisfies the compiler.
            throw sneakyThrow(t);
        }
    }

    public String getNota() {
        return this.nota;
    }

    public double getValoreBase() {
        return this.valoreBase;
    }

    /**
     * Casts, so an argument of another class throws ClassCastException.
     */
    @Override
    public int compareTo(Object other) {
        return compareByDate((Misurazione) other);
    }

    public String getCommento() {
        return this.commento;
    }

    public TipoMisurazione getTipo() {
        return this.tipo;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        // Two readings at the same date are equal even if every other field differs, which keeps
        // equals consistent with compareTo.
        if (other instanceof Misurazione) {
            return compareByDate((Misurazione) other) == 0;
        }
        // An object of a different class is never equal.
        return false;
    }

    public String getCodicePuntura() {
        return this.codicePuntura;
    }

    public String getCodicePatch() {
        return this.codicePatch;
    }

    public double getValoreSensore() {
        return this.valoreSensore;
    }

    /**
     * Hashes only the date, as equals compares only the date, so equal readings hash alike.
     */
    @Override
    public int hashCode() {
        return this.date.hashCode();
    }

    public String getCodiceInsulina() {
        return this.codiceInsulina;
    }

    public boolean isEsclusa() {
        return this.esclusa;
    }

    public String getCodiceIniezione() {
        return this.codiceIniezione;
    }

    /**
     * Looks up the measurement puncture for codicePuntura once while holding the puncture table's
     * lock, then reuses that cache; an empty code gives null.
     */
    public Puntura getPuntura() {
        if (this.codicePuntura.equals("")) {
            return null;
        }
        if (this.misurazionePunturaCache == null) {
            synchronized (PunctureTable.INSTANCE) {
                this.misurazionePunturaCache = new TableCache<>(PunctureTable.INSTANCE, Puntura.obtain(this.codicePuntura, Puntura.Tipo.MISURAZIONE));
            }
        }
        return this.misurazionePunturaCache.getValue();
    }

    /**
     * Same pattern for the injection code, using the INIEZIONE puncture type.
     */
    public Puntura getPunturaIniezione() {
        if (this.codiceIniezione.equals("")) {
            return null;
        }
        if (this.iniezionePunturaCache == null) {
            synchronized (PunctureTable.INSTANCE) {
                this.iniezionePunturaCache = new TableCache<>(PunctureTable.INSTANCE, Puntura.obtain(this.codiceIniezione, Puntura.Tipo.INIEZIONE));
            }
        }
        return this.iniezionePunturaCache.getValue();
    }

    /**
     * Same pattern for the insulin code, locking the insulin table.
     */
    public Insulina getInsulina() {
        if (this.codiceInsulina.equals("")) {
            return null;
        }
        if (this.insulinaCache == null) {
            synchronized (InsulinTable.INSTANCE) {
                this.insulinaCache = new TableCache<>(InsulinTable.INSTANCE, Insulina.obtain(this.codiceInsulina));
            }
        }
        return this.insulinaCache.getValue();
    }

    /**
     * Finds the patch by code and by this reading's date, so the patch depends on the date held
     * when the cache is first built.
     */
    public LibrePatch getLibrePatch() {
        if (this.codicePatch.equals("")) {
            return null;
        }
        if (this.librePatchCache == null) {
            synchronized (LibrePatchTable.INSTANCE) {
                this.librePatchCache = new TableCache<>(LibrePatchTable.INSTANCE, LibrePatchTable.INSTANCE.findPatchAt(this.codicePatch, this.date));
            }
        }
        return this.librePatchCache.getValue();
    }

    /**
     * Range checks, each run only for a field that is set, with inclusive limits: valoreBase 30 to
     * 250, a manual valoreMgDl 20 to 600 with a puncture code, and a sensor value 0 to 500 with
     * insulin and injection codes; the first failure throws its code.
     */
    public void validate() {
        try {
            if (Asserts.isEnabled()) {
                Asserts.assertNotNull(this.date);
                Asserts.assertNotNull(this.nota);
                Asserts.assertNotNull(this.commento);
                Asserts.assertNotNull(this.codicePuntura);
                Asserts.assertNotNull(this.codiceInsulina);
                Asserts.assertNotNull(this.codiceIniezione);
            }
            // Runs even with asserts disabled, so a null date is always rejected.
            if (this.date == null) {
                throw new MisurazioneException(1001);
            }
            if (this.valoreBase != -2.147483648E9d) {
                if (this.valoreBase < 30.0d) {
                    throw new MisurazioneException(3003);
                } else if (this.valoreBase > 250.0d) {
                    throw new MisurazioneException(3004);
                }
            }
            // Non-manual readings skip the mg/dL range and puncture checks, e.g. a FREESTYLE_LIBRE
            // value of 700 passes.
            if (this.valoreMgDl != -2.147483648E9d && this.tipo == TipoMisurazione.MANUALE) {
                if (this.valoreMgDl < 20.0d) {
                    throw new MisurazioneException(5005);
                } else if (this.valoreMgDl > 600.0d) {
                    throw new MisurazioneException(5006);
                } else if (this.codicePuntura.equals("")) {
                    throw new MisurazioneException(6007);
                }
            }
            if (this.valoreSensore != -2.147483648E9d) {
                if (this.valoreSensore < 0.0d) {
                    throw new MisurazioneException(7009);
                } else if (this.valoreSensore > 500.0d) {
                    throw new MisurazioneException(7010);
                } else if (this.codiceInsulina.equals("")) {
                    throw new MisurazioneException(8011);
                } else if (this.codiceIniezione.equals("")) {
                    throw new MisurazioneException(9013);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public int getDayBit() {
        return dayBit(this.date);
    }

    /**
     * Fetches the meals up to this date from the meal table once and returns the same list on
     * later calls.
     */
    public ArrayList<MisurazioneCalorie> getCachedEntries() {
        if (this.cachedEntries == null) {
            this.cachedEntries = MealTable.INSTANCE.getMealsUntil(this.date);
        }
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(this.cachedEntries);
        }
        return this.cachedEntries;
    }

    @Override
    public String toString() {
        // Prints the fields in a fixed order, with tipo as its ordinal and sentinel values printed
        // as plain numbers.
        return LocalizedFormat.format("[%1$s %2$s %3$g %4$g %5$s %6$s %7$s %8$g %9$s %10$s %11$s]", this.date.toString(), this.nota, Double.valueOf(this.valoreBase), Double.valueOf(this.valoreMgDl), Integer.valueOf(this.tipo.ordinal()), this.codicePuntura, this.codicePatch, Double.valueOf(this.valoreSensore), this.codiceInsulina, this.codiceIniezione, this.commento);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
