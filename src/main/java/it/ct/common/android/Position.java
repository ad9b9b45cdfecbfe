package it.ct.common.android;

import android.location.Location;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvException;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;

/**
 * Ordering, equality and hashCode use only latitude and longitude as formatted by
 * CsvWriter.NUMBER_FORMAT.
 */
public class Position implements Comparable {
	/**
	 * Shared scratch buffer for Location.distanceBetween, which writes the distance into element
	 * 0; every instance and thread shares it.
	 */
	private static float[] distances = new float[1];
	
	/**
	 * Each thread reuses one scratch Position from obtain(), so a value from obtain() is
	 * overwritten by the next call on the same thread and must not be stored.
	 */
	private static final ThreadLocal<Position> pool = new ThreadLocal<Position>() {
		protected Position create() {
			return new Position();
		}
		
		@Override
		protected Position initialValue() {
			return create();
		}
	};
	
	/**
	 * This value marks a field as unset; validate() rejects an unset latitude or longitude and
	 * ignores an unset altitude or accuracy.
	 */
	private double latitude = -2.147483648E09;
	private double longitude = -2.147483648E09;
	private double accuracy = -2.147483648E09;
	private double altitude = -2.147483648E09;
	private double bearing = -2.147483648E09;
	private double speed = -2.147483648E09;
	private long time = -2147483648L;
	private String tag = "";
	private String provider = "(null)";
	/**
	 * Built lazily from time by getDateTime(); when filled, it must agree with time.
	 */
	private DateT dateTime = null;
	
	/**
	 * Constructor for temporary instances.
	 */
	
	private Position() {
	}
	
	/**
	 * Regular constructor.
	 * 
	 * @param location Simple location information.
	 * @param tag The tag associated with the position.
	 */
	
	protected Position(Location location, String tag) throws PositionException {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(location);
		}
		accuracy = location.getAccuracy();
		altitude = location.getAltitude();
		bearing = location.getBearing();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		provider = location.getProvider();
		speed = location.getSpeed();
		time = location.getTime();
		this.tag = tag;
		// A position missing latitude or longitude, with a negative altitude or accuracy, or with
		// an empty tag is rejected.
		validate();
	}
	
	/**
	 * Copy constructor that assigns a different tag.
	 * 
	 * @param position The original position to copy.
	 * @param tag The tag associated with the new position.
	 */
	
	public Position(Position position, String tag) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(position);
		}
		accuracy = position.getAccuracy();
		altitude = position.getAltitude();
		bearing = position.getBearing();
		latitude = position.getLatitude();
		longitude = position.getLongitude();
		provider = position.getProvider();
		speed = position.getSpeed();
		time = position.getTime();
		// validate() is not called here and dateTime is not copied, so getDateTime() rebuilds it
		// from the copied time.
		this.tag = tag;
	}
	
	/**
	 * This method parses a valid coordinate.
	 * 
	 * @param coord The coordinate string.
	 * @return The coordinate value in valid format.
	 */
	
	private static double parseCoordinate(String coord) {
		// Replaces decimal commas with dots so that Location.convert can parse text written with a
		// comma separator.
		return Location.convert(coord.replace(",", "."));
	}
	
	/**
	 * Constructor for CSV data entries.
	 * 
	 * @param reader The CSV reader.
	 * @throws CsvException In case of file format error.
	 */
	
	public Position(CsvReader reader) {
		try {
			if (Asserts.isEnabled()) {
				Asserts.assertNotNull(reader);
			}
			// A leading version number selects the field layout. Version 1 has no speed, bearing
			// or time, so those fields keep their unset markers.
			int version = reader.readInt();
			switch (version) {
			case 1:
				latitude = reader.readDouble();
				longitude = reader.readDouble();
				altitude = reader.readDouble();
				accuracy = reader.readDouble();
				provider = reader.readString();
				tag = reader.readString();
				break;
			case 2:
				latitude = reader.readDouble();
				longitude = reader.readDouble();
				altitude = reader.readDouble();
				accuracy = reader.readDouble();
				speed = reader.readDouble();
				bearing = reader.readDouble();
				dateTime = reader.readDate();
				// getDateTime() returns the dateTime just read, so time is derived from it rather
				// than the reverse.
				time = getDateTime().getMillis();
				provider = reader.readString();
				tag = reader.readString();
				break;
			case 3:
				try {
					// An unparsable coordinate becomes 0.0 instead of failing, so a damaged
					// version-3 row still loads at latitude or longitude zero.
					latitude = parseCoordinate(reader.readString());
				} catch (Exception ex) {
					latitude = 0.0;
				}
				try {
					longitude = parseCoordinate(reader.readString());
				} catch (Exception ex) {
					longitude = 0.0;
				}
				altitude = reader.readDouble();
				accuracy = reader.readDouble();
				speed = reader.readDouble();
				bearing = reader.readDouble();
				dateTime = reader.readDate();
				time = getDateTime().getMillis();
				provider = reader.readString();
				tag = reader.readString();
				break;
			default:
				throw new CsvException(1, reader, Integer.toString(version));
			}
			validate();
		} catch (Throwable ex) {
			// Rethrows the checked CsvException or PositionException unchanged, since this
			// constructor declares no checked exceptions.
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Factory for temporary instances.
	 * 
	 * @param location The simple location information.
	 * @return A temporary instance.
	 */
	
	public static Position obtain(Location location) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(location);
		}
		// Only the fields copied from a Location are overwritten, and dateTime is cleared. tag
		// keeps whatever earlier calls left behind.
		Position res = pool.get();
		res.dateTime = null;
		res.accuracy = location.getAccuracy();
		res.altitude = location.getAltitude();
		res.bearing = location.getBearing();
		res.latitude = location.getLatitude();
		res.longitude = location.getLongitude();
		res.provider = location.getProvider();
		res.speed = location.getSpeed();
		res.time = location.getTime();
		return res;
	}
	
	/**
	 * Validation of position entries.
	 */
	
	private void validate() throws PositionException {
		if (latitude == Integer.MIN_VALUE) {
			throw new PositionException(1);
		} else if (longitude == Integer.MIN_VALUE) {
			throw new PositionException(2);
		} else if (altitude != Integer.MIN_VALUE && altitude < 0.0) {
			throw new PositionException(3);
		} else if (accuracy != Integer.MIN_VALUE && accuracy < 0.0) {
			throw new PositionException(4);
		} else if (tag.equals("")) {
			throw new PositionException(5);
		}
	}
	
	/**
	 * Getter for accuracy.
	 * 
	 * @return The accuracy value. 
	 */
	
	public double getAccuracy() {
		return accuracy;
	}
	
	/**
	 * Position-comparison function.
	 * 
	 * @param position The position used for comparison.
	 * @return The value of difference.
	 */
	
	public int comparePosition(Position position) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(position);
		}
		// Compares the formatted text, not the numbers. Nearby values that format the same count
		// as equal, and the ordering is the lexical ordering of the strings.
		int res = CsvWriter.NUMBER_FORMAT.formatDouble(latitude).compareTo(CsvWriter.NUMBER_FORMAT.formatDouble(position.latitude));
		if (res == 0) {
			res = CsvWriter.NUMBER_FORMAT.formatDouble(longitude).compareTo(CsvWriter.NUMBER_FORMAT.formatDouble(position.longitude));
			if (res == 0) {
				res = 0;
			}
		}
		return res;
	}
	
	/**
	 * Formatter for CSV writing operations.
	 * 
	 * @param writer The CSV writer.
	 */
	
	public void write(CsvWriter writer) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(writer);
		}
		// Always writes layout version 2, which the version-2 branch of the CSV constructor must
		// match field for field.
		writer.writeInt(2);
		writer.writeDouble(latitude);
		writer.writeDouble(longitude);
		writer.writeDouble(altitude);
		writer.writeDouble(accuracy);
		writer.writeDouble(speed);
		writer.writeDouble(bearing);
		writer.writeDate(getDateTime());
		writer.writeString(provider);
		writer.writeString(tag);
	}
	
	/**
	 * Getter for altitude property.
	 * 
	 * @return The altitude in meters.
	 */
	
	public double getAltitude() {
		return altitude;
	}
	
	/**
	 * Difference in meters between two positions.
	 * 
	 * @param position The position used as reference.
	 * @return A positive floating-point value.
	 */
	
	public double distanceTo(Position position) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(distances);
			Asserts.assertNotNull(position);
		}
		// distances is shared, so concurrent calls can overwrite each other's result before it is
		// read.
		Location.distanceBetween(latitude, longitude, position.latitude, position.longitude, distances);
		return distances[0];
	}
	
	/**
	 * Getter for bearing property.
	 * 
	 * @return The bearing value.
	 */
	
	public double getBearing() {
		return bearing;
	}
	
	/** 
	 * Implementation of the <code>Comparable</code> interface.
	 * 
	 * @param object Reference <code>Position</code> instance.
	 * @return Value of difference.
	 */
	
	@Override
	public int compareTo(Object object) {
		return comparePosition((Position) object);
	}

	/**
	 * Getter for latitude property.
	 * 
	 * @return The latitude value.
	 */
	
	public double getLatitude() {
		return latitude;
	}
	
	/**
	 * Getter for longitude property.
	 * 
	 * @return The longitude value.
	 */
	
	public double getLongitude() {
		return longitude;
	}
	
	/**
	 * Position equality test.
	 * 
	 * @return <code>true</code> if the two positions have the same formatted coordinates, <code>false</code> otherwise.
	 */
	
	@Override
	public boolean equals(Object object) {
		boolean res = false;
		if (object != null) {
			if (!(object instanceof Position)) {
				// A non-null argument that is not a Position is never equal.
				return false;
			}
			res = comparePosition((Position) object) == 0;
		}
		return res;
	}
	
	/** 
	 * Getter for provider property.
	 * 
	 * @return The name of the provider.
	 */
	
	public String getProvider() {
		return provider;
	}
	
	/**
	 * Getter for speed property.
	 * 
	 * @return The speed value.
	 */
	
	public double getSpeed() {
		return speed;
	}
	
	/**
	 * Getter for time property.
	 * 
	 * @return The time in milliseconds since the epoch.
	 */
	
	public long getTime() {
		return time;
	}
	
	/**
	 * Hashing function.
	 * 
	 * @return The integer-based hash code.
	 */
	
	@Override
	public int hashCode() {
		int res = 17;
		res = 31 * res + CsvWriter.NUMBER_FORMAT.formatDouble(latitude).hashCode();
		res = 31 * res + CsvWriter.NUMBER_FORMAT.formatDouble(longitude).hashCode();
		return res;
	}
	
	/**
	 * Getter for tag property.
	 * 
	 * @return The tag associated with the position.
	 */
	
	public String getTag() {
		return tag;
	}
	
	/**
	 * Getter for the date-time associated with the location recording.
	 * 
	 * @return The recording time of the location.
	 */
	
	public DateT getDateTime() {
		if (dateTime == null) {
			dateTime = new DateT(time);
		}
		return dateTime;
	}
	
	/**
	 * Rethrows any exception without declaring it.
	 */
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
