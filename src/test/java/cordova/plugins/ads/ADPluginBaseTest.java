/*
 * Robolectric tests for ADPluginBase, run through ExampleAdPlugin registered under the service
 * ExampleAds. They cover the splash, banners, interstitials, rewarded videos, native ads and an
 * unknown action. Before each test, setUp resets the static SDK flags and the network's settings,
 * launches a new app and registers a listener that records "impression X" and "click X" in mHeard,
 * which waitFor polls. exec sends an action and returns its callback id; await then requires
 * exactly one result for that id within 8 s. adViews and shownOnScreen find the network's "Ad"
 * placeholders in the window and check whether they can be seen, and queued reads analytics
 * records back from the app's files.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrivio.app.MainActivity;
import com.evrivio.example.ExampleAdPlugin;
import com.evrivio.start.RunningApp;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ADPluginBaseTest {
    private static final String SERVICE = "ExampleAds";
    /**
     * Every await and waitFor gives up after this long, which leaves room for the 5-second play
     * timeouts that some tests use.
     */
    private static final long TIMEOUT_MS = 8000;

    private RunningApp mApp;
    /**
     * JUnit makes a new test instance for each test, so this list holds only the current test's
     * events, in arrival order.
     */
    private final List<String> mHeard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only the unit id is recorded; the network and aggregator ids are ignored.
     */
    private final ADPluginBase.IADAnalyticsListener mListener = new ADPluginBase.IADAnalyticsListener() {
        @Override
        public void onImpression(ADPluginBase.ADN_ID adnID, String adnUnitID, ADPluginBase.ADN_ID aggregatorID, String aggregatorUniID) {
            mHeard.add("impression " + adnUnitID);
        }

        @Override
        public void onClick(ADPluginBase.ADN_ID adnID, String adnUnitID, ADPluginBase.ADN_ID aggregatorID, String aggregatorUniID) {
            mHeard.add("click " + adnUnitID);
        }
    };

    /**
     * The example plugin as a subclass may set it up: several videos preloaded a placement, and a
     * splash whose Show throws. It notes whether each video is created on the main thread.
     */
    public static class TestedAds extends ExampleAdPlugin {
        /**
         * Static, because Cordova creates the plugin instance itself; setUp clears it before each
         * test.
         */
        static final List<Boolean> sVideosCreatedOnTheMainThread = Collections.synchronizedList(new ArrayList<>());

        @Override
        protected void pluginInitialize() {
            super.pluginInitialize();
            // Turning on multiple preload is what makes a second video get created after the
            // first, as furtherVideosArePreloadedOnTheMainThread expects.
            setRewardedVideoAllowMultiplePreload();
        }

        @Override
        protected RewardedVideoADBase createVideo() {
            // The thread is recorded before the video is built, so even a failing creation leaves
            // an entry.
            sVideosCreatedOnTheMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            return super.createVideo();
        }

        @Override
        protected SplashADBase createSplash() {
            // This splash fails on Show and has nothing to release on Dispose.
            return new SplashADBase() {
                @Override
                protected void Show(ViewGroup container) {
                    throw new IllegalStateException("the splash network failed");
                }

                @Override
                protected void Dispose() {
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        // the SDK flags are kept for the process; each test starts as a new process would
        for (String flag : new String[]{"sSDKInitialized", "mRestarted"}) {
            Field field = ADPluginBase.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
        ExampleAdPlugin.StandInNetwork.reset();
        TestedAds.sVideosCreatedOnTheMainThread.clear();
        launch();
        // The listener registry is static, so tearDown removes this listener again; otherwise a
        // listener from an earlier test would keep adding to that test's list.
        ADPluginBase.RegisterADAnalyticsListener(mListener);
    }

    @After
    public void tearDown() {
        ADPluginBase.UnregisterADAnalyticsListener(mListener);
    }

    private void launch() throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put("SD_BOOTSTRAP_SERVER", null);
        mApp = RunningApp.launch(settings);
        // addService only registers the class; Cordova creates the plugin when getPlugin or an
        // exec first asks for it.
        mApp.pluginManager.addService(SERVICE, ExampleAdPlugin.class.getName());
    }

    /** Cordova creates and initialises the plugin; its network is ready a moment later. */
    private ADPluginBase init() {
        ADPluginBase plugin = (ADPluginBase) mApp.pluginManager.getPlugin(SERVICE);
        // The predicate is never true, so this just runs the app for 400 ms.
        mApp.runUntil(() -> false, 400);
        return plugin;
    }

    private String exec(String action, String args) {
        return mApp.exec(SERVICE, action, args);
    }

    private PluginResult await(String callbackId) {
        List<PluginResult> results = mApp.await(callbackId, TIMEOUT_MS);
        // The callback id is the failure message, which shows which call got no answer or more
        // than one.
        assertEquals(callbackId, 1, results.size());
        return results.get(0);
    }

    private void assertSuccess(String callbackId) {
        assertEquals(PluginResult.Status.OK.ordinal(), await(callbackId).getStatus());
    }

    private void assertError(String message, String callbackId) {
        PluginResult result = await(callbackId);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // The message is JSON-encoded: numeric codes compare as "-4", and strings arrive with
        // their quotes.
        assertEquals(message, result.getMessage());
    }

    private void waitFor(String heard) {
        assertTrue(heard, mApp.runUntil(() -> mHeard.contains(heard), TIMEOUT_MS));
    }

    private void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** The stand-in network's placeholders now in the activity's window. */
    private List<TextView> adViews() {
        List<TextView> found = new ArrayList<>();
        collectAdViews(mApp.activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collectAdViews(View view, List<TextView> found) {
        // contentEquals is used because getText returns a CharSequence, not a String.
        if (view instanceof TextView && "Ad".contentEquals(((TextView) view).getText())) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectAdViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static boolean shownOnScreen(View view) {
        // The walk goes up while parents are Views and stops at the window root. A GONE or
        // INVISIBLE ancestor hides the view.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        // A detached view has no parent and would otherwise count as visible.
        return view.getParent() != null;
    }

    @Test
    public void actionsSentBeforeInitAreReplayedInOrderAfterTheSplashCloses() throws Exception {
        // The splash unit is stored before the first exec creates the plugin, so the plugin starts
        // with a splash.
        PreferenceManager.getDefaultSharedPreferences(mApp.activity).edit().putString("ads_splash_unit_id_" + SERVICE, "splash1").commit();
        List<String> answered = Collections.synchronizedList(new ArrayList<>());
        // Callback ids are recorded in the order their results arrive, which is what the last
        // assertion compares.
        mApp.setResultListener((callbackId, result) -> answered.add(callbackId));
        String interstitial = exec("preloadInterstitialAd", "[{\"adUnitId\": \"i1\"}]");
        String video = exec("preloadVideo", "[\"v1\"]");
        waitFor("impression splash1");
        assertTrue("nothing runs before the splash closes", answered.isEmpty());
        assertTrue(mApp.runUntil(() -> answered.size() == 2, TIMEOUT_MS));
        assertEquals(List.of(interstitial, video), answered);
    }

    @Test
    public void theSplashShowsOnResumeAfterTheIntervalOrADestroyButNotSoonAfterASplash() throws Exception {
        init();
        // The banner is shown first so that its container exists when the splash later uses it.
        exec("showBanner", "[{\"adUnitId\": \"b1\", \"bannerType\": 1}]");
        waitFor("impression b1");
        TextView banner = adViews().get(0);
        exec("hideBanner", "[]");
        // With an interval of 1, the 2.1 s pause below is longer than the interval, so the resume
        // qualifies for a splash.
        exec("updateSplashUnitID", "[\"splash1\", 1]");
        mApp.controller.pause();
        sleep(2100);
        mApp.controller.resume();
        waitFor("impression splash1");
        // the splash shows in the container that it shares with the hidden banner, which stays hidden
        List<TextView> splash = adViews();
        // Removing the hidden banner leaves the splash placeholder at index 0.
        splash.remove(banner);
        assertTrue("the splash is not on screen", shownOnScreen(splash.get(0)));
        assertFalse(shownOnScreen(banner));
        // The splash has closed once the hidden banner is the only placeholder left.
        assertTrue("the splash closes", mApp.runUntil(() -> adViews().equals(List.of(banner)), TIMEOUT_MS));

        mApp.controller.pause();
        sleep(2100);
        mApp.controller.resume();
        // A short run gives a splash, if one were triggered, time to report its impression.
        mApp.runUntil(() -> false, 200);
        assertEquals("no splash within 10 s of one closing", 1, Collections.frequency(mHeard, "impression splash1"));

        // after a destroy, the next resume shows it whatever the time in the background
        mApp.controller.pause().stop().destroy();
        // Clearing the preferences means the relaunched app starts without the splash settings
        // made earlier in this test.
        PreferenceManager.getDefaultSharedPreferences(mApp.activity).edit().clear().commit();
        launch();
        init();
        // An interval of 300 s is far longer than the pause below, so only the destroy can make
        // this splash show.
        exec("updateSplashUnitID", "[\"splash1\", 300]");
        mApp.controller.pause().resume();
        // mHeard spans the whole test, so the count of 2 includes the first splash.
        assertTrue(mApp.runUntil(() -> Collections.frequency(mHeard, "impression splash1") == 2, TIMEOUT_MS));
    }

    @Test
    public void aSplashWhoseShowThrowsStillLetsTheQueuedActionsRun() {
        PreferenceManager.getDefaultSharedPreferences(mApp.activity).edit().putString("ads_splash_unit_id_" + SERVICE, "splash1").commit();
        // TestedAds uses the splash whose Show throws, and the stored splash unit makes it try
        // that splash before running queued actions.
        mApp.pluginManager.addService("TestedAds", TestedAds.class.getName());
        assertSuccess(mApp.exec("TestedAds", "preloadVideo", "[\"v1\"]"));
    }

    @Test
    public void aBannerLoadsWhileTheActivityIsNotYetOnScreen() throws Exception {
        // The activity is created but never started or resumed, so it is not on screen.
        MainActivity created = Robolectric.buildActivity(MainActivity.class).create().get();
        // CordovaActivity keeps its web view in a non-public field, read here by reflection to
        // reach that activity's plugin manager.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        PluginManager plugins = ((CordovaWebView) appView.get(created)).getPluginManager();
        plugins.addService(SERVICE, ExampleAdPlugin.class.getName());
        plugins.getPlugin(SERVICE);
        mApp.runUntil(() -> false, 400);
        // The callback id is given directly and its result is not awaited; only the banner's
        // impression is checked.
        plugins.exec(SERVICE, "showBanner", "HiddenAds1", "[{\"adUnitId\": \"b1\", \"bannerType\": 1}]");
        waitFor("impression b1");
    }

    @Test
    public void aShownBannerHidesAndShowsFromTheCacheUntilItExpires() throws Exception {
        ADPluginBase plugin = init();
        // cacheTTL is 1; after the 1.1 s sleep below, the cached banner has expired and is
        // replaced.
        exec("showBanner", "[{\"adUnitId\": \"b1\", \"cacheTTL\": 1, \"bannerType\": 1}]");
        waitFor("impression b1");
        TextView banner = adViews().get(0);
        assertTrue(shownOnScreen(banner));

        exec("hideBanner", "[]");
        // Short runs let the hide and show requests take effect on the main looper before
        // visibility is checked.
        mApp.runUntil(() -> false, 100);
        assertFalse(shownOnScreen(banner));
        exec("showBanner", "[{\"adUnitId\": \"b1\", \"bannerType\": 1}]");
        mApp.runUntil(() -> false, 100);
        assertTrue(shownOnScreen(banner));
        // Showing again within the TTL reuses the same view instead of loading a new one.
        assertSame("shown again from the cache", banner, adViews().get(0));

        exec("hideBanner", "[]");
        sleep(1100);
        exec("showBanner", "[{\"adUnitId\": \"b1\", \"bannerType\": 1}]");
        assertTrue(mApp.runUntil(() -> adViews().size() == 1 && adViews().get(0) != banner, TIMEOUT_MS));
        TextView fresh = adViews().get(0);
        assertNotSame("an expired banner is replaced", banner, fresh);

        // after a dismissal, the cooldown blocks showBanner
        plugin.setBannerCooldown(30);
        // The long click dismisses the banner, which starts the 30 s cooldown just set.
        fresh.performLongClick();
        exec("hideBanner", "[]");
        exec("showBanner", "[{\"adUnitId\": \"b1\", \"bannerType\": 1}]");
        mApp.runUntil(() -> false, 200);
        // The banner stays hidden because the cooldown is still running.
        assertFalse(shownOnScreen(fresh));
    }

    @Test
    public void interstitialsAnswerTheLoadAndTheClose() throws Exception {
        init();
        assertSuccess(exec("preloadInterstitialAd", "[{\"adUnitId\": \"i1\"}]"));
        String shown = exec("interstitialAd", "[{\"adUnitId\": \"i1\"}]");
        waitFor("impression i1");
        assertSuccess(shown);

        // When closing gives no reward, the interstitial call is answered with error "-4".
        ExampleAdPlugin.StandInNetwork.rewardOnClose = false;
        assertError("-4", exec("interstitialAd", "[{\"adUnitId\": \"i1\"}]"));

        // With this load error set, a preload of a new unit is answered with error "-3".
        ExampleAdPlugin.StandInNetwork.loadError = ADPluginBase.AD_ERROR_CODE_ERROR;
        assertError("-3", exec("preloadInterstitialAd", "[{\"adUnitId\": \"i2\"}]"));
    }

    private static List<JSONObject> queued(String name) throws Exception {
        // The queue file holds one JSON array of records with "name" and "info", and records
        // matching the name keep their order in the file.
        File queue = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "analytics_queue.json");
        JSONArray array = new JSONArray(new String(Files.readAllBytes(queue.toPath()), StandardCharsets.UTF_8));
        List<JSONObject> records = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("name").equals(name)) {
                records.add(array.getJSONObject(i).getJSONObject("info"));
            }
        }
        return records;
    }

    @Test
    public void rewardedVideosPlayAndTheirResultsReachAnalytics() throws Exception {
        init();
        assertSuccess(exec("preloadVideo", "[\"v1\"]"));
        String play = exec("playAD", "[\"v1\", {\"timeout\": 5}]");
        // A second play of v1 while the first has not finished is answered with error "-3".
        assertError("-3", exec("playAD", "[\"v1\", {\"timeout\": 5}]"));
        assertSuccess(play);
        // The first play used the preloaded video, so its cache record has isCached "1".
        assertEquals("1", queued("ADCacheEfficiency").get(0).getString("isCached"));
        assertEquals("1", queued("ADPlayResult").get(0).getString("isSuccess"));
        assertEquals("v1", queued("ADPlayResult").get(0).getString("aggregatorUnit"));

        ExampleAdPlugin.StandInNetwork.rewardOnClose = false;
        // With no reward on close, the play is answered with "-4".
        assertError("-4", exec("playAD", "[\"v1\", {\"timeout\": 5}]"));
        assertEquals("0", queued("ADCacheEfficiency").get(1).getString("isCached"));
    }

    @Test
    public void furtherVideosArePreloadedOnTheMainThread() {
        mApp.pluginManager.addService("TestedAds", TestedAds.class.getName());
        mApp.pluginManager.getPlugin("TestedAds");
        mApp.runUntil(() -> false, 400);
        assertSuccess(mApp.exec("TestedAds", "preloadVideo", "[\"v1\"]"));
        // the second is loaded 5 s after the first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Two entries mean the first and the delayed video were both created, and both on the main
        // thread.
        assertEquals(List.of(true, true), TestedAds.sVideosCreatedOnTheMainThread);
    }

    @Test
    public void aVideoThatExpiredIsReloadedAndAPlayWithoutVideoTimesOut() throws Exception {
        init();
        assertSuccess(exec("preloadVideo", "[\"v1\"]"));
        // The next show fails with this code; the play must reload the video and show it, so the
        // impression still arrives and the play succeeds.
        ExampleAdPlugin.StandInNetwork.nextShowError = ADPluginBase.AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD;
        String play = exec("playAD", "[\"v1\", {\"timeout\": 5}]");
        waitFor("impression v1");
        assertSuccess(play);

        ExampleAdPlugin.StandInNetwork.loadError = ExampleAdPlugin.StandInNetwork.LOAD_NEVER_ANSWERS;
        // The load never answers, so the 1-second timeout ends the play with error "-1" and writes
        // a failed ADPlayResult as the second record.
        assertError("-1", exec("playAD", "[\"v2\", {\"timeout\": 1}]"));
        assertEquals("0", queued("ADPlayResult").get(1).getString("isSuccess"));
    }

    @Test
    public void nativeAdsLoadAndTheirEventsReachTheListeners() throws Exception {
        init();
        assertSuccess(exec("loadNativeAD", "[\"n1\"]"));
        exec("onNativeShow", "[\"n1\"]");
        exec("onNativeClick", "[\"n1\"]");
        // onNativeShow and onNativeClick reach the listener as an impression and a click, in that
        // order.
        assertEquals(List.of("impression n1", "click n1"), mHeard);

        ADPluginBase.UnregisterADAnalyticsListener(mListener);
        exec("onNativeShow", "[\"n1\"]");
        // Once the listener is unregistered, nothing more is recorded.
        assertEquals(2, mHeard.size());

        ExampleAdPlugin.StandInNetwork.loadError = ADPluginBase.AD_ERROR_CODE_ERROR;
        // For native ads the load error comes back as a quoted string message.
        assertError("\"stand-in network load error -3\"", exec("loadNativeAD", "[\"n2\"]"));
    }

    @Test
    public void anUnknownActionIsNotSupported() {
        init();
        assertError("\"action [none] not supported\"", exec("none", "[]"));
    }
}
