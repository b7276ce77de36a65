/*
 * Checks the whole push path under Robolectric. deliverPush sends the RECEIVE broadcast so that
 * GCMBroadcastReceiver handles it, then takes the service start that the receiver recorded and
 * runs GCMIntentService on that intent directly. The tests then read the posted notification and
 * the wake lock through Robolectric's shadows. AppStart also uses deliverPush to replay pushes.
 */
package jp.co.lanbedex.maopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** A push broadcast reaches the manifest receiver and the service shows it. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Sends the push broadcast as the push service does, then runs the service it started. */
    static void deliverPush(Application app, Intent push) {
        // The action, a category equal to the package name and the explicit package make the
        // broadcast look like a GCM delivery addressed to this app.
        push.setAction("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName());
        // This is sent as an ordered broadcast because the receiver sets a result code, and idle()
        // then runs the receiver on the main looper.
        app.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records services that are started and does not run them, so the service
        // is built and its intent handled by hand.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    private Notification push(String message) {
        // The title extra is set only to show that the notification ignores it; the expected title
        // is always "maopro".
        deliverPush(app, new Intent().putExtra("title", "ignored").putExtra("message", message));
        // The wake lock taken by startWakefulService has to be released once the service has
        // handled the intent.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        return notifications.getNotification(GCMIntentService.NOTIFICATION_ID);
    }

    @Test
    public void pushMessageIsShownAsNotificationOpeningMainActivity() {
        Notification n = push("hello");
        assertEquals("maopro", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The ticker is "maopro:" followed by the message, for example "maopro:hello".
        assertEquals("maopro:hello", n.tickerText.toString());
        assertEquals(app.getColor(R.color.colorPrimary), n.color);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newerMessageReplacesTheFirst() {
        push("first");
        Notification n = push("second");
        // Both pushes post under NOTIFICATION_ID, so the second one replaces the first instead of
        // adding a second notification.
        assertEquals(1, notifications.size());
        assertEquals("second", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void sendErrorAndDeletedMessagesShowNothingAndReleaseTheWakeLock() {
        for (String type : new String[] {"send_error", "deleted_messages"}) {
            // getMessageType reads the message_type extra, so these two types take the non-message
            // branch even though a message is present.
            deliverPush(app, new Intent().putExtra("message_type", type).putExtra("message", "x"));
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertNull(notifications.getNotification(GCMIntentService.NOTIFICATION_ID));
        }
    }
}
