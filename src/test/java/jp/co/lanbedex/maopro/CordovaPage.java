/*
 * Plays the part of cordova.js so that tests can call native plug-ins. The constructor answers the
 * gap_init prompt to learn the bridge secret and then fetches the _cordovaNative interface. call()
 * runs exec with a new callback id, idles the main looper so replies get queued, and then scans
 * every queued message for the one carrying that id. Every call on one instance shares the secret
 * and the callback counter.
 */
package jp.co.lanbedex.maopro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;

/** The start page's side of Cordova's bridge, as cordova.js drives it: gap_init, then exec. */
public class CordovaPage {
    private final ExposedJsApi bridge;
    private final int secret;
    private int callbacks;

    public CordovaPage(Activity activity) {
        WebView webView = activity.findViewById(100);
        // The gap_init prompt enables the bridge and answers its secret.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView,
                "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        // Every later exec and retrieveJsMessages call must present this number, or the bridge
        // refuses it.
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Calls a plug-in action as cordova.exec does; answers "success PAYLOAD" or "error PAYLOAD". */
    public String call(String service, String action, String argsJson) throws Exception {
        String id = service + (++callbacks);
        String out = bridge.exec(secret, service, action, id, argsJson);
        shadowOf(Looper.getMainLooper()).idle();
        String all = (out == null ? "" : out) + bridge.retrieveJsMessages(secret, false);
        // The queue is a run of messages, each written as its length followed by a space; for
        // example, "11 S01 Foo1 hi" gives the message "S01 Foo1 hi", which splits into S01, Foo1
        // and hi. A first letter S means success and any other letter means error, and messages
        // for other ids are skipped.
        for (int i = 0; i < all.length(); ) {
            int space = all.indexOf(' ', i);
            int end = space + 1 + Integer.parseInt(all.substring(i, space));
            String[] message = all.substring(space + 1, end).split(" ", 3);
            i = end;
            if (message.length == 3 && message[1].equals(id)) {
                return (message[0].charAt(0) == 'S' ? "success " : "error ") + message[2];
            }
        }
        return null;
    }
}
