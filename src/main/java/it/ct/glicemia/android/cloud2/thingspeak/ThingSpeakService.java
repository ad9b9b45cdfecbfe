/*
 * Holds a channel id and a write key, both empty until setCredentials is called, and a client
 * whose settings-change callback calls refresh.
 */
package it.ct.glicemia.android.cloud2.thingspeak;

import it.ct.common.android.cloud2.CloudService;
import it.ct.common.java.DateT;
import it.ct.glicemia.android.TextToSpeechHelper;
import it.ct.glicemia_base.android.LibreHelper;

public class ThingSpeakService
{
	private static final DateT.DateFormatter dateFormat = new DateT.DateFormatter("yyyy-MM-dd HH:mm:ss");
	/**
	 * ISO-style layout with a literal T and Z, formatted in UTC, unlike the local dateFormat.
	 */
	private static final DateT.DateFormatter utcDateFormat = new DateT.DateFormatter("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC");
	private String channelId = "";
	private String writeApiKey = "";
	private final CloudService.Client cloudListener;
	private final LibreHelper libreHelper;

	public ThingSpeakService()
	{
		cloudListener = new CloudService.Client()
		{
			@Override
			public String getName()
			{
				return "ThingSpeak";
			}

			@Override
			public void onSettingsChanged()
			{
				refresh();
			}
		};
		// A TextToSpeechHelper serves as the LibreHelper.
		libreHelper = new TextToSpeechHelper();
	}

	public void setCredentials(String channelId, String writeApiKey)
	{
		this.channelId = channelId;
		this.writeApiKey = writeApiKey;
	}

	public void refresh()
	{
		
	}

}
