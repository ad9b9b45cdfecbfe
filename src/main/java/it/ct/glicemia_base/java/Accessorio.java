/*
 * Models a consumable supply with a capacity per unit, a remaining amount, a count of consumed
 * units, an optional daily dose and duration, and a consumption kind. Integer.MIN_VALUE stands for
 * an unset value throughout. The public value constructor runs validate, and the with... methods
 * return new validated copies instead of changing the object. Instances are read from and written
 * to CSV in a versioned field order, and they are compared and hashed by name alone, ignoring
 * case. The usage estimates scan TableMisurazioni for matching readings or doses, and
 * findExpiryDate scans TableMisurazioniScorte.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvException;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.common.java.TimeT;

public class Accessorio implements Comparable<Accessorio> {

	private String nome;
	private Consumo consumo;
	private int capacita;
	private int residuo;
	private int consumato;
	private int dosaggioGiornaliero;
	private int durata;

	/**
	 * This is the shortest span between the first and last reading that dailyUsage accepts;
	 * shorter histories give no estimate.
	 */
	public static final TimeT MAX_GAP = new TimeT(5, 0, 0, 0);

	/**
	 * INSULINA counts insulin doses naming this supply and MISURAZIONE counts manual readings.
	 * Each code equals its ordinal, which writeTo relies on.
	 */
	public static enum Consumo {
		INDEFINITO(0), MISURAZIONE(1), INSULINA(2);

		private Consumo(int n) {
			code = n;
		}

		public final int code;
		public static Consumo fromCode(int code) {
			for (Consumo c: Consumo.values())
				if (c.code == code)
					return c;
			// Unknown codes map to INDEFINITO, which validate rejects.
			return INDEFINITO;
		}
	}

	/**
	 * Used only for the per-thread lookup instance from forName. Every field except durata starts
	 * at Integer.MIN_VALUE, and the instance is not validated.
	 */
	private Accessorio() {
		nome = "";
		consumo = Consumo.INDEFINITO;
		capacita = Integer.MIN_VALUE;
		residuo = Integer.MIN_VALUE;
		consumato = Integer.MIN_VALUE;
		dosaggioGiornaliero = Integer.MIN_VALUE;
		durata = 1;
	}

	/**
	 * Checks the fields in a fixed order and throws the AccessorioException code of the first
	 * failing check. capacita must be set and positive, while residuo and consumato only need to
	 * be set. dosaggioGiornaliero and durata may stay unset, but if set they must be positive. For
	 * example, capacita 0 fails with AC_ERR_INVALID_CAPACITA_ZERO.
	 */
	private void validate() {
		try {
			if (Asserts.isEnabled()) Asserts.assertNotNull(nome);

			if (nome == null)
				throw new AccessorioException(AccessorioException.AC_ERR_INVALID_NOME);

			if (nome.equals(""))
				throw new AccessorioException(AccessorioException.AC_ERR_INVALID_NOME);

			if (consumo == Consumo.INDEFINITO)
				throw new AccessorioException(AccessorioException.AC_ERR_INVALID_CONSUMO);

			if (capacita == Integer.MIN_VALUE)
				throw new AccessorioException(AccessorioException.AC_ERR_INVALID_CAPACITA);

			if (capacita <= 0)
				throw new AccessorioException(AccessorioException.AC_ERR_INVALID_CAPACITA_ZERO);

			if (residuo == Integer.MIN_VALUE)
				throw new AccessorioException(AccessorioException.AC_ERR_INVALID_RESIDUO);

			if (consumato == Integer.MIN_VALUE)
				throw new AccessorioException(AccessorioException.AC_ERR_INVALID_CONSUMATO);

			if (dosaggioGiornaliero != Integer.MIN_VALUE && dosaggioGiornaliero <= 0)
				throw new AccessorioException(AccessorioException.AC_ERR_INVALID_DOSAGGIO_GIORNALIERO);

			if (durata != Integer.MIN_VALUE && durata <= 0)
				throw new AccessorioException(AccessorioException.AC_ERR_INVALID_DURATA);
		} catch (Throwable t) {
			// The failure propagates to whoever called validate, so a constructor that calls it
			// fails instead of returning an invalid object.
			throw sneakyThrow(t);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * The aquisizione parameter becomes capacita, and validate runs last, after every field is
	 * assigned.
	 */
	public Accessorio(String name, Consumo tipo_consumo, int aquisizione, int residuo_prima, int consumato_prima, int dosaggio_giornaliero, int durata) {
		nome = name;
		consumo = tipo_consumo;
		capacita = aquisizione;
		residuo = residuo_prima;
		consumato = consumato_prima;
		dosaggioGiornaliero = dosaggio_giornaliero;
		this.durata = durata;
		validate();
	}

	/**
	 * Version written by writeTo. Version 1 data lacks the dose and duration fields.
	 */
	private static final int VERSION = 2;

	private static final int VERSION_1 = 1;

	/**
	 * Reads a leading version number, then the fields in the order writeTo writes them. Version 1
	 * data leaves dosaggioGiornaliero and durata unset. Any other version raises CsvException
	 * carrying the version text.
	 */
	public Accessorio(CsvReader cr) {
		try {
			int version = cr.readInt();
			switch (version) {

			case Accessorio.VERSION_1:

				nome = cr.readString();
				capacita = cr.readInt();
				consumato = cr.readInt();
				consumo = Consumo.fromCode(cr.readInt());
				residuo = cr.readInt();
				dosaggioGiornaliero = Integer.MIN_VALUE;
				durata = Integer.MIN_VALUE;
				break;

			case Accessorio.VERSION:
				nome = cr.readString();
				capacita = cr.readInt();
				consumato = cr.readInt();
				consumo = Consumo.fromCode(cr.readInt());
				residuo = cr.readInt();
				dosaggioGiornaliero = cr.readInt();
				durata = cr.readInt();
				break;

			default:
				throw new CsvException(1, cr, Integer.toString(version));
			}

			// Here validation runs only when assertions are enabled.
			if (Asserts.isEnabled()) {
				Asserts.assertTrue(consumo.ordinal() == consumo.code);
				validate();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * The field order must stay identical to the VERSION branch of the CSV constructor. consumo is
	 * written as its ordinal, which matches Consumo.code as asserted.
	 */
	public void writeTo(CsvWriter cr) {

		if (Asserts.isEnabled()) Asserts.assertTrue(consumo.ordinal() == consumo.code);
		cr.writeInt(VERSION);
		cr.writeString(nome);
		cr.writeInt(capacita);
		cr.writeInt(consumato);
		cr.writeInt(consumo.ordinal());
		cr.writeInt(residuo);
		cr.writeInt(dosaggioGiornaliero);
		cr.writeInt(durata);
	}

	public int getConsumato() {
		return consumato;
	}

	public int getResiduo() {
		return residuo;
	}

	/**
	 * Each thread gets one reusable Accessorio, created on first use.
	 */
	private static final ThreadLocal<Accessorio> pool = new ThreadLocal<Accessorio>() {
		@Override
		protected Accessorio initialValue() { return create(); }
		protected Accessorio create() { return new Accessorio(); }
	};

	/**
	 * Returns the calling thread's shared instance with only its name replaced, for lookups where
	 * equality and hashing depend on the name alone. A later call on the same thread renames that
	 * same object, so the result should not be kept.
	 */
	public static Accessorio forName(String name) {
		Accessorio a = pool.get();
		a.nome = name;
		return a;
	}

	public int getCapacita() {
		return capacita;
	}

	public String getName() {
		return nome;
	}

	public Consumo getConsumo() {
		return consumo;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		// Each character goes through upper then lower case, so names that differ only in case
		// hash alike. For example, "Ab" gives 31*17+97 = 624, then 31*624+98 = 19442, the same as
		// "aB".
		for (int i = 0; i < nome.length(); i++)
			result = prime * result + Character.toLowerCase(Character.toUpperCase(nome.charAt(i)));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (!(obj instanceof Accessorio))
			return false;
		// Equality compares names only, ignoring case, and hashCode folds case the same way.
		return compareTo((Accessorio) obj) == 0;
	}

	public int compareTo(Accessorio o) {
		return compareByName(o);
	}

	/**
	 * Case-insensitive name order; compareTo and equals both route here.
	 */
	public int compareByName(Accessorio o) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(nome);
			Asserts.assertNotNull(o.nome);
		}

		return nome.compareToIgnoreCase(o.nome);
	}

	/**
	 * Returns a copy with consumato raised by additional; zero or Integer.MIN_VALUE returns this
	 * unchanged.
	 */
	public Accessorio withConsumedAdded(int additional) {
		if (Asserts.isEnabled()) {
			Asserts.assertTrue(additional != 0);
			Asserts.assertTrue(additional != Integer.MIN_VALUE);
		}
		if (additional == 0 || additional == Integer.MIN_VALUE)
			return this;
		return new Accessorio(nome, consumo, capacita, residuo, consumato + additional, dosaggioGiornaliero, durata);
	}

	/**
	 * Moves multiplier whole units from residuo into consumato. residuo drops by capacita times
	 * multiplier and consumato rises by multiplier, so residuo plus consumato times capacita stays
	 * constant. For example, capacita 50, residuo 120, consumato 0 and multiplier 2 give residuo
	 * 20 and consumato 2, still 120 in total.
	 */
	public Accessorio withScaledUsage(int multiplier) {
		if (Asserts.isEnabled()) {
			Asserts.assertTrue(multiplier != 0);
			Asserts.assertTrue(multiplier != Integer.MIN_VALUE);
		}
		if (multiplier == 0 || multiplier == Integer.MIN_VALUE)
			return this;
		return new Accessorio(
				nome, consumo, capacita,
				capacita == Integer.MIN_VALUE ?
						residuo : residuo - capacita * multiplier, consumato + multiplier, dosaggioGiornaliero, durata);
	}

	/**
	 * Subtracts multiplier directly from residuo and leaves consumato as is.
	 */
	public Accessorio withRemainingReduced(int multiplier) {
		if (Asserts.isEnabled()) {
			Asserts.assertTrue(multiplier != 0);
			Asserts.assertTrue(multiplier != Integer.MIN_VALUE);
		}
		if (multiplier == 0 || multiplier == Integer.MIN_VALUE)
			return this;
		return new Accessorio(nome, consumo, capacita, residuo - multiplier, consumato, dosaggioGiornaliero, durata);
	}

	/**
	 * Scans every reading from oldest to newest. first and last span all readings, including
	 * skipped ones, while count includes only matches. Returns count divided by the span in days;
	 * for example, 30 matches over 10 days gives 3.0.
	 */
	public double dailyUsage() { // utilizzo giornaliero secondo lo storico delle misurazioni
		DateT first = null;
		DateT last = null;
		int count = 0;
		try {
			switch (consumo) {
			case INSULINA:
				for (TableRecord cr = TableMisurazioni.INSTANCE.cursorAtStart(); !TableMisurazioni.INSTANCE.isLast(cr); ) {
					Misurazione m = (Misurazione) TableMisurazioni.INSTANCE.next(cr);
					if (first == null) first = m.getDate();
					last = m.getDate();
					// An insulin dose counts only when its entry also has a sensor value and its
					// accessory name matches exactly, including case.
					if (m.getValoreSensore() == Integer.MIN_VALUE)
						continue;
					Insulina ins = m.getInsulina();
					if (ins != null && ins.getAccessorioName().equals(nome))
						count++;
				}
				break;

			case MISURAZIONE:
				for (TableRecord cr = TableMisurazioni.INSTANCE.cursorAtStart(); !TableMisurazioni.INSTANCE.isLast(cr); ) {
					Misurazione m = (Misurazione) TableMisurazioni.INSTANCE.next(cr);
					if (first == null) first = m.getDate();
					last = m.getDate();
					if (m.valoreCorrettoIn(Misurazione.UnitaDiMisura.MG_DL) == Integer.MIN_VALUE)
						continue;
					// Only manual readings with a corrected mg/dL value are counted.
					if (m.getTipo() == Misurazione.TipoMisurazione.MANUALE)
						count++;
				}
				break;

			default:
				break;
			}

		} catch (TableTException t) {
			if (Asserts.isEnabled()) Asserts.failWithMessage(false, t.getLocalizedMessage());
		}

		// Zero matches, which also covers the INDEFINITO kind and an empty table, yield
		// Integer.MIN_VALUE. So does a span shorter than MAX_GAP.
		if (count == 0)
			return Integer.MIN_VALUE;
		if (first == null)
			return Integer.MIN_VALUE;
		if (Asserts.isEnabled()) Asserts.assertNotNull(last);
		TimeT diff = last.difference(first);
		if (diff.compare(MAX_GAP) < 0)
			return Integer.MIN_VALUE;
		return count / diff.toDays();
	}

	/**
	 * Computed as capacita times dosaggioGiornaliero, divided by durata months of 365/12 days. For
	 * example, capacita 100, dose 2 and durata 1 give 200 / 30.4167, about 6.58. An unset dose or
	 * duration gives Integer.MIN_VALUE.
	 */
	public double monthlyRate() { // rapporto d'uso mensile
		if (Asserts.isEnabled()) Asserts.assertTrue(capacita != Integer.MIN_VALUE);

		if (dosaggioGiornaliero == Integer.MIN_VALUE)
			return Integer.MIN_VALUE;

		if (durata == Integer.MIN_VALUE)
			return Integer.MIN_VALUE;

		return (double) capacita * dosaggioGiornaliero / ((365.0 / 12) * durata);
	}

	/**
	 * The effective stock is residuo plus consumato whole units of capacita, divided by how far
	 * observed daily usage exceeds monthlyRate. For example, residuo 20, consumato 2 and capacita
	 * 50 give 120; with usage 5 and rate 3 the result is 60. Any unset input, or usage not above
	 * the rate, gives Integer.MIN_VALUE.
	 */
	public double estimateDaysLeft() {
		if (getResiduo() == Integer.MIN_VALUE) return Integer.MIN_VALUE;
		if (getConsumato() == Integer.MIN_VALUE) return Integer.MIN_VALUE;
		if (getCapacita() == Integer.MIN_VALUE) return Integer.MIN_VALUE;

		int residuoEffettivo = getResiduo() + (getConsumato() * getCapacita());
		double usoGiornaliero = dailyUsage();
		double rapportoUso = monthlyRate();

		if (usoGiornaliero == Integer.MIN_VALUE || rapportoUso == Integer.MIN_VALUE) return Integer.MIN_VALUE;

		if (usoGiornaliero <= rapportoUso) return Integer.MIN_VALUE;
		return residuoEffettivo / (usoGiornaliero - rapportoUso);
	}

	/**
	 * Walks the supply records newest first and returns the date of the latest ACCESSORIO record
	 * for this name, ignoring case, whose quantity is zero or less. Returns null if none is found
	 * or the table read fails.
	 */
	public DateT findExpiryDate() {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(nome);
			Asserts.assertTrue(!nome.equals(""));
		}
		try {
			for (TableRecord cr = TableMisurazioniScorte.INSTANCE.cursorAtEnd(); !TableMisurazioniScorte.INSTANCE.isFirst(cr); ) {
				MisurazioneScorta a = (MisurazioneScorta) TableMisurazioniScorte.INSTANCE.previous(cr);
				if (a.getTipo() != MisurazioneScorta.TipoScorta.ACCESSORIO)
					continue;
				if (a.getNome().compareToIgnoreCase(nome) != 0)
					continue;
				if (a.getQuantita() > 0)
					continue;

				return a.getDate();
			}
		} catch (TableTException t) {
			if (Asserts.isEnabled()) Asserts.failWithMessage(false, t.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Adds to now a TimeT built from residuo divided by dailyUsage, or returns null when usage
	 * cannot be estimated.
	 */
	public DateT findEndDate() {
		Asserts.assertTrue(getResiduo() != Integer.MIN_VALUE);
		double u = dailyUsage();
		if (u == Integer.MIN_VALUE)
			return null;
		TimeT tt = new TimeT(getResiduo() / u);
		return DateT.now().plus(tt);
	}

	@Override
	public String toString() {
		return nome;
	}

	public int getDosaggioGiornaliero() {
		return dosaggioGiornaliero;
	}

	public int getDurata() {
		return durata;
	}
}
