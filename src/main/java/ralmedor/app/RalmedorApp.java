/*
 * Installs a CrashReportHandler, built in the constructor, as the default uncaught exception
 * handler in onCreate, keeps the previous handler in defaultHandler and records the start time.
 * getDebugInfo builds one line from the app version, the device name, the API level and the whole
 * seconds since onCreate. Each helper returns "" or "?" instead of throwing.
 */
package ralmedor.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

public class RalmedorApp extends Application {
	private long startTime;
	Thread.UncaughtExceptionHandler defaultHandler;
	private Thread.UncaughtExceptionHandler crashHandler;

	public RalmedorApp() {
		crashHandler = new CrashReportHandler(this);
	}

	/**
	 * Upper-cases only the first character, so "samsung" becomes "Samsung"; null or empty input
	 * gives "".
	 */
	private String capitalize(String str) {
		try {
			if (str == null || str.length() == 0) {
				return "";
			}

			char first = str.charAt(0);
			if (Character.isUpperCase(first)) {
				return str;
			} else {
				return Character.toUpperCase(first) + str.substring(1);
			}
		} catch (Throwable t) {
			return "";
		}
	}

	final String getDebugInfo() {
		return " - version:" + getAppVersion() + " - cihaz:" + getDeviceName()
				+ ":API:" + getApiLevel() + "-:SURE:"
				+ (System.currentTimeMillis() - startTime) / 1000 + "sn - ";

	}

	public String getDeviceName() {
		String result = "";
		try {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			// The manufacturer is left out when the model already starts with it, so it isn't
			// repeated.
			if (model.startsWith(manufacturer)) {
				result = capitalize(model);
			} else {
				result = capitalize(manufacturer) + " " + model;
			}
		} catch (Throwable t) {
		}
		return result;
	}

	public String getApiLevel() {
		String result = "";
		try {
			result = Build.VERSION.SDK_INT + "";
		} catch (Throwable t) {
		}
		return result;

	}

	public String getAppVersion() {
		try {
			PackageManager pm = getPackageManager();
			// Reads the version from the installed archive file; any failure, including a null
			// result, returns "?".
			PackageInfo pi = pm.getPackageArchiveInfo(getApplicationInfo().sourceDir, 0);
			return pi.versionName;
		} catch (Throwable t) {
			return "?";
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		startTime = System.currentTimeMillis();
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		super.onCreate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
