// Stand-in for the game utility library com.moogle.gwjniutils, which can't be had: only what kbdrmsrv calls.
package com.moogle.gwjniutils.gwcoreutils.apk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class GWApkUtils {

    public static boolean isAppOnDevice(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void execApplicationQuit() {
        Process.killProcess(Process.myPid());
    }
}
