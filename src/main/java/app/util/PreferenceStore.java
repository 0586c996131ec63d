/*
 * Reads and writes values in named SharedPreferences files opened with MODE_MULTI_PROCESS.
 * putPreference picks the typed setter from the value's runtime type and commits synchronously.
 * getBoolean reads a flag that defaults to false. A null context makes writes do nothing and reads
 * return false.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.util.Set;

public abstract class PreferenceStore {

	/**
	 * 读取 boolean 值，默认 false
	 */
	public static boolean getBoolean(Context context, String name, String key) {
		SharedPreferences sp = getPreferences(context, name);
		return sp != null ? sp.getBoolean(key, false) : false;
	}

	/**
	 * 获取 SharedPreferences
	 */
	private static SharedPreferences getPreferences(Context context, String name) {
		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences(
					name,
					Context.MODE_MULTI_PROCESS
			);
			return preferences;
		}
		return null;
	}

	private static SharedPreferences.Editor getEditor(Context context, String name) {
		SharedPreferences sp = getPreferences(context, name);
		if (sp != null) {
			return sp.edit();
		}
		return null;
	}

	/**
	 * 保存偏好值
	 */
	public static void putPreference(Context context, String name, String key, Object value) {
		Log.d("TAG", "setPreference: start == value == "+value);
		SharedPreferences.Editor e = getEditor(context, name);
		if (e != null) {
			if (value instanceof String) {
				e.putString(key, (String) value);
			} else if (value instanceof Boolean) {
				e.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				e.putInt(key, (Integer) value);
			} else if (value instanceof Float) {
				e.putFloat(key, (Float) value);
			} else if (value instanceof Double) {
				// A Double is stored as its raw 64-bit pattern in a long slot. Reading it back
				// needs getLong followed by Double.longBitsToDouble.
				e.putLong(key, Double.doubleToRawLongBits((Double) value));
			} else if (value instanceof Long) {
				e.putLong(key, (Long) value);
			} else if (value instanceof Set<?>) {
				// The elements are assumed to be Strings; the cast is unchecked, so a set of
				// another type only fails when it is read.
				@SuppressWarnings("unchecked")Set<String> setString = (Set<String>) value;
				e.putStringSet(key, setString);
			}
			// A value of any other type, including null, writes nothing, yet the commit still
			// runs. commit blocks until the file is written.
			e.commit();
			Log.d("TAG", "setPreference: value == "+value);
			Log.d("TAG", "setPreference: value == "+getBoolean(FacebookSdk.getApplicationContext(),"InAppPurchase","isFirstPurchase"));
		}
	}

}
