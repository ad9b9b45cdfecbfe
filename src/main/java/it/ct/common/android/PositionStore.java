package it.ct.common.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;

import java.util.List;

/**
 * Persistent table of tagged positions, together with the best recent location reported by the
 * system location providers.
 */
public class PositionStore extends PersistentTable {
	public static final PositionStore instance = new PositionStore();
	
	private ConnectivityManager connectivity = null;
	private Location lastLocation = null;
	
	/**
	 * Constructor bound to framework system services.
	 */
	
	private PositionStore() {
		super();
		// Location updates are registered only with fine-location permission. Without it,
		// lastLocation stays null and getPosition() and record() do nothing.
		ApplicationT app = ApplicationT.getInstance();
		Context context = app.getBaseContext();
		if (app.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
			connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locations != null) {
				if (Asserts.isEnabled()) {
					Asserts.assertNotNull(connectivity);
				}
				LocationListener listener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						updateLastLocation(location);
					}

					@Override
					public void onProviderDisabled(String arg0) {
					}

					@Override
					public void onProviderEnabled(String arg0) {
					}

					@Override
					public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
					}
				};
				List<String> providers = locations.getAllProviders();
				for (int i = 0; i < providers.size(); i++) {
					updateLastLocation(locations.getLastKnownLocation(providers.get(i)));
					// Seeds lastLocation from every provider's last known fix, then asks each
					// provider for updates every 2000 ms with no minimum distance.
					locations.requestLocationUpdates(providers.get(i), 2000l, 0.0f, listener);
				}
			}
		}
	}
	
	/**
	 * This method looks for a nearest position with respect to the given one.
	 * 
	 * @param position The reference position.
	 * @return The nearest one, if exists, <b>null</b> otherwise.
	 */
	
	private Position findNearest(Position position) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(position);
		}
		Position res = null;
		double minDistance = Double.MAX_VALUE;
		try {
			TableRecord cursor = cursorAtStart();
			// Scans the whole table linearly and keeps the first record with the smallest
			// distance. Returns null on an empty table.
			while (!isLast(cursor)) {
				Position ref = (Position) next(cursor);
				double distance = ref.distanceTo(position);
				if (res == null) {
					res = ref;
					minDistance = distance;
				} else {
					if (distance < minDistance) {
						res = ref;
						minDistance = distance;
					}
				}
			}
		} catch (TableTException ex) {
			if (Asserts.isEnabled()) {
				Asserts.failWithMessage(false, ex.getLocalizedMessage());
			}
		}
		return res;
	}
	
	/**
	 * This method is used to assign the new best last location.
	 * 
	 * @param location The new obtained location (may be valid or invalid).
	 */
	
	private void updateLastLocation(Location location) {
		if (location != null) {
			// Network-provider fixes are accepted only while a network connection is active. Fixes
			// from other providers are always considered.
			if (!location.getProvider().equals(LocationManager.NETWORK_PROVIDER) || readableEntries()) {
				if (lastLocation == null) {
					lastLocation = location;
				} else {
					// A fix more than one hour (3,600,000 ms) older than the current one is
					// ignored.
					if (lastLocation.getTime() <= location.getTime() + 3600000l) {
						double lastAccuracy = lastLocation.hasAccuracy() ? lastLocation.getAccuracy() : Double.MAX_VALUE;
						double currentAccuracy = location.hasAccuracy() ? location.getAccuracy() : Double.MAX_VALUE;
						// The new fix replaces the old one when the two are more than an hour
						// apart or when it is at least as accurate. A fix without accuracy counts
						// as Double.MAX_VALUE.
						if (Math.abs(lastLocation.getTime() - location.getTime()) > 3600000l || !(lastAccuracy < currentAccuracy)) {
							lastLocation = location;
						}
					}
				}
			}
		}
	}
	
	/**
	 * This method tests whether a network connection is currently available.
	 * 
	 * @return A <code>true</code> value if connected, <code>false</code> otherwise.
	 */
	
	private boolean readableEntries() {
		boolean res = false;
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(connectivity);
		}
		try {
			NetworkInfo current = connectivity.getActiveNetworkInfo();
			res = (current != null) && current.isConnected();
		} catch (Exception ex) {
			if (Asserts.isEnabled()) {
				Asserts.failWithMessage(false, ex.getLocalizedMessage());
			}
		}
		return res;
	}
	
	/**
	 * This method provides the recent location, if exists. A recent location is one provided less or equal to 30 hours ago.
	 * 
	 * @return The recent location or <code>null</code>.
	 */
	
	private Location getRecentLocation() {
		Location res = null;
		// 108,000,000 ms is 30 hours, the age limit for a usable fix.
		if (lastLocation != null && (System.currentTimeMillis() - lastLocation.getTime()) <= 108000000l) {
			res = lastLocation;
		}
		return res;
	}
	
	/**
	 * This method is used to get a position referred to the current location with respect to a given maximum deviation. 
	 * 
	 * @param margin The maximum deviation.
	 * @return The position, if exists, according to the given margin, <code>null</code> otherwise.
	 */
	
	public Position getPosition(double margin) {
		Position res = null;
		Location location = getRecentLocation();
		if (location != null) {
			// The thread-local scratch Position is used only within this call.
			Position position = Position.obtain(location);
			res = findNearest(position);
			if (res != null) {
				if (Asserts.isEnabled()) {
					Asserts.assertTrue(res.getAccuracy() >= 0.0);
					Asserts.assertTrue(position.getAccuracy() >= 0.0);
				}
				// Both accuracies widen the margin. For example, accuracies of 10 and 15 with a
				// margin of 50 accept a nearest match up to 75 m away.
				double referenceRange = res.getAccuracy() + margin + position.getAccuracy();
				if (res.distanceTo(position) > referenceRange) {
					res = null;
				}
			}
		}
		return res;
	}
	
	/**
	 * This method is used to read a position from a CSV file.
	 * 
	 * @param reader The supplied CSV reader.
	 * @return The read position.
	 */
	
	public Position readPosition(CsvReader reader) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(reader);
		}
		return new Position(reader);
	}
	
	/**
	 * This method is used to write a valid position to a CSV file.
	 * 
	 * @param writer The supplied CSV writer.
	 * @param position The reference position.
	 */
	
	public void writePosition(CsvWriter writer, Position position) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(writer);
			Asserts.assertNotNull(position);
		}
		position.write(writer);
	}

	/**
	 * Writes a record to the CSV writer.
	 * 
	 * @param writer The supplied CSV writer.
	 * @param obj The reference object.
	 */
	
	@Override
	public void writeRecord(CsvWriter writer, Comparable obj) {
		writePosition(writer, (Position) obj);
	}
	
	/**
	 * Reads a record from the CSV reader.
	 * 
	 * @param reader The supplied CSV reader.
	 */
	
	@Override
	public Comparable readRecord(CsvReader reader) {
		return readPosition(reader);
	}
	
	/**
	 * Positions recordation through a suitable identification tag.
	 * 
	 * @param dateTime The date, including time, of recordation.
	 * @param tag The identification tag.
	 */
	
	public void record(DateT dateTime, String tag) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(dateTime);
			Asserts.assertNotNull(tag);
			Asserts.assertTrue(!tag.equals(""));
		}
		// Despite the name, this holds milliseconds: days × 24 × 60 × 60 × 1000.
		double hourDiff = DateT.daysBetween(DateT.now(), dateTime) * 24.0 * 60.0 * 60.0 * 1000.0;
		// When the recording time is within one hour of now, the current fix is stored. Otherwise,
		// stored positions within an hour of that time are re-tagged.
		if (Math.abs(hourDiff) < 3600000.0) {
			try {
				Location currentLocation = getRecentLocation();
				if (currentLocation != null) {
					Position position = new Position(currentLocation, tag);
					TableRecord cursor = cursorAtStart();
					while (!isLast(cursor)) {
						Position p = (Position) next(cursor);
						double distance = p.distanceTo(position);
						// Records closer than 20 m are removed before adding, so each spot keeps
						// only the newest tagged position.
						if (distance < 20.0) {
							removeAt(cursor);
						}
					}
					if (Asserts.isEnabled()) {
						Asserts.assertTrue(!contains(position));
					}
					add(position);
				}
			} catch (PositionException ex) {
				if (Asserts.isEnabled()) {
					Asserts.failWithMessage(false, ex.getLocalizedMessage());
				}
			} catch (TableTException ex) {
				if (Asserts.isEnabled()) {
					Asserts.failWithMessage(false, ex.getLocalizedMessage());
				}
			}
		} else {
			try {
				TableRecord cursor = cursorAtStart();
				while (!isLast(cursor)) {
					Position p = (Position) next(cursor);
					long elapsed = Math.abs(p.getTime() - dateTime.getMillis());
					// Position is immutable, so re-tagging replaces the record with a tagged copy.
					if (elapsed <= 3600000l && !p.getTag().equals(tag)) {
						replace(p, new Position(p, tag));
					}
				}
			} catch (TableTException ex) {
				if (Asserts.isEnabled()) {
					Asserts.failWithMessage(false, ex.getLocalizedMessage());
				}
			}
		}
	}
}
