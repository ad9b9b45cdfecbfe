/*
 * Test stand-in: what a phone has out of the box and Robolectric's host lacks. The tests and the
 * start call setUp before the app's first screen, so the app finds a default keyboard and a
 * default notification sound, as on a device.
 */
package it.ct.standin;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class HostPhone {

    private HostPhone() {
    }

    public static void setUp(Context context) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
        // the default notification sound is the phone's Chime.ogg, which plays for one second
        Settings.System.putString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND,
                "file:///system/media/audio/notifications/Chime.ogg");
        // 1000 ms long and prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
