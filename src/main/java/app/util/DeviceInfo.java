/*
 * Static helpers that read device and app details from Android system services and Build fields.
 * These cover ids, the installer, the Wi-Fi MAC, the SIM operator, model, OS release and this
 * package's version. Calls share no state apart from the log tag. Several of them catch failures
 * and return a fallback such as null, "", 1 or "UNKNOWN_ADID" instead of throwing. Only the
 * advertising id is exposed asynchronously, as an RxJava Single.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.reactivex.Single;

public abstract class DeviceInfo {
	/** The tag TAG. */
	public static final String TAG = "e";

	/**
	 * 获取android_id
	 * */
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), "android_id");
	}
	
	/**
	 * 异步获取谷歌广告ID
	 * */
	public static Single<String> getAdvertisingIdAsync(final Context context) {
		// fromCallable defers the lookup until subscription. No scheduler is set here, so the work
		// runs on whichever thread or scheduler the subscriber uses.
		return Single.fromCallable(() -> fetchAdvertisingId(context));
	}
	
	private static String fetchAdvertisingId(Context context) {
		// Any exception, or a null id from the client, leaves this placeholder as the result, so
		// the Single never emits an error from the lookup itself.
		String advertisingId = "UNKNOWN_ADID";
		try {
			AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
			if (idInfo.getId() != null) {
				advertisingId = idInfo.getId();
			}
		} catch (Exception e) {
		}
		return advertisingId;
	}
	
	/**
	 * 是否有电话功能，始终返回空字符串
	 * */
	public static String getPhoneFeature(Context context) {
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return "";
	}
	
	/**
	 * 获取应用安装来源
	 * */
	public static String getInstallerPackage(Context context) {
		String installerPackage = null;
		try {
			Context appContext = context.getApplicationContext();
			PackageManager packageManager = appContext.getPackageManager();
			// API 30 and later use getInstallSourceInfo, while older releases use the deprecated
			// getInstallerPackageName. The result stays null when no installer is recorded or the
			// call throws.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				installerPackage = packageManager.getInstallSourceInfo(appContext.getPackageName()).getInstallingPackageName();
			} else {
				//noinspection deprecation
				installerPackage = packageManager.getInstallerPackageName(appContext.getPackageName());
			}
		} catch (Exception e) {
			Log.d(TAG, "getInstallerPackageName: "+e.toString());
			e.printStackTrace();
		}
		return installerPackage;
	}
	
	@SuppressLint({ "MissingPermission", "HardwareIds" })
	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}
	
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static String getSimOperator(Context context) {
		String operator = null;
		
		try {
			Context applicationContext = context.getApplicationContext();
			TelephonyManager manager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {
				int simState = manager.getSimState();
				// The operator code is read only when the SIM is ready. Any other SIM state, a
				// null service or an exception returns null.
				if (simState == TelephonyManager.SIM_STATE_READY) { // 判断SIM卡状态是否准备好
					operator = manager.getSimOperator(); // 获取SIM卡的运营商代码
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "getSimOperator: "+e.toString());
			e.printStackTrace();
		}
		return operator;
	}
	
	public static int getVersionCode(Context context) {
		try {
			int versionCode;
			PackageInfo info = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
			return versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 1 is returned only when this app's own package info can't be found.
		return 1;
	}
	
	public static String getVersionName(Context context) {
		try {
			String versionName;
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
			return versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// An empty string is returned only when this app's own package info can't be found.
		return "";
	}

}
