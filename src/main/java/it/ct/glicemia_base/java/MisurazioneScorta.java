/*
 * Records a dated stock event: an accessory or insulin item by name, a quantity, and whether the
 * event was a purchase or an opening. Records sort and compare equal by date, then type, then name
 * ignoring case. forDate and forDateTipoNome return a reused per-thread probe carrying that key
 * for lookups. Rows are written as version 2 and read as version 1 or 2, and version 1 derives the
 * action from the sign of the quantity.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvException;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.TableCache;

public class MisurazioneScorta implements Comparable {
    /**
     * Each thread gets its own probe object, which the forDate methods fill in.
     */
    private static final ThreadLocal<MisurazioneScorta> instancePerThread = new ThreadLocal<MisurazioneScorta>() {
        protected MisurazioneScorta create() {
            return new MisurazioneScorta();
        }

        @Override
        protected MisurazioneScorta initialValue() {
            return create();
        }
    };
    private TableCache<Accessorio> accessorioCache = null;
    private TableCache<Insulina> insulinaCache = null;
    private TableCache<Misurazione> misurazioneCache = null;
    private DateT date;
    private TipoScorta tipo = TipoScorta.ACCESSORIO;
    private String nome = "";
    private int quantita = 1;
    private Azione azione = Azione.ACQUISTO;

    public enum Azione {
        ACQUISTO(0),
        APERTURA(1);
        
        public final int codice;

        private Azione(int v) {
            this.codice = v;
        }

        /**
         * Unknown codes fall back to ACQUISTO, e.g. code 5.
         */
        public static Azione fromCodice(int codice2) {
            for (Azione v : values()) {
                if (v.codice == codice2) {
                    return v;
                }
            }
            return ACQUISTO;
        }
    }

    public enum TipoScorta {
        ACCESSORIO(0),
        INSULINA(1);
        
        public final int codice;

        private TipoScorta(int v) {
            this.codice = v;
        }

        /**
         * Unknown codes fall back to ACCESSORIO.
         */
        public static TipoScorta fromCodice(int codice2) {
            for (TipoScorta v : values()) {
                if (v.codice == codice2) {
                    return v;
                }
            }
            return ACCESSORIO;
        }
    }

    private MisurazioneScorta() {
        this.date = DateT.now();
    }

    /**
     * validate() at the end runs whether or not asserts are enabled, unlike in the CsvReader
     * constructor.
     */
    public MisurazioneScorta(DateT date2, TipoScorta tipo2, String nome2, int quantita2, Azione azione2) {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(date2 != null);
            Asserts.assertTrue(tipo2 != null);
            Asserts.assertTrue(nome2 != null);
            Asserts.assertTrue(quantita2 != Integer.MIN_VALUE);
        }
        this.date = date2;
        this.tipo = tipo2;
        this.nome = nome2;
        this.quantita = quantita2;
        this.azione = azione2;
        validate();
    }

    /**
     * Returns this thread's shared probe set to the date with type ACCESSORIO and an empty name.
     * That is the lowest key for the date, because valid records have non-empty names and
     * ACCESSORIO sorts first. The next call on the same thread overwrites it.
     */
    public static MisurazioneScorta forDate(DateT date2) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(date2);
        }
        MisurazioneScorta res = instancePerThread.get();
        res.date = date2;
        res.tipo = TipoScorta.ACCESSORIO;
        res.nome = "";
        return res;
    }

    /**
     * Same shared probe, set to an exact date, type and name for a direct lookup.
     */
    public static MisurazioneScorta forDateTipoNome(DateT date2, TipoScorta tipo2, String nome2) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(date2);
        }
        MisurazioneScorta res = instancePerThread.get();
        res.date = date2;
        res.tipo = tipo2;
        res.nome = nome2;
        return res;
    }

    /**
     * Compares the date first, then the type ordinal, then the name ignoring case; e.g. on the
     * same date ACCESSORIO against INSULINA gives 0 - 1 = -1, and "Ago" equals "ago".
     */
    public int compareByDateTipoNome(MisurazioneScorta m) {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(m != null);
        }
        int d = this.date.compareDate(m.date);
        if (d != 0) {
            return d;
        }
        int t = this.tipo.ordinal() - m.tipo.ordinal();
        return t != 0 ? t : this.nome.compareToIgnoreCase(m.nome);
    }

    public DateT getDate() {
        return this.date;
    }

    public void write(CsvWriter f) {
        if (Asserts.isEnabled()) {
            boolean z = true;
            Asserts.assertTrue(f != null);
            // Writing the ordinal is correct only while it equals the codice that fromCodice reads
            // back, so this is asserted.
            if (this.tipo.ordinal() != this.tipo.codice) {
                z = false;
            }
            Asserts.assertTrue(z);
        }
        // Version-2 row; the column order must match case 2 of the CsvReader constructor.
        f.writeInt(2);
        f.writeDate(this.date);
        f.writeInt(this.tipo.ordinal());
        f.writeString(this.nome);
        f.writeInt(this.quantita);
        // Azione ordinals also equal their codes (0 and 1), so fromCodice reads them back.
        f.writeInt(this.azione.ordinal());
    }

    public TipoScorta getTipo() {
        return this.tipo;
    }

    public String getNome() {
        return this.nome;
    }

    public MisurazioneScorta(CsvReader in) {
        try {
            if (Asserts.isEnabled()) {
                Asserts.assertTrue(in != null);
            }
            // The first int is the row version; any version other than 1 or 2 raises CsvException.
            int tipoDatoCorrente = in.readInt();
            switch (tipoDatoCorrente) {
                case 2:
                    this.date = in.readDate();
                    this.tipo = TipoScorta.fromCodice(in.readInt());
                    this.nome = in.readString();
                    this.quantita = in.readInt();
                    this.azione = Azione.fromCodice(in.readInt());
                    break;
                case 1:
                    this.date = in.readDate();
                    this.tipo = TipoScorta.fromCodice(in.readInt());
                    this.nome = in.readString();
                    this.quantita = in.readInt();
                    // Version 1 has no action column: a positive quantity means a purchase and
                    // zero or negative means an opening, e.g. 3 gives ACQUISTO and -1 gives
                    // APERTURA.
                    this.azione = this.quantita > 0 ? Azione.ACQUISTO : Azione.APERTURA;
                    break;
                default:
                    throw new CsvException(1, in, Integer.toString(tipoDatoCorrente));
            }
            // Always checked, while the full validate() runs only with asserts enabled.
            if (this.date == null) {
                throw new MisurazioneScortaException(1001);
            }
            if (Asserts.isEnabled()) {
                validate();
            }
        } catch (Throwable t) {
            // sneakyThrow throws t itself, so exceptions leave unwrapped; the throw keyword only
            // satisfies the compiler.
            throw sneakyThrow(t);
        }
    }

    @Override
    public int compareTo(Object other) {
        // Casts, so an argument of another class throws ClassCastException.
        return compareByDateTipoNome((MisurazioneScorta) other);
    }

    public int getQuantita() {
        return this.quantita;
    }

    public Azione getAzione() {
        return this.azione;
    }

    /**
     * Hashes only the date, which equal records share.
     */
    @Override
    public int hashCode() {
        return this.date.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other instanceof MisurazioneScorta) {
            // Equal exactly when compareTo gives 0, so quantity and action are ignored.
            return compareByDateTipoNome((MisurazioneScorta) other) == 0;
        }
        // An object of a different class is never equal.
        return false;
    }

    /**
     * Checks in order and throws the first failure: null date 1001, empty name 2003, quantity
     * Integer.MIN_VALUE 4006.
     */
    void validate() {
        try {
            if (Asserts.isEnabled()) {
                Asserts.assertTrue(this.nome != null);
            }
            if (this.date == null) {
                throw new MisurazioneScortaException(1001);
            } else if (this.nome.equals("")) {
                throw new MisurazioneScortaException(2003);
            } else if (this.quantita == Integer.MIN_VALUE) {
                throw new MisurazioneScortaException(4006);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public String toString() {
        // Type and action are printed as ordinals.
        return LocalizedFormat.format("[%1$s %2$d %3$s %4$d %5$s]", this.date.toString(), Integer.valueOf(this.tipo.ordinal()), this.nome, Integer.valueOf(this.quantita), Integer.valueOf(this.azione.ordinal()));
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
