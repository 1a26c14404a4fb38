/*
 * Drives AppUpdateService end to end under Robolectric. Apks are written to the scanned directory,
 * DeviceBoot sends the boot broadcast and runs the main looper until the service stops itself, and
 * each result is read from the package manager and from the service's log lines. Two tests start
 * the service themselves and act while a pass is waiting for a committed package to be installed.
 * Every test deletes its apks afterwards.
 */
package de.ralbetra.g1appupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import device.DeviceBoot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateServiceTest {
    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final PackageManager mPackageManager = mApplication.getPackageManager();

    @After
    public void emptyDirectory() {
        Apks.emptyDirectory();
    }

    /**
     * The timeout is the only limit on a service that never stops itself, since runUntilStopped
     * and the log polling loop below both wait without end.
     */
    @Test(timeout = 30_000)
    public void aPassInstallsAMissingPackageInTheHighestVersion() throws Exception {
        Apks.write("a-1.apk", "com.example.a", 1);
        Apks.write("a-2.apk", "com.example.a", 2);

        DeviceBoot.boot();

        assertEquals(2, mPackageManager.getPackageInfo("com.example.a", 0).versionCode);
        // Both a-1.apk and a-2.apk exist, but exactly one package-added line and one update line
        // show that only the highest version was installed.
        assertEquals(1, count("Package added: com.example.a"));
        assertEquals(1, count("Package successfully updated: com.example.a"));
    }

    @Test(timeout = 30_000)
    public void onlyOlderPackagesAreUpdated() throws Exception {
        Apks.install(mPackageManager, "com.example.older", 1);
        Apks.install(mPackageManager, "com.example.equal", 2);
        Apks.install(mPackageManager, "com.example.newer", 3);
        Apks.write("older.apk", "com.example.older", 2);
        Apks.write("equal.apk", "com.example.equal", 2);
        Apks.write("newer.apk", "com.example.newer", 2);

        DeviceBoot.boot();

        assertEquals(2, mPackageManager.getPackageInfo("com.example.older", 0).versionCode);
        assertEquals(3, mPackageManager.getPackageInfo("com.example.newer", 0).versionCode);
        // A single installer session in all shows that only com.example.older was committed; the
        // equal and the newer installed versions were skipped without opening one.
        assertEquals(1, mPackageManager.getPackageInstaller().getAllSessions().size());
        assertEquals(1, count("Package successfully updated: com.example.older"));
    }

    @Test(timeout = 30_000)
    public void aStartRequestDuringAPassRunsOneMorePass() throws Exception {
        Apks.write("a.apk", "com.example.a", 1);
        ServiceController<AppUpdateService> service = startAndAwaitTheCommit();

        // A second start request, with startId 2, arrives while the first pass waits; the test
        // expects exactly one more pass, counted by the log line that opens each pass.
        service.startCommand(0, 2);
        DeviceBoot.runUntilStopped(service);
        service.destroy();

        assertEquals(2, count("Fetching initially installed packages in directory: /gira/opt/gira/default/apps"));
    }

    @Test(timeout = 30_000)
    public void otherPackagesAreIgnoredAndOnDestroyEndsTheWait() throws Exception {
        Apks.write("a.apk", "com.example.a", 1);
        ServiceController<AppUpdateService> service = startAndAwaitTheCommit();

        // A package-added broadcast for a package the pass isn't waiting for must not count as its
        // install, so no line is logged for it.
        mApplication.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", "com.example.other", null)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("Package added: com.example.other"));
        // Destroying the service mid-wait must end that wait: the pass then logs com.example.a as
        // failed, the service stops itself and its package-added receiver is unregistered, as the
        // three assertions check.
        service.destroy();

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(count("Failed to update package: com.example.a") > 0);
        assertFalse(shadowOf(mApplication).hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.fromParts("package", "com.example.a", null))));
    }

    /**
     * Starts the service without the boot broadcast and polls the log every 10 ms until the pass
     * has reached com.example.a; the main looper is not run here, so nothing posted to it happens
     * during the wait.
     */
    private ServiceController<AppUpdateService> startAndAwaitTheCommit() throws InterruptedException {
        ServiceController<AppUpdateService> service = Robolectric.buildService(AppUpdateService.class).create().startCommand(0, 1);
        while (count("Updating package: com.example.a") == 0) {
            Thread.sleep(10);
        }
        return service;
    }

    /**
     * Matches whole messages only, so a line with any extra text is not counted.
     */
    private static long count(String message) {
        return ShadowLog.getLogsForTag(AppUpdateService.TAG).stream().filter(log -> log.msg.equals(message)).count();
    }
}
