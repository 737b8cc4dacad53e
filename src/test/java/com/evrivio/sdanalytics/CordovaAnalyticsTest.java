/*
 * Tests the CordovaAnalytics plugin and the analytics queue behind it, each in a fresh app
 * launched through RunningApp. Offline launches set no bootstrap server, so records stay in
 * analytics_queue.json, which the helpers read straight from the files directory. Launches with a
 * StubServer give a bootstrap server whose data names the collector, and the helpers read the
 * uploads it received. Lifecycle steps go through mApp.controller. runUntil polls a condition
 * until it holds or the time runs out, and answers whether it held.
 */
package com.evrivio.sdanalytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.evrivio.start.RunningApp;
import com.evrivio.stubserver.StubServer;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CordovaAnalyticsTest {
    /**
     * Long enough for the bootstrap fetch and an upload over HTTPS.
     */
    private static final long TIMEOUT_MS = 15000;
    /**
     * A PKCS12 store read both by StubServer and by the cert test; its certificate's alias is
     * "stub", and "changeit" is the password.
     */
    private static final String KEYSTORE = "target/stub-keystore.p12";

    /**
     * Set only by tests that start a server, so tearDown stops a server only when there is one.
     */
    private StubServer mServer = null;
    private RunningApp mApp;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Settings handed to RunningApp.launch; a null address means no bootstrap server.
     */
    private static Map<String, String> bootstrapServer(String address) {
        Map<String, String> settings = new HashMap<>();
        settings.put("SD_BOOTSTRAP_SERVER", address);
        return settings;
    }

    /** The app with no bootstrap server: records stay queued. */
    private RunningApp launchOffline() throws Exception {
        return RunningApp.launch(bootstrapServer(null));
    }

    private RunningApp launchWithServer() throws Exception {
        // Port 0 lets the server pick a free port, and address() gives the host:port for the
        // settings.
        mServer = new StubServer(0, KEYSTORE, "changeit");
        mServer.start();
        return RunningApp.launch(bootstrapServer(mServer.address()));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static List<JSONObject> queued() throws Exception {
        // Read from the file rather than from memory, so a record counts as queued only once it
        // was saved.
        File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "analytics_queue.json");
        List<JSONObject> records = new ArrayList<>();
        if (queue.exists()) {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(queue.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                records.add(array.getJSONObject(i));
            }
        }
        return records;
    }

    private static JSONObject queued(String name) throws Exception {
        // The first record with that name, or null when there is none.
        for (JSONObject record : queued()) {
            if (record.getString("name").equals(name)) {
                return record;
            }
        }
        return null;
    }

    private static int count(List<JSONObject> records, String name) throws Exception {
        int count = 0;
        for (JSONObject record : records) {
            count += record.getString("name").equals(name) ? 1 : 0;
        }
        return count;
    }

    /**
     * Each upload body is one JSON array, and the records of all uploads are joined in order.
     */
    private List<JSONObject> uploaded() throws Exception {
        List<JSONObject> records = new ArrayList<>();
        for (String upload : mServer.uploads()) {
            JSONArray array = new JSONArray(upload);
            for (int i = 0; i < array.length(); i++) {
                records.add(array.getJSONObject(i));
            }
        }
        return records;
    }

    private boolean isUploaded(String name) {
        try {
            // Any parse failure counts as not uploaded, so a polling runUntil keeps waiting.
            return count(uploaded(), name) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private void awaitQueued(String name) {
        assertTrue(name + " not queued", mApp.runUntil(() -> {
            try {
                return queued(name) != null;
            } catch (Exception e) {
                return false;
            }
        }, TIMEOUT_MS));
    }

    private PluginResult call(String action, String args) {
        List<PluginResult> results = mApp.await(mApp.exec("CordovaAnalytics", action, args), TIMEOUT_MS);
        assertFalse(action + " got no result", results.isEmpty());
        // These actions answer once, so the first result is the answer.
        return results.get(0);
    }

    private JSONObject getInfo(String args) throws Exception {
        return new JSONObject(call("getInfo", args).getMessage());
    }

    @Test
    public void startUpCountsLaunchesAndQueuesDeviceInfoAndActive() throws Exception {
        mApp = launchOffline();
        // DeviceInfo may be queued after launch returns; awaiting it lets the later reads see it.
        awaitQueued("DeviceInfo");
        assertEquals(1, prefs().getInt("xd.lobby.launchcount", 0));
        long firstLaunchTime = prefs().getLong("xd.lobby.firstlaunchtime", 0);
        // Set on the first launch; the second launch must leave it unchanged.
        assertTrue(firstLaunchTime > 0);
        String udid = getInfo("[[]]").getString("udid");
        assertEquals(udid, queued("DeviceInfo").getString("uuid"));
        // Info values are strings, so a count of 1 reads "1".
        assertEquals("1", queued("DeviceInfo").getJSONObject("info").getString("launchCount"));
        assertNotNull(queued("Active"));

        // A second launch on the same stored data: the count rises by one and the ID stays the
        // same.
        mApp = launchOffline();
        assertEquals(2, prefs().getInt("xd.lobby.launchcount", 0));
        assertEquals(firstLaunchTime, prefs().getLong("xd.lobby.firstlaunchtime", 0));
        assertEquals(udid, getInfo("[[]]").getString("udid"));
    }

    @Test
    public void deviceIdIsRestoredFromEachStoreAndWrittenToTheOthers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The 16-byte ID has three stores: this private file, a file on external storage, and a
        // preference in Base64.
        File privateFile = new File(context.getFilesDir(), "lobbyuuid");
        // Marks external storage as mounted, so the external store takes part.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File externalFile = new File(Environment.getExternalStorageDirectory(), "tencent/.sdadtracid");

        // a new ID is the MD5 of TalkingData's device ID, kept in all three stores
        mApp = launchOffline();
        // MD5 gives 16 bytes, the raw form that each store keeps.
        byte[] newId = MessageDigest.getInstance("MD5").digest(TalkingDataSDK.getDeviceId(context).getBytes(StandardCharsets.UTF_8));
        // getInfo shows the ID as 32 lowercase hex digits.
        assertEquals(hex(newId), getInfo("[[]]").getString("udid"));
        assertArrayEquals(newId, Files.readAllBytes(privateFile.toPath()));
        assertArrayEquals(newId, Files.readAllBytes(externalFile.toPath()));
        assertArrayEquals(newId, Base64.decode(prefs().getString("xd.lobby.uuid", null), 0));

        // Each round leaves the ID in one store only, and expects a launch to read it from there
        // and copy it to the other two.
        for (int store = 0; store < 3; store++) {
            byte[] id = new byte[16];
            // Each round gets a distinct ID: round 1 is 02, fourteen 00 bytes and ab, shown as
            // "02" plus 28 zeros plus "ab".
            id[0] = (byte) (store + 1);
            id[15] = (byte) 0xab;
            privateFile.delete();
            externalFile.delete();
            // commit writes before it returns, so the next launch sees the removal.
            prefs().edit().remove("xd.lobby.uuid").commit();
            if (store == 0) {
                Files.write(privateFile.toPath(), id);
            } else if (store == 1) {
                prefs().edit().putString("xd.lobby.uuid", Base64.encodeToString(id, 0)).commit();
            } else {
                Files.write(externalFile.toPath(), id);
            }
            mApp = launchOffline();
            assertEquals("store " + store, hex(id), getInfo("[[]]").getString("udid"));
            assertArrayEquals(id, Files.readAllBytes(privateFile.toPath()));
            assertArrayEquals(id, Files.readAllBytes(externalFile.toPath()));
            assertArrayEquals(id, Base64.decode(prefs().getString("xd.lobby.uuid", null), 0));
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Formatting a negative byte as %02x adds 256 to it, so (byte) 0xab gives "ab", not
            // "ffffffab".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void bootstrapDataIsCachedItsSsaciParsedAndTheQueueUploaded() throws Exception {
        mApp = launchWithServer();
        // Polls until the fetched bootstrap data is cached in preferences.
        assertTrue(mApp.runUntil(() -> prefs().contains(CordovaAnalytics.BOOTSTRAP_DATA_KEY), TIMEOUT_MS));
        JSONObject cached = new JSONObject(prefs().getString(CordovaAnalytics.BOOTSTRAP_DATA_KEY, null));
        // The stub names a collector at its own address.
        assertEquals("https://" + mServer.address() + "/collect", cached.getString("collectorUrl"));

        JSONObject info = getInfo("[[]]");
        // getInfo carries the cached data under bootstrapData.
        assertEquals("lobby", info.getJSONObject("bootstrapData").getString("name"));
        // the parsed header goes to the page as the text of its map
        String ssaci = info.getString("ssaci");
        // Only substrings are checked, because the times change with each run.
        assertTrue(ssaci, ssaci.contains("ip=127.0.0.1") && ssaci.contains("_rawdata=ip=127.0.0.1&time=")
                && ssaci.contains("requestTime=") && ssaci.contains("returnTime="));

        // the first stored bootstrap data flushes the queue to the collector it names
        assertTrue(mApp.runUntil(() -> isUploaded("Active"), TIMEOUT_MS));
        assertTrue(mApp.runUntil(() -> isUploaded("DeviceInfo"), TIMEOUT_MS));
    }

    @Test
    public void bootstrapFetchIsRetriedAfterAFailure() throws Exception {
        int port;
        // A port that was free a moment ago and has nothing listening on it, so the first fetch
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        mApp = RunningApp.launch(bootstrapServer("127.0.0.1:" + port));
        // Runs the app for 500 ms; the condition never holds, so this only waits.
        mApp.runUntil(() -> false, 500);
        assertFalse(prefs().contains(CordovaAnalytics.BOOTSTRAP_DATA_KEY));
        // The server comes up on that same port, and the data must then arrive without a new
        // launch.
        mServer = new StubServer(port, KEYSTORE, "changeit");
        mServer.start();
        assertTrue(mApp.runUntil(() -> prefs().contains(CordovaAnalytics.BOOTSTRAP_DATA_KEY), TIMEOUT_MS));
    }

    @Test
    public void theQueueSurvivesARestartAndIsUploadedOnlyWhenTheCollectorAcceptsIt() throws Exception {
        mApp = launchOffline();
        // Queues a record named "Event" with the given info.
        call("onEvent", "[\"level_up\", {\"level\": \"2\"}]");
        // Pausing starts a flush, which has no collector to send to.
        mApp.controller.pause();
        mApp.runUntil(() -> false, 500);
        assertNotNull("no collector is known, so the record stays", queued("Event"));

        mApp = launchOffline();
        assertNotNull("the queue is kept across a restart", queued("Event"));

        mServer = new StubServer(0, KEYSTORE, "changeit");
        mServer.start();
        // From here on the stub refuses uploads.
        mServer.setAcceptUploads(false);
        // A collector address is written straight into the cached bootstrap data, the key the
        // uploader reads.
        prefs().edit().putString(CordovaAnalytics.BOOTSTRAP_DATA_KEY,
                "{\"collectorUrl\": \"https://" + mServer.address() + "/collect\"}").commit();
        mApp.controller.pause();
        // Gives the refused upload time to finish before the check.
        mApp.runUntil(() -> false, 1000);
        assertNotNull("a refused upload keeps the records", queued("Event"));

        mServer.setAcceptUploads(true);
        // resume then pause starts another flush, which is now accepted.
        mApp.controller.resume().pause();
        assertTrue(mApp.runUntil(() -> isUploaded("Event"), TIMEOUT_MS));
        // Once the upload is accepted, the sent records are removed and the file holds an empty
        // array.
        assertTrue(mApp.runUntil(() -> {
            try {
                return queued().isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, TIMEOUT_MS));
    }

    @Test
    public void getInfoAnswersTheDeviceInfoSettingsAndTheCachedAttribution() throws Exception {
        // Cached attribution as the app finds it at launch: nonorganic 1 must read "1", clicktime
        // appears as ATTR_time, and querytime is not passed on.
        prefs().edit().putString("xd.lobby.attribution", "{\"nonorganic\": 1, \"channel\": \"ch1\", \"clicktime\": \"123\", \"querytime\": 456}").commit();
        mApp = launchOffline();
        // The argument lists the meta-data keys whose values getInfo adds.
        JSONObject info = getInfo("[[\"SD_BOOTSTRAP_NAME\"]]");
        assertEquals("lobby", info.getString("SD_BOOTSTRAP_NAME"));
        assertEquals("evrivio", info.getString("channelName"));
        assertEquals("lobby", info.getString("siteName"));
        assertEquals("lobby-content", info.getString("contentRealm"));
        assertEquals("evrivio", info.getJSONObject("metadata").getString("LobbyChannelName"));
        assertTrue(info.has("preference"));
        assertEquals("ch1", info.getString("ATTR_channel"));
        assertEquals("1", info.getString("ATTR_nonorganic"));
        assertEquals("123", info.getString("ATTR_time"));
        assertFalse(info.has("ATTR_querytime"));
        // An offline launch caches no bootstrap data, so the key is absent.
        assertFalse(info.has("bootstrapData"));

        // ad records carry the attribution too
        CordovaAnalytics.ReportADClick(mApp.activity, CordovaAnalytics.ADType_Banner, "net", "unit", "agg", "aggUnit", "US");
        JSONObject click = queued("ADClick").getJSONObject("info");
        assertEquals("ch1", click.getString("ATTR_channel"));
        assertEquals("unit", click.getString("unit"));
    }

    @Test
    public void isPackageInstalledAnswersOneOrZero() throws Exception {
        mApp = launchOffline();
        // The app's own package counts as installed; the answers are the strings "1" and "0".
        assertEquals("1", call("isPackageInstalled", "[\"com.evrivio.app\"]").getMessage());
        assertEquals("0", call("isPackageInstalled", "[\"com.example.none\"]").getMessage());
    }

    @Test
    public void recordsCarryTheSubAppAndAccountSetBeforeThemAndPayIsSentAtOnce() throws Exception {
        mApp = launchWithServer();
        // Waits until the launch records are sent before the calls below.
        assertTrue(mApp.runUntil(() -> isUploaded("DeviceInfo"), TIMEOUT_MS));
        // The sub-app is set before the login, so AppStart carries the sub-app but an empty
        // account.
        call("onSubAppStart", "[\"game1\"]");
        call("onLogin", "[{\"accountId\": \"player1\"}]");
        call("onPay", "[\"order1\", 0.99, \"googleplay\", \"coins\"]");
        // Pay flushes at once; the Consume record queued after it must wait for the next flush.
        assertTrue("Pay is sent at once", mApp.runUntil(() -> isUploaded("Pay"), TIMEOUT_MS));
        call("onConsume", "[10, \"coins\"]");
        call("onEvent", "[\"level_up\", {\"level\": \"2\"}]");
        call("onPublicEvent", "[\"tutorial_done\", {\"step\": \"5\"}]");
        mApp.runUntil(() -> false, 500);
        // After 500 ms Consume is still only queued.
        assertFalse(isUploaded("Consume"));

        mApp.controller.pause();
        // The pause flush sends what is queued, and tutorial_done is the last of it.
        assertTrue(mApp.runUntil(() -> isUploaded("tutorial_done"), TIMEOUT_MS));
        Map<String, JSONObject> records = new HashMap<>();
        // Keyed by name; a repeated name keeps the last record.
        for (JSONObject record : uploaded()) {
            records.put(record.getString("name"), record);
        }
        assertEquals("game1", records.get("AppStart").getString("subApp"));
        assertEquals("", records.get("AppStart").getString("account"));
        // onLogin's record is named Logon, and onPublicEvent's record takes the event's own name.
        for (String name : new String[]{"Logon", "Pay", "Consume", "Event", "tutorial_done"}) {
            assertEquals(name, "game1", records.get(name).getString("subApp"));
            assertEquals(name, "player1", records.get(name).getString("account"));
        }
        // Info keys as the plugin names them: OrderID for Pay and ItemName for Consume.
        assertEquals("order1", records.get("Pay").getJSONObject("info").getString("OrderID"));
        assertEquals("coins", records.get("Consume").getJSONObject("info").getString("ItemName"));
        assertEquals("2", records.get("Event").getJSONObject("info").getString("level"));
        assertEquals("5", records.get("tutorial_done").getJSONObject("info").getString("step"));
    }

    @Test
    public void uninstallStartsTheSystemPromptForTheAppsOwnPackage() throws Exception {
        mApp = launchOffline();
        // Not awaited, because the check is on the activity started, not on a result.
        mApp.exec("CordovaAnalytics", "uninstall", "[]");
        // getNextStartedActivity returns the intent the app passed to startActivity.
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, prompt.getAction());
        // The package URI of the app itself.
        assertEquals("package:com.evrivio.app", prompt.getDataString());
    }

    @Test
    public void certReencodesEachCertificateAndDataWithoutOneGivesAnEmptyList() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        // The DER bytes of the keystore's certificate.
        byte[] certificate = keyStore.getCertificate("stub").getEncoded();
        mApp = launchOffline();
        // NO_WRAP keeps the Base64 on one line inside the JSON argument; the answer is a JSON
        // array of certificates in Base64.
        JSONArray certs = new JSONArray(call("cert", "[\"" + Base64.encodeToString(certificate, Base64.NO_WRAP) + "\"]").getMessage());
        assertEquals(1, certs.length());
        // Once decoded, the one entry equals the bytes that were sent.
        assertArrayEquals(certificate, Base64.decode(certs.getString(0), 0));
        // Data that holds no certificate answers an empty array rather than an error.
        assertEquals("[]", call("cert", "[\"bm90IGEgY2VydGlmaWNhdGU=\"]").getMessage());
    }

    @Test
    public void getInfoExAnswersTheApplicationInfosClassAndPublicFields() throws Exception {
        mApp = launchOffline();
        // A two-item array: the class name first, then the object's public fields.
        JSONArray infoEx = new JSONArray(call("getInfoEx", "[]").getMessage());
        assertEquals("android.content.pm.ApplicationInfo", infoEx.getString(0));
        assertEquals("com.evrivio.app", infoEx.getJSONObject(1).getString("packageName"));
        // className names the Application subclass from the manifest.
        assertEquals(ACRAApplication.class.getName(), infoEx.getJSONObject(1).getString("className"));
    }

    @Test
    public void activeIsQueuedOnceADayOnResumeAndOnPause() throws Exception {
        mApp = launchOffline();
        awaitQueued("DeviceInfo");
        // One Active after launch; a pause and a resume on the same day add none.
        assertEquals(1, count(queued(), "Active"));
        mApp.controller.pause();
        mApp.controller.resume();
        assertEquals(1, count(queued(), "Active"));

        // lastreport holds a day of the year; one less than today marks today's report as not yet
        // made. On January 1 this is 0, which still differs from today.
        int yesterday = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1;
        prefs().edit().putInt("xd.lobby.lastreport", yesterday).commit();
        mApp.controller.pause();
        // The pause queues Active and stores today's day, so the resume below would add none
        // unless lastreport is set back again.
        assertEquals(2, count(queued(), "Active"));
        prefs().edit().putInt("xd.lobby.lastreport", yesterday).commit();
        mApp.controller.resume();
        assertEquals(3, count(queued(), "Active"));
    }

    @Test
    public void adReportsBecomeRecordsAndRewardedImpressionsAreSentAtOnce() throws Exception {
        mApp = launchWithServer();
        assertTrue(mApp.runUntil(() -> isUploaded("DeviceInfo"), TIMEOUT_MS));
        Context context = mApp.activity;
        // A banner impression with an exact eCPM is queued but not flushed.
        CordovaAnalytics.ReportADImpressionWithAccurateEcpm(context, CordovaAnalytics.ADType_Banner, "net", "b1", "agg", "aggB1", "US", "USD", 1.5);
        CordovaAnalytics.ReportADCacheEfficiency(context, true, CordovaAnalytics.ADType_RewardedVideo, "agg", "v1");
        // false and 1200 appear as "0" and "1200" in the record's info.
        CordovaAnalytics.ReportADResult(context, CordovaAnalytics.ADType_RewardedVideo, "agg", "v1", false, 1200);
        // A short wait, so an upload would show if one had started.
        mApp.runUntil(() -> false, 300);
        assertFalse(isUploaded("ADImpression"));
        assertEquals("1", queued("ADCacheEfficiency").getJSONObject("info").getString("isCached"));
        JSONObject result = queued("ADPlayResult").getJSONObject("info");
        assertEquals("0", result.getString("isSuccess"));
        assertEquals("1200", result.getString("delay"));
        assertEquals("b1", queued("ADImpression").getJSONObject("info").getString("unit"));

        // A rewarded-video impression flushes at once, sending everything queued.
        CordovaAnalytics.ReportADImpression(context, CordovaAnalytics.ADType_RewardedVideo, "net", "v1", "agg", "v1", "US");
        assertTrue(mApp.runUntil(() -> isUploaded("ADPlayResult"), TIMEOUT_MS));
        // Two impressions are uploaded: the banner one and this one.
        assertEquals(2, count(uploaded(), "ADImpression"));
    }
}
