/*
 * Builds a device profile when the plugin starts and queues analytics records into a shared
 * AnalyticsDataStorage. The profile holds a persistent 16-byte id, hardware, OS, carrier, locale
 * and ad ids, signing-certificate hashes and launch counters. pluginInitialize waits up to about
 * three seconds after process start for an OAID. It may then run an attribution query, and after
 * that it queues a DeviceInfo record and the daily Active record, while a thread-pool task fetches
 * and caches bootstrap JSON. JavaScript calls come in through execute, which either returns
 * collected info or queues login, pay, consume and event records; the static ReportAD methods let
 * native ad code queue ad records. Counters and cached attribution and bootstrap data live under
 * fixed keys in the default SharedPreferences.
 */
package com.evrivio.sdanalytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.webkit.WebView;

import com.tencent.bugly.crashreport.CrashReport;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields are shared by every instance in the process. Instance fields are filled by
 * pluginInitialize, which has to run before execute or the pause and resume callbacks touch them.
 */
public class CordovaAnalytics extends CordovaPlugin {
	/**
	 * ATTR_-prefixed attribution values, rebuilt by mergeToDeviceInfo and copied into every ad
	 * record. The map stays null until attribution data is loaded from preferences or fetched.
	 */
	private static Map<String,String> s_attributionInfo;

	/**
	 * Created once per process in pluginInitialize. The static ReportAD methods use it directly,
	 * so a plugin instance must have initialized before they are called.
	 */
	private static AnalyticsDataStorage s_dataStorage;
	private String m_channelName;
	private String m_siteName;
	private String m_contentRealm;
	private String m_android_package_name;

	private Map<String,String> m_deviceInfo;
	private String m_device_uuid;
	/**
	 * Name/value pairs from the bootstrap response header, plus the raw header and request
	 * timings. It stays null until a bootstrap response carries that header.
	 */
	private Map<String,String> m_ServerAssistedClientInfo = null;
	private static String s_bootstrapServer;
	private static String s_bootstrapName;

	/**
	 * Restored from the preferences cache during initialization and replaced whenever a fresh
	 * bootstrap response parses as JSON.
	 */
	private JSONObject m_BootstrapData = null;

	/**
	 * This launch's 1-based count, read from preferences and incremented once per
	 * pluginInitialize.
	 */
	private int m_launchCount = 0;

	private final static String TAG = "CordovaAnalytics";
	private static final Pattern macPattern =  Pattern.compile("^([0-9A-F]{2}:){5}([0-9A-F]{2})$");
	private static final String ATTRIBUTION_KEY = "xd.lobby.attribution";
	private static final long ATTRIB_EXPIRE_TIME = 90 * 24 * 60 * 60L; //90 days
	private static final String PRIVATE_ID_PREF_KEY="xd.lobby.uuid";
	private static final String PRIVATE_ID_FILE_NAME = "lobbyuuid";
	private static final String ID_FILE_NAME = ".sdadtracid";
	public static final String BOOTSTRAP_DATA_KEY="xd.lobby.bootstrapdata";
	private static final String LAST_ACTIVE_RECORD_PREF_KEY = "xd.lobby.lastreport";
	private static final String LAUNCH_COUNT_PREF_KEY = "xd.lobby.launchcount";
	private static final String FIRST_LAUNCH_TIME_PREF_KEY = "xd.lobby.firstlaunchtime";

	/**
	 * Becomes true once the OAID wait has ended by any path, so that later waits in this process
	 * resolve at once.
	 */
	private static boolean s_oaid_waited=false;
	private static String s_oaid=null;
	/**
	 * Process start in epoch milliseconds, set by the first pluginInitialize only; the OAID
	 * deadline and the first-launch time are measured from it.
	 */
	private static long s_startTime = 0;
	/**
	 * Holds at most one deferred attribution query until notifyTrackingIOInitialized runs it; a
	 * later deferral replaces an earlier one.
	 */
	private static Runnable s_trackingio_init_cb;
	/**
	 * Epoch milliseconds of the first notifyTrackingIOInitialized call; 0 means that call has not
	 * happened yet.
	 */
	private static long s_trackingio_init_time = 0;

	/**
	 * Public identifier strings for the network, aggregator and type arguments of the ReportAD
	 * methods. ReportADEvent compares adType against ADType_RewardedVideo by value.
	 */
	public  static String ADNetwork_Pangle = "pangle";
	public  static String ADNetwork_Facebook = "facebook";
	public  static String ADNetwork_Admob = "admob";
	public  static String ADNetwork_Applovin = "applovin";
	public  static String ADNetwork_Mintegral = "mintegral";
	public  static String ADNetwork_GDT = "gdt";
	public  static String ADNetwork_IronSource = "ironsource";
	public  static String ADNetwork_UnityAds = "unity";
	public  static String ADNetwork_Vungle = "vungle";
	public  static String ADNetwork_KS = "ks";
	public  static String ADNetwork_Klevin = "klevin";
	public  static String ADNetwork_TopOn = "topOn";
	public  static String ADNetwork_Sigmob = "sigmob";
	public  static String ADNetwork_Adcolony = "adcolony";
	public  static String ADNetwork_Inmobi = "inmobi";
	public  static String ADAggregator_Topon = "topon";
	public  static String ADAggregator_IronSource = "ironsource";
	public  static String ADAggregator_Gromore = "gromore";
	public  static String ADAggregator_Mi= "mi";
	public  static String ADAggregator_Huawei= "huawei";
	public  static String ADAggregator_4399= "4399";
	public  static String ADType_Banner = "Banner";
	public  static String ADType_RewardedVideo = "RewardedVideo";
	public  static String ADType_Splash = "Splash";
	public  static String ADType_Interstitial = "Interstitial";
	public  static String ADType_Native = "Native";
	/**
	 * Collects the device map, bumps the launch counters and restores the cached bootstrap data,
	 * then starts two independent flows: the OAID/attribution chain that queues DeviceInfo and
	 * Active, and the bootstrap fetch on the thread pool.
	 */
	@Override
	public void pluginInitialize() {
		super.pluginInitialize();
		// Because the time is kept only the first time, a re-created plugin keeps the original
		// deadline, and a late instance gives up on the OAID wait after a single attempt.
		if(0 == s_startTime) {
			s_startTime = System.currentTimeMillis();
		}
		final Context appCtx = cordova.getActivity().getApplicationContext();

		if (null == s_dataStorage)
			s_dataStorage = new AnalyticsDataStorage();
		m_channelName = "";
		m_siteName = "";
		m_android_package_name = appCtx.getPackageName();
		try {
			// If the app has no meta-data, metaData is null and the exception is swallowed.
			// Channel and site then stay empty, the content realm stays unset, and the bootstrap
			// server and name keep any earlier value.
			ApplicationInfo appinfo = appCtx.getPackageManager().getApplicationInfo(m_android_package_name , PackageManager.GET_META_DATA);
			m_channelName = appinfo.metaData.getString("LobbyChannelName","");
			m_siteName = appinfo.metaData.getString("LobbySiteName","");
			m_contentRealm = appinfo.metaData.getString("LobbyContentRealm","");
			s_bootstrapServer = appinfo.metaData.getString("SD_BOOTSTRAP_SERVER",null);
			s_bootstrapName = ACRAApplication.getBootstrapName();
		} catch (Exception ignored) {
		}

		final SharedPreferences prefApi = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
		// A stored count of 0 marks the first launch. For example, a stored 4 becomes 5, and 5 is
		// written back and reported as launchCount.
		boolean firstLaunch = 0 == (m_launchCount = prefApi.getInt(LAUNCH_COUNT_PREF_KEY,0));
		m_launchCount += 1;
		prefApi.edit().putInt(LAUNCH_COUNT_PREF_KEY,m_launchCount).apply();

		long firstLaunchTime = prefApi.getLong(FIRST_LAUNCH_TIME_PREF_KEY,0);
		// The first-launch time is stored in seconds. It is also written whenever it is missing,
		// so installs that predate the key get the current start time.
		if(firstLaunch || (0 == firstLaunchTime)) {
			firstLaunchTime = s_startTime / 1000;
			prefApi.edit().putLong(FIRST_LAUNCH_TIME_PREF_KEY,firstLaunchTime).apply();
		}

		// This has to run before checkSignatures and the OAID and attribution steps, all of which
		// write into m_deviceInfo.
		m_deviceInfo = getDeviceInfo(cordova);
		m_deviceInfo.put("os", "android");
		m_deviceInfo.put("bundleID", m_android_package_name);
		m_deviceInfo.put("launchCount", String.valueOf(m_launchCount));
		m_deviceInfo.put("firstLaunchTime", String.valueOf(firstLaunchTime));

		m_device_uuid = m_deviceInfo.get("uuid");
		checkSignatures();
		// A fresh instance has no bootstrap data yet, so the last cached copy is used until a new
		// fetch succeeds; a corrupt cached string is ignored.
		if(null == m_BootstrapData) {
			String strBootstrapData = prefApi.getString(BOOTSTRAP_DATA_KEY,null);
			if(null != strBootstrapData) {
				try {
					m_BootstrapData = new JSONObject(strBootstrapData);
				} catch(JSONException ignored) {}
			}
		}
		// The storage is initialized before anything below can queue a record.
		s_dataStorage.init(cordova.getActivity(), m_device_uuid, "", m_channelName, m_siteName);

		// A cached attribution result is merged into m_deviceInfo right here, so DeviceInfo
		// carries it without another query; only when no usable cache exists is a query attempted.
		final boolean needRequestTrackingIOAttribution = !getStoredTrackingIOAttribInfo(cordova.getContext());

		// Both branches end with DeviceInfo followed by Active, so the DeviceInfo record always
		// waits until OAID polling and any attribution query have finished.
		WaitForOAID(() -> {
			if( needRequestTrackingIOAttribution) {
				tryGetTrackingIOAttribution(() -> {
					ReportDeviceInfo(appCtx,m_deviceInfo);
					RecordActive();
				});
			} else {
				ReportDeviceInfo(appCtx,m_deviceInfo);
				RecordActive();
			}
		});
		// The fetch blocks on the network, so it goes to the thread pool. It is allowed up to five
		// attempts, and its completion callback does nothing.
		cordova.getThreadPool().submit(()->{
			waitForBootstrapData(()->{},5);
		});
	}


	/**
	 * Rebuilds the static attribution map from an attribution JSON object. Every key except
	 * querytime and clicktime is copied as a string under an ATTR_ prefix, and ATTR_time takes
	 * clicktime, else querytime, else "0". For example,
	 * {"nonorganic":1,"channel":"x","querytime":99} gives ATTR_nonorganic="1", ATTR_channel="x"
	 * and ATTR_time="99". Keys added to m_deviceInfo by an earlier merge are not removed.
	 */
	private void mergeToDeviceInfo(JSONObject attribData) {
		if(null == s_attributionInfo) {
			s_attributionInfo = new HashMap<>(attribData.length());
		} else {
			// The map is cleared in place rather than replaced, so references already handed out
			// see the new contents.
			s_attributionInfo.clear();
		}
		String clickTime = attribData.optString("clicktime",null);
		if(null == clickTime) {
			clickTime = attribData.optString("querytime","0");
		}

		Iterator<String> keys = attribData.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			if( !(key.equals("querytime") || key.equals("clicktime")) ) {
				try {
					String attrKey = "ATTR_"+key;
					String value = attribData.getString(key);
					s_attributionInfo.put(attrKey, value);
				} catch (JSONException ignored){}
			}
		}
		s_attributionInfo.put("ATTR_time",clickTime);
		m_deviceInfo.putAll(s_attributionInfo);
	}

	/**
	 * Returns true only when a cached entry exists and parses as JSON. If the cached text is
	 * unparsable, the method returns false and the caller queries again.
	 */
	private boolean getStoredTrackingIOAttribInfo(Context ctx) {
		SharedPreferences prefApi = PreferenceManager.getDefaultSharedPreferences(ctx);
		 String strCachedData = prefApi.getString(ATTRIBUTION_KEY,null);
		 if(strCachedData != null) {
			try {
				JSONObject jsonData = new JSONObject(strCachedData);
				mergeToDeviceInfo(jsonData);
				return true;
			} catch (JSONException ignored){}
		 }
		 return false;
	}
	/**
	 * Stores the raw JSON text under the attribution key; getStoredTrackingIOAttribInfo reads it
	 * back on later launches.
	 */
	private void saveAttributionResult(JSONObject jsonData) {
		SharedPreferences prefApi = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
		String strCachedData = jsonData.toString();
		prefApi.edit().putString(ATTRIBUTION_KEY,strCachedData).apply();
	}

	/**
	 * Below Android Q it never waits. From Q on it polls TalkingDataSDK.getOAID every 100 ms until
	 * the SDK returns a non-empty value or 3000 ms have passed since s_startTime, and then runs
	 * _cb once. After the wait has ended, later calls copy the cached OAID into this instance's
	 * map and run _cb at once. Example: a first call 200 ms after start that never gets an OAID
	 * makes about 28 more attempts.
	 */
	private void WaitForOAID(final Runnable _cb) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			s_oaid_waited=true;
			_cb.run();
			return;
		}
		if(s_oaid_waited) {
			if(null != s_oaid && !m_deviceInfo.containsKey("oaid")) {
				m_deviceInfo.put("oaid",s_oaid);
			}
			_cb.run();
			return;
		}
		String oaid = TalkingDataSDK.getOAID(cordova.getContext());
		if(null !=  oaid && !oaid.isEmpty()) {
			s_oaid = oaid;
			m_deviceInfo.put("oaid",oaid);
			s_oaid_waited=true;
			_cb.run();
			return;
		}
		// The deadline counts from process start, not from this call.
		if(System.currentTimeMillis() > (s_startTime + 3000)) {
			s_oaid_waited = true;
			_cb.run();
			return;
		}
		// new Handler() binds to the calling thread's Looper, so this method has to be called from
		// a thread that has one.
		new Handler().postDelayed(()-> {
			WaitForOAID(_cb);
		},100);
	}
	/**
	 * Runs on a worker thread because it does a blocking GET. It returns immediately through cb
	 * when the server or the name is missing. A 200 response is parsed, and cb runs after any
	 * response, whatever its status. On IOException it schedules another attempt 3 s later, and cb
	 * runs only if some later attempt gets a response. With retryCount 5 there are at most five
	 * attempts.
	 */
	private void waitForBootstrapData(final Runnable cb, final int retryCount) {
		if(s_bootstrapName == null || s_bootstrapServer == null || s_bootstrapName.isEmpty() ) {
			cb.run();
			return;
		}
		// The random query parameter makes every request URL distinct.
		final String requestUrl = "https://"+s_bootstrapServer+"/bootstrap/"+s_bootstrapName+".json?random="+UUID.randomUUID().toString();
		// Outside the try, so that the finally below releases the connection on every path.
		HttpURLConnection conn = null;
		try {
			long requestTime = System.currentTimeMillis();
			conn = (HttpURLConnection)(new URL(requestUrl).openConnection());
			conn.setRequestMethod("GET");
			conn.connect();
			if(HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
				long returnTime = System.currentTimeMillis();
				InputStream in = new BufferedInputStream(conn.getInputStream());
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int size = in.read(buf);
				while(size >= 0) {
					o.write(buf,0,size);
					size = in.read(buf);
				}
				// toString decodes the bytes with the platform default charset.
				String strResponseData = o.toString();
				// The header is read before the connection is released in finally.
				String strServerAssistedInfo = conn.getHeaderField("ssaci");
				o.close();
				in.close();
				parseBootstrapData(strServerAssistedInfo,strResponseData,requestTime,returnTime);
			}
			cb.run();
		}catch (IOException e){
			if(retryCount > 1) {
				// The thread-pool thread has no Looper, so the delay is posted to the main Looper
				// and the retry is sent back to the pool.
				new Handler(Looper.getMainLooper()).postDelayed(()->{
					cordova.getThreadPool().submit(()-> {
						waitForBootstrapData(cb,retryCount - 1);
					});
				}, 3000);
			}
		}finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Turns the header string into a map by placing it after a dummy URL, so that Uri splits it
	 * into query pairs; "a=1&b=2" gives a=1 and b=2 next to _rawdata. The times are written in
	 * seconds with three decimals, so 12345 ms becomes "12.345". Body text that does not parse as
	 * JSON leaves the earlier bootstrap data and its cache untouched.
	 */
	private void parseBootstrapData(final String strServerAssistedInfo, final String  strBootstrapData, long requestTime,long returnTime) {
		if(null != strServerAssistedInfo && !strServerAssistedInfo.isEmpty() ) {
			Uri ssaciUri = Uri.parse("https://localhost/?"+strServerAssistedInfo);
			m_ServerAssistedClientInfo = new HashMap<>();
			m_ServerAssistedClientInfo.put("_rawdata",strServerAssistedInfo);
			m_ServerAssistedClientInfo.put("requestTime",String.format(Locale.US,"%.3f",requestTime/1000.0));
			m_ServerAssistedClientInfo.put("returnTime",String.format(Locale.US,"%.3f",returnTime/1000.0));
			for(String name : ssaciUri.getQueryParameterNames()) {
				m_ServerAssistedClientInfo.put(name,ssaciUri.getQueryParameter(name));
			}
		}
		if(null != strBootstrapData) {
			try {
				m_BootstrapData = new JSONObject(strBootstrapData);
				//cache the latest bootstrap data.
				final SharedPreferences prefApi = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
				// The key is checked before it is written, so FlushRecordQueue runs only the first
				// time bootstrap data is ever cached.
				boolean saved = prefApi.contains(BOOTSTRAP_DATA_KEY);
				prefApi.edit().putString(BOOTSTRAP_DATA_KEY,strBootstrapData).apply();
				if(!saved) {
					s_dataStorage.FlushRecordQueue(cordova.getContext());
				}
			} catch (JSONException ignored){};
		}
	}


	/**
	 * Computes up to three MD5 hex strings. The first comes from the bytes of
	 * ACRAApplication.getInfoStr, the second from the first signature returned by the legacy
	 * GET_SIGNATURES lookup, and the third, on API 28 and later, from the first APK content
	 * signer. Any lookup that fails leaves its value null. sign2 is kept only when it differs from
	 * sign, and sign3 only when it differs from sign2.
	 */
	private void checkSignatures() {
		Context appCtx = cordova.getActivity().getApplicationContext();
		String signatureMD5 = null;
		String signature2MD5 = null;
		String signature3MD5 = null;

		try {
			byte[] data = ACRAApplication.getInfoStr();
			if (data != null) {
				signatureMD5 = md5Hex(data);
			}
		} catch (NoSuchAlgorithmException ignored) {}

		try {
			PackageManager pm = appCtx.getPackageManager();
			PackageInfo sigInfo = pm.getPackageInfo(m_android_package_name, PackageManager.GET_SIGNATURES);
			if (sigInfo.signatures.length > 0) {
				signature2MD5 = md5Hex(sigInfo.signatures[0].toByteArray());
			}
		} catch (Exception ignored){}

		if(Build.VERSION.SDK_INT >= 28) {
			try {
				PackageManager pm = appCtx.getPackageManager();
				PackageInfo sigInfo = pm.getPackageInfo(m_android_package_name, PackageManager.GET_SIGNING_CERTIFICATES);
				Signature[] signatures = sigInfo.signingInfo.getApkContentsSigners();
				if (signatures.length > 0) {
					signature3MD5 = md5Hex(signatures[0].toByteArray());
				}
			} catch (Exception ignored){}
		}

		if (signatureMD5 != null) {
			m_deviceInfo.put("sign", signatureMD5);
		}
		if ((signature2MD5 != null) && (!signature2MD5.equals(signatureMD5))) {
			m_deviceInfo.put("sign2", signature2MD5);
		}
		if ((signature3MD5 != null) && (!signature3MD5.equals(signature2MD5))) {
			m_deviceInfo.put("sign3", signature3MD5);
		}

	}

	/**
	 * Passes 1 as the last QueueRecord argument; ad events that are not rewarded-video impressions
	 * pass 0.
	 */
	private void ReportDeviceInfo(final Context appCtx, final  Map<String,String> deviceInfo) {
		s_dataStorage.QueueRecord(appCtx, "DeviceInfo", deviceInfo, 1);
	}

	public static void ReportADImpressionWithAccurateEcpm(Context appCtx,String adType, String adnetwork, String adunit, String aggregator, String aggregatorUnit, String region,String currency,double ecpm) {
		//currency and ecpm are not reported.
		ReportADEvent(appCtx,"ADImpression", adType, adnetwork,adunit,aggregator,aggregatorUnit, region,null);
	}
	public static void ReportADImpression(Context appCtx,String adType, String adnetwork, String adunit, String aggregator, String aggregatorUnit, String region) {
		ReportADEvent(appCtx,"ADImpression", adType, adnetwork,adunit,aggregator, aggregatorUnit,region,null);
	}
	public static void ReportADClick(Context appCtx, String adType, String adnetwork, String adunit, String aggregator, String aggregatorUnit, String region) {
		ReportADEvent(appCtx,"ADClick", adType, adnetwork,adunit,aggregator, aggregatorUnit,region,null);
	}
	/**
	 * The flag is sent as "1" or "0". Network, unit and region are null here, so ReportADEvent
	 * leaves those keys out.
	 */
	public static void ReportADCacheEfficiency(Context appCtx, boolean isCached, String adType, String aggregator, String aggregatorUnit) {
		final Map<String,String> extraInfo = new ArrayMap<>(1);
		extraInfo.put("isCached", isCached?"1":"0");
		ReportADEvent(appCtx,"ADCacheEfficiency", adType, null,null,aggregator, aggregatorUnit,null,extraInfo);
	}
	/**
	 * The result is sent as "1" or "0" and the delay as a decimal millisecond string, under the
	 * action name ADPlayResult.
	 */
	public static void ReportADResult(Context appCtx, String adType, String aggregator, String aggregatorUnit,boolean isSuccess,long delayInMS) {
		final Map<String,String> extraInfo = new ArrayMap<>(2);
		extraInfo.put("isSuccess", isSuccess?"1":"0");
		extraInfo.put("delay",String.valueOf(delayInMS));
		ReportADEvent(appCtx,"ADPlayResult", adType, null,null,aggregator, aggregatorUnit,null,extraInfo);
	}
	/**
	 * Builds one ad record. The fixed fields go in first, then the attribution values, then
	 * extraInfo, so a later map overwrites an earlier one on the same key. type is stored even
	 * when adType is null. Only a RewardedVideo ADImpression is queued with 1; every other
	 * combination uses 0.
	 */
	private static void ReportADEvent(Context appCtx, String actionName,String adType, String adnetwork, String adunit, String aggregator, String aggregatorUnit, String region,Map<String,String> extraInfo) {
		final Map<String,String> info = new HashMap<>();
		info.put("type",adType);
		if(null != adnetwork) {
			info.put("network", adnetwork);
		}
		if(null != adunit) {
			info.put("unit", adunit);
		}
		if(null != aggregator) {
			info.put("aggregator", aggregator);
		}
		if(null != aggregatorUnit) {
			info.put("aggregatorUnit", aggregatorUnit);
		}
		if(null != region) {
			info.put("region", region);
		}
		// The static reference is read once, so the null check and putAll use the same map.
		Map<String,String> attr_info = s_attributionInfo;
		if(null != attr_info) {
			info.putAll(attr_info);
		}
		if(null != extraInfo) {
			info.putAll(extraInfo);
		}
		if(ADType_RewardedVideo.equals(adType) && "ADImpression".equals(actionName)) {
			s_dataStorage.QueueRecord(appCtx, actionName, info,1);
		} else {
			s_dataStorage.QueueRecord(appCtx, actionName, info,0);
		}
	}

	/**
	 * Keeps the time of the first call and then runs any deferred query once. The field is cleared
	 * before the run, so a repeat call cannot start the same query again.
	 */
	public static void notifyTrackingIOInitialized() {
		if(0 == s_trackingio_init_time)
			s_trackingio_init_time = System.currentTimeMillis();
		if(s_trackingio_init_cb != null) {
			Runnable cb = s_trackingio_init_cb;
			s_trackingio_init_cb = null;
			cb.run();
		}
	}

	/**
	 * Needs the trackingio_app_key Cordova preference and a device identifier, otherwise cb runs
	 * at once. Below Q the imei value is sent, or else the android_id in upper case under the imei
	 * parameter; from Q on the upper-cased OAID is sent. If the SDK has not reported
	 * initialization yet, the query is parked in s_trackingio_init_cb.
	 */
	private void tryGetTrackingIOAttribution(final Runnable cb) {
		String strAppKey = webView.getPreferences().getString("trackingio_app_key",null);
		if(null == strAppKey) {
			cb.run();
			return;
		}
		String strQueryUrl = "https://uri6.com/tkio/attributionquery?appkey="+strAppKey+"&os=android";
		boolean hasUniqueID=false;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			if(m_deviceInfo.containsKey("imei")) {
		        strQueryUrl += "&imei="+m_deviceInfo.get("imei");
		        hasUniqueID=true;
		    }else if(m_deviceInfo.containsKey("android_id")) {
				strQueryUrl += "&imei="+m_deviceInfo.get("android_id").toUpperCase();
				hasUniqueID=true;
			}
		} else if(m_deviceInfo.containsKey("oaid")) {
			strQueryUrl += "&oaid="+m_deviceInfo.get("oaid").toUpperCase();
			hasUniqueID=true;
		}
		if(!hasUniqueID) {
			cb.run();
			return;
		}
		if(0==s_trackingio_init_time) {
			final String requestUrl = strQueryUrl;
			s_trackingio_init_cb = ()-> {
				sendTrackingioQuery(cb,requestUrl);
			};
		} else {
			sendTrackingioQuery(cb,strQueryUrl);
		}
	}

	/**
	 * Delays the query until 2500 ms after SDK initialization. Example: initialization at 10000
	 * and now at 11000 gives a 1500 ms wait; a moment already past gives a negative delay, which
	 * Handler treats as due now. The request runs on the pool, and cb is posted to the UI thread
	 * after it, whether or not it succeeded.
	 */
	private void sendTrackingioQuery(final Runnable cb,final String url) {
		long waitTimeout = s_trackingio_init_time+2500-System.currentTimeMillis();
		new Handler().postDelayed(()-> cordova.getThreadPool().submit(()-> {
			sendTrackingIOAttributionQuery(url);
			cordova.getActivity().runOnUiThread(cb);
		}), waitTimeout);
	}
	/**
	 * Blocking GET. A status other than 200 or an IOException leaves nothing saved, so the next
	 * launch finds no cache and queries again.
	 */
	private void sendTrackingIOAttributionQuery(String strUrl)
	{
		// Outside the try, so that the finally below releases the connection on every path.
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)(new URL(strUrl).openConnection());
			conn.setRequestMethod("GET");
			conn.connect();
			if(HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
				InputStream in = new BufferedInputStream(conn.getInputStream());
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int size = in.read(buf);
				while(size >= 0) {
					o.write(buf,0,size);
					size = in.read(buf);
				}
				String strResponseData = o.toString();
				o.close();
				in.close();
				parseTrackingIOResult(strResponseData);
			}
		}catch (IOException ignored){}
		finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
	}
	/**
	 * Expects {"info":{"result":...}}. A result of "null" or "organic" stores nonorganic 0 with
	 * the query time in seconds. "non_organic" stores 1 and copies any present fields, renaming
	 * groupid, planid and creativeid to group, plan and creative. Any other result leaves
	 * storeData empty, and nothing is saved. If a JSONException occurs after some puts, those
	 * partial entries are still saved.
	 */
	private void parseTrackingIOResult(final String strJson) {
		JSONObject storeData = new JSONObject();
		try {
			JSONObject outerDataObj = new JSONObject(strJson);
			JSONObject jsonDataObj = outerDataObj.getJSONObject("info");
			String strResult = jsonDataObj.getString("result");
			switch (strResult) {
			case "null":
			case "organic":
				storeData.put("nonorganic", 0);
				storeData.put("querytime", (new Date().getTime() / 1000));
			break;
			case "non_organic":
			{
				storeData.put("nonorganic", 1);
				storeData.put("querytime", (new Date().getTime() / 1000));
				optJsonString(jsonDataObj, "clicktime", storeData, "clicktime");
				optJsonString(jsonDataObj, "channel",storeData, "channel");
				optJsonString(jsonDataObj,"spreadname",storeData,"spreadname");
				optJsonString(jsonDataObj,"groupid",storeData,"group");
				optJsonString(jsonDataObj,"planid",storeData,"plan");
				optJsonString(jsonDataObj,"creativeid",storeData,"creative");
			}
			break;
			default:
				break;
			}
		} catch (JSONException ignored) {}

		if(storeData.length() > 0) {
			// Saving and merging are posted to the UI thread before sendTrackingioQuery posts cb,
			// and the main queue runs in order, so the merged attribution is in m_deviceInfo
			// before DeviceInfo is queued.
			cordova.getActivity().runOnUiThread(()-> {
				saveAttributionResult(storeData);
				mergeToDeviceInfo(storeData);
			});
		}
	}

	/**
	 * Copies one value as a string under a new key. The return value tells whether the source had
	 * the key.
	 */
	private boolean optJsonString(JSONObject src, String attributeName, JSONObject dest, String dstAttributeName) throws JSONException {
		if(src.has(attributeName)) {
			dest.put(dstAttributeName, src.getString(attributeName));
			return true;
		}
		return false;
	}

	/**
	 * getInfo and isPackageInstalled return before the daily Active check; every other action,
	 * known or not, runs RecordActive first. cert and getInfoEx do their work and then fall
	 * through to return false.
	 */
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if (action.equals("getInfo")) {
			getInfo(args,callbackContext);
			return true;
		}
		else if (action.equals("isPackageInstalled")) {
			isPackageInstalled(args,callbackContext);
			return true;
		}

		RecordActive();

		if (action.equals("onSubAppStart")) {
			onSubAppStart(args,callbackContext);
			return true;
		}
		else if (action.equals("onLogin")) {
			onLogin(args,callbackContext);
			return true;
		}
		else if (action.equals("onPay")) {
			onPay(args,callbackContext);
			return true;
		}
		else if (action.equals("onConsume")) {
			onConsume(args,callbackContext);
			return true;
		}
		else if(action.equals("onEvent")) {
			onEvent(args,callbackContext);
			return true;
		}
		else if(action.equals("onPublicEvent")) {
			onPublicEvent(args,callbackContext);
			return true;
		}
		else if(action.equals("uninstall")) {
			uninstallPackage(args,callbackContext);
			return true;
		}
		else if(action.equals("cert")) {
			certParse(args,callbackContext);
		}
		else if(action.equals("getInfoEx")) {
			getInfoEx(args,callbackContext);
		}
		return false;
	}

	/**
	 * Replies only after the OAID wait, so the response carries oaid whenever one was obtained in
	 * time.
	 */
	private void getInfo(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		WaitForOAID(()-> {
			try {
				getInfo_after_oaid(args,callbackContext);
			}catch (JSONException ignored){}
		});
	}
	/**
	 * Starts from a copy of the device map, where the fixed fields overwrite any keys they share.
	 * args[0] must be an array of meta-data keys, and their values are copied as strings to the
	 * top level. All meta-data goes under "metadata" and the Cordova preferences under
	 * "preference". If args[0] is missing or the app has no meta-data, both meta-data loops are
	 * skipped, and "metadata" stays an empty object.
	 */
	private void getInfo_after_oaid(final JSONArray args, final CallbackContext callbackContext) throws JSONException {

		JSONObject js_deviceInfo = new JSONObject();
		JSONObject js_metaData = new JSONObject();
		JSONObject js_preference = new JSONObject();
		for (Map.Entry<String, String> entrySet : m_deviceInfo.entrySet()) {
			js_deviceInfo.put(entrySet.getKey(), entrySet.getValue());
		}
		// uuid
		js_deviceInfo.put("udid", this.m_device_uuid);
		js_deviceInfo.put("channelName", m_channelName);
		js_deviceInfo.put("siteName",m_siteName);
		js_deviceInfo.put("contentRealm",m_contentRealm);
		js_deviceInfo.put("os", "android");

		try {
			ApplicationInfo appInfo = cordova.getActivity().getApplicationContext().getPackageManager().getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			// copy the requested meta-data entries into the device info
			JSONArray args_array = args.getJSONArray(0);
			for( int i = 0; i < args_array.length(); i++ ) {
				String metaDataKey = args_array.getString(i);
				if( metaData.containsKey(metaDataKey))
					js_deviceInfo.put(metaDataKey, metaData.get(metaDataKey).toString());
			}

			for (String key : metaData.keySet()) {
				Object value = metaData.get(key);
				try {
					js_metaData.put(key, value);
				} catch (Exception e) {}
			}
		} catch (Exception ignored) {}

		Map<String, ?> cordovaPreferences = webView.getPreferences().getAll();
		for (Map.Entry<String,?> entry: cordovaPreferences.entrySet()) {
			js_preference.put(entry.getKey(), entry.getValue());
		}

		js_deviceInfo.put("metadata", js_metaData);
		js_deviceInfo.put("preference",js_preference);

		if(null != m_BootstrapData) {
			js_deviceInfo.put("bootstrapData", m_BootstrapData);
		}
		if(null != m_ServerAssistedClientInfo) {
			js_deviceInfo.put("ssaci",m_ServerAssistedClientInfo);
		}
		callbackContext.success(js_deviceInfo);
	}

	/**
	 * args[0] is the sub-app id. It is set on the storage before AppStart is queued, and it is
	 * also attached to crash reports as AppID.
	 */
	private void  onSubAppStart(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String appID = args.getString(0);
		s_dataStorage.setSubAppID(appID);
		s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "AppStart");

		//bugly
		CrashReport.putUserData(cordova.getActivity().getApplicationContext(), "AppID",appID);

		callbackContext.success();
	}

	/**
	 * args[0] must be an object with accountId; if the key is missing, a JSONException reaches
	 * Cordova and no Logon record is queued.
	 */
	private void onLogin(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		JSONObject accountInfo = args.getJSONObject(0);
		String accountId = accountInfo.getString("accountId");
		s_dataStorage.setAccountID(accountId);
		s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Logon");

		callbackContext.success();
	}

	/**
	 * Arguments are the amount and then the item name. The amount is stored through
	 * Double.toString, so 3 becomes "3.0".
	 */
	private void onConsume(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		Double consumeAmount = args.getDouble(0);
		String itemName = args.getString(1);
		Map <String, String> info_map = new HashMap<>();
		info_map.put("ItemName", itemName);
		info_map.put("Price", consumeAmount.toString());
		s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),"Consume", info_map);

		callbackContext.success();
	}

	/**
	 * Arguments are the order id, amount, pay method and item name. The amount is stored under the
	 * key Currency as a Double string, so 6 becomes "6.0", and the record is queued with 1.
	 */
	private void onPay(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String orderID = args.getString(0);
		Double payAmount = args.getDouble(1);
		String paymethod = args.getString(2);
		String itemName = args.getString(3);
		Map <String, String> info_map = new HashMap<>();
		info_map.put("PayMethod", paymethod);
		info_map.put("OrderID", orderID);
		info_map.put("Currency", payAmount.toString());
		info_map.put("ItemName", itemName);
		s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),"Pay", info_map,1);

		callbackContext.success();
	}

	/**
	 * Queues under the fixed action name Event with only the attribute map. args[0] must still be
	 * present, or getString throws. Values go through getString, so numbers and booleans become
	 * strings.
	 */
	private void onEvent(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String eventName = args.getString(0);
		JSONObject eventInfoObj = args.getJSONObject(1);
		Map<String, String> info_map = new HashMap<>();
		Iterator<String> keys = eventInfoObj.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			info_map.put(key, eventInfoObj.getString(key));
		}
		s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),"Event", info_map);
		callbackContext.success();
	}
	/**
	 * Same map building as onEvent, but args[0] becomes the action name of the queued record.
	 */
	private void onPublicEvent(final JSONArray args,final CallbackContext callbackContext) throws JSONException {
		String eventName = args.getString(0);
		JSONObject eventInfoObj = args.getJSONObject(1);
		Map<String, String> info_map = new HashMap<>();
		Iterator<String> keys = eventInfoObj.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			info_map.put(key, eventInfoObj.getString(key));
		}
		s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),eventName, info_map);
		callbackContext.success();
	}
	/**
	 * Runs the daily Active check before flushing, so an Active record queued at this point is
	 * part of the flush.
	 */
	@Override
	public void onPause(final boolean multitasking) {
		super.onPause(multitasking);

		if (null != s_dataStorage) {
			RecordActive();
			s_dataStorage.FlushRecordQueue(cordova.getContext());
		}
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		if (null != s_dataStorage) {
			RecordActive();
		}
	}

	/**
	 * Compares day-of-year numbers. For example, a stored 45 and today 46 queues Active and stores
	 * 46. The -1 default makes the first run always queue. Because only the day number is kept,
	 * the same day number a year later is treated as already reported.
	 */
	private void RecordActive() {
		Context appCtx = cordova.getActivity().getApplicationContext();
		SharedPreferences prefApi = PreferenceManager.getDefaultSharedPreferences(appCtx);
		int lastReportDay = prefApi.getInt(LAST_ACTIVE_RECORD_PREF_KEY,-1);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		if(lastReportDay != today) {
			s_dataStorage.QueueRecord(appCtx, "Active");
			prefApi.edit().putInt(LAST_ACTIVE_RECORD_PREF_KEY,today).apply();
		}
	}

	/**
	 * Keeps one 16-byte id in three places: a private file, default preferences and a hidden file
	 * on external storage. Priority goes private file, then preferences, then external file, and a
	 * new id is generated only when all three are empty. The chosen id is then written to each
	 * place that had none, so a copy surviving anywhere restores the others. Places that hold a
	 * different id are left as they are. The result is 32 hex characters.
	 */
	private String getUniqueID(final CordovaInterface cordova,Map<String,String> sysInfo) {
		Context appCtx = cordova.getActivity().getApplicationContext();
        File fExternal = GetUUIDStorageFile();
        String privateIDPath = appCtx.getFilesDir().getAbsolutePath() + File.separator + PRIVATE_ID_FILE_NAME;
        File fPrivate = new File(privateIDPath);
		byte[] idPrivateFile = tryReadIDFromFile(fPrivate);
		byte[] idSDcard = tryReadIDFromFile(fExternal);
		byte[] idPref = tryReadIDFromPref(appCtx, PRIVATE_ID_PREF_KEY);
		byte[] idUsed = null;
		if (null != idPrivateFile) {
			idUsed = idPrivateFile;
		} else if (null != idPref) {
			idUsed = idPref;
		} else if(null != idSDcard) {
			idUsed = idSDcard;
		}
		if (null == idUsed) {
			idUsed = GenerateDeviceID(appCtx,sysInfo);
		}
		// store the id wherever it is missing
		if (null == idPrivateFile) {
			tryWriteIDToFile(idUsed, fPrivate);
		}
		if(null == idPref) {
			tryWriteIDToPref(appCtx,idUsed, PRIVATE_ID_PREF_KEY);
		}
		if(null == idSDcard) {
			tryWriteIDToFile(idUsed, fExternal);
		}
		return byte2Hex(idUsed);
	}
	/**
	 * Reads at most 16 bytes in one read; a shorter read or an IOException gives null. A 16-byte
	 * all-zero value also counts as no id.
	 */
	private byte[] tryReadIDFromFile(File f) {
		byte[] id = null;
		if (null != f && f.exists() && f.canRead()) {
			try {
				FileInputStream stream = new FileInputStream(f);
				id = new byte[16];
				int rlt = stream.read(id, 0, 16);
				stream.close();
				if (16 != rlt)
					id = null;
			} catch (IOException e) {
				id = null;
			}
		}
		if (null != id && Arrays.equals(id, new byte[16])) {
			id = null;
		}
		return id;
	}
	/**
	 * createNewFile succeeds only when the file does not exist yet, so an existing file, even a
	 * short or unreadable one, is never overwritten. Every failure is silent.
	 */
	private void tryWriteIDToFile(byte[] id, File f) {
		if (null == f)
			return;
		try {
			String folder = f.getParent();
			File dir = new File(folder);
			if (false == dir.exists()) {
				dir.mkdirs();
			}
			if (true == dir.exists() && true == f.createNewFile()) {
				FileOutputStream stream = new FileOutputStream(f);
				stream.write(id);
				stream.close();
			}
		} catch (IOException e) {
		}
	}
	/**
	 * Decodes the stored Base64 text. A length other than 16, or malformed Base64, which the catch
	 * handles, returns null.
	 */
	private byte[] tryReadIDFromPref(Context appCtx, final String id) {
		try {
		String strId = PreferenceManager.getDefaultSharedPreferences(appCtx).getString(id, null);
		if (null == strId) {
			return null;
		}

			byte[] idBytes = Base64.decode(strId,Base64.DEFAULT);

			if (null != idBytes &&  idBytes.length != 16) {
				idBytes = null;
			}
			return idBytes;

		} catch (Exception e) {
			return null;
		}
	}
    /**
     * commit writes synchronously, so the id is in preferences before the method returns.
     */
    private void tryWriteIDToPref(Context appCtx, byte[] id, final String keyStr) {
        try {
            SharedPreferences prefApi = PreferenceManager.getDefaultSharedPreferences(appCtx);
			if(prefApi != null){
				SharedPreferences.Editor prefEditor = prefApi.edit();
				prefEditor.putString(keyStr, Base64.encodeToString(id,Base64.DEFAULT));
				prefEditor.commit();
			}
        } catch (Exception e) {
        }
    }
	/**
	 * Adding 0x100 forces three hex digits, and the first is dropped, which leaves two lowercase
	 * digits per byte: 0x0A becomes 0x10A, then "10a", then "0a".
	 */
	private String byte2Hex(byte[] bytes) {
		StringBuilder stringBuilder = new StringBuilder();
		for (byte b : bytes) {
			stringBuilder.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
		}
		return stringBuilder.toString();
	}

    /**
     * Returns null when external storage is not mounted. Both file helpers accept null, and
     * reading or writing is then skipped.
     */
    private File GetUUIDStorageFile() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String fileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "tencent";
			String fileName = fileDir + File.separator + ID_FILE_NAME;
			return new File(fileName);
		}
		return null;
	}

	/**
	 * Returns the 16-byte MD5 digest as 32 lowercase hex characters.
	 */
	private String md5Hex (byte[] data) throws NoSuchAlgorithmException {
		byte[] hash = MessageDigest.getInstance("MD5").digest(data);
		return byte2Hex(hash);
	}
    /**
     * Returns null only when the MD5 algorithm is unavailable.
     */
    private byte[] hashString(String id) {
        byte[] data = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            data = digester.digest(id.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
        }
        return data;
    }
    /**
     * The MD5 of the TalkingData device id is exactly 16 bytes, which matches the length every
     * store checks. The random id is used only when hashing returns null.
     */
    private byte[] GenerateDeviceID(Context appCtx,Map<String,String> device_info) {

		byte[] tdDeviceIDBytes = hashString(GetDeviceIDFromTD(appCtx));
		if (null != tdDeviceIDBytes) {
			return tdDeviceIDBytes;
		}

        return GenerateRandomID(appCtx);
    }

	private String GetDeviceIDFromTD(Context ctx) {
		return TalkingDataSDK.getDeviceId(ctx);
	}

    /**
     * On API 26 and later the strong SecureRandom instance is tried first; if it cannot be
     * created, the default SecureRandom is used.
     */
    private byte[] GenerateRandomID(Context appCtx) {
        byte[] id = new byte[16];
		SecureRandom secureRandom = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				secureRandom = SecureRandom.getInstanceStrong();
			}catch (NoSuchAlgorithmException ignored){}
		}
        if(null == secureRandom) {
        	secureRandom = new SecureRandom();
		}
		secureRandom.nextBytes(id);

		return id;
    }


	/**
	 * Carrier data is gathered only below Q and before the uuid, so that it is in sysInfo when
	 * getUniqueID runs.
	 */
	private Map<String,String> getDeviceInfo(final CordovaInterface cordova) {
		Map<String,String> retVal = new HashMap<>();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			GetIMEI(retVal);
		}
		retVal.put("uuid",  getUniqueID(cordova,retVal));
		getDeviceModelInfo(retVal);
		getDeviceOSInfo(retVal);
		getSoftwareEnv(retVal);
		getUserPref(retVal);
		getAAID(retVal);

		return retVal;
	}

	/**
	 * The display size comes from Display.getSize, in pixels.
	 */
	private void getDeviceModelInfo(Map<String,String> retVal) {
		// MANUFACTURER
		if (!Build.MANUFACTURER.isEmpty()) {
			retVal.put("manufacturer", Build.MANUFACTURER);
		}
		if (!Build.MODEL.isEmpty()) {
			retVal.put("model",Build.MODEL);
		}

		Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
		Point res = new Point();
		display.getSize(res);
		retVal.put("displayWidth", Integer.toString(res.x));
		retVal.put("displayHeight", Integer.toString(res.y));
	}

	private void getDeviceOSInfo(Map<String,String> retVal) {
		retVal.put("os_release",Build.VERSION.RELEASE);
		retVal.put("os_api",Integer.toString(Build.VERSION.SDK_INT));
	}

	/**
	 * Finds the WebView package in one of three ways, by API level: the public API from O, the
	 * hidden WebViewFactory through reflection from Lollipop, or a fixed package lookup before
	 * that. Any failure, including a null PackageInfo, leaves WebviewVer out.
	 */
	private void getSoftwareEnv(Map<String,String> retVal) {
		try {
			PackageInfo info;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				info = WebView.getCurrentWebViewPackage();
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
				Method getLoadedPackage = factoryClass.getMethod("getLoadedPackageInfo");
				info = (PackageInfo)( getLoadedPackage.invoke(null) );
			} else {
				PackageManager pm = cordova.getActivity().getPackageManager();
				info = pm.getPackageInfo("com.google.android.webview",0);
			}
			retVal.put("WebviewVer",info.versionName);
		}catch (Exception ignored) {
		}

		String installerPackageName=getInstallerPackageName();
		if(null != installerPackageName) {
			retVal.put("installFrom",installerPackageName);
		}
	}
	/**
	 * Splits the operator string into its first three characters and the rest, so "12345" gives
	 * MCC "123" and MNC "45". The SIM operator is used when the SIM is ready, otherwise the
	 * network operator. Country ISO codes are upper-cased; on R and later the first active modem
	 * with a non-empty code wins.
	 */
	private void GetIMEI(Map<String,String> retVal) {
		TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

		String strSimNet = null;
		String strSimNO = null;

		try {
			//simOperator = MCC+MNC
			String simOperator = null;
			if(TelephonyManager.SIM_STATE_READY == tm.getSimState()) {
				simOperator = tm.getSimOperator();
			}
			if(null == simOperator)
				simOperator = tm.getNetworkOperator();
			// A string of three characters or fewer leaves both parts null, and MCC and MNC are
			// then omitted.
			if(null != simOperator && simOperator.length() > 3 ) {
				strSimNet = simOperator.substring(0,3);
				strSimNO = simOperator.substring(3);
			}
		}catch (Exception ignored){}
		String strNetworkCountryCode=null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			int activeModemCount = tm.getActiveModemCount();

			for (int i = 0; i < activeModemCount; ++i) {
				strNetworkCountryCode = tm.getNetworkCountryIso(i);
				if (null != strNetworkCountryCode && !strNetworkCountryCode.isEmpty()) {
					retVal.put("CarrierCountryCode", strNetworkCountryCode.toUpperCase());
					break;
				}
			}
		}else {
			strNetworkCountryCode = tm.getNetworkCountryIso();
			if (null != strNetworkCountryCode && !strNetworkCountryCode.isEmpty()) {
				retVal.put("CarrierCountryCode", strNetworkCountryCode.toUpperCase());
			}
		}
		String strSimCountryCode = tm.getSimCountryIso();
		if(null != strSimCountryCode && !strSimCountryCode.isEmpty() ) {
			retVal.put("SimCountryCode",strSimCountryCode.toUpperCase());
		}
		if(null != strSimNet) {
			retVal.put("MCC",strSimNet);
			retVal.put("MNC",strSimNO);
		}
	}
	/**
	 * Uses the primary locale's region and stores it only when it is exactly two letters, so an
	 * empty region or a numeric region code is skipped.
	 */
	private void getUserPref(Map<String,String> retVal) {
		String countryCode = null;
		Locale curlocale = null;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			curlocale = cordova.getContext().getResources().getConfiguration().getLocales().get(0);
		} else {
			curlocale = cordova.getContext().getResources().getConfiguration().locale;
		}
		countryCode = curlocale.getCountry();
		if( countryCode.length() == 2) {
			retVal.put("countryCode",curlocale.getCountry().toUpperCase());
		}
	}

	/**
	 * Uses reflection, so there is no compile-time dependency on the ad-id client. A missing class
	 * or any failed call is logged and leaves aaid out. aaidLimited is written as "1" or "0" only
	 * next to a non-empty aaid.
	 */
	private void getAAID(Map<String,String> retVal) {
		try {
			final Class<?> adIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Method getInfo = adIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
			Object adIdInfo = getInfo.invoke(null,cordova.getActivity().getApplicationContext());
			Method getId = adIdInfo.getClass().getMethod("getId");
			Method isLAT = adIdInfo.getClass().getMethod("isLimitAdTrackingEnabled");
			String aaid = (String)getId.invoke(adIdInfo);
			Boolean limited= (Boolean)isLAT.invoke(adIdInfo);

			if(null != aaid && aaid.length() > 0) {
				retVal.put("aaid", aaid);
				retVal.put("aaidLimited",limited.booleanValue()?"1":"0");
			}
		} catch(Exception e) {
			Log.d(TAG,"google env not present,no aaid collected");
		}
	}

	/**
	 * Checks through PackageManager whether this package holds the named permission.
	 */
	boolean hasPermission(String strPerm)
	{
		PackageManager pm = cordova.getActivity().getApplicationContext().getPackageManager();
		int nHasPerm = pm.checkPermission(
				strPerm,
				m_android_package_name);
		return nHasPerm == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Replies 1 when PackageManager finds the package; when it throws, including for a package it
	 * cannot see, the stack trace is printed and the reply is 0.
	 */
	void isPackageInstalled(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		String packageName  = args.getString(0);
		try {
			PackageManager pm = cordova.getContext().getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			if (packageInfo != null) {
				callbackContext.success(1);
				return;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		callbackContext.success(0);
	}
	/**
	 * Replies with a two-element array: the runtime class name of this app's ApplicationInfo, then
	 * an object of its public fields, static ones included. Fields whose values cannot be read or
	 * stored are skipped.
	 */
	private void getInfoEx(final JSONArray args, final CallbackContext callbackContext)
	{
		JSONArray result_data = new JSONArray();
		JSONObject js_appInfo = new JSONObject();

		ApplicationInfo appinfo = cordova.getContext().getApplicationInfo();
		result_data.put(appinfo.getClass().getName());
		Field[] fields = appinfo.getClass().getFields();
		for (Field f : fields) {
			if (f.isEnumConstant())
				continue;
			try {
				Object value = f.get(appinfo);
				js_appInfo.put(f.getName(), value);
			} catch (IllegalAccessException| JSONException e) {
			}
		}
		result_data.put(js_appInfo);
		callbackContext.success(result_data);
	}

	/**
	 * Returns null when the installer is unknown, empty, or the lookup throws.
	 */
	private String getInstallerPackageName() {
		try {
			String pkgName = cordova.getContext().getPackageName();
			String installerName = cordova.getContext().getPackageManager().getInstallerPackageName(pkgName);
			if(null != installerName && installerName.isEmpty())  {
				installerName=null;
			}
			return installerName;
		}catch (Exception ignored){
		}
		return null;
	}
	/**
	 * Starts the system uninstall dialog for this app's own package; the callback gets no result.
	 */
	private void uninstallPackage(final JSONArray args,final CallbackContext callbackContext) {
		String packageName = cordova.getContext().getPackageName();
		final Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
		uninstallIntent.setData(Uri.parse("package:"+packageName));
		cordova.getContext().startActivity(uninstallIntent);
	}

	/**
	 * args[0] is Base64 certificate data. Each certificate parsed from it is returned re-encoded
	 * as Base64, with line breaks from Base64.DEFAULT. A JSON or certificate error stops parsing
	 * early, but whatever array was built so far is still sent with OK status.
	 */
	private void certParse(final JSONArray args,final CallbackContext callbackContext) {
		String strCert = null;
		JSONArray result = new JSONArray();
		try {
			strCert = args.getString(0);

			byte[] certData = Base64.decode(strCert,Base64.DEFAULT);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream inStream = new ByteArrayInputStream(certData);
			Collection<? extends Certificate> certificates = cf.generateCertificates(inStream);

			Iterator<? extends Certificate> iter = certificates.iterator();
			while (iter.hasNext())
			{
				Certificate c = iter.next();
				System.out.println(c);
				result.put(Base64.encodeToString(c.getEncoded(),Base64.DEFAULT));
			}
		}catch (JSONException | CertificateException e){
			e.printStackTrace();
		}
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,result));
	}
}
