package com.evrivio.example;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrivio.sdanalytics.CordovaAnalytics;

import cordova.plugins.ads.ADPluginBase;

/**
 * Example of an ad plugin on ADPluginBase. Its adapters talk to a plain stand-in ad network, since
 * no ad service is rebuilt here: a load answers onLoadSuccess (posted, not from inside Load); a show
 * puts a placeholder view (one solid colour with the word "Ad") where the ad shows and reports onShow
 * and the impression; a click on it reports onClick and the click; a full-screen ad closes itself
 * after DISPLAY_MS and reports onClose with the reward, and a long click closes any ad early, without
 * the reward. The network's behaviour can be changed by a test's own call (StandInNetwork).
 */
public class ExampleAdPlugin extends ADPluginBase {
    static final String PLUGIN_NAME = "ExampleAds";
    static final long INIT_MS = 200;
    static final long DISPLAY_MS = 2000;

    /** The stand-in ad network. Every ad loads and rewards unless a test says otherwise. */
    public static final class StandInNetwork {
        /** 0: loads succeed; LOAD_NEVER_ANSWERS: loads hang; any other value: loads fail with it. */
        public static int loadError = 0;
        public static final int LOAD_NEVER_ANSWERS = Integer.MIN_VALUE;
        /** Non-zero: the next show fails with this code. */
        public static int nextShowError = 0;
        public static boolean rewardOnClose = true;

        public static void reset() {
            loadError = 0;
            nextShowError = 0;
            rewardOnClose = true;
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // The network is ready a moment after Cordova initialises the plugin.
        mHandler.postDelayed(this::OnInitSuccess, INIT_MS);
    }

    @Override
    protected String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    protected BannerADBase createBanner() {
        return new StandInBanner();
    }

    @Override
    protected InterstitialADBase createInterstitial() {
        return new StandInInterstitial();
    }

    @Override
    protected SplashADBase createSplash() {
        return new StandInSplash();
    }

    @Override
    protected RewardedVideoADBase createVideo() {
        return new StandInVideo();
    }

    @Override
    protected NativeADBase createNative() {
        return new StandInNative();
    }

    @Override
    protected int getBannerADType() {
        return BANNER_AD_TYPE_SHOW;
    }

    /** One ad of the stand-in network; the adapters below hand their calls to it. */
    private class StandInAd {
        final String type;
        final int colour;
        IADEventsHandler events;
        String placementID;
        TextView view = null;
        boolean closed = false;

        StandInAd(String type, int colour) {
            this.type = type;
            this.colour = colour;
        }

        void load(String placementID, IADEventsHandler events) {
            this.placementID = placementID;
            this.events = events;
            final int error = StandInNetwork.loadError;
            if (error == StandInNetwork.LOAD_NEVER_ANSWERS) {
                return;
            }
            mHandler.post(() -> {
                if (error == 0) {
                    events.onLoadSuccess();
                } else {
                    events.onLoadFailed(error, "stand-in network load error " + error);
                }
            });
        }

        /** Puts the placeholder into the container, or over the activity when there is none. */
        void show(ViewGroup container, boolean closesItself) {
            int error = StandInNetwork.nextShowError;
            if (error != 0) {
                StandInNetwork.nextShowError = 0;
                mHandler.post(() -> events.onShowFailed(error, "stand-in network show error " + error));
                return;
            }
            if (view == null) {
                view = new TextView(cordova.getContext());
                view.setText("Ad");
                view.setTextColor(Color.WHITE);
                view.setGravity(Gravity.CENTER);
                view.setBackgroundColor(colour);
                view.setOnClickListener(v -> click());
                view.setOnLongClickListener(v -> close(false));
            }
            if (view.getParent() == null) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        closesItself ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
                if (container == null) {
                    cordova.getActivity().addContentView(view, params);
                } else {
                    container.addView(view, params);
                }
            }
            events.onShow();
            impression();
            if (closesItself) {
                mHandler.postDelayed(() -> close(StandInNetwork.rewardOnClose), DISPLAY_MS);
            }
        }

        void impression() {
            NotifyImpression(ADN_ID.UNKNOWN, placementID, ADN_ID.UNKNOWN, placementID);
            CordovaAnalytics.ReportADImpression(cordova.getContext(), type, PLUGIN_NAME, placementID, PLUGIN_NAME, placementID, null);
        }

        void click() {
            events.onClick();
            NotifyClick(ADN_ID.UNKNOWN, placementID, ADN_ID.UNKNOWN, placementID);
            CordovaAnalytics.ReportADClick(cordova.getContext(), type, PLUGIN_NAME, placementID, PLUGIN_NAME, placementID, null);
        }

        boolean close(boolean rewarded) {
            if (closed || view == null || view.getParent() == null) {
                return false;
            }
            closed = true;
            remove();
            events.onClose(rewarded);
            return true;
        }

        void remove() {
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    private class StandInBanner extends BannerADBase {
        private final StandInAd mAd = new StandInAd(CordovaAnalytics.ADType_Banner, Color.rgb(0x15, 0x65, 0xC0));

        @Override
        protected void Load() {
            mAd.load(mPlacementID, mCallback);
        }

        @Override
        protected void Show() {
            mAd.show(GetBannerContainer(), false);
        }

        @Override
        protected View getBannerView() {
            return mAd.view;
        }

        @Override
        protected void Dispose() {
            mAd.remove();
        }

        @Override
        protected boolean hasOnShowEvent() {
            return true;
        }
    }

    private class StandInInterstitial extends InterstitialADBase {
        private final StandInAd mAd = new StandInAd(CordovaAnalytics.ADType_Interstitial, Color.rgb(0x2E, 0x7D, 0x32));

        @Override
        protected void Load() {
            mAd.load(mPlacementID, mCallback);
        }

        @Override
        protected void Show() {
            mAd.show(null, true);
        }

        @Override
        protected void Dispose() {
            mAd.remove();
        }
    }

    private class StandInSplash extends SplashADBase {
        private final StandInAd mAd = new StandInAd(CordovaAnalytics.ADType_Splash, Color.rgb(0xE6, 0x51, 0x00));

        @Override
        protected void Show(ViewGroup container) {
            mAd.events = mCallback;
            mAd.placementID = mPlacementID;
            mAd.show(container, true);
        }

        @Override
        protected void Dispose() {
            mAd.remove();
        }
    }

    private class StandInVideo extends RewardedVideoADBase {
        private final StandInAd mAd = new StandInAd(CordovaAnalytics.ADType_RewardedVideo, Color.rgb(0x6A, 0x1B, 0x9A));

        @Override
        protected void Load() {
            mAd.load(mPlacementID, mCallback);
        }

        @Override
        protected void Show() {
            mAd.show(null, true);
        }

        @Override
        protected void Dispose() {
            mAd.remove();
        }
    }

    private class StandInNative extends NativeADBase {
        private final StandInAd mAd = new StandInAd(CordovaAnalytics.ADType_Native, Color.rgb(0x37, 0x47, 0x4F));

        @Override
        protected void Load() {
            mAd.load(mPlacementID, mCallback);
        }

        @Override
        protected void notifyADShow() {
            mAd.events.onShow();
            mAd.impression();
        }

        @Override
        protected void notifyADClick() {
            mAd.click();
        }

        @Override
        protected void notifyADClose() {
            mAd.events.onClose();
        }
    }
}
