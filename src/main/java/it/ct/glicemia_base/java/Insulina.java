/*
 * Models one insulin setting: a name, an optional accessorio name, a dose, a correction factor, an
 * offset and a start/end time window. From these it derives usage figures out of the measurement
 * tables. Instances are rebuilt rather than changed: the with... methods and table renames create
 * new objects through the value constructor, which always ends in validate. sumDose,
 * getActiveCorrection and findLastStockDate scan TableMisurazioni and TableMisurazioniScorte, and
 * getNetDose, computeRatio and getDoseEndDate combine their results. Identity is the name ignoring
 * case, which lets obtain reuse one per-thread instance as a lookup key.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvException;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;
import it.ct.common.java.TableCache;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.common.java.TimeT;

public class Insulina implements Comparable {
  /**
   * Reads the version number first, then the fields in that version's layout. Versions 1 and 2
   * store dose and factor as integers, version 3 as doubles. Times are stored in hours and divided
   * by 24 into the day fraction TimeT takes, so 6.0 becomes 0.25. An unknown version throws
   * CsvException with code 1.
   */
  public Insulina(CsvReader reader) throws CsvException, InsulinaException {
    super();
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(reader);
    }
    int version = reader.readInt();
    switch (version) {
    case 1:
      name = reader.readString();
      accessorioName = reader.readString();
      dose = reader.readInt();
      factor = reader.readInt();
      offset = reader.readInt();
      startTime = new TimeT(reader.readDouble() / 24.0);
      endTime = new TimeT(reader.readDouble() / 24.0);
      break;
    case 2:
      name = reader.readString();
      accessorioName = reader.readString();
      dose = reader.readInt();
      factor = reader.readInt();
      offset = reader.readInt();
      startTime = new TimeT(reader.readDouble() / 24.0);
      endTime = new TimeT(reader.readDouble() / 24.0);
      break;
    case 3:
      name = reader.readString();
      accessorioName = reader.readString();
      dose = reader.readDouble();
      factor = reader.readDouble();
      offset = reader.readInt();
      startTime = new TimeT(reader.readDouble() / 24.0);
      endTime = new TimeT(reader.readDouble() / 24.0);
      break;
    default:
      throw new CsvException(1, reader, Integer.toString(version));
    } // switch
    // With assertions off, records read from CSV are kept unchecked, so stored out-of-range values
    // load as they are.
    if (Asserts.isEnabled()) {
      validate();
    }
  }
  
  public Insulina(
      String name,
      String accessorioName,
      double dose,
      double factor,
      int offset,
      TimeT startTime,
      TimeT endTime) throws InsulinaException {
    super();
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(name);
      Asserts.assertNotNull(accessorioName);
    }
    this.name = name;
    this.accessorioName = accessorioName;
    this.dose = dose;
    this.factor = factor;
    this.offset = offset;
    this.startTime = startTime;
    this.endTime = endTime;
    // Runs unconditionally, so this constructor throws InsulinaException for any out-of-range
    // field; a non-empty accessorioName also makes it read AccessorioTable.
    validate();
  }
  
  /**
   * Returns a copy with offset + diff; an argument of 0 or Integer.MIN_VALUE returns this
   * unchanged. The sum is int arithmetic, so a result equal to Integer.MIN_VALUE, such as
   * -2147483647 plus -1, makes validate throw 3004.
   */
  public Insulina withOffsetDelta(int diff) throws InsulinaException {
    if (Asserts.isEnabled()) {
      Asserts.assertTrue(diff != 0);
      Asserts.assertTrue(diff != Integer.MIN_VALUE);
    }
    if ((diff != 0) && (diff != Integer.MIN_VALUE)) {
      return new Insulina(name, accessorioName, dose, factor, offset + diff, startTime, endTime);
    }
    return this;
  }
  
  /**
   * Same rule and result as withOffsetDelta: a copy with the shifted offset, or this for 0 and
   * Integer.MIN_VALUE.
   */
  public Insulina withOffsetShift(int shift) throws InsulinaException {
    if (Asserts.isEnabled()) {
      Asserts.assertTrue(shift != 0);
      Asserts.assertTrue(shift != Integer.MIN_VALUE);
    }
    if ((shift != 0) && (shift != Integer.MIN_VALUE)) {
      return new Insulina(
          name,
          accessorioName,
          dose,
          factor,
          offset + shift,
          startTime,
          endTime);
    }
    return this;
  }
  
  /**
   * Reduces the linked accessorio's remaining amount by usage in AccessorioTable and returns this
   * unchanged. With no accessorio name or no table entry, nothing happens. Accessorio or table
   * errors only raise the assertion.
   */
  public Insulina withAccessorioValue(int usage) {
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(accessorioName);
    }
    try {
      if (!accessorioName.equals("")) {
        Accessorio accessorio = getAccessorio();
        if (accessorio != null) {
          AccessorioTable.INSTANCE.replace(
              accessorio,
              accessorio.withRemainingReduced(usage));
        }
      }
    }
    catch (AccessorioException e) {
      if (Asserts.isEnabled()) {
        Asserts.failWithMessage(false, e.getLocalizedMessage());
      }
    }
    catch (TableTException e) {
      if (Asserts.isEnabled()) {
        Asserts.failWithMessage(false, e.getLocalizedMessage());
      }
    }
    return this;
  }
  
  public String getName() {
    return name;
  }
  
  public String getAccessorioName() {
    return accessorioName;
  }
  
  public double getDose() {
    return dose;
  }
  
  public double getFactor() {
    return factor;
  }
  
  public int getOffset() {
    return offset;
  }
  
  public TimeT getStartTime() {
    return startTime;
  }
  
  public TimeT getEndTime() {
    return endTime;
  }
  
  /**
   * An empty name means no accessorio and gives null. Otherwise the TableCache is built on the
   * first call with a key from the name and then kept for later calls.
   */
  public Accessorio getAccessorio() {
    Accessorio accessorio;
    if (accessorioName.equals("")) {
      accessorio = null;
    }
    else {
      if (accessorioCache == null) {
        accessorioCache = new TableCache<Accessorio>(AccessorioTable.INSTANCE, Accessorio.forName(accessorioName));
      }
      accessorio = accessorioCache.getValue();
    }
    return accessorio;
  }
  
  /**
   * Averages per day over the whole measurement table. start and last take the dates of the first
   * and last measurement of any insulin, while total adds only this insulin's sensor values, plus
   * factor for each one when includeCorrection is set. Example: 4 matches summing 40 with factor 1
   * over a 10-day span give (40 + 4) / 10 = 4.4.
   */
  public double sumDose(boolean includeCorrection) {
    DateT start = null;
    DateT last = null;
    double total = 0.0;
    try {
      TableRecord record = TableMisurazioni.INSTANCE.cursorAtStart();
      while (!TableMisurazioni.INSTANCE.isLast(record)) {
        Misurazione misurazione =
            (Misurazione) TableMisurazioni.INSTANCE.next(record);
        if (start == null) {
          start = misurazione.getDate();
        }
        last = misurazione.getDate();
        if (misurazione.getCodiceInsulina().equals(name)
            && (misurazione.getValoreSensore() != Integer.MIN_VALUE)) {
          total += misurazione.getValoreSensore();
          if (includeCorrection) {
            total += factor;
          }
        }
      }
    }
    catch (TableTException e) {
      if (Asserts.isEnabled()) {
        Asserts.failWithMessage(false, e.getLocalizedMessage());
      }
    }
    // Integer.MIN_VALUE is the "no value" marker. It is returned when nothing matched, the table is
    // empty, or the span is shorter than MIN_DURATION.
    if (total == 0.0) {
      total = -2.147483648E09;
    }
    else if (start == null) {
      total = -2.147483648E09;
    }
    else {
      if (Asserts.isEnabled()) {
        Asserts.assertNotNull(last);
      }
      TimeT duration = last.difference(start);
      if (duration.compare(MIN_DURATION) < 0) {
        total = -2.147483648E09;
      }
      else {
        double days = duration.toDays();
        total /= days;
      }
    }
    return total;
  }
  
  /**
   * Names are compared ignoring case; compareTo and equals both use this, so the name alone
   * identifies an Insulina.
   */
  public int compareByName(Insulina target) {
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(name);
      Asserts.assertNotNull(target);
    }
    return name.compareToIgnoreCase(target.name);
  }
  
  @Override
  public int compareTo(Object object) {
    return compareByName((Insulina) object);
  }
  
  @Override
  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    else if (other instanceof Insulina) {
      return compareByName((Insulina) other) == 0;
    }
    else {
      return false;
    }
  }
  
  /**
   * Uses only the name ignoring case, as equals does, so equal objects hash alike.
   */
  @Override
  public int hashCode() {
    int result = 17;
    for (int i = 0; i < name.length(); i++)
      result = 31 * result + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
    return result;
  }
  
  @Override
  public String toString() {
    return name;
  }
  
  public void write(CsvWriter writer) {
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(writer);
      Asserts.assertNotNull(startTime);
      Asserts.assertNotNull(endTime);
    }
    // Always writes version 3, so a record loaded in the version 1 or 2 layout is saved back in
    // the version 3 layout.
    writer.writeInt(3);
    writer.writeString(name);
    writer.writeString(accessorioName);
    writer.writeDouble(dose);
    writer.writeDouble(factor);
    writer.writeInt(offset);
    writer.writeDouble(startTime.toHours());
    writer.writeDouble(endTime.toHours());
  }
  
  /**
   * Dose less the correction counted since the latest empty stock entry; dose 300 with an active
   * correction of 45 gives 255.
   */
  public double getNetDose() {
    if (Asserts.isEnabled()) {
      Asserts.assertTrue(dose != Integer.MIN_VALUE);
      Asserts.assertTrue(dose > 0.0);
    }
    return dose - getActiveCorrection();
  }
  
  /**
   * Walks measurements backward from the end and stops at the first one dated before
   * findLastStockDate. For each of this insulin's measurements with a value, it adds the sensor
   * value plus factor. Example: matches of 10 and 12 with factor 2 give 26. With no such stock
   * date the result is 0.
   */
  public double getActiveCorrection() {
    double total = 0.0;
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(name);
      Asserts.assertTrue(!name.equals(""));
      Asserts.assertTrue(factor != Integer.MIN_VALUE);
      Asserts.assertTrue(factor >= 0.0);
    }
    DateT date = findLastStockDate();
    if (date != null) {
      try {
        TableRecord record = TableMisurazioni.INSTANCE.cursorAtEnd();
        while (!TableMisurazioni.INSTANCE.isFirst(record)) {
          Misurazione misurazione =
              (Misurazione) TableMisurazioni.INSTANCE.previous(record);
          if (misurazione.getDate().compareDate(date) < 0) {
            break;
          }
          else if (misurazione.getValoreSensore() != Integer.MIN_VALUE) {
            if (misurazione.getCodiceInsulina().compareToIgnoreCase(name) == 0) {
              total += misurazione.getValoreSensore() + factor;
            }
          }
        }
      }
      catch (TableTException e) {
        if (Asserts.isEnabled()) {
          Asserts.failWithMessage(false, e.getLocalizedMessage());
        }
      }
    }
    else {
      total = 0.0;
    }
    return total;
  }
  
  /**
   * Searches the stock table backward for the latest INSULINA entry with this name, ignoring case,
   * whose quantity is 0 or less, and returns its date. It returns null when none exists or the
   * table read fails.
   */
  public DateT findLastStockDate() {
    DateT lastDate;
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(name);
      Asserts.assertTrue(!name.equals(""));
    }
    try {
      TableRecord record = TableMisurazioniScorte.INSTANCE.cursorAtEnd();
      while (true) {
        if (TableMisurazioniScorte.INSTANCE.isFirst(record)) {
          lastDate = null;
          break;
        }
        else {
          MisurazioneScorta misurazione =
              (MisurazioneScorta) TableMisurazioniScorte.INSTANCE.previous(record);
          if (misurazione.getTipo() == MisurazioneScorta.TipoScorta.INSULINA) {
            if (misurazione.getNome().compareToIgnoreCase(name) == 0) {
              if (misurazione.getQuantita() <= 0) {
                // last date found
                lastDate = misurazione.getDate();
                break;
              }
            }
          }
        }
      }
    }
    catch (TableTException e) {
      if (Asserts.isEnabled()) {
        Asserts.failWithMessage(false, e.getLocalizedMessage());
      }
      lastDate = null;
    }
    return lastDate;
  }

  /**
   * Computes (offset * dose + netDose) / sumDose(true). Any input equal to the marker, or a zero
   * daily dose, gives the marker. Example: offset 2, dose 10, net dose 6 and daily dose 4 give (20
   * + 6) / 4 = 6.5.
   */
  public double computeRatio() {
    double offset = getOffset();
    double maxDose = getDose();
    double netDose = getNetDose();
    double doseSum = sumDose(true);
    if ((offset == Integer.MIN_VALUE)
        || (maxDose == Integer.MIN_VALUE)
        || (netDose == Integer.MIN_VALUE)
        || (doseSum == Integer.MIN_VALUE)) {
      return -2.147483648E09;
    }
    else if (doseSum == 0.0) {
      return -2.147483648E09;
    }
    else {
      double carbs;
      carbs = offset * maxDose;
      carbs += netDose;
      return carbs / doseSum;
    }
  }
  
  /**
   * Projects when the net dose runs out at the current daily rate: netDose / sumDose(true) days
   * after now. So 30 units at 5 a day end 6 days from now, and a marker daily rate gives null.
   */
  public DateT getDoseEndDate() {
    Asserts.assertTrue(getNetDose() != Integer.MIN_VALUE);
    DateT result;
    double dose = sumDose(true);
    if (dose == Integer.MIN_VALUE) {
      result = null;
    }
    else {
      double days = getNetDose() / dose;
      result = DateT.now().plus(new TimeT(days));
    }
    return result;
  }
  
  /**
   * Field defaults for the per-thread lookup instance; it never passes through validate, so its
   * offset stays Integer.MIN_VALUE.
   */
  private Insulina() {
    super();
    name = "";
    accessorioName = "";
    dose = 0.0;
    factor = 0.0;
    offset = Integer.MIN_VALUE;
    startTime = MIN_START;
    endTime = MIN_END;
  }
  
  /**
   * Checks run in a fixed order and the first failure throws its code: name, then offset, dose
   * from 0 to 1000, factor from 0 to 20, then the start and end windows. An accessorio that is
   * named but not found passes; one found with a consumo other than INSULINA throws 2003.
   */
  private void validate() throws InsulinaException {
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(name);
      Asserts.assertNotNull(accessorioName);
    }
    if (name == null) {
      throw new InsulinaException(1001);
    }
    else if (name.equals("")) {
      throw new InsulinaException(1001);
    }
    else if (offset == Integer.MIN_VALUE) {
      throw new InsulinaException(3004);
    }
    else if (dose == Integer.MIN_VALUE) {
      throw new InsulinaException(4005);
    }
    else if (dose < 0.0) {
      throw new InsulinaException(4006);
    }
    else if (dose > 1000.0) {
      throw new InsulinaException(4007);
    }
    else if (factor == Integer.MIN_VALUE) {
      throw new InsulinaException(5008);
    }
    else if (factor < 0.0) {
      throw new InsulinaException(5009);
    }
    else if (factor > 20.0) {
      throw new InsulinaException(5010);
    }
    else if (startTime == null) {
      throw new InsulinaException(6011);
    }
    else if (startTime.compare(MIN_START) < 0) {
      throw new InsulinaException(6011);
    }
    else if (startTime.compare(MAX_START) > 0) {
      throw new InsulinaException(6012);
    }
    else if (endTime == null) {
      throw new InsulinaException(7013);
    }
    else if (endTime.compare(MIN_END) < 0) {
      throw new InsulinaException(7013);
    }
    else if (endTime.compare(MAX_END) > 0) {
      throw new InsulinaException(7014);
    }
    else if (accessorioName.compareToIgnoreCase("") != 0) {
      Accessorio accessorio = getAccessorio();
      if (accessorio != null) {
        if (accessorio.getConsumo() != Accessorio.Consumo.INSULINA) {
          throw new InsulinaException(2003);
        }
      }
    }
  }
  
  /**
   * Created lazily by getAccessorio and never reset.
   */
  private TableCache<Accessorio> accessorioCache;
  
  private String name;
  
  private String accessorioName;
  
  private double dose;
  
  private double factor;
  
  private int offset;
  
  private TimeT startTime;
  
  private TimeT endTime;
  
  public static final TimeT MIN_START = TimeT.ZERO;
  
  public static final TimeT MAX_START = TimeT.ofHours(4);
  
  public static final TimeT MIN_END = TimeT.ZERO;
  
  public static final TimeT MAX_END = TimeT.ofDays(2);
  
  public static final TimeT MIN_DURATION = new TimeT(5, 0, 0, 0);
  
  // Reuses a per-thread instance as a search key
  public static Insulina obtain(String name) {
    // The same object comes back on every call from one thread, so a later obtain overwrites the
    // name of a key still held. Only name is set; the other fields keep their defaults.
    Insulina result = Insulina.instancePerThread.get();
    result.name = name;
    return result;
  }
  
  private static final ThreadLocal<Insulina> instancePerThread =
      new ThreadLocal<Insulina>() {
        @Override
        protected Insulina initialValue() {
          return createInstance();
        }
        
        protected Insulina createInstance() {
          return new Insulina();
        }
      };

} // class Insulina
