/*
 * Handles a completed sensor read. When the logger flag and the speech setting allow it, it speaks
 * the latest value with its trend label, then calibrates the patch table, pushes data to the
 * wearable, queues Nightscout uploads from minDate and records the sensor serial. Speaker owns one
 * TextToSpeech engine for a single utterance and shuts it down once that utterance finishes,
 * fails, or cannot be queued. setLoading forwards the loading state to Glicemia.
 */
package it.ct.glicemia.android;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.DateT;
import it.ct.common.java.FlagSet;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.freestylelibre.java.GlucoseDirection;
import it.ct.freestylelibre.java.LibrePatchTable;
import it.ct.glicemia_base.android.AppSettings;
import it.ct.glicemia_base.android.GlicemiaBase;
import it.ct.glicemia_base.android.LibreHelper;
import it.ct.glicemia_base.android.cloud2.wearable.GlicemiaWearableMessageSender;
import it.ct.glicemia_base.java.Misurazione;
import it.ct.glicemia.android.cloud2.nightscout.NightscoutCloud;

import java.util.HashMap;
import java.util.Locale;

public class TextToSpeechHelper extends LibreHelper {

  /**
   * Speech runs only when the flags passed to onReadCompleted include this flag.
   */
  public static final FlagSet logger = FlagSet.newFlag();

  public static String directionLabel(GlucoseDirection direction) {
    ApplicationT application = ApplicationT.getInstance();
    // The resource name is built from the direction code, so code 3 looks up the string named
    // glucose_direction_3.
    return application.getString(application.getResourceId("string", LocalizedFormat.format("glucose_direction_%1$d", new Object[] {direction.code})));
  }

  private static class Speaker implements TextToSpeech.OnInitListener {
    private final TextToSpeech tts;
    private final String text;

    Speaker(Context context, String text) {
      tts = new TextToSpeech(context, this);
      this.text = text;
    }

    @Override public void onInit(int status) {
      // When initialisation fails, the engine is shut down without speaking.
      if (status != TextToSpeech.ERROR) {
        tts.setLanguage(Locale.getDefault());
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
          @Override public void onStart(String utteranceId) {
          }

          @Override public void onDone(String utteranceId) {
            tts.shutdown();
          }

          @Override public void onError(String utteranceId) {
            tts.shutdown();
          }
        });
        HashMap<String, String> params = new HashMap<String, String>();
        // An utterance ID is needed for the progress listener to be called, and that listener is
        // what shuts the engine down.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "speaker");
        // QUEUE_FLUSH drops anything already queued on this engine, and an immediate ERROR shuts
        // it down because no callback will follow.
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, params) == TextToSpeech.ERROR) {
          tts.shutdown();
        }
      }
      else if (tts != null) {
        tts.shutdown();
      }
    }
  }

  @Override public void onReadCompleted(String serial, DateT minDate, DateT maxDate, Misurazione lastMeas, FlagSet flags) {
    // Speech
    if (flags.containsAll(logger) && AppSettings.tts.readBoolean() && lastMeas != null) {
      try {
        LogT.debug("Tts");
        String msg = LocalizedFormat.format(
          "%1$s %2$s",
          new Object[] {
            AppSettings.glicemiaFormats[GlicemiaBase.getUnitIndex()].withTemplate("%1$s").formatDouble(lastMeas.valoreCorrettoIn(Glicemia.getUnit())),
            directionLabel(AppSettings.directionOf(lastMeas))
          }
        );
        new Speaker(ApplicationT.getInstance(), msg);
      }
      catch (Throwable t) {
        LogT.logException(t);
      }
    }

    if (lastMeas != null) LibrePatchTable.INSTANCE.calibrate(lastMeas.getDate());

    GlicemiaWearableMessageSender.sendMassiveMeasurements("");
    GlicemiaWearableMessageSender.sendParameters("");

    // Queues every measurement from the read's earliest date onwards for upload.
    NightscoutCloud.INSTANCE.queueMeasurementsSince(minDate);

    AppSettings.sensorId.setValue(serial);
  }

  @Override public void setLoading(boolean value) {
    Glicemia.getInstance().setLoadingState(value);
  }

}
