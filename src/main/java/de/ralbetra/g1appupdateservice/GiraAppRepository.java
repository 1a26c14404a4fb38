/*
 * Reads app versions from two sources and installs apks: the PackageManager for what is installed,
 * and the apk files in a fixed directory for what is shipped. AppUpdateService calls
 * fetchInitialAppVersions once per pass, then updateAppDataByPackageManager for each package to
 * learn its installed version, and updateApp when the apk is newer or the package is absent.
 * updateApp only commits an installer session and returns before the system finishes, so the
 * caller observes completion through package broadcasts. The PackageManager given to the
 * constructor is shared by all three methods.
 */
package de.ralbetra.g1appupdateservice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import de.ralbetra.g1appupdateservice.GiraAppData.AppVersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.HashMap;

public class GiraAppRepository {
    private static final String TAG = "AppUpdateService";
    private static final String INITIAL_APPS_DIRECTORY = "/gira/opt/gira/default/apps";
    private PackageManager mPackageManager;

    public GiraAppRepository(PackageManager pm) {
        mPackageManager = pm;
    }

    /**
     * Fills appData with the installed version name and code and returns true; it returns false
     * without touching appData when the package manager is null or the package is not installed,
     * which the caller treats as a missing package to install.
     */
    public boolean updateAppDataByPackageManager(GiraAppData appData, String packageName) {
        boolean ok = false;

        if (mPackageManager == null) {
            Log.w(TAG, "updateAppDataByPackageManager(): mPackageManager is null!");
            return ok;
        }

        try {
            // Try to access the application data.
            mPackageManager.getApplicationInfo(packageName, 0);
            PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, 0);
            // localFile is null here; only versions read from the directory carry a path, and
            // updateApp refuses a null path.
            AppVersionInfo appVersionInfo = new AppVersionInfo(packageInfo.versionName,
                    packageInfo.versionCode, null);
            appData.setInstalledVersion(appVersionInfo);
            Log.i(TAG, "Currently installed package: " + packageName + " " + appVersionInfo.toString());
            ok = true;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Log.w(TAG, "Package " + packageName + " not found!\n");
        }

        return ok;
    }

    /**
     * This maps each package name to the apk in the directory with the highest version code. The
     * map is empty when the directory is missing, cannot be listed or holds no parsable apk.
     */
    public HashMap<String, AppVersionInfo> fetchInitialAppVersions() {

        HashMap<String, AppVersionInfo> initialAppVersions = new HashMap<String, AppVersionInfo>();

        // The initial installation directory holds the list of apks that are initially installed.
        File initialInstallDirectory = new File(INITIAL_APPS_DIRECTORY);

        Log.d(TAG, "Fetching initially installed packages in directory: " + INITIAL_APPS_DIRECTORY);

        if (initialInstallDirectory.exists()) {

            File[] directoryFiles = initialInstallDirectory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // String.endsWith is case-sensitive, so only names ending in lower-case .apk
                    // are taken and FOO.APK is skipped.
                    return name.endsWith(".apk");
                }
            });
            // listFiles gives null when the path is not a directory or cannot be read.
            if (directoryFiles == null) {
                Log.w(TAG, "Directory " + initialInstallDirectory.getAbsolutePath() + " cannot be listed.");
                return initialAppVersions;
            }

            for (File file : directoryFiles) {

                String apkPath = file.getAbsolutePath();
                PackageInfo packageInfo = mPackageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA);
                // getPackageArchiveInfo returns null for a file it cannot parse, so such a file is
                // skipped without ending the scan.
                if (packageInfo == null) {
                    Log.w(TAG, "PackageInfo is null for file: " + apkPath);
                    continue;
                }
                String packageName = packageInfo.packageName;
                AppVersionInfo appVersionInfo = new AppVersionInfo(packageInfo.versionName, packageInfo.versionCode, apkPath);

                // For example, a.apk with code 103 then b.apk with code 105 for the same package
                // keeps 105; a later c.apk with 104 leaves 105, and an equal code keeps the file
                // listed first.
                if (initialAppVersions.get(packageName) == null) {
                    initialAppVersions.put(packageName, appVersionInfo);
                } else {
                    // Multiple versions of the same package: choose the one
                    // with the highest version code.
                    AppVersionInfo oldAppVersion = initialAppVersions.get(packageName);
                    if (oldAppVersion.versionCode < appVersionInfo.versionCode) {
                        initialAppVersions.put(packageName, appVersionInfo);
                    }
                }
                // Each parsed apk is logged, including those not kept in the map.
                Log.i(TAG, "Initially installed package: " + packageName + " " + AppVersionInfo.toString(appVersionInfo));
            }
        } else {
            Log.w(TAG, "Directory " + initialInstallDirectory.getAbsolutePath() + " does not exist.");
        }

        return initialAppVersions;
    }

    /**
     * Streams the apk into a new full-install session and commits it, returning true once the
     * commit is handed off; false means a null path or package manager, or an exception while
     * opening, copying or committing.
     */
    public boolean updateApp(Context context, String packageName, AppVersionInfo appUpdateVersionInfo) {
        boolean ok = false;

        try {
            // Write the apk to the package installer
            if (appUpdateVersionInfo.localFile == null) {
                Log.w(TAG, "Failed to update the app: the local file path is null. Package: " + packageName);
                return false;
            }

            if (mPackageManager == null) {
                Log.w(TAG, "Failed to update the app: the PackageManager is null. Package: " + packageName);
                return false;
            }

            PackageInstaller packageInstaller = mPackageManager.getPackageInstaller();
            PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            Uri packageURI = Uri.fromFile(new File(appUpdateVersionInfo.localFile));
            sessionParams.setReferrerUri(packageURI);
            int sessionId = packageInstaller.createSession(sessionParams);
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);
            InputStream in = new FileInputStream(appUpdateVersionInfo.localFile);
            // The session entry is named after the package; offset 0 and length -1 mean the size
            // is not given in advance.
            OutputStream out = session.openWrite(packageName, 0, -1);
            // The copy runs in 65536-byte chunks until read returns -1 at end of file, writing
            // only the bytes read in each chunk.
            byte[] buffer = new byte[65536];
            int bytesAvailable;
            while ((bytesAvailable = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesAvailable);
            }
            // fsync flushes the written bytes to storage before the streams close and the session
            // is committed.
            session.fsync(out);
            in.close();
            out.close();

            // Using sessionId as the request code gives each session its own PendingIntent, whose
            // broadcast the installer sends with the result.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context
                    , sessionId
                    ,new Intent("de.ralbetra.INSTALL_COMPLETE")
                    ,0);
            // commit starts the install asynchronously; AppUpdateService learns of success from
            // the PACKAGE_ADDED broadcast, not from this method's return value.
            session.commit(pendingIntent.getIntentSender());

            Log.i(TAG, "The installation has been committed for package: " + packageName);
            ok = true;
        }
        catch (ConnectException connectException) {
            Log.w(TAG, "Unable to connect to the update server.");
        }
        catch (Exception ex) {
            Log.w(TAG, Log.getStackTraceString(ex));
        }

        return ok;
    }
}
