/*
 * Sends each push broadcast it receives on to GCMIntentService in the same package by setting an
 * explicit component on the same intent, so all the push extras arrive unchanged. The wake lock
 * that startWakefulService takes stays held until that service releases it.
 */
package jp.co.lanbedex.maopro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM push broadcast and hands it to {@code GCMIntentService} while holding a wake
 * lock, which the service releases with {@code completeWakefulIntent()}.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                GCMIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        // RESULT_OK is the result code that the sender of an ordered broadcast, and any receivers
        // after this one, will see.
        setResultCode(Activity.RESULT_OK);
    }
}
