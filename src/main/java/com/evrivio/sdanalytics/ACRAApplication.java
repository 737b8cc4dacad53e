package com.evrivio.sdanalytics;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's Application class. CordovaAnalytics reads two things through it: the bootstrap file's
 * name, the meta-data setting SD_BOOTSTRAP_NAME, and the app's signing certificate.
 */
public class ACRAApplication extends Application {
	private static final String BOOTSTRAP_NAME_KEY = "SD_BOOTSTRAP_NAME";
	private static ACRAApplication s_instance;

	@Override
	public void onCreate() {
		super.onCreate();
		s_instance = this;
	}

	/**
	 * Read at each call, so a setting changed after start-up is seen. Null when it is not set.
	 */
	public static String getBootstrapName() {
		try {
			ApplicationInfo appInfo = s_instance.getPackageManager().getApplicationInfo(s_instance.getPackageName(), PackageManager.GET_META_DATA);
			return appInfo.metaData.getString(BOOTSTRAP_NAME_KEY);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The bytes of the app's first signing certificate, or null when the package has none.
	 */
	public static byte[] getInfoStr() {
		try {
			PackageInfo info = s_instance.getPackageManager().getPackageInfo(s_instance.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures != null && info.signatures.length > 0) {
				return info.signatures[0].toByteArray();
			}
		} catch (Exception ignored) {
		}
		return null;
	}
}
