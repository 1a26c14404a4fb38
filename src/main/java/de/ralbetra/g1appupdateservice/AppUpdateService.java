package de.ralbetra.g1appupdateservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import de.ralbetra.g1appupdateservice.GiraAppData.AppVersionInfo;

import java.util.HashMap;
import java.util.HashSet;

/*
 * This service installs the apks located below /gira/opt/gira/default/apps whenever the package
 * is missing on the system or the installed version code is older than the one of the apk.
 *
 * The check runs in a separate thread. It is implemented as a StartedService. A new start request
 * while the check is running makes the thread run the check once more. When no further check is
 * requested, the service stops itself.
 */
public class AppUpdateService extends Service
{
    public static final String TAG = "AppUpdateService";

    private Thread mThread = null;
    private boolean mRestart = false;
    private final HashSet<String> mPackagesInUpdate = new HashSet<String>();
    private final HashSet<String> mPackagesUpdated = new HashSet<String>();

    /**
     * Besides setting the flag, this wakes a thread blocked in the install wait, so a new start
     * request does not have to sit out the full timeout.
     */
    private synchronized void Restart(boolean restart) {
        mRestart = restart;
        synchronized (mPackagesUpdated) {
            mPackagesUpdated.notifyAll();
        }
    }

    /**
     * This reads the flag under the same monitor as Restart, so the worker sees a flag set from
     * the main thread.
     */
    private synchronized boolean HasToRestart() {
        return mRestart;
    }

    /**
     * Each loop pass rescans the apk directory and installs whatever is missing or older. The
     * service stops itself once a pass ends with no new start request.
     */
    private class UpdateThread implements Runnable {
        private final PackageManager mPackageManager;

        public UpdateThread(PackageManager pm) {
            mPackageManager = pm;
        }

        @Override
        public void run() {
            GiraAppRepository appRepository = new GiraAppRepository(mPackageManager);

            while (HasToRestart()) {

                // The flag is cleared before scanning, not after. A start request arriving during
                // this pass sets it again and forces one more full pass, so no request is lost.
                Restart(false);

                // First assess which apps are available in the initial installation directory and which version.
                HashMap<String, AppVersionInfo> initialAppVersions = appRepository.fetchInitialAppVersions();

                // Now check the installed versions against the initial ones.
                for (String packageName : initialAppVersions.keySet()) {

                    AppVersionInfo initialVersion = initialAppVersions.get(packageName);
                    // A fresh record per package keeps the previous package's installed version
                    // from carrying over.
                    GiraAppData appData = new GiraAppData();

                    boolean update = false;
                    if (appRepository.updateAppDataByPackageManager(appData, packageName)) {
                        AppVersionInfo installedVersion = appData.getInstalledVersion();
                        // Only version codes are compared. An equal code means no update, whatever
                        // the version names say.
                        if (initialVersion.isNewer(installedVersion)) {
                            update = true;
                            Log.i(TAG, "Updating package " + packageName + " from " + installedVersion.toString()
                                    + " to " + initialVersion.toString());
                        }
                    } else {
                        // A false result means the package is not installed, or there is no
                        // package manager. Both are treated as a missing package.
                        update = true;
                        Log.i(TAG, "Installing missing package " + packageName + " in version "
                                + initialVersion.toString());
                    }

                    // Now install the local apk if the package is missing or outdated
                    if (update) {
                        synchronized (mPackagesUpdated) {
                            // An ADDED broadcast recorded in an earlier pass must not count for this install.
                            mPackagesUpdated.remove(packageName);
                        }
                        synchronized (mPackagesInUpdate) {
                            // The package is registered before the install is committed, so an
                            // ADDED broadcast that arrives quickly is not ignored by the receiver.
                            mPackagesInUpdate.add(packageName);
                        }
                        if (appRepository.updateApp(AppUpdateService.this.getBaseContext(), packageName, initialVersion)) {
                            Log.i(TAG, "Updating package: " + packageName);
                            try {
                                // Wait for at most three minutes for the package added event.
                                synchronized (mPackagesUpdated) {
                                    // This waits 3 * 60 * 1000 = 180000 ms, unless the ADDED
                                    // broadcast was already recorded. The receiver and Restart both
                                    // notify this monitor, so the wait may end before or without it.
                                    if (!mPackagesUpdated.contains(packageName)) {
                                        mPackagesUpdated.wait(3 * 60 * 1000);
                                    }
                                }
                            } catch (InterruptedException e) {
                                // The interrupt comes from onDestroy.
                                Log.i(TAG, "Failed to update package: " + packageName);
                            }
                            // Success is judged only by whether the receiver recorded an ADDED
                            // broadcast for this package. A timeout, an interrupt or a wake-up by
                            // Restart without it counts as failure.
                            boolean updated;
                            synchronized (mPackagesUpdated) {
                                updated = mPackagesUpdated.contains(packageName);
                            }
                            if (updated) {
                                Log.i(TAG, "Package successfully updated: " + packageName);
                            } else {
                                Log.i(TAG, "Failed to update package: " + packageName);
                            }

                        } else {
                            Log.w(TAG, "Failed to update package: " + packageName);
                        }
                        synchronized (mPackagesInUpdate) {
                            // Packages are installed one at a time, so clearing the whole set only
                            // drops the current package.
                            mPackagesInUpdate.clear();
                        }
                    }
                }
            }

            // Kill the service. We are done.
            AppUpdateService.this.stopSelf();
        }
    }

    /**
     * Both actions start the service the same way. onStartCommand decides between starting the
     * worker and requesting another pass.
     */
    public static class AppUpdateServiceBroadcastReceiver extends BroadcastReceiver {
        /**
         * Starts the AppUpdateService after the boot has completed and after this app
         * has been replaced by a new version.
         * @param context the Context in which the receiver is running.
         * @param intent the Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(TAG, String.format("Broadcast event: intent=%s", intent));

            // Boot completed, we start the AppUpdateService to update the existing versions.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                context.startService(new Intent(context, AppUpdateService.class));
                return;
            }

            // This app has been replaced by a new version. Then start the service immediately.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                context.startService(new Intent(context, AppUpdateService.class));
            }
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data is a "package:" URI, and its scheme-specific part is the package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            boolean isWatched;
            synchronized (mPackagesInUpdate) {
                isWatched = mPackagesInUpdate.contains(packageName);
            }
            // Broadcasts for packages not being installed right now are ignored, so other package
            // changes do not wake the worker.
            if (isWatched) {
                switch (intent.getAction()) {
                    // Only ADDED marks success. When an installed package is replaced, Android
                    // sends REMOVED before ADDED, so REMOVED is just logged.
                    case Intent.ACTION_PACKAGE_ADDED:
                        Log.d(TAG, "Package added: " + packageName);
                        synchronized (mPackagesUpdated) {
                            mPackagesUpdated.add(packageName);
                            mPackagesUpdated.notifyAll();
                        }
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED:
                        Log.d(TAG, "Package removed: " + packageName);
                        break;
                    default:
                        Log.d(TAG, "Unknown action " + intent.getAction() + " for package: " + packageName);
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        Log.i(TAG, "AppUpdateService created. Version: 0.1.3, version code: 103");
        // The receiver is registered in onCreate, before any onStartCommand, so it listens before
        // the first install is committed.
        registerBroadcastReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, String.format("onBind() intent=%s", intent));
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "AppUpdateService is starting with intent " + intent);

        // The flag is set before the thread check, so a running worker sees it the next time it
        // tests the loop condition.
        Restart(true);

        // Create the internal thread if not existing. The thread then runs the check
        // again as long as Restart(true) is called.
        if (mThread == null) {
            // The package manager is fetched on the main thread and handed to the worker.
            mThread = new Thread(new UpdateThread(getPackageManager()));
            mThread.start();
        } else {
            // Don't create a new thread. Instead let the existing one finish with
            // a new restart request.
            Log.i(TAG, "Restarting package check...");
        }

        // The system shall not recreate the service after it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "AppUpdateService is shutting down.");

        // The receiver is unregistered before the join, so no package broadcast is handled while
        // the worker is being stopped.
        unregisterBroadcastReceiver();

        // Join the internal thread
        if (mThread != null) {
            if (mThread.isAlive()) {
                // An interrupt only ends a pending install wait early; join still waits until the
                // worker leaves its loop.
                mThread.interrupt();
            }
            try {
                mThread.join();
            } catch (InterruptedException ex) {
                Log.w(TAG, "Failed to join the internal thread.");
            }
            mThread = null;
        }

        Log.i(TAG, "AppUpdateService finished.");
    }

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        getBaseContext().registerReceiver(mReceiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        getBaseContext().unregisterReceiver(mReceiver);
    }

}
