/*
 * Runs SessionCtrl's actions the way the page calls them, through CordovaPage and Cordova's
 * bridge, against a SessionServer on a free loopback port. The server reads its accounts from
 * stubs/sessionserver/accounts.tsv, a path relative to the working directory. Each test gets a new
 * server and a new MainActivity with Play services present. call() returns the raw "success …" or
 * "error …" text, ok() asserts success and parses the JSON array, and stored() reloads PrefManager
 * so checks see what the plug-in saved.
 */
package jp.cyribex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.nio.file.Paths;
import java.util.Arrays;

import jp.co.lanbedex.maopro.CordovaPage;
import jp.co.lanbedex.maopro.MainActivity;
import jp.co.lanbedex.maopro.MainActivityTest;
import jp.cyribex.pluginUtils.PrefManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import sessionserver.SessionServer;

/** SessionCtrl's actions through Cordova's bridge, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SessionCtrlTest {
    /**
     * This is the guid that accounts.tsv gives the taro01 account; a transfer has to hand it back
     * and store it.
     */
    private static final String ACCOUNT_GUID = "6f1c2b3a-0000-4000-8000-000000000001";
    /**
     * Nothing is expected to listen on port 1 of the loopback address, so requests to it fail to
     * connect, like a server that is down.
     */
    private static final String DOWN = "http://127.0.0.1:1/new";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private SessionServer server;
    private String base;
    private CordovaPage page;

    @Before
    public void setUp() throws Exception {
        PrefManager.getInstance(app).loadPrefs(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = new SessionServer(0, Paths.get("stubs/sessionserver/accounts.tsv"));
        base = "http://127.0.0.1:" + server.http.getAddress().getPort();
        MainActivityTest.installPlayServices(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        page = new CordovaPage(controller.get());
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.http.stop(0);
    }

    /**
     * The arguments become the JSON array string that exec takes; for example, call("toast",
     * "hello") sends ["hello"].
     */
    private String call(String action, Object... args) throws Exception {
        return page.call("SessionCtrl", action, new JSONArray(Arrays.asList(args)).toString());
    }

    private JSONArray ok(String action, Object... args) throws Exception {
        String answer = call(action, args);
        assertTrue(answer, answer.startsWith("success "));
        // substring(8) strips "success ", which is 8 characters long.
        return new JSONArray(answer.substring(8));
    }

    private PrefManager stored() {
        PrefManager prefs = PrefManager.getInstance(app);
        prefs.loadPrefs(app);
        return prefs;
    }

    @Test
    public void startGetsNewDeviceFromServerThenAnswersStoredSession() throws Exception {
        JSONArray first = ok("start", base + "/new");
        assertEquals(1, first.getInt(0));
        // On the first start, the fifth element is 1 and the server gets a request. A second start
        // answers the stored session with 0 in the last two places and makes no request, so
        // requests stays at 1.
        assertEquals(1, first.getInt(4));
        String guid = first.getString(1);
        assertTrue(server.devices.containsKey(guid));
        assertEquals(guid, stored().getGuid());
        assertEquals(first.getString(2), stored().getUid());

        assertEquals("[1,\"" + guid + "\",\"" + first.getString(2) + "\",0,0]",
                ok("start", base + "/new").toString());
        assertEquals(1, server.requests.size());
    }

    @Test
    public void startAnswersErrorWhenServerFailsOrIsDown() throws Exception {
        // /missing gets the server's 404, and DOWN gets no connection at all; both answer with an
        // error and leave no guid stored.
        assertTrue(call("start", base + "/missing").startsWith("error "));
        assertTrue(call("start", DOWN).startsWith("error "));
        assertNull(stored().getGuid());
    }

    @Test
    public void toastShowsMessageAndOneAsConnectionError() throws Exception {
        ok("toast", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // A message of exactly "1" is not shown as it is; the toast shows ERROR_MESSAGE_CONNECTION
        // instead.
        ok("toast", "1");
        assertEquals(SessionCtrl.ERROR_MESSAGE_CONNECTION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prefsAnswerStoredSession() throws Exception {
        JSONArray session = ok("start", base + "/new");
        String expected = "[1,\"" + session.getString(1) + "\",\"" + session.getString(2) + "\",0";
        assertEquals(expected + "]", ok("get_prefs").toString());
        // getAllPrefs answers what get_prefs does, followed by 1 and the stored push id.
        assertEquals(expected + ",1,\"" + stored().getReg_id() + "\"]", ok("getAllPrefs").toString());
    }

    @Test
    public void pushOkAndNgSetAndSaveFlag() throws Exception {
        ok("start", base + "/new");
        // Element 3 of the answer is the push flag, and each call also saves it to the prefs.
        assertEquals(1, ok("push_ok").getInt(3));
        assertEquals(1, stored().getPush_able());
        assertEquals(0, ok("push_ng").getInt(3));
        assertEquals(0, stored().getPush_able());
    }

    @Test
    public void clearWipesSession() throws Exception {
        ok("start", base + "/new");
        // clear answers [0,"clear!"] and removes both the guid and the push id, so get_prefs then
        // reports 0 as its first element.
        assertEquals("[0,\"clear!\"]", ok("clear").toString());
        assertNull(stored().getGuid());
        assertNull(stored().getReg_id());
        assertEquals(0, ok("get_prefs").getInt(0));
    }

    @Test
    public void versionAndBaseUrl() throws Exception {
        assertEquals("[\"1.0\",1]", ok("get_version").toString());
        // JSONArray.toString escapes every slash as \/, which is why the expected URL is written
        // that way.
        assertEquals("[\"file:\\/\\/\\/android_asset\\/www\\/\"]", ok("getBaseUrl").toString());
    }

    @Test
    public void registerGcmSendsStoredPushIdOnce() throws Exception {
        String guid = ok("start", base + "/new").getString(1);
        // This sends the guid, push_able and the stored push id to /push, where the server files
        // them under that device, and reg_status goes from 1 to 2. A second registerGcm sends
        // nothing, so requests stays at 2: the start and the first /push.
        ok("registerGcm", base + "/push");
        assertEquals(stored().getReg_id(), server.devices.get(guid).get("reg_id"));
        assertEquals("0", server.devices.get(guid).get("push_able"));
        assertEquals(2, stored().getReg_status());

        ok("registerGcm", base + "/push");
        assertEquals(2, server.requests.size());
    }

    @Test
    public void registerGcmSendsNothingForNewDevice() throws Exception {
        // Without a start there is no guid yet, so nothing is sent and reg_status keeps the 1 from
        // the launch's registration.
        ok("registerGcm", base + "/push");
        assertTrue(server.requests.isEmpty());
        assertEquals(1, stored().getReg_status());
    }

    @Test
    public void transferShowsAccountThenMovesItToThisDevice() throws Exception {
        // Without m_change_exec the server answers result 10 with the account's profile: surname,
        // name, nickname, scenario title and number.
        assertEquals("[10,\"山田\",\"太郎\",\"たろう\",\"はじまりの森\",3]",
                ok("getTransferData", base + "/transfer", "taro01", "secret1").toString());
        ok("start", base + "/new");
        ok("registerGcm", base + "/push");

        // With the exec flag the device takes over the account's guid, uid 501 and push_able 1
        // from the server, and reg_status falls back to 1.
        assertEquals("[1,\"" + ACCOUNT_GUID + "\"]",
                ok("transfer", base + "/transfer", "taro01", "secret1").toString());
        PrefManager prefs = stored();
        assertEquals(ACCOUNT_GUID, prefs.getGuid());
        assertEquals("501", prefs.getUid());
        assertEquals(1, prefs.getStatus());
        assertEquals(1, prefs.getPush_able());
        assertEquals(1, prefs.getReg_status());
    }

    @Test
    public void transferWithWrongPasswordOrServerDown() throws Exception {
        String guid = ok("start", base + "/new").getString(1);
        // A wrong password answers 0 together with the device's current guid, and the stored guid
        // stays the same.
        assertEquals("[0,\"" + guid + "\"]", ok("transfer", base + "/transfer", "taro01", "wrong").toString());
        assertEquals(guid, stored().getGuid());

        // A server that cannot be reached answers an error and also shows the connection-error
        // toast.
        assertTrue(call("transfer", DOWN, "taro01", "secret1").startsWith("error "));
        assertEquals(SessionCtrl.ERROR_MESSAGE_CONNECTION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userAgentSuffixIsAppendedOnce() throws Exception {
        ok("setUserAgentSuffix", "-test");
        ok("setUserAgentSuffix", "-test");
        ok("start", base + "/new");
        // Setting the same suffix twice still gives it once in the User-Agent that the server
        // records with the first request.
        assertEquals("/new EMIQ_GAWA1-Android-test", server.requests.get(0));
    }
}
