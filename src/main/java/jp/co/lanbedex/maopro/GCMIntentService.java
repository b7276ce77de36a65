/*
 * Turns incoming GCM data messages into one status-bar notification. onHandleIntent runs on the
 * IntentService worker thread for each intent it is given and asks GoogleCloudMessaging for the
 * message type. Only ordinary messages go further: the "message" extra is read, the launch
 * activity is found by scanning the package's declared activities, and a notification that opens
 * that activity when tapped is built and posted. Send-error and deleted types are accepted but
 * produce nothing. Whatever the type, the wakeful intent is completed at the end so the receiver's
 * hold is released.
 */
package jp.co.lanbedex.maopro;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GCMBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GCMIntentService extends IntentService {
    /**
     * Every notification is posted under this one id, so a new message replaces the one still on
     * screen instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1;

    public GCMIntentService() {
        // This string names the worker thread that IntentService creates to run onHandleIntent.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging
                .getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Empty extras skip all handling but still fall through to completeWakefulIntent below, so
        // the wake lock is released on every path.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Just ignore any message
             * types you're not interested in, or that you don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                ;
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                ;
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // The notification text comes only from the "message" key of the GCM payload; a
                // payload without that key gives null here.
                String message = extras.getString("message");

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // get main activity class
                Class MainClass = null;
                try {
                    PackageInfo packageinfo = getPackageManager()
                            .getPackageInfo(getPackageName(),
                                    PackageManager.GET_ACTIVITIES);
                    // The first declared activity whose fully qualified name contains
                    // ".MainActivity" is chosen; for example "jp.co.lanbedex.maopro.MainActivity"
                    // matches, and the loop stops at that first hit.
                    for (int i = 0; i < packageinfo.activities.length; i++) {
                        if (packageinfo.activities[i].name
                                .indexOf(".MainActivity") != -1) {
                            MainClass = Class
                                    .forName(packageinfo.activities[i].name);
                            break;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                // With request code 0 and flags 0, a later message reuses a matching existing
                // PendingIntent rather than getting a distinct one.
                PendingIntent contentIntent = PendingIntent
                        .getActivity(this, 0, new Intent(this, MainClass),
                                0);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
                mBuilder.setSmallIcon(R.drawable.ic_launcher_small);
                // ステータスバーに表示されるアイコンとその色。
                mBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));

                Bitmap largeIcon = BitmapFactory.decodeResource(this
                                .getResources(),
                        R.drawable.ic_launcher_big);
                mBuilder.setLargeIcon(largeIcon);
                // 通知エリアに表示される大サイズアイコン。

                mBuilder.setAutoCancel(true);
                // The LED blinks blue, on for 1000 ms and off for 300 ms, on devices that support
                // notification lights.
                mBuilder.setLights(Color.BLUE, 1000, 300);

                // set RingtoneManager.TYPE_NOTIFICATION as sound type
                Uri alarmSound = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSound(alarmSound);
                
                // BigTextStyle lets the whole message show when the notification is expanded,
                // while setContentText below gives the single collapsed line.
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

                // アプリ名を取得
                String app_title = null;
                // The title is the application's label from the package manager; if the lookup
                // throws, app_title stays null and string concatenation makes the ticker read
                // "null:" followed by the message.
                try {
                    PackageManager pm = this.getPackageManager();
                    ApplicationInfo ai = pm.getApplicationInfo(getApplicationContext().getPackageName(), 0);
                    app_title = ai.loadLabel(pm).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                
                mBuilder.setContentTitle(app_title);
                // ステータスバーに出るテキスト。
                mBuilder.setTicker(app_title+":"+message);
                // 通知本体のテキスト。
                mBuilder.setContentText(message);

                // The timestamp shown is the moment this service handled the message, not when it
                // was sent.
                mBuilder.setWhen(System.currentTimeMillis());
                mBuilder.setContentIntent(contentIntent);
                // クリックした時に起動するやつ.

                // build
                Notification buildedNotify = mBuilder.build();
                // Because setAutoCancel(true) was set above, the notification posted here is
                // removed once the user taps it.
                mNotificationManager.notify(NOTIFICATION_ID,
                        buildedNotify);


            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
