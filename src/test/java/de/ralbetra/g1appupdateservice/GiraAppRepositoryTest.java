/*
 * Tests GiraAppRepository against Robolectric's package manager and aapt-built apks.
 * fetchInitialAppVersions scans Apks.DIRECTORY and keeps one version per package,
 * updateAppDataByPackageManager copies an installed package's version into a GiraAppData, and
 * updateApp opens and commits an installer session for an apk file. Each test's apks are removed
 * afterwards.
 */
package de.ralbetra.g1appupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import de.ralbetra.g1appupdateservice.GiraAppData.AppVersionInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GiraAppRepositoryTest {
    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final PackageManager mPackageManager = mApplication.getPackageManager();
    private final GiraAppRepository mRepository = new GiraAppRepository(mPackageManager);

    @After
    public void emptyDirectory() {
        Apks.emptyDirectory();
    }

    @Test
    public void aMissingOrUnlistableDirectoryGivesNothing() throws Exception {
        Apks.emptyDirectory();
        // emptyDirectory always recreates the directory, so it is emptied first and then deleted
        // to test the missing case.
        Apks.DIRECTORY.delete();
        assertTrue(mRepository.fetchInitialAppVersions().isEmpty());

        // A plain file at the directory's path exists but cannot be listed; the finally deletes it
        // so the directory can be made again for the @After step and later tests.
        assertTrue(Apks.DIRECTORY.createNewFile());
        try {
            assertTrue(mRepository.fetchInitialAppVersions().isEmpty());
        } finally {
            Apks.DIRECTORY.delete();
        }
    }

    @Test
    public void theHighestVersionOfEachPackageIsKeptAndOtherFilesSkipped() throws Exception {
        // Versions are written in the order 1, 3, 2, so keeping whichever file comes last could
        // end on 2; the scan must keep 3.
        Apks.write("a-1.apk", "com.example.a", 1);
        File highest = Apks.write("a-3.apk", "com.example.a", 3);
        Apks.write("a-2.apk", "com.example.a", 2);
        // A valid apk under a .bak name is skipped, as is an .apk that doesn't parse, and the bad
        // file must not stop the scan.
        Apks.write("b.apk.bak", "com.example.b", 1);
        Files.writeString(new File(Apks.DIRECTORY, "broken.apk").toPath(), "not an apk");

        Map<String, AppVersionInfo> versions = mRepository.fetchInitialAppVersions();

        assertEquals(Set.of("com.example.a"), versions.keySet());
        assertEquals(3, versions.get("com.example.a").versionCode);
        // localFile holds the absolute path of the chosen file, here a-3.apk.
        assertEquals(highest.getAbsolutePath(), versions.get("com.example.a").localFile);
    }

    @Test
    public void updateAppDataTakesTheInstalledVersionOnly() {
        Apks.install(mPackageManager, "com.example.a", 5);
        GiraAppData appData = new GiraAppData();

        // True means the installed version was found; "5.0" comes from the naming rule in
        // Apks.install, and the null path doesn't matter because equals ignores it.
        assertTrue(mRepository.updateAppDataByPackageManager(appData, "com.example.a"));
        AppVersionInfo version = appData.getInstalledVersion();
        assertEquals(new AppVersionInfo("5.0", 5, null), version);

        // An unknown package gives false and leaves the earlier value in place, which assertSame
        // checks by identity.
        assertFalse(mRepository.updateAppDataByPackageManager(appData, "com.example.missing"));
        assertSame(version, appData.getInstalledVersion());

        // A repository without a package manager gives false rather than throwing.
        assertFalse(new GiraAppRepository(null).updateAppDataByPackageManager(appData, "com.example.a"));
    }

    @Test
    public void updateAppCommitsASessionForAGoodApk() throws Exception {
        File apk = Apks.write("a.apk", "com.example.a", 1);

        assertTrue(mRepository.updateApp(mApplication, "com.example.a", new AppVersionInfo("1.0", 1, apk.getPath())));
        // The commit's status is expected back as the first broadcast sent, with the action
        // de.ralbetra.INSTALL_COMPLETE.
        assertEquals("de.ralbetra.INSTALL_COMPLETE", shadowOf(mApplication).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void updateAppFailsWithoutAFileOrPackageManager() throws Exception {
        File apk = Apks.write("a.apk", "com.example.a", 1);

        // Three failures each give false rather than throwing: no apk path, no package manager,
        // and a path to a file that doesn't exist.
        assertFalse(mRepository.updateApp(mApplication, "com.example.a", new AppVersionInfo("1.0", 1, null)));
        assertFalse(new GiraAppRepository(null).updateApp(mApplication, "com.example.a",
                new AppVersionInfo("1.0", 1, apk.getPath())));
        assertFalse(mRepository.updateApp(mApplication, "com.example.a",
                new AppVersionInfo("1.0", 1, new File(Apks.DIRECTORY, "missing.apk").getPath())));
    }
}
