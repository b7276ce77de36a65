/*
 * Drives the real app by hand from the command line. main passes the input path through a system
 * property and runs run() under JUnitCore, because Robolectric only sets up its Android
 * environment inside a test. run() boots MainActivity, fires the page-load callbacks, opens the
 * Cordova bridge through CordovaPage, and then runs each input line either as a SessionCtrl action
 * or as a push delivered through GCMIntentServiceTest.deliverPush. After every step it prints the
 * answer and any toast that step showed.
 */
package jp.co.lanbedex.maopro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import jp.cyribex.pluginUtils.PrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start (not a test): launches MainActivity with Robolectric as the host, on a device
 * with Play services, finishes loading its start page, then reads one step a line from the file
 * named on the command line or from standard input:
 *   ACTION [JSON arguments]       calls that SessionCtrl action through Cordova's bridge
 *   push {"message":"..",..}      delivers a push message as the push RECEIVE broadcast
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        // JUnit creates and calls the test itself, so main has no way to hand it arguments; the
        // property carries the path instead, and with no argument run() reads standard input.
        if (args.length > 0) {
            System.setProperty("maopro.input", args[0]);
        }
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Cordova's thread pool keeps the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask work at once on the calling thread, so background work started at launch
        // is finished by the idle() calls that follow.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This must happen before setup(), so that the launch finds Play services and registers a
        // push id instead of showing the error dialog (see MainActivityTest).
        MainActivityTest.installPlayServices(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = controller.get().findViewById(100);
        String url = shadowOf(webView).getLastLoadedUrl();
        // Robolectric's WebView loads nothing, so the page-start and page-finish callbacks are
        // fired by hand with the URL the activity asked for, as a real load would fire them.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        System.out.println("start page: " + url);
        System.out.println("push id: " + PrefManager.getInstance(app).getReg_id());

        // This is built only after the page has finished loading, and it sends the gap_init prompt
        // through the WebView's chrome client.
        CordovaPage page = new CordovaPage(controller.get());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String input = System.getProperty("maopro.input");
        BufferedReader in = new BufferedReader(new InputStreamReader(
                input == null ? System.in : new FileInputStream(input), StandardCharsets.UTF_8));
        // Each line is split at its first space into a step name and an optional JSON argument;
        // for example, push {"message":"hi"} gives "push" and {"message":"hi"}. Blank lines are
        // skipped.
        for (String line; (line = in.readLine()) != null; ) {
            String[] step = line.trim().split(" ", 2);
            // The toast count taken before the step lets the end of the loop report only a toast
            // that this step showed.
            int toasts = ShadowToast.shownToastCount();
            if (step[0].isEmpty()) {
                continue;
            } else if (step[0].equals("push")) {
                // Each JSON member becomes a string extra, because getString turns numbers and
                // booleans into their text. A push line with no JSON sends a push with no extras.
                JSONObject extras = new JSONObject(step.length > 1 ? step[1] : "{}");
                Intent push = new Intent();
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    push.putExtra(key, extras.getString(key));
                }
                // The notification under NOTIFICATION_ID is read before and after the delivery;
                // getting the same object both times means this push posted nothing, while a newer
                // notification replacing an older one still counts as shown.
                Notification before = shadowOf(notifications).getNotification(GCMIntentService.NOTIFICATION_ID);
                GCMIntentServiceTest.deliverPush(app, push);
                Notification shown = shadowOf(notifications).getNotification(GCMIntentService.NOTIFICATION_ID);
                System.out.println(shown == before ? "push -> no notification" : "push -> notification: "
                        + shown.extras.get(Notification.EXTRA_TITLE) + ": " + shown.extras.get(Notification.EXTRA_TEXT));
            } else {
                // Any other first word is taken as a SessionCtrl action, with an empty JSON array
                // as the default argument. The printed answer is the "success …" or "error …" text
                // from CordovaPage.call, or null if no reply with this call's id came back.
                System.out.println(step[0] + " -> "
                        + page.call("SessionCtrl", step[0], step.length > 1 ? step[1] : "[]"));
            }
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        controller.destroy();
    }
}
