/*
 * Models a puncture site with a type, a label, a flag and plane coordinates, and links it to the
 * measurement table. Instances come from the validating constructor, from a CSV record in format 1
 * or 2, or from obtain(), which reuses one private instance per thread. writeTo always emits
 * format 2, which the CSV constructor reads back. Ordering, equality and hashing all depend on the
 * type and then the case-folded label. distanceTo feeds the two searches, which walk
 * TableMisurazioni backwards from its end and return the date of the first matching measurement,
 * or null.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvException;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import lombok.SneakyThrows;

public class Puntura implements Comparable {

    /**
     * Each constant's code equals its ordinal (0, 1, 2). writeTo writes the ordinal and the CSV
     * constructor decodes it through fromCode, so the two paths agree only while this holds.
     */
    public enum Tipo {
        INDEFINITO(0),
        MISURAZIONE(1),
        INIEZIONE(2),
        ;

        /**
         * Scans the constants one by one; a code with no match, such as 7, yields INDEFINITO,
         * which validate then rejects with error 1001.
         */
        public static Tipo fromCode(int code) {
            for (Tipo t : Tipo.values())
                if (t.code == code)
                    return t;
            return INDEFINITO;
        }

        public final int code;

        Tipo(int code) {
            this.code = code;
        }
    }

    /**
     * Holds one Puntura per thread: the first get() on a thread calls initialValue, which calls
     * create and the private no-argument constructor. Later calls on that thread return the same
     * object.
     */
    private static final ThreadLocal<Puntura> pool = new ThreadLocal<Puntura>() {
        protected Puntura create() {
            return new Puntura();
        }

        @Override
        protected Puntura initialValue() {
            return create();
        }
    };

    @Override
    public int compareTo(Object o) {
        // Casts before comparing, so an argument of another class raises ClassCastException
        // instead of returning an order.
        return compareWith((Puntura) o);
    }

    @Override
    public boolean equals(Object o) {
        if (o != null) {
            // A non-null object of another class is never equal.
            if (!(o instanceof Puntura)) return false;
            // Two instances whose labels differ only in case are equal here; hashCode folds case
            // and ignores flag and coordinates, so equal objects hash alike.
            return compareWith((Puntura) o) == 0;
        }
        return false;
    }

    /**
     * The string representation is always based on its label.
     */
    @Override
    public String toString() {
        return label;
    }

    @Override
    public int hashCode() {
        // Folds each character to upper case and then to lower case, so "Abc" and "aBC" hash
        // alike, matching compareToIgnoreCase in compareWith. The enum's identity hash is stable
        // only within one run.
        int h = 527;
        for (int i = 0; i < label.length(); i++)
            h = h * 31 + Character.toLowerCase(Character.toUpperCase(label.charAt(i)));
        h = h * 31 + tipo.hashCode();
        return h;
    }

    public String getLabel() {
        return label;
    }

    public Tipo getTipo() {
        return tipo;
    }

    public boolean isFlag() {
        return flag;
    }

    public double getXCoord() {
        return xCoord;
    }

    public double getYCoord() {
        return yCoord;
    }

    private String label;

    private Tipo tipo;

    private boolean flag;

    private double xCoord;

    private double yCoord;

    /**
     * Used only by the per-thread pool. The empty label and INDEFINITO type would fail validate,
     * which is not called here.
     */
    private Puntura() {
        label = "";
        tipo = Tipo.INDEFINITO;
        flag = false;
        xCoord = 0.0;
        yCoord = 0.0;
    }

    /**
     * Overwrites the label and tipo of the calling thread's shared instance and returns it, so a
     * reference kept from an earlier call on that thread sees the new values. Flag and coordinates
     * keep what the instance last held, and no validation runs.
     */
    public static Puntura obtain(String label, Tipo tipo) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(label);
            Asserts.assertNotNull(tipo);
        }
        Puntura p = pool.get();
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(p);
        }
        p.label = label;
        p.tipo = tipo;
        return p;
    }

    /**
     * Validation runs after every field is set and throws PunturaException for a null or empty
     * label, an INDEFINITO type or a coordinate equal to Integer.MIN_VALUE.
     */
    public Puntura(String label, Tipo tipo, boolean flag, double x, double y) {
        this.label = label;
        this.tipo = tipo;
        this.flag = flag;
        xCoord = x;
        yCoord = y;
        validate();
    }

    /**
     * Questo costruttore è usato per creare una puntura leggendo da CSV.  Sono accettati il formato 1
     * (senza coordinate) e il formato 2 (con coordinate).
     */
    @SneakyThrows
    public Puntura(CsvReader reader) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(reader);
        }
        // The leading integer is the record format. Format 1 carries type, label and flag and
        // leaves the coordinates at 0.0; format 2 adds x and y. Any other value raises
        // CsvException with the code as text.
        int code = reader.readInt();
        switch (code) {
            case 1:
                tipo = Tipo.fromCode(reader.readInt());
                label = reader.readString();
                flag = reader.readBoolean();
                break;
            case 2:
                tipo = Tipo.fromCode(reader.readInt());
                label = reader.readString();
                flag = reader.readBoolean();
                xCoord = reader.readDouble();
                yCoord = reader.readDouble();
                break;
            default:
                throw new CsvException(1, reader, Integer.toString(code));
        }
        // Validation here runs only with assertions enabled; otherwise an empty label or an
        // unknown type code is accepted as read.
        if (Asserts.isEnabled()) {
            validate();
            Asserts.assertTrue(tipo.ordinal() == tipo.code);
        }
    }

    public void writeTo(CsvWriter writer) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(writer);
            Asserts.assertTrue(tipo.ordinal() == tipo.code);
        }
        // The format marker is always 2, so coordinates are always written.
        writer.writeInt(2);
        writer.writeInt(tipo.ordinal());
        writer.writeString(label);
        writer.writeBoolean(flag);
        writer.writeDouble(xCoord);
        writer.writeDouble(yCoord);
    }

    @SneakyThrows
    private void validate() {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(label);
        }
        // Integer.MIN_VALUE is the sentinel for a missing coordinate, and each failure has its own
        // error code.
        if (label == null) throw new PunturaException(2002);
        if (label.equals("")) throw new PunturaException(2002);
        if (tipo == Tipo.INDEFINITO) throw new PunturaException(1001);
        if (xCoord == Integer.MIN_VALUE) throw new PunturaException(4003);
        if (yCoord == Integer.MIN_VALUE) throw new PunturaException(5004);
    }

    public double distanceTo(double x, double y) {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(xCoord != Integer.MIN_VALUE);
            Asserts.assertTrue(yCoord != Integer.MIN_VALUE);
            Asserts.assertTrue(x != Integer.MIN_VALUE);
            Asserts.assertTrue(y != Integer.MIN_VALUE);
        }
        // Euclidean distance: from (1, 1) to (4, 5) it is sqrt(9 + 16) = 5.
        return Math.sqrt((xCoord - x) * (xCoord - x) + (yCoord - y) * (yCoord - y));
    }

    public int compareWith(Puntura other) {
        if (Asserts.isEnabled()) {
            Asserts.assertNotNull(other);
        }
        // Orders by type ordinal first, so every MISURAZIONE precedes every INIEZIONE, and then by
        // label ignoring case. Flag and coordinates never affect the result.
        int d = tipo.ordinal() - other.tipo.ordinal();
        if (d == 0) {
            d = label.compareToIgnoreCase(other.label);
            if (d == 0)
                d = 0;
        }
        return d;
    }

    /**
     * Partendo dalla misurazione più recente, cerca la prima misurazione manuale la cui puntura dista al massimo
     * rmax dalle coordinate di questa puntura.  Per il tipo MISURAZIONE considera le misurazioni con un valore
     * glicemico, per il tipo INIEZIONE quelle con un'iniezione.
     */
    public DateT findMeasurementBefore(double rmax) {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(tipo != Tipo.INDEFINITO);
            Asserts.assertNotNull(label);
            Asserts.assertTrue(!label.equals(""));
            Asserts.assertTrue(rmax >= 0.0);
        }
        try {
            // Starts after the last record and steps backwards, so the first match is the most
            // recent one. The loop ends once the cursor reaches the first record.
            TableRecord r = TableMisurazioni.INSTANCE.cursorAtEnd();
            while (!TableMisurazioni.INSTANCE.isFirst(r)) {
                Misurazione m = (Misurazione) TableMisurazioni.INSTANCE.previous(r);
                switch (tipo) {
                    case MISURAZIONE:
                        if (m.getTipo() == Misurazione.TipoMisurazione.MANUALE ){
                            if(m.valoreIn(Misurazione.UnitaDiMisura.MG_DL) != Integer.MIN_VALUE) {
                                // A distance equal to rmax still matches because only a greater
                                // distance is rejected; with rmax 0, only identical coordinates
                                // match.
                                Puntura p = m.getPuntura();
                                if (p != null)
                                    if (!(p.distanceTo(xCoord, yCoord) > rmax))
                                        return m.getDate();
                            }
                        }
                        break;
                    case INIEZIONE:
                        // For injections, a manual measurement qualifies when it has a sensor
                        // value and an injection puncture within rmax.
                        if (m.getTipo() == Misurazione.TipoMisurazione.MANUALE )
                            if (m.getValoreSensore() != Integer.MIN_VALUE) {
                                Puntura p = m.getPunturaIniezione();
                                if (p != null)
                                    if (!(p.distanceTo(xCoord, yCoord) > rmax))
                                        return m.getDate();
                            }
                        break;
                    default:
                        if (Asserts.isEnabled()) {
                            Asserts.assertTrue(false);
                        }
                        break;
                }
            }
        } catch(TableTException e) {
            // A table error ends the search; unless the assertion stops execution, the method
            // returns null as if nothing matched.
            if (Asserts.isEnabled()) {
                Asserts.failWithMessage(false, e.getLocalizedMessage());
            }
        }
        return null;
    }

    /**
     * Trova la data dell'ultima iniezione fatta su questa puntura (se il tipo della puntura è INIEZIONE), risalendo
     * indietro fino alla distanza di 30 giorni.
     *
     * @return data dell'ultima iniezione su questa puntura, oppure 'null' se non trovata.
     */
    public DateT findInjectionDate() {
        if (Asserts.isEnabled()) {
            Asserts.assertTrue(tipo != Tipo.INDEFINITO);
            Asserts.assertNotNull(label);
            Asserts.assertTrue(label.compareToIgnoreCase("") != 0);
        }
        // Other types return null at once, without reading the table.
        if (tipo != Tipo.INIEZIONE) return null;
        // The walk stops at the first measurement dated before this bound, which is 30 days before
        // now.
        DateT min_date = DateT.now().minusDays(30.0);
        try {
            TableRecord rec = TableMisurazioni.INSTANCE.cursorAtEnd();
            while (!TableMisurazioni.INSTANCE.isFirst(rec)) {
                Misurazione m = (Misurazione) TableMisurazioni.INSTANCE.previous(rec);
                if (m.getDate().compareDate(min_date) < 0) break;
                // Records marked esclusa are skipped.
                if (m.isEsclusa()) continue;
                if (m.getValoreSensore() == Integer.MIN_VALUE) continue;
                // Case-sensitive match of the injection code against the label, unlike the
                // case-insensitive equals.
                if (m.getCodiceIniezione().compareTo(label) != 0) continue;
                return m.getDate();
            }
        } catch (TableTException e) {
            if (Asserts.isEnabled()) {
                Asserts.failWithMessage(false, e.getLocalizedMessage());
            }
        }
        return null;
    }

}
