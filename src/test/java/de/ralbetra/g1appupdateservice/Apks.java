/*
 * Builds and installs test packages for the update service tests. write turns a generated manifest
 * into a code-free apk with the aapt tool, placed in DIRECTORY. install puts a matching
 * PackageInfo straight into Robolectric's package manager, so a test can fake an already installed
 * version. The tests call emptyDirectory after each test so no apk carries over into the next one.
 */
package de.ralbetra.g1appupdateservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;

/** Makes small apks with Debian's aapt in the directory that the service scans, and installs packages. */
final class Apks {
    static final File DIRECTORY = new File("/gira/opt/gira/default/apps");

    static File write(String fileName, String packageName, int versionCode) throws Exception {
        File manifestDirectory = Files.createTempDirectory("apk").toFile();
        File manifest = new File(manifestDirectory, "AndroidManifest.xml");
        // versionName is always versionCode plus ".0" (2 gives "2.0"), the same rule install uses,
        // so a written apk and an installed package compare equal by name and code;
        // hasCode="false" lets the apk build without any classes.
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\""
                + " android:versionName=\"" + versionCode + ".0\"><application android:hasCode=\"false\"/></manifest>");
        DIRECTORY.mkdirs();
        File apk = new File(DIRECTORY, fileName);
        // -f overwrites an existing apk of that name; -I links against the framework resources at
        // a fixed system path, so the aapt tool and that file must exist where the tests run.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // A non-zero exit code from aapt fails the calling test at once, before any half-written
        // apk is used.
        assertEquals(0, aapt.waitFor());
        manifest.delete();
        manifestDirectory.delete();
        return apk;
    }

    /** Installs a package as the apks here name their versions. */
    static void install(PackageManager packageManager, String packageName, int versionCode) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionName = versionCode + ".0";
        packageInfo.versionCode = versionCode;
        shadowOf(packageManager).installPackage(packageInfo);
    }

    /** Tests leave the directory there and empty. */
    static void emptyDirectory() {
        DIRECTORY.mkdirs();
        for (File file : DIRECTORY.listFiles()) {
            file.delete();
        }
    }
}
