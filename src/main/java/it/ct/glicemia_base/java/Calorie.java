/*
 * Holds one named entry: a name, code, description, group, quantity, notes and one value per
 * Nutriente, where Integer.MIN_VALUE marks any number as unset. Entries are built directly, read
 * from CSV in any of five versioned layouts, or taken by name from a per-thread shared instance.
 * write always emits the fifth layout, which the CSV constructor reads back field for field.
 * computeAmount scales a stored nutrient value by the quantity, and Nutriente's minimumFor and
 * maximumFor turn a calorie intake into linear intake bounds. Equality, ordering and hashing
 * depend only on the name, compared ignoring case.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvException;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.NumericFormat;
import it.ct.common.java.TimeT;

import java.util.Arrays;

/**
 * Raw Comparable: compareTo casts its argument to Calorie, and the ordering agrees with equals
 * because both go through compareByName.
 */
public class Calorie implements Comparable {
	// formats used to display values
	public static final NumericFormat kcalFormat = new NumericFormat("#,##0", "Kcal");
	public static final NumericFormat gramFormat = new NumericFormat("#,##0", "g");
	public static final NumericFormat percentFormat = new NumericFormat("#,##0.##", "%");
	public static final NumericFormat milligramFormat = new NumericFormat("#,##0", "mg");
	public static final NumericFormat microgramFormat = new NumericFormat("#,##0", "mcg");
	public static final NumericFormat millilitreFormat = new NumericFormat("#,##0", "mL");
	public static final NumericFormat iuFormat = new NumericFormat("#,##0.###", "IU");
	public static final NumericFormat kcalPerKgFormat = new NumericFormat("#,##0.###", "Kcal/Kg");
	// formats used to edit values, with decimal precision
	public static final NumericFormat kcalDecimalFormat = new NumericFormat("#,##0.###", "Kcal");
	public static final NumericFormat gramDecimalFormat = new NumericFormat("#,##0.###", "g");
	public static final NumericFormat percentDecimalFormat = new NumericFormat("#,##0.##", "%");
	public static final NumericFormat milligramDecimalFormat = new NumericFormat("#,##0.###", "mg");
	public static final NumericFormat microgramDecimalFormat = new NumericFormat("#,##0.###", "mcg");
	public static final NumericFormat millilitreDecimalFormat = new NumericFormat("#,##0.###", "mL");
	public static final NumericFormat iuDecimalFormat = new NumericFormat("#,##0.###", "IU");
	public static final NumericFormat kcalPerKgDecimalFormat = new NumericFormat("#,##0.###", "Kcal/Kg");

	/**
	 * A limit of Integer.MIN_VALUE or a null time means the group sets none. Each code here equals
	 * the constant's ordinal, so fromCode(g.ordinal()) returns g.
	 */
	public enum Gruppo {
		INDEFINITO(0, Integer.MIN_VALUE, Integer.MIN_VALUE, null, null),
		FARINACEI(1, Integer.MIN_VALUE, Integer.MIN_VALUE, new TimeT(0, 0, 15, 0), new TimeT(0, 4, 0, 0)),
		CARNI_PESCE_UOVA_LEGUMI(2, Integer.MIN_VALUE, Integer.MIN_VALUE, new TimeT(0, 0, 15, 0), new TimeT(0, 5, 0, 0)),
		LATTE_YOGURT_FORMAGGI(3, Integer.MIN_VALUE, Integer.MIN_VALUE, new TimeT(0, 0, 15, 0), new TimeT(0, 3, 0, 0)),
		VERDURA(4, 60, 120, new TimeT(0, 0, 15, 0), new TimeT(0, 4, 0, 0)),
		FRUTTA(5, 200, 250, new TimeT(0, 0, 15, 0), new TimeT(0, 4, 0, 0)),
		DOLCI_ALCOOL_CONDIMENTI(6, Integer.MIN_VALUE, Integer.MIN_VALUE, new TimeT(0, 0, 15, 0), new TimeT(0, 2, 0, 0)),
		MEDICINALI(7, Integer.MIN_VALUE, Integer.MIN_VALUE, null, null),
		ATTIVITA_FISICA(8, Integer.MIN_VALUE, -150, null, null),
		BEVANDE(9, Integer.MIN_VALUE, Integer.MIN_VALUE, new TimeT(0, 0, 15, 0), new TimeT(0, 3, 0, 0));

		private final int code;
		private final double lowerLimit;
		private final double upperLimit;
		private final TimeT minTime;
		private final TimeT maxTime;

		Gruppo(int theCode, double theLowerLimit, double theUpperLimit, TimeT theMinTime, TimeT theMaxTime) {
			code = theCode;
			lowerLimit = theLowerLimit;
			upperLimit = theUpperLimit;
			minTime = theMinTime;
			maxTime = theMaxTime;
		}

		public double getLowerLimit() {
			return lowerLimit;
		}

		public double getUpperLimit() {
			return upperLimit;
		}

		public TimeT getMinTime() {
			return minTime;
		}

		public TimeT getMaxTime() {
			return maxTime;
		}

		/**
		 * Linear search over the constants; a code matching none, such as 10 or -1, gives
		 * INDEFINITO instead of throwing, unlike indexing values() directly.
		 */
		public static Gruppo fromCode(int theCode) {
			for (Gruppo g : Gruppo.values()) {
				if (g.code == theCode) {
					return g;
				}
			}
			return INDEFINITO;
		}
	}

	/**
	 * Every values array is indexed by ordinal, and the CSV layouts store values by position, so
	 * reordering constants or inserting one before existing ones would change which stored
	 * position each nutrient reads.
	 */
	public enum Nutriente {
		// Calorie and nutrients
		CALORIE(0, kcalFormat, kcalDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, 2000.0, 0.0),
		CARBOIDRATI(1, gramFormat, gramDecimalFormat, TimeT.ofMinutes(20), TimeT.ofMinutes(90), 0.0, 0.1375, 0.0, 0.15),
		GRASSI(2, gramFormat, gramDecimalFormat, null, null, 0.0, 1 / 36d, 0.0, 1 / 30d),
		PROTEINE(3, gramFormat, gramDecimalFormat, null, null, 0.0, 0.0375, 0.0, 0.05),
		// Special nutrients
		CARICO_GLICEMICO(4, percentFormat, percentDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		ACQUA(5, millilitreFormat, millilitreDecimalFormat, null, null, 1500.0, 0.0, Integer.MIN_VALUE, Integer.MIN_VALUE),
		// Carbohydrates
		CARBOIDRATI_ZUCCHERI(6, gramFormat, gramDecimalFormat, TimeT.ofMinutes(20), TimeT.ofMinutes(90), Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		// Fats
		GRASSI_SATURI(7, gramFormat, gramDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		GRASSI_MONOINSATURI(8, gramFormat, gramDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		GRASSI_POLINSATURI(9, gramFormat, gramDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		// Other nutrients
		FIBRE(10, gramFormat, gramDecimalFormat, null, null, 40, 0.0, Integer.MIN_VALUE, Integer.MIN_VALUE),
		CENERI(11, gramFormat, gramDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		COLESTEROLO(12, milligramFormat, milligramDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, 300.0, 0.0),
		SODIO(13, milligramFormat, milligramDecimalFormat, null, null, 500.0, 0.0, 2400.0, 0.0),
		// Sugars
		ZUCCHERI_FRUTTOSIO(14, gramFormat, gramDecimalFormat, TimeT.ofMinutes(20), TimeT.ofMinutes(90), Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		ZUCCHERI_GALATTOSIO(15, gramFormat, gramDecimalFormat, TimeT.ofMinutes(20), TimeT.ofMinutes(90), Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		ZUCCHERI_GLUCOSIO(16, gramFormat, gramDecimalFormat, TimeT.ofMinutes(20), TimeT.ofMinutes(90), Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		ZUCCHERI_MALTOSIO(17, gramFormat, gramDecimalFormat, TimeT.ofMinutes(20), TimeT.ofMinutes(90), Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		ZUCCHERI_SACCAROSIO(18, gramFormat, gramDecimalFormat, TimeT.ofMinutes(20), TimeT.ofMinutes(90), Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		ZUCCHERI_LATTOSIO(19, gramFormat, gramDecimalFormat, TimeT.ofMinutes(20), TimeT.ofMinutes(90), Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		// Vitamins
		CAROTENTE_ALFA(20, microgramFormat, microgramDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		CAROTENE_BETA(21, microgramFormat, microgramDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		VITAMINA_A(22, iuFormat, iuDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		VITAMINA_A_RAE(23, microgramFormat, microgramDecimalFormat, null, null, 700.0, 0.0, Integer.MIN_VALUE, Integer.MIN_VALUE),
		VITAMINA_B12(24, microgramFormat, microgramDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		VITAMINA_B12_ADD(25, microgramFormat, microgramDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		VITAMINA_B6(26, milligramFormat, milligramDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		VITAMINA_C(27, milligramFormat, milligramDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		VITAMINA_D(28, iuFormat, iuDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		VITAMINA_E(29, milligramFormat, milligramDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		VITAMINA_E_ADD(30, milligramFormat, milligramDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		VITAMINA_K(31, microgramFormat, microgramDecimalFormat, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		// Other sources of calories
		CALORIE_METS(32, kcalPerKgFormat, kcalPerKgDecimalFormat, TimeT.ofHours(4), TimeT.ofHours(16), Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
		// additional carbs and fats
		OMEGA_3(33, gramFormat, gramDecimalFormat, null, null, 2.0, 0.0, 9.0, 0.0),
		OMEGA_6(34, gramFormat, gramDecimalFormat, null, null, 9.0, 0.0, 18.0, 0.0);

		private final int index;
		private final NumericFormat unitFormat;
		private final NumericFormat editFormat;
		public final TimeT minDuration;
		public final TimeT maxDuration;

		/**
		 * Coefficients of the linear bounds base + slope * calories; Integer.MIN_VALUE in either
		 * term of a bound makes it absent, and a slope of 0 gives a fixed amount, as with SODIO's
		 * 500 to 2400.
		 */
		private final double minBase;
		private final double minSlope;
		private final double maxBase;
		private final double maxSlope;

		Nutriente(int theIndex, NumericFormat theUnitFormat, NumericFormat theEditFormat, TimeT theMinDuration, TimeT theMaxDuration,
				double theMinBase, double theMinSlope, double theMaxBase, double theMaxSlope) {
			index = theIndex;
			unitFormat = theUnitFormat;
			// Only the editing format is switched to EDIT output; the unit format is kept as
			// passed.
			editFormat = theEditFormat.withOutput(NumericFormat.Output.EDIT);
			minDuration = theMinDuration;
			maxDuration = theMaxDuration;
			minBase = theMinBase;
			minSlope = theMinSlope;
			maxBase = theMaxBase;
			maxSlope = theMaxSlope;
		}

		/**
		 * Returns the minimum amount of nutrient for the given calorie intake
		 * @param calories Calorie intake
		 * @return Minimum nutrient intake, or Integer.MIN_VALUE when a term is unset
		 */
		public double minimumFor(double calories) {
			// Example: CARBOIDRATI at 2000 kcal gives 0 + 0.1375 * 2000 = 275, and GRASSI gives
			// 2000 / 36, about 55.6; CALORIE has no minimum, so it returns the sentinel for any
			// intake.
			return calories == Integer.MIN_VALUE || minBase == Integer.MIN_VALUE || minSlope == Integer.MIN_VALUE
					? Integer.MIN_VALUE : minBase + minSlope * calories;
		}

		/**
		 * Returns the maximum amount of nutrient for the given calorie intake
		 * @param calories Calorie intake
		 * @return Maximum nutrient intake, or Integer.MIN_VALUE when a term is unset
		 */
		public double maximumFor(double calories) {
			// Example: CARBOIDRATI at 2000 kcal gives 0.15 * 2000 = 300, while CALORIE has a slope
			// of 0 and returns its base of 2000 for any set intake.
			return calories == Integer.MIN_VALUE || maxBase == Integer.MIN_VALUE || maxSlope == Integer.MIN_VALUE
					? Integer.MIN_VALUE : maxBase + maxSlope * calories;
		}

		public NumericFormat getUnitFormat() {
			return unitFormat;
		}

		public NumericFormat getEditFormat() {
			return editFormat;
		}
	}

	// properties
	private String name;
	private String code;
	private String description;
	private Gruppo group;
	/**
	 * Integer.MIN_VALUE when unset; otherwise validate requires it to be above 0.
	 */
	private double quantity;
	private String notes;
	/**
	 * One slot per Nutriente by ordinal; an unset slot holds Integer.MIN_VALUE.
	 */
	private double[] values;

	/**
	 * New array sized to the Nutriente count with every slot at the unset sentinel; the CSV reader
	 * starts from it, so nutrients that a layout does not supply stay unset.
	 */
	public static double[] emptyValues() {
		double[] result = new double[Nutriente.values().length];
		for (int nutrient = 0; nutrient < Nutriente.values().length; nutrient++) {
			result[nutrient] = Integer.MIN_VALUE;
		}
		return result;
	}

	/**
	 * Returns the single instance kept for the calling thread with only its name replaced, so
	 * repeated calls on one thread return the same object and change the name seen through earlier
	 * results. Its other fields keep the private constructor's defaults, since nothing else
	 * assigns them.
	 */
	public static Calorie forName(String name) {
		Calorie c = instancePool.get();
		c.name = name;
		return c;
	}

	/**
	 * Builds one Calorie per thread, lazily on that thread's first get, through initialValue.
	 */
	private static final ThreadLocal<Calorie> instancePool = new ThreadLocal<Calorie>() {
		protected Calorie create() {
			return new Calorie();
		}

		@Override
		protected Calorie initialValue() {
			return create();
		}
	};

	/**
	 * Defaults used only by the per-thread instance; validate is not run here, and the empty
	 * strings would fail it.
	 */
	private Calorie() {
		this.name = "";
		this.code = "";
		this.description = "";
		this.group = Gruppo.INDEFINITO;
		this.quantity = Integer.MIN_VALUE;
		this.notes = "";
		this.values = emptyValues();
	}

	/**
	 * Stores the caller's array itself, not a copy, so later writes through that array show
	 * through; validate then rejects missing or empty strings, a wrong array length and
	 * out-of-range numbers.
	 */
	public Calorie(String theName, String theCode, String theDescription, Gruppo theGroup, double theQuantity, String theNotes,
			double[] theValues) {
		name = theName;
		code = theCode;
		description = theDescription;
		group = theGroup;
		quantity = theQuantity;
		notes = theNotes;
		values = theValues;
		validate();
	}

	/**
	 * Reads one entry in the layout that its leading version number names. Any failure from the
	 * reader, checked or not, is rethrown unchanged.
	 */
	public Calorie(CsvReader r) {
		try {
			// Version detection
			int version = r.readInt();
			// fill with null values
			values = emptyValues();
			// read properties based on version
			switch (version) {
			case 1:
				if (Asserts.isEnabled()) {
					Asserts.assertTrue(Nutriente.values().length >= 20);
				}
				// name, group, code, description, quantity
				name = r.readString();
				// Version 1 stores the group as an ordinal, so an out-of-range number throws
				// ArrayIndexOutOfBoundsException instead of falling back to INDEFINITO.
				group = Gruppo.values()[r.readInt()];
				code = r.readString();
				description = r.readString();
				quantity = r.readDouble();
				notes = "";
				// Only the first 20 nutrients are kept, and CALORIE_METS stays unset in this
				// layout.
				for (int v = 0; v < 20; v++) {
					values[v] = r.readDouble();
				}
				// skip values 20 to 149, no longer used
				for (int v = 20; v < 150; v++) {
					r.readDouble();
				}
				break;
			case 2:
				if (Asserts.isEnabled()) {
					Asserts.assertTrue(Nutriente.values().length >= 20);
				}
				// name, group, code, description, quantity
				name = r.readString();
				// From version 2 the group is a code, so an unknown one becomes INDEFINITO.
				group = Gruppo.fromCode(r.readInt());
				code = r.readString();
				description = r.readString();
				quantity = r.readDouble();
				notes = "";
				// CALORIE_METS arrives as its own field before the 20 positional values; those
				// stop below its slot 32, so they do not overwrite it.
				values[Nutriente.CALORIE_METS.ordinal()] = r.readDouble();
				for (int v = 0; v < 20; v++) {
					values[v] = r.readDouble();
				}
				break;
			case 3:
				if (Asserts.isEnabled()) {
					Asserts.assertTrue(Nutriente.values().length >= 20);
				}
				// name, group, code, description, quantity, notes
				name = r.readString();
				group = Gruppo.fromCode(r.readInt());
				code = r.readString();
				description = r.readString();
				quantity = r.readDouble();
				values[Nutriente.CALORIE_METS.ordinal()] = r.readDouble();
				// Version 3 differs from version 2 only by the notes that follow the CALORIE_METS
				// field.
				notes = r.readString();
				for (int v = 0; v < 20; v++) {
					values[v] = r.readDouble();
				}
				break;
			case 4:
				if (Asserts.isEnabled()) {
					Asserts.assertTrue(Nutriente.values().length >= 32);
				}
				// name, group, code, description, quantity, notes
				name = r.readString();
				group = Gruppo.fromCode(r.readInt());
				code = r.readString();
				description = r.readString();
				quantity = r.readDouble();
				values[Nutriente.CALORIE_METS.ordinal()] = r.readDouble();
				notes = r.readString();
				// Positions 0 to 31 stop just short of CALORIE_METS, so the separate field read
				// above keeps that slot.
				for (int v = 0; v < 32; v++) {
					values[v] = r.readDouble();
				}
				break;
			case 5:
				if (Asserts.isEnabled()) {
					Asserts.assertTrue(Nutriente.values().length >= 35);
				}
				// name, group, code, description, quantity, notes
				name = r.readString();
				// Version 5 has no separate CALORIE_METS field: it arrives as position 32 of the
				// 35 values, and the group is an ordinal again, matching write.
				group = Gruppo.values()[r.readInt()];
				code = r.readString();
				description = r.readString();
				quantity = r.readDouble();
				notes = r.readString();
				for (int v = 0; v < 35; v++) {
					values[v] = r.readDouble();
				}
				break;
			default:
				// An unrecognised version throws CsvException carrying the version number as text.
				throw new CsvException(1, r, Integer.toString(version));
			}
			// Validation runs here only while asserts are enabled, so with asserts off an entry
			// read from CSV may keep empty strings or negative values.
			if (Asserts.isEnabled()) {
				validate();
			}
		} catch (Throwable t) {
			// sneakyThrow itself rethrows the original throwable; the throw keyword here only
			// satisfies the compiler.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Checks run in a fixed order, and the first failure throws a CalorieException whose
	 * identifier names the field. The null check and the empty check on one field share an
	 * identifier, so a null name and an empty name both give 1001.
	 */
	private void validate() {
		try {
			if (Asserts.isEnabled()) {
				Asserts.assertNotNull(name);
				Asserts.assertNotNull(code);
				Asserts.assertNotNull(description);
				Asserts.assertNotNull(notes);
				Asserts.assertNotNull(values);

				Asserts.assertTrue(values.length == Nutriente.values().length);
			}
			if (name == null) {
				throw new CalorieException(1001);
			}
			if (code == null) {
				throw new CalorieException(3004);
			}
			if (description == null) {
				throw new CalorieException(4006);
			}
			if (values == null) {
				throw new CalorieException(7009);
			}
			if (name.equals("")) {
				throw new CalorieException(1001);
			}
			if (code.equals("")) {
				throw new CalorieException(3004);
			}
			if (description.equals("")) {
				throw new CalorieException(4006);
			}
			if (values.length != Nutriente.values().length) {
				throw new CalorieException(7010);
			}
			// quantity OK when unset (Integer.MIN_VALUE) or strictly positive
			if ((quantity != Integer.MIN_VALUE) && (quantity <= 0)) {
				throw new CalorieException(5007);
			}
			// nutrients OK when unset (Integer.MIN_VALUE) or greater or equal to 0
			for (Nutriente n : Nutriente.values()) {
				if ((values[n.ordinal()] != Integer.MIN_VALUE) && (values[n.ordinal()] < 0)) {
					// The exception carries the nutrient and its value; for example CENERI at -2
					// gives 7012 with those two.
					throw new CalorieException(7012, n, values[n.ordinal()]);
				}
			}
			// calorie values require ATTIVITA_FISICA
			if ((values[Nutriente.CALORIE_METS.ordinal()] != Integer.MIN_VALUE)
					&& (values[Nutriente.CALORIE_METS.ordinal()] != 0) && (group != Gruppo.ATTIVITA_FISICA)) {
				// Unset and 0 are allowed in any group, and negatives already failed above, so
				// only a positive CALORIE_METS outside ATTIVITA_FISICA reaches this throw.
				throw new CalorieException(7008);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns the stored value times quantity, or the sentinel when either one is unset; for
	 * example a value of 0.5 with a quantity of 80 gives 40.
	 */
	public double computeAmount(Nutriente nutriente) {
		double result;
		double mets;
		if (values[nutriente.ordinal()] == Integer.MIN_VALUE) {
			result = Integer.MIN_VALUE;
		} else if (quantity == Integer.MIN_VALUE) {
			result = Integer.MIN_VALUE;
		} else {
			result = values[nutriente.ordinal()] * quantity;
			if (Asserts.isEnabled()) {
				Asserts.assertTrue(result >= 0.0);
			}
			// compute energy expenditure when needed
			if ((nutriente == Nutriente.CALORIE_METS) && (result > 0.0)) {
				mets = TableMisurazioni.INSTANCE.readableEntries();
				if (mets == Integer.MIN_VALUE) {
					result = Integer.MIN_VALUE;
				} else {
					if (Asserts.isEnabled()) {
						Asserts.assertTrue(mets >= 30.0);
						Asserts.assertTrue(mets <= 250.0);
					}
					result = result * mets;
					if (Asserts.isEnabled()) {
						Asserts.assertTrue(result >= 0);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Case-insensitive order by name; a null argument or a null name on either side throws
	 * NullPointerException.
	 */
	public int compareByName(Calorie that) {
		return (name.compareToIgnoreCase(that.name));
	}

	/**
	 * A non-Calorie argument is never equal.
	 */
	@Override
	public boolean equals(Object obj) {
		// Only the name counts, so entries that differ in every other field are equal when their
		// names match ignoring case.
		if (obj != null) {
			// check for same type
			if (!(obj instanceof Calorie)) {
				return false;
			}
			// two Calorie are considered the same when their names are
			return (compareByName((Calorie) obj) == 0);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes only the name ignoring case, as equals compares; hashed collections rely on
		// hashCode agreeing with equals.
		int result = 17;
		// Steps by code point so that a surrogate pair is folded as one character.
		for (int i = 0; i < name.length(); ) {
			int cp = name.codePointAt(i);
			result = 31 * result + Character.toLowerCase(Character.toUpperCase(cp));
			i += Character.charCount(cp);
		}
		return (result);
	}

	@Override
	public int compareTo(Object obj) {
		// An argument that is not a Calorie throws ClassCastException.
		return (compareByName((Calorie) obj));
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Always writes version 5: the group as an ordinal, then the 35 values in ordinal order. These
	 * are the same fields, in the same order, that case 5 of the CSV constructor reads.
	 */
	public void write(CsvWriter w) {
		if (Asserts.isEnabled()) {
			Asserts.assertTrue(group.ordinal() == group.ordinal());
			Asserts.assertTrue(Nutriente.values().length >= 35);
		}
		// Current version is 5
		w.writeInt(5);
		// name, group, code, description, quantity, notes
		w.writeString(name);
		w.writeInt(group.ordinal());
		w.writeString(code);
		w.writeString(description);
		w.writeDouble(quantity);
		w.writeString(notes);
		for (int v = 0; v < 35; v++) {
			w.writeDouble(values[v]);
		}
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public Gruppo getGroup() {
		return group;
	}

	/**
	 * May return Integer.MIN_VALUE for an unset nutrient, so check for it before using the number
	 * in arithmetic.
	 */
	public double getNutrientValue(Nutriente nutriente) {
		return values[nutriente.ordinal()];
	}

	public String getNotes() {
		return notes;
	}

	public double getQuantity() {
		return quantity;
	}

	// rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets checked exceptions escape undeclared; the RuntimeException
		// return type exists only so callers can write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
