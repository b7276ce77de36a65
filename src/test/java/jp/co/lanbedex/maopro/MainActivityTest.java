/*
 * Launches MainActivity under Robolectric and checks what the launch does: it clears the WebView
 * cache, loads the start page and stores a push registration in PrefManager. setUp reloads the
 * prefs and makes AsyncTask work run inline. launch() builds the activity, idles the main looper
 * and reads the prefs back from storage. Play services count as present only after
 * installPlayServices, which AppStart and SessionCtrlTest also call before they launch.
 */
package jp.co.lanbedex.maopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import jp.cyribex.pluginUtils.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/** The launch, and the push registration that runs at launch. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        PrefManager.getInstance(app).loadPrefs(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // controller is set only in launch(), so every test here has to launch at least once, or
        // tearDown fails with a NullPointerException.
        controller.destroy();
    }

    /**
     * GooglePlayServicesUtil as shown treats Play services as available whenever a package with
     * this name is installed, so a bare PackageInfo is enough.
     */
    public static void installPlayServices(Application app) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    private PrefManager launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PrefManager prefs = PrefManager.getInstance(app);
        // The prefs are reloaded after the launch, so callers see what the activity saved rather
        // than values from before it.
        prefs.loadPrefs(app);
        return prefs;
    }

    @Test
    public void launchClearsCacheAndLoadsStartPage() {
        launch();
        ShadowWebView webView = shadowOf((WebView) controller.get().findViewById(100));
        assertTrue(webView.wasClearCacheCalled());
        assertEquals("file:///android_asset/www/index.html", webView.getLastLoadedUrl());
    }

    @Test
    public void launchRegistersPushIdWithManifestSenderId() {
        installPlayServices(app);
        PrefManager prefs = launch();
        // register() returns the sender id, a dash and a UUID, so this prefix shows which sender
        // id the launch used.
        assertTrue(prefs.getReg_id().startsWith("1234567890-"));
        assertEquals(1, prefs.getVersion_code());
        // A fresh registration leaves reg_status at 1; SessionCtrlTest shows registerGcm raising
        // it to 2 once the id has been sent to the server.
        assertEquals(1, prefs.getReg_status());
    }

    @Test
    public void storedIdIsKeptForSameVersionAndReplacedForAnother() {
        installPlayServices(app);
        PrefManager prefs = PrefManager.getInstance(app);
        prefs.setReg_id("old");
        prefs.setVersion_code(1);
        prefs.setReg_status(2);
        prefs.savePrefs(app);
        // The stored version code 1 equals the app's version code (get_version answers 1), so the
        // launch keeps "old". Storing 0 instead makes the next launch register a new id.
        assertEquals("old", launch().getReg_id());
        controller.destroy();

        prefs.setVersion_code(0);
        prefs.savePrefs(app);
        prefs = launch();
        assertTrue(prefs.getReg_id().startsWith("1234567890-"));
        assertEquals(1, prefs.getVersion_code());
        assertEquals(1, prefs.getReg_status());
    }

    @Test
    public void withoutPlayServicesShowsErrorDialogAndRegistersNothing() {
        // Play services are not installed in this test, so the launch gets SERVICE_MISSING, shows
        // the error dialog and stores no push id.
        PrefManager prefs = launch();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(prefs.getReg_id());
    }
}
