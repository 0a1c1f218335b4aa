/*
 * Returns the versionName of the activity's own package, as the package manager records it; an
 * unknown package throws NameNotFoundException.
 */
package com.valbevan.service.kbdrmsrv;

import android.app.Activity;
import android.content.pm.PackageManager;

public class KBDRMService {

    public static String getVersionCode(Activity activity) throws PackageManager.NameNotFoundException {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    }
}
