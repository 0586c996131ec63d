/*
 * Checks that IntroActivity reads the Play install referrer only on the app's first launch and
 * that it survives a failing referrer service. A store package exposing the referrer service is
 * installed and bound to a test stub. The intro is then launched and the main looper idled, so the
 * bind and the read complete before the logs and the first-run flag are checked.
 */
package com.tortalor.tortalor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.tortalor.tortalor.activity.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Puts a Play Store in place whose install referrer service is the given one. */
    private void store(IGetInstallReferrerService.Stub referrer) {
        // The package and class the referrer client binds to. The stub is returned for a bind to
        // exactly this component.
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300;
        ServiceInfo info = new ServiceInfo();
        info.packageName = service.getPackageName();
        info.name = service.getClassName();
        store.services = new ServiceInfo[]{info};
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app).setComponentNameAndServiceForBindService(service, referrer);
    }

    @Test
    public void readOnFirstLaunchOnly() {
        store(new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=test");
                return details;
            }
        });
        // Two launches share the same preferences, so only the first can find isFirstRunApp still
        // true and read the referrer.
        for (int launch = 0; launch < 2; launch++) {
            Robolectric.buildActivity(IntroActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
        long reads = ShadowLog.getLogsForTag("IntroActivity").stream()
                .filter(l -> l.msg.startsWith("#Referrer Parameter#\nreferrerUrl: utm_source=test")).count();
        assertEquals(1, reads);
        // After a launch the first-run flag is stored as false, and that is what keeps the second
        // launch from reading again.
        assertFalse(app.getSharedPreferences("TORTALOR_INTRO_PREFERENCE", 0).getBoolean("isFirstRunApp", true));
    }

    @Test
    public void failedReadIsOnlyLogged() {
        store(new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) throws RemoteException {
                // The read itself fails. The test passes as long as setup and idling do not throw
                // and the first-run flag is still cleared.
                throw new RemoteException("store gone");
            }
        });
        Robolectric.buildActivity(IntroActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("TORTALOR_INTRO_PREFERENCE", 0).getBoolean("isFirstRunApp", true));
    }
}
