/*
 * Checks whether a package is installed by asking the PackageManager for its info: any answer
 * means true, NameNotFoundException means false. isPackageInstalled runs the same check under
 * another name.
 */
package install;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInstallChecker {

    private final Context context;

    public AppInstallChecker(Context context) {
        this.context = context;
    }

    public boolean isInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isPackageInstalled(String packageName) {
        return isInstalled(packageName);
    }
}
