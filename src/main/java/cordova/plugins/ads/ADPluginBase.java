/*
 * Bridges JavaScript ad requests to ad adapters that a subclass supplies through factory methods,
 * for banners, interstitials, rewarded videos, splash screens and native ads. execute turns most
 * actions into a call posted to the UI thread. Until OnInitSuccess has run, it queues every action
 * instead; OnInitSuccess first tries a splash and then replays the queue one action at a time.
 * Per-placement cache items hold each ad's load state and pending Cordova callbacks, and the event
 * handler attached to each adapter moves that state on as load, show and close events arrive. A
 * splash may also appear on resume after a long background pause or a restart, and banners sit in
 * a full-screen layout added over the activity content.
 */
package cordova.plugins.ads;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.evrivio.sdanalytics.CordovaAnalytics;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ADPluginBase extends CordovaPlugin {
    /**
     * Static, so one OnInitSuccess call on any subclass lifts queueing for every plugin instance
     * in the process; it is never set back to false.
     */
    static private boolean sSDKInitialized = false;
    /**
     * Set by onDestroy and cleared by the first onResume that reaches the splash check, so a
     * recreated activity shows a splash once regardless of pause length.
     */
    static private boolean mRestarted = false;
    /**
     * Shared by all plugins; ArraySet keeps one entry per listener, so registering the same
     * listener twice still gives one notification per event.
     */
    static private Set<IADAnalyticsListener> sADAnalyticsListeners = new ArraySet<>();

    /**
     * Full-screen layout added once over the activity content; splashes are shown in it and the
     * banner container is a child of it.
     */
    private LinearLayout mADContainer = null;
    private LinearLayout mBannerContainer = null;
    /**
     * Stamped on each pause; onResume measures the background time from it, and while it is null
     * no pause length is computed.
     */
    private Date mPauseTime = null;
    private boolean mBannerNoMargin = false;
    /**
     * The placement last passed to ShowBanner, even when that call did nothing because the banner
     * was already visible; hideBanner and onReset hide only this one.
     */
    private String mBannerPlacementID;
    private boolean mRewardedVideoAllowMultiplePreload = false;
    private boolean mBannerCacheDisabled = false;
    /**
     * Seconds of background time before a resume shows a splash, used when no interval was saved;
     * it is also the default interval of updateSplashUnitID.
     */
    private static final int ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL = 300;
    /**
     * Epoch milliseconds of the last splash close; 0 until a splash has closed.
     */
    private long mPopADCloseTime = 0;
    /**
     * Seconds of banner cooldown after a dismissal; 0 turns the cooldown check in showBanner off.
     */
    private long mBannerCooldown = 0;
    /**
     * Epoch milliseconds until which showBanner requests are dropped; set by onBannerDismissed.
     */
    private long mNextBannerCooldownTime = 0;
    private static final String TAG = "ADPluginBase";

    /**
     * Negative codes passed to callback.error(int); 0 stands for success in the internal helpers
     * that pick success or error.
     */
    static public final int AD_ERROR_CODE_NOT_AVAILABLE_YET = -1;
    static public final int AD_ERROR_CODE_QUOTA_LIMIT = -2;
    static public final int AD_ERROR_CODE_ERROR = -3;
    static public final int AD_ERROR_CODE_USER_CANCELED = -4;
    static public final int AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD = -5;

    /**
     * Seconds a loaded banner stays reusable before ShowBanner disposes it and loads a new one.
     */
    public static final  int BANNER_AD_DEFAULT_EXPIRE_TIME = 60;

    /**
     * Values for the bannerType option of showBanner and for getBannerADType;
     * BannerADEventsHandler.showBanner accepts only SHOW, VIEW and SHOW_DISPOSE and throws for the
     * others.
     */
    public static final int BANNER_AD_NOT_SUPPORTED = 0;
    public static final int BANNER_AD_TYPE_SHOW = 1;
    public static final int BANNER_AD_TYPE_VIEW = 2;
    public static final int BANNER_AD_TYPE_DATA = 3;
    public static final int BANNER_AD_TYPE_SHOW_DISPOSE = 4;

    /**
     * one ad instance is used to display one ad and then destroyed.
     */
    public static final int INSTANCE_TYPE_ONE_PER_LOAD = 0;
    /**
     * one ad instance is used to display only once.
     * however it can be loaded again and again.
     * for example, fullscreen video.
     */
    public static final int INSTANCE_TYPE_ONE_PER_IMPRESSION = 1;

    /**
     * one ad instance is created per load/placementid
     * call load will get new ad.but volume,direction are controlled by instance.
     * for example rewarded video.
     */
    public static final int INSTANCE_TYPE_ONE_PER_PLACEMENT = 2;

    /**
     * Each map is keyed by placement ID and holds at most one cache item or adapter per placement;
     * entries are never removed here.
     */
    private Map<String, InterstitialCacheItem> mInterstitialCache = new ArrayMap<>();
    private Map<String, BannerCacheItem> mBannerCache = new ArrayMap<>();
    private Map<String, VideoCacheItem> mVideoCache = new ArrayMap<>();
    private Map<String, SplashADBase> mSplashCache = new ArrayMap<>();
    /**
     * The native ad that loadNativeAD last loaded for each placement; onNativeShow and onNativeClick
     * go to it.
     */
    private Map<String, NativeADBase> mNativeADs = new ArrayMap<>();

    /**
     * Cap on videos held loaded per placement; preloadNextVideo and onVideoLoadedSuccess stop
     * loading once loadedVideoList reaches it.
     */
    final public int MAX_NUM_PRELOADED_VIDEOS = 2;

    /**
     * Lets preloadNextVideo load further videos while one is already loaded or playing; without it
     * a placement holds at most one loaded or playing video.
     */
    protected void setRewardedVideoAllowMultiplePreload()
    {
        mRewardedVideoAllowMultiplePreload = true;
    }

    protected boolean rewardedVideoAllowMultiplePreload()
    {
        return mRewardedVideoAllowMultiplePreload;
    }

    /**
     * Stops GetBannerContainer from padding the ad container; it only takes effect if called
     * before the banner container is first built.
     */
    protected void setBannerNoMargin()
    {
        mBannerNoMargin = true;
    }

    /**
     * Makes every banner show set expireTime to epoch 0, so the next ShowBanner treats the banner
     * as expired and loads a fresh one.
     */
    final protected  void disableBannerCache()
    {
        mBannerCacheDisabled = true;
    }

    /**
     * Static, so a listener hears impressions and clicks from every plugin subclass.
     */
    static public void RegisterADAnalyticsListener(IADAnalyticsListener listener)
    {
        sADAnalyticsListeners.add(listener);
    }

    static public void UnregisterADAnalyticsListener(IADAnalyticsListener listener)
    {
        sADAnalyticsListeners.remove(listener);
    }

    /**
     * Passes one impression to each registered listener in set order; with no listeners nothing
     * happens.
     */
    static protected void NotifyImpression(ADN_ID adnID,String adnUnitID,ADN_ID aggregatorID,String aggregatorUnitID)
    {
        for(IADAnalyticsListener listener : sADAnalyticsListeners)
        {
            listener.onImpression(adnID,adnUnitID,aggregatorID, aggregatorUnitID);
        }
    }

    /**
     * Same fan-out as NotifyImpression, for clicks.
     */
    static protected void NotifyClick(ADN_ID adnID,String adnUnitID,ADN_ID aggregatorID,String aggregatorUnitID)
    {
        for(IADAnalyticsListener listener : sADAnalyticsListeners)
        {
            listener.onClick(adnID,adnUnitID,aggregatorID, aggregatorUnitID);
        }
    }

    /**
     * Returns true for every known action and, before initialization, for every action at all,
     * since the action is only queued; unknown actions reach the default branch when executed,
     * which errors the callback and returns false. Results mostly come back later through
     * callbackContext, from work posted to the UI thread.
     */
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if(!sSDKInitialized)
        {
            // Created lazily on the first queued action; onReset drops it, and the replay sets it
            // back to null once it is empty.
            if(mExecQueue == null)
            {
                mExecQueue = new ArrayDeque<>();
            }
            ExecQueueItem item = new ExecQueueItem();
            item.action = action;
            item.args = args;
            item.callbackContext = callbackContext;
            mExecQueue.add(item);
            return true;
        }
        // Actions are replayed from the queue through this same method, so every case must also
        // work when called from a Handler post after initialization.
        switch (action) {
            // args[0] is the placement ID; the callback succeeds once the native ad loads and
            // fails with the adapter's message otherwise.
            case "loadNativeAD": {
                final String placementID = args.getString(0);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadNativeAD(placementID, callbackContext);
                    }
                });
                return true;
            }

            // Runs on the calling thread, not the UI thread, and answers no callback.
            case "onNativeShow":
            case "onNativeClick": {
                onNativeEvent(action, args);
                return true;
            }
            // args[0] is the splash placement and args[1] the background interval in seconds,
            // default 300; it only writes preferences and answers no callback.
            case "updateSplashUnitID":
            {
                String placementID = args.getString(0);
                int interval = args.optInt(1, ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL);
                updateSplashUnitID(placementID, interval);
                return true;
            }
            // Options: adUnitId (required), cacheTTL in seconds, bannerType and uiName. No
            // callback is answered for this action, even when the banner fails.
            case "showBanner":
            {
                JSONObject dict = args.getJSONObject(0);
                final String placementId = dict.getString("adUnitId");
                final int cacheTTL = dict.optInt("cacheTTL", BANNER_AD_DEFAULT_EXPIRE_TIME);
                final int bannerType = dict.optInt("bannerType", BANNER_AD_TYPE_SHOW);
                final String uiName = dict.optString("uiName", null);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cooldown check: with a 30 s cooldown and a dismissal at time t, requests
                        // up to t + 30000 ms are dropped silently.
                        if((0 != mBannerCooldown) && (System.currentTimeMillis() <= mNextBannerCooldownTime))
                        {
                            return;
                        }
                        // Only SHOW and VIEW are handled here; any other bannerType is ignored.
                        if (BANNER_AD_TYPE_SHOW == bannerType) {
                            ShowBanner(placementId, cacheTTL, uiName);
                        } else if (BANNER_AD_TYPE_VIEW == bannerType) {
                            ShowNativeBanner(placementId,uiName);
                        }
                    }
                });
                break;
            }
            // Hides whichever placement ShowBanner was last given; the args are not read.
            case "hideBanner":
            {
                cordova.getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        HideBanner(mBannerPlacementID);
                    }
                });
                break;
            }
            // Passes the callback as the complete callback, so the interstitial is loaded if
            // needed and shown once loaded, and the callback is answered when it closes or fails.
            case "interstitialAd":
            {
                JSONObject dict = args.getJSONObject(0);
                final String placementId = dict.getString("adUnitId");
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreloadInterstitialAd(placementId, null, callbackContext);
                    }
                });
                break;
            }
            // Passes the callback as a load callback only; it succeeds on load and nothing is
            // shown.
            case "preloadInterstitialAd":
            {
                JSONObject dict = args.getJSONObject(0);
                final String placementId = dict.getString("adUnitId");
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreloadInterstitialAd(placementId, callbackContext, null);
                    }
                });
                break;
            }
            // args[0] is the placement; args[1] is an optional object whose timeout is in seconds,
            // default 12.
            case "playAD":
            {
                final String placementId = args.getString(0);
                long timeoutOption;
                JSONObject fuseDict = args.optJSONObject(1);
                if (fuseDict != null) {
                    // Seconds become milliseconds: {"timeout": 5} gives 5000, and a missing object
                    // or key gives 12000.
                    timeoutOption = fuseDict.optLong("timeout", 12) * 1000;
                } else {
                    timeoutOption = 12 * 1000;
                }
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowVideo(placementId, callbackContext, timeoutOption);
                    }
                });
                break;
            }
            // Only loads; the callback succeeds once a video is loaded, at once if one already is.
            case "preloadVideo":
            {
                final String placementId = args.getString(0);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreloadVideo(placementId, callbackContext, null, 0);
                    }
                });
                break;
            }
            // Also reached by queued unknown actions during replay, whose first answer was true.
            default:
                callbackContext.error("action [" + action + "] not supported");
                return false;
        }
        return true;
    }

    /**
     * The pause time is read by onResume to decide whether to show a splash.
     */
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        mPauseTime = new Date();
    }

    /**
     * Sets the static restart flag so the next onResume shows a splash regardless of pause length.
     */
    public void onDestroy()
    {
        super.onDestroy();
        mRestarted = true;
    }

    /**
     * Nothing happens before initialization, since OnInitSuccess shows its own splash.
     */
    public void onResume(boolean multitasking)
    {
        super.onResume(multitasking);
        if(!sSDKInitialized) {
            return;
        }
        // Stays 0 when there was no pause, so only a restart can then trigger the splash.
        int pauseInterval = 0;
        boolean enableRawSplash = false;
        if (mPauseTime != null) {
            Date resumeTime = new Date();
            // Whole seconds in the background: a 400.9 s pause gives 400, which exceeds the
            // default 300 and shows a splash.
            pauseInterval = (int) ((resumeTime.getTime() - mPauseTime.getTime()) / 1000l);
            // A splash closed under 10 s ago suppresses this one; while mPopADCloseTime is still 0
            // the difference is the whole epoch time, so this never returns.
            if ((int) ((resumeTime.getTime() - mPopADCloseTime) / 1000l) < 10) {
                return;
            }
        }
        // The interval comes from updateSplashUnitID, stored under a key that includes the plugin
        // name.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        String key = "ads_splash_bg_interval_" + getPluginName();
        int bgInterval = prefs.getInt(key, ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL);
        // mRestarted is cleared here, so only one resume after a restart gets the forced splash.
        if (mRestarted || pauseInterval > bgInterval) {
            enableRawSplash = true;
            mRestarted = false;
        }
        // The close callback does nothing here; unlike OnInitSuccess, no queued work waits on it.
        if(enableRawSplash) {
            TryShowSplashAD(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    /**
     * closeCallback runs when the splash is skipped, fails to load or show, or closes, and
     * OnInitSuccess relies on it to start replaying queued actions. An exception from Show is
     * logged and counts as a failure to show.
     */
    private void TryShowSplashAD(final Runnable closeCallback) {
        // Stored by updateSplashUnitID; a missing key, as after an empty placement, means no
        // splash.
        String key = "ads_splash_unit_id_" + getPluginName();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        String placementID = prefs.getString(key, null);
        if (placementID == null) {
            closeCallback.run();
            return;
        }
        // Only ONE_PER_PLACEMENT splashes are kept and reused; other types get a new adapter from
        // createSplash on each call.
        SplashADBase candidate = mSplashCache.get(placementID);
        if (candidate == null) {
            candidate = createSplash();
        }
        if (candidate == null) {
            closeCallback.run();
            return;
        }
        if (INSTANCE_TYPE_ONE_PER_PLACEMENT == candidate.getInstanceType()) {
            mSplashCache.put(placementID, candidate);
        }
        final SplashADBase splash = candidate;

        // Each end state runs closeCallback before disposing the splash, so replayed work never
        // waits for Dispose; only a close records mPopADCloseTime for the 10 s resume window.
        splash.setParameters(this, placementID, null, new IADEventsHandler() {
            // Remembers a click so the argument-less onClose can report it as hasReward.
            boolean mClicked = false;
           @Override
           public void onLoadSuccess() {

           }

           @Override
           public void onLoadFailed(int errCode, String errMsg) {
               closeCallback.run();
               splash.Dispose();
           }

           @Override
           public void onShow() {

           }

           @Override
           public void onShowFailed(int errCode, String errMsg) {
               closeCallback.run();
               splash.Dispose();
           }

           @Override
           public void onClick() {
               mClicked = true;
           }

           @Override
           public void onClose(boolean hasReward) {
               closeCallback.run();
               splash.Dispose();
               mPopADCloseTime = new Date().getTime();
           }

           @Override
           public void onClose() {
               onClose(mClicked);
           }
       });

        // GetADContainer creates and attaches the full-screen container on first use, so this must
        // run on the UI thread.
        try {
            splash.Show(GetADContainer());
        } catch (Exception e) {
            LOG.e(TAG, e.getLocalizedMessage());
            closeCallback.run();
        }
    }

    /**
     * Both keys include getPluginName, so each subclass keeps its own splash placement and
     * interval.
     */
    private void updateSplashUnitID(String placementID, int bgInterval) {
        String key = "ads_splash_unit_id_" + getPluginName();
        String intervalKey = "ads_splash_bg_interval_" + getPluginName();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        // apply writes asynchronously; later reads through the same SharedPreferences object
        // already see the new values.
        prefs.edit()
                .putString(key, (placementID == null || placementID.isEmpty()) ? null : placementID)
                .putInt(intervalKey, bgInterval)
                .apply();
    }

    /**
     * Namespaces the preference keys and labels analytics reports, so it must be stable for a
     * given subclass.
     */
    abstract protected String getPluginName();

    /**
     * One cache item per placement collects load callbacks and at most one complete callback. With
     * no adapter yet, a new one is created and loaded; with a loaded, unshown one and a pending
     * play request, it is shown now; while a load is in flight, the handler's onLoadSuccess
     * answers and shows later.
     */
    private void PreloadInterstitialAd(final String placementID, final CallbackContext loadCallback, final CallbackContext completeCallback) {

        // Placements are keyed by the exact string, so two spellings of one unit get separate
        // items.
        InterstitialCacheItem item = mInterstitialCache.get(placementID);
        if (item == null) {
            item = new InterstitialCacheItem();
            item.placementID = placementID;
            item.loaded = false;
            item.playAfterLoaded = false;
            item.shown = false;
            item.rewarded = false;
            item.interstitial = null;
            mInterstitialCache.put(placementID, item);
        }
        // Callbacks accumulate until the load ends; onLoadSuccess or the close path answers and
        // clears them together.
        if (loadCallback != null) {
            item.loadCallbacks.add(loadCallback);
        }
        // A later play request replaces an earlier complete callback, and only the latest one is
        // answered.
        if(completeCallback != null) {
            item.playAfterLoaded = true;
            item.completeCallback = completeCallback;
        }

        // The handler is created before the adapter, so a null from createInterstitial can be
        // reported through it.
        if (item.interstitial == null) {
            item.eventsHandler = new InterstitialADEventsHandler(item);
            item.interstitial = createInterstitial();
            if(item.interstitial == null) {
                // The failure is handled on the next Handler turn: pending load callbacks get
                // AD_ERROR_CODE_ERROR and the item is reset, so the next request starts over.
                item.eventsHandler.onLoadFailed(AD_ERROR_CODE_ERROR, "createInterstitial failed");
                return;
            }
            item.interstitial.setParameters(this, placementID, null, item.eventsHandler);
            item.interstitial.Load();
        } else if (item.loaded && !item.shown && item.playAfterLoaded) {
            item.shown = true;
            item.interstitial.Show();
        }
    }

    /**
     * With completeCallback set this is a play request, otherwise a preload. A play shows the best
     * loaded video at once or starts a load and waits up to waitTimeout ms; load callbacks are
     * answered on the next load result, or at once when a video is already loaded.
     */
    private void PreloadVideo(final String placementID, final CallbackContext loadCallback, final CallbackContext completeCallback, long waitTimeout) {
        boolean showAfterLoad = (completeCallback != null);
        VideoCacheItem item = mVideoCache.get(placementID);
        // A second play while one is waiting or playing fails at once with AD_ERROR_CODE_ERROR and
        // leaves the running request untouched.
        if((item != null) && showAfterLoad && (item.playAfterLoaded || (item.playingVideo != null))) {
            completeCallback.error(AD_ERROR_CODE_ERROR);
            return;
        }
        if(item == null) {
            item = new VideoCacheItem();
            item.plugin = this;
            item.placementID = placementID;
            item.playAfterLoaded = false;
            item.rewarded = false;
            item.playingVideo = null;
            item.loadingVideo = null;
            mVideoCache.put(placementID, item);
        }
        // A callback added while a video is already loaded is answered together with any other
        // waiting load callbacks.
        if(loadCallback != null) {
            item.loadCallbacks.add(loadCallback);
            // invokeVideoLoadCallbacks answers every queued load callback, not only this new one.
            if(!item.loadedVideoList.isEmpty()) {
                invokeVideoLoadCallbacks(item, 0, null);
            }
        }
        if(showAfterLoad) {
            item.playWaitTimeoutSettingInMS = waitTimeout;
            item.playAfterLoaded = true;
            item.completeCallback = completeCallback;
            // Start of the play request; ReportVideoPlayResult measures the duration from here.
            item.mPlayRequestTime = new Date();
            RewardedVideoADBase bestVideo = pickBestVideoForPlay(item);
            boolean cacheHit = true;
            if (bestVideo != null) {
                showLoadedVideo(item, bestVideo);
            } else {
                preloadNextVideo(item);
                cacheHit = false;
                // A load already in flight sets no timeout for this play, so it is set here.
                if(item.playAfterLoaded && item.showTimeoutTimer == null) {
                    SetupLoadTimer(item, waitTimeout);
                }
            }
            // A hit means a loaded video was ready when the play was requested, before any wait.
            CordovaAnalytics.ReportADCacheEfficiency(cordova.getContext(),cacheHit,CordovaAnalytics.ADType_RewardedVideo,getPluginName(),placementID);
        } else {
            // A plain preload; preloadNextVideo decides whether another load is allowed.
            preloadNextVideo(item);
        }
    }

    /**
     * Starts at most one load per placement, and only if the preload rules allow it; if a play is
     * waiting, it also arms the show timeout.
     */
    private void preloadNextVideo(final VideoCacheItem item) {
        // One load at a time: its result arrives through the handler bound to loadingVideo.
        if(item.loadingVideo != null) {
            return;
        }
        // Without multiple preload, one loaded or playing video blocks further loads: a playing
        // video plus none loaded gives 1, so it returns.
        if((((item.playingVideo != null) ? 1 : 0) + item.loadedVideoList.size()) > 0 ) {
            if(!rewardedVideoAllowMultiplePreload())
            {
                return;
            }
        }
        // With multiple preload on, two loaded videos reach MAX_NUM_PRELOADED_VIDEOS and stop
        // loading.
        if(item.loadedVideoList.size() >= MAX_NUM_PRELOADED_VIDEOS) {
            return ;
        }
        VideoADEventsHandler eventsHandler = new VideoADEventsHandler(item);
        // Stored before Load so any load events can be matched against loadingVideo.
        item.loadingVideo = createVideo();
        // A null from createVideo fails through the handler, whose mVideo is null and so matches
        // the cleared loadingVideo.
        if(item.loadingVideo == null) {
            eventsHandler.onLoadFailed(AD_ERROR_CODE_ERROR, "video ad not supported");
            return;
        }
        eventsHandler.mVideo = item.loadingVideo;
        item.loadingVideo.setParameters(this, item.placementID, null, eventsHandler);
        item.loadingVideo.Load();
        // Each load started while a play waits gets its own timeout from the stored setting.
        if(item.playAfterLoaded) {
            SetupLoadTimer(item, item.playWaitTimeoutSettingInMS);
        }
    }

    /**
     * The list is swapped out before the callbacks run, so callbacks added meanwhile wait for the
     * next load result; errCode 0 means success and any other value is sent with error.
     */
    private void invokeVideoLoadCallbacks(VideoCacheItem item, int errCode, String errMsg)
    {
        if(!item.loadCallbacks.isEmpty()) {
            List<CallbackContext> loadCallbacks = item.loadCallbacks;
            item.loadCallbacks = new ArrayList<>();
            for(CallbackContext callback: loadCallbacks) {
                if(0 == errCode) {
                    callback.success();
                }
                else {
                    callback.error(errCode);
                }
            }
        }
    }

    /**
     * The callback is cleared before it runs, so each play request is answered at most once.
     */
    private void invokeVideoCompleteCallback(VideoCacheItem item, int errCode, String errMsg)
    {
        if(item.completeCallback != null) {
            CallbackContext callback = item.completeCallback;
            item.completeCallback = null;
            if(0 == errCode) {
                callback.success();
            } else {
                callback.error(errCode);
            }
        }
    }

    /**
     * Ignores events from a handler whose video is no longer the one loading. Otherwise it moves
     * the video to the loaded list, answers load callbacks, plays it if a play waits, and
     * schedules a top-up load.
     */
    private void onVideoLoadedSuccess(final VideoCacheItem item, RewardedVideoADBase video)
    {
        if(item.loadingVideo != video || video == null) {
            BuglyLog.e("ADPluginBase", "[onVideoLoadedSuccess]state error");
            return;
        }
        item.loadingVideo = null;
        item.loadedVideoList.add(video);
        if(item.loadedVideoList.isEmpty()) {
            BuglyLog.e("ADPluginBase", "[onVideoLoadedSuccess]must be invoked with a video or with loadedVideoList not empty");
            return;
        }
        // Load callbacks are answered before any waiting play is shown.
        invokeVideoLoadCallbacks(item, 0 ,null);
        // A play may have waited on this load since PreloadVideo or a retry after an expired
        // video.
        if(item.playAfterLoaded) {
            RewardedVideoADBase bestVideo = pickBestVideoForPlay(item);
            if (bestVideo != null) {
                showLoadedVideo(item, bestVideo);
            } else {
                BuglyLog.e("ADPluginBase", "[onVideoLoadedSuccess] cannot find loaded video for play");
            }
        }
        // After a play takes the new video the list may be short again, so this also refills
        // behind a play.
        if(item.loadedVideoList.size() < MAX_NUM_PRELOADED_VIDEOS) {
            // Runs 5 s later on the UI thread, like every other change of the cache item;
            // preloadNextVideo re-checks the limits at that point.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadNextVideo(item);
                }
            },5000);
        }
    }

    /**
     * Clears loadingVideo even when the failed video is not the tracked one, so a new load can
     * start.
     */
    private void onVideoLoadedFailed(final VideoCacheItem item, RewardedVideoADBase video, int errCode, String errMsg)
    {
        if(item.loadingVideo != video) {
            BuglyLog.e("ADPluginBase", "[onVideoLoadedFailed]state error");
        }
        // Load callbacks hear the failure even when older loaded videos remain.
        item.loadingVideo = null;
        invokeVideoLoadCallbacks(item,errCode,errMsg);
        // A waiting play fails only when no loaded video is left to fall back on.
        if (item.playAfterLoaded && item.loadedVideoList.isEmpty()) {
            item.playAfterLoaded = false;
            invokeVideoCompleteCallback(item,errCode,errMsg);
        }
    }

    /**
     * Disposes the failed video, then plays the next loaded one if any. If none is left, an
     * expired video triggers a new load with play-after-load, and any other error fails the play
     * request and reports it.
     */
    protected void onVideoShowFailed(final VideoCacheItem item, RewardedVideoADBase video, int errCode, String errMsg)
    {
        if(item.playingVideo != video) {
            BuglyLog.e("ADPluginBase", "[onVideoShowFailed]state error");
            return;
        }
        item.playingVideo = null;
        video.Dispose();
        // Only the expiry code allows a retry by loading a fresh video; other codes end the play
        // request.
        boolean canRetry = (AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD == errCode);
        // pickBestVideoForPlay returns a video whenever this list is not empty.
        if(!item.loadedVideoList.isEmpty()) {
            RewardedVideoADBase bestVideo = pickBestVideoForPlay(item);
            if (bestVideo != null) {
                showLoadedVideo(item, bestVideo);
            } else {
                if (canRetry) {
                    RetryLoadAndShowNewVideo(item);
                } else {
                    invokeVideoCompleteCallback(item, errCode, errMsg);
                    ReportVideoPlayResult(item,false);
                }
            }
        } else {
            if (canRetry) {
                RetryLoadAndShowNewVideo(item);
            } else {
                invokeVideoCompleteCallback(item,errCode,errMsg);
                ReportVideoPlayResult(item,false);
            }
        }
    }

    /**
     * Marks the play as waiting so that the next load result shows or fails it; if a load is
     * already running, preloadNextVideo returns early and that load serves the play.
     */
    private void RetryLoadAndShowNewVideo(final VideoCacheItem item) {
        item.playAfterLoaded = true;
        preloadNextVideo(item);
    }

    /**
     * Ends the playing state and answers the play request with success when rewarded, otherwise
     * with AD_ERROR_CODE_USER_CANCELED.
     */
    protected void onVideoShowCompleted(final VideoCacheItem item, RewardedVideoADBase video, boolean rewarded)
    {
        // A completion from a video that is not the playing one is ignored.
        if(item.playingVideo != video) {
            BuglyLog.e("ADPluginBase", "[onVideoShowCompleted]state error");
            return;
        }
        item.playingVideo = null;
        video.Dispose();
        // INSTANCE_TYPE_ONE_PER_PLACEMENT instances are loaded again 1 s later, on the UI thread,
        // with a fresh handler. Setting loadingVideo now keeps preloadNextVideo from starting
        // another load in the meantime.
        if(INSTANCE_TYPE_ONE_PER_PLACEMENT == video.getInstanceType()) {
            item.loadingVideo = video;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    VideoADEventsHandler eventsHandler = new VideoADEventsHandler(item);
                    eventsHandler.mVideo = item.loadingVideo;
                    video.setParameters(item.plugin, item.placementID, null, eventsHandler);
                    video.Load();
                }
            },1000);
        }
        // rewarded comes from the adapter, or from whether the ad was clicked when the adapter
        // calls onClose without an argument.
        if(rewarded) {
            invokeVideoCompleteCallback(item, 0, null);
        } else {
            invokeVideoCompleteCallback(item, AD_ERROR_CODE_USER_CANCELED, "user canceled");
        }
    }

    /**
     * Shows one video and then tries to top up the cache, which only loads again when multiple
     * preload is allowed.
     */
    private void showLoadedVideo(final VideoCacheItem item, final RewardedVideoADBase readyVideo) {
        // With a video already playing, the ready one goes back to the loaded list instead.
        if(item.playingVideo != null) {
            BuglyLog.e("ADPluginBase","[showLoadedVideo] playingVideo is not null");
            item.loadedVideoList.add(readyVideo);
            return;
        }
        // Clearing the timer and playAfterLoaded first keeps a timeout firing later from failing a
        // play that was shown.
        CancelLoadTimer(item);
        item.playAfterLoaded = false;
        item.playingVideo = readyVideo;
        readyVideo.Show();
        // Runs after Show, so playingVideo already counts against the preload limits.
        preloadNextVideo(item);
    }

    /**
     * Returns and removes the lowest-scored loaded video, or null when none is loaded.
     */
    private RewardedVideoADBase pickBestVideoForPlay(VideoCacheItem item) {
        if (item.loadedVideoList.isEmpty()) {
            return null;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Ascending by getSortScore, so scores 3 and 1 give 1 first; on API levels below 24
            // the list stays in load order and the oldest video is taken.
            item.loadedVideoList.sort((a,b) -> (a.getSortScore() - b.getSortScore()));
        }
        // With equal scores, such as the default 0, the stable sort keeps load order and the
        // oldest video plays first.
        return item.loadedVideoList.remove(0);
    }

    private void SetupLoadTimer(final VideoCacheItem item, long waitTimeOut) {
        // Fires once after waitTimeOut ms on the Timer thread, and checks on the UI thread, where
        // the play is shown or failed. If the play is still waiting, it fails with
        // AD_ERROR_CODE_NOT_AVAILABLE_YET. If a video was shown or the request already failed,
        // playAfterLoaded is false and nothing happens.
        item.showTimeoutTimer = new Timer();
        item.showTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cleared on the Timer thread, so a later SetupLoadTimer can arm a new timer.
                item.showTimeoutTimer = null;
                cordova.getActivity().runOnUiThread(() -> {
                    if (item.playAfterLoaded) {
                        item.playAfterLoaded = false;
                        CallbackContext callback = item.completeCallback;
                        item.completeCallback = null;
                        callback.error(AD_ERROR_CODE_NOT_AVAILABLE_YET);
                        ReportVideoPlayResult(item, false);
                    }
                });
            }
        }, waitTimeOut);
    }

    /**
     * Tolerates a null item and an item without a timer.
     */
    private void CancelLoadTimer(VideoCacheItem item)
    {
        if(item == null) {
            return;
        }
        if(item.showTimeoutTimer != null) {
            item.showTimeoutTimer.cancel();
            item.showTimeoutTimer = null;
        }
    }

    /**
     * Reports one result per play request: the request time is cleared after the first report, so
     * a later show event or failure for the same play sends nothing.
     */
    protected void ReportVideoPlayResult(VideoCacheItem item,boolean succeed)
    {
        // Null when no play is pending, such as after a plain preload.
        if(item.mPlayRequestTime != null) {
            // Milliseconds from the play request to the result; a video shown 1.5 s after the
            // request reports 1500.
            long duration = new Date().getTime() - item.mPlayRequestTime.getTime();
            CordovaAnalytics.ReportADResult(item.plugin.cordova.getContext(),CordovaAnalytics.ADType_RewardedVideo,item.plugin.getPluginName(),item.placementID,succeed,duration);
            item.mPlayRequestTime = null;
        }
    }

    /**
     * A play is a preload with a complete callback; waitTimeOut is in milliseconds.
     */
    void ShowVideo(String placementID, final CallbackContext callbackContext, long waitTimeOut) {
        PreloadVideo(placementID, null, callbackContext, waitTimeOut);
    }

    /**
     * Marks the placement visible and either shows the loaded banner, lets the running load show
     * it on success, or creates and loads a new one. An expired banner is disposed first, so a
     * show after the TTL always loads fresh.
     */
    void ShowBanner(final String placementID, final int cacheTTL, final String uiName) {

        // cacheTTL is only taken when the item is first created; later requests with other TTLs do
        // not change it.
        BannerCacheItem item = mBannerCache.get(placementID);
        if (item == null) {
            item = new BannerCacheItem();
            item.placementID = placementID;
            item.cacheTTL = cacheTTL;
            mBannerCache.put(placementID, item);
        }
        mBannerPlacementID = placementID;//remembered so hideBanner knows which banner to hide
        // Repeated show requests while a banner is visible are no-ops.
        if (item.visible) {
            return;
        }
        // expireTime is only set by a load success, so eventsHandler exists whenever this is true.
        if ((item.expireTime != null) && (new Date().getTime() >= item.expireTime.getTime())) {
            item.eventsHandler.disposeBanner();
            Log.d(TAG, "banner expired,dispose old one");
        }
        // Set before loading so onLoadSuccess knows to show the banner as soon as it arrives.
        item.visible = true;

        // Null after creation, a load failure, expiry or a SHOW_DISPOSE hide, so a new adapter is
        // built.
        if (item.banner == null) {
            // The handler gets the full ad container and the subclass's show method, which fixes
            // how this banner is shown and hidden.
            item.eventsHandler = new BannerADEventsHandler(this.cordova, item, GetADContainer(), getBannerADType());
            item.eventsHandler.plugin = this;
            try {
                BannerADBase banner = createBanner();//call factory method
                if (banner == null) {
                    item.visible = false;
                    return;
                }
                // Set before setParameters and Load so the adapter can place itself in the bottom
                // banner container.
                banner.mBannerContainer = GetBannerContainer();
                item.banner = banner;
                banner.setParameters(this, placementID, uiName, item.eventsHandler);
                item.banner.Load();
                Log.d(TAG, "load new banner");
            } catch (Exception ex) {
                // Nothing is loading, so the next show request tries again.
                item.banner = null;
                item.visible = false;
                return;
            }

        } else if (item.loaded) {
            // A banner still loading is not shown here; onLoadSuccess does that because visible is
            // set.
            item.eventsHandler.showBanner(GetADContainer());
        }
    }

    /**
     * Factories for each ad kind; a null result marks the kind as unsupported, and each caller
     * reports a failure or skips the ad instead of using it.
     */
    protected abstract BannerADBase createBanner();
    protected abstract InterstitialADBase createInterstitial();
    protected abstract SplashADBase createSplash();

    protected abstract RewardedVideoADBase createVideo();
    protected abstract NativeADBase createNative();
    /**
     * One of the BANNER_AD_TYPE constants; it chooses the show and hide path of every banner from
     * this plugin.
     */
    protected abstract int getBannerADType();

    /**
     * Does nothing for a null, unknown or already hidden placement; otherwise the handler hides
     * the banner in its show method's way.
     */
    void HideBanner(String placementID) {
        if(placementID == null) {
            return;
        }
        final BannerCacheItem item = mBannerCache.get(placementID);
        if (item == null) {
            return;
        }
        if (!item.visible) {
            return;
        }
        item.visible = false;
        item.eventsHandler.hideBanner();
    }

    /**
     * Created once and reused. The bottom padding is the bottom-left corner radius on API 31+, the
     * stable bottom inset on API 23 to 30, and 0 below that. It applies to the whole ad container
     * unless setBannerNoMargin was called. A display without a rounded bottom-left corner, or a
     * container not yet attached to a window (no insets), gives 0.
     */
    private ViewGroup GetBannerContainer()
    {
        if(mBannerContainer != null) {
            return mBannerContainer;
        }
        ViewGroup adContainer = GetADContainer();
        LinearLayout bannerContainer = new LinearLayout(cordova.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        int bottomMarginInset = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowInsets rootWindowInsets = adContainer.getRootWindowInsets();
            if(rootWindowInsets == null) {
                bottomMarginInset = 0;
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                RoundedCorner bottomLeftCorner = rootWindowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
                bottomMarginInset = (bottomLeftCorner != null) ? bottomLeftCorner.getRadius() : 0;
            } else {
                bottomMarginInset = rootWindowInsets.getStableInsetBottom();
            }
        }
        adContainer.addView(bannerContainer, layoutParams);
        mBannerContainer = bannerContainer;

        if(!mBannerNoMargin) {
            adContainer.setPadding(0,0,0,bottomMarginInset);
        }

        return bannerContainer;
    }

    /**
     * Created once and added over the activity content at full size, so it needs the UI thread on
     * first use.
     */
    private LinearLayout GetADContainer() {
        if (mADContainer != null) {
            return mADContainer;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout container = new LinearLayout(cordova.getContext());
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Stored before addContentView returns so later calls reuse the same layout.
        mADContainer = container;
        cordova.getActivity().addContentView(container, layoutParams);
        return mADContainer;
    }

    /**
     * Runs on page reload: queued actions are dropped without an answer and the current banner is
     * hidden.
     */
    public void onReset() {
        super.onReset();
        // Also stops an unfinished replay, since InvokeNextQueuedExecItem reads this queue.
        mExecQueue = null;
        HideBanner(mBannerPlacementID);
    }

    /**
     * Everything needed to call execute again later with the original callback.
     */
    static private class ExecQueueItem
    {
        String action;
        JSONArray args;
        CallbackContext callbackContext;
    }
    /**
     * Null whenever no actions are queued or replaying.
     */
    private Queue<ExecQueueItem> mExecQueue = null;

    /**
     * Subclasses call this once their SDK is ready. Each call tries a splash, and when it ends the
     * queued actions are replayed. The replay goes through a Handler post, so the flag set below
     * is already true when queued actions reach execute and they run rather than being queued
     * again.
     */
    protected final void OnInitSuccess()
    {
        cordova.getActivity().runOnUiThread(() -> {
            TryShowSplashAD(()-> {
                if(mExecQueue != null)
                {
                    InvokeNextQueuedExecItem();
                }
            });
        });
        // Repeat calls still try a splash above, but the flag only changes once.
        if(sSDKInitialized) {
            return;
        }
        sSDKInitialized = true;
    }

    /**
     * Replays one queued action per Handler post, each after the previous execute has returned.
     * An exception fails that action's callback and does not stop the rest. An empty queue resets
     * mExecQueue to null, which is what OnInitSuccess checks.
     */
    private void InvokeNextQueuedExecItem() {
        final ExecQueueItem item = mExecQueue.poll();
        if(item == null)
        {
            mExecQueue = null;
            return;
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    ADPluginBase.this.execute(item.action, item.args, item.callbackContext);
                } catch (Exception e) {
                    item.callbackContext.error(e.getMessage());
                }
                InvokeNextQueuedExecItem();
            }
        });
    }

    /**
     * Applies one banner cache item's load results and shows or hides its banner in the way
     * getBannerADType chose; mBannerContainer starts as the full ad container and ShowBanner_View
     * replaces it.
     */
    private static class BannerADEventsHandler implements IADEventsHandler {
        ADPluginBase plugin;
        LinearLayout mBannerContainer;
        CordovaInterface cordova;
        boolean mClicked = false;
        BannerCacheItem item;
        View mBannerView;
        int mBannerShowMethod;

        public BannerADEventsHandler(CordovaInterface cordova, BannerCacheItem item, LinearLayout container, int bannerShowMethod) {
            this.cordova = cordova;
            this.item = item;
            mBannerShowMethod = bannerShowMethod;
            mBannerContainer = container;
        }

        /**
         * Records the load and its expiry time, and shows the banner at once if a show was
         * requested.
         */
        @Override
        public void onLoadSuccess() {
            item.loaded = true;
            item.expireTime = new Date();
            // Expiry is load time plus cacheTTL seconds: a TTL of 60 expires the banner 60000 ms
            // after loading.
            item.expireTime.setTime(item.expireTime.getTime() + item.cacheTTL * 1000);
            if (item.visible) {
                showBanner(mBannerContainer);
            }

        }

        @Override
        public void onLoadFailed(int errCode, String errMsg) {
            disposeBanner();
        }

        /**
         * Marks the item shown; with banner caching disabled it also forces the next show to
         * reload.
         */
        @Override
        public void onShow() {
            item.shown = true;
            if(plugin.mBannerCacheDisabled) {
                item.expireTime.setTime(0);
            }
        }

        @Override
        public void onShowFailed(int errCode, String errMsg) {

        }

        @Override
        public void onClick() {
            mClicked = true;
        }

        /**
         * Starts the banner cooldown, if one is set.
         */
        @Override
        public void onClose(boolean hasReward) {
            plugin.onBannerDismissed();
        }

        @Override
        public void onClose() {
            onClose(mClicked);
        }

        /**
         * Posted to a Handler so the show happens after the current event returns; the banner
         * container is made visible again after a SHOW hide.
         */
        private void ShowBanner_Show() {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The banner can be disposed before the post runs; then nothing is shown.
                    if (item.banner != null) {
                        try {
                            plugin.GetBannerContainer().setVisibility(View.VISIBLE);
                            item.banner.Show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Adapters without their own show event get one made here, even when Show
                        // threw.
                        if(!item.banner.hasOnShowEvent()) {
                            item.eventsHandler.onShow();
                        }
                    }
                }
            });
        }

        /**
         * Adds the adapter's view to the container on the UI thread; a null view leaves the banner
         * unshown, with no event sent.
         */
        private void ShowBanner_View(LinearLayout container) {
           mBannerView = item.banner.getBannerView();
           if (mBannerView == null) {
               Log.e(TAG, "banner view is null when invoke showBanner");
               return;
           }
           // The layout is chosen by the concrete plugin class's simple name: one name adds the
           // view with default parameters, another gets a fixed box of 90 % of the screen width
           // and 10 % of its height, and every other plugin a full-width, wrap-height view at the
           // bottom.
           String pluginName = plugin.getClass().getSimpleName();
           mBannerContainer = container;
           cordova.getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   mBannerView.setVisibility(View.VISIBLE);
                   if("TradPlusCordova".equals(pluginName)) {
                       mBannerContainer.addView(mBannerView);
                   } else if("TopOnCordova".equals(pluginName))
                   {
                       DisplayMetrics dm = cordova.getContext().getResources().getDisplayMetrics();
                       // For a 1080 by 2400 px screen the box is 972 by 240 px with a left margin
                       // of (1080 - 972) / 2 = 54, which centres it.
                       int width = (int)(dm.widthPixels * 0.9);
                       int height = (int)(dm.heightPixels * 0.1);
                       LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                       layoutParams.gravity = Gravity.BOTTOM;
                       layoutParams.leftMargin = (dm.widthPixels - width)/2;
                       mBannerContainer.addView(mBannerView, layoutParams);
                   } else {
                       LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                       layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                       mBannerContainer.addView(mBannerView,layoutParams);
                   }
                   if(!item.banner.hasOnShowEvent()) {
                       item.eventsHandler.onShow();
                   }
               }
           });

       }

        /**
         * SHOW and SHOW_DISPOSE both call the adapter's Show; they differ only when hiding.
         */
        public void showBanner(LinearLayout container) {
            switch (mBannerShowMethod) {
                case BANNER_AD_TYPE_SHOW:
                    ShowBanner_Show();
                    break;
                case BANNER_AD_TYPE_VIEW:
                    ShowBanner_View(container);
                    break;
                case BANNER_AD_TYPE_SHOW_DISPOSE:
                    ShowBanner_Show();
                    break;
                default:
                    throw new UnsupportedOperationException("banner type not supported,check ");
            }
        } //end showBanner()

        /**
         * Mirrors showBanner's dispatch, so an unsupported type throws here too.
         */
        public void hideBanner() {
            switch (mBannerShowMethod) {
                case BANNER_AD_TYPE_SHOW:
                case BANNER_AD_TYPE_SHOW_DISPOSE:
                    hideBanner_show(mBannerShowMethod);
                    break;
                case BANNER_AD_TYPE_VIEW:
                    hideBanner_view();
                    break;
                default:
                    throw new UnsupportedOperationException("banner type not supported,check ");
            }
        }

        /**
         * Removes the view and forgets the container, so the next ShowBanner_View adds it again.
         */
        private void hideBanner_view() {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((mBannerView != null) && (mBannerContainer != null)) {
                        mBannerContainer.removeView(mBannerView);
                        mBannerView = null;
                        mBannerContainer = null;
                    }
                }
            });
        }

        private void hideBanner_show(final int showType) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // SHOW only hides the banner's own container, not the full-screen one that the
                    // splash shares, and keeps the banner for the next ShowBanner.
                    // SHOW_DISPOSE destroys the banner so the next show loads a new one.
                    if(BANNER_AD_TYPE_SHOW == showType) {
                        plugin.GetBannerContainer().setVisibility(View.GONE);
                    }
                    // The adapter is disposed and cleared first, so disposeBanner only resets the
                    // item's flags and the next show loads a new banner.
                    if((BANNER_AD_TYPE_SHOW_DISPOSE == showType) && (item.banner != null)) {
                        item.banner.Dispose();
                        item.banner = null;
                        disposeBanner();
                    }
                }
            });
        }

        /**
         * Hides and disposes any adapter and resets the item to its unloaded state, with
         * expireTime cleared so ShowBanner loads anew.
         */
        void disposeBanner() {
            if (item.banner != null) {
                hideBanner();
                item.banner.Dispose();
                item.banner = null;
            }
            item.shown = false;
            item.loaded = false;
            item.visible = false;
            item.expireTime = null;
        }
   }

    /**
     * Bound to one interstitial load; the close path invalidates it, so events that the adapter
     * sends afterwards are logged and ignored.
     */
    private static class InterstitialADEventsHandler implements IADEventsHandler {
        private static final String TAG = "InterstitialADEventsHandler";
        /**
         * Set once the ad closes or fails; the item may already hold a new handler for a new load
         * by then.
         */
        private boolean mInvalidated = false;
        protected boolean mClicked = false;

        private InterstitialCacheItem mItem;

        public InterstitialADEventsHandler(InterstitialCacheItem item) {
            mItem = item;
        }

        public void invalidate() {
            mInvalidated = true;
        }

        /**
         * A second success for the same item is logged and ignored, so callbacks are not answered
         * twice.
         */
        @Override
        public void onLoadSuccess() {
            if(mInvalidated) {
                LOG.w(TAG,"onLoadSuccess invoked after invalidated!");
                return;
            }
            if(mItem.loaded) {
                LOG.e(TAG,"onLoadSuccess invoked more than once!");
                return;
            }
            mItem.loaded = true;
            if(!mItem.loadCallbacks.isEmpty()) {
                List<CallbackContext> loadCallbacks = mItem.loadCallbacks;
                mItem.loadCallbacks = new ArrayList<>();
                for(CallbackContext callback: loadCallbacks) {
                    callback.success();
                }
            }
            // Shows at once when a play was requested during the load.
            if(mItem.playAfterLoaded) {
                mItem.shown = true;
                mItem.interstitial.Show();
            }
        }

        @Override
        public void onLoadFailed(int errCode, String errMsg) {
            if(mInvalidated) {
                LOG.w(TAG,"onLoadFailed invoked after invalidated!");
                return;
            }
            CloseADWithError(errCode, errMsg);
        }

        @Override
        public void onShow() {
            if(mInvalidated) {
                LOG.w(TAG,"onShow invoked after invalidated!");
                return;
            }
        }

        @Override
        public void onShowFailed(int errCode, String errMsg) {
            if(mInvalidated) {
                LOG.w(TAG,"onShowFailed invoked after invalidated!");
                return;
            }
            CloseADWithError(errCode, errMsg);
        }

        @Override
        public void onClick() {
            mClicked = true;
        }

        /**
         * The argument-less onClose passes whether the ad was clicked, so an unclicked close
         * reports AD_ERROR_CODE_USER_CANCELED.
         */
        @Override
        public void onClose(boolean hasReward) {
            LOG.d(TAG,"onClose");
            if(mInvalidated) {
                LOG.w(TAG,"onClose invoked after invalidated!");
                return;
            }
            if(hasReward) {
                CloseADWithError(0, null);
            } else {
                CloseADWithError(AD_ERROR_CODE_USER_CANCELED,"user canceled");
            }
        }

        @Override
        public void onClose() {
            onClose(mClicked);
        }

        /**
         * Posted to a Handler so the reset runs after the adapter's callback has returned.
         */
        private void CloseADWithError(final int errCode,final String errMsg) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    CloseADWithError_posted(errCode,errMsg);
                }
            });
        }

        /**
         * A loaded ad answers only the complete callback, while a failed load answers the load
         * callbacks; then the adapter is disposed and the item reset so the next request builds a
         * new one.
         */
        private void CloseADWithError_posted(int errCode,String errMsg) {
            // loaded is still true here when the ad was shown, since only this method clears it.
            if(mItem.loaded) {
                if(mItem.completeCallback != null) {
                    if(errCode == 0) {
                        mItem.completeCallback.success();
                    } else {
                        mItem.completeCallback.error(errCode);
                    }
                }
            } else {
                if(!mItem.loadCallbacks.isEmpty()) {
                    List<CallbackContext> loadCallbacks = mItem.loadCallbacks;
                    mItem.loadCallbacks = new ArrayList<>();
                    for(CallbackContext callback: loadCallbacks) {
                        if(errCode == 0)
                        {
                            callback.success();
                        } else {
                            callback.error(errCode);
                        }
                    }
                }
            }
            // Null when createInterstitial failed, so there is nothing to dispose.
            if(mItem.interstitial != null) {
                mItem.interstitial.Dispose();
            }
            mItem.eventsHandler.invalidate();
            mItem.eventsHandler = null;
            mItem.loaded = false;
            mItem.playAfterLoaded = false;
            mItem.shown = false;
            mItem.rewarded = false;
            mItem.interstitial = null;
            mItem.completeCallback = null;
            mItem.loadCallbacks.clear();
        }
    }

    /**
     * Adapters report their ad's life cycle through this; each cache kind attaches its own
     * implementation.
     */
    public interface IADEventsHandler {
        void onLoadSuccess();

        void onLoadFailed(int errCode, String errMsg);

        void onShow();

        void onShowFailed(int errCode, String errMsg);

        void onClick();

        void onClose(boolean hasReward);

        /**
         * Every handler here that acts on it forwards to onClose(boolean) with whether onClick was
         * seen; the native-ad handler ignores it.
         */
        void onClose();
    }

    /**
     * Identifies ad sources in the analytics notifications.
     */
    public enum ADN_ID
    {
        UNKNOWN,
        CSJ,
        PANGLE,
        TENCENT,
        BAIDU,
        KLEVIN,
        SIGMOB,
        KUAISHOU,
        MINTEGRAL,
        META,
        ADMOB,
        TAPTAP,
        ADX,
        CROSS_PROMOTION,
        HELIUM,
        CHARTBOOST,
        ONEWAY,
        VUNGLE,
        UNITYADS,
        IRONSOURCE,
        ADTIMING,
        TRADPLUS,
        TOPON,
        MIMO
    }

    /**
     * Receives impressions and clicks from every plugin; registered through the static methods
     * above.
     */
    public interface IADAnalyticsListener
    {
        void onImpression(ADN_ID adnID,String adnUnitID,ADN_ID aggregatorID,String aggregatorUnitID);
        void onClick(ADN_ID adnID,String adnUnitID,ADN_ID aggregatorID,String aggregatorUnitID);
    }

    /**
     * Holds what every adapter needs; setParameters is called before each Load or Show here, and
     * again before a reused video is reloaded.
     */
    private static class SDKADAdapterBase {
        protected ADPluginBase plugin;
        protected CordovaInterface cordova;
        protected String mPlacementID;
        protected IADEventsHandler mCallback;
        protected String mUIName;
        /**
         * ONE_PER_PLACEMENT makes the plugin reuse the adapter: splashes are cached per placement
         * and videos are reloaded after they complete.
         */
        private int mInstanceType = INSTANCE_TYPE_ONE_PER_LOAD;

        /**
         * Rebinding replaces the event handler, so events after this go only to the new one.
         */
        final public void setParameters(ADPluginBase plugin, String placementID, String uiName, IADEventsHandler callback) {
            this.plugin = plugin;
            this.cordova = plugin.cordova;
            this.mPlacementID = placementID;
            this.mCallback = callback;
            this.mUIName = uiName;
        }

        final protected void setInstanceType(int type) {
            mInstanceType = type;
        }

        final public int getInstanceType() {
            return mInstanceType;
        }
    }

    /**
     * Lower getSortScore values play first; the default 0 keeps load order.
     */
    public abstract static class RewardedVideoADBase extends SDKADAdapterBase {
        protected abstract void Load();

        protected abstract void Show();

        protected abstract void Dispose();

        public int getSortScore()
        {
            return 0;
        }
    }

    /**
     * mBannerContainer is set by ShowBanner before setParameters, and GetBannerContainer records
     * that the adapter asked for it.
     */
    public abstract static class BannerADBase extends SDKADAdapterBase {
        protected abstract void Load();

        protected abstract void Show();

        protected abstract View getBannerView();

        protected abstract void Dispose();

        protected abstract boolean hasOnShowEvent();

        /**
         * Becomes true once the adapter calls GetBannerContainer.
         */
        private boolean mContainerUsed = false;
        public boolean containerUsed()
        {
            return mContainerUsed;
        }

        protected ViewGroup mBannerContainer;
        protected ViewGroup GetBannerContainer()
        {
            mContainerUsed = true;
            return mBannerContainer;
        }
    }

    /**
     * visible means a show is requested, loaded that an ad is ready, and expireTime when the
     * loaded ad stops being reused.
     */
    private static class BannerCacheItem {
        String placementID;
        int cacheTTL = BANNER_AD_DEFAULT_EXPIRE_TIME;
        BannerADBase banner = null;
        BannerADEventsHandler eventsHandler = null;
        boolean loaded = false;
        boolean shown = false;
        /**
         * Set by ShowBanner before any load finishes; onLoadSuccess reads it to show at once.
         */
        boolean visible = false;
        boolean clicked = false;
        /**
         * Null until a load succeeds, and cleared by disposeBanner.
         */
        Date expireTime = null;

        CallbackContext completeCallback = null;
    }

    /**
     * Shown in the full-screen ad container; TryShowSplashAD disposes it after every end state.
     */
    public abstract static class SplashADBase extends SDKADAdapterBase {
        protected abstract void Show(ViewGroup container);
        protected abstract void Dispose();
    }

    /**
     * Per-placement state of one interstitial; the close path resets every field so the next
     * request starts over.
     */
    private static class InterstitialCacheItem {
        String placementID;
        InterstitialADBase interstitial;
        InterstitialADEventsHandler eventsHandler;
        boolean loaded;
        boolean playAfterLoaded;
        boolean shown;
        boolean rewarded;
        List<CallbackContext> loadCallbacks = new ArrayList<>();
        CallbackContext completeCallback;
    }

    /**
     * Created per load by createInterstitial and disposed when it closes or fails.
     */
    abstract public static class InterstitialADBase extends SDKADAdapterBase {
        protected abstract void Load();

        protected abstract void Show();

        protected abstract void Dispose();
    }

    /**
     * Not static, so each instance belongs to a plugin instance; only load results are handled,
     * and show and click notices come in through onNativeEvent.
     */
    public abstract class NativeADBase extends SDKADAdapterBase {
        protected abstract void Load();

        protected abstract void notifyADShow();
        protected abstract void notifyADClick();
        protected abstract void notifyADClose();
    }

    /**
     * Per placement: at most one video loading, at most one playing and up to
     * MAX_NUM_PRELOADED_VIDEOS loaded, plus the single pending play request.
     */
    private static class VideoCacheItem {
        String placementID;
        boolean playAfterLoaded;
        RewardedVideoADBase loadingVideo;
        RewardedVideoADBase playingVideo;
        List<RewardedVideoADBase> loadedVideoList = new ArrayList<>();
        boolean rewarded;
        Date mPlayRequestTime;
        List<CallbackContext> loadCallbacks = new ArrayList<>();
        CallbackContext completeCallback;
        Timer showTimeoutTimer;
        long playWaitTimeoutSettingInMS = 0;
        ADPluginBase plugin;
    }

    /**
     * One handler per video load, matched to its video through mVideo; a load or show failure
     * invalidates it, so later events from that adapter are ignored.
     */
    private static class VideoADEventsHandler implements IADEventsHandler {
        private static final String TAG = "VideoADEventsHandler";
        private boolean mInvalidated = false;
        private boolean mClicked = false;
        private boolean mLoaded = false;
        private VideoCacheItem mItem;
        /**
         * Set after construction; null when createVideo returned nothing.
         */
        private RewardedVideoADBase mVideo;

        public VideoADEventsHandler(VideoCacheItem item) {
            mItem = item;
        }

        public void invalidate() {
            mInvalidated = true;
        }

        /**
         * Duplicate successes are ignored so one video is not added to the loaded list twice.
         */
        @Override
        public void onLoadSuccess() {
            if(mInvalidated) {
                LOG.w(TAG,"onLoadSuccess invoked after invalidated!");
                return;
            }

            if(mLoaded) {
                LOG.e(TAG,"onLoadSuccess invoked more than once!");
                return;
            }
            mLoaded = true;
            mItem.plugin.onVideoLoadedSuccess(mItem,mVideo);
        }

        @Override
        public void onLoadFailed(int errCode, String errMsg) {
            if(mInvalidated) {
                LOG.w(TAG,"onLoadFailed invoked after invalidated!");
                return;
            }
            // Invalidated before the plugin is told, so a late event from the failed adapter
            // cannot change the item again.
            invalidate();
            mItem.plugin.onVideoLoadedFailed(mItem,mVideo, errCode, errMsg);
        }

        @Override
        public void onShow() {
            if(mInvalidated) {
                LOG.w(TAG,"onShow invoked after invalidated!");
                return;
            }
            // A show counts as a successful play in analytics, even before the video is completed.
            mItem.plugin.ReportVideoPlayResult(mItem,true);
        }

        @Override
        public void onShowFailed(int errCode, String errMsg) {
            if(mInvalidated) {
                LOG.w(TAG,"onShowFailed invoked after invalidated!");
                return;
            }
            invalidate();
            mItem.plugin.onVideoShowFailed(mItem,mVideo,errCode,errMsg);
        }

        @Override
        public void onClick() {
            mClicked = true;
        }

        /**
         * Passes the close on as a completion, with hasReward deciding success or cancellation.
         */
        @Override
        public void onClose(boolean hasReward) {
            LOG.d(TAG,"onClose");
            if(mInvalidated) {
                LOG.w(TAG,"onClose invoked after invalidated!");
                return;
            }
            if(INSTANCE_TYPE_ONE_PER_IMPRESSION == mVideo.getInstanceType()) {
                if(INSTANCE_TYPE_ONE_PER_LOAD == mVideo.getInstanceType()) {
                    invalidate();
                }
            }
            mItem.plugin.onVideoShowCompleted(mItem, mVideo, hasReward);
        }

        @Override
        public void onClose() {
            onClose(mClicked);
        }
    }

    /**
     * Internal load result for native ads, used by the two loadNativeAD callers.
     */
    private interface INativeADLoadedEvents
    {
        void onLoadSuccess(NativeADBase ad);
        void onLoadFailed(String error);
    }

    /**
     * Loads a native ad with the given UI name and ignores the result; the ad is not stored for
     * onNativeEvent.
     */
    private void ShowNativeBanner(String placementID, final String uiName){
        loadNativeAD(placementID, uiName, new INativeADLoadedEvents() {
            @Override
            public void onLoadSuccess(NativeADBase ad) {

            }

            @Override
            public void onLoadFailed(String error) {

            }
        });
    }

    /**
     * On success the ad replaces any earlier one for this placement, so show and click notices go
     * to the newest ad.
     */
    private void loadNativeAD(final String placementID, final CallbackContext cb)
    {
        loadNativeAD(placementID, null, new INativeADLoadedEvents() {
            @Override
            public void onLoadSuccess(NativeADBase ad) {
                mNativeADs.put(placementID, ad);
                cb.success();
            }

            @Override
            public void onLoadFailed(String error) {
                cb.error(error);
            }
        });
    }

    /**
     * Creates a new adapter on each call; its show, click and close events are not acted on here.
     */
    private void loadNativeAD(final String placementID, final String uiName, final INativeADLoadedEvents callback)
    {
        final NativeADBase ad = createNative();
        if(ad == null)
        {
            callback.onLoadFailed("native ad not supported");
            return ;
        }
        ad.setParameters(this, placementID, uiName, new IADEventsHandler() {
            @Override
            public void onLoadSuccess() {
                callback.onLoadSuccess(ad);
            }
            @Override
            public void onLoadFailed(int errCode, String errMsg) {
                callback.onLoadFailed(errMsg);
            }

            @Override
            public void onShow() {

            }

            @Override
            public void onShowFailed(int errCode, String errMsg) {

            }

            @Override
            public void onClick() {

            }

            @Override
            public void onClose(boolean hasReward) {

            }

            @Override
            public void onClose() {

            }
        });
        ad.Load();
    }

    /**
     * args[0] is the placement; nothing happens when no ad was loaded for it. Any action other
     * than onNativeShow counts as a click, and only the two native actions are routed here.
     */
    private void onNativeEvent(String action, JSONArray args) {
        NativeADBase ad = mNativeADs.get(args.optString(0));
        if(ad == null) {
            return;
        }
        if("onNativeShow".equals(action)) {
            ad.notifyADShow();
        } else {
            ad.notifyADClick();
        }
    }
    /**
     * Seconds; 0 switches the showBanner cooldown check off.
     */
    public void setBannerCooldown(long seconds)
    {
        mBannerCooldown = seconds;
    }

    /**
     * With a 30 s cooldown, a dismissal at time t blocks showBanner requests until t + 30000 ms.
     */
    protected void onBannerDismissed()
    {
        if(mBannerCooldown > 0)
        {
            mNextBannerCooldownTime = System.currentTimeMillis() + (mBannerCooldown * 1000);
        }
    }
}
