/*
 * Records one food intake: a date, a food name, a quantity and a time limited to the range from
 * MIN_TIME to MAX_TIME. From these it derives nutrient amounts through the Calorie table. Records
 * are ordered and compared by date through compareDate and then by food name ignoring case, which
 * lets obtain reuse one per-thread instance as a search key. Lookups of the Calorie for the food
 * and of the Misurazione for the date go through TableCache objects built on first use.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvException;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.TableCache;
import it.ct.common.java.TimeT;

public class MisurazioneCalorie implements Comparable {
  public MisurazioneCalorie(DateT date, String food, double quantity, TimeT timeT)
      throws MisurazioneCalorieException {
    super();
    if (Asserts.isEnabled()) {
      Asserts.assertTrue(date != null);
      Asserts.assertTrue(food != null);
      Asserts.assertTrue(timeT != null);
    }
    this.date = date;
    this.food = food;
    this.quantity = quantity;
    this.time = timeT;
    // Runs unconditionally, so an out-of-range value throws MisurazioneCalorieException here.
    validate();
  }

  /**
   * Version 1 stores the time in minutes, divided by 1440 into the day fraction TimeT takes, so 90
   * becomes 0.0625; version 2 reads a TimeT directly. An unknown version throws CsvException with
   * code 1.
   */
  public MisurazioneCalorie(CsvReader reader) throws CsvException, MisurazioneCalorieException {
    super();
    if (Asserts.isEnabled()) {
      Asserts.assertTrue(reader != null);
    }
    int version = reader.readInt();
    switch (version) {
    case 1:
      date = reader.readDate();
      food = reader.readString();
      quantity = reader.readDouble();
      time = new TimeT(reader.readDouble() / 1440d);
      break;
    case 2:
      date = reader.readDate();
      food = reader.readString();
      quantity = reader.readDouble();
      time = reader.readTime();
      break;
    default:
      throw new CsvException(1, reader, Integer.toString(version));
    } // switch
    // A missing date is rejected even with assertions off; the other range checks run only with
    // assertions on.
    if (date == null) {
      throw new MisurazioneCalorieException(1001);
    }
    if (Asserts.isEnabled()) {
      validate();
    }
  }
  
  /**
   * Looks up the food in CalorieTable and returns the Integer.MIN_VALUE marker when it is absent.
   */
  public double getNutrientAmount(Calorie.Nutriente nutriente) {
    double result;
    Calorie calorie = findCalorie();
    if (calorie == null) {
      result = -2.147483648E09;
    }
    else {
      result = computeNutrient(calorie, nutriente);
    }
    return result;
  }
  
  /**
   * Scales the per-unit amount from Calorie by quantity, so quantity 1.5 and an amount of 20 give
   * 30. An unknown amount or a null calorie gives the marker.
   */
  public double computeNutrient(Calorie calorie, Calorie.Nutriente nutriente) {
    if (Asserts.isEnabled()) {
      Asserts.assertTrue(quantity != Integer.MIN_VALUE);
      Asserts.assertTrue(quantity > 0.0);
    }
    final double result;
    if (calorie == null) {
      result = -2.147483648E09;
    }
    else {
      result = calorie.computeAmount(nutriente);
      if (result == Integer.MIN_VALUE) {
        return -2.147483648E09;
      }
      else {
        if (Asserts.isEnabled()) {
          Asserts.assertTrue(result >= 0.0);
        }
        return quantity * result;
      }
    }
    // Reached only for a null calorie, as the other branch returns directly.
    return result;
  }
  
  /**
   * Orders by date first, then by food ignoring case. Quantity and time play no part, so two
   * records on the same date for the same food compare equal.
   */
  public int compareByDateAndFood(MisurazioneCalorie data) {
    int result;
    if (Asserts.isEnabled()) {
      Asserts.assertTrue(data != null);
    }
    result = date.compareDate(data.date);
    if (result != 0) {
      return result;
    }
    else {
      result = food.compareToIgnoreCase(data.food);
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }
  
  @Override
  public int compareTo(Object object) {
    return compareByDateAndFood((MisurazioneCalorie) object);
  }
  
  @Override
  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    else if (other instanceof MisurazioneCalorie) {
      return compareByDateAndFood((MisurazioneCalorie) other) == 0;
    }
    else {
      return false;
    }
  }
  
  /**
   * Uses only the food name ignoring case, so records that are equal give the same hash.
   */
  @Override
  public int hashCode() {
    int result = 0;
    for (int i = 0; i < food.length(); i++) {
      result = 31 * result + Character.toLowerCase(Character.toUpperCase(food.charAt(i)));
    }
    return result;
  }
  
  @Override
  public String toString() {
    return LocalizedFormat.format("[%1$s %2$s %3$g %4$s]",
        new Object[] {
            date.toString(),
            food,
            Double.valueOf(quantity),
            time.toString()});
  }
  
  public void write(CsvWriter writer) {
    if (Asserts.isEnabled()) {
      Asserts.assertTrue(writer != null);
      Asserts.assertTrue(time != null);
    }
    // Writes version 1 with the time in minutes, so saved records are read back through the
    // version 1 branch.
    writer.writeInt(1);
    writer.writeDate(date);
    writer.writeString(food);
    writer.writeDouble(quantity);
    writer.writeDouble(time.toMinutes());
  }
  
  public Misurazione findMeasurement() {
    if (Asserts.isEnabled()) {
      Asserts.assertTrue(date != null);
    }
    // The cache keeps the key from the date at the first call, and later calls reuse it.
    if (measurementCache == null) {
      measurementCache = new TableCache<Misurazione>(TableMisurazioni.INSTANCE, Misurazione.forDate(date));
    }
    return measurementCache.getValue();
  }

  public Calorie findCalorie() {
    if (Asserts.isEnabled()) {
      Asserts.assertTrue(!food.equals(""));
    }
    if (calorieCache == null) {
      calorieCache = new TableCache<Calorie>(CalorieTable.INSTANCE, Calorie.forName(food));
    }
    return calorieCache.getValue();
  }
  
  public DateT getDate() {
    return date;
  }

  public String getFood() {
    return food;
  }
  
  public double getQuantity() {
    return quantity;
  }
  
  public TimeT getTime() {
    return time;
  }
  
  /**
   * Defaults for the per-thread lookup instance; it never goes through validate.
   */
  private MisurazioneCalorie() {
    super();
    calorieCache = null;
    measurementCache = null;
    date = DateT.now();
    food = "";
    quantity = -2.147483648E09;
    time = MIN_TIME;
  }
  
  /**
   * Checks run in order and the first failure throws its code. A quantity of 0 passes and only
   * negatives fail; time must lie from MIN_TIME to MAX_TIME.
   */
  void validate() throws MisurazioneCalorieException {
    if (Asserts.isEnabled()) {
      Asserts.assertTrue(food != null);
    }
    if (date == null) {
      throw new MisurazioneCalorieException(1001);
    }
    else if (food.equals("")) {
      throw new MisurazioneCalorieException(2003);
    }
    else if (quantity == Integer.MIN_VALUE) {
      throw new MisurazioneCalorieException(3005);
    }
    else if (quantity < 0.0) {
      throw new MisurazioneCalorieException(3006);
    }
    else if (time == null) {
      throw new MisurazioneCalorieException(4007);
    }
    else if (time.compare(MIN_TIME) < 0) {
      throw new MisurazioneCalorieException(4008);
    }
    else if (time.compare(MAX_TIME) > 0) {
      throw new MisurazioneCalorieException(4009);
    }
  }
  
  private TableCache<Calorie> calorieCache;
  
  private TableCache<Misurazione> measurementCache;

  private DateT date;
  
  private String food;
  
  private double quantity;
  
  private TimeT time;

  public static final TimeT MIN_TIME = TimeT.ZERO;
  
  public static final TimeT MAX_TIME = TimeT.ofHours(2);
  
  // Reuses a per-thread instance as a search key
  public static MisurazioneCalorie obtain(DateT date, String food) {
    if (Asserts.isEnabled()) {
      Asserts.assertNotNull(date);
    }
    // Every call on one thread returns the same object with date and food overwritten, so a key
    // from an earlier call changes under whoever still holds it.
    MisurazioneCalorie result = MisurazioneCalorie.instancePerThread.get();
    result.date = date;
    result.food = food;
    return result;
  }
  
  private static final ThreadLocal<MisurazioneCalorie> instancePerThread =
      new ThreadLocal<MisurazioneCalorie>() {
        @Override
        protected MisurazioneCalorie initialValue() {
          return createInstance();
        }
        
        protected MisurazioneCalorie createInstance() {
          return new MisurazioneCalorie();
        }
      };

} // class MisurazioneCalorie
