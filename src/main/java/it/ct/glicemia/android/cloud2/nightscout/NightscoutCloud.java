/*
 * Queues glucose measurements as Nightscout upload requests in a persistent table and syncs that
 * table with a Nightscout server over its REST API. queueMeasurement turns a measurement into a
 * NightscoutVector that holds JSON for the entries or treatments collection and appends it to the
 * table. The sync target then drains the table from its head with uploadQueued, which posts runs
 * of consecutive inserts in one request and deletes treatments by their created_at. After that,
 * downloadEntries pages backward through the remote entries and hands them to the Libre helper.
 * initialize must run first, because every request uses baseUrl and the authenticated ones send
 * the hashed secret; an empty secret turns off uploading, downloading and queueing.
 */
package it.ct.glicemia.android.cloud2.nightscout;

import android.net.Uri;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.CounterStore;
import it.ct.common.android.cloud2.CloudHttp;
import it.ct.common.android.cloud2.CloudSyncer;
import it.ct.common.java.Asserts;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;
import it.ct.common.java.ExceptionT;
import it.ct.common.java.FlagSet;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.TableRecord;
import it.ct.freestylelibre.java.GlucoseDirection;
import it.ct.freestylelibre.java.algorithm.LibreAlgorithm;
import it.ct.glicemia.R;
import it.ct.glicemia_base.android.AppSettings;
import it.ct.glicemia.android.Glicemia;
import it.ct.glicemia.android.TextToSpeechHelper;
import it.ct.glicemia.android.cloud2.nightscout.NightscoutVector.Action;
import it.ct.glicemia.android.cloud2.nightscout.NightscoutVector.Collection;
import it.ct.glicemia_base.android.LibreHelper;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.MealTable;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.Misurazione.TipoMisurazione;
import it.ct.glicemia_base.java.Misurazione.UnitaDiMisura;
import it.ct.glicemia_base.java.TableMisurazioni;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class NightscoutCloud extends PersistentTable
{
	public static final NightscoutCloud INSTANCE = new NightscoutCloud();
	/**
	 * Formats instants as ISO-8601 in UTC for dateString and created_at. deleteRecord finds
	 * treatments by an exact created_at string, so a DELETE vector only matches if it is formatted
	 * the same way as the INSERT.
	 */
	private static final DateT.DateFormatter dateFormat = new DateT.DateFormatter("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC");
	
	private String baseUrl = "";
	private String secret = "";
	/**
	 * Sent as the api-secret header. initialize recomputes it with CloudHttp.sha1 whenever secret
	 * changes, so it always matches secret.
	 */
	private String encodedSecret = "";
	
	/**
	 * Maps a trend to the direction text stored in a Nightscout entry. Null, and any value without
	 * its own case, gives "NOT COMPUTABLE".
	 */
	public static String directionName(GlucoseDirection direction)
	{
		String name;
		
		if (direction == null)
			name = "NOT COMPUTABLE";
		else
			switch (direction)
			{
			case NONE: name ="NONE"; break;
			case DOUBLE_UP: name ="DoubleUp"; break;
			case SINGLE_UP: name ="SingleUp"; break;
			case FORTYFIVE_UP: name ="FortyFiveUp"; break;
			case FLAT: name ="Flat"; break;
			case FORTYFIVE_DOWN: name ="FortyFiveDown"; break;
			case SINGLE_DOWN: name ="SingleDown"; break;
			case DOUBLE_DOWN: name ="DoubleDown"; break;
			case RATE_OUT_OF_RANGE: name ="RATE OUT OF RANGE"; break;
			default: name = "NOT COMPUTABLE"; break;
			}
		return name;
	}
	
	/**
	 * Each sync first drains the upload queue and then downloads. A JSONException from either step
	 * propagates to the CloudSyncer caller.
	 */
	private final CloudSyncer.SyncTarget syncHandler = new CloudSyncer.SyncTarget()
	{
		@Override
		public String getName() {
			return "Nightscout";
		}

		@Override
		public void sync() throws JSONException
		{
			NightscoutCloud.this.uploadQueued();
			NightscoutCloud.this.downloadEntries();
		}
	};
    
	/**
	 * Receives the samples collected by downloadEntries, tagged with the device id taken from the
	 * remote entries.
	 */
	private final LibreHelper libreHelper = new TextToSpeechHelper();
	
	// hides the secret value in log messages
	private static String maskSecret(String value)
	{
		// Null and empty values pass through unchanged, so the logs still show when no secret is
		// set.
		return value == null || value.isEmpty() ? value : "****";
	}
	
    /**
     * Returns at most limit entries dated strictly between since and until. Integer.MIN_VALUE,
     * widened to long, means no bound on either side. Any collection other than ENTRIES returns
     * null without making a request.
     */
    private JSONArray fetchEntries(Collection collection, final long since, final long until, final int limit) throws JSONException 
    {
    	if (Asserts.isEnabled())
    	{
    		Asserts.assertTrue(until != -2147483648L);
    		Asserts.assertTrue(limit > 0);
    	}

    	JSONArray entries = null;
    	
    	if (collection == Collection.ENTRIES)
    	{
	    	String url = LocalizedFormat.format("%1$s/api/v1/%2$s?count=%3$d", 
	    			baseUrl, collection.getPath(), limit);
	    	// With since = 1000 and until = 5000 the query gets
	    	// "&find[date][$gt]=1000&find[date][$lt]=5000".
	    	if (since != -2147483648L)
	    		url += LocalizedFormat.format("&find[date][$gt]=%1$d", since);
	    	if (until != -2147483648L)
	    		url += LocalizedFormat.format("&find[date][$lt]=%1$d", until);
	    	
	    	String response = CloudHttp.get(url);
	    	// Every request adds the URL length plus the response length to this object's traffic
	    	// counter.
	    	CounterStore.instance.incrementFor(this, url.length() + response.length());
	    	
	    	entries = new JSONArray(response);
    	}
    	
    	return entries;
    }

	/**
	 * Removes queued vectors from the head up to and including the given one (by timestamp, then
	 * serial). Passing null removes nothing.
	 */
	@SneakyThrows
	private void purgeBefore(NightscoutVector last) 
	{
        TableRecord record = cursorAtStart();
        while (last != null && !isLast(record) && ((NightscoutVector) next(record)).compareWith(last) <= 0)
        	removeAt(record);
        save();
	}
	
	/**
	 * Sends the whole array as one JSON body to the collection endpoint with the api-secret
	 * header. A failure propagates to uploadQueued, which stops the upload and keeps the batch
	 * queued.
	 */
	private void postRecords(Collection collection, JSONArray entries) throws UnsupportedEncodingException
	{
		String url = LocalizedFormat.format("%1$s/api/v1/%2$s", baseUrl, collection.getPath());

		HttpPost post = new HttpPost(url);

        StringEntity body = new StringEntity(entries.toString());

        post.setHeader("Accept", "application/json");
        post.setHeader("Content-type", "application/json");
        post.setHeader("api-secret", encodedSecret);
        post.setEntity(body);

        String response = CloudHttp.sendForText(post);
        CounterStore.instance.incrementFor(this, url.length() + response.length());
	}
	
	/**
	 * Only treatments can be deleted; other collections are ignored. It first looks up remote
	 * treatments by created_at and then deletes the first match by its _id. If nothing matches, it
	 * only logs an error.
	 */
	@SneakyThrows
	private void deleteRecord(Collection collection, JSONObject treatment) 
	{
		if (collection == Collection.TREATMENTS)
		{
			String url = LocalizedFormat.format("%1$s/api/v1/%2$s?find[created_at]=%3$s", 
	    			baseUrl, collection.getPath(), Uri.encode(treatment.getString("created_at")));
			JSONArray treatments = new JSONArray(CloudHttp.get(url));
			if (treatments.length() == 0)
				LogT.error(LocalizedFormat.format("Record to delete not found on Nightscout: createdAt='%1$s'", 
		    			treatment.getString("created_at")));
			else
			{
				// When several treatments share the same created_at, only the first one returned
				// is deleted.
				url = LocalizedFormat.format("%1$s/api/v1/%2$s/%3$s", 
		    			baseUrl, collection.getPath(), treatments.getJSONObject(0).getString("_id"));
				HttpDelete delete = new HttpDelete(url);
				delete.setHeader("api-secret", encodedSecret);
				String response = CloudHttp.sendForText(delete);
				CounterStore.instance.incrementFor(this, url.length() + response.length());
			}
		}
	}

	/**
	 * Reads the head of the queue without removing it and returns null when the table is empty.
	 */
	private NightscoutVector nextVector() 
	{
        TableRecord record = cursorAtStart();
        return !isLast(record) ? (NightscoutVector) next(record) : null;
	}
    
    @SneakyThrows
    private org.json.JSONObject fetchAuthStatus() 
    {
		String url = LocalizedFormat.format("%1$s/api/v1/verifyauth", baseUrl);
		HttpGet get = new HttpGet(url);
		get.setHeader("api-secret", encodedSecret);
		String response = CloudHttp.sendForText(get);
		CounterStore.instance.incrementFor(this, url.length() + response.length());
		return new JSONObject(response);
	}
	
	/**
	 * Processes the queue strictly from its head. It re-reads the head after each purge, so
	 * vectors are handled in timestamp and serial order.
	 */
	private void uploadQueued() throws JSONException
	{
    	if (CloudHttp.isDevMode())
    	{
    		LogT.debug(LocalizedFormat.format("Checking Nightscout api-secret ('%1$s')...", maskSecret(secret)));
    		
    		if (secret.compareTo("") != 0)
    		{
    			LogT.debug(LocalizedFormat.format("Starting upload to Nightscout (%1$d records in table)...", size()));
    			
    			// The careportalEnabled flag decides below whether treatment vectors are actually
    			// sent or simply dropped from the queue.
    			boolean careportalEnabled = fetchStatus().getBoolean("careportalEnabled");

    	    	// Batching stays on for the whole drain, and the finally block turns it off again
    	    	// even when an exception or the early return leaves the loop.
    	    	setBatching(true);
    	    	try
    	    	{
	    			NightscoutVector lastVector;
	    			
	    			NightscoutVector vector;
	    	        // Each pass purges at least the head vector. DELETE and the default case set
	    	        // lastVector to it, and the INSERT scan always takes the head first. The only
	    	        // exit without progress is the return after a failed POST.
	    	        while ((vector = nextVector()) != null)
	    	        {
	    	        	final Collection collection = vector.getCollection();
	    	        	
	    	        	LogT.debug(LocalizedFormat.format(
	    	        			"Fetched next vector from Nightscout queue: id=%1$d, action=%2$d, collection=%3$s, json='%4$s'",
	    	        			vector.getTimestamp(), vector.getAction().code, vector.getCollection().getPath(),
	    	        			vector.getJson()));

	    	        	switch (vector.getAction())
	    	    		{
	    	    	    // A failed remote delete is only logged. The vector is still purged, so a
	    	    	    // delete is tried at most once.
	    	    	    case DELETE:
	    	    	    	try
	    	    	    	{
	    	    	    		JSONObject treatment = new JSONObject(vector.getJson());
	    	    	    		
	    	    	    		// try to delete remote treatment...
	    	    	    		if (collection != Collection.TREATMENTS || careportalEnabled)
	    	    	    			deleteRecord(collection, treatment);
	    	    	    			
	    	    	    	} catch (Throwable e) 
	    	    	    	{
	    	    	    		// non-fatal
	    	    	    		LogT.logException(e);
	    	    	    	};
	    	    	    	lastVector = vector;
	    	    	    	break;
	    	    	    case INSERT:
	    	    	    	// Stays null only if nothing was batched; a vector whose JSON fails to
	    	    	    	// parse is purged with the batch, so it cannot block the queue.
	    	    	    	lastVector = null;
	    	    	    	try
	    	    	    	{
	    	    	    		JSONArray enteries = new JSONArray();
	    	    	    		
		    	    			NightscoutVector nextVector;
		    	    	        TableRecord nextRecord = cursorAtStart();
		    	    	        // Collects the run of INSERT vectors at the head that share the
		    	    	        // head's collection. The first DELETE, collection change or end of
		    	    	        // table closes the batch.
		    	    	        while (!isLast(nextRecord) && (nextVector = (NightscoutVector) next(nextRecord)).getAction() == Action.INSERT)
		    	    	        {
		    	    	        	if (nextVector.getCollection() != collection)
		    	    	        		break;
		    	    	        	// The check runs before each put, so it stops only once 51
		    	    	        	// entries are batched. A POST therefore carries at most 51
		    	    	        	// records.
		    	    	        	if (enteries.length() > 50)
		    	    	        		break;
		    	    	        	
		    	    	        	// Records the last batched vector so that purgeBefore removes
		    	    	        	// exactly this batch. A failed POST leaves it queued for the next sync.
		    	    	        	lastVector = nextVector;
		    	    	        	enteries.put(new JSONObject(nextVector.getJson()));
		    	    	        }
		    	    	        
		    	    	        // try to upload entries...
		    	    	    	if (collection != Collection.TREATMENTS || careportalEnabled)
		    	    	    	{
		    	    	    		try
		    	    	    		{
		    	    	    			postRecords(collection, enteries);
		    	    	    		} catch (Throwable e)
		    	    	    		{
		    	    	    			LogT.logException(e);
		    	    	    			// Leaves the whole upload on a failed POST, skipping
		    	    	    			// purgeBefore. The batch stays at the head and is retried
		    	    	    			// on the next sync.
		    	    	    			return;
		    	    	    		}
		    	    	    	}
	    	    	    	} catch (Throwable e) 
	    	    	    	{
	    	    	    		// non-fatal
	    	    	    		LogT.logException(e);
	    	    	    	};
	    	    	    	break;	    	    	    		
	    	    		default:
	        	        	LogT.error(LocalizedFormat.format(
	        	        			"Unexpected Nightscout action: %1$d. Removing request", vector.getAction().code));
	        	        	// Vectors whose action decoded as UNDEFINED are removed so they cannot
	        	        	// block the head of the queue.
	        	        	lastVector = vector;
	        	        	break;
	    	    		}
	    	        	
	    	        	// Removes everything from the head through lastVector. With a null
	    	        	// lastVector nothing is removed.
	    	        	purgeBefore(lastVector);
	    	        }
    	    	}
    	        finally
    	        {
    	        	setBatching(false);
    	        }
    	        
                LogT.debug("Terminated upload to Nightscout");
    		}
    	}
	}

	/**
	 * Download needs both the nightscoutDownload setting and a non-empty secret. It fetches remote
	 * entries newer than the last local sensor reading, newest page first, and passes them all to
	 * the Libre helper in one call.
	 */
	private void downloadEntries() throws JSONException 
	{
    	if (AppSettings.nightscoutDownload.readBoolean() &&
    		CloudHttp.isDevMode())
    	{
    		LogT.debug(LocalizedFormat.format("Checking Nightscout api-secret ('%1$s')...", maskSecret(secret)));
    		
    		if (secret.compareTo("") != 0)
    		{
	   			LogT.debug("Starting download from Nightscout...");
   				
    			long to = DateT.now().getMillis();
    			
    			// Walks the local measurements backward to find the newest non-manual one that has
    			// a valid mg/dL value. If none exists, since stays Integer.MIN_VALUE and the lower
    			// date bound is dropped.
    			TableRecord cursor = TableMisurazioni.INSTANCE.cursorAtEnd();
    			long since = -2147483648L;
    			while (!TableMisurazioni.INSTANCE.isFirst(cursor))
    			{
    				Misurazione record = (Misurazione) TableMisurazioni.INSTANCE.previous(cursor);

    				// last non-manual entry
    				if (record.getTipo() != TipoMisurazione.MANUALE)
    				{
    					if (record.valoreCorrettoIn(UnitaDiMisura.MG_DL) == Integer.MIN_VALUE)
    						continue;
	    				since = record.getDate().getMillis();
	    				break;
    				}
    			}

	            List<LibreAlgorithm.Sample> samples = new ArrayList<>();

	            final int limit = 50;
	            String deviceId = "";
	            for (;;)
	            {
		    		// Pages backward: each page is limited to dates below to, and to then drops to
		    		// the oldest date seen. For example, a page spanning 9:00–9:50 makes the next
		    		// request stop before 9:00. The loop ends on the first empty page.
		    		JSONArray entries = fetchEntries(Collection.ENTRIES, since, to, limit);
		    		
		    		if (entries == null || entries.length() == 0)
		    			break;
		    		
		    		for (int i = 0; i < entries.length(); ++i)
		    		{
		    			JSONObject entry = entries.getJSONObject(i);
		    			
		    			long date = entry.getLong("date");
		    			DateT dt = new DateT(date);
	    				// The raw value is preferred over the smoothed sgv when an entry has both.
	    				double value = entry.getDouble(entry.has("rawbg") ? "rawbg" : "sgv");
		    			if (deviceId.equals(""))
		    			{
		    				deviceId = entry.getString("device");
		    				if (deviceId.startsWith("glimp://libre/"))
		    					deviceId = deviceId.substring("glimp://libre/".length());
		    			}

		    			samples.add(new LibreAlgorithm.Sample(dt.getMillis(), value, LibreAlgorithm.Group.UNKNOWN));
		    			
		    			if (date < to)
		    				to = date;
		    		}
	            }
	            
		    	// Without a device id, meaning no entries were downloaded, nothing is inserted.
		    	if (!deviceId.equals(""))
	            	libreHelper.insertGlucoseValues(deviceId, 0, DateT.now(), samples, FlagSet.EMPTY);
                
                LogT.debug("Ending download from Nightscout");
    		}
    	}
	}

    /**
     * Called by PersistentTable when it loads rows; each row becomes a NightscoutVector.
     */
    @Override
	public Comparable readRecord(CsvReader reader) {
    	return createVector(reader);
	}
    
	public NightscoutVector createVector(final CsvReader reader) 
	{
		if (Asserts.isEnabled()) Asserts.assertNotNull(reader);
		return new NightscoutVector(reader);
	}

	/**
	 * Reads the public server status without the api-secret header. uploadQueued and
	 * checkConnection both use it.
	 */
	public org.json.JSONObject fetchStatus() throws JSONException 
	{
		String url = LocalizedFormat.format("%1$s/api/v1/status", baseUrl);
    	String response = CloudHttp.get(url);
    	CounterStore.instance.incrementFor(this, url.length() + response.length());
    	return new JSONObject(response);
	}

	/**
	 * Checks, in order, careportal (code 1), API access (code 2) and secret verification (code 3),
	 * and throws a NightscoutException at the first one that fails.
	 */
	public void checkConnection() throws NightscoutException, JSONException {
		JSONObject status = fetchStatus();
		if (!status.getBoolean("careportalEnabled"))
			throw new NightscoutException(1); 
		if (!status.getBoolean("apiEnabled"))
			throw new NightscoutException(2); 
		JSONObject auth = fetchAuthStatus();
		if (!auth.getString("message").equals("OK"))
			throw new NightscoutException(3);
	}

    /**
     * Returns the configured secret; queueMeasurement skips queueing when it is empty.
     */
    public String readableEntries()
    {
    	return secret;
    }
    
    /**
     * Queues an INSERT for each measurement dated strictly after min. Measurements at exactly min
     * are skipped, because compareDate must be positive.
     */
    public void queueMeasurementsSince(DateT min)
    {
    	TableRecord cursor = TableMisurazioni.INSTANCE.cursorBefore(Misurazione.forDate(min));
    	while (!TableMisurazioni.INSTANCE.isLast(cursor))
    	{
    		Misurazione m = (Misurazione) TableMisurazioni.INSTANCE.next(cursor);
    		if (m.getDate().compareDate(min) > 0)
    			queueMeasurement(Action.INSERT, m); // XXX support delete too?
    	}
    }

	public void writeVector(final CsvWriter writer, final NightscoutVector vector) 
    {
    	if (Asserts.isEnabled())
    	{
   			Asserts.assertNotNull(writer);
   			Asserts.assertNotNull(vector);
    	}
    	vector.writeTo(writer);
    }

	/**
	 * Called by PersistentTable when it saves rows; each row must be a NightscoutVector.
	 */
	@Override
	public void writeRecord(CsvWriter writer, Comparable record) {
		writeVector(writer, (NightscoutVector)record);
	}

	/**
	 * Builds the Nightscout JSON for one measurement and appends it to the queue. FREESTYLE_LIBRE
	 * readings become entries and MANUALE readings become treatments. Other types, and DELETEs of
	 * non-manual readings, add nothing. A JSONException is rethrown wrapped in ExceptionT.
	 */
	@SneakyThrows
	public void queueMeasurement(Action action, Misurazione m) 
	{
		if (readableEntries().equals(""))
			return;

		// Integer.MIN_VALUE in glucose, insulin or carbs marks a missing value throughout this
		// method.
		double glucose = m.valoreCorrettoIn(UnitaDiMisura.MG_DL);
		double insulin = m.getValoreSensore();
		// Carbs are the sum of the carbohydrate nutrient recorded in MealTable for the
		// measurement's date.
		double carbs = MealTable.INSTANCE.sumNutrient(m.getDate(), Calorie.Nutriente.CARBOIDRATI);
    	StringBuilder notes = new StringBuilder();
		
		JSONObject json = new JSONObject();
		try {
			// Zero carbs use the same Integer.MIN_VALUE marker as glucose and insulin, so no carbs
			// field is sent.
			if (carbs == 0)
	    		carbs = -2.147483648E09;
			
			if (action == Action.INSERT)
	    	{
		    	switch (m.getTipo())
		    	{
		    	case FREESTYLE_LIBRE: // rssi, direction, rawbg, type
					// Libre readings without a valid corrected mg/dL value are not queued.
					if (glucose != Integer.MIN_VALUE)
					{
						// XXX round?
						json.put("date", m.getDate().getMillis());
						json.put("dateString", dateFormat.format(m.getDate()));
						json.put("rssi", 100);
						json.put("device", LocalizedFormat.format("glimp://libre/%1$s", m.getCodicePatch()));
						json.put("direction", NightscoutCloud.directionName(AppSettings.directionOf(m)));
						// rawbg carries the uncorrected mg/dL value and sgv the corrected one.
						// downloadEntries reads rawbg back first when it is present.
						json.put("rawbg", Math.round(m.valoreIn(UnitaDiMisura.MG_DL))); // raw glucose
						json.put("sgv", Math.round(glucose)); // smooth glucose
						json.put("type", "sgv");
						NightscoutVector vector = new NightscoutVector(action, Collection.ENTRIES, json.toString());
						add(vector);
					}
		    		break;
		    	case MANUALE: 
			    	// A manual reading is queued if it has at least one of glucose, insulin, carbs
			    	// or a comment; a reading with only a note is not queued.
			    	if (glucose != Integer.MIN_VALUE ||
			    		insulin != Integer.MIN_VALUE ||
			    		carbs != Integer.MIN_VALUE ||
			    		!m.getCommento().equals(""))
			    	{
				    	json.put("created_at", dateFormat.format(m.getDate()));
				    	json.put("eventType", "<none>");
				    	json.put("glucoseType", "Finger");
				    	if (glucose != Integer.MIN_VALUE)
				    	{
				    		if (Glicemia.getUnit() == UnitaDiMisura.MG_DL)
				    		{
				    			json.put("glucose", Math.round(glucose));
				    			json.put("units", "mg/dl");
				    		}
				    		else
				    		{
				    			// mmol/L is rounded to one decimal: 5.56 becomes 55.6, which
				    			// rounds to 56, giving 5.6.
				    			json.put("glucose", Math.round(m.valoreCorrettoIn(UnitaDiMisura.MMOL_L) * 10) / 10.);
				    			json.put("units", "mmol");
				    		}
				    	}
				    	if (!m.getNota().equals(""))
				    	{
				            notes.append(", ");
				            notes.append(m.getNota());
				    	}
				    	if (insulin != Integer.MIN_VALUE)
				    	{
				    		json.put("insulin", insulin);
			            	notes.append(", ");
				            notes.append(m.getCodiceInsulina());
				    	}
				    	if (carbs != Integer.MIN_VALUE)
				    	{
				    		json.put("carbs", carbs);
				    	}
				    	if (!m.getCommento().equals(""))
				    	{
			            	notes.append(", ");
				    		notes.append(m.getCommento());
				    	}
			        	// append all notes
				        if (notes.length() > 0)
				        {
				            // Each part was added with a leading ", ", so dropping the first two
				            // characters turns ", A, B" into "A, B".
				            notes.delete(0, 2);
				        	json.put("notes", notes.toString());
				    	}
				        json.put("enteredBy", ApplicationT.getInstance().getString(R.string.app_name));
				    	NightscoutVector vector = new NightscoutVector(action, Collection.TREATMENTS, json.toString());
				    	add(vector);
			    	}
		    		break;
		    	}
	    	}
	    	else
	    	if (action == Action.DELETE && m.getTipo() == TipoMisurazione.MANUALE)
	    	{
		    	json.put("created_at", dateFormat.format(m.getDate()));
		    	NightscoutVector vector = new NightscoutVector(action, Collection.TREATMENTS, json.toString());
		    	add(vector);
	    	}
		} catch (JSONException e) {
			throw new ExceptionT("JSONException", -1, e);
		}
	}
	
    // ----------------------------------------------------------------------
    // initialize
    // ----------------------------------------------------------------------
    
    public void initialize(String baseUrl, String secret)
    {
    	LogT.debug(LocalizedFormat.format("Initializing Nightscout with '%1$s' ('%2$s')", baseUrl, maskSecret(secret)));
    	
    	// The hash is recomputed only when the secret changes. baseUrl is replaced on every call.
    	if (this.secret.compareTo(secret) != 0)
    	{
	    	LogT.debug(LocalizedFormat.format("Updating api-secret from '%1$s' to '%2$s'", maskSecret(this.secret), maskSecret(secret)));
	    	encodedSecret = CloudHttp.sha1(secret);
	    	this.secret = secret;
    	}

    	this.baseUrl = baseUrl;

    	LogT.debug(LocalizedFormat.format("Nightscout initialized with '%1$s' ('%2$s')", this.baseUrl, maskSecret(this.secret)));
    }

	public CloudSyncer.SyncTarget getSyncHandler() {
		return syncHandler;
	}
}
