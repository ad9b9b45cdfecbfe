/*
 * Checks under Robolectric that a read broadcast for one conversation id cancels only the
 * notification shown with that id, while a notification with another id stays shown.
 */
package it.ct.common.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Android Auto marks a conversation read: its notification goes, the others stay. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoNotifyReadReceiverTest {

    @Test
    public void markingAConversationReadRemovesItsNotification() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications with different ids let the test tell the one that must go from the one
        // that must stay.
        new AppNotificationBuilder().setId(7).setTitle("120 mg/dL").show();
        new AppNotificationBuilder().setId(8).setTitle("250 mg/dL").show();

        app.sendBroadcast(new Intent(app, AndroidAutoNotifyReadReceiver.class).putExtra("conversation_id", 7));
        // Idling the main looper delivers the broadcast, so the receiver has run before the
        // assertions.
        ShadowLooper.idleMainLooper();

        assertNull(shadowOf(notifications).getNotification(7));
        assertNotNull(shadowOf(notifications).getNotification(8));
    }
}
