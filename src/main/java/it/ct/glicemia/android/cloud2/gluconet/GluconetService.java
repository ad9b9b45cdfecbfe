/*
 * Stores GluconetVector rows through the PersistentTable read and write hooks, and calls a remote
 * JSON API over HTTP GET. getInfo and checkId each build a query URL, log it with the key masked,
 * count the traffic, parse the reply and pass it to checkResult. checkResult turns error replies
 * into GluconetException. readableEntries walks stored measurements from the last saved date up to
 * now, hands each one to pushMeasurement, then saves now as the next start. sendMeasurement and
 * deleteMeasurement push a single measurement, and only when the realtime setting is on.
 */
package it.ct.glicemia.android.cloud2.gluconet;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.CounterStore;
import it.ct.common.android.cloud2.CloudHttp;
import it.ct.common.android.cloud2.CloudService;
import it.ct.common.java.Asserts;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.common.java.NumericFormat;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.common.java.TimeT;
import it.ct.glicemia.R;
import it.ct.glicemia_base.android.AppSettings;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.TableMisurazioni;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

public class GluconetService extends PersistentTable
{
	private static final NumericFormat decimalFormat = new NumericFormat("0.0");
		
	private static final TimeT twelveHours = TimeT.ofHours(12);
	
	/**
	 * Shared instance, though the public constructor still allows more.
	 */
	public static final GluconetService instance = new GluconetService();
	
	/**
	 * Sent as the patid parameter by checkId; empty by default.
	 */
	private String patientId = "";
	private String sessionKey = "";
	
	/**
	 * Client that reports the name "Gluconet"; its settings-change callback forwards to
	 * onCredentialsChanged.
	 */
	private final CloudService.Client cloudListener;

	public GluconetService()
	{
		cloudListener = new CloudService.Client()
		{
			@Override
			public String getName()
			{
				return "Gluconet";
			}

			@Override
			public void onSettingsChanged()
			{
				onCredentialsChanged();
			}
		};
	}
	
	public void onCredentialsChanged()
	{
		
	}

	private void pushMeasurement(Misurazione misurazione, EnumSet<GluconetVector.Flag> flags)
	{
	}
	
	/**
	 * A "result" other than "OK" throws with the reply's errorcode, or with 9001 when errorcode is
	 * absent. Otherwise any non-zero errorcode still throws. For example, {"result":"FAIL"} throws
	 * 9001, {"result":"OK","errorcode":3} throws 3, and a reply with neither key passes.
	 */
	private static void checkResult(JSONObject json) throws GluconetException, JSONException
	{
		if (json.has("result") && !json.getString("result").equals("OK"))
		{
			if (json.has("errorcode"))
				throw new GluconetException(json.getInt("errorcode"));
			else
				throw new GluconetException(9001);
		}
		if (json.has("errorcode") && json.getInt("errorcode") != 0)
			throw new GluconetException(json.getInt("errorcode"));
	}

	public JSONObject getInfo() throws GluconetException, JSONException
	{
		String url = LocalizedFormat.format("%1$s?action=getinfo&authid=%2$s&authkey=%3$s",
				"https://www.gluconet.org/api.php",
				"99999",
				"12345ABCDE");
		// The regex replaces everything from authkey= up to the next & or the end, so the key
		// value never reaches the log.
		LogT.info(LocalizedFormat.format("Sending Gluconet getInfo requests '%1$s'", url.replaceAll("authkey=[^&]*", "authkey=***")));
		String result = CloudHttp.get(url);
		// Adds the character lengths of the request URL and the reply to the traffic counter kept
		// for this service.
		CounterStore.instance.incrementFor(GluconetService.this, url.length() + result.length());
		JSONObject json = new JSONObject(result);
		// Throws before the JSON is returned if the reply reports an error.
		checkResult(json);
		return json;
	}
	
	public JSONObject checkId() throws GluconetException, JSONException
	{
		// Same flow as getInfo, with the patient id and a language id read from the app's string
		// resources added to the query.
		String url = LocalizedFormat.format("%1$s?action=checkid&authid=%2$s&authkey=%3$s&patid=%4$s&lang=%5$s",
				"https://www.gluconet.org/api.php",
				"99999",
				"12345ABCDE",
				patientId,
				ApplicationT.getInstance().getString(R.string.gluconet_language_id));
		LogT.info(LocalizedFormat.format("Sending Gluconet checkId requests '%1$s'", url.replaceAll("authkey=[^&]*", "authkey=***")));
		String result = CloudHttp.get(url);
		CounterStore.instance.incrementFor(GluconetService.this, url.length() + result.length());
		JSONObject json = new JSONObject(result);
		checkResult(json);
		return json;
	}

	
	
	/**
	 * Delegates to GluconetVector's constructor, which picks the row layout from the leading type
	 * number.
	 */
	public GluconetVector parseVector(CsvReader r)
	{
		if (Asserts.isEnabled())
		{
			Asserts.assertNotNull(r);
		}
		
		return new GluconetVector(r);
	}

	
	/**
	 * Synchronized so that only one walk runs at a time on this instance.
	 */
	public synchronized void readableEntries()
	{
		DateT dateLast = AppSettings.gluconetDateLast.readDate();
		DateT dateNow = DateT.now();

		// Batching is switched on for the whole walk and switched off in finally, even on
		// exception.
		setBatching(true);
		try
		{
			TableRecord record = null;
			try {
				// Starts from the cursor before the measurement for dateLast; the date check below
				// still skips any earlier record the walk yields.
				record = TableMisurazioni.INSTANCE.cursorBefore(Misurazione.forDate(dateLast));
		        while (!TableMisurazioni.INSTANCE.isLast(record)) {
		            Misurazione misurazione = (Misurazione)TableMisurazioni.INSTANCE.next(record);
	
		            // The window is dateLast inclusive to now exclusive. For example, with last
		            // 08:00 and now 12:00, records at 08:00 and 11:59 are pushed, and a record at
		            // 12:00 ends the loop.
		            if (misurazione.getDate().compareDate(dateLast) >= 0) {
						if (misurazione.getDate().compareDate(dateNow) < 0) {
							pushMeasurement(misurazione, EnumSet.noneOf(GluconetVector.Flag.class));
						} else {
							break;
						}
		            }
		        }
	            // Reached only when the walk ends without TableTException; otherwise the old date
	            // stays and the next call starts from it again. Because now is exclusive above, a
	            // measurement stamped exactly now is picked up by the next call.
	            AppSettings.gluconetDateLast.setValue(dateNow);
			} catch (TableTException ex) {
				LogT.logException(ex);
			}
		}
		finally
		{
			setBatching(false);
		}
	}

	public void writeVector(CsvWriter w, GluconetVector vector)
	{
		if (Asserts.isEnabled())
		{
			Asserts.assertNotNull(w);
			Asserts.assertNotNull(vector);
		}
		
		vector.write(w);
	}
	
	/**
	 * PersistentTable write hook; the object must be a GluconetVector or the cast throws
	 * ClassCastException.
	 */
	@Override
	public void writeRecord(CsvWriter w, Comparable object)
	{
		writeVector(w, (GluconetVector)object);
	}

	/**
	 * Does nothing unless the realtime setting is on; then pushes with no flags.
	 */
	public void sendMeasurement(Misurazione misurazione)
	{
		if (AppSettings.gluconetRealtime.readBoolean())
			pushMeasurement(misurazione, EnumSet.noneOf(GluconetVector.Flag.class));
	}

	/**
	 * Same gate; the DEL flag marks the push as a deletion.
	 */
	public void deleteMeasurement(Misurazione misurazione)
	{
		if (AppSettings.gluconetRealtime.readBoolean())
			pushMeasurement(misurazione, EnumSet.of(GluconetVector.Flag.DEL));
	}

	/**
	 * PersistentTable read hook; each row becomes a GluconetVector.
	 */
	@Override
	public Comparable readRecord(CsvReader r)
	{
		GluconetVector vector = parseVector(r);
		return vector;
	}

}
