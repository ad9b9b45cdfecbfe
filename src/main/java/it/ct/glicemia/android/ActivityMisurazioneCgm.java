/*
 * Shows the latest continuous-glucose reading and a chart from TableMisurazioni, and reads a
 * glucose sensor over NFC. While the activity is resumed, foreground dispatch routes NfcV tag
 * discoveries through a pending result to onActivityResult, which hands them to processNfc just as
 * the launch intent is handled. processNfc starts a background task that reads the sensor, stores
 * samples through libreHelper and repeats every five minutes until it is cancelled, a read returns
 * nothing, or an error occurs. loadItems refreshes the chart, the value of the newest
 * FREESTYLE_LIBRE measurement and a status line. A new tag replaces the running task, and onPause
 * cancels it.
 */
package it.ct.glicemia.android;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ContextMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import it.ct.common.android.ActivityTable;
import it.ct.common.android.ApplicationT;
import it.ct.common.android.chart2.ChartT;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.FlagSet;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.common.java.TableRecord;
import it.ct.freestylelibre.java.algorithm.LibreAlgorithm;
import it.ct.freestylelibre.android.LibreReading;
import it.ct.glicemia.R;
import it.ct.glicemia.android.chart2.GlicemiaChart;
import it.ct.glicemia_base.android.LibreHelper;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.TableMisurazioni;

import java.util.List;

public class ActivityMisurazioneCgm extends ActivityTable<Misurazione> {
	private TextView glicemiaText;
	private TextView statusText;
	private GlicemiaChart glicemiaChart;

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private IntentFilter[] intentFilters;
	private String[][] techLists;
	private AsyncTask<Intent, Integer, Boolean> nfcTask;

	/**
	 * Guards setChartDate against re-entry while the chart selection is being moved.
	 */
	private boolean updatingChart = false;
	/**
	 * Incremented for each new NFC task so that its log lines can be told apart.
	 */
	private int taskCount = 0;

	/**
	 * When non-empty, these status texts take priority over the computed status in loadItems,
	 * overrideStatus first.
	 */
	private String overrideStatus = "";
	private String secondaryStatus = "";

	/**
	 * Vibrates with a pattern chosen by alert type. The -1 tells the vibrator not to repeat, and
	 * types other than the three listed do not vibrate.
	 */
	private final LibreHelper libreHelper = new TextToSpeechHelper() {
		@Override
		public void vibrate(VibrationType vibrationType) {
			switch (vibrationType) {
				case LOW_GLUCOSE:
					getVibrator().vibrate(AppPaths.longBins, -1);
					break;
				case HIGH_GLUCOSE:
					getVibrator().vibrate(AppPaths.mediumBins, -1);
					break;
				case ERROR:
					getVibrator().vibrate(AppPaths.hourBins, -1);
					break;
			}
		}
	};

	/**
	 * Foreground dispatch is enabled only when the device has an NFC adapter that is switched on.
	 * Android requires dispatch to be disabled before the activity leaves the foreground, hence
	 * the false call in onPause. A failure to disable is reported only through assertions.
	 */
	private void setNfcListening(boolean listening) {
		if (listening) {
			LogT.debug("setNfcListening(true)");
			if (nfcAdapter != null) {
				if (nfcAdapter.isEnabled()) {
					nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
				}
			}
		} else {
			LogT.debug("setNfcListening(false)");
			if (nfcAdapter != null) {
				try {
					nfcAdapter.disableForegroundDispatch(this);
				} catch (Exception e) {
					if (Asserts.isEnabled()) {
						Asserts.failWithMessage(false, e.getLocalizedMessage());
					}
				}
			}
		}
	}

	/**
	 * Scans backwards from the table end and returns the most recent FREESTYLE_LIBRE measurement,
	 * or null when there is none or the scan fails.
	 */
	private Misurazione findLibreMeasurement() {
		try {
			TableRecord cursor = TableMisurazioni.INSTANCE.cursorAtEnd();
			while (!TableMisurazioni.INSTANCE.isFirst(cursor)) {
				Misurazione m = (Misurazione) TableMisurazioni.INSTANCE.previous(cursor);
				if (m.getTipo() == Misurazione.TipoMisurazione.FREESTYLE_LIBRE) {
					return m;
				}
			}
		} catch (Exception ex) {
			if (Asserts.isEnabled()) {
				Asserts.failWithMessage(false, ex.getLocalizedMessage());
			}
		}
		return null;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_glicemia_misurazione_cgm;
	}

	@Override
	protected int getContextMenuResource(View view, ContextMenu.ContextMenuInfo menuInfo) {
		int result = Integer.MIN_VALUE;
		return result;
	}

	/**
	 * Maps the manual measurement at the chart selection to its table index, or to -1 when none is
	 * selected there.
	 */
	@Override
	public int getPositionOf(Object source, int index) {
		Misurazione record = glicemiaChart.findAtSelected(Misurazione.TipoMisurazione.MANUALE);
		return record == null ? -1 : TableMisurazioni.INSTANCE.indexOf(record);
	}

	@Override
	protected void onLoadPreferences(SharedPreferences state) {
		super.onLoadPreferences(state);
		// Opens the chart on the current time, and makes the screen read-only but refreshable.
		setChartDate(DateT.now());
		setEditable(false);
		setRefreshable(true);
	}

	protected void setChartDate(DateT dateT) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(dateT);
		}
		// If moving the selection fires the chart's select listener, the nested setChartDate sees
		// the flag and returns, so items load only once. The selection is changed only when the
		// day offset differs.
		if (!updatingChart) {
			updatingChart = true;
			double newX = DateT.daysFromToday(dateT);
			if (newX != glicemiaChart.getSelectedChartX()) {
				glicemiaChart.setSelectedChartX(newX);
			}
			updatingChart = false;
			loadItems();
		}
	}

	@Override
	protected int getMenuResource() {
		return Integer.MIN_VALUE;
	}

	/**
	 * Returns true only for tech-discovered intents, after replacing any running task with a new
	 * one.
	 */
	protected boolean processNfc(final Intent intent) {
		boolean result;

		LogT.debug("NFC - 'processNfc' called");
		if (LibreReading.isTechDiscovered(intent)) {
			LogT.debug("NFC - processNfc detected ACTION_TECH_DISCOVERED");
			if (nfcTask != null) {
				LogT.debug("A thread is already running. Killing old thread...");
				// cancel(false) does not interrupt a sleeping task, so the old loop ends only at
				// its next isCancelled check after its wait. Until then the old and new tasks can
				// both be alive.
				nfcTask.cancel(false);
				nfcTask = null;
			}
			nfcTask = new AsyncTask<Intent, Integer, Boolean>() {
				private final int taskId = ++taskCount;

				protected Boolean runNfcReading(Intent... intents) {
					boolean result = false;
					NfcV nfcV = NfcV.get(intents[0].<Tag>getParcelableExtra(NfcAdapter.EXTRA_TAG));
					while (!isCancelled()) {
						// The flags are rebuilt on every pass, so a change to the high data rate
						// preference applies to the next read.
						FlagSet readingFlags = FlagSet.union(LibreReading.READ_TREND, LibreReading.READ_HISTORY,
							AppPaths.sensorHighDataRate.readBoolean() ? LibreReading.HIGH_DATA_RATE : FlagSet.EMPTY);
						try {
							LibreReading sensor = libreHelper.readFromNfcV(ActivityMisurazioneCgm.this, nfcV, readingFlags);
							if (sensor != null) {
								DateT now = DateT.now();
								List<LibreAlgorithm.Sample> values = libreHelper.readGlucoseValues(sensor, now, readingFlags);
								libreHelper.insertReadings(sensor, now, values, readingFlags);
								// Waits five minutes between reads. cancel(true) from onPause
								// interrupts this wait, and the task then ends through the
								// InterruptedException branch.
								Thread.sleep(300000);
							} else {
								// A read that returns null ends the task.
								return result;
							}
						} catch (InterruptedException ie) {
							LogT.error(LocalizedFormat.format("Thread %1$d generated an exception: %2$s",
								taskId,
								ie.getLocalizedMessage()));
							return result;
						} catch (Exception ex) {
							libreHelper.showError(ex);
							return result;
						}
					}
					LogT.debug("NFC - processNFC completed");
					return result;
				}

				protected void logCompletion(Boolean completed) {
					LogT.debug(LocalizedFormat.format("Thread %1$d - NFC - Thread completed", taskId));
				}

				@Override
				protected Boolean doInBackground(Intent... intents) {
					return runNfcReading(intents);
				}

				@Override
				protected void onPostExecute(Boolean completed) {
					logCompletion(completed);
				}
			};
			nfcTask.execute(intent);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	@Override
	protected void refreshLayout() {
		super.refreshLayout();

		glicemiaText = (TextView) findView(R.id.text_view_glicemia);
		statusText = (TextView) findView(R.id.text_view_status);
		glicemiaChart = (GlicemiaChart) findView(R.id.id_chart);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter == null) {
			LogT.error("NFC is missing on this device");
			getTracker().trackEvent("V2", "NFC Missing", LocalizedFormat.format("%2$s (%1$s)", Build.MANUFACTURER, Build.MODEL), 1L);
		} else if (!nfcAdapter.isEnabled()) {
			LogT.error("NFC is disabled");
		} else {
			LogT.info("NFC enabled and running");
		}
	}

	@Override
	protected void onInitControls() {
		super.onInitControls();
		setTable(TableMisurazioni.INSTANCE);

		// Foreground-dispatched tags arrive as a result for request 0, which is why
		// onActivityResult forwards its data to processNfc.
		pendingIntent = createPendingResult(0, new Intent(), 0);
		// nfcV only
		intentFilters = new IntentFilter[]{new IntentFilter()};
		intentFilters[0].addAction(android.nfc.NfcAdapter.ACTION_TECH_DISCOVERED);
		intentFilters[0].addCategory(Intent.CATEGORY_DEFAULT);
		techLists = new String[][]{new String[]{NfcV.class.getName()}};
		if (AppPaths.cgmReduceBrightness.readBoolean()) {
			WindowManager.LayoutParams layout = getWindow().getAttributes();
			layout.screenBrightness = 0.0f; // full dimmed
			getWindow().setAttributes(layout);
		}
	}

	@Override
	protected void bindActions() {
		super.bindActions();

		if (glicemiaChart != null) {
			glicemiaChart.setOnSelect(new ChartT.SelectListener() {
				@Override
				public void onPointLongPress(double x, double y) {
				}

				@Override
				public void onSelectChanged(double x, double y) {
					DateT dateT = ChartT.valueToDate(x);
					setChartDate(dateT);
				}
			});
		}
		LogT.debug("NFC - onCreate called");
		// Handles the intent that launched the activity, in case it carries a tag.
		processNfc(getIntent());
	}

	@Override
	public void close() {
		((ApplicationT)getApplication()).saveData();
		super.close();
	}

	@Override
	protected void loadItems() {
		super.loadItems();

		if (glicemiaChart != null) {
			glicemiaChart.refreshLayers();
		}

		final Misurazione trend = findLibreMeasurement();
		if (trend == null) {
			// Without any sensor reading, the value is formatted from Integer.MIN_VALUE, the same
			// marker the status check below treats as no value.
			glicemiaText.setText(AppPaths.glicemiaFormats[Glicemia.getUnitIndex()].formatInt(Integer.MIN_VALUE));
		} else {
			glicemiaText.setText(AppPaths.glicemiaFormats[Glicemia.getUnitIndex()].formatDouble(trend.valoreCorrettoIn(Glicemia.getUnit())));
		}
		if (!overrideStatus.equals("")) {
			statusText.setText(overrideStatus);
		} else if (!secondaryStatus.equals("")) {
			statusText.setText(secondaryStatus);
		} else if (trend != null) {
			// The status thresholds use mg/dL whatever the display unit. A value above 10 and
			// below 50, 60 or 70 gives the matching low message, and a value above 180 gives the
			// high message. Anything else, such as 120 or a value of 10 or less, shows the
			// reading's time.
			double value = trend.valoreCorrettoIn(Misurazione.UnitaDiMisura.MG_DL);
			String text = null;
			if ((value != Integer.MIN_VALUE) && (value > 10.0)) {
				if (value < 50.0) {
					text = getResources().getString(R.string.misurazione_msg_glicemia_less_50);
				} else if (value < 60.0) {
					text = getResources().getString(R.string.misurazione_msg_glicemia_less_60);
				} else if (value < 70.0) {
					text = getResources().getString(R.string.misurazione_msg_glicemia_less_70);
				} else if (value > 180.0) {
					text = getResources().getString(R.string.misurazione_msg_glicemia_greater_180);
				}
			}
			if (text == null) {
				text = AppPaths.timeFormat.format(trend.getDate());
			}
			statusText.setText(text);
		} else {
			statusText.setText("");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogT.debug("NFC - onActivityResult called");
		// Results delivered through the pending intent created in onInitControls carry the NFC
		// tag.
		processNfc(data);
	}

	@Override
	protected void onPause() {
		// Stops the reading loop while the activity is not in front, interrupting any five-minute
		// wait.
		if (nfcTask != null) {
			LogT.debug("Activity pausing. Killing thread...");
			nfcTask.cancel(true);
			nfcTask = null;
		}
		setNfcListening(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setNfcListening(true);
	}
}
