/*
 * Checks a group of small app helpers under Robolectric: resource-name formatting, a four-point
 * easing curve, typed preference storage, device and install info with their fallbacks, logging, a
 * static JSON cache and a platform lookup table. Each test calls the helpers directly against the
 * runner's application context. The only state shared between tests is the JSON cache, which the
 * after-hook empties by reflection.
 */
package com.tortalor.tortalor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static app.resname.ResourceNameFormatter.*;
import static app.util.DeviceInfo.*;

import android.content.*;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.animation.Interpolator;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

import animation.InterpolatorFactory;
import app.resourceids.AppResourceIds;
import app.util.*;
import io.reactivex.schedulers.Schedulers;
import share.*;
import social.SocialPlatform;

@RunWith(RobolectricTestRunner.class)
public class HelperUtilTest {
    /**
     * The runner's application context, passed to every helper under test or used for its
     * Resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearJsonCache() throws Exception {
        // The cache is a private static map, so without this an entry written by one test would
        // still be there for the next test run in the same class loader.
        Field cache = JsonCache.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void resourceNames() {
        Resources res = context.getResources();
        assertEquals(AppResourceIds.iconResId, context.getApplicationInfo().icon);
        // An id from the app package is formatted as @type/name, and a framework id gets the
        // android: package prefix.
        assertEquals("@drawable/app_icon", getResourceName(res, AppResourceIds.iconResId));
        assertEquals("@android:string/ok", getResourceName(res, android.R.string.ok));
        // With no Resources the id is only written as # plus its hex digits. The unchecked variant
        // throws for an id missing from the table, while the Safe variant falls back to the same
        // hex form.
        assertEquals("#7f080209", getResourceName(null, 0x7f080209));
        assertThrows(Resources.NotFoundException.class, () -> getResourceName(res, 0x7f7f0001));
        assertEquals("#7f7f0001", getResourceNameSafe(res, 0x7f7f0001));
    }

    @Test
    public void bezierEasing() {
        Interpolator easing = InterpolatorFactory.createInterpolator(1 / 3f, 1f, 2 / 3f, 1f);
        assertEquals(0f, easing.getInterpolation(0f), 0.01f);
        // Read as a cubic Bezier from (0,0) to (1,1): both x control values sit at thirds, so
        // x(t)=t, and the height at 0.5 is 3·0.25·0.5 + 3·0.5·0.25 + 0.125 = 0.875.
        assertEquals(0.875f, easing.getInterpolation(0.5f), 0.01f);
        assertEquals(1f, easing.getInterpolation(1f), 0.01f);
    }

    @Test
    public void preferencesKeepEachType() {
        Object[] values = {"a", true, 7, 1.5f, 2.25d, 9L, Set.of("x")};
        Map<String, Object> expected = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            PreferenceStore.putPreference(context, "test", "k" + i, values[i]);
            // SharedPreferences has no double type, so 2.25 is expected back as the long holding
            // its raw IEEE bits. Every other value comes back as the same type it was put with.
            expected.put("k" + i, i == 4 ? Double.doubleToRawLongBits(2.25d) : values[i]);
        }
        assertEquals(expected, context.getSharedPreferences("test", 0).getAll());
        assertTrue(PreferenceStore.getBoolean(context, "test", "k1"));
        // A missing key and a null context both read as false instead of throwing.
        assertFalse(PreferenceStore.getBoolean(context, "test", "missing"));
        assertFalse(PreferenceStore.getBoolean(null, "test", "k1"));
    }

    @Test
    public void deviceInfoAndFallbacks() {
        assertEquals("2.1", getVersionName(context));
        assertEquals(21, getVersionCode(context));
        Settings.Secure.putString(context.getContentResolver(), "android_id", "a1b2");
        assertEquals("a1b2", getAndroidId(context));
        assertNull(getInstallerPackage(context));
        // Before an install source is set the installer is null. Once the package manager reports
        // the Play Store package as installer, that name is returned.
        shadowOf(context.getPackageManager()).setInstallSourceInfo(context.getPackageName(), "store", "com.android.vending");
        assertEquals("com.android.vending", getInstallerPackage(context));
        ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        telephony.setSimOperator("45005");
        assertEquals("45005", getSimOperator(context));
        // With the SIM absent, null is returned even though an operator code was set.
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertNull(getSimOperator(context));
        // blockingGet waits for the lookup scheduled on the io thread. Under the runner it yields
        // the literal UNKNOWN_ADID.
        assertEquals("UNKNOWN_ADID", getAdvertisingIdAsync(context).subscribeOn(Schedulers.io()).blockingGet());
    }

    @Test
    public void logsCachesAndSwitchMap() {
        EventLogger.logInfo("Helper", "info");
        EventLogger.logWarning("Helper", "warn");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Helper");
        // Each helper logs at its own priority under the given tag, in call order.
        assertEquals(List.of(Log.INFO, Log.WARN), List.of(logs.get(0).type, logs.get(1).type));
        assertEquals("warn", logs.get(1).msg);
        JSONObject json = new JSONObject();
        JsonCache.putJson("token", json);
        // The cache hands back the very object stored.
        assertSame(json, JsonCache.getJson("token"));
        for (SocialPlatform platform : SocialPlatform.values()) {
            // The table is indexed by ordinal and marks only INSTAGRAM with 1. Every other
            // platform maps to 0.
            assertEquals(platform == SocialPlatform.INSTAGRAM ? 1 : 0, SharePlatformSwitchMap.$SwitchMap$social$SocialPlatform[platform.ordinal()]);
        }
    }
}
