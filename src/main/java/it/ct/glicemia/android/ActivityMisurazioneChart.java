/*
 * Shows glucose readings on a chart for one selected day, with a summary table of that day's
 * values and of overall averages, and imports readings from a Libre sensor scanned over NFC.
 * Moving the chart selection, the day and jump buttons, and the "now" button all go through
 * setDate, which moves the chart selection and then calls loadItems. loadItems reloads the chart
 * layers, fills the average views from the Statistics singleton, and sums the records of the
 * selected day from TableMisurazioni. NFC data comes in through the launching intent, onNewIntent
 * or onActivityResult, and every path ends in handleNfcIntent. The chart field stays null until
 * refreshLayout finds the view, so most methods check it before use.
 */
package it.ct.glicemia.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import it.ct.common.android.ActivityActions;
import it.ct.common.android.ActivityTable;
import it.ct.common.android.ApplicationT;
import it.ct.common.android.chart2.ChartT;
import it.ct.common.android.transceive.NfcConnector;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.EventBinder;
import it.ct.common.java.FlagSet;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.common.java.NumericFormat;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;
import it.ct.freestylelibre.java.algorithm.LibreAlgorithm;
import it.ct.freestylelibre.android.LibreReading;
import it.ct.glicemia.R;
import it.ct.glicemia.android.chart2.GlicemiaChart;
import it.ct.glicemia.android.cloud2.gluconet.GluconetService;
import it.ct.glicemia.android.cloud2.nightscout.NightscoutCloud;
import it.ct.glicemia.android.cloud2.nightscout.NightscoutVector;
import it.ct.glicemia_base.android.LibreHelper;
import it.ct.glicemia_base.java.Calorie;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia_base.java.Misurazione.TipoMisurazione;
import it.ct.glicemia_base.java.Statistics;
import it.ct.glicemia_base.java.TableMisurazioni;

import java.util.List;

public class ActivityMisurazioneChart extends ActivityTable<Misurazione>
{

	/**
	 * Copies of the two glucose formats with the template "%1$s", so the number appears without
	 * the unit text; the unit goes in its own label views. The array is indexed by
	 * Glicemia.getUnitIndex(), so that index must be 0 or 1.
	 */
	private static final NumericFormat[] unitFormats = new NumericFormat[] {
			AppPaths.glicemiaFormats[0].withTemplate("%1$s"),
			AppPaths.glicemiaFormats[1].withTemplate("%1$s") };
	/** Flag di visualizzazione del dialogo reminder. */
	private static boolean reminderShown = true;

	/**
	 * Sensor helper whose only override maps vibration events to durations: 200 ms for CONNECTED
	 * and READ_END, 1000 ms for ERROR.
	 */
	private final LibreHelper libreHelper = new TextToSpeechHelper()
	{

		@Override
		public void vibrate(VibrationType vibration)
		{
			// Any other vibration type matches no case and gives no vibration.
			switch (vibration)
			{
			case CONNECTED:
			case READ_END:
				getVibrator().vibrate(200);
				break;
			case ERROR:
				getVibrator().vibrate(1000);
				break;
			}
		}
	};

	/* ACTIONS */

	public final EventBinder.ActionListener helpClickListener = new EventBinder.ActionListener()
	{
		@Override
		public void onAction(int id, Object sender, AdapterView<?> av, int num)
		{
			// The target address comes from a string resource and opens in whatever app handles
			// ACTION_VIEW for that URI.
			String url = getResources().getString(R.string.link_help);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}
	};

	public final EventBinder.ActionListener websiteClickListener = new EventBinder.ActionListener()
	{
		@Override
		public void onAction(int id, Object sender, AdapterView<?> av, int num)
		{
			String url = getResources().getString(R.string.link_website);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}
	};

	public final EventBinder.ActionListener previousDayClickListener = new EventBinder.ActionListener()
	{
		@Override
		public void onAction(int id, Object sender, AdapterView<?> av, int num)
		{
			// Steps one day back from the chart selection; setDate moves the chart and reloads the
			// day figures.
			DateT selected = getSelectedDate();
			setDate(selected.plusDays(-1));
		}
	};

	public final EventBinder.ActionListener nextDayClickListener = new EventBinder.ActionListener()
	{
		@Override
		public void onAction(int id, Object sender, AdapterView<?> av, int num)
		{
			// Steps one day forward from the chart selection, the same way as the previous-day
			// action.
			DateT selected = getSelectedDate();
			setDate(selected.plusDays(1));
		}
	};

	public final EventBinder.ActionListener nowClickListener = new EventBinder.ActionListener()
	{
		@Override
		public void onAction(int id, Object sender, AdapterView<?> av, int num)
		{
			// Resets zoom and vertical position before moving to the current time, so the chart
			// returns to its default view; the date still changes when there is no chart.
			if (chart != null)
			{
				chart.setZoom(1);
				chart.setSelectedChartY(0);
				chart.setVisibleChartYmin(0);
			}
			setDate(DateT.now());
		}
	};

	public final EventBinder.ActionListener previousClickListener = new EventBinder.ActionListener()
	{
		@Override
		public void onAction(int id, Object sender, AdapterView<?> av, int num)
		{
			if (chart != null)
			{
				DateT selected = getSelectedDate();
				// Jumps to the nearest manual reading before the selected time; nothing happens
				// when there is none or no chart.
				Misurazione prev = chart.findBefore(selected, TipoMisurazione.MANUALE);
				if (prev != null)
				{
					selected = prev.getDate();
					setDate(selected);
				}
			}
		}
	};

	public final EventBinder.ActionListener nextClickListener = new EventBinder.ActionListener()
	{
		@Override
		public void onAction(int id, Object sender, AdapterView<?> av, int num)
		{
			if (chart != null)
			{
				DateT selected = getSelectedDate();
				// Jumps to the nearest manual reading after the selected time; nothing happens
				// when there is none or no chart.
				Misurazione next = chart.findAfter(selected, TipoMisurazione.MANUALE);
				if (next != null)
				{
					selected = next.getDate();
					setDate(selected);
				}
			}
		}
	};

	private TextView glicemiaSelView = null;
	private TextView insulinSelView = null;

	private TextView calorieSelView = null;
	private TextView carbsSelView = null;
	private TextView fatSelView = null;
	private TextView proteinSelView = null;

	private TextView glicemiaAvgView = null;
	private TextView insulinAvgView = null;

	private TextView calorieAvgView = null;
	private TextView carbsAvgView = null;
	private TextView fatAvgView = null;
	private TextView proteinAvgView = null;

	private TextView glicemiaSelUnitView = null;
	private TextView glicemiaAvgUnitView = null;

	private ScrollView tableScrollView = null;

	/** Grafico con i puntuali delle misurazioni. */
	private GlicemiaChart chart = null;

	//
	// PRIVATE VARIABLES
	//

	/** Impostando la data selezionata dal base si aggiorna anche il grafico, il flag serve a evitare cicli di eventi. */
	private boolean updatingChart = false;

	/** Connector for the NFC controller. */
	private final NfcConnector nfcConnector = new NfcConnector(this);

	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_glicemia_misurazione_chart;
	}

	@Override
	protected int getContextMenuResource(View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		return Integer.MIN_VALUE;
	}

	@Override
	public int getPositionOf(Object item, int pos)
	{
		// Both arguments are ignored: the position is that of the manual reading at the chart
		// selection within TableMisurazioni, or -1 when there is no chart or no manual reading
		// there.
		int pos1 = -1;
		if (chart != null)
		{
			Misurazione m = chart.findAtSelected(TipoMisurazione.MANUALE);
			if (m != null)
			{
				pos1 = TableMisurazioni.INSTANCE.indexOf(m);
			}
		}
		return pos1;
	}

	@Override
	protected void onLoadPreferences(SharedPreferences prefs)
	{
		super.onLoadPreferences(prefs);

		// Set the Reader Mode
		nfcConnector.setMode(NfcConnector.NfcMode.NFC_MODE_2, Activity.RESULT_FIRST_USER);

		// The status is only logged; a missing NFC controller is also sent as a tracking event,
		// and the screen works the same in every case.
		switch (nfcConnector.getStatus())
		{
		case MISSING:
			// Device does not support NFC
			LogT.error("NFC is missing on this device");
			getApp().trackEvent("V2", "NFC Missing", "", 1L);
			break;
		case DISABLED:
			// NFC is disabled
			LogT.error("NFC is disabled");
			break;
		case ENABLED:
			// NFC is enabled
			LogT.info("NFC enabled and running");
			break;
		}
	}

	protected void setDate(DateT date)
	{
		// A null date fails the assertion only when assertions are enabled.
		if (Asserts.isEnabled())
			Asserts.assertNotNull(date);
		// If there is no chart the call does nothing, not even a reload. The flag makes a nested
		// call return at once: if setting the selection fires the chart's select listener, which
		// calls setDate again, that inner call does no work, so loadItems runs once per change.
		if (chart != null && !updatingChart)
		{
			updatingChart = true;
			double chartX = DateT.daysFromToday(date);
			// The selection is set only when it differs, so an unchanged position triggers no
			// chart event.
			if (chartX != chart.getSelectedChartX())
			{
				chart.setSelectedChartX(chartX);
			}
			updatingChart = false;

			loadItems();
		}
	}

	@Override
	protected int getMenuResource()
	{
		return R.menu.menu_glicemia_misurazione_chart;
	}

	@Override
	protected void refreshLayout()
	{
		super.refreshLayout();

		glicemiaSelView = (TextView) findView(R.id.text_view_glicemia_sel);
		insulinSelView = (TextView) findView(R.id.text_view_insulina_sel);
		calorieSelView = (TextView) findView(R.id.text_view_calorie_sel);
		carbsSelView = (TextView) findView(R.id.text_view_carboidrati_sel);
		fatSelView = (TextView) findView(R.id.text_view_grassi_sel);
		proteinSelView = (TextView) findView(R.id.text_view_proteine_sel);

		glicemiaAvgView = (TextView) findView(R.id.text_view_glicemia_avg);
		insulinAvgView = (TextView) findView(R.id.text_view_insulina_avg);
		calorieAvgView = (TextView) findView(R.id.text_view_calorie_avg);
		carbsAvgView = (TextView) findView(R.id.text_view_carboidrati_avg);
		fatAvgView = (TextView) findView(R.id.text_view_grassi_avg);
		proteinAvgView = (TextView) findView(R.id.text_view_proteine_avg);

		glicemiaSelUnitView = (TextView) findView(R.id.text_view_glicemia_sel_udm);
		glicemiaAvgUnitView = (TextView) findView(R.id.text_view_glicemia_avg_udm);

		// Looked up with findViewById, not findView; it may be null, and loadItems checks it
		// before changing visibility.
		tableScrollView = (ScrollView) findViewById(R.id.scrollview_table);

		// Trova vista grafico
		chart = (GlicemiaChart) findView(R.id.id_chart);

		// NFC - Manage intent from the system
		// app launch
		handleNfcIntent(getIntent());

		// Statistics are computed off the UI thread; loadItems is then posted to the UI thread so
		// the averages show the computed values. The reminders screen is opened at most once per
		// process, because reminderShown is static and cleared after the first launch.
		new Thread()
		{
			@Override
			public void run()
			{
				Statistics.instance.compute();

				// Run something in the UI thread
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						loadItems();
					}
				});

				// Show reminders only the first time
				if (reminderShown)
				{
					Intent i = new Intent(ActivityMisurazioneChart.this, ActivityReminders.class);
					i.setAction(Intent.ACTION_VIEW);
					i.putExtra("auto_close", true);
					startActivity(i);
					reminderShown = false;
				}

			};
		}.start();
	}

	@Override
	public void confirmDelete(final Object sender, int num) throws TableTException
	{
		// Only the manual reading at the chart selection can be deleted; with no chart or no
		// reading there, no dialog is shown.
		final Misurazione m = chart == null ? null : chart.findAtSelected(TipoMisurazione.MANUALE);
		if (m != null)
		{
			// The reading and its remote copies are deleted only once the user confirms
			showConfirmDialog(R.string.common_activity_query_string_dlg_delete_message,
					R.string.common_activity_query_string_dlg_delete_title, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Turn off DB events if necessary
					Glicemia.getInstance().setLoadingState(true);

					// The deletion is queued for Nightscout and sent to Gluconet before the local
					// row is removed. The finally block restores the loading state even when one
					// of these calls throws.
					try
					{
						// Set deleted on remote services (queue for update if necessary)
						NightscoutCloud.INSTANCE.queueMeasurement(NightscoutVector.Action.DELETE, m);
						GluconetService.instance.deleteMeasurement(m);
						TableMisurazioni.INSTANCE.remove(m);
					}
					finally
					{
						Glicemia.getInstance().setLoadingState(false);
					}
				}
			});
		}
	}

	@Override
	protected void onInitControls()
	{
		super.onInitControls();

		// Binds the measurements table and the activities the base class opens for insert, edit
		// and preferences.
		setTable(TableMisurazioni.INSTANCE);

		setInsertActivity(ActivityMisurazioneEdit.class);
		setEditActivity(ActivityMisurazioneEdit.class);
		setPreferencesActivity(ActivityGlicemiaPreferences.class);
	}

	@Override
	protected void bindActions()
	{
		super.bindActions();

		// Each menu item opens its own activity; the help, website and navigation ids are bound to
		// the listeners above.
		getEventBinder().bind(R.id.menu_item_accessori,
				new ActivityActions.OpenActivity(ActivityAccessorio.class));
		getEventBinder().bind(R.id.menu_item_calorie,
				new ActivityActions.OpenActivity(ActivityCalorie.class));
		getEventBinder().bind(R.id.menu_item_insuline,
				new ActivityActions.OpenActivity(ActivityInsulina.class));
		getEventBinder().bind(R.id.menu_item_punture, new ActivityActions.OpenActivity(ActivityPuntura.class));
		getEventBinder().bind(R.id.menu_item_reminders,
				new ActivityActions.OpenActivity(ActivityReminders.class));
		getEventBinder().bind(R.id.menu_item_nutrienti,
				new ActivityActions.OpenActivity(ActivityNutrienti.class));
		getEventBinder().bind(R.id.menu_item_statistics_per_day,
				new ActivityActions.OpenActivity(ActivityStatisticsPerDay.class));
		getEventBinder().bind(R.id.menu_item_search,
				new ActivityActions.OpenActivity(ActivityMisurazioneSearch.class));
		getEventBinder().bind(R.id.menu_item_travels,
				new ActivityActions.OpenActivity(ActivityTravels.class));
		getEventBinder().bind(R.id.menu_item_cgm, new ActivityActions.OpenActivity(ActivityMisurazioneCgm.class));

		getEventBinder().bind(R.id.menu_item_help, helpClickListener);
		getEventBinder().bind(R.id.menu_item_website, websiteClickListener);

		getEventBinder().bind(R.id.id_day_previous, previousDayClickListener);
		getEventBinder().bind(R.id.id_day_next, nextDayClickListener);

		getEventBinder().bind(R.id.id_now, nowClickListener);
		getEventBinder().bind(R.id.id_previous, previousClickListener);
		getEventBinder().bind(R.id.id_next, nextClickListener);

		// Aggiorna selezione in tabella a seguito di eventi sul grafico
		if (chart != null)
		{
			chart.setOnSelect(new ChartT.SelectListener()
			{
				@Override
				public void onSelectChanged(double chartX, double value)
				{
					// The chart X value is converted back to a date, the inverse of the conversion
					// done in setDate.
					DateT date = ChartT.valueToDate(chartX);
					setDate(date);
				}

				@Override
				public void onPointLongPress(double chartX, double value)
				{
				}
			});
		}

		LogT.debug("NFC - onCreate called");
	}

	@Override
	public void close()
	{
		((ApplicationT) getApplication()).saveData();

		super.close();
	}

	@Override
	protected void loadItems()
	{
		super.loadItems();

		if (chart != null)
		{
			// Chart layers are refreshed first. invalidateOptionsMenu makes onPrepareOptionsMenu
			// rerun, so update and delete follow the new selection.
			chart.refreshLayers();
		}

		invalidateOptionsMenu();

		// Menu udm
		glicemiaSelUnitView.setText(AppPaths.glicemiaFormats[Glicemia.getUnitIndex()].getUnit());
		glicemiaAvgUnitView.setText(AppPaths.glicemiaFormats[Glicemia.getUnitIndex()].getUnit());

		// The averages table is filled only when the preference asks for it; otherwise it is
		// hidden, but the selected-day values below are still computed.
		if (AppPaths.chartShowTable.readBoolean())
		{
			if (tableScrollView != null)
			{
				tableScrollView.setVisibility(View.VISIBLE);
			}

			// Dati medie
			double mediaGlicemia = Statistics.instance.mean(-1, Glicemia.getUnit());
			double mediaPunt = Statistics.instance.manualMean(-1);
			double mediaSens = Statistics.instance.extraMean(-1);
			double avgRate = Statistics.instance.extraRate(-1);

			double avgCalorie = Statistics.instance.nutrientMean(Calorie.Nutriente.CALORIE, -1);
			double avgCarbs = Statistics.instance.nutrientMean(Calorie.Nutriente.CARBOIDRATI, -1);
			double avgFat = Statistics.instance.nutrientMean(Calorie.Nutriente.GRASSI, -1);
			double avgProtein = Statistics.instance.nutrientMean(Calorie.Nutriente.PROTEINE, -1);

			// A statistic equal to Integer.MIN_VALUE is treated as "no value" and shown as 0.
			mediaGlicemia = (mediaGlicemia == Integer.MIN_VALUE ? 0 : mediaGlicemia);
			mediaPunt = (mediaPunt == Integer.MIN_VALUE ? 0 : mediaPunt);
			mediaSens = (mediaSens == Integer.MIN_VALUE ? 0 : mediaSens);
			avgRate = (avgRate == Integer.MIN_VALUE ? 0 : avgRate);

			avgCalorie = (avgCalorie == Integer.MIN_VALUE ? 0 : avgCalorie);
			avgCarbs = (avgCarbs == Integer.MIN_VALUE ? 0 : avgCarbs);
			avgFat = (avgFat == Integer.MIN_VALUE ? 0 : avgFat);
			avgProtein = (avgProtein == Integer.MIN_VALUE ? 0 : avgProtein);

			// The glucose mean, in the current unit, is followed by the manual mean with one
			// decimal; the insulin line shows the sensor mean with no decimals and the rate with
			// one.
			glicemiaAvgView.setText(LocalizedFormat.format("%1$s (%2$.1f)",
					unitFormats[Glicemia.getUnitIndex()].formatDouble(mediaGlicemia), mediaPunt));
			insulinAvgView.setText(LocalizedFormat.format("%1$.0f (%2$.1f)", mediaSens, avgRate));

			calorieAvgView.setText(LocalizedFormat.format("%1$.0f", avgCalorie));
			carbsAvgView.setText(LocalizedFormat.format("%1$.0f", avgCarbs));
			fatAvgView.setText(LocalizedFormat.format("%1$.0f", avgFat));
			proteinAvgView.setText(LocalizedFormat.format("%1$.0f", avgProtein));

			// Menu udm
			glicemiaSelUnitView.setText(AppPaths.glicemiaFormats[Glicemia.getUnitIndex()].getUnit());
			glicemiaAvgUnitView.setText(AppPaths.glicemiaFormats[Glicemia.getUnitIndex()].getUnit());
		}
		else
		{
			if (tableScrollView != null)
			{
				tableScrollView.setVisibility(View.GONE);
			}
		}

		// Valori selezionati
		DateT selectedDate = getSelectedDate().startOfDay();

		// Counters are doubles because they are passed to %.0f conversions, which take
		// floating-point arguments.
		double countPunt = 0;
		double countSens = 0;
		double countGlicemia = 0;

		double avgGlicemia = 0;
		double avgSens = 0;

		double totCalorie = 0;
		double totCarbs = 0;
		double totFat = 0;
		double totProtein = 0;

		try
		{
			// The cursor starts just before the record for the start of the selected day, and the
			// loop reads forward from there.
			TableRecord sp = TableMisurazioni.INSTANCE.cursorBefore(Misurazione
					.forDate(selectedDate));
			while (!TableMisurazioni.INSTANCE.isLast(sp))
			{
				Misurazione m = (Misurazione) TableMisurazioni.INSTANCE.next(sp);
				// Records dated before the selected day are skipped, and the scan stops at the
				// first record whose daysBetween value from the day start exceeds 1.
				if (m.getDate().compareDate(selectedDate) < 0)
				{
					continue;
				}
				if (DateT.daysBetween(m.getDate(), selectedDate) > 1)
				{
					break;
				}

				// A glucose value in the current unit counts only when it is not
				// Integer.MIN_VALUE; manual readings among them are also counted in countPunt.
				double v = m.valoreCorrettoIn(Glicemia.getUnit());
				if (v != Integer.MIN_VALUE)
				{
					countGlicemia++;
					avgGlicemia += v;
					if (m.getTipo() == Misurazione.TipoMisurazione.MANUALE)
						countPunt++;
				}

				// Sensor values are summed and counted; the sum and the count are shown as they
				// are, not divided.
				v = m.getValoreSensore();
				if (v != Integer.MIN_VALUE)
				{
					countSens++;
					avgSens += v;
				}

				// Each nutrient is summed over the day, skipping records whose sum is
				// Integer.MIN_VALUE.
				v = m.sumNutrient(Calorie.Nutriente.CALORIE);
				if (v != Integer.MIN_VALUE)
					totCalorie += v;

				v = m.sumNutrient(Calorie.Nutriente.CARBOIDRATI);
				if (v != Integer.MIN_VALUE)
					totCarbs += v;

				v = m.sumNutrient(Calorie.Nutriente.GRASSI);
				if (v != Integer.MIN_VALUE)
					totFat += v;

				v = m.sumNutrient(Calorie.Nutriente.PROTEINE);
				if (v != Integer.MIN_VALUE)
					totProtein += v;
			}
		}
		catch (TableTException ex)
		{
			// A table error trips an assertion only when assertions are enabled; otherwise the
			// totals gathered before the error are shown.
			if (Asserts.isEnabled())
				Asserts.assertTrue(false);
		}

		// Dati giorno
		glicemiaSelView.setText(LocalizedFormat.format("%1$s (%2$.0f)",
				unitFormats[Glicemia.getUnitIndex()].formatDouble(countGlicemia == 0 ? 0 : avgGlicemia / countGlicemia),
				countPunt));
		// The glucose figure above is the mean of the counted values, or 0 when there are none:
		// readings 100 and 140 give 120, followed by the manual count in parentheses.
		insulinSelView.setText(LocalizedFormat.format("%1$.0f (%2$.0f)", avgSens, countSens));

		calorieSelView.setText(LocalizedFormat.format("%1$.0f", totCalorie));
		carbsSelView.setText(LocalizedFormat.format("%1$.0f", totCarbs));
		fatSelView.setText(LocalizedFormat.format("%1$.0f", totFat));
		proteinSelView.setText(LocalizedFormat.format("%1$.0f", totProtein));
	}

	//
	// NFC - ON NEW INTENT
	//

	/**
	 * Called when an intent is received (example: NFC NDEF present).
	 *
	 * @param intent the launching intent.
	 * @return {@code true}, if a sensor data was found and acquired.
	 */
	private boolean handleNfcIntent(final Intent intent)
	{
		boolean success = false;

		// The flags join the algorithm, raw and logger sets, plus the high-rate set only when the
		// high data rate preference is on; the same flags go to each of the three helper calls.
		final FlagSet libreFlags = FlagSet.union(
				LibreReading.ALGORITHM_FLAGS,
				LibreReading.RAW_FLAGS,
				AppPaths.sensorHighDataRate.readBoolean() ? LibreReading.HIGH_RATE_FLAGS : FlagSet.EMPTY,
				TextToSpeechHelper.logger
		);

		// Read Libre sensor data from the intent
		try
		{
			// A null result means the intent carried no sensor data, so the method returns false
			// without inserting anything.
			LibreReading LibreReading = libreHelper.readFromIntent(this, intent, libreFlags);
			if (LibreReading == null)
			{
				success = false;
			}
			else
			{
				success = true;

				// Prepare data for insertion
				DateT scanTime = DateT.now();
				// One scan time is used both to date the decoded samples and to insert them, so
				// both steps agree on timing.
				List<LibreAlgorithm.Sample> samples = libreHelper.readGlucoseValues(
						LibreReading, scanTime, libreFlags);

				// Inserimento in database
				libreHelper.insertReadings(LibreReading, scanTime, samples, libreFlags);
			}
		}
		catch (Exception ex)
		{
			// Any failure in reading, decoding or inserting is shown through the helper and
			// returns false; no caller here uses the return value.
			libreHelper.showError(ex);
			success = false;
		}
		return success;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		LogT.debug("NFC - 'onActivityResult' called (NFC_MODE_2)");

		// NFC - Manage invocation from an inner activity
		if (requestCode == Activity.RESULT_FIRST_USER)
		{
			handleNfcIntent(intent);
		}
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);
		LogT.debug("NFC - 'onNewIntent' called (NFC_MODE_1)");

		// NFC - Detect card on same view
		handleNfcIntent(intent);
	}

	@Override
	protected void onPause()
	{
		// NFC listening is turned off while the activity is paused and turned back on in onResume.
		nfcConnector.setNfcListening(false);

		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// Imposta la visibilità in base al puntuale selezionato
		if (chart != null)
		{
			Misurazione m = chart.findAtSelected(TipoMisurazione.MANUALE);

			MenuItem mi = menu.findItem(R.id.id_update);
			MenuItem mi2 = menu.findItem(R.id.id_delete);
			if (mi != null)
				mi.setVisible(m != null);
			if (mi2 != null)
				mi2.setVisible(m != null);
		}
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		nfcConnector.setNfcListening(true);

		// The chart is used without a null check, so it must already have been found by
		// refreshLayout. The unlimited-chart preference adds FLAG_CLAMP, and turning it off
		// removes it.
		FlagSet flags = chart.getFlags();
		if (AppPaths.chartUnlimited.readBoolean())
		{
			chart.setFlags(flags.with(ChartT.FLAG_CLAMP));
		}
		else
		{
			chart.setFlags(flags.without(ChartT.FLAG_CLAMP));
		}

		loadItems();
	}

	protected DateT getSelectedDate()
	{
		// With no chart the current time is used, so the date actions still work from today.
		return (chart == null ? DateT.now() : ChartT.valueToDate(chart.getSelectedChartX()));
	}
}
